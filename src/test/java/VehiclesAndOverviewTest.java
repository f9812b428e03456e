/*
 * Tests travel by canoe, boat and airship, the passability rule of each travel mode, and the
 * zoomable map overview. Each test starts a game at a chosen cell, sets a game-state flag, loads
 * map 0 again at that cell, and then walks one cell at a time with step. It checks the vehicle
 * code, move speed and cell after each step; vehicle codes 0 to 3 are the ones the passability
 * table loops over. The overview test uses field.state and the overview's zoom, scroll-origin and
 * edge-flag fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VehiclesAndOverviewTest extends FieldCase {
    /**
     * 48 is the MIDP key code of the digit 0.
     */
    static final int ZERO = 48;

    /**
     * Drops the facing from the position triple so that only cells are compared.
     */
    int[] cell() throws Exception {
        return new int[] {position()[0], position()[1]};
    }

    @Test
    public void withTheCanoeTheRiverCanBePaddled() throws Exception {
        newGame(new int[] {16, 24});
        GameBase.gameState.flags[43] = true;
        load(0, new int[] {16, 24});
        // Trace: from (16,24), right reaches (17,24) and sets vehicle 1; down moves to (17,25)
        // with vehicle still 1; right then reaches (18,25) and vehicle goes back to 0.
        step(RIGHT);
        assertArrayEquals(new int[] {17, 24}, cell());
        assertEquals(1, GameBase.gameState.vehicle);
        step(DOWN);
        assertEquals(1, GameBase.gameState.vehicle);
        step(RIGHT);
        assertArrayEquals(new int[] {18, 25}, cell());
        assertEquals(0, GameBase.gameState.vehicle);
    }

    @Test
    public void theBoatIsBoardedFromItsDockSailsAndIsLeftAtADock() throws Exception {
        newGame(new int[] {26, 23});
        GameBase.gameState.flags[16] = true;
        load(0, new int[] {26, 23});
        // onto the dock, then onto the boat beside it
        step(RIGHT);
        assertEquals(5, tile(27, 23));
        step(RIGHT);
        assertEquals(2, GameBase.gameState.vehicle);
        // While sailing, the party position and shipPos are one and the same array, so the boat
        // moves with the party.
        assertSame(GameBase.gameState.shipPos, position());
        step(RIGHT);
        assertEquals(8, get("moveSpeed"));
        step(RIGHT);
        assertArrayEquals(new int[] {30, 23}, cell());
        step(LEFT);
        step(LEFT);
        // toward the dock: the party steps ashore and the boat stays where it was left
        step(LEFT);
        assertEquals(0, GameBase.gameState.vehicle);
        assertArrayEquals(new int[] {27, 23}, cell());
        assertEquals(28, GameBase.gameState.shipPos[0]);
        // it is drawn there, one cell right of the party
        frames(2);
        int[] px = screenPixels();
        // One cell is 8 pixels, so the sample sits 4 pixels into the cell right of the centred
        // party, where the boat is left.
        assertEquals(0x8b4513, pixel(px, (Display.screenWidth - 8) / 2 + 8 + 4, Display.screenHeight / 2));
    }

    @Test
    public void theAirshipTakesOffOnFireFliesOverAllAndLandsOnlyOnGrass() throws Exception {
        newGame(new int[] {GameState.AIRSHIP_X, GameState.AIRSHIP_Y});
        GameBase.gameState.flags[26] = true;
        load(0, new int[] {GameState.AIRSHIP_X, GameState.AIRSHIP_Y});
        press(FIRE, 1);
        assertEquals(3, GameBase.gameState.vehicle);
        // Take-off starts a 5-step animation that has counted down to 0 within 30 frames.
        assertEquals(5, get("airshipAnim"));
        frames(30);
        assertEquals(0, get("airshipAnim"));
        assertTrue((Boolean) call("isPassable", 6, 12));
        assertTrue((Boolean) call("isPassable", 40, 10));
        set("encounterThreshold", 100);
        assertFalse((Boolean) call("rollEncounter"));
        step(UP);
        assertEquals(16, get("moveSpeed"));
        // over the sea landing is refused; on grass it lands and the airship stays there
        for (int i = 0; i < 20; i++) {
            step(RIGHT);
        }
        assertEquals(61, tile(position()[0], position()[1]));
        // FIRE over this tile keeps vehicle 3, so landing was refused and the flight goes on.
        press(FIRE, 20);
        assertEquals(3, GameBase.gameState.vehicle);
        for (int i = 0; i < 10; i++) {
            step(LEFT);
        }
        int[] landed = cell();
        // The landing cell's tile number is a multiple of ten; FIRE there lands and airshipPos
        // records that cell.
        assertEquals(0, tile(landed[0], landed[1]) % 10);
        press(FIRE, 30);
        assertEquals(0, GameBase.gameState.vehicle);
        assertArrayEquals(landed, new int[] {GameBase.gameState.airshipPos[0], GameBase.gameState.airshipPos[1]});
    }

    @Test
    public void eachTravelModeEntersItsOwnTiles() throws Exception {
        newGame(null);
        GameState s = GameBase.gameState;
        // grass, river, deep sea, dock, mountain
        int[][] cells = {{20, 20}, {17, 24}, {40, 20}, {27, 23}, {20, 15}};
        // One row per vehicle code 0 to 3, one column per cell in the order listed above; code 3
        // enters all five cells, code 2 only the sea and the dock.
        boolean[][] enters = {{true, false, false, true, false}, {true, false, false, true, false},
            {false, false, true, true, false}, {true, true, true, true, true}};
        for (short mode = 0; mode < 4; mode++) {
            s.vehicle = mode;
            for (int i = 0; i < cells.length; i++) {
                assertEquals("mode " + mode + " cell " + i, enters[mode][i], call("isPassable", cells[i][0], cells[i][1]));
            }
        }
        // The vehicle is set back to 0 because the loop leaves the static game state on code 3.
        s.vehicle = 0;
    }

    @Test
    public void holdingZeroOpensTheOverviewWhichZoomsScrollsAndCloses() throws Exception {
        newGame(null);
        hold(ZERO, 3);
        frames(4);
        assertEquals(16, field.state);
        assertTrue((Boolean) get("active"));
        assertEquals(2, get("zoom"));
        // the left soft key steps the zoom through its levels
        int[] zooms = {4, 8, 12, 16};
        for (int i = 0; i < zooms.length; i++) {
            press(LEFT_SOFT, 3);
            assertEquals(zooms[i], get("zoom"));
        }
        // at the largest zoom the view scrolls right until three tiles past the edge
        for (int i = 0; i < 20 && ((Byte) get("edgeFlags") & 2) != 0; i++) {
            hold(RIGHT, 2);
            frames(2);
        }
        assertEquals(0, (Byte) get("edgeFlags") & 2);
        int right = (Integer) get("originTileX") + (Integer) get("visibleCols");
        // The right edge of the view must be at least three tiles past the 64-tile map, and at
        // most 24 tiles further.
        assertTrue(right >= 64 + 3 && right <= 64 + 3 + 6 * 4);
        hold(RIGHT, 2);
        frames(2);
        // A further hold right leaves the right edge unchanged, so scrolling has stopped at the
        // edge.
        assertEquals(right, (Integer) get("originTileX") + (Integer) get("visibleCols"));
        press(RIGHT_SOFT, 4);
        assertEquals(2, field.state);
    }
}
