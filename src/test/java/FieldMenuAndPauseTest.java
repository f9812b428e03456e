/*
 * Tests the field menu that the right soft key opens (state 8) and its rows for return, escape,
 * rest items and quit, along with pausing with the pound key (key code 35), the map history stack
 * and the three recovery levels. The rows present depend on the map and the inventory, so each
 * test notes them before pick. pick opens the menu, moves down to a row, selects with FIRE and
 * hands back the last frame's result, where 1 means the game ended at the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldMenuAndPauseTest extends FieldCase {
    static final int TOWN = 12, DUNGEON = 30;

    /** Opens the field menu and picks its row-th row. */
    int pick(int row) throws Exception {
        press(RIGHT_SOFT, 4);
        assertEquals(8, field.state);
        for (int i = 0; i < row; i++) {
            press(DOWN, 1);
        }
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        // The result of the second frame, so quit can see a 1 as soon as it comes.
        return frames(2);
    }

    @Test
    public void theMenuOpensWithTheRightSoftKeyAndCloses() throws Exception {
        newGame(null);
        press(RIGHT_SOFT, 4);
        assertEquals(8, field.state);
        // opening it saved the game to slot 3
        assertEquals(GameState.START_X, GameBase.loadSlot(3).savedPosition[0]);
        assertEquals(1, GameBase.loadSlot(3).units[0].level);
        press(RIGHT_SOFT, 4);
        assertEquals(2, field.state);
    }

    @Test
    public void theReturnSpellTakesThePartyBackToTheMapAndCellItCameFrom() throws Exception {
        newGame(new int[] {12, 19});
        step(UP);
        idle(200);
        assertEquals(TOWN, GameBase.gameState.mapId);
        // One history entry is four values, map, x, y and floor, at indices 0 to 3, so the top is
        // 3.
        assertEquals(3, GameBase.gameState.historyTop);
        pick(1);
        idle(300);
        assertEquals(0, GameBase.gameState.mapId);
        // Return takes the cell kept on the history, (12, 18), and pops it, leaving the stack
        // empty at -1.
        assertArrayEquals(new int[] {12, 18}, new int[] {position()[0], position()[1]});
        assertEquals(-1, GameBase.gameState.historyTop);
    }

    @Test
    public void escapeLeavesForTheWorldCellOfTheEntrance() throws Exception {
        newGame(new int[] {4, 33});
        step(UP);
        idle(200);
        assertEquals(DUNGEON, GameBase.gameState.mapId);
        // rows: close, return, escape
        pick(2);
        idle(300);
        assertEquals(0, GameBase.gameState.mapId);
        // Escape gives the world cell in front of the entrance, one row above the cell the party
        // started on.
        assertArrayEquals(new int[] {4, 32}, new int[] {position()[0], position()[1]});
    }

    @Test
    public void aRestItemRestoresThePartyThenOffersTheSaveMenu() throws Exception {
        newGame(TOWN, new int[] {12, 16});
        GameBase.addItem(2, 2);
        Controller[] units = GameBase.gameState.units;
        units[0].maxHp = 200;
        units[0].hp = 5;
        units[1].hp = 39;
        // rows: close, escape, Tonic, quit
        pick(2);
        // Worked numbers: 5 hp plus a gain of 60 is 65, well under the raised maxHp of 200, while
        // the second member is filled to his maxHp; one Tonic of the two is used.
        assertEquals(65, units[0].hp);
        assertEquals(units[1].maxHp, units[1].hp);
        assertEquals(1, GameBase.gameState.inventory[GameBase.findItem(2)][1]);
        assertEquals(1, get("transArg"));
        // After the rest the service screen moves on to state 4, the save menu, within 60 frames.
        for (int i = 0; i < 60 && (Integer) get("serviceState") != 4; i++) {
            frames(1);
        }
        assertEquals(4, get("serviceState"));
    }

    @Test
    public void quitEndsAtTheTitle() throws Exception {
        newGame(null);
        // rows: close, quit
        int result = pick(1);
        // Quitting may take a few frames after the pick before one returns 1.
        for (int i = 0; i < 5 && result != 1; i++) {
            result = frames(1);
        }
        assertEquals(1, result);
    }

    @Test
    public void poundPausesTheFieldAndTheGameGoesOnWhereItWas() throws Exception {
        newGame(TOWN, new int[] {12, 16});
        press(35, 1);
        assertTrue(GameBase.paused);
        int[] x = ((int[]) get("objectX")).clone();
        // While paused, holding right for 60 frames moves neither the party nor any person.
        hold(RIGHT, 60);
        assertArrayEquals(new int[] {12, 16}, new int[] {position()[0], position()[1]});
        assertArrayEquals(x, (int[]) get("objectX"));
        press(35, 1);
        assertFalse(GameBase.paused);
        step(RIGHT);
        assertEquals(13, position()[0]);
        // no pause while the map changes
        set("scriptOp", 6);
        press(35, 1);
        assertFalse(GameBase.paused);
    }

    @Test
    public void theHistoryKeepsTheLastNineMapsAndPopsEmptyAsZero() throws Exception {
        newGame(null);
        for (short v = 1; v <= 40; v++) {
            // Forty pushes fill nine entries of four values, 36 slots, so the top is 35 and the
            // oldest values 1 to 4 are dropped, leaving 5 at index 0.
            call("pushHistory", v);
        }
        assertEquals(35, GameBase.gameState.historyTop);
        assertEquals(40, call("popHistory"));
        assertEquals(5, GameBase.gameState.history[0]);
        GameBase.gameState.historyTop = -1;
        // Popping an empty stack gives 0 and leaves the top at -1.
        assertEquals(0, call("popHistory"));
        assertEquals(-1, GameBase.gameState.historyTop);
    }

    @Test
    public void restLevelsRecoverTheirAmountsAndSkipTheFallen() throws Exception {
        newGame(null);
        Controller[] units = GameBase.gameState.units;
        // Gains of 30, 60 and 999 for levels 1 to 3, each capped at maxHp; only level 3 also
        // raises values[0], to 10, and the fallen member stays at 0 hp.
        int[] gain = {30, 60, 999};
        for (int level = 1; level <= 3; level++) {
            units[0].hp = 1;
            units[0].values[0] = 0;
            units[0].maxValues[0] = 20;
            units[3].status = 1;
            units[3].hp = 0;
            call("recoverUnits", level);
            assertEquals(Math.min(1 + gain[level - 1], units[0].maxHp), units[0].hp);
            assertEquals(level == 3 ? 10 : 0, units[0].values[0]);
            assertEquals(0, units[3].hp);
        }
    }
}
