/*
 * Builds and runs the field menu over a party summary. init reads the game state into rows and
 * must run before update or draw, because both use the Dialog it creates; dispose drops that
 * Dialog. The rows are close (always first), the return spell (only when historyTop is at least
 * 3), escape (only off map 0), one row per carried rest item, and quit (always last). update maps
 * the highlighted row to its result code, and on an item row it first takes one of that item away.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The field menu that the right soft key opens: the party, and what MapScreen acts on. update()
 * returns 1 close, 2 the return spell, 3 escape, 4 quit, 5 to 7 a rest item of level 1 to 3
 * (used up), 0 while the menu stays.
 */
public final class BattleScreen {
    /** The tick of the revive effect, which MapScreen borrows. */
    public static int actionTimer;
    private Dialog options;
    /** What each row returns, and the item it uses up. */
    private int[] results;
    private int[] items;

    public void init() {
        GameState s = GameBase.gameState;
        // Scratch arrays sized for the most rows possible, four fixed rows plus one per inventory
        // slot; only the first n entries are copied out at the end.
        int[] result = new int[4 + s.inventory.length];
        int[] item = new int[result.length];
        byte[][] labels = new byte[result.length][];
        // A counts entry stays null on rows with no count, so Dialog paints no value there.
        byte[][] counts = new byte[result.length][];
        int n = 0;
        result[n] = 1;
        labels[n++] = Display.loadText(157);
        if (s.historyTop >= 3) {
            result[n] = 2;
            labels[n++] = Display.loadText(158);
        }
        if (s.mapId != 0) {
            result[n] = 3;
            labels[n++] = Display.loadText(159);
        }
        for (int i = 0; i < s.inventory.length; i++) {
            int id = s.inventory[i][0];
            int kind = GameBase.itemData[id][1];
            // Only carried items of kind 2 to 4 get a row, and 3 + kind maps kinds 2, 3 and 4 to
            // the results 5, 6 and 7.
            if (s.inventory[i][1] > 0 && kind >= 2 && kind <= 4) {
                result[n] = 3 + kind;
                item[n] = id;
                counts[n] = Display.encode("x" + s.inventory[i][1]);
                // An item's name is text 346 + 2 * id; item 5, for example, uses text 356.
                labels[n++] = Display.loadText(346 + 2 * id);
            }
        }
        result[n] = 4;
        labels[n++] = Display.loadText(160);
        results = new int[n];
        items = new int[n];
        options = new Dialog();
        options.labels = new byte[n][];
        options.values = new byte[n][];
        System.arraycopy(result, 0, results, 0, n);
        System.arraycopy(item, 0, items, 0, n);
        System.arraycopy(labels, 0, options.labels, 0, n);
        System.arraycopy(counts, 0, options.values, 0, n);
        // The height allows 10 pixels a row, Dialog's row height, plus 4; five rows give a
        // 54-pixel panel.
        options.setBounds(8, 70, Display.screenWidth - 16, n * 10 + 4, true, null);
    }

    public int update() {
        int chosen = options.update();
        // -2 is the back key, which closes the menu like the close row but with a different cue.
        if (chosen == -2) {
            GameBase.playSound(1, 8);
            return 1;
        }
        // -1 means nothing was chosen this frame; the cue sounds only when the highlight moved.
        if (chosen < 0) {
            if (options.changed) {
                GameBase.playSound(1, 0);
            }
            return 0;
        }
        GameBase.playSound(1, 1);
        // items holds 0 on every row that is not an item row, so only item rows use something up.
        if (items[chosen] != 0) {
            GameBase.removeItem(items[chosen], 1);
        }
        return results[chosen];
    }

    public void draw(Graphics g) {
        int w = Display.screenWidth;
        g.setClip(0, 0, w, Display.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, w, Display.screenHeight);
        GameBase.drawPanel(g, 0, 0, w, 62);
        // Always the four members, 14 pixels apart, which fills the 62-pixel panel.
        for (int i = 0; i < 4; i++) {
            Controller m = GameBase.gameState.units[i];
            int y = 3 + i * 14;
            // Members with status bit 1 (fallen) are drawn grey.
            g.setColor((m.status & 1) != 0 ? 0x808080 : 0xffffff);
            GameBase.drawText(g, GameBase.getText(26 + m.classId), 6, y, Graphics.LEFT | Graphics.TOP);
            GameBase.drawText(g, GameBase.getText(41) + m.level, w / 2, y, Graphics.LEFT | Graphics.TOP);
            GameBase.drawText(g, m.hp + "/" + m.maxHp, w - 6, y, Graphics.RIGHT | Graphics.TOP);
        }
        options.paint(g);
        g.setColor(0xffffff);
        GameBase.drawText(g, GameBase.gameState.money + " " + GameBase.getText(44), w - 8, Display.screenHeight - 30, Graphics.RIGHT | Graphics.TOP);
    }

    public void dispose() {
        options = null;
    }

    public void onEnter() {
    }

    public void onExit() {
    }
}
