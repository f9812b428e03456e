import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends GameBase {

    private Chooser chooser;
    private BattleScreen dialog;
    private int mapHeight;
    private boolean loaded;
    private byte[][] map;
    private byte[] tileBuffer = new byte[7920];
    private byte[] tiles;
    private int[] position;
    private static Sprite iconSprite;
    private static Sprite cursorSprite;
    private static Sprite currentSprite;
    private int cursor;
    private int cursorY = 53;
    private int counter;
    private Sprite cursorSprite2;
    private int savedCount;
    private int frameIndex;
    private int bufferX;
    private long lastTime;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private boolean needsRedraw = false;
    private int spawnX = 0;
    private int pulseCount = 0;
    private int lastAction;
    private boolean dirty2 = false;
    private boolean needsRedraw2 = false;
    private int mode;
    private int counter2;
    private static short[][] regions;
    private boolean paused = false;
    private int offsetX = 0;
    private int offsetY = 0;
    private int animFrame;
    private byte[] typeList;
    private boolean active2;
    private int objectCount;
    private int[] typeWeights;
    private int[] entityState;
    private int[] objectSize;
    private int[] frames;
    private int[] objectFlag;
    private int[] counters;
    private int[] entityFrame;
    private int[] objectOriginX;
    private int[] objectOriginY;
    private int maxStep = 4;
    private int stepIndex;
    private int stepCount;
    private static byte[] trapTiles;
    private static byte[] ownerTable;
    private static byte[] countTable;
    private static short[] itemIds;
    private static short[] itemArgs;
    private static short[][] itemGroups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
            {203, 207, 210}};
    private int lastItem;
    private static int defaultTerrain;
    private static int defaultTile;
    private Sprite ghostSprite;
    private boolean finished2;
    private int introPhase;
    private int dialogState;
    private int dialogPhase;
    private boolean continueFlag;
    private boolean autoWalk;
    private boolean introDone;
    private boolean endingFlag;
    private int encounterRoll = -4;
    private int stageState;
    private int menuType;
    private int index;
    private boolean finished;
    private int stageDelay;
    private int transState;
    private int transArg;
    private static int pendingSound;
    public static int soundCooldown;
    private static byte[] cueBuf = new byte[3];
    private byte[] dataBlock;
    private int scriptPos;
    private byte[][] scripts;
    private int scriptIndex;
    private int fadeCount;
    private int cellSize;
    private int cursorOffsetX;
    private int cursorOffsetY;
    private byte edgeMask;
    private int bufferCols;
    private int bufferRows;
    private int bufferOriginX;
    private int bufferOriginY;
    private int ringOffsetX;
    private int ringOffsetY;
    private static int fillColor;
    private boolean active;

    // Runs one frame of the current state; returns 1 once control goes back to the title.
    public final int tick() {
        // While exitDelay counts down, no state runs. onExit fires once, on the tick that reads 1.
        if (GameBase.exitDelay > 0) {
            if (GameBase.exitDelay == 1) {
                onExit();
            }
            GameBase.exitDelay--;
            return -1;
        }
        if ((state == 8 || state == 11 || state == 16 || state == 5 && chooser.isIdle()
                || state == 2 && autoWalk && transState == 0 && dialogState != 6 && (dialogState != 9 || stageState != 9) && !isInMode(3) && !isInMode(2)) && Display.isKeyPressed(2048L)) {
            GameBase.openPauseMenu();
        }
        switch (state) {
            case 0:
                GameBase.setSoftKeys(-1, -1);
                GameBase.stepCounter = 0;
                pendingSound = -1;
                loaded = false;
                nextState = 25;
                break;
            case 1:
                GameBase.setSoftKeys(-1, 154);
                markFinished();
                if (dialog != null) {
                    dialog.dispose();
                }
                dialog = null;
                mode = autoWalk ? 0 : 2;
                System.gc();
                Display.clearKeys();
                nextState = 2;
                break;
            case 2:
                if (GameBase.musicActive && transState == 0 && dialogState != 6 && dialogState != 8 && dialogState != 9 && !isInMode(3) && !isInMode(2)) {
                    playPendingSound();
                }
                tickEntities();
                updateState();
                updateTransition();
                updateMode();
                break;
            case 3:
                GameBase.stopSound(0);
                counter2 = 200;
                clearLinks();
                if (hasIntro()) {
                    introPhase = 0;
                    counter2 = 100;
                }
                nextState = 50;
            // State 3 has no break, so the counter2 check below runs in the same tick that state 3
            // sets it.
            case 50:
                switch (counter2) {
                    case 100:
                        if (playIntro()) {
                            counter2 = 200;
                            ghostSprite = null;
                        }
                        break;
                    case 200:
                        lastAction = -2;
                        if (pulseCount == 123) {
                            Chooser.sceneId = 21;
                        } else {
                            Chooser.sceneId = 15;
                        }
                        nextState = 4;
                        GameBase.setSoftKeys(-1, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // lastAction is -2 on entry from counter2 200, so the chooser starts on the eighth
                // tick.
                if (lastAction >= 5) {
                    if (needsRedraw) {
                        chooser.start(spawnX, pulseCount);
                    } else {
                        chooser.start(getTerrainType(), pickRandomTile());
                    }
                    needsRedraw = false;
                    nextState = 51;
                }
                lastAction++;
                break;
            case 5:
                {
                    int result;
                    // A result of 1 ends the chooser, and 2 goes to state 17. With pulseCount 123,
                    // the chooser moves on to state 12 instead of going back to the map.
                    if ((result = chooser.update()) == 1) {
                        GameBase.stopSound(0);
                        chooser.dispose();
                        if (pulseCount == 123) {
                            lastAction = -2;
                            nextState = 12;
                            break;
                        }
                        markFinished();
                        triggerEvent(2);
                        updateMode();
                        nextState = 6;
                        break;
                    }
                    if (result == 2) {
                        nextState = 17;
                    }
                    break;
                }
            case 6:
                Display.clearKeys();
                nextState = 2;
                clearLinks();
                finished2 = false;
                markFinished();
                System.gc();
                break;
            case 7:
                GameBase.setSoftKeys(-2, -2);
                nextState = 21;
                break;
            case 8:
                // Results 1 to 3 return to the map with different flags set, 4 leaves through
                // state 17, and 5 to 7 select an option and start transitions 0 to 2.
                switch (dialog.update()) {
                    case 1:
                        playPendingSound();
                        nextState = 1;
                        if (GameBase.gameData.flags[40] && !GameBase.gameData.flags[25] || GameBase.gameData.flags[42] && !GameBase.gameData.flags[22]
                                || GameBase.gameData.flags[41] && !GameBase.gameData.flags[39] || GameBase.gameData.flags[44] && !GameBase.gameData.flags[26]) {
                            GameBase.setSoftKeys(-1, -1);
                        }
                        break;
                    case 2:
                        playPendingSound();
                        introDone = true;
                        nextState = 1;
                        break;
                    case 3:
                        playPendingSound();
                        endingFlag = true;
                        nextState = 1;
                        break;
                    case 4:
                        nextState = 17;
                        break;
                    case 5:
                        selectOption(1);
                        beginTransition(0);
                        nextState = 1;
                        break;
                    case 6:
                        selectOption(2);
                        beginTransition(1);
                        nextState = 1;
                        break;
                    case 7:
                        selectOption(3);
                        beginTransition(2);
                        nextState = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                {
                    if (pulseCount == 123) {
                        if (!GameBase.isSoundPlaying(0, 17)) {
                            GameBase.stopSound(0);
                            GameBase.playSound(0, 17);
                        }
                    } else if (!GameBase.isSoundPlaying(0, 1)) {
                        GameBase.stopSound(0);
                        GameBase.playSound(0, 1);
                    }
                    long timel;
                    // Uses the absolute difference, so a clock set backwards still advances.
                    // savedCount steps once per 80 ms or more.
                    if (((timel = System.currentTimeMillis()) - lastTime > 0L ? timel - lastTime
                            : -(timel - lastTime)) > 80L) {
                        savedCount++;
                        lastTime = timel;
                    }
                    // Scrolling ends once savedCount passes the text height plus the box height
                    // minus 20.
                    int max = bufferX + boxHeight - 20;
                    if (Display.isKeyPressed(8192L)) {
                        nextState = 13;
                    }
                    if (savedCount >= max) {
                        lastAction = 0;
                        savedCount = 0;
                        GameBase.setSoftKeys(-1, -1);
                        nextState = 31;
                    }
                    if (lastAction > 0) {
                        lastAction--;
                        GameBase.repaintNeeded = true;
                    }
                    break;
                }
            case 12:
                Display.openArchive("c", GameBase.resourceContext);
                cursorSprite2 = GameBase.loadSprite(68, 10, 11);
                Display.closeArchive();
                centerView();
                clearLinks();
                GameBase.stopSound(0);
                nextState = 30;
            // State 12 has no break, so the sprite load and the first lastAction test happen in
            // one tick.
            case 30:
                // lastAction comes in at -2 from state 5, so this block runs on the eighth tick,
                // once lastAction has climbed to 5.
                if (lastAction >= 5) {
                    GameBase.gameData.flags[35] = true;
                    savedCount = 0;
                    Display.loadResource(2);
                    if (pulseCount == 123) {
                        frameIndex = 345;
                        cursorSprite2.variant = 1;
                    } else {
                        frameIndex = 344;
                        cursorSprite2.variant = 0;
                    }
                    cursorSprite2.animate(0, 0, 0, 0);
                    // Text height in pixels: the line count at screen width times the font height.
                    bufferX = GameBase.fontHeight() * Display.countLines(frameIndex, Display.screenWidth);
                    GameBase.setSoftKeys(-1, 152);
                    fillColor = 0;
                    nextState = 11;
                }
                lastAction++;
                break;
            case 13:
                Display.unloadResource(2);
                cursorSprite2 = null;
                GameBase.setSoftKeys(-1, -1);
                GameBase.stopSound(0);
                if (pulseCount == 123) {
                    savedCount = 26;
                    nextState = 22;
                    break;
                }
                GameBase.playSound(0, 3);
                nextState = 1;
                break;
            case 14:
                clearLinks();
                GameBase.stopSound(0);
                GameBase.setSoftKeys(-1, -1);
                nextState = 15;
                GameBase.stepCounter = 0;
                resetState();
                System.gc();
                break;
            case 15:
                animateWipe();
                GameBase.setSoftKeys(223, 150);
                nextState = 16;
                GameBase.stepCounter++;
                break;
            case 16:
                if (Display.isKeyPressed(8192L)) {
                    pendingSound = 3;
                    playPendingSound();
                    nextState = 1;
                    GameBase.setSoftKeys(-1, -1);
                    break;
                }
                updateWipe();
                break;
            case 17:
                GameBase.uiSprite.release();
                nextState = 0;
                // Sets state as well as nextState. Returning 1 hands control back to the title.
                state = 0;
                GameBase.setSoftKeys(-1, -1);
                Display.unloadResource(12);
                Display.unloadResource(3);
                Display.unloadResource(4);
                return 1;
            case 18:
                // Counts down from 26 when entered through states 13 and 22, and waits for a key
                // once below 0. State 20 then counts back up past 26.
                savedCount--;
                GameBase.overlaySprite.animate(savedCount, 10, -1, 0);
                if (savedCount < 0) {
                    nextState = 19;
                    GameBase.setSoftKeys(153, -1);
                }
                break;
            case 19:
                if (Display.isKeyPressed(4096L)) {
                    savedCount = 0;
                    nextState = 20;
                    GameBase.setSoftKeys(-1, -1);
                }
                break;
            case 20:
                savedCount++;
                GameBase.overlaySprite.animate(savedCount, 10, -1, 0);
                if (26 < savedCount) {
                    GameBase.setImage(null, 3);
                    System.gc();
                    pulseCount = 0;
                    nextState = 17;
                    GameBase.overlaySprite = null;
                    GameBase.unloadSprite(26);
                }
                break;
            case 21:
                {
                    clearLinks();
                    GameBase.stopSound(0);
                    dialog = new BattleScreen();
                    dialog.init();
                    dialog.update();
                    System.gc();
                    nextState = 8;
                    GameBase.saveGame(GameBase.gameData);
                    GameBase.setSoftKeys(149, 150);
                    break;
                }
            case 22:
                releaseResources();
                Display.openArchive("c", GameBase.resourceContext);
                GameBase.overlaySprite = GameBase.loadSprite(26, 8, 9);
                Display.closeArchive();
                GameBase.overlaySprite.animate(255, 1, -1, 0);
                nextState = 18;
                break;
            case 23:
                if (loadStep()) {
                    nextState = 1;
                }
                break;
            case 25:
                startLoading();
                nextState = 23;
                break;
            case 31:
                savedCount++;
                if (savedCount <= 40) {
                    int direction = pulseCount == 123 ? -7 : 7;
                    cursorSprite2.animate(savedCount, direction, 1, 0);
                    // grey level of the fade, spread over all three colour channels
                    int level = Fader.level(0, savedCount, direction, 1) & 0xff;
                    fillColor = level;
                    // Packs the same level into all three 8-bit channels, so level 0x40 gives
                    // 0x404040. The shift by 16 picks up the value just stored in fillColor on the
                    // line above.
                    fillColor = level | (level << 8 | fillColor << 16);
                    break;
                }
                nextState = 13;
                break;
            case 51:
                if (chooser.isReady()) {
                    GameBase.setSoftKeys(-2, -2);
                    mode = 0;
                    System.gc();
                    nextState = 5;
                }
                break;
            default:
                break;
        }
        updateEffects();
        return -1;
    }

    private void centerView() {
        if (cursorSprite2 == null) {
            return;
        }
        // Clamps the box to the screen minus a 14-pixel strip at the bottom, then centres it. A
        // 100×80 sprite on a 176×208 screen gives boxX 38 and boxY 57.
        boxWidth = cursorSprite2.getWidth(0);
        boxHeight = cursorSprite2.getHeight(0);
        if (boxWidth > Display.screenWidth) {
            boxWidth = Display.screenWidth;
        }
        if (boxHeight > Display.screenHeight - 14) {
            boxHeight = Display.screenHeight - 14;
        }
        boxX = (Display.screenWidth - boxWidth) / 2;
        boxY = (Display.screenHeight - 14 - boxHeight) / 2;
    }

    private boolean trySelect(int slot) {
        // An item already taken runs script 8 and gives nothing.
        if (GameBase.gameData.itemTaken[slot]) {
            gotoScript(8);
            return false;
        }

        boolean matched = GameBase.giveItem(itemIds[slot], itemArgs[slot]);
        if (matched) {
            int hit = -1;
            search:
            for (int a = 0; a < itemGroups.length; ++a) {
                for (int b = 0; b < itemGroups[a].length; ++b) {
                    if (itemGroups[a][b] == slot) {
                        hit = a;
                        break search;
                    }
                }
            }
            // An ungrouped slot marks only itself taken and changes its own tile.
            if (hit == -1) {
                GameBase.gameData.itemTaken[slot] = true;
                setTile(ownerTable[slot], countTable[slot], 0x2e);
                handleTap(ownerTable[slot], countTable[slot]);
            } else {
                // A grouped slot marks every member of its group taken. It changes the tile only
                // for members whose trapTiles entry equals the current mapId.
                for (int b = 0; b < itemGroups[hit].length; ++b) {
                    int other = itemGroups[hit][b];
                    GameBase.gameData.itemTaken[other] = true;
                    if (GameBase.gameData.mapId == trapTiles[other]) {
                        setTile(ownerTable[other], countTable[other], 0x2e);
                        handleTap(ownerTable[other], countTable[other]);
                    }
                }
            }
        }
        int opcode;
        if (matched) {
            if (GameBase.isKeyItem(itemIds[slot])) {
                Display.setTextParam(6, 346 + 2 * itemIds[slot]);
                opcode = 54;
            } else if (GameBase.isSpecialItem(itemIds[slot])) {
                GameBase.playSound(0, 0);
                // Offsets from item id 89, so item 100 gives opcode 569.
                opcode = 558 + itemIds[slot] - 89;
                if (itemIds[slot] == 100) {
                    GameBase.gameData.flags[8] = true;
                }
            } else if (itemArgs[slot] == -1) {
                opcode = 56;
            } else if (itemArgs[slot] == -2) {
                opcode = 57;
            } else {
                Display.setStringParam(3, new StringBuffer().append("").append(itemArgs[slot]).toString());
                opcode = 58;
            }
        } else {
            opcode = 59;
        }
        // cueBuf holds a three-byte script. advanceOp turns the first byte into dialogState, and
        // the next two are the opcode, high byte first, for readUnsignedShort. 558 is stored as
        // 0x02, 0x2E. The buffer is static and is rewritten on every call.
        cueBuf[0] = 10;
        cueBuf[1] = (byte) (opcode >> 8);
        cueBuf[2] = (byte) opcode;
        loadScript(cueBuf);
        return matched;
    }

    private boolean canHide() {
        return dataBlock != null;
    }

    private boolean advanceOp() {
        // A zero byte or running past the end both stop the script with dialogState 0. Otherwise
        // the byte read becomes dialogState and dialogPhase restarts.
        if (dataBlock.length - 1 < scriptPos) {
            dialogState = 0;
            return false;
        }
        if (dataBlock[scriptPos] == 0) {
            dialogState = 0;
            return false;
        }
        dialogState = (int) dataBlock[scriptPos++];
        dialogPhase = 0;
        return true;
    }

    /**
     * Past the end it returns 0 without advancing, so repeated reads keep returning 0.
     */
    private byte readByte() {
        if (dataBlock.length - 1 < scriptPos) {
            return 0;
        }
        return dataBlock[scriptPos++];
    }

    private int readUnsignedByte() {
        if (dataBlock.length - 1 < scriptPos) {
            return 0;
        }
        return (int) dataBlock[scriptPos++] & 0xFF;
    }

    /**
     * Reads big-endian. With fewer than two bytes left it returns 0 and leaves scriptPos where it
     * was.
     */
    private int readUnsignedShort() {
        if (dataBlock.length - 1 < scriptPos + 1) {
            return 0;
        }
        int high = ((int) dataBlock[scriptPos++] & 0xFF);
        return ((int) dataBlock[scriptPos++] & 0xFF) + (high << 8);
    }

    private void loadScript(byte[] script) {
        dataBlock = script;
        scriptPos = 0;
        advanceOp();
        continueFlag = false;
        scriptIndex = -1;
    }

    private void playScript(byte[] script) {
        loadScript(script);
    }

    private void gotoScript(int target) {
        // scriptIndex is set after loadScript because loadScript resets it to -1.
        loadScript(scripts[target]);
        scriptIndex = target;
        if (scriptIndex == 4 || scriptIndex == 5) {
            GameBase.setSoftKeys(-1, -1);
        }
    }

    /**
     * The unsigned shift clears the sign bit, so the result lies in 0..limit-1. A limit of 0
     * throws ArithmeticException.
     */
    private static int randomInt(int limit) {
        return (GameBase.random.nextInt() >>> 1) % limit;
    }

    /**
     * Insertion sort by weight, ascending. Negative entries take position[1] as their weight.
     * Equal weights are shifted past, so a later entry lands ahead of earlier equals.
     */
    private void sortByWeight() {
        for (int a = 1; a < typeList.length; a++) {
            int key;
            int valueKey;
            if ((key = typeList[a]) >= 0) {
                valueKey = typeWeights[key];
            } else {
                valueKey = position[1];
            }

            int b = a;
            int valueB;
            for (; b > 0; b--) {
                if ((valueB = typeList[b - 1]) >= 0) {
                    valueB = typeWeights[valueB];
                } else {
                    valueB = position[1];
                }

                if (valueKey > valueB) {
                    break;
                }
                typeList[b] = typeList[b - 1];
            }
            typeList[b] = (byte) key;
        }
    }

    /**
     * Keeps historyTop at 35 or below. Once it exceeds 34, the oldest entry is dropped by shifting
     * everything left before the push. Always returns true.
     */
    private static boolean pushHistory(short value) {
        if (34 < GameBase.gameData.historyTop) {
            for (int a = 0; a < GameBase.gameData.history.length - 1; a++) {
                GameBase.gameData.history[a] = GameBase.gameData.history[a + 1];
            }
            GameBase.gameData.historyTop--;
        }
        GameBase.gameData.historyTop++;
        GameBase.gameData.history[GameBase.gameData.historyTop] = value;
        return true;
    }

    /**
     * An empty history (historyTop below 0) yields 0.
     */
    private static int popHistory() {
        if (GameBase.gameData.historyTop < 0) {
            return 0;
        }
        return GameBase.gameData.history[GameBase.gameData.historyTop--];
    }

    private int pickRandomTile() {
        int tile;
        if (GameBase.gameData.mapId == 0) {
            if (getTile(position[0], position[1]) >= 55 && getTile(position[0], position[1]) <= 60) {
                tile = (GameBase.random.nextInt() >>> 1) % 2 + 64;
            } else if (getTile(position[0], position[1]) >= 61 && getTile(position[0], position[1]) <= 65) {
                tile = 66;
            } else {
                // Outside the two tile ranges, map 0 uses a grid of 32-by-32 cells, eight to a
                // row. Position (65, 40) gives 2 + 8 = 10.
                tile = (position[0] - 1) / 32 + ((position[1] / 32) << 3);
            }
        } else {
            tile = defaultTile;
        }
        // -1 means this spot has no encounters, and rollEncounter tests for it.
        if (tile == -1) {
            return -1;
        }
        // encounterTable holds 8 bytes per tile. One of them is picked at random and read as
        // 0..255.
        return (int) GameBase.encounterTable[(tile << 3) + ((GameBase.random.nextInt() >>> 1) % 8)] & 0xFF;
    }

    private int getTerrainType() {
        byte tileId = getTile(position[0], position[1]);
        if (GameBase.gameData.mapId == 0) {
            if (tileId >= 15 && tileId <= 23) {
                return 1;
            }
            if (tileId >= 24 && tileId <= 28) {
                return 4;
            }
            if (tileId >= 29 && tileId <= 33) {
                return 5;
            }
            if (tileId == 49) {
                return 5;
            }
            if (tileId >= 55 && tileId <= 60) {
                int a;
                for (a = 0; a < regions.length; ++a) {
                    // Region bounds are inclusive: [0] and [2] bound x, [1] and [3] bound y. A
                    // position inside any region gives 3, otherwise 2.
                    if ((regions[a][0] <= position[0] && regions[a][2] >= position[0]) && (regions[a][1] <= position[1] && regions[a][3] >= position[1])) {
                        break;
                    }
                }

                if (a >= regions.length) {
                    return 2;
                }
                return 3;
            }
            if (tileId >= 61 && tileId <= 65) {
                return 6;
            }
            return 0;
        }
        return defaultTerrain;
    }

    public final void onEnter() {
        if (state != nextState) {
            if (nextState == 12) {
                GameBase.setSoftKeys(-1, -1);
            }
        }
        super.onEnter();
        // Re-entry is forwarded to the sub-screen that drives state 5 or state 8.
        if (state == 5) {
            chooser.onEnter();
            return;
        }
        if (state == 8) {
            dialog.onEnter();
        }
    }

    private static void playPendingSound() {
        // A pending cooldown uses up the call without playing anything.
        if (soundCooldown > 0) {
            soundCooldown--;
            return;
        }
        // Only every tenth frame gets past here.
        if (Display.frameCounter % 10 != 0) {
            return;
        }
        int cue;
        if (GameBase.gameData.mapId == 0) {
            if (GameBase.gameData.travelMode == 3) {
                cue = 12;
            } else if (GameBase.gameData.travelMode == 2) {
                cue = 8;
            } else {
                cue = pendingSound;
            }
        } else {
            cue = pendingSound;
        }
        if (cue == -1) {
            return;
        }
        // Never restarts a cue that is already playing, and never cuts into cue 0.
        if (GameBase.isSoundPlaying(0, cue)) {
            return;
        }
        if (GameBase.isSoundPlaying(0, 0)) {
            return;
        }
        GameBase.stopSound(0);
        GameBase.playSound(0, cue);
    }

    private boolean rollEncounter() {
        if (GameBase.gameData.mapId == 0) {
            if (38 == getTile(position[0], position[1])) {
                return false;
            }
            if (position[0] == 153 && position[1] == 147) {
                return false;
            }
            if (GameBase.gameData.travelMode == 3) {
                return false;
            }
            if (GameBase.gameData.travelMode == 2) {
                // travelMode 2 caps the threshold at 1, about one roll in a hundred.
                if (1 < encounterRoll) {
                    encounterRoll = 1;
                }
            }
        }
        // The exits above return before the increment, so those tiles never build up the
        // threshold.
        if (checkWarpTile()) {
            return false;
        }
        if (pickRandomTile() == -1) {
            return false;
        }
        // encounterRoll is a percent threshold that grows by one per call, up to 15. After an
        // encounter it drops to between -5 and -2, so at least three calls pass with no chance at
        // all.
        if (randomInt(100) < encounterRoll) {
            encounterRoll = -2 - randomInt(4);
            return true;
        }
        encounterRoll++;
        if (15 < encounterRoll) {
            encounterRoll = 15;
        }
        return false;
    }

    /**
     * Fills rows of four strings. Column 0 opens a new row of empty strings. Any other column
     * writes into the last row, so lines must not be empty then. Returns the next column, wrapping
     * from 3 back to 0.
     */
    private static int addTextLine(Vector lines, int col, String text) {
        String[] row;
        if (col == 0) {
            row = new String[4];
            for (int a = 0; a < row.length; ++a) {
                row[a] = "";
            }
            lines.addElement(row);
        } else {
            row = (String[]) lines.elementAt(lines.size() - 1);
        }
        row[col++] = text.trim();
        if (col == 4) {
            col = 0;
        }
        return col;
    }

    private boolean isTransitioning() {
        return transState != 0;
    }

    private void beginTransition(int arg) {
        transState = 1;
        transArg = arg;
    }

    private void updateTransition() {
        // Steps 1 to 3 take one tick each. Step 4 calls nextStage every tick until it returns 12,
        // which ends the transition.
        switch (transState) {
            case 0:
                return;
            case 1:
                GameBase.setSoftKeys(-1, -1);
                transState = 2;
                break;
            case 2:
                paused = true;
                transState = 3;
                break;
            case 3:
                stageState = 8;
                finished = false;
                menuType = 0;
                index = 0;
                mode = 1;
                stageDelay = 16;
                counter = 0;
                transState = 4;
                break;
            case 4:
                stageState = nextStage(stageState, menuType, index);
                if (stageState == 12) {
                    finished = true;
                    mode = 0;
                    transState = 0;
                }
                break;
        }
    }

    private void paintOverlay(Graphics g) {
        switch (GameBase.gameData.travelMode) {
            case 0:
                switch (transArg) {
                    case 0:
                        GameBase.uiSprite.drawFrame(g, 17, Display.screenWidth / 2, Display.screenHeight / 2);
                        break;
                    case 1:
                        GameBase.uiSprite.drawFrame(g, 18, Display.screenWidth / 2, Display.screenHeight / 2);
                        break;
                    case 2:
                        GameBase.uiSprite.drawFrame(g, 19, Display.screenWidth / 2, Display.screenHeight / 2);
                        break;
                }
                break;
            case 1:
                // (Display.screenWidth - 8) >> 1 centres an 8-pixel span, and y sits 3 pixels
                // above the middle.
                iconSprite.draw(g, position[2], 0, 0 + (Display.screenWidth - 8 >> 1), 0 + (Display.screenHeight >> 1) - 3);
                break;
            case 2:
                boolean arrived = GameBase.gameData.location[0] == 153 && GameBase.gameData.location[1] == 147 && cursor == 0;
                if (arrived == false) {
                    cursorSprite.draw(g, position[2], animFrame, 0 + (Display.screenWidth - 8 >> 1), 0 + (Display.screenHeight >> 1) - 3);
                }
                break;
            case 3:
                currentSprite.draw(g, GameBase.gameData.shipPosition[2], 0, 112, 106);
                break;
        }
    }

    private boolean readItemOp() {
        // While busy it returns false before reading the operand, leaving scriptPos on it.
        if (isBusy()) {
            return false;
        }
        int itemId = readUnsignedByte();
        boolean silent = lastItem != 0;
        if (silent) {
            pendingSound = itemId;
            return true;
        }
        return true;
    }

    private boolean readChoiceOp() {
        if (isBusy()) {
            return false;
        }
        int choice;
        if ((choice = readUnsignedByte()) == 60) {
            GameBase.playSound(0, 0);
        } else {
            GameBase.playSound(1, choice);
        }
        return true;
    }

    private void setTile(int x, int y, int value) {
        // Column-major layout: with mapHeight 100, (3, 7) is index 307.
        tiles[x * mapHeight + y] = (byte) value;
    }

    private byte getTile(int x, int y) {
        return tiles[x * mapHeight + y];
    }

    public final void onExit() {
        dialog.onExit();
    }

    private void resetState() {
        fadeCount = 0;
        edgeMask = 0;
        centerView2();
        active = false;
    }

    // Lays out the buffer, then redraws it in four vertical strips.
    private void animateWipe() {
        boolean finished = false;
        int phase = 0;
        // All phases run in a single call. The default branch, reached at phase 5, marks the
        // buffer active and ends the loop.
        while (!finished) {
            // width is recomputed on each pass, so the strips use bufferCols as refreshLayout left
            // it in phase 0. Phases 1 to 3 draw strips width columns wide, and phase 4 takes the
            // rest: 22 columns give 5, 5, 5 and 7.
            int width = bufferCols / 4;
            int x = bufferOriginX + (phase - 1) * width;
            switch (phase) {
                case 0:
                    refreshLayout();
                    bufferOriginX = cursorOffsetX / cellSize;
                    bufferOriginY = cursorOffsetY / cellSize;
                    ringOffsetX = 0;
                    ringOffsetY = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    redrawBuffer(x, bufferOriginY, width, bufferRows);
                    break;
                case 4:
                    redrawBuffer(x, bufferOriginY, bufferCols - width * 3, bufferRows);
                    break;
                default:
                    active = true;
                    finished = true;
                    break;
            }
            phase++;
        }
    }

}
