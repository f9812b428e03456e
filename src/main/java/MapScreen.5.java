import javax.microedition.lcdui.Image;

public final class MapScreen extends GameBase {
    private Chooser menu;
    private static short[][] markers;
    private int baseY;
    private int mapWidth;

    private int mapHeight;
    private boolean mapDirty;
    private byte[] tileBuffer = new byte[256 * 256];
    private byte[][] tileRows;
    private int[] pathX;
    private int[] pathY;
    private byte[] savedExtra;
    private int entityY;
    private int savedHeight;

    private byte[] tileBuffer2 = new byte[88 * 90];
    private byte[] tileData;
    private byte[][] spriteData;
    private int[] position;
    private static Sprite iconSprite;
    private static Sprite cursorSprite;
    private static Sprite currentSprite;
    private int cursorX = 2 * 18 + 1;
    private int cursorY = 3 * 18 - 1;
    private int bufferX;

    private boolean needsRedraw = false;
    private int spawnX = 0;
    private int pulseCount = 0;
    private int lastAction;
    private boolean dirty2 = false;
    private int mode;
    private int stepCount = 4;
    private static final int HOME_LEVEL = 0;
    private static final int PATCH_FOLLOWER_LEVEL = 62;
    private static short[][] levelTable;
    private boolean paused = false;

    private int offsetY = 0;


    private byte[] entityTypes;

    private boolean active2;
    private int[] entityX;
    private int[] costs;
    private int[] objectX;
    private int[] objectY;
    private int[] startX;
    private int[] startY;
    private int[] objectSize;
    private int[] entityState;
    private int[] objectRangeCopy;
    private int[] entityKind;
    private int[] objectVariant;
    private int[] frames;
    private int[] objectFlag;
    private int[] counters;
    private int[] entityFrame;
    private int[] entityColor;
    private int[] dirX;
    private int[] dirY;
    private int[] objectOriginX;
    private int[] objectOriginY;
    private int[] objectPrevX;
    private int[] objectPrevY;
    private int[] cooldowns;
    private boolean[] objectActive;
    private int[] entityScale;
    private int[] moveStep;
    private long[] nextActionTime;
    private static byte[] trapTiles;
    private static byte[] ownerTable;
    private static byte[] countTable;
    private static short[] itemIds;
    private static short[] itemArgs;
    private int[] blockedX;
    private int[] blockedY;
    private byte[] exitTarget;
    private int lastItem;
    private int objectCount;
    private static int layerCount;
    private static int layerColorA;
    private static int layerColorB;
    private static int defaultType;
    private static int defaultTile;
    private static int lastFrame;
    private static int lastLayerColorA;
    private static int lastLayerColorB;

    private static byte[] fillTiles;

    private Sprite ghostSprite;
    private boolean finished2;
    private int introPhase;
    private int dialogState;
    private int dialogPhase;
    private boolean continueFlag;
    private boolean keepMenu;
    private boolean autoWalk;
    private boolean introDone;
    private boolean endingFlag;
    private int activeSprite = -1;
    private int lastSelection = 0;
    private int randomSeed;
    private boolean pathPending;
    private boolean lostRound;
    private boolean keyCheck;
    private boolean freezeInput;
    private int encounterRoll = -4;
    private int cursorAnchorX;
    private int cursorAnchorY;
    private static boolean atlasReady;
    private boolean finished;
    private byte[] dataBlock;
    private int scriptPos;
    private byte[][] hints;
    private static Image savedAtlasA;
    private static Image bannerImage;
    private static Image[] tileImages;
    static {
        tileImages = new Image[2];
    }
    private int cursorOffsetY;
    private byte edgeMask;


    /**
     * Runs one loading stage per call and always advances GameBase.stage, so unlisted stage
     * numbers are empty ticks that spread the work over several frames. Only stage 15 sets the
     * local result, so this returns true only after that stage; stage 12 sets the field finished
     * instead.
     */
    private boolean runLoadStep() {
        boolean finished = false;
        switch (GameBase.stage) {
            case 0:
                pulseCount = 0;
                Display.openChunk("c", GameBase.resourceIndex);
                iconSprite = GameBase.loadSprite(65, 22, 23, 0);
                cursorSprite = GameBase.loadSprite(66, 24, 25, 0);
                currentSprite = GameBase.loadSprite(67, 26, 27, 0);
                GameBase.pointerSprite = GameBase.loadSprite(29, 16, 17, 0);
                GameBase.arrowSprite = GameBase.loadSprite(28, 2, 3);
                Display.closeChunk();

                Display.openChunk("ch", GameBase.resourceTable);
                // Slot i gets sprite index 4 + i, and each kind owns four records, so a slot of
                // kind 2 loads frames 10 and 11.
                for (int i = 0; i < 4; i++) {
                    // Collects before every slot load so memory from the previous load can be
                    // reclaimed first.
                    System.gc();
                    short s = GameBase.state.slots[i].kind;
                    GameBase.state.slots[i].spriteIndex = 4 + i;
                    GameBase.loadSprite(GameBase.state.slots[i].spriteIndex, 2 + (s << 2), 3 + (s << 2));
                }

                // Stage 15 clears this again.
                GameBase.pendingSprite = GameBase.sprites[GameBase.state.slots[0].spriteIndex];
                Display.closeChunk();

                for (int i = 0; i < GameBase.flags.length; i++) {
                    GameBase.flags[i] = 0;
                }
                break;

            case 3:
                menu = new Chooser();
                break;

            case 6:
                {
                    ghostSprite = null;
                    introPhase = 0;
                    activeSprite = -1;
                    lastSelection = 0;
                    pathPending = false;
                    lostRound = false;
                    keyCheck = false;
                    freezeInput = false;
                    finished2 = false;
                    introDone = false;
                    endingFlag = false;
                    stepCount = 0;
                    // stepCount stays 0 only when the phase is 3.
                    if (GameBase.state.phase != 3) {
                        stepCount = 4;
                    }
                    dialogState = 0;
                    dialogPhase = 0;
                    continueFlag = true;
                    keepMenu = false;
                    dataBlock = null;
                    scriptPos = 0;
                    spriteData = null;

                    Display.openChunk("cp", GameBase.patchResource);
                    byte[] data = Display.readBlock(26);
                    int pos = 0;
                    // Each block starts with a two-byte entry count; a count of 0 gives empty
                    // tables.
                    int size = Display.decodeInt(data, pos);
                    pos += 2;
                    markers = new short[size][2];
                    for (int i = 0; i < size; i++) {
                        for (int j = 0; j < 2; j++) {
                            // The mask keeps entries unsigned, 0 to 255. With a count of 3 this
                            // block spans 2 + 3 * 2 = 8 bytes.
                            markers[i][j] = (short) (data[pos] & 0xff);
                            pos++;
                        }
                    }

                    data = Display.readBlock(27);
                    pos = 0;
                    size = Display.decodeInt(data, pos);
                    pos += 2;
                    levelTable = new short[size][4];
                    for (int i = 0; i < size; i++) {
                        for (int j = 0; j < 4; j++) {
                            levelTable[i][j] = (short) (data[pos] & 0xff);
                            pos++;
                        }
                    }

                    data = Display.readBlock(28);
                    pos = 0;
                    size = Display.decodeInt(data, pos);
                    pos += 2;
                    trapTiles = new byte[size];
                    ownerTable = new byte[size];
                    countTable = new byte[size];
                    itemIds = new short[size];
                    itemArgs = new short[size];
                    // Seven bytes per entry: three single bytes, then two two-byte values. Five
                    // entries span 2 + 35 bytes.
                    for (int i = 0; i < size; i++) {
                        trapTiles[i] = data[pos++];
                        ownerTable[i] = data[pos++];
                        countTable[i] = data[pos++];
                        itemIds[i] = (short) Display.decodeInt(data, pos);
                        itemArgs[i] = (short) Display.decodeInt(data, pos + 2);
                        pos += 4;
                    }

                    data = Display.readBlock(29);
                    pos = 0;
                    size = Display.decodeInt(data, pos);
                    pos += 2;
                    // loadLevelData indexes this by level number, so it needs an entry for every
                    // level.
                    fillTiles = new byte[size];
                    for (int i = 0; i < size; i++) {
                        fillTiles[i] = data[pos];
                        pos++;
                    }
                    Display.closeChunk();

                    Display.openChunk("m", GameBase.mapResource);
                    Display.selectRecord(68);
                    hints = readByteTable();
                    Display.closeChunk();

                    // Seeded from the clock, so random rolls differ between runs.
                    GameBase.rng.setSeed(System.currentTimeMillis());
                    break;
                }
            case 9:
                loadLevel(GameBase.state.level, true);
                break;

            case 12:
                {
                    Display.enable(12);
                    Display.enable(3);
                    Display.enable(4);
                    placeStartCursor();
                    // Wrapping applies on levels 0, 17 and 62; the second flag only on levels 0
                    // and 62.
                    setWrapping(GameBase.state.level == HOME_LEVEL || GameBase.state.level == 17 || GameBase.state.level == PATCH_FOLLOWER_LEVEL, GameBase.state.level == HOME_LEVEL || GameBase.state.level == PATCH_FOLLOWER_LEVEL);
                    GameBase.setMusic(0);
                    autoWalk = false;
                    dirty2 = false;
                    lastItem = 1;
                    initState();
                    this.finished = true;
                    break;
                }
            case 15:
                finished = true;
                GameBase.pendingSprite = null;
                break;

            default:
                break;
        }
        GameBase.stage++;
        return finished;
    }

    /**
     * Resets colorIndex on both the sprite and the linked sprite of all four slots.
     */
    private static void clearLinks() {

        GameBase.sprites[GameBase.state.slots[0].spriteIndex].colorIndex = -1;
        GameBase.sprites[GameBase.state.slots[1].spriteIndex].colorIndex = -1;
        GameBase.sprites[GameBase.state.slots[2].spriteIndex].colorIndex = -1;
        GameBase.sprites[GameBase.state.slots[3].spriteIndex].colorIndex = -1;

        GameBase.sprites[GameBase.state.slots[0].linkIndex].colorIndex = -1;
        GameBase.sprites[GameBase.state.slots[1].linkIndex].colorIndex = -1;
        GameBase.sprites[GameBase.state.slots[2].linkIndex].colorIndex = -1;
        GameBase.sprites[GameBase.state.slots[3].linkIndex].colorIndex = -1;
    }

    /**
     * Steps lastItem 1, 2, 3, then straight to 0 on the first pass (dirty2 false) or to 4, which
     * holds until isBusy() is false. 0 is idle. Both ways out set autoWalk.
     */
    private void runStateMachine() {
        switch(lastItem) {
            case 0:
                break;
            case 1:
                mode = 2;
                loadScript(spriteData[0]);
                lastItem = 2;
                break;
            // Spends one tick before step 3.
            case 2:
                lastItem = 3;
                break;
            case 3:
                mode = 0;
                if(!dirty2)
                {
                    lastItem = 0;
                    dirty2 = true;
                    autoWalk = true;
                    break;
                }
                requestMode(2);
                lastItem = 4;
                GameBase.playTone(1, 58);
                break;
            case 4:
                if(!isBusy())
                {
                    lastItem = 0;
                    autoWalk = true;
                }
                break;
            default:
                break;
        }
    }

    private void placeStartCursor() {
        GameState gameState;
        int seed;
        if (introDone) {
            gameState = GameBase.state;
            seed = randomSeed;
        } else {
            gameState = GameBase.state;
            int posX = position[0];
            int posY = position[1];
            int posXCopy = posX;
            // The route flag is 0 or 1, taken from the tile under the start position. With a
            // two-layer atlas drawn, tiles 13 and 14 give 1 whatever the layer count.
            seed = atlasReady && (getTile(position[0], position[1]) == 13 || getTile(position[0], position[1]) == 14)? 1: layerCount == 0? 0: (layerCount == 1? 0: layerCount == 6 && getTile(posXCopy, posY) == 31? 0: layerCount == 4 && getTile(posXCopy, posY) == 63? 0: getTile(posXCopy, posY) < 14? 0: 1);
        }
        gameState.routeFlag = (short) seed;
        cursorX = cursorAnchorX = position[0];
        cursorY = cursorAnchorY = position[1];
        // Outside the home level a tile 13 under the cursor becomes 14; loadLevel does the same
        // when fixSign is set.
        if (GameBase.state.level != HOME_LEVEL && getTile(position[0], position[1]) == 13) {
            setTile(position[0], position[1], 14);
        }
        if (GameBase.state.level != HOME_LEVEL) {
            GameBase.state.phase = 0;
        } else {
            if (isWaterTile(position[0], position[1])) {
                resetState();
            }
        }
        // One slot more than costs, holding -1 and then 0 upward: three costs give {-1, 0, 1, 2}.
        entityTypes = new byte[costs.length + 1];
        for(int i = 0; i < entityTypes.length; i++)
        {
            entityTypes[i] = (byte)(i - 1);
        }

        sortByWeight();
        encounterRoll = -1 - 1 - randomInt(4);
        active2 = true;
    }

    private void loadLevel(int level, boolean fixSign) {
        // Enables only group 5 + level / 10 among groups 5 to 11: level 23 enables 7 and disables
        // the rest. Level 70 and above enables none.
        for (int i = 0; i <= 6; i++) {
            if (level / 10 == i) {
                Display.enable(i + 5);
            } else {
                Display.disable(i + 5);
            }
        }
        GameBase.state.level = (short) level;
        // Drops the previous level's entity sprites before anything else loads.
        GameBase.entitySprites = null;
        GameBase.refreshSprites();
        if (level == HOME_LEVEL) {
            if (GameBase.state.phase == 2) {
                position = GameBase.state.startCursor;
            } else if (GameBase.state.phase == 3) {
                position = GameBase.state.altCursor;
            } else {
                position = GameBase.state.defaultCursor;
            }
            baseY = 55;
            if (GameBase.state.unlocked[43]) {
                baseY += 6;
            }

            layerCount = layerColorB = layerColorA = defaultType = 0;
            objectCount = 0;
            costs = new int[0];
            entityX = new int[0];
            objectSize = new int[0];
            objectX = new int[0];
            objectY = new int[0];
            startX = new int[0];
            startY = new int[0];
            entityState = new int[0];
            objectRangeCopy = new int[0];
            entityKind = new int[0];
            frames = new int[0];
            objectFlag = new int[0];
            counters = new int[0];
            entityFrame = new int[0];
            entityColor = new int[0];
            objectVariant = new int[0];
            moveStep = new int[0];
            entityScale = new int[0];
            nextActionTime = new long[0];
            dirX = new int[0];
            dirY = new int[0];
            objectOriginX = new int[0];
            objectOriginY = new int[0];
            objectPrevX = new int[0];
            objectPrevY = new int[0];
            cooldowns = new int[0];
            objectActive = new boolean[0];
            tileData = tileBuffer;
            spriteData = tileRows;
            // The home map is decoded once and kept in tileBuffer, tileRows, pathX, pathY and
            // savedExtra. Later visits copy it back instead of reading the resource.
            if (mapDirty) {
                mapWidth = savedHeight;
                mapHeight = entityY;
                // Nulled and collected first so the arrays of the level being left can be freed
                // before the cached ones are referenced again.
                blockedX = null;
                blockedY = null;
                exitTarget = null;
                System.gc();
                blockedX = pathX;
                blockedY = pathY;
                exitTarget = savedExtra;
                // Applied in both branches so a cached map and a freshly read map agree.
                if (GameBase.state.unlocked[34]) {
                    setTile(153, 147, 103);
                }
            } else {
                Display.openChunk("m", GameBase.mapResource);
                Display.selectRecord(0);
                // The home map does not use these five header shorts.
                Display.readShort();
                Display.readShort();
                Display.readShort();
                Display.readShort();
                Display.readShort();
                // mapWidth is the column count. mapHeight ends as the length of the last column.
                mapWidth = Display.readInt();
                for (int ix = 0; ix < mapWidth; ix++) {
                    mapHeight = Display.readInt();
                    for (int iy = 0; iy < mapHeight; iy++) {
                        short s = Display.readShort();
                        // a set high bit marks a run of the same tile
                        if (s >= 0x80) {
                            int tile = s & 0x7f;
                            int c = Display.readShort();
                            setTile(ix, iy, tile);
                            // A run with count c writes c cells in total, and a count of 0 or 1
                            // writes one. Tile 0x85 with count 3 fills cells iy to iy + 2 with
                            // tile 5.
                            while (c > 1) {
                                c--;
                                iy++;
                                setTile(ix, iy, tile);
                            }
                        } else {
                            setTile(ix, iy, s);
                        }
                    }
                }
                int size = Display.readLength();
                blockedX = new int[size];
                blockedY = new int[size];
                exitTarget = new byte[size];
                for (int i = 0; i < size; i++) {
                    blockedX[i] = Display.readShort();
                    blockedY[i] = Display.readShort();
                    // Stored one higher, so a -1 in the data becomes 0.
                    exitTarget[i] = (byte) (Display.readShort() + 1);
                }
                // This section is read past and not used.
                Display.readLength();
                int spriteCount = Display.readInt();
                spriteData = new byte[spriteCount][0];
                for (int i = 0; i < spriteCount; i++) {
                    int len = Display.readInt();
                    spriteData[i] = Display.readBytes(len);
                }
                Display.closeChunk();
                tileBuffer = tileData;

                savedHeight = mapWidth;
                entityY = mapHeight;
                pathX = blockedX;
                pathY = blockedY;
                savedExtra = exitTarget;
                tileRows = spriteData;
                mapDirty = true;
                if (GameBase.state.unlocked[34]) {
                    setTile(153, 147, 103);
                }
            }
        } else {
            position = GameBase.state.spawnCursor;
            baseY = 32;
            loadLevelData(level);
            if (atlasReady && fixSign && getTile(position[0], position[1]) == 13) {
                setTile(position[0], position[1], 14);
            }
        }
        // Slot 0 holds savedAtlasA on levels without layers and bannerImage on layered ones. The
        // outgoing image is kept in the other field so the swap can be undone.
        if (layerCount == 0) {
            bannerImage = tileImages[0];
            tileImages[0] = savedAtlasA;
        } else {
            if (lastFrame == 0) {
                savedAtlasA = tileImages[0];
            }
            tileImages[0] = bannerImage;
        }
        // Rebuilds the atlas only when the layer count or either color differs from the last
        // build.
        if (layerCount != lastFrame || layerColorA != lastLayerColorA || layerColorB != lastLayerColorB) {
            atlasReady = false;
            Display.openChunk("ts", GameBase.tileResource);
            // Each layer count uses a record pair: layerCount 3 reads records 6 and 7.
            Display.selectRecord(0 + 2 * layerCount);
            Sprite layer = new Sprite();
            layer.load();
            Display.selectRecord(1 + 2 * layerCount);
            layer.build();
            Display.closeChunk();
            System.gc();
            layer.colorIndex = layerColorA;
            // Images are created once, sized by the first build, and redrawn in place after that.
            if (tileImages[0] == null) {
                tileImages[0] = Image.createImage(layer.getWidth(0), layer.getHeight(0));
            }
            layer.draw(tileImages[0].getGraphics(), 0, 0, 0, 0);
            if (layerCount > 1) {
                layer.colorIndex = layerColorB;
                if (tileImages[1] == null) {
                    tileImages[1] = Image.createImage(layer.getWidth(0), layer.getHeight(0));
                }
                layer.draw(tileImages[1].getGraphics(), 0, 0, 0, 0);
                // atlasReady becomes true only after a second layer image is drawn.
                atlasReady = true;
            }
            lastFrame = layerCount;
            lastLayerColorA = layerColorA;
            lastLayerColorB = layerColorB;
            System.gc();
        }
    }

    private void loadLevelData(int level) {

        // Every level except home shares tileBuffer2 (88 * 90 cells).
        tileData = tileBuffer2;
        spriteData = null;
        Display.openChunk("m", GameBase.mapResource);
        Display.selectRecord(level);
        layerCount = Display.readShort();
        layerColorA = Display.readShort();
        layerColorB = Display.readShort();
        defaultType = Display.readShort();
        defaultTile = Display.readByte();
        int cols = 0;
        int rowCount = Display.readInt();
        // Most levels get a 12-cell border on each side, so 40 rows give a width of 64. Level 62
        // has no border. Level 17 has none across rows but keeps one across columns.
        if (level != PATCH_FOLLOWER_LEVEL && level != 17) {
            mapWidth = rowCount + 2 * 12;
        } else {
            mapWidth = rowCount;
        }
        for (int row = 0; row < rowCount; row++) {
            cols = Display.readInt();
            if (level == PATCH_FOLLOWER_LEVEL) {
                mapHeight = cols;
            } else {
                mapHeight = cols + 2 * 12;
            }
            // The shared buffer still holds the previous level, so the padded area is cleared
            // once, before the first row is decoded.
            if (row == 0) {
                for (int ix = 0; ix < mapWidth; ix++) {
                    for (int iy = 0; iy < mapHeight; iy++) {
                        setTile(ix, iy, 0);
                    }
                }
            }
            for (int col = 0; col < cols; col++) {
                short s = Display.readShort();
                // a set high bit marks a run of the same tile
                if (s >= 0x80) {
                    int tile = s & 0x7f;
                    int c = Display.readShort();
                    // Here the row is the first coordinate, and runs advance the column.
                    setTile(row, col, tile);
                    while (c > 1) {
                        c--;
                        col++;
                        setTile(row, col, tile);
                    }
                } else {
                    setTile(row, col, s);
                }
            }
        }
        // Leaves mapHeight at the last row's column count plus 24.
        if (level != PATCH_FOLLOWER_LEVEL && level != 17) {
            for (int row = rowCount; row < rowCount + 2 * 12; row++) {
                mapHeight = cols + 2 * 12;
            }
        }
        for (int ix = 0; ix < mapWidth; ix++) {
            for (int iy = 0; iy < mapHeight; iy++) {
                // Cells still at 0, including the border, take the level's fill tile.
                if (getTile(ix, iy) == 0) {
                    setTile(ix, iy, fillTiles[level]);
                }
            }
        }
        int count = Display.readLength();
        byte maxWeight = 0;
        blockedX = new int[count];
        blockedY = new int[count];
        exitTarget = new byte[count];
        for (int i = 0; i < count; i++) {

            blockedX[i] = Display.readShort();
            blockedY[i] = Display.readShort();

            exitTarget[i] = (byte) (Display.readShort() + 1);
            // maxWeight ends as the largest stored exit value, and never below 0.
            if (maxWeight < exitTarget[i]) {
                maxWeight = exitTarget[i];
            }
        }
        int length = objectCount = Display.readLength();

        entityX = new int[objectCount];
        costs = new int[objectCount];
        objectX = new int[objectCount];
        objectY = new int[objectCount];
        startX = new int[objectCount];
        startY = new int[objectCount];
        objectSize = new int[objectCount];
        entityState = new int[objectCount];
        objectRangeCopy = new int[objectCount];
        entityKind = new int[objectCount];
        objectVariant = new int[objectCount];
        dirX = new int[objectCount];
        moveStep = new int[objectCount];
        counters = new int[objectCount];
        objectActive = new boolean[objectCount];
        entityState = new int[objectCount];
        objectRangeCopy = new int[objectCount];
        entityFrame = new int[objectCount];
        entityColor = new int[objectCount];
        frames = new int[objectCount];
        objectFlag = new int[objectCount];
        counters = new int[objectCount];
        entityScale = new int[objectCount];
        dirY = new int[objectCount];
        objectVariant = new int[objectCount];
        objectOriginX = new int[objectCount];
        objectOriginY = new int[objectCount];
        objectPrevX = new int[objectCount];
        objectPrevY = new int[objectCount];
        cooldowns = new int[objectCount];
        nextActionTime = new long[objectCount];
        for (int o = 0; o < length; o++) {
            entityX[o] = o;
            costs[o] = 100;
            objectOriginX[o] = (objectX[o] = Display.readShort());
            objectOriginY[o] = (objectY[o] = Display.readShort());
            startX[o] = objectX[o];
            startY[o] = objectY[o];
            // Shifted above every exit value: with a largest exit of 3, a raw 0 becomes 4.
            objectSize[o] = Display.readShort() + maxWeight + 1;
            objectRangeCopy[o] = entityState[o] = Display.readShort();
            entityKind[o] = Display.readByte();
            entityColor[o] = Display.readShort();
            objectVariant[o] = Display.readShort();
            // Any nonzero value marks the object active.
            objectActive[o] = Display.readShort() != 0;
            switch (entityKind[o]) {
            case 9:
                objectVariant[o] = 2;
                break;

            default:
                break;
            }
            // The frame count defaults to 3. It depends on kind, and for several kinds on variant
            // 0. Kind 27 gets 5 only on level 18.
            frames[o] = 3;
            switch (entityKind[o]) {
            case 1:
            case 2:
            case 3:
            case 12:
            case 16:
            case 17:
            case 26:
                if (objectVariant[o] == 0) {
                    frames[o] = 1;
                }
                break;

            case 4:
            case 6:
            case 11:
            case 13:
                if (objectVariant[o] == 0) {
                    frames[o] = 2;
                }
                break;

            case 9:
            case 28:
                frames[o] = 5;
                break;
            case 20:
                frames[o] = 2;
                break;
            case 21:
            case 23:
            case 25:
                frames[o] = 1;
                break;

            case 24:
                frames[o] = 3;
                break;
            case 27:
                if (level == 18) {
                    frames[o] = 5;
                }
                break;
            default:
                break;
            }
            objectFlag[o] = 0;
            switch (entityKind[o]) {
            case 1:
            case 4:
            case 6:
            case 11:
            case 12:
            case 13:
            case 16:
            case 17:
            case 21:
            case 23:
            case 26:
                if (objectVariant[o] == 0) {
                    objectFlag[o] = 1;
                }
                break;
            case 9:
            case 10:
            case 15:
            case 18:
            case 20:
            case 24:
            case 25:
            case 27:
            case 28:
                objectFlag[o] = 1;
                break;
            default:
                break;
            }
            entityFrame[o] = randomInt(1);
            // The starting counter range shrinks as frames grow. frames 1 draws from
            // randomInt(20), frames 2 from randomInt(10), and all others from randomInt(5).
            switch (frames[o]) {
            case 1:
                counters[o] = randomInt(4 * 5);
                break;
            case 2:
                counters[o] = randomInt(2 * 5);
                break;
            default:
                counters[o] = randomInt(5);
                break;
            }
        }

        // On levels 6 and 53 some objects copy another object's starting frame or counter, so they
        // start in step.
        switch (level) {
        case 6:
            entityFrame[0] = entityFrame[1];
            counters[0] = counters[1];
            break;

        case 53:
            entityFrame[0] = entityFrame[1];
            counters[1] = counters[2];
            break;
        default:
            break;
        }

        spriteData = readByteTable();
        Display.closeChunk();
        // loadLevel has already set GameBase.state.level, so this puts tile 46 at the stored x, y
        // of every trap already triggered on this level.
        for(int i = 0; i < trapTiles.length; i++)
        {
            if(trapTiles[i] != GameBase.state.level || !GameBase.state.triggered[i])
            {
                continue;
            }
            setTile(ownerTable[i], countTable[i], 46);
        }

        GameBase.entitySprites = null;
        GameBase.refreshSprites();
        Display.openChunk("np", GameBase.npResource);

        // 29 slots cover kinds 0 to 28. Each kind loads once, from record j + 30 with frames 2j
        // and 2j + 1. Kind -1 gets no sprite.
        GameBase.entitySprites = new Sprite[29];

        for (int i = 0; i < entityKind.length; i++) {
            int j;
            if ((j = entityKind[i]) != -1 && GameBase.entitySprites[j] == null) {
                GameBase.entitySprites[j] = GameBase.loadSprite(j + 30, j << 1, 1 + (j << 1));
            }
        }

        Display.closeChunk();
    }

    /**
     * Reads a count, then that many length-prefixed rows. On any failure it returns s empty rows,
     * where s is the count read before the failure, or 0 if reading the count failed.
     */
    private static byte[][] readByteTable() {
        short s = 0;
        try {
            byte[][] data = new byte[s = Display.readCount()][];
            for (int i = 0; i < s; i++) {
                data[i] = Display.readBytes(Display.readCount());
            }
            return data;
        } catch (Exception e) {
        }
        return new byte[s][0];
    }
}
