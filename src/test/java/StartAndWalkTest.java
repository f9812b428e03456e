/*
 * Checks the opening world map and walking on it through the FieldCase helpers: each test starts
 * its own game with newGame, drives keys with press, hold or raw key events, advances frames until
 * the step finishes, then reads the position triple from position(), which holds x, y and facing.
 * The asserts fix the facing codes: right gives 3, left 1, up 2 and down 0. Private field state is
 * read and changed with get, set, call and base, and map cells are read with tile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartAndWalkTest extends FieldCase {

    @Test
    public void theGameOpensOnTheWorldMapWithTheLeaderInTheMiddle() throws Exception {
        newGame(null);
        assertEquals(2, field.state);
        assertEquals(0, GameBase.gameState.mapId);
        assertArrayEquals(new int[] {GameState.START_X, GameState.START_Y, 0}, position());
        int[] px = screenPixels();
        // The cell is offset by 8 before halving, so cx is the left edge of a centred 8-pixel
        // cell; the sampled pixel is 3 right and 4 down inside it, and the grass sample lies 20
        // pixels left of it.
        int cx = (Display.screenWidth - 8) / 2, cy = Display.screenHeight / 2;
        // the leader (class 0, red) stands on grass in the middle; the soft-key bar says Menu
        assertEquals(0xd04040, pixel(px, cx + 3, cy + 4));
        assertEquals(0x3fa93f, pixel(px, cx - 20, cy));
        // A left soft key of -1 means no label there; the right key carries text id 154, which
        // getText resolves to Menu.
        assertEquals(-1, base("leftKey"));
        assertEquals(154, base("rightKey"));
        assertEquals("Menu", GameBase.getText(154));
        assertEquals(0, pixel(px, Display.screenWidth / 2, Display.screenHeight - 7));
    }

    @Test
    public void directionKeysStepOneCellWithTheScrollingAnimation() throws Exception {
        newGame(null);
        int steps = GameBase.gameState.stepCount;
        // The key is released after two frames, so the asserts catch the move part-way: scrolling
        // is still under way and the logical x has not changed yet.
        canvas.keyPressed(RIGHT);
        frames(2);
        canvas.keyReleased(RIGHT);
        // mid-step: the view scrolls from the cell left toward the next one
        assertTrue((Integer) get("scrollStepsLeft") > 0);
        assertTrue((Integer) get("playerStep") > 0);
        assertEquals(GameState.START_X, position()[0]);
        // settle lets the step finish; only then do x and the step counter move on and the facing
        // become 3.
        settle(20);
        assertArrayEquals(new int[] {GameState.START_X + 1, GameState.START_Y, 3}, position());
        assertEquals(steps + 1, GameBase.gameState.stepCount);
        // the digit keys walk too: 8 is down
        canvas.keyPressed(Canvas_KEY_NUM8);
        frames(1);
        canvas.keyReleased(Canvas_KEY_NUM8);
        settle(20);
        assertArrayEquals(new int[] {GameState.START_X + 1, GameState.START_Y + 1, 0}, position());
        assertEquals(steps + 2, GameBase.gameState.stepCount);
    }

    /**
     * 56 is the MIDP key code of the digit 8, sent raw so that the numeric-pad path is tested as
     * well as the arrow keys.
     */
    static final int Canvas_KEY_NUM8 = 56;

    @Test
    public void mountainsAndWaterBlockTheWay() throws Exception {
        newGame(new int[] {20, 16});
        // Holding up from (20,16) toward this cell leaves the position unchanged and only turns
        // the leader to face up, code 2.
        assertTrue(tile(20, 15) >= 66);
        hold(UP, 1);
        settle(20);
        assertArrayEquals(new int[] {20, 16, 2}, position());
        assertEquals(55, tile(17, 24));
        newGame(new int[] {16, 24});
        hold(RIGHT, 1);
        settle(20);
        assertArrayEquals(new int[] {16, 24, 3}, position());
        // isPassable takes x then y; these two neighbouring cells on row 20 show where passability
        // changes.
        assertFalse((Boolean) call("isPassable", 28, 20));
        assertTrue((Boolean) call("isPassable", 27, 20));
    }

    @Test
    public void theWorldMapWrapsAtItsEdges() throws Exception {
        newGame(new int[] {0, 20});
        set("encounterThreshold", -5);
        hold(LEFT, 1);
        settle(20);
        // Stepping left from x 0 lands on x 63, since the map is 64 cells wide; the vertical case
        // below likewise goes from y 0 to y 63.
        assertArrayEquals(new int[] {63, 20, 1}, position());
        newGame(new int[] {4, 0});
        set("encounterThreshold", -5);
        hold(UP, 1);
        settle(20);
        assertArrayEquals(new int[] {4, 63, 2}, position());
    }

    @Test
    public void theWorldRecordIsReadIntoTheMap() throws Exception {
        newGame(null);
        assertEquals(64, get("mapWidth"));
        assertEquals(64, get("mapHeight"));
        // cells of the generator's world: a dock, the town, the dungeon, a bridge, runs of sea
        assertEquals(5, tile(27, 23));
        assertEquals(34, tile(12, 18));
        assertEquals(36, tile(4, 32));
        assertEquals(38, tile(17, 27));
        // The same tile at rows 0 and 63 of column 40 shows the sea runs across the wrap seam.
        assertEquals(61, tile(40, 0));
        assertEquals(61, tile(40, 63));
    }
}
