import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * What every screen of the game shares: the screen states, the game being played, the soft keys,
 * the sound channels, the texts and drawing helpers, the sprite table and the game tables.
 */
public abstract class GameBase {
    /** This screen's state, and the state asked for next; onEnter makes the one the other. */
    public int state;
    public int nextState;
    /** The state that owns the display. */
    public static int activeScreen;
    /** While above 0, tick only counts it down; onExit runs on the tick that reads 1. */
    public static int exitDelay;
    /** The step of a multi-tick load. */
    public static int stage;
    /** The chosen save slot, 0 to 2. */
    public static int savedIndex;
    public static int loadingFrame;
    /** A full repaint is pending. */
    public static boolean redraw;
    /** The world overview buffer was drawn over and must be rebuilt. */
    public static boolean mapDirty;
    /** The field music is on. */
    public static boolean musicActive = true;

    public static GameState gameState;
    public static Random random = new Random();
    /** Game options: [0] 1 instant text, [1] 1 fast walking off the world map, [5] 1 save on every map change. */
    public static int[] options = new int[8];
    /** Cleared at the start of every map load. */
    public static int[] flags = new int[16];

    // ------------------------------------------------------------------ sprites
    /** Sprites by slot: 0 to 7 the party, 26 overlay, 28 UI icons, 29 pointer, 30 up the people, 65 to 67 vehicles, 68 credits. */
    public static Sprite[] sprites = new Sprite[69];
    /** The people's sprites by kind. */
    public static Sprite[] entitySprites;
    /** Balloons and effects over the party. */
    public static Sprite effectSprite;
    public static Sprite uiIcons;
    public static Sprite cursor;
    public static Sprite overlaySprite;
    /** The lead member's sprite while a map loads. */
    public static Sprite pendingSprite;
    public static Object spriteCache, scratch, atlas;
    public static GameFont font = new GameFont();
    /** Text ids of the fixed screens: [6] the end screen. */
    public static int[] stringIndex = {0, 0, 0, 0, 0, 0, 343, 0};
    public static int topHeight = 30;

    public static ResourceCache spriteArchive = new ResourceCache();
    public static ResourceCache classArchive = new ResourceCache();
    public static ResourceCache patchResource = new ResourceCache();
    public static ResourceCache mapResource = new ResourceCache();
    public static ResourceCache tileResource = new ResourceCache();
    public static ResourceCache npResource = new ResourceCache();

    // ------------------------------------------------------------------ game tables
    /** [item][0] price, [1] kind (1 key item, 2 to 4 rest item of level 1 to 3), [2] icon frame or 0xff. */
    public static char[][] itemData;
    /** Weapons by item id - 7 and armour by item id - 48: [..][2] and [..][0] are the class masks. */
    public static char[][] weaponData;
    public static char[][] armorData;
    /** [spell][9] class mask, [spell][10] price. */
    public static char[][] spellData;
    /** [serviceKind][shop][0..4] the ids offered, [5] their count. */
    public static short[][][] shopItems;
    /** [costIndex][serviceKind] the fee. */
    public static int[][] serviceCosts;
    /** 8 enemy groups per encounter zone. */
    public static byte[] encounterTable;
    /** Enemies: [type][0] the name's text id, [1] hp, [2] attack, [3] defence, [4] money. */
    public static int[][] enemies;
    /** Enemy groups: [group][0] the count, then the enemy types. */
    public static short[][] enemyGroups;
    private static final ResourceCache tableArchive = new ResourceCache();

    // ------------------------------------------------------------------ menus and saves
    /** The menu on the backdrop: its title, the game summed up above it, and its rows. */
    public static Dialog menuDialog;
    private static byte[] menuTitle;
    private static String menuHeader;
    private static Vector menuRows = new Vector();
    private static Vector menuBack = new Vector();
    public static boolean menuShowsCurrent, menuCompact;
    public static int menuCursor;
    public static int listCursor;
    public static int unitCursor;
    public static boolean itemChosen;
    public static GameState[] saveSlots;
    public static int currentSlot;

    // ------------------------------------------------------------------ soft keys and sound
    private static int leftKey = -1, rightKey = -1;
    private static final int[] playing = {-1, -1};
    private static final int[] playTime = new int[2];

    public abstract int tick();

    public abstract void paint(Graphics g);

    public void onEnter() {
        state = activeScreen = nextState;
    }

    public void onExit() {
    }

    /** The text ids of the soft-key labels; -1 leaves a label blank, -2 hides the bar. */
    public static void setSoftKeys(int leftTextId, int rightTextId) {
        leftKey = leftTextId;
        rightKey = rightTextId;
    }

    static void drawSoftKeys(Graphics g) {
        if (leftKey == -2 && rightKey == -2) {
            return;
        }
        int y = Display.screenHeight - 14;
        g.setColor(0);
        g.fillRect(0, y, Display.screenWidth, 14);
        g.setColor(0xffffff);
        if (leftKey >= 0) {
            drawText(g, leftKey, 2, y + 7, Graphics.LEFT | Graphics.VCENTER);
        }
        if (rightKey >= 0) {
            drawText(g, rightKey, Display.screenWidth - 2, y + 7, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /**
     * There is no audio: each channel keeps the cue it plays. A cue on the music channel 0 plays
     * for eight seconds, an effect on channel 1 for half a second.
     */
    public static void playSound(int channel, int id) {
        playing[channel] = id;
        playTime[channel] = channel == 0 ? 8 * Display.frameRate : Display.frameRate / 2;
    }

    public static void playSound(int id) {
        playSound(1, id);
    }

    public static void stopSound(int channel) {
        playing[channel] = -1;
    }

    public static boolean isSoundPlaying(int channel, int id) {
        return playing[channel] == id;
    }

    /** The per-frame hook: cues run out. */
    public static void updateEffects() {
        for (int c = 0; c < 2; c++) {
            if (playing[c] != -1 && --playTime[c] <= 0) {
                playing[c] = -1;
            }
        }
    }

    /** At the end of a map load: the music of the map left ends; the field starts the new map's own. */
    public static void setMusic(int track) {
        stopSound(0);
    }

    /** The jingle before a warp out of a map, on the music channel. */
    public static void startFade(int id) {
        playSound(0, id);
    }

    /** When a shop or service closes: key repeat back to n frames (0, off). */
    public static void resetSubsystem(int n) {
        Display.setKeyRepeat(n);
    }

    /** Drops the picture of a slot; there is no table of pictures to clear, only the memory to collect. */
    public static void setImage(Image img, int slot) {
        System.gc();
    }

    /** The pause: while it is open no screen ticks, and '#' closes it again. */
    static boolean paused;
    private static int pausedScreen;
    private static int pausedLeft, pausedRight;

    public static void openPauseMenu() {
        paused = true;
        pausedScreen = activeScreen;
        activeScreen = 10;
        pausedLeft = leftKey;
        pausedRight = rightKey;
        setSoftKeys(-2, -2);
    }

    /**
     * One frame of the pause: true while it is open, and on the frame that '#' closes it and
     * re-enters the screen, so that the same press does not pause the screen again.
     */
    static boolean updatePause(GameBase screen) {
        if (paused && Display.isKeyPressed(2048L)) {
            paused = false;
            activeScreen = pausedScreen;
            setSoftKeys(pausedLeft, pausedRight);
            redraw = true;
            screen.onEnter();
            return true;
        }
        return paused;
    }

    static void drawPause(Graphics g) {
        int w = Display.screenWidth, h = Display.screenHeight;
        drawPanel(g, 20, h / 2 - 22, w - 40, 44);
        drawText(g, 155, w / 2, h / 2 - 8, Graphics.HCENTER | Graphics.VCENTER);
        drawText(g, 156, w / 2, h / 2 + 8, Graphics.HCENTER | Graphics.VCENTER);
    }

    // ------------------------------------------------------------------ texts and drawing

    public static String getText(int id) {
        return Display.text(id);
    }

    public static int lineHeight() {
        return Display.FONT.getHeight();
    }

    public static int rgb(int r, int g, int b) {
        return (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
    }

    /** Draws a string; the anchor may centre it vertically (Graphics.VCENTER), which lcdui text cannot. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(Display.FONT);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= Display.FONT.getHeight() / 2;
        }
        int h = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        g.drawString(s, x, y, (h == 0 ? Graphics.LEFT : h) | Graphics.TOP);
    }

    public static void drawText(Graphics g, int textId, int x, int y, int anchor) {
        drawText(g, getText(textId), x, y, anchor);
    }

    /** A window: dark blue with a white frame. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        fillPanel(g, x, y, w, h);
        drawPanelFrame(g, x, y, w, h, 0xffffff);
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x10186b);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
    }

    public static void drawTintedPanel(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
    }

    /** The white frame of a panel; rgb is the colour of its fill. */
    public static void drawPanelFrame(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A box shaded from grey level top to grey level bottom. */
    public static void drawBackground(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int i = 0; i < h; i++) {
            int c = top + (bottom - top) * i / h;
            g.setColor(rgb(c / 4, c / 4, c));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
        g.setColor(0xffffff);
    }

    public static void drawBackdrop(Graphics g) {
        g.drawImage(Display.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The menu over the backdrop: its title, the game summed up, the rows. */
    public static void drawOverlay(Graphics g) {
        drawPanel(g, 0, 0, Display.screenWidth, 24);
        if (menuTitle != null) {
            drawText(g, Display.decode(menuTitle), Display.screenWidth / 2, 12, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (menuHeader != null) {
            drawPanel(g, 8, 30, Display.screenWidth - 16, 24);
            drawText(g, menuHeader, 12, 42, Graphics.LEFT | Graphics.VCENTER);
        }
        menuDialog.paint(g);
    }

    /** The loading screen: black, with the lead member while a map loads. */
    public static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        if (pendingSprite != null) {
            pendingSprite.draw(g, 0, loadingFrame, Display.screenWidth / 2 - 4, Display.screenHeight / 2 - 4);
        }
    }

    // ------------------------------------------------------------------ sprites

    /** Reads a sprite from records imageRecord and defRecord of the open archive into slot. */
    public static Sprite loadSprite(int slot, int imageRecord, int defRecord) {
        Sprite s = new Sprite();
        Display.selectRecord(imageRecord);
        s.load();
        Display.selectRecord(defRecord);
        s.build();
        sprites[slot] = s;
        return s;
    }

    public static Sprite loadSprite(int slot, int imageRecord, int defRecord, int option) {
        return loadSprite(slot, imageRecord, defRecord);
    }

    /** Sprite 26 (the ghost of the battle intro, records 8 and 9 of "c"), loaded when it is not yet. */
    public static Sprite loadSprite(int slot) {
        if (sprites[slot] == null) {
            Display.openArchive("c", spriteArchive);
            loadSprite(slot, 8, 9);
            Display.closeArchive();
        }
        return sprites[slot];
    }

    public static void unloadSprite(int slot) {
        if (sprites[slot] != null) {
            sprites[slot].release();
        }
        sprites[slot] = null;
    }

    public static void refreshSprites() {
        System.gc();
    }

    // ------------------------------------------------------------------ tables, items and saves

    /** Reads the game tables of the "g" archive: each record is rows, columns, then the values. */
    static void loadTables() {
        Display.openArchive("g", tableArchive);
        itemData = charTable(0);
        weaponData = charTable(1);
        armorData = charTable(2);
        spellData = charTable(3);
        int[][] shops = table(4);
        shopItems = new short[shops.length / 2][2][];
        for (int i = 0; i < shops.length; i++) {
            shopItems[i / 2][i % 2] = new short[shops[i].length];
            for (int k = 0; k < shops[i].length; k++) {
                shopItems[i / 2][i % 2][k] = (short) shops[i][k];
            }
        }
        serviceCosts = table(5);
        int[][] zones = table(6);
        encounterTable = new byte[zones.length * 8];
        for (int i = 0; i < encounterTable.length; i++) {
            encounterTable[i] = (byte) zones[i / 8][i % 8];
        }
        enemies = table(7);
        int[][] groups = table(8);
        enemyGroups = new short[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            enemyGroups[i] = new short[groups[i].length];
            for (int k = 0; k < groups[i].length; k++) {
                enemyGroups[i][k] = (short) groups[i][k];
            }
        }
        Display.closeArchive();
    }

    private static int[][] table(int record) {
        Display.selectRecord(record);
        int[][] t = new int[Display.readShort()][Display.readShort()];
        for (int r = 0; r < t.length; r++) {
            for (int c = 0; c < t[r].length; c++) {
                t[r][c] = Display.readShort();
            }
        }
        return t;
    }

    private static char[][] charTable(int record) {
        int[][] t = table(record);
        char[][] out = new char[t.length][t.length > 0 ? t[0].length : 0];
        for (int r = 0; r < t.length; r++) {
            for (int c = 0; c < t[r].length; c++) {
                out[r][c] = (char) (t[r][c] & 0xffff);
            }
        }
        return out;
    }

    /** The inventory slot holding itemId, or -1. */
    public static int findItem(int itemId) {
        int[][] inventory = gameState.inventory;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][0] == itemId && inventory[i][1] > 0) {
                return i;
            }
        }
        return -1;
    }

    /** Carries count more of itemId, in its slot or the first empty one; nothing when no slot is free. */
    public static void addItem(int itemId, int count) {
        int slot = findItem(itemId);
        if (slot == -1) {
            slot = emptySlot();
        }
        if (slot != -1) {
            gameState.inventory[slot][0] = itemId;
            gameState.inventory[slot][1] += count;
        }
    }

    /** Carries count fewer of itemId, none below 0. */
    public static void removeItem(int itemId, int count) {
        int slot = findItem(itemId);
        if (slot != -1) {
            int[] entry = gameState.inventory[slot];
            entry[1] = entry[1] > count ? entry[1] - count : 0;
        }
    }

    /** How many of itemId the members have equipped. */
    public static int countEquipped(int itemId) {
        int count = 0;
        for (int m = 0; m < gameState.units.length; m++) {
            for (int slot = 0; slot < 5; slot++) {
                if (gameState.units[m].equipment[slot] == itemId) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The contents of a chest: arg 0 or more is that much money, -2 an empty chest, -1 one of item
     * itemId, whose name becomes text parameter 5. False when the item does not fit: no free slot,
     * or 99 carried and equipped already.
     */
    public static boolean giveItem(short itemId, short arg) {
        if (arg >= 0) {
            gameState.money = gameState.money + arg > 999999 ? 999999 : gameState.money + arg;
            return true;
        }
        if (arg == -2) {
            return true;
        }
        int slot = findItem(itemId);
        if (slot == -1 ? emptySlot() == -1 : gameState.inventory[slot][1] + countEquipped(itemId) >= 99) {
            return false;
        }
        addItem(itemId, 1);
        Display.setTextParam(5, 346 + 2 * itemId);
        return true;
    }

    private static int emptySlot() {
        for (int i = 0; i < gameState.inventory.length; i++) {
            if (gameState.inventory[i][1] == 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyItem(short itemId) {
        return itemData[itemId][1] == 1;
    }

    /** Items 89 and up are the special items, each with its own message. */
    public static boolean isSpecialItem(short itemId) {
        return itemId >= 89;
    }

    /** Script op 20: gives count of itemId. */
    public static void performAction(int itemId, int count) {
        addItem(itemId, count);
    }

    /** Script op 21: takes count of itemId. */
    public static void performSecondaryAction(int itemId, int count) {
        removeItem(itemId, count);
    }

    /** The member's attack with the weapon of row weaponRow (its level plus the weapon's power). */
    public static int statWithItem(int member, byte weaponRow) {
        return gameState.units[member].level + weaponData[weaponRow][0];
    }

    /** The hit rate of the weapon of row weaponRow. */
    public static int altStatWithItem(int member, byte weaponRow) {
        return weaponData[weaponRow][1];
    }

    public static int currentStat(int member) {
        int weapon = gameState.units[member].equipment[0];
        return weapon == 0 ? gameState.units[member].level : statWithItem(member, (byte) (weapon - 7));
    }

    /** The member's defence with the armour of row armorRow in slot in place of what it wears there. */
    public static int statWithGear(int member, int slot, byte armorRow) {
        int worn = gameState.units[member].equipment[slot];
        return currentGearStat(member) - (worn == 0 ? 0 : armorData[worn - 48][1]) + armorData[armorRow][1];
    }

    /** The evasion of the armour of row armorRow. */
    public static int altStatWithGear(int member, int slot, byte armorRow) {
        return armorData[armorRow][2];
    }

    public static int currentGearStat(int member) {
        int defence = 0;
        for (int slot = 1; slot < 5; slot++) {
            int worn = gameState.units[member].equipment[slot];
            defence += worn == 0 ? 0 : armorData[worn - 48][1];
        }
        return defence;
    }

    /** Before a list of n members is shown: the list cursor starts at its top. */
    public static void prepareList(int n) {
        listCursor = 0;
    }

    public static void beginMenu() {
        menuTitle = null;
        menuHeader = null;
        menuRows.removeAllElements();
        menuBack.removeAllElements();
    }

    /** The summary of a save: a row numbered number, or (number -1) the game being played, above the rows. */
    public static void addSlotEntry(GameState slot, int number, boolean flag) {
        Controller leader = slot.units[0];
        String summary = (number > 0 ? getText(85) + " " + number + "  " : "")
                + (leader.level == 0 ? getText(42) : getText(41) + leader.level + "  " + slot.money + " " + getText(44));
        if (number < 0) {
            menuHeader = summary;
        } else {
            menuRows.addElement(Display.encode(summary));
            menuBack.addElement(Boolean.FALSE);
        }
    }

    public static void setMenuTitle(byte[] text) {
        menuTitle = text;
    }

    /** A row of the menu; choosing a row added with ordinary false is the way back (-2) for updateMenu. */
    public static void addMenuItem(byte[] text, boolean ordinary) {
        menuRows.addElement(text);
        menuBack.addElement(ordinary ? Boolean.FALSE : Boolean.TRUE);
    }

    public static void endMenu() {
        menuDialog = new Dialog();
        menuDialog.labels = new byte[menuRows.size()][];
        menuRows.copyInto(menuDialog.labels);
        int top = menuHeader == null ? 40 : 60;
        menuDialog.setBounds(8, top, Display.screenWidth - 16, menuDialog.labels.length * lineHeight() + 6, true, null);
    }

    public static void openMenu(int cursor) {
        menuDialog.selection = cursor;
        menuDialog.layout(true);
        menuDialog.active = true;
    }

    /** One frame of the menu: -1 nothing chosen, -2 back, or the chosen row. */
    public static int updateMenu() {
        int chosen = menuDialog.update();
        return chosen >= 0 && menuBack.elementAt(chosen) == Boolean.TRUE ? -2 : chosen;
    }

    public static int highlightedItem() {
        return menuDialog.selection;
    }

    /** Saves are records 1 to 4 of the record store "save", for slots 0 to 3 (3 the automatic one). */
    public static GameState loadSlot(int slot) {
        GameState s = new GameState();
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                if (store.getNumRecords() > slot) {
                    byte[] data = store.getRecord(slot + 1);
                    if (data != null) {
                        read(s, new DataInputStream(new ByteArrayInputStream(data)));
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            s = new GameState();
        }
        return s;
    }

    public static void saveToSlot(GameState s, int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(s, new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                while (store.getNumRecords() <= slot) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(slot + 1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            if (slot < 3) {
                currentSlot = slot;
            }
        } catch (Exception e) {
            throw new RuntimeException("the game could not be saved: " + e);
        }
    }

    private static void write(GameState s, DataOutputStream out) throws IOException {
        for (int i = 0; i < 4; i++) {
            Controller c = s.units[i];
            out.writeShort(c.classId);
            int[] plain = {c.hp, c.maxHp, c.status, c.spriteIndex, c.linkIndex, c.level};
            ints(out, plain);
            ints(out, c.values);
            ints(out, c.maxValues);
            ints(out, c.equipment);
            for (int l = 0; l < 8; l++) {
                out.write(c.spells[l]);
            }
        }
        bools(out, s.flags);
        int[] plain = {s.mapId, s.vehicle, s.stairState, s.tileType, s.stepCount, s.money, s.historyTop, s.byteValue,
            s.firstCounter, s.secondCounter, s.thirdCounter};
        ints(out, plain);
        ints(out, s.savedPosition);
        ints(out, s.shipPos);
        ints(out, s.airshipPos);
        ints(out, s.spawnCursor);
        for (int i = 0; i < s.inventory.length; i++) {
            ints(out, s.inventory[i]);
        }
        for (int i = 0; i < s.history.length; i++) {
            out.writeShort(s.history[i]);
        }
        bools(out, s.itemTaken);
        for (int i = 0; i < s.valueGrid.length; i++) {
            for (int k = 0; k < s.valueGrid[i].length; k++) {
                out.writeShort(s.valueGrid[i][k]);
            }
        }
        for (int i = 0; i < s.shortValues.length; i++) {
            out.writeShort(s.shortValues[i]);
        }
        ints(out, s.counterList);
        ints(out, s.intValues);
        ints(out, s.extraValues);
        ints(out, s.storedValues);
        bools(out, s.extraFlags);
    }

    private static void read(GameState s, DataInputStream in) throws IOException {
        for (int i = 0; i < 4; i++) {
            Controller c = s.units[i];
            c.classId = in.readShort();
            int[] plain = new int[6];
            ints(in, plain);
            c.hp = plain[0];
            c.maxHp = plain[1];
            c.status = plain[2];
            c.spriteIndex = plain[3];
            c.linkIndex = plain[4];
            c.level = plain[5];
            ints(in, c.values);
            ints(in, c.maxValues);
            ints(in, c.equipment);
            for (int l = 0; l < 8; l++) {
                in.readFully(c.spells[l]);
            }
        }
        bools(in, s.flags);
        int[] plain = new int[11];
        ints(in, plain);
        s.mapId = (short) plain[0];
        s.vehicle = (short) plain[1];
        s.stairState = (short) plain[2];
        s.tileType = (short) plain[3];
        s.stepCount = plain[4];
        s.money = plain[5];
        s.historyTop = plain[6];
        s.byteValue = (byte) plain[7];
        s.firstCounter = plain[8];
        s.secondCounter = plain[9];
        s.thirdCounter = plain[10];
        ints(in, s.savedPosition);
        ints(in, s.shipPos);
        ints(in, s.airshipPos);
        ints(in, s.spawnCursor);
        for (int i = 0; i < s.inventory.length; i++) {
            ints(in, s.inventory[i]);
        }
        for (int i = 0; i < s.history.length; i++) {
            s.history[i] = in.readShort();
        }
        bools(in, s.itemTaken);
        for (int i = 0; i < s.valueGrid.length; i++) {
            for (int k = 0; k < s.valueGrid[i].length; k++) {
                s.valueGrid[i][k] = in.readShort();
            }
        }
        for (int i = 0; i < s.shortValues.length; i++) {
            s.shortValues[i] = in.readShort();
        }
        ints(in, s.counterList);
        ints(in, s.intValues);
        ints(in, s.extraValues);
        ints(in, s.storedValues);
        bools(in, s.extraFlags);
    }

    private static void ints(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void ints(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    private static void bools(DataOutputStream out, boolean[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
        }
    }

    private static void bools(DataInputStream in, boolean[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readBoolean();
        }
    }

    /** Before the save menu: nothing of the summary needs working out beforehand. */
    public static void prepareSave(GameState s) {
    }

    /** The suspend save when the field menu opens: the game goes to slot 3. */
    public static void saveGame(GameState s) {
        saveToSlot(s, 3);
    }
}
