import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends GameBase {
    private MainController controller;
    private int baseY;
    private int mapWidth;
    private int mapHeight;
    private byte[][] layerData;
    private byte[] tileBuffer = new byte[7920];
    private int[] position;
    private static ResourceCache resources;
    private int cursorX = 37;
    private int cursorY = 53;
    private int frameCount;
    private boolean needsRedraw = false;
    private int spawnX = 0;
    private int pulseCount = 0;
    private int stateTimer;
    private boolean needsRedraw2 = false;
    private int counter2;
    private boolean paused = false;
    private int offsetX = 0;
    private int offsetY = 0;
    private int objectCount;
    private int[] costs;
    private int[] objectX;
    private int[] objectY;
    private int[] objectDir;
    private int[] objectPrevX;
    private int[] objectPrevY;
    private int[] blockedX;
    private int[] blockedY;
    private int lastItem;
    private int dialogPhase;
    private boolean autoWalk;
    private boolean introDone;
    private boolean endingFlag;
    // script value stack
    private int stackTop = -1;
    private int[] valueStack = new int[100];
    private int moveSteps = 0;
    private int moveAmount = 0;
    private int cursorAnchorX;
    private int cursorAnchorY;
    private int facing = 0;
    private static boolean atlasReady;
    private int displayState = 5;
    private String currentText;
    private int textId;
    private String[][] menuRows;
    private int menuHeight;
    private int charPos;
    private int charSpeed;
    private int lineIndex;
    private int menuRowCount;
    private byte[] dataBlock;
    private int scriptPos;
    private int markerPos;
    /**
     * These buffer coordinates are static, so every MapScreen shares them. hoverX and hoverY are
     * the map tile in the buffer's first logical column and row; currentOriginX and currentOriginY
     * are the ring column and row where that tile sits.
     */
    private static int hoverX;
    private static int hoverY;
    private static int currentOriginX;
    private static int currentOriginY;
    private static int lastWidth;
    private static int lastHeight;
    static boolean dirty;
    private static boolean wrapX = false;
    private static boolean wrapY = false;
    private static int cameraPixelX;
    private static int cameraPixelY;

    /**
     * Pushes one value taken from the script. Every form returns true; an unknown selector
     * consumes its byte but pushes nothing.
     */
    private boolean executePushOp() {
        // a leading 1 marks an inline 16-bit literal; otherwise the next byte selects the source
        if (this.readUnsignedByte() == 1) {
            short literal;
            // The literal is big-endian and signed: bytes 0x01 0x2C push 300, and 0xFF 0xFE push
            // -2. With fewer than two bytes left, 0 is pushed and scriptPos is not advanced.
            if (this.dataBlock.length - 1 < this.scriptPos + 1) {
                literal = 0;
            } else {
                int high = this.dataBlock[this.scriptPos++] & 255;
                literal = (short)((this.dataBlock[this.scriptPos++] & 255) + (high << 8));
            }
            this.pushValue(literal);
            return true;
        }
        // Selectors 1, 2, 7, 9, 11, 12, 14 and 15 read index bytes after the selector, and 16
        // reads a tile x then y. The numbering matches executeStore.
        switch (this.readUnsignedByte()) {
            case 1: {
                int row = this.readUnsignedByte();
                int column = this.readUnsignedByte();
                this.pushValue(GameBase.state.valueGrid[row][column]);
                return true;
            }
            case 2: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.state.shortValues[index]);
                return true;
            }
            case 3: {
                this.pushValue(GameBase.state.byteValue);
                return true;
            }
            case 4: {
                this.pushValue(GameBase.state.firstCounter);
                return true;
            }
            case 5: {
                this.pushValue(GameBase.state.secondCounter);
                return true;
            }
            case 6: {
                this.pushValue(GameBase.state.thirdCounter);
                return true;
            }
            case 7: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.state.counterList[index]);
                return true;
            }
            case 8: {
                this.pushValue(GameBase.state.mapId);
                return true;
            }
            case 9: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.state.intValues[index]);
                return true;
            }
            case 10: {
                this.pushValue(this.position[2]);
                return true;
            }
            case 11: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.state.extraValues[index]);
                return true;
            }
            case 12: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.state.storedValues[index]);
                return true;
            }
            case 13: {
                this.pushValue(GameBase.state.moveMode);
                return true;
            }
            case 14: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.state.eventFlags[index] ? 1 : 0);
                return true;
            }
            case 15: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.state.extraFlags[index] ? 1 : 0);
                return true;
            }
            case 16: {
                int tileX = this.readUnsignedByte();
                int tileY = this.readUnsignedByte();
                this.pushValue(this.getTile(tileX, tileY));
                return true;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Pops two operands and pushes one result; missing operands read as 0. The value pushed first
     * is the left side of subtraction and division: push 10, push 3, op 1 gives 7. Comparisons
     * test the later value against the earlier one, so op 6 pushes 1 when the later value is at
     * least the earlier. An unknown op still consumes both operands.
     */
    private boolean executeArithmetic() {
        int op = this.readUnsignedByte();
        int top = this.popValue();
        int below = this.popValue();
        switch (op) {
            case 0: {
                this.pushValue(top + below);
                return true;
            }
            case 1: {
                this.pushValue(below - top);
                return true;
            }
            case 2: {
                this.pushValue(top * below);
                return true;
            }
            case 3: {
                this.pushValue(below / top);
                return true;
            }
            case 4: {
                if (top == below) {
                    this.pushValue(1);
                    return true;
                }
                this.pushValue(0);
                return true;
            }
            case 5: {
                if (top != below) {
                    this.pushValue(1);
                    return true;
                }
                this.pushValue(0);
                return true;
            }
            case 6: {
                if (top >= below) {
                    this.pushValue(1);
                    return true;
                }
                this.pushValue(0);
                return true;
            }
            case 7: {
                if (top <= below) {
                    this.pushValue(1);
                    return true;
                }
                this.pushValue(0);
                return true;
            }
            case 8: {
                if (top > below) {
                    this.pushValue(1);
                    return true;
                }
                this.pushValue(0);
                return true;
            }
            case 9: {
                if (top < below) {
                    this.pushValue(1);
                    return true;
                }
                this.pushValue(0);
                return true;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * The value is popped before the target selector is read, so the script supplies the value
     * first and the target bytes follow in the stream.
     */
    private boolean executeStore() {
        int value = this.popValue();
        switch (this.readUnsignedByte()) {
            case 1: {
                int row = this.readUnsignedByte();
                int column = this.readUnsignedByte();
                // Short fields keep only the low 16 bits, so storing 70000 leaves 4464.
                GameBase.state.valueGrid[row][column] = (short)value;
                return true;
            }
            case 2: {
                int index = this.readUnsignedByte();
                GameBase.state.shortValues[index] = (short)value;
                return true;
            }
            case 3: {
                // byteValue keeps the low 8 bits, so 300 becomes 44.
                GameBase.state.byteValue = (byte)value;
                return true;
            }
            case 4: {
                GameBase.state.firstCounter = value;
                return true;
            }
            case 5: {
                GameBase.state.secondCounter = value;
                return true;
            }
            case 6: {
                GameBase.state.thirdCounter = value;
                return true;
            }
            case 7: {
                int index = this.readUnsignedByte();
                GameBase.state.counterList[index] = value;
                return true;
            }
            case 8: {
                GameBase.state.mapId = (short)value;
                return true;
            }
            case 9: {
                int index = this.readUnsignedByte();
                GameBase.state.intValues[index] = value;
                return true;
            }
            case 10: {
                this.position[2] = (short)value;
                return true;
            }
            case 11: {
                int index = this.readUnsignedByte();
                GameBase.state.extraValues[index] = value;
                return true;
            }
            case 12: {
                int index = this.readUnsignedByte();
                GameBase.state.storedValues[index] = value;
                return true;
            }
            case 13: {
                GameBase.state.moveMode = (short)value;
                return true;
            }
            case 14: {
                int index = this.readUnsignedByte();
                // Any nonzero value sets the flag. Flags 45 to 48 also set needsRedraw2.
                GameBase.state.eventFlags[index] = value != 0;
                if (index >= 45 && index <= 48) {
                    this.needsRedraw2 = true;
                    return true;
                }
                return true;
            }
            case 15: {
                int index = this.readUnsignedByte();
                GameBase.state.extraFlags[index] = value != 0;
                return true;
            }
            case 16: {
                int tileX = this.readUnsignedByte();
                int tileY = this.readUnsignedByte();
                // The tile is written first, so handleTap sees the new value.
                this.setTile(tileX, tileY, (byte)value);
                this.handleTap(tileX, tileY);
                return true;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * The stack holds 100 values (indices 0 to 99). A push onto a full stack drops the value and
     * returns false, and executePushOp ignores that result.
     */
    private boolean pushValue(int value) {
        if (99 <= this.stackTop) {
            return false;
        }
        this.stackTop++;
        this.valueStack[this.stackTop] = value;
        return true;
    }

    /**
     * An empty stack yields 0 and leaves stackTop at -1, so a script that pops too much keeps
     * running with zeros.
     */
    private int popValue() {
        if (this.stackTop < 0) {
            return 0;
        }
        return this.valueStack[this.stackTop--];
    }

    /**
     * Does nothing on map 0. Tile 14 under the anchor becomes 13, and canMoveTo blocks both
     * values. The effect plays only once atlasReady is set.
     */
    private void triggerTile() {
        if (GameBase.state.mapId == 0) {
            return;
        }
        if (this.getTile(this.cursorAnchorX, this.cursorAnchorY) == 14) {
            this.setTile(this.cursorAnchorX, this.cursorAnchorY, 13);
            this.handleTap(this.cursorAnchorX, this.cursorAnchorY);
            if (atlasReady) {
                GameBase.playEffect(1, 3);
            }
        }
    }

    /**
     * A tile is refused if it fails isTileVisible, if the player or the cursor is on it, or if it
     * is tile 13 or 14 or in the blocked list. It is also refused if any object with nonzero cost
     * other than ignoredIndex is on it or was last on it, so an object counts as occupying both
     * ends of its last step.
     */
    private boolean canMoveTo(int tileX, int tileY, int ignoredIndex) {
        if (!this.isTileVisible(tileX, tileY)) {
            return false;
        }
        if (this.position[0] == tileX && this.position[1] == tileY) {
            return false;
        }
        if (this.cursorX == tileX && this.cursorY == tileY) {
            return false;
        }
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.costs[i] != 0) {
                if (i == ignoredIndex) continue;
                if (tileX == this.objectX[i] && tileY == this.objectY[i]) {
                    return false;
                }
                if (tileX != this.objectPrevX[i] || tileY != this.objectPrevY[i]) continue;
                return false;
            }
        }
        if (this.getTile(tileX, tileY) == 13 || this.getTile(tileX, tileY) == 14) {
            return false;
        }
        // blockedY must be at least as long as blockedX.
        for (int i = 0; i < this.blockedX.length; ++i) {
            if (tileX != this.blockedX[i] || tileY != this.blockedY[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * Decides whether a tile can be entered under the current moveMode. On maps 0, 10 and 18, one
     * tile value is accepted in every mode.
     */
    private boolean isTileVisible(int tileX, int tileY) {
        switch (GameBase.state.mapId) {
            case 0: {
                if (this.getTile(tileX, tileY) == 103) {
                    return true;
                }
                break;
            }
            case 10: {
                if (this.getTile(tileX, tileY) == 60) {
                    return true;
                }
                break;
            }
            case 18: {
                if (this.getTile(tileX, tileY) == 42) {
                    return true;
                }
                break;
            }
        }
        // Mode 1 or lower accepts tiles below baseY and sign tiles. Mode 2 accepts tiles 61 to 65
        // and 5 to 9, and tile 57 only once event flag 43 is set. Any higher mode accepts every
        // tile.
        if (GameBase.state.moveMode <= 1) {
            if (this.getTile(tileX, tileY) < this.baseY) {
                return true;
            }
            if (MapScreen.isOnSignTile(tileX, tileY)) {
                return true;
            }
        } else {
            if (GameBase.state.moveMode != 2) return true;
            if (61 <= this.getTile(tileX, tileY) && this.getTile(tileX, tileY) <= 65) return true;
            if (5 <= this.getTile(tileX, tileY) && this.getTile(tileX, tileY) <= 9) return true;
            if (!GameBase.state.eventFlags[43]) return false;
            if (this.getTile(tileX, tileY) != 57) return false;
            return true;
        }
        return false;
    }

    /**
     * The first call reads two operands, switches gameMode to 3 and returns false. Later calls
     * return true while dialogPhase stays 1.
     */
    private boolean runInitState() {
        switch (this.dialogPhase) {
            case 0: {
                this.spawnX = this.readUnsignedByte();
                this.pulseCount = this.readUnsignedByte();
                this.needsRedraw = true;
                this.counter2 = 0;
                gameMode = 3;
                this.dialogPhase = 1;
                break;
            }
            case 1: {
                return true;
            }
        }
        return false;
    }

    /**
     * Map change in three phases. First it waits until not busy, stops both effects, starts effect
     * 59, requests mode 3 and hides the soft keys. Then it waits again. Finally it reads the map,
     * x, y and facing and loads. Only the last phase returns true.
     */
    private boolean runInitState2() {
        switch (this.dialogPhase) {
            case 0: {
                if (!this.isBusy()) {
                    GameBase.stopEffect(1);
                    GameBase.stopEffect(0);
                    GameBase.playEffect(1, 59);
                    this.requestMode(3);
                    GameBase.setSoftKeys(-1, -1);
                    this.dialogPhase = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (!this.isBusy()) {
                    this.dialogPhase = 2;
                    break;
                }
                break;
            }
            case 2: {
                // The map id is read signed; the other three operands are read unsigned.
                byte targetMap = this.readByte();
                int targetX = this.readUnsignedByte();
                int targetY = this.readUnsignedByte();
                int newFacing = this.readUnsignedByte();
                // Map 0 clears the return point. Leaving for a different map records map, x, y and
                // travel state, in that order, before loadLevel, so they describe the map being
                // left. introDone suppresses this record.
                if (targetMap == 0) {
                    GameBase.state.returnPoint = -1;
                } else if (!this.introDone && GameBase.state.mapId != targetMap) {
                    MapScreen.pushHistory(GameBase.state.mapId);
                    MapScreen.pushHistory((short)this.position[0]);
                    MapScreen.pushHistory((short)this.position[1]);
                    MapScreen.pushHistory(GameBase.state.travelState);
                }
                this.loadLevel(targetMap, false);
                // Only a target of all zeros keeps the position that loadLevel chose. Other
                // coordinates wrap onto the map: x 45 on a map 40 wide becomes 5.
                if (targetMap != 0 || targetX != 0 || targetY != 0) {
                    targetX %= this.mapWidth;
                    targetY %= this.mapHeight;
                    this.position[0] = (short)targetX;
                    this.position[1] = (short)targetY;
                }
                this.facing = newFacing;
                this.position[2] = newFacing;
                this.placeStartCursor();
                // The first argument is true for maps 0, 17 and 62, the second only for maps 0 and
                // 62.
                this.setWrapping(GameBase.state.mapId == 0 || GameBase.state.mapId == 17 || GameBase.state.mapId == 62, GameBase.state.mapId == 0 || GameBase.state.mapId == 62);
                MapScreen.applyDebugFlags();
                // These flags are reset only after the load has completed.
                this.lastItem = 1;
                this.introDone = false;
                this.endingFlag = false;
                this.autoWalk = false;
                return true;
            }
        }
        return false;
    }

    private boolean loadFacing() {
        byte value = this.readByte();
        this.facing = value;
        this.position[2] = value;
        return true;
    }

    private boolean skipByte() {
        this.readByte();
        return true;
    }

    /**
     * When option 5 is 1 the state is saved with 3. Any exception from saving is caught and
     * returned as false.
     */
    private static boolean applyDebugFlags() {
        try {
            if (GameBase.options[5] == 1) {
                GameBase.saveState(GameBase.state, 3);
                return true;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Text box state machine, called once per frame. It returns true only in phase 4, once the box
     * has shrunk closed. useSecondBank reads text ids 763 higher.
     */
    private boolean runTextState(boolean useSecondBank) {
        switch (this.dialogPhase) {
            case 0: {
                if (this.isBusy()) return false;
                GameBase.setSoftKeys(153, -1);
                this.textId = this.readUnsignedShort();
                if (useSecondBank) {
                    this.textId += 763;
                }
                this.currentText = GameBase.getText(this.textId);
                byte[] glyphs = Display.toBytes(this.currentText);
                String text = this.currentText;
                Vector lines = new Vector();
                int rowInPage = 0;
                int lineStart = 0;
                int lineWidth = 0;
                int wordStart = 0;
                int length = text.length();
                // break the text into lines at spaces, "%n" (new line) and "%c" (new page)
                for (int i = 0; i <= length; ++i) {
                    boolean clearPage = false;
                    boolean newLine = false;
                    boolean space = false;
                    // Reaching the end of the text counts as a line end, so the last line is
                    // flushed. Markers match in either case.
                    if (i == length || text.startsWith("%n", i) || text.startsWith("%N", i)) {
                        newLine = true;
                    } else if (text.startsWith("%c", i) || text.startsWith("%C", i)) {
                        clearPage = true;
                    } else if (text.charAt(i) == ' ') {
                        space = true;
                    }
                    if (!space && !newLine && !clearPage) continue;
                    // wordStart sits on the preceding space, so a word's measured width includes
                    // that space. A word that would pass Display.width - 6 starts a new line.
                    int wordWidth = Display.measureText(glyphs, wordStart, i - 1);
                    if (lineWidth + wordWidth > Display.width - 6) {
                        rowInPage = this.addTextLine(lines, rowInPage, text.substring(lineStart, wordStart));
                        lineStart = wordStart;
                        lineWidth = wordWidth;
                        wordStart = i;
                    } else {
                        lineWidth += wordWidth;
                        wordStart = i;
                    }
                    if (!newLine && !clearPage) continue;
                    rowInPage = this.addTextLine(lines, rowInPage, text.substring(lineStart, i));
                    // Skips both characters of the marker: i moves to the letter here and past it
                    // at the loop's ++i.
                    lineStart = ++i + 1;
                    wordStart = i + 1;
                    lineWidth = 0;
                    if (!clearPage) continue;
                    rowInPage = 0;
                }
                // Each entry from addTextLine is one page. Phase 2 reads rows 0 to 3, so every
                // page must have four rows.
                String[][] pages = new String[lines.size()][];
                for (int i = 0; i < pages.length; ++i) {
                    pages[i] = (String[])lines.elementAt(i);
                }
                this.menuRows = pages;
                this.dialogPhase = 1;
                this.displayState = 1;
                this.lineIndex = 0;
                return false;
            }
            case 1: {
                // Grows in steps of 7: from 0 it lands on 42, but from 16 it goes 23, 30, 37, 44
                // and is clamped to 42 on the next frame.
                if (this.menuHeight < 42) {
                    this.menuHeight += 7;
                    return false;
                }
                this.menuHeight = 42;
                this.charPos = 0;
                if (GameBase.options[0] == 1) {
                    this.charSpeed = 20;
                } else {
                    this.charSpeed = 2;
                }
                this.menuRowCount = 0;
                this.dialogPhase = 2;
                this.displayState = 2;
                return false;
            }
            case 2: {
                this.charPos += this.charSpeed;
                // Option 0 or the key mask reveals the whole page at once by jumping to the end of
                // the last row.
                if (GameBase.options[0] == 1 || Display.isKeyPressed(20512L)) {
                    this.menuRowCount = 3;
                    this.charPos = this.menuRows[this.lineIndex][this.menuRowCount].length();
                }
                if (this.charPos < this.menuRows[this.lineIndex][this.menuRowCount].length()) return false;
                this.charPos = 0;
                ++this.menuRowCount;
                if (this.menuRowCount < 4) return false;
                this.dialogPhase = 3;
                this.displayState = 3;
                return false;
            }
            case 3: {
                if (!Display.isKeyPressed(20512L)) return false;
                // After the last page the box closes. Otherwise phase 1 opens the next page, which
                // at full height only resets the reveal.
                if (++this.lineIndex >= this.menuRows.length) {
                    this.dialogPhase = 4;
                    this.displayState = 4;
                    return false;
                }
                this.dialogPhase = 1;
                this.displayState = 1;
                return false;
            }
            case 4: {
                // Shrinks by 7 while above 16, so from 42 it stops at 14.
                if (this.menuHeight > 16) {
                    this.menuHeight -= 7;
                    return false;
                }
                this.dialogPhase = 5;
                this.displayState = 5;
                GameBase.setSoftKeys(-2, -2);
                return true;
            }
        }
        return false;
    }

    private boolean runCallA() {
        int first = this.readUnsignedByte();
        int second = this.readUnsignedByte();
        GameBase.performAction(first, second);
        return true;
    }

    private boolean runCallB() {
        int first = this.readUnsignedByte();
        int second = this.readUnsignedByte();
        GameBase.performSecondaryAction(first, second);
        return true;
    }

    /**
     * True only on map 0 with event flag 26 set.
     */
    private static boolean isFlag26Set() {
        if (GameBase.state.mapId == 0 && GameBase.state.eventFlags[26]) {
            return true;
        }
        return false;
    }

    private void drawMap(Graphics graphics) {
        int scrollOffset = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        int tileX = this.position[0];
        int tileY = this.position[1];
        if (this.moveSteps > 0) {
            --this.moveSteps;
            switch (this.facing) {
                case 0: {
                    this.offsetY = -1;
                    break;
                }
                case 2: {
                    this.offsetY = 1;
                    break;
                }
                case 3: {
                    this.offsetX = -1;
                    break;
                }
                case 1: {
                    this.offsetX = 1;
                }
            }
            // moveAmount must be nonzero while moveSteps is positive. With moveAmount 2 a tile
            // takes 4 steps; after the first decrement moveSteps is 3, so the view sits 2 px from
            // the anchor tile, and it reaches 8 px on the last step.
            int stepsPerTile = 8 / this.moveAmount;
            scrollOffset = this.moveAmount * (stepsPerTile - this.moveSteps);
            // While a step is animating, the view is drawn from the anchor tile plus scrollOffset,
            // not from position.
            tileX = this.cursorAnchorX;
            tileY = this.cursorAnchorY;
        }
        cameraPixelX = (tileX << 3) - scrollOffset * this.offsetX;
        cameraPixelY = (tileY << 3) - scrollOffset * this.offsetY;
        // This centres the player's tile: on a 176 px wide screen the camera sits 84 px left of
        // the tile's pixel x.
        cameraPixelX -= Display.width - 8 >> 1;
        cameraPixelY -= Display.height >> 1;
        // On wrapping maps the camera is kept within 0 .. lastWidth*8-1, so the buffer's tile
        // indices stay inside the map.
        if (wrapX) {
            int wrapWidth = lastWidth << 3;
            while (cameraPixelX < 0) {
                cameraPixelX += wrapWidth;
            }
            while (cameraPixelX >= wrapWidth) {
                cameraPixelX -= wrapWidth;
            }
        }
        if (wrapY) {
            int wrapHeight = lastHeight << 3;
            while (cameraPixelY < 0) {
                cameraPixelY += wrapHeight;
            }
            while (cameraPixelY >= wrapHeight) {
                cameraPixelY -= wrapHeight;
            }
        }
        // scroll the tile buffer by the rows and columns that came into view, or rebuild it whole
        boolean fullRedraw = !(dirty && !this.paused);
        if (!fullRedraw) {
            int delta = cameraPixelX - (hoverX << 3);
            if (delta < 0) {
                // This rounds up, so a shift of 1 to 8 px draws one new column. A shift as wide as
                // the buffer falls back to a full redraw, because every column would change
                // anyway.
                int tiles = (-delta + 7) / 8;
                if (tiles >= (Display.width + 8 - 1) / 8 + 1) {
                    fullRedraw = true;
                } else {
                    hoverX -= tiles;
                    // currentOriginX moves with hoverX and wraps within the buffer width, so
                    // columns already drawn stay where they are.
                    if ((currentOriginX -= tiles) < 0) {
                        currentOriginX += (Display.width + 8 - 1) / 8 + 1;
                    }
                    if (wrapX && hoverX < 0) {
                        hoverX += lastWidth;
                    }
                    this.drawBufferRegion(hoverX, hoverY, tiles, (Display.height + 8 - 1) / 8 + 1);
                }
            } else if (delta > ((Display.width + 8 - 1) / 8 + 1 << 3) - Display.width) {
                int tiles = (delta - 1) / 8;
                if (tiles >= (Display.width + 8 - 1) / 8 + 1) {
                    fullRedraw = true;
                } else {
                    hoverX += tiles;
                    if ((currentOriginX += tiles) >= (Display.width + 8 - 1) / 8 + 1) {
                        currentOriginX -= (Display.width + 8 - 1) / 8 + 1;
                    }
                    if (wrapX && hoverX >= lastWidth) {
                        hoverX -= lastWidth;
                    }
                    this.drawBufferRegion(hoverX + ((Display.width + 8 - 1) / 8 + 1) - tiles, hoverY, tiles, (Display.height + 8 - 1) / 8 + 1);
                }
            }
        }
        if (!fullRedraw) {
            int delta = cameraPixelY - (hoverY << 3);
            if (delta < 0) {
                int tiles = (-delta + 7) / 8;
                if (tiles >= (Display.height + 8 - 1) / 8 + 1) {
                    fullRedraw = true;
                } else {
                    hoverY -= tiles;
                    if ((currentOriginY -= tiles) < 0) {
                        currentOriginY += (Display.height + 8 - 1) / 8 + 1;
                    }
                    if (wrapY && hoverY < 0) {
                        hoverY += lastHeight;
                    }
                    this.drawBufferRegion(hoverX, hoverY, (Display.width + 8 - 1) / 8 + 1, tiles);
                }
            } else if (delta > ((Display.height + 8 - 1) / 8 + 1 << 3) - Display.height) {
                int tiles = (delta - 1) / 8;
                if (tiles >= (Display.height + 8 - 1) / 8 + 1) {
                    fullRedraw = true;
                } else {
                    hoverY += tiles;
                    if ((currentOriginY += tiles) >= (Display.height + 8 - 1) / 8 + 1) {
                        currentOriginY -= (Display.height + 8 - 1) / 8 + 1;
                    }
                    if (wrapY && hoverY >= lastHeight) {
                        hoverY -= lastHeight;
                    }
                    this.drawBufferRegion(hoverX, hoverY + ((Display.height + 8 - 1) / 8 + 1) - tiles, (Display.width + 8 - 1) / 8 + 1, tiles);
                }
            }
        }
        if (fullRedraw) {
            hoverX = cameraPixelX / 8;
            // Java division truncates toward zero, so a negative camera position is moved one tile
            // further left.
            if (cameraPixelX < 0) {
                --hoverX;
            }
            if (wrapX) {
                while (hoverX < 0) {
                    hoverX += lastWidth;
                }
                while (hoverX >= lastWidth) {
                    hoverX -= lastWidth;
                }
            }
            hoverY = cameraPixelY / 8;
            if (cameraPixelY < 0) {
                --hoverY;
            }
            if (wrapY && hoverY < 0) {
                while (hoverY < 0) {
                    hoverY += lastHeight;
                }
                while (hoverY >= lastHeight) {
                    hoverY -= lastHeight;
                }
            }
            currentOriginX = 0;
            currentOriginY = 0;
            this.drawBufferRegion(hoverX, hoverY, (Display.width + 8 - 1) / 8 + 1, (Display.height + 8 - 1) / 8 + 1);
        }
        this.paused = false;
        // Marks the buffer valid, so the next frame can scroll it instead of rebuilding it.
        dirty = true;
        Graphics g = graphics;
        int bufferX = currentOriginX << 3;
        int bufferY = currentOriginY << 3;
        // scrollX is the camera's pixel position inside the ring buffer. Ring column
        // currentOriginX holds map tile hoverX, so the camera's offset from hoverX*8 is added to
        // that column's pixel start.
        int scrollX = (currentOriginX - hoverX << 3) + cameraPixelX;
        int scrollY = (currentOriginY - hoverY << 3) + cameraPixelY;
        if (scrollX > ((Display.width + 8 - 1) / 8 + 1 << 3)) {
            scrollX -= ((Display.width + 8 - 1) / 8 + 1 << 3);
        }
        if (scrollY > ((Display.height + 8 - 1) / 8 + 1 << 3)) {
            scrollY -= ((Display.height + 8 - 1) / 8 + 1 << 3);
        }
        // The view is split when it runs past the buffer's right edge and continues from column 0.
        // With a 184 px buffer and scrollX 100, edgeX is 84: screen x 0..83 comes from buffer x
        // 100..183, and the rest from buffer x 0.
        boolean splitX = scrollX >= bufferX && scrollX > ((Display.width + 8 - 1) / 8 + 1 << 3) - Display.width;
        boolean wholeX = !splitX;
        boolean splitY = scrollY >= bufferY && scrollY > ((Display.height + 8 - 1) / 8 + 1 << 3) - Display.height;
        boolean wholeY = !splitY;
        if (wholeX) {
            if (wholeY) {
                MapScreen.drawScratchImage(0, 0, Display.width, Display.height, 0 - scrollX, 0 - scrollY, g);
            } else {
                int edgeY = ((Display.height + 8 - 1) / 8 + 1 << 3) - scrollY;
                MapScreen.drawScratchImage(0, 0, Display.width, edgeY, 0 - scrollX, 0 - scrollY, g);
                MapScreen.drawScratchImage(0, edgeY, Display.width, Display.height - edgeY, 0 - scrollX, edgeY, g);
            }
        } else if (wholeY) {
            int edgeX = ((Display.width + 8 - 1) / 8 + 1 << 3) - scrollX;
            MapScreen.drawScratchImage(0, 0, edgeX, Display.height, 0 - scrollX, 0 - scrollY, g);
            MapScreen.drawScratchImage(edgeX, 0, Display.width - edgeX, Display.height, edgeX, 0 - scrollY, g);
        } else {
            int edgeX = ((Display.width + 8 - 1) / 8 + 1 << 3) - scrollX;
            int edgeY = ((Display.height + 8 - 1) / 8 + 1 << 3) - scrollY;
            MapScreen.drawScratchImage(0, 0, edgeX, edgeY, 0 - scrollX, 0 - scrollY, g);
            MapScreen.drawScratchImage(edgeX, 0, Display.width - edgeX, edgeY, edgeX, 0 - scrollY, g);
            MapScreen.drawScratchImage(0, edgeY, edgeX, Display.height - edgeY, 0 - scrollX, edgeY, g);
            MapScreen.drawScratchImage(edgeX, edgeY, Display.width - edgeX, Display.height - edgeY, edgeX, edgeY, g);
        }
        // Restores a full-screen clip after the partial blits.
        setClipRect(0, 0, Display.width, Display.height, g);
    }
}
