import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-entity data lives in parallel arrays indexed by entity slot, and only slots below
 * objectCount are read.
 */
public final class MapScreen extends GameBase {
private Resource resource;
private Script script;
private int[] cursorPos = new int[4];
private static short[][] tileTable;
private int mapLayer;
private int mapWidth;
private int mapHeight;
private boolean mapLoaded;
private byte[] mapBuffer = new byte[65536];
private byte[][] layerData;
private int[] layerOffsets;
private int[] layerSizes;
private byte[] tileFlags;
private int originCol;
private int originRow;
private byte[] screenBuffer = new byte[7920];
private byte[] eventData;
private byte[][] spriteData;
private int[] position;
private static Sprite playerSprite;
private static Sprite npcSprite;
private static Sprite effectSprite;
private int frameCounter;
private int viewOffsetX = 37;
private int viewOffsetY = 53;
private int viewMode;
private Sprite cursorSprite;
private int cameraX;
private int cameraY;
private int cameraSpeed;
private long lastTickTime;
private int targetX;
private int targetY;
private int targetDir;
private int targetSteps;
private boolean scrolling = false;
private int scrollDx = 0;
private int scrollDy = 0;
private int scrollTargetX;
private int scrollTargetY;
private boolean shaking = false;
private boolean flashing = false;
private int shakeTimer;
private int shakeAmount = 4;
private int flashTimer;
private int flashColor;
private static short[][] eventTable;
private boolean eventRunning = false;
private int eventPointer = 0;
private int eventWait = 0;
private int eventId;
private byte[] eventScript;
private boolean eventPaused;
private int objectCount;
private int[] entityX;
/**
 * This is the movement state of each entity; the codes are listed in tickEntities, and 0 means
 * inactive.
 */
private int[] costs;
private int[] objectX;
private int[] objectY;
private int[] objectType;
private int[] objectImage;
private int[] entityState;
private int[] objectLayer;
private int[] objectSize;
private int[] entityKind;
private int[] entityColor;
private int[] frames;
private int[] objectFlag;
private int[] counters;
private int[] entityFrame;
private int[] objectOriginX;
private int[] objectOriginY;
private int[] objectPrevX;
private int[] objectPrevY;
private int[] dirX;
private int[] dirY;
private int[] cooldowns;
private boolean[] objectVisible;
private int[] entityScale;
private int[] objectVariant;
private int[] moveStep;
private long[] nextActionTime;
private int rotationState = 4;
private int stepIndex;
private int stepCount;
private static byte[] tileAttributes;
private static byte[] tilePalette;
private static byte[] tileMasks;
private static short[] warpSources;
private static short[] warpTargets;
private static short[][] tileGroups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
        {203, 207, 210}};
private int[] doorX;
private int[] doorY;
private byte[] doorData;
private int doorCount;
private static int screenWidth;
private static int screenHeight;
private static int viewWidth;
private static int viewHeight;
private static int viewLeft;
private static int viewTop;
private static int centerX;
private static int centerY;
private static byte[] fontWidths;
private Sprite balloonSprite;
private boolean balloonVisible;
private int balloonX;
private int balloonY;
private int balloonTimer;
private int balloonType;
private int menuIndex;
private int menuCount;
private int menuScroll;
private int menuTop;
private int menuWidth;
private int menuHeight;
private int menuResult;
private int messageIndex;
private int messageLength;
private int messageLine;
private int dialogState;
private int stageState;
private boolean messageDone;
private boolean messageWaiting;
private int actorIndex;
private int actionType;
private boolean menuOpen;
private boolean confirmOpen;
private boolean fadeActive;
private boolean introDone;
private boolean endingFlag;
private int activeSprite = -1;
private int selectedSlot = 0;
private int selectedItem;
private boolean soundEnabled;
private boolean vibrationEnabled;
private boolean autoSave;
private boolean paused;
private int fadeLevel = -4;
private int pendingEvent = -1;
/**
 * The event stack holds at most 100 entries.
 */
private int[] eventStack = new int[100];
private int stackDepth = 0;
private int stackBase = 0;
private int returnPointer;
private int loopCounter;
private int moveSpeed = 4;
private int stepCounter = 0;
private static boolean firstRun;
private int encounterRate;
private int encounterStep = 5;
private String mapName;
private int textIndex;
private String[][] dialogText;
private int textX;
private int textY;
private int textWidth;
private int textHeight;
private int textLines;
private int textPage;
private int textSpeed;
private int textTimer;
private int textColor;
private boolean textVisible;
private int choiceIndex;
private int choiceCount;
private int choiceResult;
private int blinkTimer = 0;
private int itemId;
private int itemCount;
private int[] itemList;
/**
 * These are four slot positions as x, y pairs, 20 pixels apart on one row.
 */
private int[][] slotPositions = {{52, 29}, {72, 29}, {92, 29}, {112, 29}};
private int slotIndex = 0;
public static boolean repaintNeeded;
private int transArg;
private int transMode;
private static int pendingSound;
public static int soundCooldown;
private static byte[] cueBuf = new byte[3];
private byte[] saveData;
private int saveSlot;
private byte[][] saveBlocks;
private int loadedSlot;
private static Image bannerImage;
private static Image frameImage;
private static Image[] tileImages = new Image[2];
private static Dialog actionPanel;
private static Dialog detailPanel;
private static Dialog listPanel;
private static int[] zoomLevels = { 2, 4, 8, 12, 16 };
private int fadeCount;
private int cellSize;
private int cursorOffsetX;
private int cursorOffsetY;
private int visibleCols;
private int visibleRows;
private int scrollCol;
private int scrollRow;
private int scrollPixelX;
private int scrollPixelY;
private int drawCols;
private int drawRows;
private byte edgeMask;
private int bufferCols;
private int bufferRows;
private int wrapMarginX;
private int wrapMarginY;
private int bufferWidth;
private int bufferHeight;
private int ringOffsetX;
private int ringOffsetY;
private int ringCol;
private int ringRow;
private static int currentOriginX;
private static int currentOriginY;
private static int lastWidth;
private static int lastHeight;
private static int lastOriginX;
private static int lastOriginY;
private static int redrawCount;
static boolean dirty;
static Image scratchImage = null;
static Graphics scratchGraphics = null;
private static int cameraPixelX;
private static int cameraPixelY;
private static boolean wrapX = false;
private static boolean wrapY = false;
static int layerColorA;
static int lastLayerColorA;
private boolean redrawPending;
private boolean layoutPending;

public MapScreen() {
    byte[] pattern = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
    loadedSlot = -1;
    fadeCount = 0;
    cellSize = 0;
    cursorOffsetX = 0;
    cursorOffsetY = 4;
    visibleCols = 1;
    visibleRows = 1;
    redrawPending = false;
    layoutPending = false;
}

private void tickEntities() {
// Entities stand still while dialogState is 8, 9, 10 or 34, during a transition, after the intro
// or ending flags are set, or while busy.
if ((dialogState == 8 || dialogState == 9 || dialogState == 10 || dialogState == 34 ? false : isTransitioning() ? false : introDone || endingFlag ? false : !isBusy()))
{

long currentTimeMillis = System.currentTimeMillis();

// state codes: 0 inactive, 100/110 idle, 200 and 310 stepping, 300 starting a step at moveSpeed
for (int i = 0; i < objectCount;
 i++)
{
switch (costs[i])
{
case 100: 
    // An entity spends one tick at 100 before it becomes idle at 110.
    costs[i] = 110;
    break;
case 110: 
    if (0 < cooldowns[i]) {
        cooldowns[i] -= 1;
    }
    // objectVariant 0 never wanders; any other value is both the step speed and the key for the
    // wait in computeDelay.
    if ((objectVariant[i] != 0) && 
        (currentTimeMillis >= nextActionTime[i]) && 
        (tryMove(i, chooseDirection(i), objectVariant[i])))
    {
        costs[i] = 200;
    }
    break;
case 200: 
    if (0 < cooldowns[i]) {
        cooldowns[i] -= 1;
    }
    updateFacing(i);
    // Progress toward the next cell counts up by moveStep each tick and the step ends once it
    // passes 15, so a cell is 16 units: at moveStep 4 the step takes four ticks (4, 8, 12, 16), at
    // moveStep 2 it takes eight.
    entityScale[i] += moveStep[i];
    if (15 < entityScale[i])
    {
        entityScale[i] = 0;
        moveStep[i] = 0;
        // The target cell becomes the real position only when the step ends, so findEntityAt still
        // reports the entity at its old cell during the step.
        objectX[i] = objectPrevX[i];
        objectY[i] = objectPrevY[i];
        nextActionTime[i] = (currentTimeMillis + computeDelay(i));
        costs[i] = 100;
    }
    break;
case 300: 

    if (tryMove(i, chooseDirection(i), moveSpeed)) {
        costs[i] = 310;
    }
    break;
case 310: 
    updateFacing(i);
    entityScale[i] += moveStep[i];
    if (15 < entityScale[i])
    {
        entityScale[i] = 0;
        moveStep[i] = 0;
        objectX[i] = objectPrevX[i];
        objectY[i] = objectPrevY[i];
        nextActionTime[i] = (currentTimeMillis + computeDelay(i));
        costs[i] = 100;
    }
    break;
}
}

for (int i = 0; i < objectCount; i++) {
    if ((costs[i] != 0) && ((objectFlag[i] != 0) || (entityScale[i] != 0)))
    {

        switch (entityKind[i])
        {
        case 19: 
            if ((counters[i] == 0) && (0 < entityFrame[i])) {
            }
            break;
        case 27: 

            if (GameBase.gameState.stage == 18) {
                if (GameBase.entityDefs[entityKind[i]].getRange(0) <= entityFrame[i])
                {
                    // from 4, pick the next enabled direction in rotation; otherwise go back to 4
                    int nextColor;
                    // Starting from rotationState 4, the tries check flags 45, 46, 47 and 48 in
                    // turn, giving colours 1, 0, 3, 2; rotationState is a field, so the next pick
                    // resumes after the last colour chosen. Five tries cover all four flags plus
                    // the first pass through case 4.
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
                    entityColor[i] = nextColor;
                    // The colour is written into the shared entity definition, so every entity of
                    // kind 27 takes it.
                    GameBase.entityDefs[entityKind[i]].entityVariant = entityColor[i];
                    entityFrame[i] = 0;
                }
            }
            break;
        }
        // While moving at moveSpeed, the frame advances every tick whatever the rate.
        if ((costs[i] == 300) || (costs[i] == 310))
        {
            entityFrame[i] += 1;
        }
        else
        {
          // frames selects the animation rate: 1 advances every 20 ticks, 2 every 10, 3 every 3, 4
          // every 2 and 5 every tick. Any other value never advances; continue skips the increment
          // below.
          switch (frames[i])
            {
        case 1: 
            counters[i] += 1;
            if (20 <= counters[i])
            {
                counters[i] = 0;
                break;
            }
            else {
                continue;
            }
        case 2: 
            counters[i] += 1;
            if (10 <= counters[i])
            {
                counters[i] = 0;
                break;
            }
            else
                continue;
        case 3: 
            counters[i] += 1;
            if (3 <= counters[i])
            {
                counters[i] = 0;
                break;
            }
            else
                continue;
        case 4: 
            counters[i] += 1;
            if (2 <= counters[i])
            {
                counters[i] = 0;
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

private void activateEntity(int idx)
{
for (int i = 0; i < objectCount; i++) {
    if (entityX[i] == idx)
    {
        // Only the first entity with this id is looked at; an entity that is already active keeps
        // its state.
        if (costs[i] == 0) {
            costs[i] = 100;
        }
        return;
    }
}
}

private void deactivate(int i) {
    for (int j = 0; j < objectCount; j++) {
        if (entityX[j] == i)
        {
            costs[j] = 0;
            handleTap(objectX[j], objectY[j]);
            handleTap(objectX[j], objectY[j] - 1);
            return;
        }
    }
}

/**
 * This runs a scripted step in stages and returns true when the step is done or dropped, false to
 * be called again. It never sets stageState back to 0.
 */
private boolean moveToTarget()
{
switch (stageState)
{
case 0:
    actorIndex = readUnsignedByte();
    actionType = readUnsignedByte();

    // The actor's speed and animation rate are saved here and restored on every return true. Kind
    // 19 steps at speed 2, and all others at 4.
    stepIndex = objectVariant[actorIndex];
    stepCount = frames[actorIndex];

    objectVariant[actorIndex] = 4;
    frames[actorIndex] = 3;

    if (entityKind[actorIndex] == 19) {
        objectVariant[actorIndex] = 2;
    }

    stageState = 1;
// Stage 0 falls through, so the step is tried on the same call.
case 1: 
    boolean handled = false;

    if (costs[actorIndex] == 0)
    {
        handled = true;
    }
    else if (costs[actorIndex] == 110)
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

        objectPrevX[actorIndex] = (objectX[actorIndex] + dirX[actorIndex]);
        objectPrevY[actorIndex] = (objectY[actorIndex] + dirY[actorIndex]);

        if (objectPrevX[actorIndex] < 0) {
            objectPrevX[actorIndex] = (mapWidth - 1);
        }
        if (mapWidth <= objectPrevX[actorIndex]) {
            objectPrevX[actorIndex] = 0;
        }
        if (objectPrevY[actorIndex] < 0) {
            objectPrevY[actorIndex] = (mapHeight - 1);
        }
        if (mapHeight <= objectPrevY[actorIndex]) {
            objectPrevY[actorIndex] = 0;
        }
        moveStep[actorIndex] = (0 < objectVariant[actorIndex] ? objectVariant[actorIndex] : 1);

        entityScale[actorIndex] += moveStep[actorIndex];
        costs[actorIndex] = 200;
        handled = true;
    }

    // An actor that is active but not at 110, including one at 100, gets its saved values back and
    // the command ends without a step.
    if (handled == false)
    {
        objectVariant[actorIndex] = stepIndex;
        frames[actorIndex] = stepCount;
        return true;
    }
    stageState = 2;

    break;
case 2: 
    // tickEntities sets 100 when the step ends, which ends the command.
    if ((costs[actorIndex] == 100) || (costs[actorIndex] == 110))
    {
        objectVariant[actorIndex] = stepIndex;
        frames[actorIndex] = stepCount;
        return true;
    }
    break;
}
return false;
}

/**
 * The wait is in milliseconds, because it is added to currentTimeMillis: variant 1 uses
 * randomInt(4000), variant 4 uses randomInt(500), and any other variant does not wait.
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
 * This makes up to 10 random picks. If none is passable, the last pick is returned anyway and
 * tryMove refuses it.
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
// codes in entityState. Any other code keeps the previous dirX and dirY.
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
objectOriginX[i] = objectX[i];
objectOriginY[i] = objectY[i];

objectPrevX[i] = (objectX[i] + dirX[i]);
objectPrevY[i] = (objectY[i] + dirY[i]);

// Passability is checked on the unwrapped cell, before any edge handling. A refused step drops the
// entity back to 100, so a failed attempt from state 300 also ends in idle rather than retrying.
if (!canMoveTo(objectPrevX[i], objectPrevY[i], i))
{
    costs[i] = 100;
    return false;
}
// A step off the map edge is refused and no step starts, unlike moveToTarget, which wraps the
// actor to the far side.
if (objectPrevX[i] < 0)
{
    objectPrevX[i] = (mapWidth - 1);
    costs[i] = 100;
    return false;
}
if (mapWidth <= objectPrevX[i])
{
    objectPrevX[i] = 0;
    costs[i] = 100;
    return false;
}
if (objectPrevY[i] < 0)
{
    objectPrevY[i] = (mapHeight - 1);
    costs[i] = 100;
    return false;
}
if (mapWidth <= objectPrevY[i])
{
    objectPrevY[i] = 0;
    costs[i] = 100;
    return false;
}
moveStep[i] = speed;

entityScale[i] += moveStep[i];
return true;
}

private void updateFacing(int i)
{
if (dirX[i] == 1) {
    entityState[i] = 3;
}
if (dirX[i] == -1) {
    entityState[i] = 1;
}
if (dirY[i] == 1) {
    entityState[i] = 0;
}
if (dirY[i] == -1) {
    entityState[i] = 2;
}
}

private int findEntityAt(int col, int row)
{
for (int k = 0; k < objectCount; k++) {
    if ((col == objectX[k]) && (row == objectY[k]) && (costs[k] != 0)) {
        return k;
    }
}
return -1;
}

private void updateState(int i, int action)
{
if (costs[i] == 0) {
    return;
}

switch (action)
{
case 1: 
    if (spriteData[objectSize[i]] == null) break;
    if (spriteData[objectSize[i]].length <= 0) {
        break;
    }
    activeSprite = i;

    break;
case 2: 
    // Speeding up needs a cooldown of at least 6 when moveSpeed is above 4, and at least 8
    // otherwise.
    if (4 < moveSpeed)
    {
        if (cooldowns[i] < 6) {
            return;
        }
    }
    else if (cooldowns[i] < 8) {
        return;
    }
    if ((costs[i] == 110) || (costs[i] == 100))
    {
        // From idle, only the state changes; tickEntities starts the step at moveSpeed on its next
        // pass.
        costs[i] = 300;
        return;
    }
    if (costs[i] != 200) {
        break;
    }
    int nextX = objectPrevX[i];
    int nextY = objectPrevY[i];
    // keep the current step while the target cell is on or next to position
    if ((nextX == position[0] && nextY == position[1]) || (nextX + 1 == position[0] && nextY == position[1]) || (nextX - 1 == position[0] && nextY == position[1]) || (nextX == position[0] && nextY + 1 == position[1]) || (nextX == position[0] && nextY - 1 == position[1])) {
        break;
    }
    // The step changes speed only when progress is a multiple of the new step, so it stays in line
    // with that step. For example, with moveSpeed 8 at progress 4 the step first becomes 4; at 8
    // it can then switch to 8 and land on 16.
    if (entityScale[i] % moveSpeed == 0)
    {
        moveStep[i] = moveSpeed;
        return;
    }
    if (entityScale[i] % 4 != 0) break;
    moveStep[i] = 4;
}
}

/**
 * A positive delay counts down but stops at 1, so this method never brings it to 0.
 */
private static void decrementCooldowns() {
for (int i = 0; i < GameBase.gameState.players.length; i++) {
    if (0 < GameBase.gameState.players[i].delay) {
        GameBase.gameState.players[i].delay -= 1;
        if (GameBase.gameState.players[i].delay <= 0) {
            GameBase.gameState.players[i].delay = 1;
        }
    }
}
}

/**
 * For each of the first four players, status bit 0x2 wins over bit 0x1. Only a player with neither
 * bit is marked 41 when its mask shares a bit with i.
 */
private void updateSlotStates(int i)
{
for (int j = 0; j < 4; j++)
{
    if ((GameBase.gameState.players[j].status & 0x2) != 0) {
        cursorPos[j] = 42;
    } else if ((GameBase.gameState.players[j].status & 0x1) != 0) {
        cursorPos[j] = 32;
    } else {
        cursorPos[j] = 30;
    }
    if ((cursorPos[j] == 30) && ((i & GameBase.gameState.players[j].getMask()) != 0)) {
        cursorPos[j] = 41;
    }
}
}
}
