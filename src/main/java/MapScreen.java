import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends GameBase {
    /**
     * Battle runner created at load stage 3. State 4 calls start with a terrain type and a group,
     * state 51 waits for isReady, and state 5 polls update, where 1 ends it and 2 leads to state
     * 17.
     */
    private Chooser chooser;
    /**
     * Created fresh in state 21, which also saves the game. State 8 polls its update and turns the
     * results 1 to 7 into the next state, onEnter and onExit are forwarded to it, and state 1
     * disposes it.
     */
    private BattleScreen dialog;
    /**
     * One pose per party slot, written by updateSlotStates and passed as the animation index when
     * the menu screens draw each unit's sprite.
     */
    private int[] slotPoses = new int[4];
    /**
     * Filled from archive block 26 as unsigned byte pairs. drawMarkers shows the first nine
     * entries in one colour pair and the rest in another.
     */
    private static short[][] markers; // marker positions in map tiles
    /**
     * Upper bound for walkable tile values while vehicle is 0 or 1. loadLevel sets 55 on the world
     * map (61 once flag 43 is set) and 32 on every other map.
     */
    private int walkableLimit;
    private int mapWidth;
    private int mapHeight;
    /**
     * Set once the world map has been decoded. State 0 of tick clears it, so a new session reads
     * the world map from the archive again.
     */
    private boolean worldMapCached;
    /**
     * Holds the world map in column-major order, x * mapHeight + y, so the decoded width times
     * height must fit in 65536 cells.
     */
    private byte[] worldTileBuffer = new byte[256 * 256];
    private byte[][] worldSpriteData;
    private int[] worldExitX;
    private int[] worldExitY;
    private byte[] worldExitTarget;
    private int worldMapHeight;
    private int worldMapWidth;
    /**
     * Shared by all maps other than the world map. 88 * 90 = 7920 cells must cover mapWidth *
     * mapHeight, including any border added by loadLevelData.
     */
    private byte[] levelTileBuffer = new byte[88 * 90];
    /**
     * Points at worldTileBuffer or levelTileBuffer. getTile and setTile read and write through it,
     * so it must be switched before any tile access on a new map.
     */
    private byte[] tileData;
    /**
     * Table of byte arrays read with the map. Every use hands an entry to loadScript or
     * playScript, so the entries are script bytecode: exit scripts from index 1, entity scripts
     * after them, and fixed entries such as 0, 5, 9, 26 and 34 used by handleInput and
     * runStateMachine.
     */
    private byte[][] spriteData;
    /**
     * The array is shared, not copied. loadLevel, syncPosition and handleInput point it at
     * savedPosition, shipPos, airshipPos or spawnCursor of GameBase.gameState, so moving the
     * player rewrites that stored array.
     */
    private int[] position;                         // [tile x, tile y, facing]
    private static Sprite canoeSprite;
    private static Sprite shipSprite;
    private static Sprite airshipSprite;
    /**
     * Progress of the player's current step in sixteenths of a tile. Op 2 adds moveSpeed per tick
     * and the step lands once it reaches 16.
     */
    private int playerStep;
    /**
     * Destination cell of the player's step, equal to position while standing. canMoveTo treats it
     * as taken, so entities do not walk into the cell the player is entering.
     */
    private int stepTargetX = 37;
    private int stepTargetY = 53;
    /** Border unit of the map view; the painted frame is four times this value wide. */
    private int frameInset;
    /**
     * Ending picture loaded in state 12 and dropped in state 13. centerView sizes the credits box
     * from its first frame.
     */
    private Sprite endingSprite;
    /**
     * Reused counter. It is a pixel scroll for the credits in state 11, and a fade step in states
     * 18, 20 and 31; state 13 sets it to 26 before the overlay states.
     */
    private int creditsScroll;
    /**
     * Text id of the credits: 345 after battle group 123 and 344 otherwise. creditsTextHeight is
     * that text's height in pixels at screen width.
     */
    private int creditsTextId;
    private int creditsTextHeight;
    private long lastTime;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Set by script op 7. State 4 then starts the chooser with battleTerrain and battleGroup read
     * from the script instead of a random group, and clears it again.
     */
    private boolean scriptedBattle = false;
    private int battleTerrain = 0;
    private int battleGroup = 0;
    /**
     * Shared stripe counter. States 4 and 30 climb it from -2 and act once it reaches 5, paint
     * state 11 draws that many rows per 5-pixel band, and paintLines shifts its lines down by it.
     */
    private int stripeSize;
    private int barHeight;                          // letterbox bar height
    /**
     * False until the first entry sequence ends. runStateMachine adds the opening wipe and sound
     * only on later entries.
     */
    private boolean firstEntryDone = false;
    private boolean skipSoftKeyRestore = false;
    /**
     * Screen mode for paintScreen: 0 draws the map, 1 the menu and service screens, 2 a black
     * screen. runStateMachine and effect mode 3 set 2, and the end of the entry sequence sets 0.
     */
    private int mode;
    /**
     * Airship animation selector. 4 means none is running. 5 and 7 play once and then fall to 0, 6
     * plays once and then drops the vehicle and returns to 4, and 0 draws the idle frame taken
     * from airshipPos[2].
     */
    private int airshipAnim = 4;
    private static final int WORLD_MAP = 0;
    private static final int BORDERLESS_LEVEL = 62;
    /**
     * Animation counter for airshipSprite, advanced on every drawAirship call and reset when an
     * airship animation starts or ends.
     */
    private int airshipTimer;
    /**
     * Pre-battle state read in tick states 3 and 50. 100 runs runIntro first, and 200 goes
     * straight to the stripe wipe.
     */
    private int battleIntroState;
    private static short[][] regions;
    /**
     * When true, the next drawMap rebuilds the whole tile ring buffer. redrawTile does nothing
     * meanwhile, because that rebuild covers the tile anyway.
     */
    private boolean redrawAll = false;
    /**
     * Scroll direction of the current step, -1, 0 or 1 per axis. drawMap sets it from facing, and
     * the sprite code uses it with playerStep to shift positions part-way through a step.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Animation counter last chosen by drawShip. paintOverlay reuses it when it draws the ship
     * during a transition.
     */
    private int animFrame;
    private byte[] drawOrder;                     // draw order; a negative entry stands for the player
    /**
     * Cleared part-way through effect modes 4, 5 and 6 and set again by placeStartCursor.
     * drawUnits skips the walking player while it is false.
     */
    private boolean playerVisible;
    /**
     * Number of entities on the current map. It is zero on the world map, where every per-entity
     * array below has length zero.
     */
    private int objectCount;
    /**
     * Per-entity parallel arrays, all sized objectCount by loadLevelData. entityIds holds the slot
     * number itself, so the ids that script ops 18 and 19 pass to activateEntity and deactivate
     * select slots directly.
     */
    private int[] entityIds;
    /**
     * Movement state per entity, with the codes listed in tickEntities. 0 hides the entity and
     * removes it from collision, talking and drawing.
     */
    private int[] moveStates;
    private int[] objectX;
    private int[] objectY;
    private int[] startX;
    private int[] startY;
    private int[] entityFacing;
    private int[] startFacing;
    private int[] entityScript;
    private int[] entityKind;
    private int[] entityColor;
    /**
     * Animation rate code per entity, chosen by entity kind in loadLevelData and overridden for
     * scripted steps by moveToTarget.
     */
    private int[] animRates;
    private int[] alwaysAnimate;
    private int[] animTicks;
    private int[] entityFrame;
    private int[] objectOriginX;
    private int[] objectOriginY;
    /**
     * Cell the entity's current step leads to. With objectOrigin it lets canMoveTo and op 2 treat
     * both ends of a step as taken.
     */
    private int[] objectTargetX;
    private int[] objectTargetY;
    private int[] dirX;
    private int[] dirY;
    /**
     * Touch counter. Op 2 adds 2 each time the player steps against this entity, states 110 and
     * 200 take 1 off per tick, and interactWithEntity action 2 needs at least 6 or 8 before it
     * pushes.
     */
    private int[] cooldowns;
    private boolean[] upperLayerOnly;
    /**
     * How far the entity is through its step, in sixteenths of a tile. tickEntities lands the step
     * once it passes 15.
     */
    private int[] stepProgress;
    /**
     * Per-entity speed, in sixteenths of a tile per tick, for wandering steps. 0 or less never
     * wanders and cannot be pushed, and values 1 and 4 also set the pause length in computeDelay.
     */
    private int[] objectVariant;
    private int[] moveStep;
    /**
     * System time in milliseconds after which an idle entity may take its next wandering step.
     */
    private long[] nextActionTime;
    /**
     * Cursor of the colour rotation for kind 27 entities on map 18. It is kept across entities and
     * ticks, and 4 means the rotation is restarting.
     */
    private int rotationState = 4;
    private int savedVariant;
    private int savedRate;
    /**
     * Chest table loaded from block 28: map id, tile x, tile y, item id and item argument per
     * entry, indexed in parallel with gameState.itemTaken.
     */
    private static byte[] itemMapIds;
    private static byte[] itemTileX;
    private static byte[] itemTileY;
    private static short[] itemIds;
    private static short[] itemArgs;
    /**
     * Each row lists chest slots that count as one. openChest marks the whole row taken when any
     * slot in it is opened.
     */
    private static short[][] itemGroups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196}, {203, 207, 210}};
    /**
     * Exit cells of the current map and the spriteData entry each one starts. Stepping onto an
     * exit runs that script, and canMoveTo keeps entities off exits.
     */
    private int[] exitX;
    private int[] exitY;
    private byte[] exitTarget;
    /**
     * Step of runStateMachine's entry sequence. runMapChangeOp and load stage 12 set it to 1 after
     * every map change.
     */
    private int entryStep;
    /**
     * Tile sheet settings from the map header: number of layers and the two palettes used to build
     * tileImages[0] and tileImages[1].
     */
    private static int layerCount;
    private static int layerColorA;
    private static int layerColorB;
    private static int defaultType;
    private static int defaultTile;
    /**
     * Settings of the tile sheets built last. loadLevel rebuilds only when one of these three
     * differs from the new map's values, and createImages sets -1 to force the first build.
     */
    private static int builtLayerCount;
    private static int lastLayerColorA;
    private static int lastLayerColorB;
    private static byte[] fillTiles; // tile shown outside the map
    /**
     * Sprite loaded by runIntro for the pre-battle scene. paintScreen draws it over entity 0 while
     * ghostShown is set.
     */
    private Sprite ghostSprite;
    private boolean ghostShown;
    private int introPhase;
    private int frameIndex;
    /**
     * Screen effect run by updateMode and drawn by drawMode. 0 means none, and requestMode decides
     * which effect may replace which.
     */
    private int effectMode;
    /**
     * Step within the current effect, restarted at 0 by requestMode. Most effects use steps 0 and
     * 1 as setup ticks and do their work at step 2.
     */
    private int effectStep;
    private int effectTimer;
    /**
     * Operands of script op 28: the sound and effect-sprite animation to play and the cell it is
     * anchored to. eventDrawX and eventDrawY hold the computed screen point.
     */
    private int eventKind;
    private int eventSprite;
    private int eventDrawX;
    private int eventDrawY;
    private int eventTileX;
    private int eventTileY;
    /**
     * Reused value. It is a palette index for the party leader in effect mode 8 (1 to 4), and an
     * RGB colour filled over the screen in effect mode 1.
     */
    private int alertState;
    private int wipeHeight;
    /**
     * Pixels the player is drawn lower in effect mode 6, so the sprite sinks out of its tile.
     */
    private int sinkOffset;
    /**
     * Opcode being run by runScriptTick. 0 means no op, which lets handleInput read player input.
     */
    private int scriptOp;
    /**
     * The phase being run. requestedPhase holds the requested phase, which is copied here at the
     * start of the next call.
     */
    private int opPhase;
    private boolean opDone;
    private boolean runNextOp;
    /**
     * Entity slot and direction read by script op 22 (moveToTarget).
     */
    private int actorIndex;
    private int actionType;
    /**
     * False during the entry sequence, which handleInput drives through runStateMachine. True once
     * the player may act and flag-driven scripts may start.
     */
    private boolean autoWalk;
    /**
     * Set when the player lands a step. moved makes handleInput run the exit, damage and encounter
     * checks once, and justEntered gives the layer-3 tile 21 check its single chance.
     */
    private boolean moved;
    private boolean justEntered;
    /**
     * Set from dialog results 2 and 3 in tick state 8. handleInput then starts scriptTable entry 4
     * or 5, and tickEntities freezes every entity while either flag is set.
     */
    private boolean introDone;
    private boolean endingFlag;
    /**
     * Entity being talked to, or -1. talkPhase 0 turns it and loads its script, and phase 1 runs
     * after that script ends and clears the talk.
     */
    private int talkTarget = -1;
    private int talkPhase = 0;
    /**
     * stairState popped from the history stack before script 4. placeStartCursor uses it instead
     * of working stairState out from the tile.
     */
    private int randomSeed;
    private boolean interacting;
    private boolean tryPerson;
    private boolean tryItemEntry;
    private boolean tryTileScript;
    /**
     * Encounter chance in percent per landed step; see rollEncounter.
     */
    private int encounterThreshold = -4;
    // script value stack
    private int stackTop = -1;
    private int[] valueStack = new int[100];
    /**
     * Frames left in drawMap's scroll animation for the current step. scrollStep is the number of
     * pixels moved per frame.
     */
    private int scrollStepsLeft = 0;
    private int scrollStep = 0;
    /**
     * Cell the current step starts from. drawMap scrolls away from it, and triggerTile turns a 14
     * here back into 13 when the step lands.
     */
    private int stepAnchorX;
    private int stepAnchorY;
    /**
     * Player speed in sixteenths of a tile per tick: 4 on foot, 8 with vehicle 2 or with option 1
     * off the world map, and 16 with vehicle 3.
     */
    private int moveSpeed = 4;
    /**
     * Direction of the last step, in the same codes as position[2]. drawMap scrolls along it.
     */
    private int facing = 0;
    /**
     * True after loadLevel built a sheet with more than one layer. Only then do tiles 13 and 14
     * flip stairState and play their sound.
     */
    private static boolean atlasReady;
    private int waitCounter;
    /**
     * Text box phase, mirrored from runTextState for paintScreen: 1 growing, 2 typing, 3 waiting
     * for a key, 4 shrinking, 5 hidden.
     */
    private int textBoxState = 5;
    private String currentText;
    private int textId;
    /**
     * Pages of exactly four rows, produced by runTextState through addTextLine. Short pages are
     * padded with empty strings.
     */
    private String[][] textPages;
    private int textBoxHeight;
    private int charPos;
    /**
     * Characters added to charPos per tick while typing: 20 when option 0 is 1, otherwise 2.
     */
    private int charSpeed;
    /**
     * Page of textPages being shown.
     */
    private int lineIndex;
    /**
     * Rows already complete on the page. The row at this index is the one being typed.
     */
    private int rowsShown;
    /**
     * State of runSubState for the inn and chapel screens and for the transition after recovery.
     * 12 means closed.
     */
    private int serviceState;
    /**
     * Menu kind read from the script by runMenuState and runStageState. index selects the list
     * within that kind and is also the cost row in serviceCosts.
     */
    private int serviceKind;
    private int index;
    /**
     * Phase the menu asks for. runMenuState copies it into opPhase at the start of its next call
     * and runs updateStage to rebuild the dialogs.
     */
    private int requestedPhase;
    /**
     * Read by runMenuState and runSubState to allow the looping menu music. updateTransition
     * clears it while a transition runs and sets it again when the transition ends.
     */
    private boolean finished;
    /**
     * The message id on show; see the fall-back to defaultTextId at the end of each frame method.
     */
    private int shownTextId;
    private int defaultTextId;
    /**
     * waitTicks counts down calls before shownTextId falls back to defaultTextId. pauseTicks
     * counts down calls during which menu input is ignored.
     */
    private int waitTicks;
    private int pauseTicks = 0;
    /**
     * Quantity chosen in a buy or sell phase, kept between 1 and the caps that phase applies.
     */
    private int tradeCount;
    private int carriedCount;
    /**
     * Slots of units with status bit 0 set, from fallenSlotIndices, or null when there are none.
     * The chapel list and its cursor index into it.
     */
    private int[] selectedSlots;
    /**
     * Menu screen coordinates of the four party sprites. The cursor and the comparison arrows are
     * placed relative to them.
     */
    private int[][] partyPositions = { { 52, 29 }, { 72, 29 }, { 92, 29 }, { 112, 29 } };
    private int partyAnimFrame = 0;
    /**
     * Tells the menu painters to redraw their static parts once. They clear it after drawing.
     */
    public static boolean repaintNeeded;
    /**
     * Transition after a recovery: 0 for none, 1 to 4 stepped by updateTransition. transArg picks
     * the overlay icon drawn meanwhile.
     */
    private int transState;
    private int transArg;
    /**
     * Music cue that playPendingSound keeps playing on non-world maps and on foot, or -1 for none.
     * It is set by script op 23 and by tick states 0 and 16.
     */
    private static int pendingSound;
    /**
     * Number of playPendingSound calls to skip before it may start a cue again.
     */
    public static int soundCooldown;
    /**
     * Scratch three-byte script built by openChest for its message.
     */
    private static byte[] cueBuf = new byte[3];
    /**
     * Bytecode being run, read through scriptPos. null means no script, which hands control to
     * handleInput's other branches.
     */
    private byte[] scriptBytes;
    /**
     * Offset of the next byte to read. Every read helper returns 0 without moving it once the end
     * is reached.
     */
    private int scriptPos;
    /**
     * Global scripts from map record 68. Entries 0 to 3 are started by held keys, and entries 4 to
     * 9 by events in handleInput and openChest.
     */
    private byte[][] scriptTable;
    /**
     * scriptTable index of the running script, or -1 for a script loaded by loadScript directly.
     */
    private int scriptIndex;
    /**
     * Two images traded in and out of tileImages[0] by loadLevel, so that maps with and without
     * layers keep separate sheets.
     */
    private static Image savedAtlasA;
    private static Image bannerImage;
    private static Image[] tileImages = new Image[2]; // 8x8 tile sheets, 16 tiles per row
    /**
     * Shared menu dialogs built once by createDialogs: the action list, the item detail list and
     * the inventory list.
     */
    private static Dialog actionPanel;
    private static Dialog detailPanel;
    private static Dialog listPanel;
    private static int[] zoomLevels = {2, 4, 8, 12, 16}; // quarter pixels per map tile
    private int viewX; // map tile at the centre of the view
    private int viewY; // map tile at the centre of the view
    private int zoomIndex; // index into zoomLevels
    private int zoom; // current zoom in quarter pixels per map tile
    private int drawScale; // map tiles per cell when zoomed out
    private int cellSize; // cell size in pixels
    private int originX; // origin of current view in pixels
    private int originY; // origin of current view in pixels
    private int originTileX;
    private int originTileY;
    private int visibleCols; // number of tiles across / down visible
    private int visibleRows; // number of tiles across / down visible
    private byte edgeFlags; // bits set where the view may still scroll (1=left, 2=right, 4=up, 8=down)
    /**
     * Number of overview cells that fit across and down Display.mapImage, set by computeScale.
     */
    private int bufferCols;
    private int bufferRows;
    private int endX; // last cell offset before the buffer has to scroll
    private int endY; // last cell offset before the buffer has to scroll
    private int bitmapWidth; // used size of the map buffer in pixels
    private int bitmapHeight; // used size of the map buffer in pixels
    private int bufferCellX; // first cell held in the map buffer
    private int bufferCellY; // first cell held in the map buffer
    private int bufferRingX; // position of that cell in the circular buffer
    private int bufferRingY; // position of that cell in the circular buffer
    /**
     * These buffer coordinates are static, so every MapScreen shares them. ringTileX and ringTileY are
     * the map tile in the buffer's first logical column and row; ringColumn and ringRow
     * are the ring column and row where that tile sits.
     */
    private static int ringTileX;
    private static int ringTileY;
    private static int ringColumn;
    private static int ringRow;
    /**
     * Map size captured by setWrapping. drawMap wraps the camera by these values when the map
     * repeats.
     */
    private static int lastWidth;
    private static int lastHeight;
    /**
     * Background colour of the credits screens. State 31 fades it as a grey level copied into all
     * three channels.
     */
    private static int fillColor;
    /**
     * True while the tile ring buffer holds valid tiles. setWrapping clears it, so the next
     * drawMap rebuilds everything.
     */
    static boolean dirty;
    /**
     * Off-screen ring buffer of map tiles, one 8-pixel column and row larger than the screen, made
     * once by ensureScratchImage.
     */
    static Image scratchImage = null;
    static Graphics scratchGraphics = null;
    private static int wrapWidth;
    private static int wrapHeight;
    private static boolean wrapX = false; // map repeats horizontally
    private static boolean wrapY = false; // map repeats vertically
    /**
     * Top-left of the view in map pixels, computed by drawMap every frame.
     */
    private static int cameraPixelX;
    private static int cameraPixelY;
    private boolean active; // map buffer is up to date
    private boolean consumed; // a key was handled on this pass

/**
 * Only sets a few overview fields. The map, sprites and scripts are loaded later, when tick runs
 * states 0, 25 and 23 through runLoadStep.
 */
public MapScreen() {
    byte[] pattern = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
    scriptIndex = -1;
    zoomIndex = 0;
    cellSize = 0;
    originX = 0;
    originY = 4;
    originTileX = 1;
    originTileY = 1;
    active = false;
    consumed = false;
}

/**
 * Moves and animates every entity by one tick. tick state 2 calls it before runScriptTick, so
 * scripted ops see the states it leaves.
 */
private void tickEntities() {
// Entities stand still while scriptOp is 8, 9, 10 or 34, during a transition, after the intro
// or ending flags are set, or while busy.
if ((scriptOp == 8 || scriptOp == 9 || scriptOp == 10 || scriptOp == 34 ? false : isTransitioning() ? false : introDone || endingFlag ? false : !isBusy()))
{

// Read once, so every entity in this tick compares and schedules against the same time.
long currentTimeMillis = System.currentTimeMillis();

// state codes: 0 inactive, 100/110 idle, 200 and 310 stepping, 300 starting a step at moveSpeed
for (int i = 0; i < objectCount;
 i++)
{
switch (moveStates[i])
{
// 100 holds for exactly one tick before becoming the idle state 110. During that tick moveToTarget
// sees the entity as not idle and drops a scripted step.
case 100: 
    moveStates[i] = 110;
    break;
case 110: 
    // The touch counter falls by one per idle or stepping tick and never goes below 0.
    if (0 < cooldowns[i]) {
        cooldowns[i] -= 1;
    }
    // A wandering step starts only for a nonzero variant once nextActionTime has passed. If
    // tryMove refuses, it sets 100 itself, so the entity tries again two ticks later.
    if ((objectVariant[i] != 0) && 
        (currentTimeMillis >= nextActionTime[i]) && 
        (tryMove(i, chooseDirection(i), objectVariant[i])))
    {
        moveStates[i] = 200;
    }
    break;
case 200: 
    if (0 < cooldowns[i]) {
        cooldowns[i] -= 1;
    }
    updateFacing(i);
    // stepProgress rises by moveStep per tick and the step lands once it passes 15. At moveStep 4
    // that is 4, 8, 12, 16, so four ticks.
    stepProgress[i] += moveStep[i];
    if (15 < stepProgress[i])
    {
        stepProgress[i] = 0;
        moveStep[i] = 0;
        // Landing copies the target into the cell and schedules the next wandering step
        // computeDelay milliseconds from now.
        objectX[i] = objectTargetX[i];
        objectY[i] = objectTargetY[i];
        nextActionTime[i] = (currentTimeMillis + computeDelay(i));
        moveStates[i] = 100;
    }
    break;
case 300: 

    // State 300 is set by interactWithEntity when the player pushes, and the step uses the
    // player's moveSpeed. If tryMove refuses, it sets 100 itself, so the push is dropped.
    if (tryMove(i, chooseDirection(i), moveSpeed)) {
        moveStates[i] = 310;
    }
    break;
case 310: 
    // 310 is the pushed counterpart of 200, without the touch counter decay.
    updateFacing(i);
    stepProgress[i] += moveStep[i];
    if (15 < stepProgress[i])
    {
        stepProgress[i] = 0;
        moveStep[i] = 0;
        objectX[i] = objectTargetX[i];
        objectY[i] = objectTargetY[i];
        nextActionTime[i] = (currentTimeMillis + computeDelay(i));
        moveStates[i] = 100;
    }
    break;
}
}

// The second pass animates every active entity that always animates or is part-way through a step.
for (int i = 0; i < objectCount; i++) {
    if ((moveStates[i] != 0) && ((alwaysAnimate[i] != 0) || (stepProgress[i] != 0)))
    {

        switch (entityKind[i])
        {
        case 19: 
            if ((animTicks[i] == 0) && (0 < entityFrame[i])) {
            }
            break;
        // Kind 27 on map 18 changes colour each time its first animation finishes, switching
        // between 4 and the next colour whose flag is set.
        case 27: 

            if (GameBase.gameState.mapId == 18) {
                if (GameBase.entitySprites[entityKind[i]].animationLength(0) <= entityFrame[i])
                {
                    // from 4, pick the next enabled direction in rotation; otherwise go back to 4
                    int nextColor;
                    // From colour 4 the loop walks rotationState through 1, 0, 3, 2, giving
                    // colours 1, 0, 3 and 2 when flags 45, 46, 47 and 48 are set. For example, at
                    // rotationState 4 with only flag 47 set, the tries go 4 to 1, 1 to 0, 0 to 3,
                    // then 3 to 2 picks colour 3. With no flag set, all five tries fail and the
                    // colour stays 4.
                    found: {
                        if (entityColor[i] == 4) {
                            for (int tries = 0; tries < 5; tries++) {
                                switch (rotationState) {
                                case 0:
                                    rotationState = 3;
                                    if (GameBase.gameState.flags[46]) {
                                        nextColor = 0;
                                        break found;
                                    }
                                    break;
                                case 1:
                                    rotationState = 0;
                                    if (GameBase.gameState.flags[45]) {
                                        nextColor = 1;
                                        break found;
                                    }
                                    break;
                                case 2:
                                    rotationState = 1;
                                    if (GameBase.gameState.flags[48]) {
                                        nextColor = 2;
                                        break found;
                                    }
                                    break;
                                case 3:
                                    rotationState = 2;
                                    if (GameBase.gameState.flags[47]) {
                                        nextColor = 3;
                                        break found;
                                    }
                                    break;
                                case 4:
                                    rotationState = 1;
                                    break;
                                default:
                                    break;
                                }
                            }
                            rotationState = 4;
                        }
                        nextColor = 4;
                    }
                    // The new colour is also written into the shared sprite's palette. The frame
                    // restarts at 0, so the next change waits for another full animation.
                    entityColor[i] = nextColor;
                    GameBase.entitySprites[entityKind[i]].palette = entityColor[i];
                    entityFrame[i] = 0;
                }
            }
            break;
        }
        // Entities being pushed advance one frame every tick, whatever their rate.
        if ((moveStates[i] == 300) || (moveStates[i] == 310))
        {
            entityFrame[i] += 1;
        }
        else
        {
          // animRates selects the animation rate: 1 advances every 20 ticks, 2 every 10, 3 every 3, 4
          // every 2 and 5 every tick. Any other value never advances; continue skips the increment
          // below.
          switch (animRates[i])
            {
        case 1: 
            animTicks[i] += 1;
            if (20 <= animTicks[i])
            {
                animTicks[i] = 0;
                break;
            }
            else {
                continue;
            }
        case 2: 
            animTicks[i] += 1;
            if (10 <= animTicks[i])
            {
                animTicks[i] = 0;
                break;
            }
            else
                continue;
        case 3: 
            animTicks[i] += 1;
            if (3 <= animTicks[i])
            {
                animTicks[i] = 0;
                break;
            }
            else
                continue;
        case 4: 
            animTicks[i] += 1;
            if (2 <= animTicks[i])
            {
                animTicks[i] = 0;
                break;
            }
            else
                continue;
        case 5: 
            break;
        default:
            continue;
            }
            entityFrame[i] += 1;
        }
        }
    }
}
}

/**
 * Finds the slot with this id and revives it to 100 if it is inactive. An entity already active
 * keeps its state, and an unknown id does nothing.
 */
private void activateEntity(int idx)
{
for (int i = 0; i < objectCount; i++) {
    if (entityIds[i] == idx)
    {
        if (moveStates[i] == 0) {
            moveStates[i] = 100;
        }
        return;
    }
}
}

/**
 * Hides the entity and repaints its tile and the one above. Sprites are drawn 3 pixels up, so they
 * reach into the row above.
 */
private void deactivate(int i) {
    for (int j = 0; j < objectCount; j++) {
        if (entityIds[j] == i)
        {
            moveStates[j] = 0;
            redrawTile(objectX[j], objectY[j]);
            redrawTile(objectX[j], objectY[j] - 1);
            return;
        }
    }
}

/**
 * This runs a scripted step in stages and returns true when the step is done or dropped, false to
 * be called again. It never sets opPhase back to 0.
 */
private boolean moveToTarget()
{
switch (opPhase)
{
case 0:
    // Operands are the entity slot, then a direction in tryMove's codes (0 +y, 1 -x, 2 -y, 3 +x).
    // The actor's speed and rate are saved here and restored whichever way the command ends.
    actorIndex = readUnsignedByte();
    actionType = readUnsignedByte();

    savedVariant = objectVariant[actorIndex];
    savedRate = animRates[actorIndex];

    // Scripted steps run at 4 sixteenths per tick with rate 3. Kind 19 moves at 2 instead, so its
    // step takes eight ticks rather than four.
    objectVariant[actorIndex] = 4;
    animRates[actorIndex] = 3;

    if (entityKind[actorIndex] == 19) {
        objectVariant[actorIndex] = 2;
    }

    opPhase = 1;
// Phase 0 falls into phase 1, so the step can begin in the same tick.
case 1: 
    boolean handled = false;

    if (moveStates[actorIndex] == 0)
    {
        handled = true;
    }
    else if (moveStates[actorIndex] == 110)
    {
        switch (actionType)
        {
        case 0: 
            dirX[actorIndex] = 0;
            dirY[actorIndex] = 1;
            break;
        case 1: 
            dirX[actorIndex] = -1;
            dirY[actorIndex] = 0;
            break;
        case 2: 
            dirX[actorIndex] = 0;
            dirY[actorIndex] = -1;
            break;
        case 3: 
            dirX[actorIndex] = 1;
            dirY[actorIndex] = 0;
        }
        objectOriginX[actorIndex] = objectX[actorIndex];
        objectOriginY[actorIndex] = objectY[actorIndex];

        objectTargetX[actorIndex] = (objectX[actorIndex] + dirX[actorIndex]);
        objectTargetY[actorIndex] = (objectY[actorIndex] + dirY[actorIndex]);

        // Unlike tryMove, this path wraps a target past the edge to the opposite side and never
        // calls canMoveTo, so a scripted step can move onto an occupied or impassable cell.
        if (objectTargetX[actorIndex] < 0) {
            objectTargetX[actorIndex] = (mapWidth - 1);
        }
        if (mapWidth <= objectTargetX[actorIndex]) {
            objectTargetX[actorIndex] = 0;
        }
        if (objectTargetY[actorIndex] < 0) {
            objectTargetY[actorIndex] = (mapHeight - 1);
        }
        if (mapHeight <= objectTargetY[actorIndex]) {
            objectTargetY[actorIndex] = 0;
        }
        // moveStep is at least 1, so the step always ends.
        moveStep[actorIndex] = (0 < objectVariant[actorIndex] ? objectVariant[actorIndex] : 1);

        // The first increment happens here, so tickEntities continues the step in state 200 from
        // the next tick.
        stepProgress[actorIndex] += moveStep[actorIndex];
        moveStates[actorIndex] = 200;
        handled = true;
    }

    if (handled == false)
    {
        objectVariant[actorIndex] = savedVariant;
        animRates[actorIndex] = savedRate;
        return true;
    }
    opPhase = 2;

    break;
case 2: 
    // tickEntities sets 100 when the step ends, which ends the command; an inactive actor (0)
    // takes no step, so it ends the command at once.
    if ((moveStates[actorIndex] == 100) || (moveStates[actorIndex] == 110) || (moveStates[actorIndex] == 0))
    {
        objectVariant[actorIndex] = savedVariant;
        animRates[actorIndex] = savedRate;
        return true;
    }
    break;
}
return false;
}

/**
 * Pause in milliseconds before the next wandering step: up to 3999 for variant 1, up to 499 for
 * variant 4, and none for any other variant.
 */
private int computeDelay(int i)
{
int delay = 0;
switch (objectVariant[i])
{
case 1: 
    delay = randomInt(4000);
    break;
case 4: 
    delay = randomInt(500);
}
return delay;
}

/**
 * Tries up to ten random directions and returns the first that canMoveTo accepts. If all ten fail,
 * it returns the last one drawn, which tryMove will then refuse. The initial 2 is never returned,
 * since the loop always draws at least once.
 */
private int chooseDirection(int i)
{
int direction = 2;
for (int k = 0; k < 10; k++)
{
    int nextX = objectX[i];
    int nextY = objectY[i];
    direction = randomInt(4);
    if (direction == 2) {
        nextY--;
    }
    if (direction == 0) {
        nextY++;
    }
    if (direction == 1) {
        nextX--;
    }
    if (direction == 3) {
        nextX++;
    }
    if (canMoveTo(nextX, nextY, i)) {
        break;
    }
}
return direction;
}

private boolean tryMove(int i, int direction, int speed)
{
// Direction codes: 0 is +y, 1 is -x, 2 is -y and 3 is +x. updateFacing maps them back to the same
// codes in entityFacing. Any other code keeps the previous dirX and dirY.
switch (direction)
{
case 0: 
    dirX[i] = 0;
    dirY[i] = 1;
    break;
case 1: 
    dirX[i] = -1;
    dirY[i] = 0;
    break;
case 2: 
    dirX[i] = 0;
    dirY[i] = -1;
    break;
case 3: 
    dirX[i] = 1;
    dirY[i] = 0;
}
// The origin is recorded before any check, so even a refused step sets objectOrigin to the current
// cell.
objectOriginX[i] = objectX[i];
objectOriginY[i] = objectY[i];

objectTargetX[i] = (objectX[i] + dirX[i]);
objectTargetY[i] = (objectY[i] + dirY[i]);

if (!canMoveTo(objectTargetX[i], objectTargetY[i], i))
{
    moveStates[i] = 100;
    return false;
}
// A target past the map edge is never taken: each edge check stores the wrapped cell in
// objectTarget, sets 100 and refuses the step.
if (objectTargetX[i] < 0)
{
    objectTargetX[i] = (mapWidth - 1);
    moveStates[i] = 100;
    return false;
}
if (mapWidth <= objectTargetX[i])
{
    objectTargetX[i] = 0;
    moveStates[i] = 100;
    return false;
}
if (objectTargetY[i] < 0)
{
    objectTargetY[i] = (mapHeight - 1);
    moveStates[i] = 100;
    return false;
}
if (mapHeight <= objectTargetY[i])
{
    objectTargetY[i] = 0;
    moveStates[i] = 100;
    return false;
}
// On success the first progress step is applied at once, as moveToTarget does.
moveStep[i] = speed;

stepProgress[i] += moveStep[i];
return true;
}

/**
 * Sets entityFacing from the unit direction. A zero direction leaves it unchanged, and the y
 * checks come last, so they win if both axes were ever nonzero.
 */
private void updateFacing(int i)
{
if (dirX[i] == 1) {
    entityFacing[i] = 3;
}
if (dirX[i] == -1) {
    entityFacing[i] = 1;
}
if (dirY[i] == 1) {
    entityFacing[i] = 0;
}
if (dirY[i] == -1) {
    entityFacing[i] = 2;
}
}

/**
 * Returns the first active entity whose current cell matches, or -1. An entity mid-step is found
 * at the cell it is leaving, not at its target.
 */
private int findEntityAt(int col, int row)
{
for (int k = 0; k < objectCount; k++) {
    if ((col == objectX[k]) && (row == objectY[k]) && (moveStates[k] != 0)) {
        return k;
    }
}
return -1;
}

/**
 * Action 1 asks to talk and action 2 is the push from op 2. An inactive entity ignores both.
 */
private void interactWithEntity(int i, int action)
{
if (moveStates[i] == 0) {
    return;
}

switch (action)
{
case 1: 
    // Talking starts only when the entity's script entry exists and is non-empty. handleInput
    // picks talkTarget up on its next call.
    if (spriteData[entityScript[i]] == null) break;
    if (spriteData[entityScript[i]].length <= 0) {
        break;
    }
    talkTarget = i;

    break;
case 2: 
    // The push needs enough touch build-up: at least 6 when the player is faster than 4, otherwise
    // 8. At +2 per touch and -1 per tick, several bumps in a row are needed before anything moves.
    if (4 < moveSpeed)
    {
        if (cooldowns[i] < 6) {
            return;
        }
    }
    else if (cooldowns[i] < 8) {
        return;
    }
    // An idle entity is put in 300, so tickEntities steps it away in a random passable direction.
    if ((moveStates[i] == 110) || (moveStates[i] == 100))
    {
        moveStates[i] = 300;
        return;
    }
    if (moveStates[i] != 200) {
        break;
    }
    int nextX = objectTargetX[i];
    int nextY = objectTargetY[i];
    // keep the current step while the target cell is on or next to position
    if ((nextX == position[0] && nextY == position[1]) || (nextX + 1 == position[0] && nextY == position[1]) || (nextX - 1 == position[0] && nextY == position[1]) || (nextX == position[0] && nextY + 1 == position[1]) || (nextX == position[0] && nextY - 1 == position[1])) {
        break;
    }
    // A stepping entity speeds up to the player's speed only when its progress is a multiple of
    // that speed, otherwise to 4 when it is a multiple of 4. For example, progress 8 at speed 8
    // gives moveStep 8, progress 4 at speed 8 gives 4, and progress 6 keeps its own speed.
    if (stepProgress[i] % moveSpeed == 0)
    {
        moveStep[i] = moveSpeed;
        return;
    }
    if (stepProgress[i] % 4 != 0) break;
    moveStep[i] = 4;
}
}

/**
 * Each unit with hp left loses 1 hp, but never below 1, so this method never brings it to 0.
 */
private static void applyFloorDamage() {
for (int i = 0; i < GameBase.gameState.units.length; i++) {
    if (0 < GameBase.gameState.units[i].hp) {
        GameBase.gameState.units[i].hp -= 1;
        if (GameBase.gameState.units[i].hp <= 0) {
            GameBase.gameState.units[i].hp = 1;
        }
    }
}
}

/**
 * Picks a pose per slot from status bits: bit 1 set gives 42, else bit 0 set gives 32, else 30. A
 * 30 becomes 41 when the unit's classMask shares a bit with the argument, so passing 0 never
 * yields 41. Example: a unit with clear status, classMask 4 and argument 6 gets 41.
 */
private void updateSlotStates(int i)
{
for (int j = 0; j < 4; j++)
{
    if ((GameBase.gameState.units[j].status & 0x2) != 0) {
        slotPoses[j] = 42;
    } else if ((GameBase.gameState.units[j].status & 0x1) != 0) {
        slotPoses[j] = 32;
    } else {
        slotPoses[j] = 30;
    }
    if ((slotPoses[j] == 30) && ((i & GameBase.gameState.units[j].classMask()) != 0)) {
        slotPoses[j] = 41;
    }
}
}

   /**
    * Runs one tick of the script interpreter. Ops that set runNextOp run back to back in the same
    * tick, and any other op ends the tick. When opDone comes out false, the same op runs
    * again next tick and handleInput does not fetch a new one.
    */
   private void runScriptTick() {
      // No op runs while a recovery transition is under way; updateTransition owns the frame then.
      if(this.isTransitioning()) {
         return;
      }
      // Each pass fetches a new op only if the previous one finished, then runs one step of the
      // current op.
      do {
         this.runNextOp = false;
         if(this.opDone) {
            this.handleInput();
         }
         // opDone is set true before each op, so an op that throws counts as finished and
         // its exception is dropped.
         try {
            this.opDone = true;
            switch(this.scriptOp) {
               // Op 0 means no script work. It ends the loop and leaves handleInput to run on the
               // next tick.
               case 0:
                  this.opDone = true;
                  break;
               case 1: {
                  boolean done;
                  switch(this.opPhase) {
                     case 0:
                        // Op 1 waits. The operand is read once, and a value of 0 becomes 1. The
                        // counter drops on the same call, so an operand of 3 finishes on the
                        // fourth call: 3 to 2, 2 to 1, 1 to 0, then done.
                        this.waitCounter = this.readUnsignedShort();
                        if(this.waitCounter <= 0) {
                           this.waitCounter = 1;
                        }
                        this.opPhase = 1;
                        // falls through
                     case 1:
                        if(this.waitCounter <= 0) {
                           done = true;
                           break;
                        }
                        this.waitCounter--;
                        // falls through
                     default:
                        done = false;
                        break;
                  }
                  this.opDone = done;
                  break;
               }
               // Op 2 walks the player one cell. Phase 0 picks the target and applies the vehicle
               // rules, speed and blocking; phase 1 advances playerStep until the step lands.
               case 2: {
                  boolean done = false;
                  switch(this.opPhase) {
                     case 0: {
                        // pick the target cell from the step direction, wrapping at the map edges
                        switch(this.readByte()) {
                           // Direction 0 raises Y, 1 lowers X, 2 lowers Y and 3 raises X. Only one
                           // axis is written, so the other relies on stepTargetX and stepTargetY still
                           // matching the player's cell.
                           case 0:
                              this.stepTargetY = this.position[1] + 1;
                              if(this.mapHeight <= this.stepTargetY) {
                                 this.stepTargetY = 0;
                              }
                              this.position[2] = 0;
                              this.facing = 0;
                              break;
                           case 1:
                              this.stepTargetX = this.position[0] - 1;
                              if(this.stepTargetX < 0) {
                                 this.stepTargetX = this.mapWidth - 1;
                              }
                              this.position[2] = 1;
                              this.facing = 1;
                              break;
                           case 2:
                              this.stepTargetY = this.position[1] - 1;
                              if(this.stepTargetY < 0) {
                                 this.stepTargetY = this.mapHeight - 1;
                              }
                              this.position[2] = 2;
                              this.facing = 2;
                              break;
                           case 3:
                              this.stepTargetX = this.position[0] + 1;
                              if(this.mapWidth <= this.stepTargetX) {
                                 this.stepTargetX = 0;
                              }
                              this.position[2] = 3;
                              this.facing = 3;
                              break;
                           default:
                              break;
                        }

                        // Vehicle 1 ends as soon as the step leads onto a tile that isWaterTile
                        // rejects.
                        if(gameState.vehicle == 1 && !this.isWaterTile(this.stepTargetX, this.stepTargetY)) {
                           gameState.vehicle = 0;
                        }

                        // With vehicle 2 on the world map, a step toward tiles 5 to 9, or 57 once
                        // flag 43 is set, leaves the vehicle. shipPos is copied into savedPosition
                        // and position becomes savedPosition, so the stored vehicle cell stays
                        // where it was.
                        if(gameState.mapId == WORLD_MAP && gameState.vehicle == 2 && (5 <= this.getTile(this.stepTargetX, this.stepTargetY) && this.getTile(this.stepTargetX, this.stepTargetY) <= 9 || gameState.flags[43] && this.getTile(this.stepTargetX, this.stepTargetY) == 57)) {
                           gameState.savedPosition[0] = gameState.shipPos[0];
                           gameState.savedPosition[1] = gameState.shipPos[1];
                           gameState.savedPosition[2] = gameState.shipPos[2];
                           this.position = gameState.savedPosition;
                           gameState.vehicle = 0;
                           playPendingSound();
                        }

                        // Speed is worked out again on every step from the vehicle, and option 1
                        // doubles walking speed off the world map.
                        this.moveSpeed = 4;
                        if(gameState.vehicle == 3) {
                           this.moveSpeed = 16;
                        }
                        if(gameState.vehicle == 2) {
                           this.moveSpeed = 8;
                        }
                        if(options[1] == 1 && gameState.mapId != WORLD_MAP) {
                           this.moveSpeed = 8;
                        }

                        // Speed 4 gives scrollStep 2 over 4 ticks, speed 8 gives 4 over 2 ticks,
                        // and speed 16 gives 8 over 1 tick.
                        this.scrollStep = (this.moveSpeed << 3) / 16;
                        this.scrollStepsLeft = 16 / this.moveSpeed;
                        // The anchor is the cell being left. drawMap scrolls from it, and
                        // triggerTile checks it when the step lands.
                        this.stepAnchorX = this.position[0];
                        this.stepAnchorY = this.position[1];

                        boolean canMove;
                        // Entities are checked only when the tile itself is passable; an
                        // impassable tile blocks without touching any entity.
                        if(this.isPassable(this.stepTargetX, this.stepTargetY)) {
                           canMove = true;
                           // entities at the target cell may block the step or be set in motion
                           for(int index = 0; index < this.objectCount; ++index) {
                              // Entities with a zero moveStates entry never block or get pushed.
                              if(this.moveStates[index] == 0) {
                                 continue;
                              }
                              boolean touched = false;
                              if(this.stepTargetX == this.objectOriginX[index] && this.stepTargetY == this.objectOriginY[index]) {
                                 this.cooldowns[index] += 2;
                                 touched = true;
                                 // Entering an entity's origin is allowed when the entity finishes
                                 // its own move no later than the player. With stepProgress 8 and
                                 // moveStep 4 it needs 2 ticks, while the player at speed 4 from
                                 // playerStep 0 needs 4, so 2 <= 4 and the loop moves on.
                                 if(this.moveStep[index] != 0 && (16 - this.stepProgress[index]) / this.moveStep[index] <= (16 - this.playerStep) / this.moveSpeed) {
                                    continue;
                                 }
                              }

                              // An entity standing on the target blocks when it cannot move
                              // (variant 0 or less). Otherwise, if it is idle or moves at 1 per
                              // tick, it is pushed, and the player still waits when faster than
                              // it. moveStep is tested for 0 first, so the division only runs with
                              // a nonzero divisor.
                              if(this.stepTargetX == this.objectX[index] && this.stepTargetY == this.objectY[index]) {
                                 if(!touched) {
                                    this.cooldowns[index] += 2;
                                    touched = true;
                                 }
                                 if(this.objectVariant[index] <= 0) {
                                    canMove = false;
                                    break;
                                 }
                                 if(this.moveStep[index] == 0 || 15 < 16 / this.moveStep[index]) {
                                    this.interactWithEntity(index, 2);
                                    if(this.moveSpeed > this.moveStep[index]) {
                                       canMove = false;
                                    }
                                    break;
                                 }
                              }

                              // An entity already stepping into the target cell always blocks the
                              // player and gets a push attempt.
                              if(this.stepTargetX == this.objectTargetX[index] && this.stepTargetY == this.objectTargetY[index]) {
                                 if(!touched) {
                                    this.cooldowns[index] += 2;
                                 }
                                 this.interactWithEntity(index, 2);
                                 canMove = false;
                                 break;
                              }
                           }
                        } else {
                           canMove = false;
                        }

                        // A blocked step puts playerStep back and ends the op at once, but the new
                        // facing stays.
                        if(!canMove) {
                           this.stepTargetY = this.position[1];
                           this.stepTargetX = this.position[0];
                           this.playerStep = 0;
                           this.scrollStepsLeft = 0;
                           done = true;
                           if(this.isWaterTile(this.position[0], this.position[1])) {
                              boardCanoe();
                           }
                           break;
                        }

                        // Off the world map, a tile 13 on the target turns into 14 before the
                        // player arrives, and the tile is repainted in the ring buffer.
                        if(gameState.mapId != WORLD_MAP && this.getTile(this.stepTargetX, this.stepTargetY) == 13) {
                           this.setTile(this.stepTargetX, this.stepTargetY, 14);
                           this.redrawTile(this.stepTargetX, this.stepTargetY);
                           if(atlasReady) {
                              playSound(1, 3);
                           }
                        }

                        this.opPhase = 1;
                     }
                     // falls through
                     case 1:
                        // Phase 0 falls through, so the first movement happens in the same tick.
                        // At speed 4 the step lands on the fourth call, and at speed 16 on the
                        // first.
                        this.playerStep += this.moveSpeed;
                        if(16 <= this.playerStep) {
                           if(atlasReady) {
                              // Landing on a 13 or 14 tile while stairState is 0 switches to sheet
                              // 1 and forces a full repaint. position is set here so that the
                              // repaint starts from the new cell.
                              if((this.getTile(this.stepTargetX, this.stepTargetY) == 13 || this.getTile(this.stepTargetX, this.stepTargetY) == 14) && gameState.stairState == 0) {
                                 gameState.stairState = 1;
                                 this.forceFullRedraw();
                                 this.position[0] = this.stepTargetX;
                                 this.position[1] = this.stepTargetY;
                              }
                              int aboveY;
                              if((aboveY = this.stepTargetY - 1) < 0) {
                                 aboveY = this.mapHeight - 1;
                              }
                              // With stairState 1, arriving below a 13 or 14 tile (the cell above,
                              // wrapped) switches back to sheet 0.
                              if((this.getTile(this.stepTargetX, aboveY) == 13 || this.getTile(this.stepTargetX, aboveY) == 14) && gameState.stairState == 1) {
                                 gameState.stairState = 0;
                                 this.forceFullRedraw();
                              }
                           }

                           // triggerTile runs only for steps not in direction 2, so leaving a 14
                           // tile that way keeps it as 14.
                           if(this.facing != 2) {
                              this.triggerTile();
                           }

                           // The step counter stops at 999999999.
                           gameState.stepCount++;
                           if(gameState.stepCount > 999999999) {
                              gameState.stepCount = 999999999;
                           }

                           this.position[0] = (short)this.stepTargetX;
                           this.position[1] = (short)this.stepTargetY;
                           this.playerStep = 0;
                           this.moved = true;
                           this.justEntered = true;
                           done = true;
                           // A landed step onto water boards vehicle 1 when on foot, and a cell
                           // where isShipAt holds hands position over to shipPos through
                           // syncPosition.
                           if(this.isWaterTile(this.position[0], this.position[1])) {
                              boardCanoe();
                           }
                           if(isShipAt(this.position[0], this.position[1])) {
                              this.syncPosition();
                           }
                           // This reads the tile after position is updated, so tileType is the
                           // arrival cell.
                           gameState.tileType = (short)this.getTile(this.position[0], this.position[1]);
                        }
                        break;
                     default:
                        break;
                  }
                  this.opDone = done;
                  break;
               }
               // Ops 4 to 10 and 22 to 34 may span several ticks and return false until done. None
               // of them set runNextOp, so each one ends the tick.
               case 4:
                  this.opDone = this.loadFacing();
                  break;
               case 6:
                  this.opDone = this.runMapChangeOp();
                  break;
               case 7:
                  this.opDone = this.runBattleOp();
                  break;
               case 8:
                  this.opDone = this.runMenuState();
                  break;
               case 9:
                  this.opDone = this.runStageState();
                  break;
               case 10:
                  this.opDone = this.runTextState(false);
                  break;
               // Data ops 11 to 21 finish in one call and set runNextOp, so a chain of them runs
               // within one tick until an op that waits is reached.
               case 11:
                  this.opDone = this.executePushOp();
                  this.runNextOp = true;
                  break;
               case 12:
                  this.opDone = this.executeStore();
                  this.runNextOp = true;
                  break;
               case 13:
                  this.opDone = this.executeArithmetic();
                  this.runNextOp = true;
                  break;
               case 14:
                  this.opDone = this.runJumpIfTrue();
                  this.runNextOp = true;
                  break;
               case 15:
                  this.opDone = this.runJump();
                  this.runNextOp = true;
                  break;
               case 16:
                  this.opDone = this.endScript();
                  this.runNextOp = true;
                  break;
               // Ops 18 and 19 leave opDone at the true set before the switch.
               case 18:
                  this.activateEntity(this.readUnsignedByte());
                  this.runNextOp = true;
                  break;
               case 19:
                  this.deactivate(this.readUnsignedByte());
                  this.runNextOp = true;
                  break;
               case 20:
                  this.opDone = this.runGiveItemOp();
                  this.runNextOp = true;
                  break;
               case 21:
                  this.opDone = this.runTakeItemOp();
                  this.runNextOp = true;
                  break;
               case 22:
                  this.opDone = this.moveToTarget();
                  break;
               case 23:
                  this.opDone = this.runMusicOp();
                  break;
               case 24:
                  this.opDone = this.runSoundOp();
                  break;
               // Op 25 starts fade 14 and sets endingFlag, which freezes entities and makes
               // handleInput start scriptTable entry 5 once the script is over.
               case 25:
                  startFade(14);
                  this.endingFlag = true;
                  this.opDone = true;
                  break;
               case 26:
                  this.opDone = this.runPrompt();
                  break;
               case 27:
                  this.opDone = this.runPromptAlt();
                  break;
               case 28:
                  this.opDone = this.runTileEffectOp();
                  break;
               case 29:
                  this.opDone = this.runSinkOp();
                  break;
               case 30:
                  this.opDone = this.runFlashOp();
                  break;
               case 31:
                  this.opDone = this.skipByte();
                  break;
               case 34:
                  this.opDone = this.runTextState(true);
                  break;
               // An unknown opcode is turned into op 0 and treated as finished.
               default:
                  this.scriptOp = 0;
                  this.opDone = true;
                  break;
            }
         } catch (Exception ignored) {
         }
      } while(this.runNextOp);
   }

   /**
    * Called whenever the previous op finished. It moves a running script to its next op. Without a
    * script it tries, in priority order, the entry sequence, the flag-driven scripts, talking, the
    * effects of a landed step, vehicles, interaction and key input.
    */
   private void handleInput() {
      // advanceOp returning false means the script ended, either past its last byte or at a zero
      // byte.
      if(this.hasScript()) {
         if(this.advanceOp()) {
            return;
         }

         // When a script stops, command labels are restored unless scriptIndex is 0 to 3.
         // skipSoftKeyRestore skips exactly one restore.
         if((this.scriptIndex < 0 || this.scriptIndex > 3) && this.autoWalk && !this.isBusy() && (!gameState.flags[27] || gameState.units[0].classId >= 6)) {
            if(this.skipSoftKeyRestore) {
               this.skipSoftKeyRestore = false;
            } else {
               setSoftKeys(-1, 154);
            }
         }

         // The ended script is dropped, so the branches below can start the next one.
         this.scriptBytes = null;
      }

      if(!this.autoWalk) {
         this.runStateMachine();
      } else if(gameState.flags[40] && !gameState.flags[25]) {
         this.loadScript(this.spriteData[9]);
      } else if(gameState.flags[42] && !gameState.flags[22]) {
         gameState.flags[22] = true;
         this.loadScript(this.spriteData[5]);
      } else {
         if(gameState.flags[41] && !gameState.flags[39]) {
            // On map 9, a trigger inside the box x 36 to 50, y 4 to 18 runs spriteData[26].
            // Elsewhere scriptTable[7] runs, and on map 9 entity 13 is also revived.
            switch(gameState.mapId) {
            case 9:
               if(35 < this.position[0] && this.position[0] < 51 && 3 < this.position[1] && this.position[1] < 19) {
                  this.loadScript(this.spriteData[26]);
                  break;
               }

               this.gotoScript(7);
               this.activateEntity(13);
               break;
            default:
               this.gotoScript(7);
            }

            gameState.flags[39] = true;
         } else if(gameState.flags[44] && !gameState.flags[26]) {
            this.loadScript(this.spriteData[34]);
         } else if(gameState.flags[27] && gameState.units[0].classId < 6) {
            // shift every party member's class id by 6 and reload their images
            for(int member = 0; member < 4; ++member) {
               gameState.units[member].classId += 6;
            }

            Controller[] party = gameState.units;
            // The class archive stays open while all four members' sprites load, with System.gc
            // before each member.
            Display.openArchive("ch", classArchive);

            for(int member = 0; member < party.length; ++member) {
               System.gc();
               short classId = party[member].classId;
               party[member].linkIndex = member;
               party[member].spriteIndex = member + 4;
               // Each class id owns four sprite resource indexes, classId * 4 to classId * 4 + 3.
               // The first pair loads into linkIndex and the second into spriteIndex, so classId 7
               // uses 28 to 31.
               loadSprite(party[member].linkIndex, (classId << 2) + 0, (classId << 2) + 1);
               loadSprite(party[member].spriteIndex, (classId << 2) + 2, (classId << 2) + 3);
            }

            Display.closeArchive();
            // Script 6 runs after the change. The test classId < 6 keeps the shift from repeating
            // on later calls.
            this.gotoScript(6);
         } else if(this.introDone) {
            // The random values go into scriptTable[4] before script 4 starts.
            this.randomSeed = popHistory();
            this.scriptTable[4][4] = (byte)popHistory();
            this.scriptTable[4][3] = (byte)popHistory();
            this.scriptTable[4][2] = (byte)popHistory();
            this.gotoScript(4);
         } else if(this.endingFlag) {
            this.gotoScript(5);
         } else if(this.talkTarget >= 0) {
            // Talking takes two calls: phase 0 turns the entity and loads its script, and phase 1
            // runs after that script ends.
            switch(this.talkPhase) {
            case 0:
               // turn the entity to face the player
               switch(this.position[2]) {
               // The entity ends up facing opposite to the player: player facing 0 (+y) gives it
               // 2, player 1 gives it 3, and so on.
               case 0:
                  this.entityFacing[this.talkTarget] = 2;
                  break;
               case 1:
                  this.entityFacing[this.talkTarget] = 3;
                  break;
               case 2:
                  this.entityFacing[this.talkTarget] = 0;
                  break;
               case 3:
                  this.entityFacing[this.talkTarget] = 1;
               }

               setSoftKeys(-1, -1);
               this.loadScript(this.spriteData[this.entityScript[this.talkTarget]]);
               this.talkPhase = 1;
               break;
            case 1:
               // After the talk, entities that never wander turn back to their starting facing;
               // wandering ones keep the new one.
               if(this.objectVariant[this.talkTarget] <= 0) {
                  this.entityFacing[this.talkTarget] = this.startFacing[this.talkTarget];
               }

               this.talkTarget = -1;
               this.talkPhase = 0;
            }

         } else {
            // The checks below run once per landed step.
            if(this.moved) {
               if(this.justEntered) {
                  this.justEntered = false;
                  // On layer-3 maps, tile 21 starts effect mode 6 and returns with moved still
                  // set. The exit, damage and encounter checks then run on a later call, once
                  // justEntered is cleared.
                  if(layerCount == 3 && this.getTile(this.position[0], this.position[1]) == 21) {
                     playSound(1, 12);
                     this.requestMode(6);
                     return;
                  }
               }

               this.moved = false;

               try {
                  // Stepping onto the fixed cell 153, 147 on the world map while flag 34 is set
                  // and flag 35 is clear goes straight to the ending load in state 12. Exceptions
                  // here are dropped.
                  if(gameState.flags[34] && !gameState.flags[35] && gameState.mapId == WORLD_MAP && gameState.savedPosition[0] == 153 && gameState.savedPosition[1] == 147) {
                     this.stripeSize = -2;
                     this.nextState = 12;
                     this.scriptOp = 0;
                     return;
                  }
               } catch (Exception ignored) {
               }

               // Exits run only when the vehicle is not 3. The exit's script replaces the rest of
               // this input pass.
               for(int exit = 0; exit < this.exitX.length; ++exit) {
                  if(this.position[0] == this.exitX[exit] && this.position[1] == this.exitY[exit] && gameState.vehicle != 3) {
                     this.playScript(this.spriteData[this.exitTarget[exit]]);
                     return;
                  }
               }

               boolean hurt = false;
               // On foot, each unit with status bit 2 loses 1 hp per step but never drops below 1.
               if(gameState.vehicle == 0) {
                  for(int member = 0; member < gameState.units.length; ++member) {
                     if((gameState.units[member].status & 4) != 0) {
                        gameState.units[member].hp--;
                        if(gameState.units[member].hp <= 0) {
                           gameState.units[member].hp = 1;
                        }

                        this.alertState = 2;
                        hurt = true;
                     }
                  }
               }

               if(this.checkDamageFloor()) {
                  applyFloorDamage();
                  hurt = true;
               }

               // Any hp loss plays sound 6 and starts effect mode 8, which blinks the leader's
               // palette.
               if(hurt) {
                  playSound(1, 6);
                  this.requestMode(8);
               }

               // An encounter clears the soft keys and moves to tick state 3.
               if(this.rollEncounter()) {
                  setSoftKeys(-1, -1);
                  this.nextState = 3;
                  this.scriptOp = 0;
                  return;
               }
            }

            // This held key on the world map opens the overview through state 14.
            if(gameState.mapId == WORLD_MAP && Display.isKeyHeld(1L)) {
               this.nextState = 14;
            } else if(this.airshipAnim >= 5) {
               setSoftKeys(-2, -2);
               // When animation 6 finishes, the vehicle is dropped and airshipAnim returns to 4.
               // Animations 5 and 7 return to airshipAnim 0.
               if(airshipSprite.isFinished(this.airshipAnim, this.airshipTimer + 1)) {
                  this.airshipTimer = 0;
                  setSoftKeys(-1, 154);
                  if(this.airshipAnim == 6) {
                     playSound(0, pendingSound);
                     gameState.vehicle = 0;
                     this.airshipAnim = 4;
                  } else if(this.airshipAnim == 5 || this.airshipAnim == 7) {
                     this.airshipAnim = 0;
                  }
               }

            } else {
               if(this.airshipAnim == 0) {
                  // In airshipAnim 0, savedPosition follows the player every tick.
                  gameState.savedPosition[0] = this.position[0];
                  gameState.savedPosition[1] = this.position[1];
               }

               // With vehicle 3, the action press lands. Tiles 0 and 10 to 14 are accepted;
               // anything else plays animation 7 and keeps the vehicle. On landing, position is
               // copied into savedPosition and then pointed at it, so airshipPos keeps the landing
               // cell.
               if(Display.isKeyPressed(16416L)) {
                  if(gameState.vehicle == 3) {
                     byte tile;
                     if((tile = this.getTile(this.position[0], this.position[1])) != 0 && (10 > tile || tile > 14)) {
                        this.airshipAnim = 7;
                     } else {
                        gameState.savedPosition[0] = this.position[0];
                        gameState.savedPosition[1] = this.position[1];
                        gameState.savedPosition[2] = this.position[2];
                        this.position = gameState.savedPosition;
                        this.airshipAnim = 6;
                     }

                     this.airshipTimer = 0;
                     return;
                  }

                  int savedX = gameState.savedPosition[0];
                  int savedY = gameState.savedPosition[1];
                  // Boarding needs the flag check and the saved cell to equal the vehicle's cell.
                  // Afterwards position refers to gameState.airshipPos, so moving also moves
                  // the stored vehicle cell.
                  if(isFlag26Set() && savedX == gameState.airshipPos[0] && savedY == gameState.airshipPos[1]) {
                     this.position = gameState.airshipPos;
                     this.position[2] = 0;
                     gameState.vehicle = 3;
                     this.airshipAnim = 5;
                     this.airshipTimer = 0;
                     playPendingSound();
                     return;
                  }
               }

               // One press arms each kind of interaction once: entity, table entry, then tile 80.
               // interacting clears only when a tick gets through all of them without returning.
               if(!this.interacting && Display.isKeyPressed(16416L)) {
                  this.interacting = true;
                  this.tryPerson = true;
                  this.tryItemEntry = true;
                  this.tryTileScript = true;
               }

               if(this.interacting) {
                  // the cell in front of the player, wrapped at the map edges
                  int targetX = this.position[0];
                  int targetY = this.position[1];
                  if(this.position[2] == 0) {
                     ++targetY;
                  }

                  if(this.position[2] == 2) {
                     --targetY;
                  }

                  if(this.position[2] == 1) {
                     --targetX;
                  }

                  if(this.position[2] == 3) {
                     ++targetX;
                  }

                  // mapWidth serves as the row length and mapHeight as the column length, and one
                  // wrap is enough for a one-cell offset.
                  if(this.mapWidth - 1 < targetX) {
                     targetX -= this.mapWidth;
                  } else if(targetX < 0) {
                     targetX += this.mapWidth;
                  }

                  if(this.mapHeight - 1 < targetY) {
                     targetY -= this.mapHeight;
                  } else if(targetY < 0) {
                     targetY += this.mapHeight;
                  }

                  int entity;
                  // Finding an entity in front starts talking and clears both the entity and
                  // tile-script tries. A later call with interacting still set then looks only at
                  // the chest table.
                  if(this.tryPerson && (entity = this.findEntityAt(targetX, targetY)) != -1) {
                     this.interactWithEntity(entity, 1);
                     this.tryPerson = false;
                     this.tryTileScript = false;
                     return;
                  }

                  if(this.tryItemEntry) {
                     int found = -1;

                     // The chest table is searched in order, and the first entry on this map and
                     // cell is opened.
                     for(int entry = 0; entry < itemMapIds.length; ++entry) {
                        if(gameState.mapId == itemMapIds[entry] && targetX == itemTileX[entry] && targetY == itemTileY[entry]) {
                           found = entry;
                           break;
                        }
                     }

                     if(found != -1) {
                        this.openChest(found);
                        this.tryItemEntry = false;
                        return;
                     }
                  }

                  // Tile 80 on a one-layer map runs scriptTable[9].
                  if(this.tryTileScript && this.getTile(targetX, targetY) == 80 && layerCount == 1) {
                     this.gotoScript(9);
                     this.tryTileScript = false;
                     return;
                  }

                  this.interacting = false;
               }

               // A press in this mask returns before the menu and direction keys are checked.
               if(Display.isKeyPressed(1024L)) {
                  return;
               }

               // Menu and direction keys are only read while no blocking effect runs. The four
               // held masks start scriptTable entries 0 to 3, and the soft-key restore at the top
               // is skipped when one of those ends.
               if(!this.isBusy()) {
                  if(Display.isKeyPressed(8192L)) {
                     this.nextState = 7;
                     return;
                  }

                  if(Display.isKeyHeld(131076L)) {
                     this.gotoScript(0);
                     return;
                  }

                  if(Display.isKeyHeld(262400L)) {
                     this.gotoScript(1);
                     return;
                  }

                  if(Display.isKeyHeld(32784L)) {
                     this.gotoScript(3);
                     return;
                  }

                  if(Display.isKeyHeld(65600L)) {
                     this.gotoScript(2);
                     return;
                  }
               }

               // No script was started, so op 0 stays and handleInput runs again next tick.
               this.scriptOp = 0;
            }
         }
      }
   }

   /**
    * Jumps to an absolute byte offset given as a big-endian short. An offset past the end stops
    * the script at the next fetch.
    */
   private boolean runJump() {
      this.scriptPos = this.readUnsignedShort();
      return true;
   }

   /**
    * The target is read before the condition is popped, so the operand is consumed either way. An
    * empty stack pops 0 and does not jump.
    */
   private boolean runJumpIfTrue() {
      int target = this.readUnsignedShort();
      if(this.popValue() != 0) {
         this.scriptPos = target;
      }

      return true;
   }

   /**
    * Moving the position to the end of scriptBytes ends the script.
    */
   private boolean endScript() {
      this.scriptPos = this.scriptBytes.length;
      return true;
   }

    private boolean executePushOp() {
        // a leading 1 marks an inline 16-bit literal; otherwise the next byte selects the source
        if (this.readUnsignedByte() == 1) {
            short literal;
            // A literal is two bytes, high first, read as a signed short, so bytes 0xFF 0xFE push
            // -2. A literal cut short by the end of the script pushes 0.
            if (this.scriptBytes.length - 1 < this.scriptPos + 1) {
                literal = 0;
            } else {
                int high = this.scriptBytes[this.scriptPos++] & 255;
                literal = (short)((this.scriptBytes[this.scriptPos++] & 255) + (high << 8));
            }
            this.pushValue(literal);
            return true;
        }
        // Source codes 1 to 16 push a GameState field, the player's facing or a tile. Codes that
        // take an index read it from the following script bytes, and an unknown code pushes
        // nothing.
        switch (this.readUnsignedByte()) {
            case 1: {
                int row = this.readUnsignedByte();
                int column = this.readUnsignedByte();
                this.pushValue(GameBase.gameState.valueGrid[row][column]);
                return true;
            }
            case 2: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.gameState.shortValues[index]);
                return true;
            }
            case 3: {
                this.pushValue(GameBase.gameState.byteValue);
                return true;
            }
            case 4: {
                this.pushValue(GameBase.gameState.firstCounter);
                return true;
            }
            case 5: {
                this.pushValue(GameBase.gameState.secondCounter);
                return true;
            }
            case 6: {
                this.pushValue(GameBase.gameState.thirdCounter);
                return true;
            }
            case 7: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.gameState.counterList[index]);
                return true;
            }
            case 8: {
                this.pushValue(GameBase.gameState.mapId);
                return true;
            }
            case 9: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.gameState.intValues[index]);
                return true;
            }
            case 10: {
                this.pushValue(this.position[2]);
                return true;
            }
            case 11: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.gameState.extraValues[index]);
                return true;
            }
            case 12: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.gameState.storedValues[index]);
                return true;
            }
            case 13: {
                this.pushValue(GameBase.gameState.vehicle);
                return true;
            }
            case 14: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.gameState.flags[index] ? 1 : 0);
                return true;
            }
            case 15: {
                int index = this.readUnsignedByte();
                this.pushValue(GameBase.gameState.extraFlags[index] ? 1 : 0);
                return true;
            }
            // Case 16 reads its coordinates as unsigned bytes, so it can only address tiles 0 to
            // 255 on each axis.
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
     * Pops two values, top being the one pushed last. Subtraction and division compute below op
     * top, so push 7, push 2, op 1 gives 5. Comparisons test top against below: with the same
     * pushes op 6 pushes 0, since 2 >= 7 is false. A zero divisor throws ArithmeticException,
     * which runScriptTick catches, leaving both values popped and nothing pushed.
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
     * Pops the value before reading the destination bytes, so the value must already be on the
     * stack and the destination follows the opcode. Narrow destinations keep only the low bits:
     * 300 stored into byteValue becomes 44.
     */
    private boolean executeStore() {
        int value = this.popValue();
        switch (this.readUnsignedByte()) {
            case 1: {
                int row = this.readUnsignedByte();
                int column = this.readUnsignedByte();
                GameBase.gameState.valueGrid[row][column] = (short)value;
                return true;
            }
            case 2: {
                int index = this.readUnsignedByte();
                GameBase.gameState.shortValues[index] = (short)value;
                return true;
            }
            case 3: {
                GameBase.gameState.byteValue = (byte)value;
                return true;
            }
            case 4: {
                GameBase.gameState.firstCounter = value;
                return true;
            }
            case 5: {
                GameBase.gameState.secondCounter = value;
                return true;
            }
            case 6: {
                GameBase.gameState.thirdCounter = value;
                return true;
            }
            case 7: {
                int index = this.readUnsignedByte();
                GameBase.gameState.counterList[index] = value;
                return true;
            }
            case 8: {
                GameBase.gameState.mapId = (short)value;
                return true;
            }
            case 9: {
                int index = this.readUnsignedByte();
                GameBase.gameState.intValues[index] = value;
                return true;
            }
            case 10: {
                this.position[2] = (short)value;
                return true;
            }
            case 11: {
                int index = this.readUnsignedByte();
                GameBase.gameState.extraValues[index] = value;
                return true;
            }
            case 12: {
                int index = this.readUnsignedByte();
                GameBase.gameState.storedValues[index] = value;
                return true;
            }
            case 13: {
                // Writing the vehicle here changes only the number; position keeps pointing at
                // whichever array it pointed at.
                GameBase.gameState.vehicle = (short)value;
                return true;
            }
            case 14: {
                int index = this.readUnsignedByte();
                // Any nonzero value sets the flag. Flags 45 to 48 also set skipSoftKeyRestore.
                GameBase.gameState.flags[index] = value != 0;
                if (index >= 45 && index <= 48) {
                    this.skipSoftKeyRestore = true;
                    return true;
                }
                return true;
            }
            case 15: {
                int index = this.readUnsignedByte();
                GameBase.gameState.extraFlags[index] = value != 0;
                return true;
            }
            case 16: {
                int tileX = this.readUnsignedByte();
                int tileY = this.readUnsignedByte();
                // The tile is written first, so redrawTile sees the new value.
                this.setTile(tileX, tileY, (byte)value);
                this.redrawTile(tileX, tileY);
                return true;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Holds at most 100 values. A push onto a full stack is dropped, and every caller in this
     * class ignores the false result.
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
     * An empty stack yields 0, so ops that pop more than was pushed see zeros.
     */
    private int popValue() {
        if (this.stackTop < 0) {
            return 0;
        }
        return this.valueStack[this.stackTop--];
    }

    /**
     * Turns a 14 tile back into 13 at the cell the player just left, off the world map. It pairs
     * with op 2's 13-to-14 change on arrival.
     */
    private void triggerTile() {
        if (GameBase.gameState.mapId == WORLD_MAP) {
            return;
        }
        if (this.getTile(this.stepAnchorX, this.stepAnchorY) == 14) {
            this.setTile(this.stepAnchorX, this.stepAnchorY, 13);
            this.redrawTile(this.stepAnchorX, this.stepAnchorY);
            if (atlasReady) {
                GameBase.playSound(1, 3);
            }
        }
    }

    /**
     * A tile is refused if it fails isPassable, if the player or the cursor is on it, or if it
     * is tile 13 or 14 or in the blocked list. It is also refused if any object with nonzero cost
     * other than ignoredIndex is on it or was last on it, so an object counts as occupying both
     * ends of its last step.
     */
    private boolean canMoveTo(int tileX, int tileY, int ignoredIndex) {
        if (!this.isPassable(tileX, tileY)) {
            return false;
        }
        if (this.position[0] == tileX && this.position[1] == tileY) {
            return false;
        }
        if (this.stepTargetX == tileX && this.stepTargetY == tileY) {
            return false;
        }
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.moveStates[i] != 0) {
                if (i == ignoredIndex) continue;
                if (tileX == this.objectX[i] && tileY == this.objectY[i]) {
                    return false;
                }
                if (tileX != this.objectTargetX[i] || tileY != this.objectTargetY[i]) continue;
                return false;
            }
        }
        if (this.getTile(tileX, tileY) == 13 || this.getTile(tileX, tileY) == 14) {
            return false;
        }
        // exitY must be at least as long as exitX.
        for (int i = 0; i < this.exitX.length; ++i) {
            if (tileX != this.exitX[i] || tileY != this.exitY[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * Decides whether a tile can be entered under the current vehicle. On maps 0, 10 and 18, one
     * tile value is accepted in every mode.
     */
    private boolean isPassable(int tileX, int tileY) {
        switch (GameBase.gameState.mapId) {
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
        // Mode 1 or lower accepts tiles below walkableLimit and sign tiles. Mode 2 accepts tiles 61 to 65
        // and 5 to 9, and tile 57 only once event flag 43 is set. Any higher mode accepts every
        // tile.
        if (GameBase.gameState.vehicle <= 1) {
            if (this.getTile(tileX, tileY) < this.walkableLimit) {
                return true;
            }
            // On foot, the ship's cell also passes, under the conditions isShipAt checks.
            if (MapScreen.isShipAt(tileX, tileY)) {
                return true;
            }
        } else {
            if (GameBase.gameState.vehicle != 2) return true;
            if (61 <= this.getTile(tileX, tileY) && this.getTile(tileX, tileY) <= 65) return true;
            if (5 <= this.getTile(tileX, tileY) && this.getTile(tileX, tileY) <= 9) return true;
            if (!GameBase.gameState.flags[43]) return false;
            if (this.getTile(tileX, tileY) != 57) return false;
            return true;
        }
        return false;
    }

    /**
     * The first call reads two operands, switches nextState to 3 and returns false. Later calls
     * return true while opPhase stays 1.
     */
    private boolean runBattleOp() {
        switch (this.opPhase) {
            case 0: {
                this.battleTerrain = this.readUnsignedByte();
                this.battleGroup = this.readUnsignedByte();
                this.scriptedBattle = true;
                this.battleIntroState = 0;
                // State 3 runs on the next tick while opPhase is 1. When the map comes back, the
                // op returns true and the script moves on.
                nextState = 3;
                this.opPhase = 1;
                break;
            }
            case 1: {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes map in three phases: wait until idle and start the closing bars (effect mode 3),
     * wait for them to finish, then read target map, x, y and facing and load the map.
     */
    private boolean runMapChangeOp() {
        switch (this.opPhase) {
            case 0: {
                if (!this.isBusy()) {
                    GameBase.stopSound(1);
                    GameBase.stopSound(0);
                    GameBase.playSound(1, 59);
                    this.requestMode(3);
                    GameBase.setSoftKeys(-1, -1);
                    this.opPhase = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (!this.isBusy()) {
                    this.opPhase = 2;
                    break;
                }
                break;
            }
            case 2: {
                byte targetMap = this.readByte();
                int targetX = this.readUnsignedByte();
                int targetY = this.readUnsignedByte();
                int newFacing = this.readUnsignedByte();
                // Going to the world map empties the history. Any other change to a different map
                // while introDone is false pushes map id, x, y and stairState. handleInput pops
                // them in reverse before scriptTable[4]: stairState into randomSeed, then y, x and
                // map id into scriptTable[4][4], [3] and [2].
                if (targetMap == WORLD_MAP) {
                    GameBase.gameState.historyTop = -1;
                } else if (!this.introDone && GameBase.gameState.mapId != targetMap) {
                    MapScreen.pushHistory(GameBase.gameState.mapId);
                    MapScreen.pushHistory((short)this.position[0]);
                    MapScreen.pushHistory((short)this.position[1]);
                    MapScreen.pushHistory(GameBase.gameState.stairState);
                }
                this.loadLevel(targetMap, false);
                // A target of map 0 at 0, 0 keeps the position loadLevel selected, such as
                // savedPosition. Other targets are reduced modulo the map size, so x 90 on a map
                // 88 wide becomes 2.
                if (targetMap != 0 || targetX != 0 || targetY != 0) {
                    targetX %= this.mapWidth;
                    targetY %= this.mapHeight;
                    this.position[0] = (short)targetX;
                    this.position[1] = (short)targetY;
                }
                this.facing = newFacing;
                this.position[2] = newFacing;
                this.placeStartCursor();
                this.setWrapping(GameBase.gameState.mapId == WORLD_MAP || GameBase.gameState.mapId == 17 || GameBase.gameState.mapId == BORDERLESS_LEVEL, GameBase.gameState.mapId == WORLD_MAP || GameBase.gameState.mapId == BORDERLESS_LEVEL);
                // The save result is not checked.
                MapScreen.autoSave();
                // Restarting the entry sequence makes runStateMachine run the new map's
                // spriteData[0].
                this.entryStep = 1;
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
     * Saves into slot 3 when option 5 is 1. It returns true also when saving is off, and false
     * only if saving threw.
     */
    private static boolean autoSave() {
        try {
            if (GameBase.options[5] == 1) {
                GameBase.saveToSlot(GameBase.gameState, 3);
                return true;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Shows message textId in a four-row box over five phases and returns true only once the box
     * has closed. useSecondBank adds 763 to the id read from the script.
     */
    private boolean runTextState(boolean useSecondBank) {
        switch (this.opPhase) {
            case 0: {
                if (this.isBusy()) return false;
                GameBase.setSoftKeys(153, -1);
                this.textId = this.readUnsignedShort();
                if (useSecondBank) {
                    this.textId += 763;
                }
                this.currentText = GameBase.getText(this.textId);
                // glyphs is the encoded form of the same text, used only to measure words.
                // measureText indexes it with the same positions as the String.
                byte[] glyphs = Display.encode(this.currentText);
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
                    // The end of the text counts as a line break, so the last line is always
                    // flushed.
                    if (i == length || text.startsWith("%n", i) || text.startsWith("%N", i)) {
                        newLine = true;
                    } else if (text.startsWith("%c", i) || text.startsWith("%C", i)) {
                        clearPage = true;
                    } else if (text.charAt(i) == ' ') {
                        space = true;
                    }
                    if (!space && !newLine && !clearPage) continue;
                    // wordStart sits on the preceding space, so a word's measured width includes
                    // that space. A word that would pass Display.screenWidth - 6 starts a new line.
                    int wordWidth = Display.measureText(glyphs, wordStart, i - 1);
                    if (lineWidth + wordWidth > Display.screenWidth - 6) {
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
                    // Both markers are two characters long. i moves onto the second one, lineStart
                    // and wordStart point past it, and the loop's own increment then steps beyond
                    // it.
                    lineStart = ++i + 1;
                    wordStart = i + 1;
                    lineWidth = 0;
                    if (!clearPage) continue;
                    // After %c the next line starts a new page; addTextLine has already padded the
                    // unfinished page with empty rows.
                    rowInPage = 0;
                }
                String[][] pages = new String[lines.size()][];
                for (int i = 0; i < pages.length; ++i) {
                    pages[i] = (String[])lines.elementAt(i);
                }
                this.textPages = pages;
                this.opPhase = 1;
                this.textBoxState = 1;
                this.lineIndex = 0;
                return false;
            }
            case 1: {
                // Phase 1 grows the box by 7 per tick up to 42. A box opened from height 0 takes
                // six growing ticks; after a close it starts at 14 and takes four.
                if (this.textBoxHeight < 42) {
                    this.textBoxHeight += 7;
                    return false;
                }
                this.textBoxHeight = 42;
                this.charPos = 0;
                if (GameBase.options[0] == 1) {
                    this.charSpeed = 20;
                } else {
                    this.charSpeed = 2;
                }
                this.rowsShown = 0;
                this.opPhase = 2;
                this.textBoxState = 2;
                return false;
            }
            case 2: {
                // Typing adds charSpeed characters per tick to the current row, and a finished row
                // moves on to the next one on the following tick. With option 0 set, or a press in
                // the mask, the whole page shows at once.
                this.charPos += this.charSpeed;
                if (GameBase.options[0] == 1 || Display.isKeyPressed(20512L)) {
                    this.rowsShown = 3;
                    this.charPos = this.textPages[this.lineIndex][this.rowsShown].length();
                }
                // An empty row finishes at once but still costs one tick.
                if (this.charPos < this.textPages[this.lineIndex][this.rowsShown].length()) return false;
                this.charPos = 0;
                ++this.rowsShown;
                if (this.rowsShown < 4) return false;
                this.opPhase = 3;
                this.textBoxState = 3;
                return false;
            }
            case 3: {
                // Phase 3 waits for a press. It then shows the next page, passing straight through
                // phase 1 because the box is already 42 tall, or closes after the last page.
                if (!Display.isKeyPressed(20512L)) return false;
                if (++this.lineIndex >= this.textPages.length) {
                    this.opPhase = 4;
                    this.textBoxState = 4;
                    return false;
                }
                this.opPhase = 1;
                this.textBoxState = 1;
                return false;
            }
            case 4: {
                // Phase 4 shrinks by 7 while above 16: 42, 35, 28, 21, then 14, where it stops.
                if (this.textBoxHeight > 16) {
                    this.textBoxHeight -= 7;
                    return false;
                }
                this.opPhase = 5;
                this.textBoxState = 5;
                GameBase.setSoftKeys(-2, -2);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads two unsigned byte operands and passes them to GameBase.performAction, all in one tick.
     */
    private boolean runGiveItemOp() {
        int first = this.readUnsignedByte();
        int second = this.readUnsignedByte();
        GameBase.performAction(first, second);
        return true;
    }

    /**
     * Reads two unsigned byte operands and passes them to GameBase.performSecondaryAction, all in
     * one tick.
     */
    private boolean runTakeItemOp() {
        int first = this.readUnsignedByte();
        int second = this.readUnsignedByte();
        GameBase.performSecondaryAction(first, second);
        return true;
    }

    /**
     * True only on the world map with flag 26 set. Drawing the airship and boarding it both depend
     * on it.
     */
    private static boolean isFlag26Set() {
        if (GameBase.gameState.mapId == WORLD_MAP && GameBase.gameState.flags[26]) {
            return true;
        }
        return false;
    }

    /**
     * Draws the map view from the scratch tile ring buffer. It finds the camera's pixel position,
     * brings the buffer up to date by drawing only newly exposed columns and rows or rebuilding
     * it, then blits it in up to four clipped pieces around the ring's seam.
     */
    private void drawMap(Graphics graphics) {
        int scrollOffset = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        int tileX = this.position[0];
        int tileY = this.position[1];
        // While a step scrolls, the camera sits between the anchor cell and the next cell along
        // facing.
        if (this.scrollStepsLeft > 0) {
            --this.scrollStepsLeft;
            // offsetX and offsetY are set opposite to the step direction, and the minus in the
            // camera formula turns them back, so facing 3 (+x) moves the camera toward +x.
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
            // scrollStep must be nonzero while scrollStepsLeft is positive. With scrollStep 2 a tile
            // takes 4 steps; after the first decrement scrollStepsLeft is 3, so the view sits 2 px from
            // the anchor tile, and it reaches 8 px on the last step.
            int stepsPerTile = 8 / this.scrollStep;
            scrollOffset = this.scrollStep * (stepsPerTile - this.scrollStepsLeft);
            tileX = this.stepAnchorX;
            tileY = this.stepAnchorY;
        }
        cameraPixelX = (tileX << 3) - scrollOffset * this.offsetX;
        cameraPixelY = (tileY << 3) - scrollOffset * this.offsetY;
        // This turns the player's pixel position into the view's top-left corner, centring the
        // 8-pixel player tile. A 176 by 208 screen subtracts 84 and 104.
        cameraPixelX -= Display.screenWidth - 8 >> 1;
        cameraPixelY -= Display.screenHeight >> 1;
        if (wrapX) {
            // On repeating maps the camera is brought into the range 0 to map width times 8.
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
        boolean fullRedraw = !(dirty && !this.redrawAll);
        if (!fullRedraw) {
            // delta is the camera's distance from the ring's first column. A negative value means
            // the view moved left of the buffer, and (-delta + 7) / 8 rounds that up to whole
            // columns, so -3 gives 1.
            int delta = cameraPixelX - (ringTileX << 3);
            if (delta < 0) {
                int tiles = (-delta + 7) / 8;
                if (tiles >= (Display.screenWidth + 8 - 1) / 8 + 1) {
                    fullRedraw = true;
                } else {
                    ringTileX -= tiles;
                    // ringColumn moves with ringTileX and wraps within the buffer width, so
                    // columns already drawn stay where they are.
                    if ((ringColumn -= tiles) < 0) {
                        ringColumn += (Display.screenWidth + 8 - 1) / 8 + 1;
                    }
                    if (wrapX && ringTileX < 0) {
                        ringTileX += lastWidth;
                    }
                    this.drawBufferRegion(ringTileX, ringTileY, tiles, (Display.screenHeight + 8 - 1) / 8 + 1);
                }
            } else if (delta > ((Display.screenWidth + 8 - 1) / 8 + 1 << 3) - Display.screenWidth) {
                // The buffer has one spare column, so the right side needs new columns once the
                // camera is more than columns * 8 - screenWidth pixels in: 8 on a 176-wide screen
                // with 23 columns. Then (delta - 1) / 8 columns are drawn, so delta 9 gives 1.
                int tiles = (delta - 1) / 8;
                if (tiles >= (Display.screenWidth + 8 - 1) / 8 + 1) {
                    fullRedraw = true;
                } else {
                    ringTileX += tiles;
                    if ((ringColumn += tiles) >= (Display.screenWidth + 8 - 1) / 8 + 1) {
                        ringColumn -= (Display.screenWidth + 8 - 1) / 8 + 1;
                    }
                    if (wrapX && ringTileX >= lastWidth) {
                        ringTileX -= lastWidth;
                    }
                    // New columns go after the old right edge: ringTileX plus the buffer width,
                    // minus the number added.
                    this.drawBufferRegion(ringTileX + ((Display.screenWidth + 8 - 1) / 8 + 1) - tiles, ringTileY, tiles, (Display.screenHeight + 8 - 1) / 8 + 1);
                }
            }
        }
        if (!fullRedraw) {
            int delta = cameraPixelY - (ringTileY << 3);
            if (delta < 0) {
                int tiles = (-delta + 7) / 8;
                if (tiles >= (Display.screenHeight + 8 - 1) / 8 + 1) {
                    fullRedraw = true;
                } else {
                    ringTileY -= tiles;
                    if ((ringRow -= tiles) < 0) {
                        ringRow += (Display.screenHeight + 8 - 1) / 8 + 1;
                    }
                    if (wrapY && ringTileY < 0) {
                        ringTileY += lastHeight;
                    }
                    this.drawBufferRegion(ringTileX, ringTileY, (Display.screenWidth + 8 - 1) / 8 + 1, tiles);
                }
            } else if (delta > ((Display.screenHeight + 8 - 1) / 8 + 1 << 3) - Display.screenHeight) {
                int tiles = (delta - 1) / 8;
                if (tiles >= (Display.screenHeight + 8 - 1) / 8 + 1) {
                    fullRedraw = true;
                } else {
                    ringTileY += tiles;
                    if ((ringRow += tiles) >= (Display.screenHeight + 8 - 1) / 8 + 1) {
                        ringRow -= (Display.screenHeight + 8 - 1) / 8 + 1;
                    }
                    if (wrapY && ringTileY >= lastHeight) {
                        ringTileY -= lastHeight;
                    }
                    this.drawBufferRegion(ringTileX, ringTileY + ((Display.screenHeight + 8 - 1) / 8 + 1) - tiles, (Display.screenWidth + 8 - 1) / 8 + 1, tiles);
                }
            }
        }
        if (fullRedraw) {
            // A full rebuild starts the ring at column and row 0. The tile index is rounded down
            // for negative camera positions, so -3 pixels gives tile -1 rather than 0.
            ringTileX = cameraPixelX / 8;
            if (cameraPixelX < 0) {
                --ringTileX;
            }
            if (wrapX) {
                while (ringTileX < 0) {
                    ringTileX += lastWidth;
                }
                while (ringTileX >= lastWidth) {
                    ringTileX -= lastWidth;
                }
            }
            ringTileY = cameraPixelY / 8;
            if (cameraPixelY < 0) {
                --ringTileY;
            }
            if (wrapY && ringTileY < 0) {
                while (ringTileY < 0) {
                    ringTileY += lastHeight;
                }
                while (ringTileY >= lastHeight) {
                    ringTileY -= lastHeight;
                }
            }
            ringColumn = 0;
            ringRow = 0;
            this.drawBufferRegion(ringTileX, ringTileY, (Display.screenWidth + 8 - 1) / 8 + 1, (Display.screenHeight + 8 - 1) / 8 + 1);
        }
        this.redrawAll = false;
        // Marks the buffer as valid for the next frame's incremental update.
        dirty = true;
        Graphics g = graphics;
        int bufferX = ringColumn << 3;
        int bufferY = ringRow << 3;
        // scrollX is the camera's pixel position inside the ring buffer. Ring column
        // ringColumn holds map tile ringTileX, so the camera's offset from ringTileX*8 is added to
        // that column's pixel start.
        int scrollX = (ringColumn - ringTileX << 3) + cameraPixelX;
        int scrollY = (ringRow - ringTileY << 3) + cameraPixelY;
        if (scrollX > ((Display.screenWidth + 8 - 1) / 8 + 1 << 3)) {
            scrollX -= ((Display.screenWidth + 8 - 1) / 8 + 1 << 3);
        }
        if (scrollY > ((Display.screenHeight + 8 - 1) / 8 + 1 << 3)) {
            scrollY -= ((Display.screenHeight + 8 - 1) / 8 + 1 << 3);
        }
        // The view straddles the ring's seam only when it starts at or after the ring's first
        // column and runs past the buffer's end. The part after the seam is then drawn from the
        // start of the buffer.
        boolean splitX = scrollX >= bufferX && scrollX > ((Display.screenWidth + 8 - 1) / 8 + 1 << 3) - Display.screenWidth;
        boolean wholeX = !splitX;
        boolean splitY = scrollY >= bufferY && scrollY > ((Display.screenHeight + 8 - 1) / 8 + 1 << 3) - Display.screenHeight;
        boolean wholeY = !splitY;
        if (wholeX) {
            if (wholeY) {
                MapScreen.drawScratchImage(0, 0, Display.screenWidth, Display.screenHeight, 0 - scrollX, 0 - scrollY, g);
            } else {
                int edgeY = ((Display.screenHeight + 8 - 1) / 8 + 1 << 3) - scrollY;
                MapScreen.drawScratchImage(0, 0, Display.screenWidth, edgeY, 0 - scrollX, 0 - scrollY, g);
                MapScreen.drawScratchImage(0, edgeY, Display.screenWidth, Display.screenHeight - edgeY, 0 - scrollX, edgeY, g);
            }
        } else if (wholeY) {
            int edgeX = ((Display.screenWidth + 8 - 1) / 8 + 1 << 3) - scrollX;
            MapScreen.drawScratchImage(0, 0, edgeX, Display.screenHeight, 0 - scrollX, 0 - scrollY, g);
            MapScreen.drawScratchImage(edgeX, 0, Display.screenWidth - edgeX, Display.screenHeight, edgeX, 0 - scrollY, g);
        } else {
            int edgeX = ((Display.screenWidth + 8 - 1) / 8 + 1 << 3) - scrollX;
            int edgeY = ((Display.screenHeight + 8 - 1) / 8 + 1 << 3) - scrollY;
            MapScreen.drawScratchImage(0, 0, edgeX, edgeY, 0 - scrollX, 0 - scrollY, g);
            MapScreen.drawScratchImage(edgeX, 0, Display.screenWidth - edgeX, edgeY, edgeX, 0 - scrollY, g);
            MapScreen.drawScratchImage(0, edgeY, edgeX, Display.screenHeight - edgeY, 0 - scrollX, edgeY, g);
            MapScreen.drawScratchImage(edgeX, edgeY, Display.screenWidth - edgeX, Display.screenHeight - edgeY, edgeX, edgeY, g);
        }
        // Restores the full-screen clip for the sprites drawn after the map.
        setClipRect(0, 0, Display.screenWidth, Display.screenHeight, g);
    }

    private void forceFullRedraw() {
        redrawAll = true;
    }

    private void redrawTile(int tx, int ty) {
        if (redrawAll) {
            return;
        }
        // only tiles inside the visible buffer window are redrawn
        int endX = ringTileX + ((Display.screenWidth + 8 - 1) / 8 + 1);
        // The range is half-open, so endX itself is outside; a 176-pixel-wide screen gives (176 +
        // 7) / 8 + 1 = 23 columns from ringTileX.
        if (tx < ringTileX || tx >= endX) return;
        int endY = ringTileY + ((Display.screenHeight + 8 - 1) / 8 + 1);
        if (ty < ringTileY || ty >= endY) return;
        drawBufferRegion(tx, ty, 1, 1);
    }

    private void drawHighlight(Graphics graphics) {
        // the highlighted tile sits at (153, 147) and is drawn only when the view is near it
        boolean showHighlight = GameBase.gameState.mapId == WORLD_MAP &&
                GameBase.gameState.flags[34] &&
                153 >= this.position[0] - 8 &&
                this.position[0] + 8 >= 153 &&
                147 >= this.position[1] - 8 &&
                this.position[1] + 8 >= 147;
        if (!showHighlight) {
            return;
        }
        int dx = 153;
        int dy = 147;
        // The fixed cell is wrapped into the map in case the map is smaller than it.
        if (this.mapWidth <= 153) {
            dx = 153 - this.mapWidth;
        }

        if (dx < 0) {
            dx += this.mapWidth;
        }

        if (this.mapHeight <= 147) {
            dy = 147 - this.mapHeight;
        }

        if (dy < 0) {
            dy += this.mapHeight;
        }

        int halfW = (Display.screenWidth - 8) >> 1;
        int halfH = Display.screenHeight >> 1;
        int screenCenterX = this.position[0] << 3;
        int screenCenterY = this.position[1] << 3;
        // offsetX and offsetY scaled by playerStep are in sixteenths of a tile; playerStep 8 with offsetX
        // 1 gives 64 / 16 = 4 pixels, half a tile.
        int offsetCenterX = this.playerStep * this.offsetX << 3;
        int offsetCenterY = this.playerStep * this.offsetY << 3;
        // drawX and drawY start as the screen position of tile 0, 0 and then add the fixed cell's
        // pixel offset, 1224 by 1176.
        int drawX = halfW - (screenCenterX - offsetCenterX / 16);
        int drawY = halfH - (screenCenterY - offsetCenterY / 16);
        int px = 153 << 3;
        int py = 147 << 3;
        drawX += px;
        drawY += py;
        // Wrapped once by the map's pixel size, so the tile appears on the nearer copy.
        if (drawX < 0) {
            drawX += this.mapWidth << 3;
        }

        if (this.mapWidth << 3 <= drawX) {
            drawX -= this.mapWidth << 3;
        }

        if (drawY < 0) {
            drawY += this.mapHeight << 3;
        }

        if (this.mapHeight << 3 <= drawY) {
            drawY -= this.mapHeight << 3;
        }

        // Tile sheets hold 16 tiles per row, so tile 103, for example, is read at column 7, row 6,
        // pixel 56, 48.
        graphics.drawRegion(tileImages[GameBase.gameState.stairState], this.getTile(dx, dy) % 16 << 3, this.getTile(dx, dy) / 16 << 3, 8, 8, 0, drawX, drawY, 20);
    }

    /**
     * Water means tiles 55 to 60, and only on the world map; every other map reports false.
     */
    private boolean isWaterTile(int tx, int ty) {
        if (GameBase.gameState.mapId == WORLD_MAP) {
            int tileVal = getTile(tx, ty);

            if (tileVal >= 55 && tileVal <= 60) {
                return true;
            }
        }
        return false;
    }

    private static void boardCanoe() {
        // Only vehicle 0 (on foot) moves to 1; a vehicle already in use is kept.
        if (GameBase.gameState.vehicle == 0) {
            GameBase.gameState.vehicle = 1;
        }
    }

    /**
     * Draws the ship sprite at shipPos on the world map once flag 16 is set, placed relative to
     * the player and wrapped across the map's edges.
     */
    private void drawShip(Graphics graphics) {
        if (GameBase.gameState.mapId == WORLD_MAP && GameBase.gameState.flags[16]) {
            int tileW = 8;
            // centerX and centerY become the screen position of map tile 0, 0.
            int centerX = (Display.screenWidth - tileW) >> 1;
            centerX -= position[0] << 3;
            int centerY = Display.screenHeight >> 1;
            centerY -= position[1] << 3;
            int clip = Display.frameCount;
            // shipPos[2] picks the sprite row. With vehicle 2 the counter follows
            // Display.frameCount and moving adds 4 to the row; otherwise the counter is 0 and the
            // sprite scrolls with the step.
            int frame = GameBase.gameState.shipPos[2];
            // Outside phase 2 the scroll offset is added and layer 0 is used; in phase 2 a nonzero
            // playerStep selects the frame 4 higher.
            if (GameBase.gameState.vehicle != 2) {
                centerX += (playerStep * offsetX << 3) / 16;
                centerY += (playerStep * offsetY << 3) / 16;
                clip = 0;
            } else if (playerStep != 0) {
                frame += 4;
            }

            int drawX = centerX + (GameBase.gameState.shipPos[0] << 3);
            // A position past the screen's right edge moves one map width left, and one left of -8
            // moves one map width right.
            if (Display.screenWidth / 8 << 3 < drawX) {
                drawX -= mapWidth << 3;
            } else if (drawX < -tileW) {
                drawX += mapWidth << 3;
            }

            int drawY = centerY + (GameBase.gameState.shipPos[1] << 3);
            if (Display.screenHeight / 8 << 3 < drawY) {
                drawY -= mapHeight << 3;
            } else if (drawY < -tileW) {
                drawY += mapHeight << 3;
            }

            // The player is not drawn while standing on the same fixed tile drawHighlight uses,
            // and only while playerStep is 0.
            boolean hidden = GameBase.gameState.shipPos[0] == 153 && GameBase.gameState.shipPos[1] == 147 && playerStep == 0;
            if (!hidden) {
                shipSprite.draw(graphics, frame, clip, drawX, drawY - 3);
            }

            // animFrame records the layer used even when the sprite was skipped.
            animFrame = clip;
        }
    }

    /**
     * True on the world map with flag 16 when the cell is shipPos and the last arrival tile,
     * gameState.tileType, is 5 to 9 or 55 to 59. The tile under the queried cell itself is not
     * read.
     */
    private static boolean isShipAt(int tx, int ty) {
        if (GameBase.gameState.mapId != WORLD_MAP) {
            return false;
        } else if (!GameBase.gameState.flags[16]) {
            return false;
        } else if (GameBase.gameState.shipPos[0] == tx && GameBase.gameState.shipPos[1] == ty) {
            if ((5 <= GameBase.gameState.tileType && GameBase.gameState.tileType <= 9)
                    || (55 <= GameBase.gameState.tileType && GameBase.gameState.tileType <= 59)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void syncPosition() {
        if (GameBase.gameState.vehicle == 0) {
            // This stores the same array object, not a copy, so later moves written through
            // position also change shipPos, and the reverse.
            position = GameBase.gameState.shipPos;
            GameBase.gameState.vehicle = 2;
            playPendingSound();
        } else {
            // Unlike the aliasing above, this copies the three values, so later movement does not
            // change savedPosition; position must have at least three elements.
            GameBase.gameState.savedPosition[0] = position[0];
            GameBase.gameState.savedPosition[1] = position[1];
            GameBase.gameState.savedPosition[2] = position[2];
        }
    }

    /**
     * Draws the airship at airshipPos while isFlag26Set holds, with the same tile-0 placement and
     * wrap as drawShip.
     */
    private void drawAirship(Graphics graphics) {
        if (isFlag26Set()) {
            int baseX = ((Display.screenWidth - 8) >> 1) - (position[0] << 3);
            int baseY = (Display.screenHeight >> 1) - (position[1] << 3);
            // Without vehicle 3 the airship scrolls with the map during a step; with it, position
            // is airshipPos, so the sprite stays at the view centre.
            if (GameBase.gameState.vehicle != 3) {
                baseX += (playerStep * offsetX << 3) / 16;
                baseY += (playerStep * offsetY << 3) / 16;
            }
            int worldX = GameBase.gameState.airshipPos[0];
            int drawX = baseX + (worldX << 3);
            if ((Display.screenWidth / 8) << 3 < drawX) {
                drawX -= mapWidth << 3;
            } else if (drawX < -8) {
                drawX += mapWidth << 3;
            }
            int worldY = GameBase.gameState.airshipPos[1];
            int drawY = baseY + (worldY << 3);
            if ((Display.screenHeight / 8) << 3 < drawY) {
                drawY -= mapHeight << 3;
            } else if (drawY < -8) {
                drawY += mapHeight << 3;
            }
            // airshipAnim 0 means the entity's own frame from airshipPos[2] is used; it starts at
            // 4.
            if (airshipAnim == 0) {
                airshipSprite.draw(graphics, GameBase.gameState.airshipPos[2], airshipTimer, drawX, drawY);
            } else {
                airshipSprite.draw(graphics, airshipAnim, airshipTimer, drawX, drawY);
            }
            // airshipTimer advances on every draw call and is passed to the sprite as its animation
            // counter.
            airshipTimer++;
        }
    }

    /**
     * Tile 4 hurts on maps 28 to 33 and on maps 39 to 43. The two ranges set different alertState
     * values, which effect mode 8 turns into the leader's palette: 1 and 2 swap, and 4 becomes 3.
     */
    private boolean checkDamageFloor() {
        if (28 <= GameBase.gameState.mapId && GameBase.gameState.mapId <= 33 && 4 == getTile(position[0], position[1])) {
            alertState = 1;
            return true;
        } else if (39 <= GameBase.gameState.mapId && GameBase.gameState.mapId <= 43 && 4 == getTile(position[0], position[1])) {
            alertState = 4;
            return true;
        } else {
            return false;
        }
    }

    private boolean hasBattleIntro() {
        // Only the four battle groups 119 to 122 inclusive open the check.
        if (scriptOp == 7 && (battleGroup == 122 || battleGroup == 121 || battleGroup == 120 || battleGroup == 119)) {
            int checkX = position[0];
            int checkY = position[1];

            if (position[2] == 0)
                checkY++;

            if (position[2] == 2)
                checkY--;

            if (position[2] == 1)
                checkX--;

            if (position[2] == 3)
                checkX++;

            // True when the cell in front holds an active kind 27 entity; tick state 3 then plays
            // runIntro before the battle.
            int objIdx = findEntityAt(checkX, checkY);
            if (objIdx != -1 && entityKind[objIdx] == 27) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads sprite 26 on the first call, then counts frameIndex. The result is true on the call
     * that takes frameIndex to 7, seven calls after loading.
     */
    private boolean runIntro() {
        boolean result = false;

        switch (introPhase) {
            case 0:
                ghostSprite = GameBase.loadSprite(26);
                frameIndex = 0;
                ghostShown = true;
                introPhase = 1;
                break;

            case 1:
                frameIndex++;
                if (6 < frameIndex) {
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * Starts effect mode 4 with sound 14 once requestMode accepts, retrying every tick while
     * another effect holds the screen, then waits until the effect ends.
     */
    private boolean runPrompt() {
        boolean result = false;

        switch (opPhase) {
            case 0:
                if (requestMode(4)) {
                    GameBase.playSound(14);
                    opPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    opPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * Same flow as runPrompt, using effect mode 5.
     */
    private boolean runPromptAlt() {
        boolean result = false;

        switch (opPhase) {
            case 0:
                if (requestMode(5)) {
                    GameBase.playSound(14);
                    opPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    opPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * Plays an effect-sprite animation and a sound at a cell, in effect mode 7, and waits until it
     * ends. The four operands are read only once the mode is accepted.
     */
    private boolean runTileEffectOp() {
        boolean result = false;

        switch (opPhase) {
            case 0:
                if (requestMode(7)) {
                    eventKind = readUnsignedByte();
                    eventSprite = readUnsignedByte();
                    eventTileX = readUnsignedByte();
                    eventTileY = readUnsignedByte();


                    // Cell 0, 0 means the player's own tile, centred by +4, and 255, 255 means 8
                    // pixels right of and 16 above it. Other cells are placed relative to the
                    // player, so 3 cells right lands 24 pixels right of centre.
                    if (eventTileX == 0 && this.eventTileY == 0) {
                        this.eventDrawX = 0 + ((Display.screenWidth - 8) >> 1) + 4;
                        this.eventDrawY = 0 + (Display.screenHeight >> 1) + 4;
                    } else if (this.eventTileX == 255 && this.eventTileY == 255) {
                        this.eventDrawX = 0 + ((Display.screenWidth - 8) >> 1) + 4 + 8;
                        this.eventDrawY = 0 + (Display.screenHeight >> 1) + 4 - 16;
                    } else {
                        int dx = this.eventTileX - this.position[0];
                        int dy = this.eventTileY - this.position[1];
                        this.eventDrawX = 0 + ((Display.screenWidth - 8) >> 1) + 4 + (dx << 3);
                        this.eventDrawY = 0 + (Display.screenHeight >> 1) + 4 + (dy << 3);
                    }

                    // With vehicle 3 the point is lifted 20 pixels.
                    if (GameBase.gameState.vehicle == 3) {
                        this.eventDrawY -= 20;
                    }

                    GameBase.playSound(eventKind);
                    opPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    opPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * Starts effect mode 6, where updateSinkEffect lowers the player out of view, and waits until
     * it ends.
     */
    private boolean runSinkOp() {
        boolean result = false;

        switch (opPhase) {
            case 0:
                if (requestMode(6)) {
                    opPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    opPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * Reads a colour and flashes the screen with it in effect mode 1, then waits until the effect
     * ends.
     */
    private boolean runFlashOp() {
        boolean result = false;

        switch (opPhase) {
            case 0:
                if (requestMode(1)) {
                    // The three bytes are read only once requestMode accepts, so a refused request
                    // leaves them unread for the next attempt.
                    int r = readUnsignedByte();
                    int g = readUnsignedByte();
                    int b = readUnsignedByte();
                    alertState = GameBase.rgb(r, g, b);
                    opPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    opPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    // an idle effect may be replaced by any mode; modes 1 and 8 only by a few
    private boolean requestMode(int newMode) {
        if (effectMode == 0) {
            effectMode = newMode;
            effectStep = 0;
            return true;
        }

        // Modes 1 and 8 can be replaced by themselves, by the wipe 2 or by the closing bars 3; any
        // other mode must finish first.
        if (effectMode == 1) {
            if (newMode == 1 || newMode == 3 || newMode == 2) {
                effectMode = newMode;
                effectStep = 0;
                return true;
            }
        }

        if (effectMode == 8) {
            if (newMode == 8 || newMode == 3 || newMode == 2) {
                effectMode = newMode;
                effectStep = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Modes 0, 1 and 8 never block the dialog sequences; every other mode blocks until updateMode
     * sets effectMode back to 0.
     */
    private boolean isBusy() {
        if (effectMode == 0) {
            return false;
        }

        if (effectMode == 1) {
            return false;
        }

        if (effectMode == 8) {
            return false;
        }

        return true;
    }

    private boolean isInMode(int mode) {
        return effectMode == mode;
    }

    // advances the active effect; effectMode returns to 0 once it has finished
    private void updateMode() {
        boolean finished = false;
        boolean done = false;

        switch (effectMode) {
            case 0:
                return;

            // Mode 1 lasts three ticks, and paintScreen fills alertState's colour only at step 1.
            case 1:
                switch (effectStep) {
                    case 0:
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        finished = true;
                        break;
                }
                break;

            // Mode 2 opens the screen. Bars of height wipeHeight cover the top and bottom, start
            // at half the screen and shrink by 8 per tick; on a 208-pixel screen that is 104, 96
            // and so on down to 0, 14 shrinking ticks.
            case 2:
                switch (effectStep) {
                    case 0:
                        GameBase.setSoftKeys(-1, -1);
                        wipeHeight = (Display.screenHeight + 1) / 2;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        wipeHeight -= 8;
                        if (wipeHeight < 0) {
                            wipeHeight = 0;
                            // Command labels are restored only when no script is running.
                            if (!hasScript()) {
                                GameBase.setSoftKeys(-1, 154);
                            }
                            finished = true;
                        }
                        break;
                }
                break;

            // Mode 3 closes the screen. Bars grow by 7 per tick until they pass half the screen,
            // then mode 2 keeps it black; on a 208-pixel screen, 15 growing ticks reach 105.
            case 3:
                switch (effectStep) {
                    case 0:
                        wipeHeight = Display.screenHeight / 2;
                        barHeight = 0;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        barHeight += 7;
                        if (barHeight > Display.screenHeight / 2) {
                            mode = 2;
                            finished = true;
                        }
                        break;
                }
                break;

            // Modes 4 and 5 play effect-sprite animations 0 and 1 over the player and hide the
            // player after 10 and 23 ticks.
            case 4:
                switch (effectStep) {
                    case 0:
                        GameBase.setSoftKeys(-1, -1);
                        effectTimer = 0;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        // playerVisible is cleared after 10 ticks whether or not the text box has
                        // triggered; the timer stops advancing once it triggers.
                        if (10 < effectTimer) {
                            playerVisible = false;
                        }
                        if (GameBase.effectSprite.isFinished(0, effectTimer)) {
                            finished = true;
                        } else {
                            effectTimer++;
                        }
                        break;
                }
                break;

            case 5:
                switch (effectStep) {
                    case 0:
                        GameBase.setSoftKeys(-1, -1);
                        effectTimer = 0;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        if (23 < effectTimer) {
                            playerVisible = false;
                        }
                        if (GameBase.effectSprite.isFinished(1, effectTimer)) {
                            finished = true;
                        } else {
                            effectTimer++;
                        }
                        break;
                }
                break;

            case 6:
                done = updateSinkEffect();
                break;

            case 7:
                switch (effectStep) {
                    case 0:
                        effectTimer = 0;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    // Mode 7 advances the counter before testing, so the first drawn frame of the
                    // event animation is 1.
                    case 2:
                        effectTimer++;
                        if (GameBase.effectSprite.isFinished(eventSprite, effectTimer)) {
                            finished = true;
                        }
                        break;
                }
                break;

            // Mode 8 swaps the leader's palette between 1 and 2, or sets 3 from 4, shows it for
            // one tick, then resets all party palettes.
            case 8:
                switch (effectStep) {
                    case 0:
                        effectStep = 1;

                        if (alertState == 1) {
                            alertState = 2;
                        } else if (alertState == 2) {
                            alertState = 1;
                        } else if (alertState == 4) {
                            alertState = 3;
                        }

                        GameBase.sprites[GameBase.gameState.units[0].spriteIndex].palette = alertState;
                        break;

                    case 1:
                        resetPartyPalettes();
                        effectStep = 2;
                        break;

                    case 2:
                        finished = true;
                        break;
                }
                break;
        }

        // Mode 6 reports completion through updateSinkEffect, the others through finished; either one
        // makes the screen idle again.
        if (finished || done) {
            effectMode = 0;
        }
    }

    /**
     * Draws the visible part of the current effect. Steps 0 and 1 of the sprite modes draw
     * nothing.
     */
    private void drawMode(Graphics graphics) {
        switch (effectMode) {
            case 2:
                switch (effectStep) {
                    case 0:
                    case 1:
                    case 2:
                        graphics.setColor(GameBase.rgb(0, 0, 0));
                        graphics.fillRect(0, 0, Display.screenWidth, wipeHeight);
                        graphics.fillRect(0, Display.screenHeight - wipeHeight, Display.screenWidth, wipeHeight);
                        break;
                }
                break;

            case 3:
                switch (effectStep) {
                    case 0:
                    case 1:
                    case 2:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Display.screenWidth, barHeight);
                        graphics.fillRect(0, Display.screenHeight - barHeight, Display.screenWidth, barHeight);
                        break;
                }
                break;

            case 4:
                switch (effectStep) {
                    case 0:
                        break;

                    case 1:
                        break;

                    case 2:
                        GameBase.effectSprite.draw(graphics, 0, effectTimer, 0 + ((Display.screenWidth - 8) >> 1) + 4, 0 + (Display.screenHeight >> 1) + 4);
                        break;
                }
                break;

            case 5:
                switch (effectStep) {
                    case 0:
                        break;

                    case 1:
                        break;

                    case 2:
                        GameBase.effectSprite.draw(graphics, 1, effectTimer, 0 + ((Display.screenWidth - 8) >> 1) + 4, 0 + (Display.screenHeight >> 1) + 4);
                        break;
                }
                break;

            case 7:
                switch (effectStep) {
                    case 0:
                        break;

                    case 1:
                        break;

                    case 2:
                        GameBase.effectSprite.draw(graphics, eventSprite, effectTimer, eventDrawX, eventDrawY);
                        break;
                }
                break;
        }
    }

    /**
     * Step 0 starts sinkOffset at 4. Step 1 lowers the player by 4 per call and hides the player
     * once the offset passes 16. Step 2 holds the calling thread for one second with Thread.sleep,
     * then reports done.
     */
    private boolean updateSinkEffect() {
        boolean finished = false;
        int step = effectStep;

        if (step == 0) {
            sinkOffset = 4;
            effectStep = 1;
        } else if (step == 1) {
            // sinkOffset goes 4, 8, 12, 16, 20, so step 1 lasts four calls before it passes 16.
            sinkOffset += 4;

            if (16 < sinkOffset) {
                effectStep = 2;
                playerVisible = false;
            }
        } else {
            if (step == 2) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                }
                finished = true;
            }
        }

        return finished;
    }

    /**
     * Drops the map screen's sprites and shared caches before the ending overlay loads in state
     * 22, including the four party sprites in slots 4 to 7.
     */
    private static void releaseSprites() {
        MapScreen.canoeSprite = null;
        MapScreen.shipSprite = null;
        MapScreen.airshipSprite = null;
        GameBase.spriteCache = null;
        GameBase.scratch = null;
        GameBase.unloadSprite(65);
        GameBase.unloadSprite(66);
        GameBase.unloadSprite(67);
        GameBase.unloadSprite(29);
        GameBase.unloadSprite(28);
        GameBase.atlas = null;
        for (int i = 0; i < 4; i++) {
            GameBase.unloadSprite(i + 4);
        }
    }

    /**
     * Makes the tile sheet images before the first map load. builtLayerCount -1 makes the next
     * loadLevel draw the sheets.
     */
    private static void createImages() {
        MapScreen.savedAtlasA = Image.createImage(128, 56);
        tileImages[0] = Image.createImage(128, 56);
        MapScreen.tileImages[1] = Image.createImage(128, 48);
        MapScreen.bannerImage = MapScreen.tileImages[0];
        MapScreen.builtLayerCount = -1;
    }

    /**
     * Loads the map screen over several calls. GameBase.stage rises by one per call and only
     * stages 0, 3, 6, 9, 12 and 15 do work, so loading takes 16 calls and returns true on the last
     * one.
     */
    private boolean runLoadStep() {
        boolean finished = false;
        switch (GameBase.stage) {
            case 0:
                battleGroup = 0;
                Display.openArchive("c", GameBase.spriteArchive);
                // Sprite slots 65 to 67 hold the three vehicles, 29 the cursor and 28 the UI
                // icons; slots 4 to 7 hold the party sprites.
                canoeSprite = GameBase.loadSprite(65, 22, 23, 0);
                shipSprite = GameBase.loadSprite(66, 24, 25, 0);
                airshipSprite = GameBase.loadSprite(67, 26, 27, 0);
                GameBase.cursor = GameBase.loadSprite(29, 16, 17, 0);
                GameBase.uiIcons = GameBase.loadSprite(28, 2, 3);
                Display.closeArchive();

                Display.openArchive("ch", GameBase.classArchive);
                for (int i = 0; i < 4; i++) {
                    System.gc();
                    short s = GameBase.gameState.units[i].classId;
                    // Party sprites use the second resource pair of each class, classId * 4 + 2
                    // and + 3, as handleInput does for spriteIndex.
                    GameBase.gameState.units[i].spriteIndex = 4 + i;
                    GameBase.loadSprite(GameBase.gameState.units[i].spriteIndex, 2 + (s << 2), 3 + (s << 2));
                }

                GameBase.pendingSprite = GameBase.sprites[GameBase.gameState.units[0].spriteIndex];
                Display.closeArchive();

                for (int i = 0; i < GameBase.flags.length; i++) {
                    GameBase.flags[i] = 0;
                }
                break;

            case 3:
                chooser = new Chooser();
                break;

            case 6:
                {
                    ghostSprite = null;
                    introPhase = 0;
                    talkTarget = -1;
                    talkPhase = 0;
                    interacting = false;
                    tryPerson = false;
                    tryItemEntry = false;
                    tryTileScript = false;
                    ghostShown = false;
                    introDone = false;
                    endingFlag = false;
                    airshipAnim = 0;
                    // airshipAnim stays 0 only when the phase is 3.
                    if (GameBase.gameState.vehicle != 3) {
                        airshipAnim = 4;
                    }
                    scriptOp = 0;
                    opPhase = 0;
                    opDone = true;
                    runNextOp = false;
                    scriptBytes = null;
                    scriptPos = 0;
                    spriteData = null;

                    Display.openArchive("cp", GameBase.patchResource);
                    byte[] data = Display.readBlock(26);
                    int pos = 0;
                    // Each block starts with a count read by decodeInt over two bytes, followed by
                    // fixed-size records.
                    int size = Display.decodeInt(data, pos);
                    pos += 2;
                    markers = new short[size][2];
                    for (int i = 0; i < size; i++) {
                        for (int j = 0; j < 2; j++) {
                            markers[i][j] = (short) (data[pos] & 0xff);
                            pos++;
                        }
                    }

                    data = Display.readBlock(27);
                    pos = 0;
                    size = Display.decodeInt(data, pos);
                    pos += 2;
                    // Region records are four unsigned bytes, which getTerrainType reads as an
                    // inclusive box: x from [0] to [2] and y from [1] to [3].
                    regions = new short[size][4];
                    for (int i = 0; i < size; i++) {
                        for (int j = 0; j < 4; j++) {
                            regions[i][j] = (short) (data[pos] & 0xff);
                            pos++;
                        }
                    }

                    data = Display.readBlock(28);
                    pos = 0;
                    size = Display.decodeInt(data, pos);
                    pos += 2;
                    itemMapIds = new byte[size];
                    itemTileX = new byte[size];
                    itemTileY = new byte[size];
                    itemIds = new short[size];
                    itemArgs = new short[size];
                    // Chest records are seven bytes: map id, x and y as signed bytes, then item id
                    // and argument as two-byte values.
                    for (int i = 0; i < size; i++) {
                        itemMapIds[i] = data[pos++];
                        itemTileX[i] = data[pos++];
                        itemTileY[i] = data[pos++];
                        itemIds[i] = (short) Display.decodeInt(data, pos);
                        itemArgs[i] = (short) Display.decodeInt(data, pos + 2);
                        pos += 4;
                    }

                    data = Display.readBlock(29);
                    pos = 0;
                    size = Display.decodeInt(data, pos);
                    pos += 2;
                    // One fill tile per map id. drawCell uses it outside a repeating map's bounds,
                    // and loadLevelData replaces zero tiles with it.
                    fillTiles = new byte[size];
                    for (int i = 0; i < size; i++) {
                        fillTiles[i] = data[pos];
                        pos++;
                    }
                    Display.closeArchive();

                    Display.openArchive("m", GameBase.mapResource);
                    Display.selectRecord(68);
                    // Record 68 of the map archive holds the global script table.
                    scriptTable = readByteTable();
                    Display.closeArchive();

                    GameBase.random.setSeed(System.currentTimeMillis());
                    break;
                }
            case 9:
                loadLevel(GameBase.gameState.mapId, true);
                break;

            case 12:
                {
                    Display.loadResource(12);
                    Display.loadResource(3);
                    Display.loadResource(4);
                    placeStartCursor();
                    setWrapping(GameBase.gameState.mapId == WORLD_MAP || GameBase.gameState.mapId == 17 || GameBase.gameState.mapId == BORDERLESS_LEVEL, GameBase.gameState.mapId == WORLD_MAP || GameBase.gameState.mapId == BORDERLESS_LEVEL);
                    GameBase.setMusic(0);
                    autoWalk = false;
                    firstEntryDone = false;
                    entryStep = 1;
                    ensureScratchImage();
                    // This sets the field read by the menus, not the local result; loading still
                    // ends at stage 15.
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
     * Resets palette on both the sprite and the linked sprite of all four slots.
     */
    private static void resetPartyPalettes() {

        GameBase.sprites[GameBase.gameState.units[0].spriteIndex].palette = -1;
        GameBase.sprites[GameBase.gameState.units[1].spriteIndex].palette = -1;
        GameBase.sprites[GameBase.gameState.units[2].spriteIndex].palette = -1;
        GameBase.sprites[GameBase.gameState.units[3].spriteIndex].palette = -1;

        GameBase.sprites[GameBase.gameState.units[0].linkIndex].palette = -1;
        GameBase.sprites[GameBase.gameState.units[1].linkIndex].palette = -1;
        GameBase.sprites[GameBase.gameState.units[2].linkIndex].palette = -1;
        GameBase.sprites[GameBase.gameState.units[3].linkIndex].palette = -1;
    }

    /**
     * Steps entryStep 1, 2, 3, then straight to 0 on the first pass (firstEntryDone false) or to 4, which
     * holds until isBusy() is false. 0 is idle. Both ways out set autoWalk.
     */
    private void runStateMachine() {
        switch(entryStep) {
            case 0:
                break;
            case 1:
                // Mode 2 keeps the screen black while the map's entry script spriteData[0] runs.
                mode = 2;
                loadScript(spriteData[0]);
                entryStep = 2;
                break;
            case 2:
                entryStep = 3;
                break;
            case 3:
                mode = 0;
                if(!firstEntryDone)
                {
                    entryStep = 0;
                    firstEntryDone = true;
                    autoWalk = true;
                    break;
                }
                // Entries after the first open with the wipe of effect mode 2 and sound 58; the
                // very first entry skips both.
                requestMode(2);
                entryStep = 4;
                GameBase.playSound(1, 58);
                break;
            case 4:
                if(!isBusy())
                {
                    entryStep = 0;
                    autoWalk = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the player on a freshly loaded map. It works out stairState, syncs the step targets
     * to position, fixes the tile and vehicle under the player, rebuilds the draw order and resets
     * the encounter threshold.
     */
    private void placeStartCursor() {
        GameState gameState;
        int seed;
        if (introDone) {
            gameState = GameBase.gameState;
            seed = randomSeed;
        } else {
            gameState = GameBase.gameState;
            int posX = position[0];
            int posY = position[1];
            // Without a saved value, stairState is 1 on tiles 13 and 14 once atlasReady, 0 on maps
            // with 0 or 1 layers, 0 for tile 31 on layer-6 maps and tile 63 on layer-4 maps, and
            // otherwise 1 for tiles 14 and up and 0 below.
            seed = atlasReady && (getTile(position[0], position[1]) == 13 || getTile(position[0], position[1]) == 14)? 1: layerCount == 0? 0: (layerCount == 1? 0: layerCount == 6 && getTile(posX, posY) == 31? 0: layerCount == 4 && getTile(posX, posY) == 63? 0: getTile(posX, posY) < 14? 0: 1);
        }
        gameState.stairState = (short) seed;
        stepTargetX = stepAnchorX = position[0];
        stepTargetY = stepAnchorY = position[1];
        // Outside the world map a tile 13 under the cursor becomes 14; loadLevel does the same
        // when fixSign is set.
        if (GameBase.gameState.mapId != WORLD_MAP && getTile(position[0], position[1]) == 13) {
            setTile(position[0], position[1], 14);
        }
        // Off the world map the vehicle always resets to 0; on it, standing on water boards
        // vehicle 1.
        if (GameBase.gameState.mapId != WORLD_MAP) {
            GameBase.gameState.vehicle = 0;
        } else {
            if (isWaterTile(position[0], position[1])) {
                boardCanoe();
            }
        }
        // One slot more than moveStates, holding -1 and then 0 upward: three moveStates give {-1, 0, 1, 2}.
        drawOrder = new byte[moveStates.length + 1];
        for(int i = 0; i < drawOrder.length; i++)
        {
            drawOrder[i] = (byte)(i - 1);
        }

        sortByWeight();
        // The threshold starts between -5 and -2, so the first few steps on a map cannot trigger
        // an encounter.
        encounterThreshold = -1 - 1 - randomInt(4);
        playerVisible = true;
    }

    /**
     * Switches the current map to level. It loads the matching resource group, points position at
     * the right GameState array, reads tiles, exits, entities and scripts, and rebuilds the tile
     * sheets when the layer settings changed.
     */
    private void loadLevel(int level, boolean fixSign) {
        // Resources 5 to 11 hold maps in groups of ten ids, and only the group for level / 10
        // stays loaded; level 23 keeps resource 7.
        for (int i = 0; i <= 6; i++) {
            if (level / 10 == i) {
                Display.loadResource(i + 5);
            } else {
                Display.unloadResource(i + 5);
            }
        }
        GameBase.gameState.mapId = (short) level;
        GameBase.entitySprites = null;
        GameBase.refreshSprites();
        // On the world map position follows the vehicle: shipPos for 2, airshipPos for 3,
        // savedPosition otherwise.
        if (level == WORLD_MAP) {
            if (GameBase.gameState.vehicle == 2) {
                position = GameBase.gameState.shipPos;
            } else if (GameBase.gameState.vehicle == 3) {
                position = GameBase.gameState.airshipPos;
            } else {
                position = GameBase.gameState.savedPosition;
            }
            walkableLimit = 55;
            if (GameBase.gameState.flags[43]) {
                walkableLimit += 6;
            }

            // The world map has no layers and no entities. The zero-length arrays make every
            // entity loop skip.
            layerCount = layerColorB = layerColorA = defaultType = 0;
            objectCount = 0;
            moveStates = new int[0];
            entityIds = new int[0];
            entityScript = new int[0];
            objectX = new int[0];
            objectY = new int[0];
            startX = new int[0];
            startY = new int[0];
            entityFacing = new int[0];
            startFacing = new int[0];
            entityKind = new int[0];
            animRates = new int[0];
            alwaysAnimate = new int[0];
            animTicks = new int[0];
            entityFrame = new int[0];
            entityColor = new int[0];
            objectVariant = new int[0];
            moveStep = new int[0];
            stepProgress = new int[0];
            nextActionTime = new long[0];
            dirX = new int[0];
            dirY = new int[0];
            objectOriginX = new int[0];
            objectOriginY = new int[0];
            objectTargetX = new int[0];
            objectTargetY = new int[0];
            cooldowns = new int[0];
            upperLayerOnly = new boolean[0];
            tileData = worldTileBuffer;
            spriteData = worldSpriteData;
            // The world map is decoded once and kept in worldTileBuffer, worldSpriteData, worldExitX, worldExitY and
            // worldExitTarget. Later visits copy it back instead of reading the resource.
            if (worldMapCached) {
                mapWidth = worldMapWidth;
                mapHeight = worldMapHeight;
                exitX = null;
                exitY = null;
                exitTarget = null;
                System.gc();
                exitX = worldExitX;
                exitY = worldExitY;
                exitTarget = worldExitTarget;
                if (GameBase.gameState.flags[34]) {
                    setTile(153, 147, 103);
                }
            } else {
                Display.openArchive("m", GameBase.mapResource);
                Display.selectRecord(0);
                // The world map does not use these five header shorts.
                Display.readShort();
                Display.readShort();
                Display.readShort();
                Display.readShort();
                Display.readShort();
                mapWidth = Display.readInt();
                // The world record is stored column by column, each column with its own length, so
                // mapHeight ends up as the last column's length.
                for (int ix = 0; ix < mapWidth; ix++) {
                    mapHeight = Display.readInt();
                    for (int iy = 0; iy < mapHeight; iy++) {
                        short s = Display.readShort();
                        // a set high bit marks a run of the same tile
                        if (s >= 0x80) {
                            int tile = s & 0x7f;
                            int c = Display.readShort();
                            setTile(ix, iy, tile);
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
                exitX = new int[size];
                exitY = new int[size];
                exitTarget = new byte[size];
                for (int i = 0; i < size; i++) {
                    exitX[i] = Display.readShort();
                    exitY[i] = Display.readShort();
                    // Targets are stored one higher than in the file, so exit scripts start at
                    // spriteData[1].
                    exitTarget[i] = (byte) (Display.readShort() + 1);
                }
                Display.readLength();
                int spriteCount = Display.readInt();
                spriteData = new byte[spriteCount][0];
                for (int i = 0; i < spriteCount; i++) {
                    spriteData[i] = Display.readBytes(Display.readInt());
                }
                Display.closeArchive();
                worldTileBuffer = tileData;

                worldMapWidth = mapWidth;
                worldMapHeight = mapHeight;
                worldExitX = exitX;
                worldExitY = exitY;
                worldExitTarget = exitTarget;
                worldSpriteData = spriteData;
                worldMapCached = true;
                // With flag 34 set, the fixed cell 153, 147 becomes tile 103 on every load, the
                // tile isPassable accepts on map 0.
                if (GameBase.gameState.flags[34]) {
                    setTile(153, 147, 103);
                }
            }
        } else {
            position = GameBase.gameState.spawnCursor;
            walkableLimit = 32;
            loadLevelData(level);
            if (atlasReady && fixSign && getTile(position[0], position[1]) == 13) {
                setTile(position[0], position[1], 14);
            }
        }
        // Maps with layerCount 0 draw from savedAtlasA and the others from bannerImage. The image
        // being replaced in tileImages[0] is parked in the other field.
        if (layerCount == 0) {
            bannerImage = tileImages[0];
            tileImages[0] = savedAtlasA;
        } else {
            if (builtLayerCount == 0) {
                savedAtlasA = tileImages[0];
            }
            tileImages[0] = bannerImage;
        }
        // The sheet is rebuilt only when the layer count or either palette changed. Record 2 *
        // layerCount holds the frames and the next record the build data.
        if (layerCount != builtLayerCount || layerColorA != lastLayerColorA || layerColorB != lastLayerColorB) {
            atlasReady = false;
            Display.openArchive("ts", GameBase.tileResource);
            Display.selectRecord(0 + 2 * layerCount);
            Sprite layer = new Sprite();
            layer.load();
            Display.selectRecord(1 + 2 * layerCount);
            layer.build();
            Display.closeArchive();
            System.gc();
            layer.palette = layerColorA;
            if (tileImages[0] == null) {
                tileImages[0] = Image.createImage(layer.frameWidth(0), layer.frameHeight(0));
            }
            layer.draw(tileImages[0].getGraphics(), 0, 0, 0, 0);
            // Only maps with more than one layer build the second sheet, and only then is
            // atlasReady set, which turns on the stair tiles.
            if (layerCount > 1) {
                layer.palette = layerColorB;
                if (tileImages[1] == null) {
                    tileImages[1] = Image.createImage(layer.frameWidth(0), layer.frameHeight(0));
                }
                layer.draw(tileImages[1].getGraphics(), 0, 0, 0, 0);
                atlasReady = true;
            }
            builtLayerCount = layerCount;
            lastLayerColorA = layerColorA;
            lastLayerColorB = layerColorB;
            System.gc();
        }
    }

    /**
     * Reads one level record: header, tile grid, exits and entities, then the map's script table.
     * It then marks chests already taken and loads the sprites of every entity kind present.
     */
    private void loadLevelData(int level) {

        // Every level except the world map shares levelTileBuffer (88 * 90 cells).
        tileData = levelTileBuffer;
        spriteData = null;
        Display.openArchive("m", GameBase.mapResource);
        Display.selectRecord(level);
        layerCount = Display.readShort();
        layerColorA = Display.readShort();
        layerColorB = Display.readShort();
        defaultType = Display.readShort();
        defaultTile = Display.readByte();
        int cols = 0;
        int rowCount = Display.readInt();
        // Most levels get 12 extra cells on each side of each axis. Level 17 keeps its width but
        // not its height, and level 62 keeps both.
        if (level != BORDERLESS_LEVEL && level != 17) {
            mapWidth = rowCount + 2 * 12;
        } else {
            mapWidth = rowCount;
        }
        for (int row = 0; row < rowCount; row++) {
            cols = Display.readInt();
            if (level == BORDERLESS_LEVEL) {
                mapHeight = cols;
            } else {
                mapHeight = cols + 2 * 12;
            }
            // The whole area is cleared on the first column, once mapHeight is known.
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
                    // Tiles are written from cell 0, 0 with row as x and col as y, so the added
                    // cells lie past the read data on both axes.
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
        if (level != BORDERLESS_LEVEL && level != 17) {
            for (int row = rowCount; row < rowCount + 2 * 12; row++) {
                mapHeight = cols + 2 * 12;
            }
        }
        // Empty cells, including the added ones, take the map's fill tile.
        for (int ix = 0; ix < mapWidth; ix++) {
            for (int iy = 0; iy < mapHeight; iy++) {
                if (getTile(ix, iy) == 0) {
                    setTile(ix, iy, fillTiles[level]);
                }
            }
        }
        // maxWeight becomes the highest stored exit target, and entity scripts are numbered after
        // it. With targets 1 to 3, an entity script 0 becomes spriteData[4].
        int count = Display.readLength();
        byte maxWeight = 0;
        exitX = new int[count];
        exitY = new int[count];
        exitTarget = new byte[count];
        for (int i = 0; i < count; i++) {

            exitX[i] = Display.readShort();
            exitY[i] = Display.readShort();

            exitTarget[i] = (byte) (Display.readShort() + 1);
            if (maxWeight < exitTarget[i]) {
                maxWeight = exitTarget[i];
            }
        }
        int length = objectCount = Display.readLength();

        entityIds = new int[objectCount];
        moveStates = new int[objectCount];
        objectX = new int[objectCount];
        objectY = new int[objectCount];
        startX = new int[objectCount];
        startY = new int[objectCount];
        entityScript = new int[objectCount];
        entityFacing = new int[objectCount];
        startFacing = new int[objectCount];
        entityKind = new int[objectCount];
        objectVariant = new int[objectCount];
        dirX = new int[objectCount];
        moveStep = new int[objectCount];
        animTicks = new int[objectCount];
        upperLayerOnly = new boolean[objectCount];
        entityFacing = new int[objectCount];
        startFacing = new int[objectCount];
        entityFrame = new int[objectCount];
        entityColor = new int[objectCount];
        animRates = new int[objectCount];
        alwaysAnimate = new int[objectCount];
        animTicks = new int[objectCount];
        stepProgress = new int[objectCount];
        dirY = new int[objectCount];
        objectVariant = new int[objectCount];
        objectOriginX = new int[objectCount];
        objectOriginY = new int[objectCount];
        objectTargetX = new int[objectCount];
        objectTargetY = new int[objectCount];
        cooldowns = new int[objectCount];
        nextActionTime = new long[objectCount];
        // Entity record: x, y, script and facing as shorts, kind as one byte, then colour, variant
        // and upper-layer flag as shorts. Every entity starts active in state 100 with its origin
        // equal to its cell.
        for (int o = 0; o < length; o++) {
            entityIds[o] = o;
            moveStates[o] = 100;
            objectOriginX[o] = (objectX[o] = Display.readShort());
            objectOriginY[o] = (objectY[o] = Display.readShort());
            startX[o] = objectX[o];
            startY[o] = objectY[o];
            entityScript[o] = Display.readShort() + maxWeight + 1;
            startFacing[o] = entityFacing[o] = Display.readShort();
            entityKind[o] = Display.readByte();
            entityColor[o] = Display.readShort();
            objectVariant[o] = Display.readShort();
            upperLayerOnly[o] = Display.readShort() != 0;
            switch (entityKind[o]) {
            // Kind 9 always wanders at speed 2, whatever the record says.
            case 9:
                objectVariant[o] = 2;
                break;

            default:
                break;
            }
            animRates[o] = 3;
            switch (entityKind[o]) {
            case 1:
            case 2:
            case 3:
            case 12:
            case 16:
            case 17:
            case 26:
                if (objectVariant[o] == 0) {
                    animRates[o] = 1;
                }
                break;

            case 4:
            case 6:
            case 11:
            case 13:
                if (objectVariant[o] == 0) {
                    animRates[o] = 2;
                }
                break;

            case 9:
            case 28:
                animRates[o] = 5;
                break;
            case 20:
                animRates[o] = 2;
                break;
            case 21:
            case 23:
            case 25:
                animRates[o] = 1;
                break;

            case 24:
                animRates[o] = 3;
                break;
            case 27:
                if (level == 18) {
                    animRates[o] = 5;
                }
                break;
            default:
                break;
            }
            alwaysAnimate[o] = 0;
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
                    alwaysAnimate[o] = 1;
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
                alwaysAnimate[o] = 1;
                break;
            default:
                break;
            }
            // randomInt(1) is always 0, so every entity starts on frame 0.
            entityFrame[o] = randomInt(1);
            // The starting counter range shrinks as animRates grow. animRates 1 draws from
            // randomInt(20), animRates 2 from randomInt(10), and all others from randomInt(5).
            switch (animRates[o]) {
            case 1:
                animTicks[o] = randomInt(4 * 5);
                break;
            case 2:
                animTicks[o] = randomInt(2 * 5);
                break;
            default:
                animTicks[o] = randomInt(5);
                break;
            }
        }

        // On levels 6 and 53, frame and counter values are copied between the first entities so
        // they animate together.
        switch (level) {
        case 6:
            entityFrame[0] = entityFrame[1];
            animTicks[0] = animTicks[1];
            break;

        case 53:
            entityFrame[0] = entityFrame[1];
            animTicks[1] = animTicks[2];
            break;
        default:
            break;
        }

        spriteData = readByteTable();
        Display.closeArchive();
        // loadLevel has already set GameBase.gameState.mapId, so this puts tile 46 at the stored x, y
        // of every trap already triggered on this level.
        for(int i = 0; i < itemMapIds.length; i++)
        {
            if(itemMapIds[i] != GameBase.gameState.mapId || !GameBase.gameState.itemTaken[i])
            {
                continue;
            }
            setTile(itemTileX[i], itemTileY[i], 46);
        }

        GameBase.entitySprites = null;
        GameBase.refreshSprites();
        Display.openArchive("np", GameBase.npResource);

        // There are 29 sprite slots, one per entity kind. Kind j loads resource j + 30 with frames
        // 2j and 2j + 1, once per kind.
        GameBase.entitySprites = new Sprite[29];

        for (int i = 0; i < entityKind.length; i++) {
            int j;
            if ((j = entityKind[i]) != -1 && GameBase.entitySprites[j] == null) {
                GameBase.entitySprites[j] = GameBase.loadSprite(j + 30, j << 1, 1 + (j << 1));
            }
        }

        Display.closeArchive();
    }

    /**
     * Reads a count and then each length-prefixed array. If reading throws, it returns that many
     * empty arrays, or none if the count itself failed.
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

    /**
     * Draws the current tick state. Most states paint a fixed screen and return, and state 2
     * outside map changes falls through to paintScreen.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 16:
            {
                // The overview draws nothing until its buffer has been built.
                if (!active) {
                    return;
                }
                if (GameBase.mapDirty) {
                    rebuildOverview();
                }
                GameBase.mapDirty = false;
                // the map buffer wraps around, so the view is drawn in up to four pieces
                int ringX = bufferRingX * cellSize;
                int ringY = bufferRingY * cellSize;
                int srcX = (bufferRingX - bufferCellX) * cellSize + originX;
                int srcY = (bufferRingY - bufferCellY) * cellSize + originY;
                // A single subtraction works only while srcX stays below twice bitmapWidth. A
                // value exactly equal to bitmapWidth is left as it is.
                if (srcX > bitmapWidth) {
                    srcX -= bitmapWidth;
                }
                if (srcY > bitmapHeight) {
                    srcY -= bitmapHeight;
                }
                // The view is split across the seam only when it starts at or past the ring offset
                // and its right edge runs beyond bitmapWidth. With bitmapWidth 200, screen width
                // 176 and srcX 40, buffer columns 40-199 fill screen x 0-159. Buffer columns 0-15
                // then fill the last 16 pixels.
                boolean wholeX = !(srcX >= ringX && srcX > bitmapWidth - Display.screenWidth);
                boolean wholeY = !(srcY >= ringY && srcY > bitmapHeight - (Display.screenHeight - 14));
                if (wholeX) {
                    if (wholeY) {
                        drawClippedImage(0, 0, Display.screenWidth, Display.screenHeight - 14, 0 - srcX, 0 - srcY, graphics);
                    } else {
                        int splitY = bitmapHeight - srcY;
                        drawClippedImage(0, 0, Display.screenWidth, splitY, 0 - srcX, 0 - srcY, graphics);
                        drawClippedImage(0, splitY, Display.screenWidth, Display.screenHeight - 14 - splitY, 0 - srcX, splitY, graphics);
                    }
                } else if (wholeY) {
                    int splitX = bitmapWidth - srcX;
                    drawClippedImage(0, 0, splitX, Display.screenHeight - 14, 0 - srcX, 0 - srcY, graphics);
                    drawClippedImage(splitX, 0, Display.screenWidth - splitX, Display.screenHeight - 14, splitX, 0 - srcY, graphics);
                } else {
                    int splitX = bitmapWidth - srcX;
                    int splitY = bitmapHeight - srcY;
                    drawClippedImage(0, 0, splitX, splitY, 0 - srcX, 0 - srcY, graphics);
                    drawClippedImage(splitX, 0, Display.screenWidth - splitX, splitY, splitX, 0 - srcY, graphics);
                    drawClippedImage(0, splitY, splitX, Display.screenHeight - 14 - splitY, 0 - srcX, splitY, graphics);
                    drawClippedImage(splitX, splitY, Display.screenWidth - splitX, Display.screenHeight - 14 - splitY, splitX, splitY, graphics);
                }
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                drawMarkers(graphics);
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 14);
                graphics.setColor(0xFFFFFF);
                if (Display.frameCount % 6 < 3) {
                    graphics.setColor(0);
                }
                int markTileX;
                int markTileY;
                switch (GameBase.gameState.vehicle) {
                    case 2:
                        markTileX = GameBase.gameState.shipPos[0];
                        markTileY = GameBase.gameState.shipPos[1];
                        break;
                    default:
                        markTileX = GameBase.gameState.savedPosition[0];
                        markTileY = GameBase.gameState.savedPosition[1];
                        break;
                }
                // Map cells turn into screen pixels through zoom in quarter pixels: at zoom 8 a
                // cell 10 tiles right of originTileX lands 20 pixels in.
                int markX = (markTileX - originTileX) * zoom >> 2;
                int markY = (markTileY - originTileY) * zoom >> 2;
                // Eight short bars form a mark around the player's cell with its centre pixel left
                // empty, blinking between white and black every three frames.
                graphics.fillRect(markX - 1, markY - 3, 1, 3);
                graphics.fillRect(markX - 1, markY + 1, 1, 3);
                graphics.fillRect(markX + 1, markY - 3, 1, 3);
                graphics.fillRect(markX + 1, markY + 1, 1, 3);
                graphics.fillRect(markX - 3, markY - 1, 3, 1);
                graphics.fillRect(markX + 1, markY - 1, 3, 1);
                graphics.fillRect(markX - 3, markY + 1, 3, 1);
                graphics.fillRect(markX + 1, markY + 1, 3, 1);
                // The ship mark, shown once flag 16 is set, and the airship mark, shown with flag
                // 26, blink the same way in their own colours.
                int vehicleX = (GameBase.gameState.shipPos[0] - originTileX) * zoom >> 2;
                int vehicleY = (GameBase.gameState.shipPos[1] - originTileY) * zoom >> 2;
                if (GameBase.gameState.flags[16]) {
                    graphics.setColor(0xFFFFFF);
                    if (Display.frameCount % 6 < 3) {
                        graphics.setColor(0xFF0000);
                    }
                    graphics.fillRect(vehicleX - 1, vehicleY - 1, 3, 3);
                }
                int targetX = (GameBase.gameState.airshipPos[0] - originTileX) * zoom >> 2;
                int targetY = (GameBase.gameState.airshipPos[1] - originTileY) * zoom >> 2;
                if (GameBase.gameState.flags[26]) {
                    graphics.setColor(0xFFFFFF);
                    if (Display.frameCount % 6 < 3) {
                        graphics.setColor(0x0000FF);
                    }
                    graphics.fillRect(targetX - 1, targetY - 1, 3, 3);
                }
                // bounce runs 0, 1, 2, 3, 4, 4, 3, 2, 1, 0 over ten frames, pulling the edge
                // arrows in and out.
                int bounce;
                if ((bounce = Display.frameCount % 10) > 4) {
                    bounce = 9 - bounce;
                }
                if (edgeFlags != 0) {
                    // An arrow is drawn on each side toward which the view can still scroll.
                    if ((edgeFlags & 2) != 0) {
                        GameBase.uiIcons.drawFrame(graphics, 23, 0 - bounce + Display.screenWidth - 5 - GameBase.uiIcons.frameWidth(16), 0 + (Display.screenHeight - 14) / 2, 0, false);
                    }
                    if ((edgeFlags & 1) != 0) {
                        GameBase.uiIcons.drawFrame(graphics, 22, bounce + 5, 0 + (Display.screenHeight - 14) / 2, 0, false);
                    }
                    if ((edgeFlags & 4) != 0) {
                        GameBase.uiIcons.drawFrame(graphics, 16, 0 + Display.screenWidth / 2, bounce + 5, 0, false);
                    }
                    if ((edgeFlags & 8) != 0) {
                        GameBase.uiIcons.drawFrame(graphics, 15, 0 + Display.screenWidth / 2, 0 - bounce + (Display.screenHeight - 14) - 5 - GameBase.uiIcons.frameWidth(15), 0, false);
                    }
                }
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                return;
            }

            case 0:
                graphics.setColor(0);
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                return;

            case 1:
                graphics.setColor(0);
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                return;

            case 11:
                paintHeader(graphics);
                graphics.setClip(boxX, boxY + 10, boxWidth, boxHeight - 20);
                {
                    // Text is anchored to the bottom of the clip area and rises as creditsScroll
                    // grows. Once it passes the top margin, whole lines are skipped. For example,
                    // 25 pixels over with a 10-pixel line height skips 2 lines and leaves the text
                    // 5 pixels above the clip.
                    int y = boxY + boxHeight - 10 - creditsScroll - 1;
                    int scrollLines = 0;
                    if (y < boxY + 10) {
                        scrollLines = (boxY + 10 - y) / GameBase.lineHeight();
                        y += scrollLines * GameBase.lineHeight();
                    }
                    Display.drawTextBlock(graphics, creditsTextId, boxX, y,
                        boxWidth, boxHeight - 20 + 2 * GameBase.lineHeight(), scrollLines, 0x01);
                }
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                // Covers the screen with stripes every 5 pixels, each stripeSize pixels thick. At
                // 5 or more the screen is solid.
                if (stripeSize > 0) {
                    for (int i = 0; i < (Display.screenHeight + 5 - 1) / 5; i++) {
                        for (int j = 0; j < stripeSize; j++) {
                            graphics.drawLine(0, i * (5) + j, Display.screenWidth,
                                i * (5) + j);
                        }
                    }
                }
                return;

            case 12:
                graphics.setColor(0xFFFFFF);
                paintLines(graphics);
                return;

            case 14:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                return;

            case 30:
                graphics.setColor(0xFFFFFF);
                paintLines(graphics);
                return;

            case 18:
            case 19:
            case 20:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                GameBase.font.drawCentered(graphics, Display.strings[GameBase.stringIndex[6]],
                           Display.screenWidth / 2,
                           Display.screenHeight / 2);
                return;

            case 21:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                return;

            case 22:
                graphics.setColor(0);
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                return;

            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                return;

            // The battle screen paints only while it is the active screen.
            case 8:
                if (activeScreen != this.state) return;
                dialog.draw(graphics);
                return;

            case 50:
                paintScreen(graphics);
                return;

            case 6:
                paintScreen(graphics);
                return;

            case 2:
                // In scriptOp 6, phases 2 and up show loading frame phase - 2. Otherwise the
                // code breaks out to paintScreen after the switch.
                if (scriptOp == 6) {
                    if (opPhase >= 2) {
                        GameBase.loadingFrame = opPhase - 2;
                        GameBase.drawLoading(graphics);
                        return;
                    }
                }
                break;

            case 5:
                chooser.draw(graphics);
                return;

            case 13:
                graphics.setColor(0);
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                return;

            case 23:
            case 24:
                GameBase.drawLoading(graphics);
                return;

            case 31:
                paintHeader(graphics);
                return;

            case 4:
                graphics.setColor(0);
                paintLines(graphics);
                return;

            case 15:
            case 51:
            default:
                return;

        }
        paintScreen(graphics);
    }

    /**
     * Paints the map screen. When another screen is active it only draws the letterbox bars, and
     * only for screen 10. Mode 2 is a black screen, mode 0 the map with entities, text box and
     * effects, and mode 1 the menu or service screen.
     */
    private void paintScreen(Graphics g) {
        if (state != activeScreen) {
            if (activeScreen == 10) {
                g.setColor(0);
                g.fillRect(0, 0, Display.screenWidth, barHeight);
                g.fillRect(0, Display.screenHeight - barHeight,
                    Display.screenWidth, barHeight);
            }
            return;
        }
        switch (mode) {
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                break;
            case 0:
            {
                drawMap(g);
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                switch (effectMode) {
                    // Mode 1 fills alertState's colour over the map on its middle step, before the
                    // sprites are drawn on top.
                    case 1:
                        switch (effectStep) {
                            case 1:
                                g.setColor(alertState);
                                g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                drawObjects(g);
                drawUnits(g);
                switch (textBoxState) {
                    case 1:
                        // While growing or shrinking, the box is centred on y 21, half of its
                        // final 42-pixel height.
                        GameBase.drawPanel(g, 0, 21 - textBoxHeight / 2, Display.screenWidth, textBoxHeight);
                        break;
                    case 2:
                        // text typed out up to charPos on the current row
                        GameBase.drawPanel(g, 0, 0, Display.screenWidth, 42);
                        // Rows already typed are drawn whole, 9 pixels apart.
                        if (rowsShown > 0) {
                            for (int row = 0; row < rowsShown; row++) {
                                GameBase.drawText(g, textPages[lineIndex][row], 3, 3 + row * 9 + 4, 6);
                            }
                        }
                        // The row being typed is cut at charPos, which must not exceed that row's
                        // length. textPages[lineIndex] needs at least rowsShown + 1 entries.
                        GameBase.drawText(g, textPages[lineIndex][rowsShown].substring(0, charPos), 3,
                                3 + rowsShown * 9 + 4, 6);
                        break;
                    case 3:
                        GameBase.drawPanel(g, 0, 0, Display.screenWidth, 42);
                        for (int row = 0; row < 4; row++) {
                            GameBase.drawText(g, textPages[lineIndex][row], 3, 3 + row * 9 + 4, 6);
                        }
                        break;
                    case 4:
                        GameBase.drawPanel(g, 0, 21 - textBoxHeight / 2, Display.screenWidth, textBoxHeight);
                        break;
                    default:
                        break;
                }
                drawMode(g);
                // moveStates.length is tested first, so moveStates[0] and entityKind[0] are read only when
                // an entry exists.
                if (moveStates.length != 0 &&
                ghostShown &&
                ghostSprite != null &&
                moveStates[0] != 0 && entityKind[0] == 27) {
                    // The ghost takes a palette by map; maps without an entry use -1.
                    switch (GameBase.gameState.mapId) {
                        case 5:
                            ghostSprite.palette = 2;
                            break;
                        case 63:
                            ghostSprite.palette = 0;
                            break;
                        case 10:
                            ghostSprite.palette = 3;
                            break;
                        case 33:
                            ghostSprite.palette = 1;
                            break;
                        default:
                            ghostSprite.palette = -1;
                            break;
                    }
                    // sx and sy are the screen position of map tile 0, 0 plus 4, computed as in
                    // drawUnits.
                    int sx = (0 + (Display.screenWidth - 8 >> 1)) -
                    (position[0] << 3) -
                    (playerStep * offsetX << 3) / 16 + 4;
                    int sy = (0 + (Display.screenHeight >> 1)) -
                    (position[1] << 3) -
                    (playerStep * offsetY << 3) / 16 + 4;
                    // Frames 0 to 3 play the ghost's animation, after which it holds frame 4.
                    if (frameIndex < 4) {
                        ghostSprite.
                        draw(g, 3, frameIndex, sx +
                            (objectX[0] << 3), sy +
                            (objectY[0] << 3));
                    } else {
                        ghostSprite.
                        draw(g, 3, 4, sx + (objectX[0] << 3),
                            sy + (objectY[0] << 3));
                    }
                    ghostSprite.palette = -1;
                }
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                g.setColor(0);
                return;
            }
            case 1:
                if (scriptOp == 8) {
                    paintState(g);
                    return;
                }
                paintFrame(g, serviceState);
                break;
            default:
                break;
        }
    }

    /**
     * The vehicles and the marked cell: the boat, the highlighted cell and the airship.
     */
    private void drawObjects(Graphics g) {
        drawShip(g);
        drawHighlight(g);
        drawAirship(g);
    }

    /**
     * The people and the party, nearest last.
     */
    private void drawUnits(Graphics g) {
        // Sorting must come before the loop, because drawOrder gives the draw order for
        // entities and the player alike.
        sortByWeight();
        for (int ti = 0; ti < drawOrder.length; ti++) {
            if (-1 < drawOrder[ti]) {
                byte index = drawOrder[ti];
                // This is the screen position of tile (0,0): the screen centre minus the
                // camera's pixel position. The camera is position times 8, adjusted by the
                // part of a step already taken (playerStep * offset * 8 / 16). With playerStep 8
                // and offset 1 that adjustment is 4 pixels.
                int charX = 0 + (Display.screenWidth - 8 >> 1) -
                ((position[0] << 3) - (playerStep * offsetX << 3) / 16);
                int charY = 0 + (Display.screenHeight >> 1) -
                ((position[1] << 3) - (playerStep * offsetY << 3) / 16);
                // decLimit is the animation row passed to draw: the facing for most kinds, row 0
                // or 2 for kind 19, and for kind 14 row 4 until flag 36 is set.
                int decLimit = 0;
                int visible;
                // An entity whose moveStates entry is zero is never drawn.
                if (moveStates[index] == 0) {
                    visible = 0;
                } else {
                    // visible tile range around the camera
                    int minX = ((position[0] << 3) - (Display.screenWidth - 8 >> 1)) / 8 - 1;
                    int maxX = ((position[0] << 3) + (Display.screenWidth - (Display.screenWidth - 8 >> 1))) / 8 + 1;
                    int minY = ((position[1] << 3) - (Display.screenHeight >> 1)) / 8 - 1;
                    int maxY = ((position[1] << 3) + (Display.screenHeight - (Display.screenHeight >> 1))) / 8 + 1;
                    // An entity is hidden when its kind is negative or when it lies
                    // outside the range, which has a one-tile margin on each side. On
                    // layer 1 only entities with upperLayerOnly set appear, and on layer 0
                    // only those without. Other layers show both.
                    visible = entityKind[index] < 0 ? 0
                            : objectX[index] >= minX && maxX >= objectX[index]
                            ? objectY[index] >= minY && maxY >= objectY[index]
                            ? GameBase.gameState.stairState == 1 && !upperLayerOnly[index] ? 0
                            : GameBase.gameState.stairState == 0 && upperLayerOnly[index] ? 0 : 1
                            : 0 : 0;
                }
                if (visible != 0) {
                    switch (entityKind[index]) {
                        case 14:
                            if (GameBase.gameState.flags[36]) {
                                decLimit = entityFacing[index];
                            } else {
                                decLimit = 4;
                            }
                            break;
                        case 19:
                            switch (entityFacing[index]) {
                                case 1:
                                    decLimit = 2;
                                    break;
                                default:
                                    decLimit = 0;
                                    break;
                            }
                            break;
                        default:
                            switch (entityFacing[index]) {
                                case 0:
                                    decLimit = 0;
                                    break;
                                case 1:
                                    decLimit = 1;
                                    break;
                                case 2:
                                    decLimit = 2;
                                    break;
                                case 3:
                                    decLimit = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    // A stepping entity is shifted along its direction by stepProgress sixteenths
                    // of a tile, so progress 8 moves it 4 pixels.
                    int offX = (dirX[index]
                         * stepProgress[index] << 3) / 16;
                    int offY = (dirY[index]
                           * stepProgress[index] << 3) / 16;
                    // The kind's sprite is shared, so the palette is set just for this draw and
                    // reset to -1 afterwards.
                    GameBase.entitySprites[entityKind[index]].palette = entityColor[index];
                    GameBase.entitySprites[entityKind[index]].
                    draw(g, decLimit, entityFrame[index], charX + (objectX[index] << 3) + offX, charY + (objectY[index] << 3) + offY -
                      3);
                    GameBase.entitySprites[entityKind[index]].palette = -1;
                }
            } else {
                if (isTransitioning()) {
                    paintOverlay(g);
                } else if (isInMode(6)) {
                    // The player is clipped to its 8x8 tile and lowered by sinkOffset, so
                    // the sprite sinks out of view as sinkOffset grows.
                    g.setClip(0 + (Display.screenWidth - 8 >> 1), 0 + (Display.screenHeight >> 1), 8, 8);
                    // Frame 0 is used for the first half of a step and frame 1 for the second:
                    // playerStep 8 gives 16 / 16 = 1.
                    int frame = (playerStep << 1) / 16;
                    GameBase.sprites[GameBase.gameState.units[0].spriteIndex]
                            .draw(g, position[2], frame, 0 + (Display.screenWidth - 8 >> 1),
                            0 + (Display.screenHeight >> 1) + sinkOffset);
                    g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                } else if (playerVisible && GameBase.gameState.vehicle < 2) {
                    // On map 0, the bottom 2 pixels of the player are clipped away in one
                    // case. That is when the player's tile value is 15-20 and the tile at
                    // (stepTargetX, stepTargetY) is 15-23.
                    if (GameBase.gameState.mapId == WORLD_MAP
                            && getTile(GameBase.gameState.savedPosition[0], GameBase.gameState.savedPosition[1]) >= 15
                            && getTile(GameBase.gameState.savedPosition[0], GameBase.gameState.savedPosition[1]) <= 20
                            && getTile(stepTargetX, stepTargetY) >= 15
                            && getTile(stepTargetX, stepTargetY) <= 23) {
                        g.setClip(0 + (Display.screenWidth - 8 >> 1), 0 + (Display.screenHeight >> 1) - 3, 8, 6);
                    }
                    // Vehicle 1 uses the canoe sprite, with the facing plus 4 while moving.
                    // Standing still holds frame 1 instead of animating.
                    if (GameBase.gameState.vehicle == 1) {
                        int dir = position[2];
                        if (playerStep != 0) {
                            dir += 4;
                        }
                        if (isStandingStill()) {
                            canoeSprite.draw(g, dir, 1, 0 + (Display.screenWidth - 8 >> 1),
                                    0 + (Display.screenHeight >> 1) - 3);
                        } else {
                            canoeSprite.draw(g, dir, Display.frameCount, 0 + (Display.screenWidth - 8 >> 1),
                                    0 + (Display.screenHeight >> 1) - 3);
                        }
                    } else {
                        int frame = (playerStep << 1) / 16;
                        GameBase.sprites[GameBase.gameState.units[0].spriteIndex]
                                .draw(g, position[2], frame, 0 + (Display.screenWidth - 8 >> 1),
                                0 + (Display.screenHeight >> 1) - 3);
                    }
                    g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                }
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            }
        }
    }

    /**
     * True while the party neither steps nor is held to step by a direction key.
     */
    private boolean isStandingStill() {
        return playerStep == 0 && !Display.isKeyHeld(131076L | 262400L | 32784L | 65600L);
    }

    /**
     * Fills the screen with fillColor, draws the ending sprite at the box's bottom-right, and
     * covers a 10-pixel band at the top and bottom of the box.
     */
    private void paintHeader(Graphics g) {
        g.setColor(fillColor);
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        endingSprite.drawFrame(g, 0, boxX + boxWidth - endingSprite.frameWidth(
                        0),
                    boxY + boxHeight - endingSprite.frameHeight(
                        0));
        g.fillRect(boxX, boxY, boxWidth, 10);
        g.fillRect(boxX, boxY + boxHeight - 10, boxWidth, 10);
    }

    /**
     * Draws one line per 5-pixel band, shifted down by stripeSize. The <= bound adds a band so the
     * shifted pattern still reaches the bottom edge. The caller sets the colour.
     */
    private void paintLines(Graphics g) {
        for (int i = 0; i <= (Display.screenHeight + 5 - 1) / 5; i++)
            g.drawLine(0, i * (5) + stripeSize, Display.screenWidth,
                i * (5) + stripeSize);
    }

    /**
     * Returns from a menu to the map. It resets the subsystem and the menu phase, faces 0,
     * switches to map mode with a full repaint, and opens the screen with the wipe.
     */
    private void reset() {
        GameBase.resetSubsystem(0);
        requestedPhase = 0;
        position[2] = 0;
        facing = 0;
        mode = 0;
        redrawAll = true;
        activeScreen = 2;
        requestMode(2);
        GameBase.setSoftKeys(-1, 154);
        System.gc();
    }

    /**
     * Runs one tick of a shop menu (script op 8) and returns true when the player leaves. Phases 0
     * to 5 buy and sell items, and phases 6 to 8 buy spells.
     */
    private boolean runMenuState() {
        boolean exit = false;
        // partyAnimFrame cycles from 0 to 99 and drives the party sprites' animation.
        partyAnimFrame++;
        if (partyAnimFrame >= 100) {
            partyAnimFrame = 0;
        }
        if (actionPanel == null) {
            createDialogs();
        }
        // A phase requested through requestedPhase takes effect here on the next call. The repaint
        // and updateStage therefore run before the new phase reads any input.
        if (requestedPhase != opPhase) {
            repaintNeeded = true;
            opPhase = requestedPhase;
            updateStage();
        }
        // While finished is set, the menu music is restarted every tenth frame if it stopped.
        if (finished && (Display.frameCount % 10) == 0 && opPhase != 0 && !isSoundPlaying(0, 7)) {
            playSound(0, 7);
        }
        // While pauseTicks counts down, input is ignored and only the counters below run.
        if (pauseTicks == 0) {
            int itemIndex;
            switch (opPhase) {
                case 0: {
                    Display.setKeyRepeat(5);
                    stopSound(0);
                    setSoftKeys(149, 91);
                    // These two bytes choose the list shown, shopItems[serviceKind][index].
                    serviceKind = readByte();
                    index = readByte();
                    waitTicks = 0;
                    shownTextId = 0;
                    defaultTextId = 0;
                    mode = 1;
                    updateSlotStates(0);
                    facing = 0;
                    // Kinds 0, 1, 2 and 5 open the buy-and-sell action list; other kinds open the
                    // spell list in phase 6 with message 16. Kind 5 switches to list 1 once flag
                    // 10 is set.
                    if (serviceKind <= 2 || serviceKind == 5) {
                        requestedPhase = 1;
                        if (serviceKind == 5 && GameBase.gameState.flags[10]) {
                            index = 1;
                        }
                    } else {
                        defaultTextId = 16;
                        requestedPhase = 6;
                    }
                    openDialog();
                    break;
                }
                case 1: {
                    int choice = actionPanel.update();
                    switch (choice) {
                        // -1 means no choice this tick and -2 means back; other values are the
                        // chosen entry.
                        case -1: {
                            if (!actionPanel.changed) break;
                            repaintNeeded = true;
                            break;
                        }
                        case -2: {
                            playSound(1, 8);
                            exit = true;
                            reset();
                            break;
                        }
                        default: {
                            playSound(1, 1);
                            if (choice == 0) {
                                if (serviceKind == 1) {
                                    // Weapon ids index weaponData at id - 7 and armour ids index
                                    // armorData at id - 48, as in drawComparison. The mask found
                                    // there picks which slots get pose 41.
                                    updateSlotStates(armorData[shopItems[serviceKind][index][detailPanel.selection] - 48][0]);
                                } else if (serviceKind == 0) {
                                    updateSlotStates(weaponData[shopItems[serviceKind][index][detailPanel.selection] - 7][2]);
                                }
                                requestedPhase = 2;
                                defaultTextId = 2;
                                break;
                            }
                            if (choice == 1) {
                                requestedPhase = 4;
                                defaultTextId = 6;
                                break;
                            }
                            // The third option, or any other, leaves the menu.
                            exit = true;
                            reset();
                        }
                    }
                    break;
                }
                case 2: {
                    // Input waits while a message is held by waitTicks.
                    if (waitTicks <= 0) {
                        // carriedCount is the carried count of the highlighted item, or 0 when it
                        // is not in the inventory. It is refreshed every frame and again when the
                        // highlight moves.
                        itemIndex = GameBase.findItem(shopItems[serviceKind][index][detailPanel.selection]);
                        if (itemIndex == -1) {
                            carriedCount = 0;
                        } else {
                            carriedCount = GameBase.gameState.inventory[itemIndex][1];
                        }
                        switch (detailPanel.update()) {
                            case -1: {
                                if (!detailPanel.changed) break;
                                repaintNeeded = true;
                                if (serviceKind == 1) {
                                    updateSlotStates(armorData[shopItems[serviceKind][index][detailPanel.selection] - 48][0]);
                                } else if (serviceKind == 0) {
                                    updateSlotStates(weaponData[shopItems[serviceKind][index][detailPanel.selection] - 7][2]);
                                }
                                itemIndex = GameBase.findItem(shopItems[serviceKind][index][detailPanel.selection]);
                                if (itemIndex == -1) {
                                    carriedCount = 0;
                                    break;
                                }
                                carriedCount = GameBase.gameState.inventory[itemIndex][1];
                                break;
                            }
                            case -2: {
                                setSoftKeys(149, 150);
                                playSound(1, 8);
                                shownTextId = 1;
                                updateSlotStates(0);
                                requestedPhase = 1;
                                break;
                            }
                            default: {
                                itemChosen = true;
                                // the carried amount of one item is capped at 99
                                if (carriedCount + GameBase.countEquipped(shopItems[serviceKind][index][detailPanel.selection]) == 99) {
                                    playSound(1, 2);
                                    pauseTicks = 20;
                                    shownTextId = 3;
                                    defaultTextId = 2;
                                    waitTicks = 20;
                                    break;
                                }
                                // Buying is also refused when the price exceeds the money.
                                if (itemData[shopItems[serviceKind][index][detailPanel.selection]][0] > GameBase.gameState.money) {
                                    playSound(1, 2);
                                    pauseTicks = 20;
                                    shownTextId = 4;
                                    defaultTextId = 2;
                                    waitTicks = 20;
                                    break;
                                }
                                playSound(1, 1);
                                tradeCount = 1;
                                defaultTextId = 5;
                                requestedPhase = 3;
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    shownTextId = 5;
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 8);
                        requestedPhase = 2;
                        defaultTextId = 2;
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        playSound(1, 10);
                        // Item ids from 89 up also set flag 10 and switch to list 1, which kind 5
                        // shows from then on.
                        if (shopItems[serviceKind][index][detailPanel.selection] < 89) {
                            GameBase.addItem(shopItems[serviceKind][index][detailPanel.selection], tradeCount);
                            GameBase.gameState.money -= tradeCount * itemData[shopItems[serviceKind][index][detailPanel.selection]][0];
                        } else {
                            GameBase.gameState.money -= tradeCount * itemData[shopItems[serviceKind][index][detailPanel.selection]][0];
                            GameBase.addItem(shopItems[serviceKind][index][detailPanel.selection], tradeCount);
                            GameBase.gameState.flags[10] = true;
                            index = 1;
                        }
                        pauseTicks = 20;
                        shownTextId = 8;
                        defaultTextId = 1;
                        setSoftKeys(-2, -2);
                        waitTicks = 20;
                        requestedPhase = 2;
                        break;
                    }
                    // itemIndex is reused to remember the count before the keys change it, so a
                    // change can play a sound.
                    itemIndex = tradeCount;
                    // For serviceKind 5 the quantity stays at 1 until flags[10] is set. The four key
                    // masks step it by -10, +10, +1 and -1.
                    if (serviceKind != 5 || GameBase.gameState.flags[10]) {
                        if (Display.isKeyPressed(262400L)) {
                            tradeCount -= 10;
                        } else if (Display.isKeyPressed(131076L)) {
                            tradeCount += 10;
                        } else if (Display.isKeyPressed(65600L)) {
                            ++tradeCount;
                        } else if (Display.isKeyPressed(32784L)) {
                            --tradeCount;
                        }
                    }
                    if (tradeCount <= 0) {
                        tradeCount = 1;
                    }
                    // The count is capped so carried plus equipped plus bought stays at most 99:
                    // with 95 carried and 2 equipped, 5 becomes 2.
                    if (tradeCount + carriedCount + GameBase.countEquipped(shopItems[serviceKind][index][detailPanel.selection]) > 99) {
                        tradeCount = 99 - (carriedCount + GameBase.countEquipped(shopItems[serviceKind][index][detailPanel.selection]));
                    }
                    // This amounts to capping the quantity at money / price. If tradeCount + 1 is
                    // unaffordable, tradeCount becomes the largest affordable count. With price 10 and
                    // money 35, a quantity of 5 becomes 3, and 3 stays 3 because 4 * 10 > 35
                    // resets it to 35 / 10 = 3. A quantity of 2 is left alone.
                    if ((tradeCount + 1) * itemData[shopItems[serviceKind][index][detailPanel.selection]][0] > GameBase.gameState.money) {
                        tradeCount = GameBase.gameState.money / itemData[shopItems[serviceKind][index][detailPanel.selection]][0];
                    }
                    if (itemIndex == tradeCount) break;
                    playSound(1, 0);
                    repaintNeeded = true;
                    break;
                }
                case 4: {
                    if (waitTicks <= 0) {
                        switch (listPanel.update()) {
                            case -1: {
                                break;
                            }
                            case -2: {
                                playSound(1, 8);
                                defaultTextId = 1;
                                requestedPhase = 1;
                                break;
                            }
                            default: {
                                // An empty inventory slot cannot be sold.
                                if (GameBase.gameState.inventory[listPanel.selection][1] == 0) {
                                    playSound(1, 2);
                                    break;
                                }
                                playSound(1, 1);
                                tradeCount = 1;
                                defaultTextId = 7;
                                requestedPhase = 5;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    itemIndex = tradeCount;
                    shownTextId = 7;
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 8);
                        defaultTextId = 6;
                        requestedPhase = 4;
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        playSound(1, 10);
                        pauseTicks = 20;
                        shownTextId = 8;
                        defaultTextId = 6;
                        // Money is credited before removeItem runs. With integer halving, an item
                        // priced 15 pays 7 each.
                        waitTicks = 20;
                        // items sell for half their price
                        GameBase.gameState.money += tradeCount * (itemData[GameBase.gameState.inventory[listPanel.selection][0]][0] / 2);
                        GameBase.removeItem(GameBase.gameState.inventory[listPanel.selection][0], tradeCount);
                        if (GameBase.gameState.money > 999999) {
                            GameBase.gameState.money = 999999;
                        }
                        requestedPhase = 4;
                        break;
                    }
                    if (Display.isKeyPressed(262400L)) {
                        tradeCount -= 10;
                    } else if (Display.isKeyPressed(131076L)) {
                        tradeCount += 10;
                    } else if (Display.isKeyPressed(65600L)) {
                        ++tradeCount;
                    } else if (Display.isKeyPressed(32784L)) {
                        --tradeCount;
                    }
                    if (tradeCount <= 0) {
                        tradeCount = 1;
                    }
                    // The count cannot exceed what is carried.
                    if (tradeCount > GameBase.gameState.inventory[listPanel.selection][1]) {
                        tradeCount = GameBase.gameState.inventory[listPanel.selection][1];
                    }
                    if (itemIndex == tradeCount) break;
                    playSound(1, 0);
                    break;
                }
                case 6: {
                    updateSlotStates(0);
                    switch (actionPanel.update()) {
                        case -1: {
                            if (!actionPanel.changed) break;
                            repaintNeeded = true;
                            break;
                        }
                        case -2: {
                            playSound(1, 8);
                            exit = true;
                            reset();
                            break;
                        }
                        default: {
                            playSound(1, 1);
                            if (actionPanel.selection == 0) {
                                defaultTextId = 19;
                                // spellData[id][9] is the spell's class mask and spellData[id][10]
                                // its price.
                                updateSlotStates(spellData[shopItems[serviceKind][index][0]][9]);
                                requestedPhase = 7;
                                break;
                            }
                            if (actionPanel.selection != 1) break;
                            exit = true;
                            reset();
                        }
                    }
                    break;
                }
                case 7: {
                    switch (detailPanel.update()) {
                        case -1: {
                            if (!detailPanel.changed) break;
                            repaintNeeded = true;
                            updateSlotStates(spellData[shopItems[serviceKind][index][detailPanel.selection]][9]);
                            break;
                        }
                        case -2: {
                            playSound(1, 8);
                            defaultTextId = 9;
                            requestedPhase = 6;
                            break;
                        }
                        default: {
                            if (spellData[shopItems[serviceKind][index][detailPanel.selection]][10] > GameBase.gameState.money) {
                                pauseTicks = 10;
                                shownTextId = 10;
                                defaultTextId = 9;
                                waitTicks = 10;
                                playSound(1, 2);
                                break;
                            }
                            playSound(1, 1);
                            defaultTextId = 11;
                            GameBase.unitCursor = 0;
                            requestedPhase = 8;
                        }
                    }
                    break;
                }
                case 8: {
                    shownTextId = 11;
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 8);
                        updateSlotStates(spellData[shopItems[serviceKind][index][detailPanel.selection]][9]);
                        defaultTextId = 9;
                        requestedPhase = 7;
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        // Whatever learnSpell returns, the flow goes back to the spell list;
                        // learnSpell has already set the message.
                        if (learnSpell(shopItems[serviceKind][index][detailPanel.selection], GameBase.unitCursor)) {
                            playSound(1, 10);
                        } else {
                            playSound(1, 2);
                        }
                        requestedPhase = 7;
                        break;
                    }
                    // The masks 131076L and 32784L move the unit cursor back and 262400L and
                    // 65600L move it forward, wrapping within 0 to 3.
                    if (!Display.isKeyPressed(131076L) && !Display.isKeyPressed(32784L)) {
                        if (Display.isKeyPressed(262400L) || Display.isKeyPressed(65600L)) {
                            playSound(1, 0);
                            if (++GameBase.unitCursor > 3) {
                                GameBase.unitCursor = 0;
                            }
                        }
                        break;
                    }
                    playSound(1, 0);
                    if (--GameBase.unitCursor >= 0) break;
                    GameBase.unitCursor = 3;
                    break;
                }
            }
        } else {
            --pauseTicks;
        }
        if (exit) {
            playSound(0, pendingSound);
        }
        // shownTextId keeps a one-off message id for waitTicks calls, then falls back to defaultTextId
        // on every call.
        if (waitTicks <= 0) {
            shownTextId = defaultTextId;
        } else {
            --waitTicks;
        }
        // Soft keys follow the phase: none while paused, 149 and 91 in the action lists, 149 and
        // 150 elsewhere.
        if (pauseTicks > 0) {
            setSoftKeys(-2, -2);
        } else if (opPhase == 0 || opPhase == 1 || opPhase == 6) {
            setSoftKeys(149, 91);
        } else if (opPhase != 0) {
            setSoftKeys(149, 150);
        }
        return exit;
    }

    /**
     * Runs an inn or chapel service (script op 9). Phase 0 reads kind and cost index, and phase 1
     * steps runSubState until it returns 12.
     */
    private boolean runStageState() {
        switch (opPhase) {
            case 0: {
                Display.setKeyRepeat(5);
                serviceState = 0;
                serviceKind = readByte();
                index = readByte();
                repaintNeeded = true;
                opPhase = 1;
                waitTicks = 0;
                shownTextId = 0;
                defaultTextId = 0;
                break;
            }
            case 1: {
                serviceState = runSubState(serviceState, serviceKind, index);
                if (serviceState != 12) break;
                return true;
            }
        }
        return false;
    }

    /**
     * Teaches spell itemIndex to unit unitIndex and charges its price. Each outcome sets a message
     * id in shownTextId for 10 frames, then falls back to defaultTextId 9.
     */
    private boolean learnSpell(int itemIndex, int unitIndex) {
        // Spells are grouped by level in fours within blocks of 32 ids: ids 1 to 4 are level 0, 5
        // to 8 level 1, and id 33 is level 0 again. Each level has three slots.
        int level = (itemIndex - 1) % 32 / 4;
        // Refused with message 14 when spellData[itemIndex][9] shares no bit with the unit's
        // classMask().
        if ((spellData[itemIndex][9] & GameBase.gameState.units[unitIndex].classMask()) == 0) {
            pauseTicks = 10;
            shownTextId = 14;
            defaultTextId = 9;
            waitTicks = 10;
            return false;
        }
        // A spell already in one of the slots is refused with message 15.
        for (int i = 0; i < 3; ++i) {
            if (GameBase.gameState.units[unitIndex].spells[level][i] != itemIndex) continue;
            pauseTicks = 10;
            shownTextId = 15;
            defaultTextId = 9;
            waitTicks = 10;
            return false;
        }
        // The spell goes into the first empty slot and the price is paid; with no empty slot,
        // message 13 is shown.
        for (int i = 0; i < 3; ++i) {
            if (GameBase.gameState.units[unitIndex].spells[level][i] != 0) continue;
            GameBase.gameState.units[unitIndex].spells[level][i] = (byte)itemIndex;
            GameBase.gameState.money -= spellData[itemIndex][10];
            pauseTicks = 10;
            shownTextId = 12;
            defaultTextId = 9;
            waitTicks = 10;
            return true;
        }
        pauseTicks = 10;
        shownTextId = 13;
        defaultTextId = 9;
        waitTicks = 10;
        return false;
    }

    // returns the next state; 12 means the menu has been closed
    private int runSubState(int state, int serviceKind, int costIndex) {
        // Restarts the menu music every tenth frame in the list states, unless sound 7 or 19 is
        // already playing.
        if (finished && (state == 1 || state == 2 || state == 10 || state == 11) && (Display.frameCount % 10) == 0 && !GameBase.isSoundPlaying(0, 7) && !GameBase.isSoundPlaying(0, 19)) {
            GameBase.playSound(0, 7);
        }
        if (pauseTicks == 0) {
            switch (state) {
                // State 0 sets up the screen once and picks the flow by kind.
                case 0: {
                    stopSound(0);
                    mode = 1;
                    updateSlotStates(0);
                    facing = 0;
                    if (actionPanel == null) {
                        createDialogs();
                    }
                    // serviceKind 0 asks one yes/no question and then pays in state 2. Other types
                    // list the units from fallenSlotIndices in state 10.
                    if (serviceKind == 0) {
                        setSoftKeys(149, 91);
                        state = 1;
                        waitTicks = 0;
                        defaultTextId = 16;
                        actionPanel.labels = new byte[][]{Display.loadText(90), Display.loadText(91)};
                    } else {
                        GameBase.prepareList(10);
                        selectedSlots = fallenSlotIndices();
                        state = 10;
                        if (selectedSlots != null) {
                            setSoftKeys(149, 91);
                            defaultTextId = 21;
                        } else {
                            setSoftKeys(-1, 91);
                            defaultTextId = 20;
                        }
                        actionPanel.labels = new byte[][]{Display.loadText(38), Display.loadText(39)};
                    }
                    refreshDialogs();
                    actionPanel.selection = 0;
                    actionPanel.scroll = 0;
                    actionPanel.setActive(true);
                    actionPanel.enabled = true;
                    break;
                }
                case 1: {
                    actionPanel.update();
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 8);
                        state = 12;
                        reset();
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        if (actionPanel.selection == 0) {
                            // The fee is only checked here. The money is taken later: in state 2
                            // for serviceKind 0, or in state 11 when a unit is revived.
                            if (GameBase.gameState.money >= serviceCosts[costIndex][serviceKind]) {
                                frameInset = 0;
                                if (serviceKind == 0) {
                                    playSound(1, 1);
                                    defaultTextId = 17;
                                    actionPanel.labels[0] = Display.loadText(38);
                                    actionPanel.labels[1] = Display.loadText(39);
                                    setSoftKeys(149, 150);
                                    return 2;
                                }
                                setSoftKeys(-2, -2);
                                defaultTextId = 22;
                                // The revive effect in state 11 is timed by
                                // BattleScreen.actionTimer, restarted here.
                                BattleScreen.actionTimer = 0;
                                state = 11;
                            } else {
                                playSound(1, 2);
                                shownTextId = 10;
                                waitTicks = 10;
                                if (serviceKind == 0) {
                                    defaultTextId = 16;
                                } else {
                                    defaultTextId = 17;
                                }
                            }
                        } else {
                            playSound(1, 1);
                            state = 12;
                            reset();
                        }
                    }
                    break;
                }
                case 2: {
                    actionPanel.update();
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 8);
                        defaultTextId = 16;
                        state = 1;
                        setSoftKeys(149, 91);
                        actionPanel.labels[0] = Display.loadText(90);
                        actionPanel.labels[1] = Display.loadText(91);
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        playSound(1, 1);
                        if (actionPanel.selection == 0) {
                            if (GameBase.gameState.money >= serviceCosts[costIndex][serviceKind]) {
                                repaintNeeded = true;
                                defaultTextId = 18;
                                // serviceKind 0 pays here, recovers the units, then goes through
                                // states 8 and 9 into the save-slot menu.
                                GameBase.gameState.money -= serviceCosts[costIndex][serviceKind];
                                recoverUnits(0);
                                setSoftKeys(-1, -1);
                                state = 8;
                            } else {
                                shownTextId = 10;
                                waitTicks = 10;
                                defaultTextId = 16;
                            }
                        } else {
                            setSoftKeys(149, 91);
                            defaultTextId = 16;
                            actionPanel.labels[0] = Display.loadText(90);
                            actionPanel.labels[1] = Display.loadText(91);
                            state = 1;
                        }
                    }
                    break;
                }
                // States 3 to 7 and 20 form the save menu: 3 builds the slot list, 4 picks a slot,
                // 5 builds the confirm menu, 6 confirms, 20 saves and 7 waits for a key.
                case 3: {
                    setSoftKeys(149, 150);
                    GameBase.menuCursor = savedIndex;
                    GameBase.beginMenu();
                    GameBase.menuShowsCurrent = false;
                    GameBase.menuCompact = false;
                    for (int i = 0; i < 3; ++i) {
                        GameBase.addSlotEntry(GameBase.saveSlots[i], i + 1, i != 0);
                    }
                    GameBase.setMenuTitle(Display.loadText(83));
                    GameBase.addMenuItem(Display.loadText(84), false);
                    GameBase.endMenu();
                    GameBase.openMenu(GameBase.menuCursor);
                    state = 4;
                    break;
                }
                case 4: {
                    switch (GameBase.updateMenu()) {
                        case -1: {
                            GameBase.menuCursor = GameBase.highlightedItem();
                            break;
                        }
                        case -2: {
                            playSound(1, 8);
                            GameBase.saveSlots = null;
                            state = 12;
                            reset();
                            break;
                        }
                        default: {
                            savedIndex = GameBase.menuCursor;
                            playSound(1, 1);
                            state = 5;
                        }
                    }
                    break;
                }
                case 5: {
                    GameBase.prepareSave(GameBase.gameState);
                    GameBase.beginMenu();
                    GameBase.menuShowsCurrent = true;
                    GameBase.menuCompact = false;
                    GameBase.addSlotEntry(GameBase.gameState, -1, false);
                    GameBase.setMenuTitle(Display.loadText(83));
                    // The first item reads text 85 followed by the slot number, counted from 1.
                    GameBase.addMenuItem(Display.encode(new StringBuffer().append(GameBase.getText(85)).append(" ").append(1 + savedIndex).toString()), false);
                    GameBase.addMenuItem(Display.loadText(86), true);
                    // A third item is added only when the chosen slot's first unit has a nonzero
                    // level.
                    if (GameBase.saveSlots[savedIndex].units[0].level != 0) {
                        GameBase.addMenuItem(Display.loadText(87), true);
                    }
                    GameBase.endMenu();
                    GameBase.openMenu(0);
                    GameBase.menuCursor = 1;
                    menuDialog.selection = 1;
                    state = 6;
                    break;
                }
                case 6: {
                    switch (GameBase.menuDialog.update()) {
                        case -1: {
                            break;
                        }
                        case -2: {
                            playSound(1, 8);
                            state = 3;
                            break;
                        }
                        default: {
                            GameBase.menuCursor = GameBase.menuDialog.selection;
                            // Only the first item saves; the others go back to the slot list.
                            if (GameBase.menuCursor != 0) {
                                playSound(1, 8);
                                state = 3;
                                break;
                            }
                            playSound(1, 1);
                            state = 20;
                            setSoftKeys(-2, -2);
                        }
                    }
                    break;
                }
                case 7: {
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 1);
                        state = 3;
                    }
                    break;
                }
                case 10: {
                    if (selectedSlots != null) {
                        defaultTextId = 21;
                        if (Display.isKeyPressed(0x2000L)) {
                            playSound(1, 8);
                            state = 12;
                            reset();
                            break;
                        }
                        if (Display.isKeyPressed(0x5020L)) {
                            playSound(1, 1);
                            defaultTextId = 17;
                            state = 1;
                            break;
                        }
                        if (!Display.isKeyPressed(131076L) && !Display.isKeyPressed(32784L)) {
                            if (!Display.isKeyPressed(262400L) && !Display.isKeyPressed(65600L)) {
                                if (Display.isKeyPressed(65600L)) {
                                    playSound(1, 0);
                                    GameBase.listCursor = 0;
                                } else if (Display.isKeyPressed(32784L)) {
                                    playSound(1, 0);
                                    GameBase.listCursor = selectedSlots.length - 1;
                                }
                                break;
                            }
                            playSound(1, 0);
                            if (GameBase.listCursor < selectedSlots.length - 1) {
                                ++GameBase.listCursor;
                            } else {
                                GameBase.listCursor = 0;
                            }
                            break;
                        }
                        playSound(1, 0);
                        if (GameBase.listCursor > 0) {
                            --GameBase.listCursor;
                        } else {
                            GameBase.listCursor = selectedSlots.length - 1;
                        }
                        break;
                    }
                    defaultTextId = 20;
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 1);
                        state = 12;
                        reset();
                    }
                    break;
                }
                case 11: {
                    repaintNeeded = true;
                    BattleScreen.actionTimer++;
                    // revive the chosen unit once the effect animation has finished
                    if (GameBase.effectSprite.isFinished(1, BattleScreen.actionTimer)) {
                        int unitIndex = selectedSlots[GameBase.listCursor];
                        boolean changed = false;
                        if ((GameBase.gameState.units[unitIndex].status & 1) != 0) {
                            changed = true;
                            GameBase.gameState.units[unitIndex].status = 0;
                            GameBase.gameState.units[unitIndex].hp = 1;
                            GameBase.gameState.money = GameBase.gameState.money - serviceCosts[this.index][this.serviceKind];
                        }
                        if (changed) {
                            selectedSlots = fallenSlotIndices();
                            if (selectedSlots != null && GameBase.listCursor >= selectedSlots.length) {
                                GameBase.listCursor = selectedSlots.length - 1;
                            }
                            updateSlotStates(0);
                            repaintNeeded = true;
                            state = 10;
                            if (selectedSlots == null) {
                                setSoftKeys(-1, 91);
                            } else {
                                setSoftKeys(149, 91);
                            }
                        }
                    }
                    break;
                }
                case 20: {
                    GameBase.saveToSlot(GameBase.gameState, savedIndex);
                    GameBase.saveSlots[savedIndex] = GameBase.gameState;
                    state = 7;
                    setSoftKeys(-1, 150);
                    break;
                }
                case 8: {
                    setSoftKeys(-1, -1);
                    frameInset = 0;
                    savedIndex = GameBase.currentSlot;
                    GameBase.saveSlots = new GameState[3];
                    for (int i = 0; i < GameBase.saveSlots.length; ++i) {
                        GameBase.saveSlots[i] = GameBase.loadSlot(i);
                    }
                    playSound(0, 19);
                    state = 9;
                }
                case 9: {
                    frameInset++;
                    if (frameInset <= (Display.frameRate / 8) + 1) break;
                    state = 3;
                }
            }
        } else {
            --pauseTicks;
        }
        if (state == 12) {
            stopSound(0);
        }
        if (waitTicks <= 0) {
            shownTextId = defaultTextId;
        } else {
            --waitTicks;
        }
        return state;
    }

    /** Restores every party unit whose flag bit 0 is clear; the amounts depend on the given level. */
    private static void recoverUnits(int level) {
        int statGain   = 1000;
        int hpGain = 10;
        switch (level) {
            case 2:
                statGain = 60;
                hpGain = 0;
                break;
            case 1:
                statGain = 30;
                hpGain = 0;
                break;
            case 3:
                statGain = 999;
                break;
        }
        // Units with flag bit 0 set are skipped, which is the same set that fallenSlotIndices
        // returns.
        for (int unit = 0; unit < 4; unit++) {
            if ((gameState.units[unit].status & 1) == 0) {
                for (int stat = 0; stat < 8; stat++) {
                    gameState.units[unit].values[stat] += hpGain;
                    if (gameState.units[unit].values[stat] > gameState.units[unit].maxValues[stat]) {
                        gameState.units[unit].values[stat] = gameState.units[unit].maxValues[stat];
                    }
                }
                gameState.units[unit].hp += statGain;
                if (gameState.units[unit].hp > gameState.units[unit].maxHp) {
                    gameState.units[unit].hp = gameState.units[unit].maxHp;
                }
            }
        }
    }

    /** Returns the slots of the party units whose flag bit 0 is set, or null if there are none. */
    private static int[] fallenSlotIndices() {
        int count = 0;
        for (int unit = 0; unit < 4; unit++) {
            if ((gameState.units[unit].status & 1) != 0) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        int[] indices = new int[count];
        int unit = 0;
        for (int slot = 0; slot < 4; slot++) {
            if ((gameState.units[slot].status & 1) != 0) {
                indices[unit] = slot;
                unit++;
            }
        }
        return indices;
    }

    private void paintState(Graphics graphics) {
        int y;
        int count = 0;
        if (GameBase.redraw) {
            drawScreen(graphics);
            GameBase.redraw = false;
        }
        switch (opPhase) {
            case 0:
                drawScreen(graphics);
                break;
            case 1:
                // Each phase paints only while requestedPhase matches it. If the phase moves ahead of
                // requestedPhase, only the header band below is drawn.
                if (requestedPhase == opPhase) {
                    if (repaintNeeded) {
                        graphics.setColor(0);
                        graphics.fillRect(0, (y = Display.screenHeight - 14 - 33 - 60) >= 60 ? y : 60, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1);
                        GameBase.drawPanel(graphics, 0, 60, Display.screenWidth, 24);
                        if (serviceKind != 3 && serviceKind != 4) {
                            GameBase.drawTintedPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
                        } else {
                            GameBase.drawTintedPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(47, 29, 105, 16);
                        for (int slot = 0; slot < 4; slot++) {
                            GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 4, true);
                        }
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, false);
                }
                break;
            case 2:
                if (requestedPhase == opPhase) {
                    GameBase.fillPanel(graphics, 0, 60, Display.screenWidth, 24);
                    drawMoneyBox(graphics);
                    GameBase.drawText(graphics, 88, 3, 67, 6);
                    GameBase.drawText(graphics, 89, 3, 76, 6);
                    paintPanels(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(47, 29, 105, 16);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 4, true);
                    }
                    if (serviceKind < 2) {
                        drawComparison(graphics, GameBase.shopItems[serviceKind][index][detailPanel.selection]);
                    }
                    GameBase.drawText(graphics, "" + carriedCount, 0 + Display.screenWidth - 3, 67, 10);
                    GameBase.drawText(graphics, "" + GameBase.countEquipped(GameBase.shopItems[serviceKind][index][detailPanel.selection]), 0 + Display.screenWidth - 3, 76, 10);
                    drawBottomBar(graphics, 347 + 2 * GameBase.shopItems[serviceKind][index][detailPanel.selection]);
                }
                break;
          case 3:
                if (requestedPhase == opPhase) {
                    if (repaintNeeded) {
                        GameBase.fillPanel(graphics, 0, 83, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - 83 + 1);
                        GameBase.drawText(graphics, 88, 3, 67, 6);
                        GameBase.drawText(graphics, "" + carriedCount, 0 + Display.screenWidth - 3, 67, 10);
                        GameBase.drawText(graphics, 89, 3, 76, 6);
                        GameBase.drawText(graphics, "" + GameBase.countEquipped(GameBase.shopItems[serviceKind][index][detailPanel.selection]), 0 + Display.screenWidth - 3, 76, 10);
                        drawBottomBar(graphics, 347 + 2 * GameBase.shopItems[serviceKind][index][detailPanel.selection]);
                        repaintNeeded = false;
                    }
                    drawCost(graphics, true, GameBase.shopItems[serviceKind][index][detailPanel.selection]);
                    paintPanels(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(47, 29, 105, 16);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 4, true);
                    }
                    if (serviceKind < 2) {
                        drawComparison(graphics, GameBase.shopItems[serviceKind][index][detailPanel.selection]);
                    }
                }
                break;
            case 4:
                if (requestedPhase == opPhase) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 60, Display.screenWidth, 24);
                    if(repaintNeeded){
                        drawMoneyBox(graphics);
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, true);
                    drawBottomBar(graphics, 347 + 2 * GameBase.gameState.inventory[listPanel.selection][0]);
                }
                break;
            case 5:
                if (requestedPhase == opPhase) {
                    if (repaintNeeded) {
                        graphics.setColor(0);
                        graphics.fillRect(0, (y = Display.screenHeight - 14 - 33 - 60) >= 60 ? y : 60, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1);
                        paintSidePanel(graphics);
                        GameBase.drawText(graphics, 88, 3, 67, 6);
                        GameBase.drawText(graphics, "" + GameBase.gameState.inventory[listPanel.selection][1], 0 + Display.screenWidth - 3, 67, 10);
                        GameBase.drawText(graphics, 89, 3, 76, 6);
                        GameBase.drawText(graphics, "" + GameBase.countEquipped(GameBase.gameState.inventory[listPanel.selection][0]), 0 + Display.screenWidth - 3, 76, 10);
                        drawBottomBar(graphics, 347 + 2 * GameBase.gameState.inventory[listPanel.selection][0]);
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, true);
                    drawCost(graphics, false, GameBase.gameState.inventory[listPanel.selection][0]);
                }
                break;
            case 6:
                if (requestedPhase == opPhase) {
                    if (repaintNeeded) {
                        GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                        if (serviceKind != 3 && serviceKind != 4) {
                            GameBase.drawTintedPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
                        } else {
                            GameBase.drawTintedPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(47, 31, 105, 16);
                        for (int slot = 0; slot < 4; slot++) {
                            GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 2, true);
                        }
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, false);
                }
                break;
            case 7:
                if (requestedPhase == opPhase) {
                    if (repaintNeeded) {
                        GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(47, 31, 105, 16);
                    drawMoneyBox(graphics);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 2, true);
                    }
                    GameBase.fillPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                    for (int slot = 0; slot < 6; slot++) {
                        int itemX = Display.screenWidth - 52 + 26;
                        int itemY = Display.screenHeight - 14 - 33 - 51 + 2 + 3;
                        if ((GameBase.spellData[GameBase.shopItems[serviceKind][index][detailPanel.selection]][9] & 1 << slot) != 0) {
                            GameBase.drawText(graphics, slot + 26, itemX, itemY + count * 9, 17);
                            count++;
                        }
                        if ((GameBase.spellData[GameBase.shopItems[serviceKind][index][detailPanel.selection]][9] & 256 << slot) != 0) {
                            GameBase.drawText(graphics, slot + 26 + 6, itemX, itemY + count * 9, 17);
                            count++;
                        }
                    }
                    drawBottomBar(graphics, 576 + 2 * GameBase.shopItems[serviceKind][index][detailPanel.selection]);
                }
                break;
            case 8:
                if (requestedPhase == opPhase) {
                    if (repaintNeeded) {
                        GameBase.fillPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                        for (int slot = 0; slot < 6; slot++) {
                            int itemX = Display.screenWidth - 52 + 26;
                            int itemY = Display.screenHeight - 14 - 33 - 51 + 2 + 3;
                            if ((GameBase.spellData[GameBase.shopItems[serviceKind][index][detailPanel.selection]][9] & 1 << slot) != 0) {
                                GameBase.drawText(graphics, slot + 26, itemX, itemY + count * 9, 17);
                                count++;
                            }
                            if ((GameBase.spellData[GameBase.shopItems[serviceKind][index][detailPanel.selection]][9] & 256 << slot) != 0) {
                                GameBase.drawText(graphics, slot + 26 + 6, itemX, itemY + count * 9, 17);
                                count++;
                            }
                        }
                        drawMoneyBox(graphics);
                        drawBottomBar(graphics, 576 + 2 * GameBase.shopItems[serviceKind][index][detailPanel.selection]);
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(47, 31, 105, 16);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 2, true);
                    }
                    GameBase.cursor.drawFrame(graphics, 0, partyPositions[GameBase.unitCursor][0] - 4, partyPositions[GameBase.unitCursor][1] + 2 + 5);
                }
                break;
            default:
                break;
        }
        GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 15);
        GameBase.drawText(graphics, 60 + shownTextId, 3, 7, 6);
    }

    private void paintFrame(Graphics graphics, int state) {
        if (GameBase.redraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            graphics.setColor(16777215);
            if (serviceKind == 0) {
                switch (state) {
                    case 3:
                    case 5:
                        break;
                    case 7:
                        GameBase.drawBackdrop(graphics);
                        break;
                    default:
                        paintInnScreen(graphics);
                        break;
                }
            } else {
                paintChapelScreen(graphics);
            }
            GameBase.redraw = false;
        }
        partyAnimFrame++;
        if (partyAnimFrame >= 100) {
            partyAnimFrame = 0;
        }
        switch (state) {
            case 0:
                return;
            case 1: {
                if (serviceKind == 0 && repaintNeeded) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    graphics.setColor(16777215);
                    paintInnScreen(graphics);
                    repaintNeeded = false;
                }
                if (serviceKind != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(47, 24 + 14, 105, 16);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 9, true);
                    }
                    if (partyAnimFrame % 2 == 0) {
                        GameBase.cursor.drawFrame(graphics, 0, partyPositions[selectedSlots[GameBase.listCursor]][0] - 5, partyPositions[selectedSlots[GameBase.listCursor]][1] + 9 + 5);
                    }
                }
                actionPanel.paint(graphics);
                if (serviceKind == 0) {
                    GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 15);
                    GameBase.drawText(graphics, 60 + shownTextId, 3, 7, 6);
                    return;
                }
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 24);
                Display.drawTextBlock(graphics, 60 + shownTextId, 3, 0, Display.screenWidth - 6, 24, 0, 6);
				return;
            }
            case 2: {
                actionPanel.paint(graphics);
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 15);
                GameBase.drawText(graphics, 60 + shownTextId, 3, 7, 6);
				return;
            }
            case 4: {
				GameBase.drawBackdrop(graphics);
                GameBase.drawOverlay(graphics);
				return;
            }
            case 6:
            case 20: {
				GameBase.drawBackdrop(graphics);
                GameBase.drawOverlay(graphics);
				return;
            }
            case 7: {
                if (repaintNeeded) {
                    GameBase.drawBackdrop(graphics);
                    repaintNeeded = false;
                }
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, GameBase.topHeight);
                Display.drawTextBox(graphics, Display.encode(GameBase.getText(85) + " " + (1 + savedIndex) + "\n" + GameBase.getText(92)), 0, 0, Display.screenWidth, GameBase.topHeight, 3);
				return;
            }
            case 8:
            case 9: {
                graphics.setColor(0);
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                drawMap(graphics);
                drawObjects(graphics);
                drawUnits(graphics);
                drawMode(graphics);
                // black frame around the map view
                graphics.fillRect(0, 0, Display.screenWidth, frameInset << 2);
                graphics.fillRect(0, Display.screenHeight - (frameInset << 2), Display.screenWidth, frameInset << 2);
                graphics.fillRect(0, frameInset << 2, frameInset << 2, Display.screenHeight - (frameInset << 3));
                graphics.fillRect(Display.screenWidth - (frameInset << 2), frameInset << 2, frameInset << 2, Display.screenHeight - (frameInset << 3));
                if (isTransitioning()) {
                    paintOverlay(graphics);
                    graphics.setColor(GameBase.rgb(255, 255, 255));
                    return;
                }
                graphics.setClip(frameInset << 2, frameInset << 2, Display.screenWidth - (frameInset << 3), Display.screenHeight - (frameInset << 2));
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 15);
                GameBase.drawText(graphics, 60 + shownTextId, 3, 7, 6);
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                return;
            }
            case 10: {
                if (serviceKind == 1 && repaintNeeded) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    graphics.setColor(16777215);
                    paintChapelScreen(graphics);
                    repaintNeeded = false;
                }
                drawMoneyBox(graphics);
                graphics.setColor(0);
                graphics.fillRect(47, 24 + 14, 105, 16);
                for (int slot = 0; slot < 4; slot++) {
                    GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 9, true);
                }
                if (selectedSlots != null) {
                    GameBase.cursor.drawFrame(graphics, 0, partyPositions[selectedSlots[GameBase.listCursor]][0] - 4, partyPositions[selectedSlots[GameBase.listCursor]][1] + 9 + 5);
                }
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 24);
                Display.drawTextBlock(graphics, 60 + shownTextId, 3, 0, Display.screenWidth - 6, 24, 0, 6);
				return;
            }
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                // This state requires a non-null selectedSlots, and GameBase.listCursor must be
                // within its length.
                int slot = selectedSlots[GameBase.listCursor];
                Sprite sprite = GameBase.sprites[GameBase.gameState.units[slot].spriteIndex];
                int x = (Display.screenWidth - sprite.frameWidth(slotPoses[slot])) / 2;
                int y = Display.screenHeight / 4;
                GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, x, y, true);
                GameBase.font.drawText(graphics, 1, Messages.messageId, Display.screenWidth / 2, y + 15);
                break;
            }
            default:
                break;
        }
    }

    /** Fills the action dialog with the options for the current menu type and rebuilds it. */
    private void openDialog() {
        byte[][] texts;
        if (serviceKind > 2 && serviceKind != 5) {
            texts = new byte[][]{Display.loadText(96), Display.loadText(91)};
        } else {
            texts = new byte[][]{Display.loadText(96), Display.loadText(97), Display.loadText(91)};
        }
        refreshDialogs();
        actionPanel.labels = texts;
        actionPanel.selection = 0;
        actionPanel.scroll = 0;
        actionPanel.layout(true);
    }

    /** Paints the full screen layout used when the menu type is 0. */
    private void paintInnScreen(Graphics graphics) {
        if (isTransitioning()) {
            graphics.drawImage(Display.backdrop, 0, 0, 20);
            graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            paintOverlay(graphics);
            graphics.setColor(GameBase.rgb(255, 255, 255));
            return;
        }
        GameBase.drawBackground(graphics, 0, 14, 80, 150, 10, 150);
        int y;
        GameBase.drawPanel(graphics, 0, (y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60, Display.screenWidth - 52 + 1, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1);
        GameBase.drawText(graphics, 93, 40, 21, 3);
        drawMoneyBox(graphics);
        GameBase.drawPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33);
        GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
        GameBase.drawText(graphics, 94, 3, Display.screenHeight - 14 - 33 + 1 + 3 + 4, 6);
        GameBase.drawText(graphics, GameBase.serviceCosts[index][serviceKind] + " " + GameBase.getText(44), 0 + (Display.screenWidth - 52 + 1) - 3, ((y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60) + 3 + 4, 10);
        for (int slot = 0; slot < 4; slot++) {
            GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 2, true);
        }
        graphics.setColor(GameBase.rgb(255, 255, 255));
    }

    /** Paints the screen layout used for the other menu types (header strip, party strip and panels). */
    private void paintChapelScreen(Graphics graphics) {
        GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 24);
        Display.drawTextBlock(graphics, 60 + shownTextId, 3, 0, Display.screenWidth - 6, 24, 0, 6);
        GameBase.drawBackground(graphics, 0, 23, 80, 150, 10, 150);
        int y;
        GameBase.drawText(graphics, 95, 40, 30, 3);
        drawMoneyBox(graphics);
        GameBase.drawPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33);
        // Compared with paintInnScreen, this layout shifts down 10 pixels to make room for the
        // 24-pixel header. The top moves down 10 and the height shrinks by 10, so the bottom edge
        // stays at screenHeight - 46.
        GameBase.drawPanel(graphics, 0, ((y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60) + 10, Display.screenWidth - 52 + 1, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1 - 10);
        GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2 + 10, 52, 41);
        GameBase.drawText(graphics, GameBase.serviceCosts[index][serviceKind] + " " + GameBase.getText(44), 0 + (Display.screenWidth - 52 + 1) - 3, ((y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60) + 3 + 9 + 4, 10);
        for (int slot = 0; slot < 4; slot++) {
            // The sprites use offset 9 here, instead of 2 as in paintInnScreen, to match the taller
            // header.
            GameBase.sprites[GameBase.gameState.units[slot].spriteIndex].draw(graphics, slotPoses[slot], partyAnimFrame, partyPositions[slot][0], partyPositions[slot][1] + 9, true);
        }
    }

    /** Repaints the panels behind the detail values, depending on the menu type. */
    private void paintSidePanel(Graphics graphics) {
        int y;
        switch (serviceKind) {
            case 3:
            case 4: {
                GameBase.drawPanel(graphics, 0, (y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60, Display.screenWidth - 52 + 1, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1);
                GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                return;
            }
            default: {
                if (requestedPhase != 3 && requestedPhase != 5) {
                    GameBase.drawPanel(graphics, 0, 83, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - 83 + 1);
                    GameBase.drawPanel(graphics, 0, 60, Display.screenWidth, 24);
                    return;
                }
                GameBase.drawPanel(graphics, 0, 83, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - 83 + 1);
                GameBase.drawPanel(graphics, 0, 60, Display.screenWidth, 24);
                return;
            }
        }
    }

  // strzalki porownania statystyk postaci z przedmiotem
  private void drawComparison(Graphics g, int itemType) {
    int[] stats = new int[2];
    // Codes 8 to 47 index weaponData at itemType - 7 (1 to 40). Higher codes index armorData at
    // itemType - 48 and are grouped by slot: 49-64 slot 3, 65-73 slot 1, 74-80 slot 2, 81-88 slot
    // 4.
    if (itemType > 7 && itemType < 48) {
      for (int i = 0; i < 4; i++) {
        if ((weaponData[itemType - 7][2] & gameState.units[i].classMask()) != 0) {
          stats[0] = statWithItem(i, (byte) (itemType - 7));
          stats[1] = altStatWithItem(i, (byte) (itemType - 7));
          if (stats[0] < currentStat(i)) {
            uiIcons.drawFrame(g, 25, partyPositions[i][0] - 5, partyPositions[i][1] + 9, 0, false);
          } else if (stats[0] > currentStat(i)) {
            uiIcons.drawFrame(g, 24, partyPositions[i][0] - 5, partyPositions[i][1] + 9, 0, false);
          } else {
            drawText(g, "=", partyPositions[i][0] - 5, partyPositions[i][1] + 9, 6);
          }
        }
      }
    } else {
      for (int i = 0; i < 4; i++) {
        if ((armorData[itemType - 48][0] & gameState.units[i].classMask()) != 0) {
          if (itemType >= 49 && itemType <= 64) {
            stats[0] = statWithGear(i, 3, (byte) (itemType - 48));
            stats[1] = altStatWithGear(i, 3, (byte) (itemType - 48));
          } else if (itemType >= 65 && itemType <= 73) {
            stats[0] = statWithGear(i, 1, (byte) (itemType - 48));
            stats[1] = altStatWithGear(i, 1, (byte) (itemType - 48));
          } else if (itemType >= 74 && itemType <= 80) {
            stats[0] = statWithGear(i, 2, (byte) (itemType - 48));
            stats[1] = altStatWithGear(i, 2, (byte) (itemType - 48));
          } else if (itemType >= 81 && itemType <= 88) {
            stats[0] = statWithGear(i, 4, (byte) (itemType - 48));
            stats[1] = altStatWithGear(i, 4, (byte) (itemType - 48));
          }
          if (stats[0] < currentGearStat(i)) {
            uiIcons.drawFrame(g, 25, partyPositions[i][0] - 5, partyPositions[i][1] + 9, 0, false);
          } else if (stats[0] > currentGearStat(i)) {
            uiIcons.drawFrame(g, 24, partyPositions[i][0] - 5, partyPositions[i][1] + 9, 0, false);
          } else {
            drawText(g, "=", partyPositions[i][0] - 5, partyPositions[i][1] + 9, 6);
          }
        }
      }
    }
    g.setColor(rgb(255, 255, 255));
  }

  private void drawCost(Graphics g, boolean isFull, int bottomY) {
    // The height runs from y 83 to the top of the bottom bar: Display.screenHeight - 128, e.g. 80 on a
    // 208 px screen.
    fillPanel(g, 0, 83, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - 83 + 1);
    drawText(g, 346 + (bottomY << 1), 3, 90, 6);

    drawText(g, new StringBuffer().append("").append(tradeCount).toString(), 0 + Display.screenWidth - 3, 90, 10);

    // przy isFull pelna cena, w przeciwnym razie polowa
    if (isFull) {
      drawText(g, new StringBuffer().append(tradeCount * itemData[bottomY][0]).append(" ").append(GameBase.getText(44)).toString(), 0 + Display.screenWidth - 3, 99, 10);
    } else {
      drawText(g, new StringBuffer().append(tradeCount * (itemData[bottomY][0] / 2)).append(" ").append(GameBase.getText(44)).toString(), 0 + Display.screenWidth - 3, 99, 10);
    }
  }

  // metoda tworzacy 3 dialogi
  private void createDialogs() {
    // stworzenie instancji dialogu
    actionPanel = new Dialog();
    // ustawienie ilosci kolumn w dialogu
    actionPanel.columns = 1;
    actionPanel.enabled = true;
    // ustawienie pozycji i wymiarów dialogu
    if (serviceKind == 1) {
      actionPanel.setBounds(0, 37, 44, 24, true, null);
    } else {
      actionPanel.setBounds(0, 28, 44, 33, true, null);
    }

    // stworzenie instancji dialogu
    detailPanel = new Dialog();
    // ustawienie ilosci kolumn w dialogu
    detailPanel.columns = 1;
    // ustawienie ze wyrownanie tekstu elementów listy do wysrodkowane
    detailPanel.centered = true;
    // ustawienie czcionki
    detailPanel.font = 9;

    // stworzenie instancji dialogu
    listPanel = new Dialog();
    // ustawienie pozycji i wymiarów dialogu
    listPanel.setBounds(0, Display.screenHeight - 14 - 33 - 60 >= 60 ? Display.screenHeight - 14 - 33 - 60 : 60, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - (Display.screenHeight - 14 - 33 - 60 >= 60 ? Display.screenHeight - 14 - 33 - 60 : 60) + 1, true, null);
    listPanel.enabled = false;
    // ustawienie ilosci kolumn w dialogu
    listPanel.columns = 1;
    // ustawienie czcionki
    listPanel.font = 9;
  }

  // rysowanie dialogów na ekranie
  private static void paintPanels(Graphics g, boolean listVersion) {
    actionPanel.paint(g);
    if (listVersion) {
      listPanel.paint(g);
    } else {
      detailPanel.paint(g);
    }
  }

  private void updateStage() {
    // States 0, 1 and 6 show soft keys 149/91. Any other state shows 149/150, or clears both keys
    // while defaultTextId is 1.
    if (requestedPhase != 1 && requestedPhase != 6 && requestedPhase != 0) {
      if (defaultTextId == 1) {
        setSoftKeys(-2, -2);
      } else {
        setSoftKeys(149, 150);
      }
    } else {
      setSoftKeys(149, 91);
    }

    switch (requestedPhase) {
      case 0 :
        break;

      case 1 :
        actionPanel.lockedIndex = -1;
        actionPanel.active = true;
        detailPanel.setBounds(0, 83, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - 83 + 1, true, null);
        listPanel.enabled = false;
        listPanel.selection = 0;
        detailPanel.selection = 0;
        break;

      case 2 : {
        detailPanel.enabled = true;
        actionPanel.active = false;
        actionPanel.lockedIndex = actionPanel.selection;
        byte[][] tempA = new byte[shopItems[serviceKind][index][5]][];
        byte[][] tempB = new byte[tempA.length][];
        for (int i = 0; i < tempA.length; i++) {
          tempA[i] = Display.loadText(346 + 2 * shopItems[serviceKind][index][i]);
          tempB[i] = Display.encode(String.valueOf((int) itemData[shopItems[serviceKind][index][i]][0]));
        }
        detailPanel.values = tempB;
        detailPanel.scroll = 0;
        detailPanel.setArea(0, 83, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - 83 + 1);
        // aby dobrze wyswietlal sie tekst
        // wcent.
        detailPanel.centered = true;
        // teksty dla Dialogu
        detailPanel.labels = tempA;
        detailPanel.layout(false);
        if (detailPanel.scroll < detailPanel.maxScroll()) {
          detailPanel.adjustScroll(false);
        }
        detailPanel.active = true;
        break;
      }

      case 3 :
        detailPanel.enabled = false;
        break;

      case 4 : {
        listPanel.enabled = true;
        byte[][] tempA = new byte[gameState.inventory.length][];
        byte[][] tempB = new byte[tempA.length][];
        int[] icons = new int[tempA.length];
        for (int i = 0; i < tempA.length; i++) {
          icons[i] = -1;
          if (gameState.inventory[i][1] != 0) {
            char icon;
            // 0xff oznacza brak ikony
            if ((icon = itemData[gameState.inventory[i][0]][2]) != '\u00ff') {
              icons[i] = icon;
            }
            tempA[i] = Display.loadText(346 + 2 * gameState.inventory[i][0]);
            tempB[i] = Display.encode(String.valueOf(gameState.inventory[i][1]));
          } else {
            tempA[i] = Display.encode("");
            tempB[i] = Display.encode("");
          }
        }
        listPanel.labels = tempA;
        listPanel.values = tempB;
        listPanel.icons = icons;
        listPanel.scroll = 0;
        detailPanel.setBounds(0, 83, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - 83 + 1, true, null);
        listPanel.layout(false);
        if (listPanel.scroll < listPanel.maxScroll()) {
          listPanel.adjustScroll(false);
        }
        actionPanel.active = false;
        actionPanel.lockedIndex = actionPanel.selection;
        listPanel.active = true;
        break;
      }

      case 5 :
        listPanel.enabled = false;
        break;

      case 6 :
        actionPanel.lockedIndex = -1;
        actionPanel.active = true;
        // This layout is narrower by 51 px, with its top at Display.screenHeight - 87 but never above
        // 60. On a 208 px screen that is y 121 and height 42.
        detailPanel.setBounds(0, Display.screenHeight - 14 - 33 - 42 + 2 >= 60 ? Display.screenHeight - 14 - 33 - 42 + 2 : 60, Display.screenWidth - 52 + 1,
            Display.screenHeight - 14 - 33 + 1 - (Display.screenHeight - 14 - 33 - 42 + 2 >= 60 ? Display.screenHeight - 14 - 33 - 42 + 2 : 60) + 1,
            true, null);
        listPanel.enabled = false;
        break;

      case 7 : {
        actionPanel.active = false;
        actionPanel.lockedIndex = actionPanel.selection;
        detailPanel.active = true;
        detailPanel.lockedIndex = -1;
        short count = shopItems[serviceKind][index][5];
        byte[][] tempA = new byte[count][];
        byte[][] tempB = new byte[count][];
        for (int i = 0; i < count; i++) {
          tempA[i] = Display.loadText(575 + 2 * shopItems[serviceKind][index][i]);
          tempB[i] = Display.encode(new StringBuffer().append(GameBase.getText(41)).append((shopItems[serviceKind][index][i] - 1) % 32 / 4 + 1)
              .append(" ").append(Integer.toString(spellData[shopItems[serviceKind][index][i]][10])).toString());
        }
        detailPanel.labels = tempA;
        detailPanel.values = tempB;
        detailPanel.scroll = 0;
        detailPanel.setArea(0, Display.screenHeight - 14 - 33 - 42 + 2 >= 60 ? Display.screenHeight - 14 - 33 - 42 + 2 : 60, Display.screenWidth - 52 + 1,
            Display.screenHeight - 14 - 33 + 1 - (Display.screenHeight - 14 - 33 - 42 + 2 >= 60 ? Display.screenHeight - 14 - 33 - 42 + 2 : 60)
            + 1);
        detailPanel.centered = true;
        detailPanel.labels = tempA;
        detailPanel.layout(false);
        if (detailPanel.scroll < detailPanel.maxScroll()) {
          detailPanel.adjustScroll(false);
        }
        break;
      }

      case 8 :
        detailPanel.active = false;
        detailPanel.lockedIndex = detailPanel.selection;
        break;

      default :
        break;
    }
  }


  // rysowanie naglowka
  private void drawMoneyBox(Graphics g) {
    if (scriptOp == 9 && serviceKind == 1) {
      drawBackground(g, Display.screenWidth - 51, 23, 51, 10, 120, 40);
      drawText(g, new StringBuffer().append(gameState.money).append(" ").append(GameBase.getText(44)).toString(), Display.screenWidth - 51 + 51 - 3, 30, 10);
    } else {
      GameBase.drawBackground(g, Display.screenWidth - 51, 14, 51, 10, 120, 40);
      GameBase.drawText(g, new StringBuffer().append(gameState.money).append(" ").append(GameBase.getText(44)).toString(), Display.screenWidth - 51 + 51 - 3, 21, 10);
    }
  }

  private void drawBottomBar(Graphics g, int buttonId) {
    if (serviceKind == 3 || serviceKind == 4) {
      // The bar spans y Display.screenHeight - 46 to Display.screenHeight - 13, leaving 14 px below it.
      drawTintedPanel(g, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
      
      
    } else {
      drawTintedPanel(g, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
    }
    switch (serviceKind) {
      case 0 :
      case 1 :
      case 2 : 
      case 5 :
        drawPanelFrame(g, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
        Display.drawTextBlock(g, buttonId, 3, Display.screenHeight - 14 - 33 + 1, Display.screenWidth - 6, 33, 0, 6);
        break;
      case 3:
      case 4 :
          drawPanelFrame(g, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
          Display.drawTextBlock(g, buttonId, 3, Display.screenHeight - 14 - 33 + 1, Display.screenWidth - 6, 33, 0, 6);
        break;
      default:
        break;
    }
  }

  private void drawScreen(Graphics g) {
    // czyszczenie calego ekranu
    g.setColor(0);
    g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
    g.setColor(16777215);
    drawBackground(g, 0, 14, 80, 150, 10, 150);
    if (serviceKind != 3 && serviceKind != 4) {
      drawTintedPanel(g, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
    } else {
      drawTintedPanel(g, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
    }

    // naglowek
    drawMoneyBox(g);

    int y;
    if (serviceKind == 3 || serviceKind == 4) {
      y = 2;
    } else {
      y = 4;
    }
    // postaci
    for (int i = 0; i < 4; i++) {
      // slotPoses holds one animation value per squad slot, so it must stay as long as the squad
      // (4).
      sprites[gameState.units[i].spriteIndex].draw(g, slotPoses[i], partyAnimFrame, partyPositions[i][0], y
          + partyPositions[i][1], true);
    }

    // The title text id is 98 + serviceKind for shops 0 to 5. Other types get no title.
    switch (serviceKind) {
      case 0 :
        drawText(g, 98, 40, 21, 3);
        break;
      case 1 :
        drawText(g, 99, 40, 21, 3);
        break;
      case 2 :
        drawText(g, 100, 40, 21, 3);
        break;
      case 3 :
        drawText(g, 101, 40, 21, 3);
        break;
      case 4 :
        drawText(g, 102, 40, 21, 3);
        break;
      case 5 :
        drawText(g, 103, 40, 21, 3);
        break;
      default : 
    }
    g.setColor(rgb(255,255,255));
    paintSidePanel(g);
  }

  private void refreshDialogs() {
    if (actionPanel != null) {
      if (scriptOp == 9) {
        if (serviceKind == 1) {
          actionPanel.reposition(0, 37, 44, 24);
        } else if (serviceKind == 0) {
          actionPanel.reposition(0, 28, 44, 24);
        } else {
          actionPanel.reposition(0, 28, 44, 33);
        }
        return;
      }

      if (scriptOp == 8) {
        if (serviceKind == 3 || serviceKind == 4) {
          actionPanel.reposition(0, 28, 44, 24);
        } else {

          actionPanel.reposition(0, 28, 44, 33);
        }
        return;
      }
    }
  }

    // Runs one frame of the current state; returns 1 once control goes back to the title.
    public final int tick() {
        if (GameBase.exitDelay > 0) {
            if (GameBase.exitDelay == 1) {
                onExit();
            }
            GameBase.exitDelay--;
            return -1;
        }
        if ((state == 8 || state == 11 || state == 16 || state == 5 && chooser.isIdle()
                || state == 2 && autoWalk && transState == 0 && scriptOp != 6 && (scriptOp != 9 || serviceState != 9) && !isInMode(3) && !isInMode(2)) && Display.isKeyPressed(2048L)) {
            GameBase.openPauseMenu();
        }
        switch (state) {
            case 0:
                GameBase.setSoftKeys(-1, -1);
                GameBase.stage = 0;
                pendingSound = -1;
                worldMapCached = false;
                nextState = 25;
                break;
            case 1:
                GameBase.setSoftKeys(-1, 154);
                forceFullRedraw();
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
                if (GameBase.musicActive && transState == 0 && scriptOp != 6 && scriptOp != 8 && scriptOp != 9 && !isInMode(3) && !isInMode(2)) {
                    playPendingSound();
                }
                tickEntities();
                runScriptTick();
                updateTransition();
                updateMode();
                break;
            case 3:
                GameBase.stopSound(0);
                battleIntroState = 200;
                resetPartyPalettes();
                if (hasBattleIntro()) {
                    introPhase = 0;
                    battleIntroState = 100;
                }
                nextState = 50;
            // State 3 has no break, so the battleIntroState check below runs in the same tick that state 3
            // sets it.
            case 50:
                switch (battleIntroState) {
                    case 100:
                        if (runIntro()) {
                            battleIntroState = 200;
                            ghostSprite = null;
                        }
                        break;
                    case 200:
                        stripeSize = -2;
                        if (battleGroup == 123) {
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
                // stripeSize is -2 on entry from battleIntroState 200, so the chooser starts on the eighth
                // tick.
                if (stripeSize >= 5) {
                    if (scriptedBattle) {
                        chooser.start(battleTerrain, battleGroup);
                    } else {
                        chooser.start(getTerrainType(), pickEncounterGroup());
                    }
                    scriptedBattle = false;
                    nextState = 51;
                }
                stripeSize++;
                break;
            case 5:
                {
                    int result;
                    // A result of 1 ends the chooser, and 2 goes to state 17. With battleGroup 123,
                    // the chooser moves on to state 12 instead of going back to the map.
                    if ((result = chooser.update()) == 1) {
                        GameBase.stopSound(0);
                        chooser.dispose();
                        if (battleGroup == 123) {
                            stripeSize = -2;
                            nextState = 12;
                            break;
                        }
                        forceFullRedraw();
                        requestMode(2);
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
                resetPartyPalettes();
                ghostShown = false;
                forceFullRedraw();
                System.gc();
                break;
            case 7:
                GameBase.setSoftKeys(-2, -2);
                nextState = 21;
                break;
            case 8:
                switch (dialog.update()) {
                    case 1:
                        playPendingSound();
                        nextState = 1;
                        if (GameBase.gameState.flags[40] && !GameBase.gameState.flags[25] || GameBase.gameState.flags[42] && !GameBase.gameState.flags[22]
                                || GameBase.gameState.flags[41] && !GameBase.gameState.flags[39] || GameBase.gameState.flags[44] && !GameBase.gameState.flags[26]) {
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
                        recoverUnits(1);
                        beginTransition(0);
                        nextState = 1;
                        break;
                    case 6:
                        recoverUnits(2);
                        beginTransition(1);
                        nextState = 1;
                        break;
                    case 7:
                        recoverUnits(3);
                        beginTransition(2);
                        nextState = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                {
                    if (battleGroup == 123) {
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
                    // creditsScroll steps once per 80 ms or more.
                    if (((timel = System.currentTimeMillis()) - lastTime > 0L ? timel - lastTime
                            : -(timel - lastTime)) > 80L) {
                        creditsScroll++;
                        lastTime = timel;
                    }
                    // Scrolling ends once creditsScroll passes the text height plus the box height
                    // minus 20.
                    int max = creditsTextHeight + boxHeight - 20;
                    if (Display.isKeyPressed(8192L)) {
                        nextState = 13;
                    }
                    if (creditsScroll >= max) {
                        stripeSize = 0;
                        creditsScroll = 0;
                        GameBase.setSoftKeys(-1, -1);
                        nextState = 31;
                    }
                    if (stripeSize > 0) {
                        stripeSize--;
                        GameBase.redraw = true;
                    }
                    break;
                }
            case 12:
                Display.openArchive("c", GameBase.spriteArchive);
                endingSprite = GameBase.loadSprite(68, 10, 11);
                Display.closeArchive();
                centerView();
                resetPartyPalettes();
                GameBase.stopSound(0);
                nextState = 30;
            // State 12 has no break, so the sprite load and the first stripeSize test happen in
            // one tick.
            case 30:
                // stripeSize comes in at -2 from state 5, so this block runs on the eighth tick,
                // once stripeSize has climbed to 5.
                if (stripeSize >= 5) {
                    GameBase.gameState.flags[35] = true;
                    creditsScroll = 0;
                    Display.loadResource(2);
                    if (battleGroup == 123) {
                        creditsTextId = 345;
                        endingSprite.palette = 1;
                    } else {
                        creditsTextId = 344;
                        endingSprite.palette = 0;
                    }
                    endingSprite.fade(0, 0, 0, 0);
                    creditsTextHeight = GameBase.lineHeight() * Display.countLines(creditsTextId, Display.screenWidth);
                    GameBase.setSoftKeys(-1, 152);
                    fillColor = 0;
                    nextState = 11;
                }
                stripeSize++;
                break;
            case 13:
                Display.unloadResource(2);
                endingSprite = null;
                GameBase.setSoftKeys(-1, -1);
                GameBase.stopSound(0);
                if (battleGroup == 123) {
                    creditsScroll = 26;
                    nextState = 22;
                    break;
                }
                GameBase.playSound(0, 3);
                nextState = 1;
                break;
            case 14:
                resetPartyPalettes();
                GameBase.stopSound(0);
                GameBase.setSoftKeys(-1, -1);
                nextState = 15;
                GameBase.stage = 0;
                initOverview();
                System.gc();
                break;
            case 15:
                rebuildOverview();
                GameBase.setSoftKeys(223, 150);
                nextState = 16;
                GameBase.stage++;
                break;
            case 16:
                if (Display.isKeyPressed(8192L)) {
                    pendingSound = 3;
                    playPendingSound();
                    nextState = 1;
                    GameBase.setSoftKeys(-1, -1);
                    break;
                }
                updateOverview();
                break;
            case 17:
                GameBase.uiIcons.release();
                nextState = 0;
                state = 0;
                GameBase.setSoftKeys(-1, -1);
                Display.unloadResource(12);
                Display.unloadResource(3);
                Display.unloadResource(4);
                return 1;
            case 18:
                creditsScroll--;
                GameBase.overlaySprite.fade(creditsScroll, 10, -1, 0);
                if (creditsScroll < 0) {
                    nextState = 19;
                    GameBase.setSoftKeys(153, -1);
                }
                break;
            case 19:
                if (Display.isKeyPressed(4096L)) {
                    creditsScroll = 0;
                    nextState = 20;
                    GameBase.setSoftKeys(-1, -1);
                }
                break;
            case 20:
                creditsScroll++;
                GameBase.overlaySprite.fade(creditsScroll, 10, -1, 0);
                if (26 < creditsScroll) {
                    GameBase.setImage(null, 3);
                    System.gc();
                    battleGroup = 0;
                    nextState = 17;
                    GameBase.overlaySprite = null;
                    GameBase.unloadSprite(26);
                }
                break;
            case 21:
                {
                    resetPartyPalettes();
                    GameBase.stopSound(0);
                    dialog = new BattleScreen();
                    dialog.init();
                    dialog.update();
                    System.gc();
                    nextState = 8;
                    GameBase.saveGame(GameBase.gameState);
                    GameBase.setSoftKeys(149, 150);
                    break;
                }
            case 22:
                releaseSprites();
                Display.openArchive("c", GameBase.spriteArchive);
                GameBase.overlaySprite = GameBase.loadSprite(26, 8, 9);
                Display.closeArchive();
                GameBase.overlaySprite.fade(255, 1, -1, 0);
                nextState = 18;
                break;
            case 23:
                if (runLoadStep()) {
                    nextState = 1;
                }
                break;
            case 25:
                createImages();
                nextState = 23;
                break;
            case 31:
                creditsScroll++;
                if (creditsScroll <= 40) {
                    int direction = battleGroup == 123 ? -7 : 7;
                    endingSprite.fade(creditsScroll, direction, 1, 0);
                    // grey level of the fade, spread over all three colour channels
                    int level = Fader.level(0, creditsScroll, direction, 1) & 0xff;
                    fillColor = level;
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
        if (endingSprite == null) {
            return;
        }
        boxWidth = endingSprite.frameWidth(0);
        boxHeight = endingSprite.frameHeight(0);
        if (boxWidth > Display.screenWidth) {
            boxWidth = Display.screenWidth;
        }
        if (boxHeight > Display.screenHeight - 14) {
            boxHeight = Display.screenHeight - 14;
        }
        boxX = (Display.screenWidth - boxWidth) / 2;
        boxY = (Display.screenHeight - 14 - boxHeight) / 2;
    }

    private boolean openChest(int slot) {
        if (GameBase.gameState.itemTaken[slot]) {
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
            if (hit == -1) {
                GameBase.gameState.itemTaken[slot] = true;
                setTile(itemTileX[slot], itemTileY[slot], 0x2e);
                redrawTile(itemTileX[slot], itemTileY[slot]);
            } else {
                // A grouped slot marks every member of its group taken. It changes the tile only
                // for members whose itemMapIds entry equals the current mapId.
                for (int b = 0; b < itemGroups[hit].length; ++b) {
                    int other = itemGroups[hit][b];
                    GameBase.gameState.itemTaken[other] = true;
                    if (GameBase.gameState.mapId == itemMapIds[other]) {
                        setTile(itemTileX[other], itemTileY[other], 0x2e);
                        redrawTile(itemTileX[other], itemTileY[other]);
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
                opcode = 558 + itemIds[slot] - 89;
                if (itemIds[slot] == 100) {
                    GameBase.gameState.flags[8] = true;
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
        // cueBuf holds a three-byte script. advanceOp turns the first byte into scriptOp, and
        // the next two are the opcode, high byte first, for readUnsignedShort. 558 is stored as
        // 0x02, 0x2E. The buffer is static and is rewritten on every call.
        cueBuf[0] = 10;
        cueBuf[1] = (byte) (opcode >> 8);
        cueBuf[2] = (byte) opcode;
        loadScript(cueBuf);
        return matched;
    }

    private boolean hasScript() {
        return scriptBytes != null;
    }

    private boolean advanceOp() {
        // A zero byte or running past the end both stop the script with scriptOp 0. Otherwise
        // the byte read becomes scriptOp and opPhase restarts.
        if (scriptBytes.length - 1 < scriptPos) {
            scriptOp = 0;
            return false;
        }
        if (scriptBytes[scriptPos] == 0) {
            scriptOp = 0;
            return false;
        }
        scriptOp = scriptBytes[scriptPos++];
        opPhase = 0;
        return true;
    }

    private byte readByte() {
        if (scriptBytes.length - 1 < scriptPos) {
            return 0;
        }
        return scriptBytes[scriptPos++];
    }

    private int readUnsignedByte() {
        if (scriptBytes.length - 1 < scriptPos) {
            return 0;
        }
        return scriptBytes[scriptPos++] & 0xFF;
    }

    private int readUnsignedShort() {
        if (scriptBytes.length - 1 < scriptPos + 1) {
            return 0;
        }
        int high = scriptBytes[scriptPos++] & 0xFF;
        return (scriptBytes[scriptPos++] & 0xFF) + (high << 8);
    }

    private void loadScript(byte[] script) {
        scriptBytes = script;
        scriptPos = 0;
        advanceOp();
        opDone = false;
        scriptIndex = -1;
    }

    private void playScript(byte[] script) {
        loadScript(script);
    }

    private void gotoScript(int target) {
        loadScript(scriptTable[target]);
        scriptIndex = target;
        if (scriptIndex == 4 || scriptIndex == 5) {
            GameBase.setSoftKeys(-1, -1);
        }
    }

    private static int randomInt(int limit) {
        return (GameBase.random.nextInt() >>> 1) % limit;
    }

    private void sortByWeight() {
        for (int a = 1; a < drawOrder.length; a++) {
            int key;
            int valueKey;
            if ((key = drawOrder[a]) >= 0) {
                valueKey = objectY[key];
            } else {
                valueKey = position[1];
            }

            int b = a;
            int valueB;
            for (; b > 0; b--) {
                if ((valueB = drawOrder[b - 1]) >= 0) {
                    valueB = objectY[valueB];
                } else {
                    valueB = position[1];
                }

                if (valueKey > valueB) {
                    break;
                }
                drawOrder[b] = drawOrder[b - 1];
            }
            drawOrder[b] = (byte) key;
        }
    }

    private static boolean pushHistory(short value) {
        if (34 < GameBase.gameState.historyTop) {
            for (int a = 0; a < GameBase.gameState.history.length - 1; a++) {
                GameBase.gameState.history[a] = GameBase.gameState.history[a + 1];
            }
            GameBase.gameState.historyTop--;
        }
        GameBase.gameState.historyTop++;
        GameBase.gameState.history[GameBase.gameState.historyTop] = value;
        return true;
    }

    private static int popHistory() {
        if (GameBase.gameState.historyTop < 0) {
            return 0;
        }
        return GameBase.gameState.history[GameBase.gameState.historyTop--];
    }

    private int pickEncounterGroup() {
        int tile;
        if (GameBase.gameState.mapId == WORLD_MAP) {
            if (getTile(position[0], position[1]) >= 55 && getTile(position[0], position[1]) <= 60) {
                tile = (GameBase.random.nextInt() >>> 1) % 2 + 64;
            } else if (getTile(position[0], position[1]) >= 61 && getTile(position[0], position[1]) <= 65) {
                tile = 66;
            } else {
                tile = (position[0] - 1) / 32 + ((position[1] / 32) << 3);
            }
        } else {
            tile = defaultTile;
        }
        if (tile == -1) {
            return -1;
        }
        return GameBase.encounterTable[(tile << 3) + ((GameBase.random.nextInt() >>> 1) % 8)] & 0xFF;
    }

    private int getTerrainType() {
        byte tileId = getTile(position[0], position[1]);
        if (GameBase.gameState.mapId == WORLD_MAP) {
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
        return defaultType;
    }

    public final void onEnter() {
        if (state != nextState) {
            if (nextState == 12) {
                GameBase.setSoftKeys(-1, -1);
            }
        }
        super.onEnter();
        if (state == 5) {
            chooser.onEnter();
            return;
        }
        if (state == 8) {
            dialog.onEnter();
        }
    }

    private static void playPendingSound() {
        if (soundCooldown > 0) {
            soundCooldown--;
            return;
        }
        if (Display.frameCount % 10 != 0) {
            return;
        }
        int cue;
        if (GameBase.gameState.mapId == WORLD_MAP) {
            if (GameBase.gameState.vehicle == 3) {
                cue = 12;
            } else if (GameBase.gameState.vehicle == 2) {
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
        if (GameBase.gameState.mapId == WORLD_MAP) {
            if (38 == getTile(position[0], position[1])) {
                return false;
            }
            if (position[0] == 153 && position[1] == 147) {
                return false;
            }
            if (GameBase.gameState.vehicle == 3) {
                return false;
            }
            if (GameBase.gameState.vehicle == 2) {
                // Vehicle 2 caps the threshold at 1, about one roll in a hundred.
                if (1 < encounterThreshold) {
                    encounterThreshold = 1;
                }
            }
        }
        if (checkDamageFloor()) {
            return false;
        }
        if (pickEncounterGroup() == -1) {
            return false;
        }
        // encounterThreshold is a percent threshold that grows by one per call, up to 15. After an
        // encounter it drops to between -5 and -2, so at least three calls pass with no chance at
        // all.
        if (randomInt(100) < encounterThreshold) {
            encounterThreshold = -2 - randomInt(4);
            return true;
        }
        encounterThreshold++;
        if (15 < encounterThreshold) {
            encounterThreshold = 15;
        }
        return false;
    }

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
        // Steps 1 to 3 take one tick each. Step 4 calls runSubState every tick until it returns 12,
        // which ends the transition.
        switch (transState) {
            case 0:
                return;
            case 1:
                GameBase.setSoftKeys(-1, -1);
                transState = 2;
                break;
            case 2:
                redrawAll = true;
                transState = 3;
                break;
            case 3:
                serviceState = 8;
                finished = false;
                serviceKind = 0;
                index = 0;
                mode = 1;
                shownTextId = 16;
                frameInset = 0;
                transState = 4;
                break;
            case 4:
                serviceState = runSubState(serviceState, serviceKind, index);
                if (serviceState == 12) {
                    finished = true;
                    mode = 0;
                    transState = 0;
                }
                break;
        }
    }

    private void paintOverlay(Graphics g) {
        switch (GameBase.gameState.vehicle) {
            case 0:
                switch (transArg) {
                    case 0:
                        GameBase.uiIcons.drawFrame(g, 17, Display.screenWidth / 2, Display.screenHeight / 2);
                        break;
                    case 1:
                        GameBase.uiIcons.drawFrame(g, 18, Display.screenWidth / 2, Display.screenHeight / 2);
                        break;
                    case 2:
                        GameBase.uiIcons.drawFrame(g, 19, Display.screenWidth / 2, Display.screenHeight / 2);
                        break;
                }
                break;
            case 1:
                canoeSprite.draw(g, position[2], 0, 0 + (Display.screenWidth - 8 >> 1), 0 + (Display.screenHeight >> 1) - 3);
                break;
            case 2:
                boolean arrived = GameBase.gameState.shipPos[0] == 153 && GameBase.gameState.shipPos[1] == 147 && playerStep == 0;
                if (arrived == false) {
                    shipSprite.draw(g, position[2], animFrame, 0 + (Display.screenWidth - 8 >> 1), 0 + (Display.screenHeight >> 1) - 3);
                }
                break;
            case 3:
                airshipSprite.draw(g, GameBase.gameState.airshipPos[2], 0, 112, 106);
                break;
        }
    }

    private boolean runMusicOp() {
        if (isBusy()) {
            return false;
        }
        int itemId = readUnsignedByte();
        if (entryStep != 0) {
            pendingSound = itemId;
            return true;
        }
        return true;
    }

    private boolean runSoundOp() {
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
        tileData[x * mapHeight + y] = (byte) value;
    }

    private byte getTile(int x, int y) {
        return tileData[x * mapHeight + y];
    }

    public final void onExit() {
        dialog.onExit();
    }

    private void initOverview() {
        zoomIndex = 0;
        edgeFlags = 0;
        centerOverview();
        active = false;
    }

    // Lays out the buffer, then redraws it in four vertical strips.
    private void rebuildOverview() {
        boolean finished = false;
        int phase = 0;
        while (!finished) {
            int width = bufferCols / 4;
            int x = bufferCellX + (phase - 1) * width;
            switch (phase) {
                case 0:
                    refreshLayout();
                    bufferCellX = originX / cellSize;
                    bufferCellY = originY / cellSize;
                    bufferRingX = 0;
                    bufferRingY = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    redrawBuffer(x, bufferCellY, width, bufferRows);
                    break;
                case 4:
                    redrawBuffer(x, bufferCellY, bufferCols - width * 3, bufferRows);
                    break;
                default:
                    active = true;
                    finished = true;
                    break;
            }
            phase++;
        }
    }

    /*
     * Centre map view around entry point.
     */
    private void centerOverview() {

        computeScale();
        // determine screen centre
        int cx;
        int cy;
        switch (gameState.vehicle) {
            case 2:
                cx = gameState.shipPos[0];
                cy = gameState.shipPos[1];
                break;
            default:
                cx = gameState.savedPosition[0];
                cy = gameState.savedPosition[1];
                break;
        }
        {
            visibleCols = 1 + ((Display.screenWidth << 2) + zoom - 1) / zoom;
            visibleRows = 1 + ((Display.screenHeight - 14 << 2) + zoom - 1) / zoom;
        }
        if (visibleCols >= mapWidth + 6) {
            // whole map width fits, centre it exactly
            viewX = mapWidth / 2;
        } else {
            // centre on the chosen position
            viewX = cx;
            // keep the view from showing too much beyond the map
            computeOrigin();
            int dx = 0;
            if (originTileX < -3) {
                dx = -3 - originTileX; // don't show too much beyond left edge
            } else if (originTileX + visibleCols > mapWidth + 3) {
                dx = mapWidth + 3 - (originTileX + visibleCols); // don't show too much beyond right edge
            }
            viewX += dx;
        }
        if (visibleRows >= mapHeight + 6) {
            // whole map height fits, centre it exactly
            viewY = mapHeight / 2;
        } else {
            // centre on the chosen position
            viewY = cy;
            // keep the view from showing too much beyond the map
            computeOrigin();
            int dy = 0;
            if (originTileY < -3) {
                dy = -3 - originTileY; // don't show too much above top edge
            } else if (originTileY + visibleRows > mapHeight + 3) {
                dy = mapHeight + 3 - (originTileY + visibleRows); // don't show too much below bottom edge
            }
            viewY += dy;
        }
        computeOrigin();
        computeEdgeFlags();
    }

    private void refreshLayout() {
        computeScale();
        computeOrigin();
        computeEdgeFlags();
    }

    private void computeScale() {
        zoom = zoomLevels[zoomIndex];
        drawScale = 1;
        cellSize = 1;

        if (zoom <= 4) {
            drawScale = 4 / zoom;
        } else {
            cellSize = zoom >> 2;
        }
        visibleCols = 1 + ((Display.screenWidth << 2) + zoom - 1) / zoom;
        visibleRows = 1 + ((Display.screenHeight - 14 << 2) + zoom - 1) / zoom;

        // size of the map buffer in cells
        bitmapWidth = Display.mapImage.getWidth();
        bitmapHeight = Display.mapImage.getHeight();
        bufferCols = bitmapWidth / cellSize;
        bufferRows = bitmapHeight / cellSize;
        endX = bufferCols - (Display.screenWidth + cellSize - 1) / cellSize;
        endY = bufferRows - (Display.screenHeight - 14 + cellSize - 1) / cellSize;
        bitmapWidth = bufferCols * cellSize;
        bitmapHeight = bufferRows * cellSize;
    }

    private void computeOrigin() {
        // position of top-left of the view in pixels
        originX = (viewX * zoom >> 2) - (0 + Display.screenWidth / 2);
        originY = (viewY * zoom >> 2) - (0 + (Display.screenHeight - 14) / 2);

        // top-left of the view in tiles
        originTileX = (originX << 2) / zoom;
        originTileY = (originY << 2) / zoom;
    }

    private void computeEdgeFlags() {
        edgeFlags = 0;
        if (originTileX > -3) {
            edgeFlags |= 1; // left
        }
        if (originTileX + visibleCols < mapWidth + 3) {
            edgeFlags |= 1 << 1; // right
        }
        if (originTileY > -3) {
            edgeFlags |= 1 << 2; // top
        }
        if (originTileY + visibleRows < mapHeight + 3) {
            edgeFlags |= 1 << 3; // bottom
        }
    }

    private void updateOverview() {
        if (!consumed && active) {
            consumed = true;

            if (Display.isKeyPressed(4096L)) { // next zoom level
                zoomIndex++;
                if (zoomIndex >= zoomLevels.length) {
                    zoomIndex = 0; // back to the first level
                    centerOverview();
                }
                active = false; // buffer is rebuilt on the next pass
            } else if (Display.isKeyHeld(262400L)) {
                if ((edgeFlags & (1 << 3)) != 0) {
                    viewY += 6 * drawScale; // move down
                }
            } else if (Display.isKeyHeld(131076L)) {
                if ((edgeFlags & (1 << 2)) != 0) {
                    viewY -= 6 * drawScale; // move up
                }
            } else if (Display.isKeyHeld(32784L)) {
                if ((edgeFlags & 1) != 0) {
                    viewX -= 6 * drawScale; // move left
                }
            } else if (Display.isKeyHeld(65600L)) {
                if ((edgeFlags & 1 << 1) != 0) {
                    viewX += 6 * drawScale; // move right
                }
            } else {
                consumed = false;
            }
            if (!active) {
                setSoftKeys(-1, -1);
            }
            return;
        } else {
            refreshLayout();
            boolean offScreen = !active;

            if (!offScreen) {
                int buffered;

                // only update the map buffer when the view leaves it
                // view has moved past the left of the buffer
                if ((buffered = originX - bufferCellX * cellSize) < 0) {
                    int move = (-buffered + cellSize - 1) / cellSize;
                    if (move >= bufferCols) {
                        offScreen = true; // moved too far, rebuild all
                    } else {
                        // bufferCellX and bufferRingX must change before redrawBuffer, which maps cells
                        // into the buffer through bufferRingX - bufferCellX.
                        bufferCellX -= move;
                        bufferRingX -= move;
                        if (bufferRingX < 0) {
                            bufferRingX += bufferCols;
                        }
                        redrawBuffer(bufferCellX, bufferCellY, move, bufferRows);
                    }
                } // view has moved past the right of the buffer
                else if (buffered > bufferCols * cellSize - Display.screenWidth) {
                    int move = (buffered - endX * cellSize + (cellSize - 1)) / cellSize;
                    if (move >= bufferCols) {
                        offScreen = true; // moved too far, rebuild all
                    } else {
                        bufferCellX += move;
                        bufferRingX += move;
                        if (bufferRingX >= bufferCols) {
                            bufferRingX -= bufferCols;
                        }
                        redrawBuffer(bufferCellX + bufferCols - move, bufferCellY, move, bufferRows);
                    }
                } // same rules for vertical scrolling
                if (!offScreen) {
                    // view has moved past the top of the buffer
                    if ((buffered = originY - bufferCellY * cellSize) < 0) {
                        int move = (-buffered + cellSize - 1) / cellSize;
                        if (move >= bufferRows) {
                            offScreen = true; // moved too far, rebuild all
                        } else {
                            bufferCellY -= move;
                            bufferRingY -= move;
                            if (bufferRingY < 0) {
                                bufferRingY += bufferRows;
                            }
                            redrawBuffer(bufferCellX, bufferCellY, bufferCols, move);
                        }
                    } // view has moved past the bottom of the buffer
                    else if (buffered > bufferRows * cellSize - (Display.screenHeight - 14)) {
                        int move = (buffered - endY * cellSize + (cellSize - 1)) / cellSize;
                        if (move >= bufferRows) {
                            offScreen = true; // moved too far, rebuild all
                        } else {
                            bufferCellY += move;
                            bufferRingY += move;
                            if (bufferRingY >= bufferRows) {
                                bufferRingY -= bufferRows;
                            }
                            redrawBuffer(bufferCellX, bufferCellY + bufferRows - move, bufferCols, move);
                        }
                    }
                }
            }
            if (offScreen) {
                bufferCellX = originX / cellSize;
                bufferCellY = originY / cellSize;
                bufferRingX = bufferRingY = 0;
                redrawBuffer(bufferCellX, bufferCellY, bufferCols, bufferRows);
            }
            active = true;
            consumed = false;
            setSoftKeys(223, 150);
            return;
        }
    }

    private void drawMarkers(Graphics graphics) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 14);
        int inc = cellSize + 2;
        for (int i = 0; i < markers.length; i++) {
            int mapTileX = (markers[i][0] * zoom >> 2) - originX;
            int mapTileY = (markers[i][1] * zoom >> 2) - originY;
            int inner;
            int outer;
            if (i < 9) {
                inner = 0xFFFFFF;
                outer = 0xFF00FF;
            } else {
                inner = 0x000000;
                outer = 0xFFFF00;
            }
            graphics.setColor(inner);
            graphics.fillRect(mapTileX - 1, mapTileY - 1, inc, inc);
            graphics.setColor(outer);
            graphics.fillRect(mapTileX, mapTileY, inc - 2, inc - 2);
        }
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }


    private static void drawClippedImage(int clipX, int clipY, int clipW, int clipH, int imageX, int imageY, Graphics graphics) {
        if (clipH <= 0) {
            return;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(Display.mapImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
    }

    private static void fillWrapped(Graphics graphics, int x, int y, int w, int h) {
        // A fill larger than the display in either direction is split at Display.screenWidth or
        // Display.screenHeight. The covered area stays the same.
        if (w <= Display.screenWidth) {
            if (h <= Display.screenHeight) {
                graphics.fillRect(x, y, w, h);
            } else {
                graphics.fillRect(x, y, w, Display.screenHeight);
                graphics.fillRect(x, y + Display.screenHeight, w, h - Display.screenHeight);
            }
        } else if (h <= Display.screenHeight) {
            graphics.fillRect(x, y, Display.screenWidth, h);
            graphics.fillRect(x + Display.screenWidth, y, w - Display.screenWidth, h);
        } else {
            graphics.fillRect(x, y, Display.screenWidth, Display.screenHeight);
            graphics.fillRect(x + Display.screenWidth, y, w - Display.screenWidth, Display.screenHeight);
            graphics.fillRect(x, y + Display.screenHeight, Display.screenWidth, h - Display.screenHeight);
            graphics.fillRect(x + Display.screenWidth, y + Display.screenHeight, w - Display.screenWidth, h - Display.screenHeight);
        }
    }

    /*
     * Draw a rectangle of the map.
     */
    private void redrawBuffer(int startX, int startY, int cellsX, int cellsY) {
        Graphics graphics = Display.screenGraphics;
        int endX = startX + cellsX;
        int endY = startY + cellsY;
        if (startX >= endX || startY >= endY) {
            return;
        }
        // This is the cell's slot in the circular buffer. For example, bufferCellX 40, bufferRingX 95,
        // width 100 and startX 42 give slot 97. It needs startX >= bufferCellX - bufferRingX, which every
        // caller keeps, or the remainder turns negative.
        int drawStartX = (startX + (bufferRingX - bufferCellX)) % bufferCols * cellSize;
        int drawStartY = (startY + (bufferRingY - bufferCellY)) % bufferRows * cellSize;
        graphics.setClip(0, 0, bitmapWidth, bitmapHeight); // used as limit here
        // wash away old artefacts
        int drawEndX = drawStartX + cellsX * cellSize;
        int drawEndY = drawStartY + cellsY * cellSize;
        graphics.setColor(0xFF);
        if (drawEndX <= bitmapWidth) {
            if (drawEndY <= bitmapHeight) {
                fillWrapped(graphics, drawStartX, drawStartY, drawEndX - drawStartX, drawEndY - drawStartY);
            } else {
                // need two fills when wrapping in y
                fillWrapped(graphics, drawStartX, drawStartY, drawEndX - drawStartX, bitmapHeight - drawStartY);
                fillWrapped(graphics, drawStartX, 0, drawEndX - drawStartX, drawEndY - bitmapHeight);
            }
        } else {
            if (drawEndY <= bitmapHeight) {
                // only need two fills when wrapping in x
                fillWrapped(graphics, drawStartX, drawStartY, bitmapWidth - drawStartX, drawEndY - drawStartY);
                fillWrapped(graphics, 0, drawStartY, drawEndX - bitmapWidth, drawEndY - drawStartY);
            } else {
                // need four fills when wrapping in both x and y
                fillWrapped(graphics, drawStartX, drawStartY, bitmapWidth - drawStartX, bitmapHeight - drawStartY);
                fillWrapped(graphics, 0, drawStartY, drawEndX - bitmapWidth, bitmapHeight - drawStartY);
                fillWrapped(graphics, drawStartX, 0, bitmapWidth - drawStartX, drawEndY - bitmapHeight);
                fillWrapped(graphics, 0, 0, drawEndX - bitmapWidth, drawEndY - bitmapHeight);
            }
        }
        if (cellsX == 1) {
            int cellY = drawStartY;
            for (int y = startY; y < endY; y++, cellY += cellSize) {
                if (cellY >= bitmapHeight) {
                    cellY -= bitmapHeight;
                }
                drawTile(graphics, startX * drawScale, y * drawScale, drawStartX, cellY);
            }
            return;
        }
        if (cellsY == 1) {
            int cellX = drawStartX;
            for (int x = startX; x < endX; x++, cellX += cellSize) {
                if (cellX >= bitmapWidth) {
                    cellX -= bitmapWidth;
                }
                drawTile(graphics, x * drawScale, startY * drawScale, cellX, drawStartY);
            }
            return;
        }
        int cellX = drawStartX;
        for (int x = startX; x < endX; x++, cellX += cellSize) {
            if (cellX >= bitmapWidth) {
                cellX -= bitmapWidth;
            }
            int cellY = drawStartY;
            for (int y = startY; y < endY; y++, cellY += cellSize) {
                if (cellY >= bitmapHeight) {
                    cellY -= bitmapHeight;
                }
                drawTile(graphics, x * drawScale, y * drawScale, cellX, cellY);
            }
        }
    }

    /*
     * Draw single cell.
     */
    private void drawTile(Graphics graphics, int tileX, int tileY, int x, int y) {
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return;
        }
        int color;
        byte cell;
        if ((cell = getTile(tileX, tileY)) <= 14) {
            color = 0x3FA93F;
        } else if (15 <= cell && cell <= 23) {
            color = 0x206E30;
        } else if (24 <= cell && cell <= 28) {
            color = 0x9FBFBF;
        } else if (29 <= cell && cell <= 33) {
            color = 0xFFC762;
        } else if (34 <= cell && cell <= 54) {
            color = 0xF0F0F0;
        } else if (55 <= cell && cell <= 60) {
            color = 0x42C7FF;
        } else if (66 <= cell && cell <= 74) {
            color = 0xC77F3F;
        } else if (75 <= cell) {
            color = 0xF0F0F0;
        } else {
            // tiles 61..65 are drawn only next to a tile outside that range
            int edges = 0;
            int tx;
            int ty;
            if ((tx = tileX + drawScale) < mapWidth && (getTile(tx, tileY) < 61 || 65 < getTile(tx, tileY))) {
                edges = 1; // neighbour on the right
            }
            if (edges == 0) {
                if ((tx = tileX - drawScale) >= 0 && (getTile(tx, tileY) < 61 || 65 < getTile(tx, tileY))) {
                    edges = 1; // neighbour on the left
                }
            }
            if (edges == 0) {
                if ((ty = tileY + drawScale) < mapHeight && (getTile(tileX, ty) < 61 || 65 < getTile(tileX, ty))) {
                    edges = 1; // neighbour below
                }
            }
            if (edges == 0) {
                if ((ty = tileY - drawScale) >= 0 && (getTile(tileX, ty) < 61 || 65 < getTile(tileX, ty))) {
                    edges = 1; // neighbour above
                }
            }
            if (edges == 0) {
                return;
            }
            color = 0x5AA0FF;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, cellSize, cellSize);
    }



    /*
     * Creates the off-screen tile buffer once.
     */
    static void ensureScratchImage() {
        if (scratchImage == null) {
            scratchImage = Image.createImage(((Display.screenWidth + 8 - 1) / 8 + 1) << 3, ((Display.screenHeight + 8 - 1) / 8 + 1) << 3);
            scratchGraphics = scratchImage.getGraphics();
        }
    }




    private void setWrapping(boolean horizontal, boolean vertical) {
        wrapWidth = lastWidth = mapWidth;
        wrapHeight = lastHeight = mapHeight;
        dirty = false;
        wrapX = horizontal;
        wrapY = vertical;
    }

    private void drawBufferRegion(int x, int y, int w, int h) {

        int endX = x + w;
        int endY = y + h;
        if (x >= endX || y >= endY) {
            return;
        }
        int origChunkW = (Display.screenWidth + 8 - 1) / 8 + 1;
        int scratchW = origChunkW << 3;
        int origChunkH = (Display.screenHeight + 8 - 1) / 8 + 1;
        int scratchH = origChunkH << 3;
        scratchGraphics.setClip(0, 0, scratchW, scratchH); // whole scratch buffer
        // position of the first cell in the circular buffer
        int origDrawX = ((x + (ringColumn - ringTileX)) % origChunkW) << 3;
        int origDrawY = ((y + (ringRow - ringTileY)) % origChunkH) << 3;
        // bring coordinates into the first repeat of a wrapping map
        int origStartX = wrapX ? x - x % wrapWidth : 0;
        int origEndX = endX - origStartX;
        x -= origStartX;
        int origStartY = wrapY ? y - y % wrapHeight : 0;
        int origEndY = (endY - origStartY);
        y -= origStartY;
        int columnEndY = origEndY; // end row for each column of a full redraw
        if (w == 1) {
            int srcY = origDrawY;
            for (int y0 = y; y0 < origEndY; y0++, srcY += 8) {
                if (wrapY && y0 == wrapHeight) {
                    y0 = 0; // continue from the top of the map
                    origEndY -= wrapHeight;
                }
                if (srcY >= scratchH) {
                    srcY -= scratchH;
                }
                drawCell(scratchGraphics, x, y0, origDrawX, srcY);
            }
        } else if (h == 1) {
            int srcX = origDrawX;
            for (int x0 = x; x0 < origEndX; x0++, srcX += 8) {
                if (wrapX && x0 == wrapWidth) {
                    x0 = 0; // continue from the left of the map
                    origEndX -= wrapWidth;
                }
                if (srcX >= scratchW) {
                    srcX -= scratchW;
                }
                drawCell(scratchGraphics, x0, y, srcX, origDrawY);
            }
        } else {
            int srcX = origDrawX;
            for (int x0 = x; x0 < origEndX; x0++, srcX += 8) {
                if (wrapX && x0 == wrapWidth) {
                    x0 = 0; // continue from the left of the map
                    origEndX -= wrapWidth;
                }
                if (srcX >= scratchW) {
                    srcX -= scratchW;
                }
                int srcY = origDrawY;
                int winEndY = columnEndY;
                for (int y0 = y; y0 < winEndY; y0++, srcY += 8) {
                    if (wrapY && y0 == wrapHeight) {
                        y0 = 0; // continue from the top of the map
                        winEndY -= wrapHeight;
                    }
                    if (srcY >= scratchH) {
                        srcY -= scratchH;
                    }
                    drawCell(scratchGraphics, x0, y0, srcX, srcY);
                }
            }
        }
    }

    /*
     * Draw image with clip rectangle.
     */
    private static void drawScratchImage(int clipX, int clipY, int clipW, int clipH, int imageX, int imageY, Graphics graphics) {
        if (clipH <= 0) {
            return;
        }
        setClipRect(clipX, clipY, clipW, clipH, graphics);
        graphics.drawImage(scratchImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
    }

    /*
     * Set clip rectangle.
     */
    private static void setClipRect(int x, int y, int w, int h, Graphics graphics) {
        graphics.setClip(x, y, w, h);
    }

    /*
     * Draw single cell.
     */
    private void drawCell(Graphics graphics, int tileX, int tileY, int x, int y) {
        byte cell;
        if (tileX < 0 || tileX >= wrapWidth || tileY < 0 || tileY >= wrapHeight) {
            cell = fillTiles[gameState.mapId]; // outside the map
        } else {
            cell = getTile(tileX, tileY);
        }
        int iY = (cell / 16) << 3;
        int iX = (cell % 16) << 3;
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(tileImages[gameState.stairState], x - iX, y - iY, Graphics.LEFT | Graphics.TOP);
    }

}
