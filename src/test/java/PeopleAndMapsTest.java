import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeopleAndMapsTest extends FieldCase {
    static final int TOWN = 12, DUNGEON = 30;

    @Test
    public void anExitLeadsIntoTheTownAndBackOut() throws Exception {
        newGame(new int[] {12, 19});
        step(UP);
        idle(200);
        assertEquals(TOWN, GameBase.gameState.mapId);
        assertArrayEquals(new int[] {11, 22, 2}, position());
        // the map left is on the history: map, x, y, floor
        assertEquals(3, GameBase.gameState.history.length > 0 ? GameBase.gameState.historyTop : -9);
        assertEquals(0, GameBase.gameState.history[0]);
        assertEquals(12, GameBase.gameState.history[1]);
        assertEquals(18, GameBase.gameState.history[2]);
        step(DOWN);
        idle(200);
        assertEquals(0, GameBase.gameState.mapId);
        assertArrayEquals(new int[] {12, 19, 0}, position());
        assertEquals(-1, GameBase.gameState.historyTop);
    }

    @Test
    public void thePondAndTheLightAreCellsThatChangeTheMapAndThePartyWalksOn() throws Exception {
        // the pond's shallows: op 6 to the mine
        newGame(TOWN, new int[] {7, 11});
        step(LEFT);
        idle(300);
        assertEquals(DUNGEON, GameBase.gameState.mapId);
        assertArrayEquals(new int[] {16, 26, 2}, position());
        walksOnAndOpensTheMenu();
        // the light on the mine's upper floor: op 25, the escape to the world cell of the entrance
        newGame(new int[] {4, 33});
        step(UP);
        idle(200);
        load(DUNGEON, new int[] {6, 5});
        assertEquals(1, GameBase.gameState.stairState);
        step(UP);
        idle(300);
        assertEquals(0, GameBase.gameState.mapId);
        assertArrayEquals(new int[] {4, 32}, new int[] {position()[0], position()[1]});
        walksOnAndOpensTheMenu();
    }

    void walksOnAndOpensTheMenu() throws Exception {
        frames(30);
        int[] before = position().clone();
        step(LEFT);
        assertEquals(before[0] - 1, position()[0]);
        press(RIGHT_SOFT, 4);
        assertEquals(8, field.state);
    }

    @Test
    public void talkingTurnsThePersonAndRunsTheirScript() throws Exception {
        // the elder stands at (10, 9); the party below him faces up
        newGame(TOWN, new int[] {10, 10});
        canvas.keyPressed(UP);
        canvas.keyReleased(UP);
        frames(1);
        assertEquals(10, position()[0]);
        assertEquals(2, position()[2]);
        int[] costs = (int[]) get("moveStates");
        assertEquals(0, costs[4]);
        press(FIRE, 3);
        assertEquals(0, ((int[]) get("entityFacing"))[0]);
        // the text box grows, types out, pages with FIRE and closes
        frames(8);
        assertEquals(2, get("textBoxState"));
        press(FIRE, 2);
        assertEquals(3, get("textBoxState"));
        press(FIRE, 8);
        press(FIRE, 4);
        assertEquals(3, get("textBoxState"));
        assertEquals(1, get("lineIndex"));
        press(LEFT_SOFT, 12);
        idle(300);
        assertEquals(5, get("textBoxState"));
        assertTrue(GameBase.gameState.flags[50]);
        assertEquals(1, GameBase.gameState.intValues[0]);
        assertEquals(100, ((int[]) get("moveStates"))[4] >= 100 ? 100 : 0);
    }

    @Test
    public void peopleWanderByTheirVariantAndNeverShareACell() throws Exception {
        newGame(TOWN, new int[] {12, 16});
        int[] x0 = ((int[]) get("objectX")).clone(), y0 = ((int[]) get("objectY")).clone();
        boolean childMoved = false;
        for (int f = 0; f < 400; f++) {
            frames(1);
            int[] x = (int[]) get("objectX"), y = (int[]) get("objectY"), costs = (int[]) get("moveStates");
            for (int i = 0; i < x.length; i++) {
                if (costs[i] == 0) {
                    continue;
                }
                assertFalse(x[i] == position()[0] && y[i] == position()[1]);
                for (int k = i + 1; k < x.length; k++) {
                    assertFalse(costs[k] != 0 && x[i] == x[k] && y[i] == y[k]);
                }
            }
            childMoved |= x[2] != x0[2] || y[2] != y0[2];
        }
        assertTrue(childMoved);
        // the elder and the guard (variant 0) stand still
        assertEquals(x0[0], ((int[]) get("objectX"))[0]);
        assertEquals(y0[3], ((int[]) get("objectY"))[3]);
    }

    @Test
    public void pushingIntoAWanderingPersonSetsThemMoving() throws Exception {
        newGame(TOWN, new int[] {12, 16});
        int[] costs = (int[]) get("moveStates"), cooldowns = (int[]) get("cooldowns");
        set("encounterThreshold", -5);
        // a wanderer at rest with too little push built up keeps resting
        costs[1] = 110;
        cooldowns[1] = 7;
        call("interactWithEntity", 1, 2);
        assertEquals(110, costs[1]);
        cooldowns[1] = 8;
        call("interactWithEntity", 1, 2);
        assertEquals(300, costs[1]);
        // a standing person (variant 0) blocks the party's step
        int[] guard = {((int[]) get("objectX"))[3], ((int[]) get("objectY"))[3]};
        assertFalse((Boolean) call("canMoveTo", guard[0], guard[1], -1));
        assertFalse((Boolean) call("canMoveTo", position()[0], position()[1], 1));
    }

    @Test
    public void aChestGivesItsItemOnce() throws Exception {
        newGame(TOWN, new int[] {4, 4});
        canvas.keyPressed(UP);
        canvas.keyReleased(UP);
        frames(1);
        assertEquals(45, tile(4, 3));
        press(FIRE, 2);
        assertEquals(1, GameBase.gameState.inventory[GameBase.findItem(1)][1]);
        assertTrue(GameBase.gameState.itemTaken[0]);
        assertEquals(46, tile(4, 3));
        assertEquals("You found a Herb.", GameBase.getText(56));
        readText();
        press(FIRE, 2);
        assertEquals(8, get("scriptIndex"));
        readText();
        assertEquals(1, GameBase.gameState.inventory[GameBase.findItem(1)][1]);
    }

    @Test
    public void chestGroupsKeyItemsMoneyAndTheTileStaysOpen() throws Exception {
        newGame(DUNGEON, new int[] {27, 25});
        hold(UP, 1);
        frames(1);
        press(FIRE, 2);
        // entries 100 and 107 are one group: both are taken, and both tiles of this map open
        assertTrue(GameBase.gameState.itemTaken[100]);
        assertTrue(GameBase.gameState.itemTaken[107]);
        assertEquals(46, tile(13, 1));
        assertTrue(GameBase.findItem(90) >= 0);
        assertTrue(GameBase.isSpecialItem((short) 90));
        assertFalse(GameBase.isKeyItem((short) 1));
        assertTrue(GameBase.isKeyItem((short) 7));
        int money = GameBase.gameState.money;
        assertTrue(GameBase.giveItem((short) 0, (short) 150));
        assertEquals(money + 150, GameBase.gameState.money);
        // leaving and coming back keeps the tiles open
        load(DUNGEON, new int[] {16, 26});
        assertEquals(46, tile(27, 24));
        assertEquals(46, tile(13, 1));
    }

    @Test
    public void stairsSwitchTheFloorAndWhichPeopleShow() throws Exception {
        newGame(DUNGEON, new int[] {16, 10});
        assertEquals(0, GameBase.gameState.stairState);
        step(UP);
        assertEquals(1, GameBase.gameState.stairState);
        step(UP);
        assertEquals(1, GameBase.gameState.stairState);
        step(DOWN);
        step(DOWN);
        assertEquals(0, GameBase.gameState.stairState);
        assertArrayEquals(new int[] {16, 10, 0}, position());
    }

    @Test
    public void damageFloorsAndPoisonCostHpButNeverTheLast() throws Exception {
        newGame(DUNGEON, new int[] {5, 12});
        Controller[] units = GameBase.gameState.units;
        units[1].hp = 1;
        units[2].status = 1;
        units[2].hp = 0;
        int hp0 = units[0].hp, hp2 = units[2].hp;
        step(RIGHT);
        assertEquals(4, tile(6, 12));
        assertEquals(hp0 - 1, units[0].hp);
        assertEquals(1, units[1].hp);
        // the flash: the leader's sprite takes the alert palette for a frame
        assertNotEquals(0, get("alertState"));
        // poison costs a step on foot, also on plain floor
        step(LEFT);
        units[3].status = 4;
        int hp3 = units[3].hp;
        step(LEFT);
        assertEquals(hp3 - 1, units[3].hp);
        assertEquals(0, units[2].hp);
    }

    @Test
    public void theValueStackArithmeticAndJumps() throws Exception {
        newGame(TOWN, new int[] {12, 16});
        // 10 - 3 into var 1; 2 >= 7 is false, so the jump is not taken and var 2 becomes 1
        byte[] script = {11, 1, 0, 10, 11, 1, 0, 3, 13, 1, 12, 9, 1,
            11, 1, 0, 7, 11, 1, 0, 2, 13, 6, 14, 0, 32, 11, 1, 0, 1, 12, 9, 2, 16,
            11, 1, 0, 9, 12, 9, 3};
        call("loadScript", (Object) script);
        idle(50);
        assertEquals(7, GameBase.gameState.intValues[1]);
        assertEquals(1, GameBase.gameState.intValues[2]);
        // op 16 ended the script before the store after it
        assertEquals(0, GameBase.gameState.intValues[3]);
        assertNull(get("scriptBytes"));
    }

    @Test
    public void scriptedEffectsAndMovesThatMustWaitOrFindNoOneStillRunTheirScript() throws Exception {
        newGame(TOWN, new int[] {12, 16});
        // the flash waits for the hurt effect to end, then reads its colour; var 1 becomes 7
        set("effectMode", 8);
        call("loadScript", (Object) new byte[] {30, 0, (byte) 255, 0, 11, 1, 0, 7, 12, 9, 1});
        idle(100);
        assertEquals(GameBase.rgb(0, 255, 0), get("alertState"));
        assertEquals(7, GameBase.gameState.intValues[1]);
        // a scripted step of a person who has left ends at once: var 2 becomes 5
        call("loadScript", (Object) new byte[] {19, 3, 22, 3, 3, 11, 1, 0, 5, 12, 9, 2});
        idle(100);
        assertEquals(5, GameBase.gameState.intValues[2]);
        assertNull(get("scriptBytes"));
    }

    @Test
    public void aPersonOnTheBottomRowCannotStepOffTheMap() throws Exception {
        // the town is wider than tall; below the bottom row lies no cell, whatever the next column holds
        newGame(TOWN, new int[] {12, 16});
        int[] x = (int[]) get("objectX"), y = (int[]) get("objectY");
        int height = (Integer) get("mapHeight");
        x[1] = 11;
        y[1] = height - 1;
        call("setTile", 12, 0, 1);
        assertFalse((Boolean) call("tryMove", 1, 0, 4));
        assertEquals(height - 1, y[1]);
        assertTrue(((int[]) get("objectTargetY"))[1] < height);
    }
}
