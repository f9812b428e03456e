/*
 * Drives whole-game scenarios through the field screen with FieldCase's frame runner: random
 * encounters that go into battle (state 5) and back to walking (state 2), a party wipe that ends
 * at the title, the scripted ghost battle, and the last battle through the credits (state 11) and
 * end screen (state 19) to the title. Several tests put a constant source in the static
 * GameBase.random so encounter rolls and blows repeat exactly, and realRandom restores a fresh one
 * after each test. Private MapScreen state is read, set and called through FieldCase's reflection
 * helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class BattleAndEndingTest extends FieldCase {
    static final int DUNGEON = 30;

    /** A random source that always gives n (randomInt(limit) is n / 2 % limit). */
    static Random fixed(final int n) {
        // Only nextInt() is overridden, so any other Random method the game calls still gives real
        // random values.
        return new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    /**
     * GameBase.random is static and shared by every test, so without this a fixed source would
     * carry into the next test.
     */
    @After
    public void realRandom() {
        GameBase.random = new Random();
    }

    /** Runs frames until the field is in state s, at most n. */
    void until(int s, int n) {
        // Returns quietly if state s never comes; the caller's own assertion on the state then
        // fails.
        for (int i = 0; i < n && field.state != s; i++) {
            frames(1);
        }
    }

    /** Strikes with FIRE until the battle ends; the result of the last frame. */
    int fight() {
        int result = -1;
        // Each round is one FIRE press and two frames; it stops when the field leaves state 5,
        // when a frame returns 1 (the game back at the title), or after 600 rounds.
        for (int i = 0; i < 600 && field.state == 5 && result != 1; i++) {
            canvas.keyPressed(FIRE);
            canvas.keyReleased(FIRE);
            result = frames(2);
        }
        return result;
    }

    @Test
    public void walkingIntoAnEncounterFightsAndWinsBackToTheField() throws Exception {
        newGame(null);
        int money = GameBase.gameState.money;
        set("encounterThreshold", 100);
        hold(RIGHT, 1);
        until(5, 100);
        assertEquals(5, field.state);
        assertEquals(15, Chooser.sceneId);
        fight();
        until(2, 20);
        assertEquals(2, field.state);
        // back with the opening wipe, the reward paid, and the map's music again
        assertEquals(2, get("effectMode"));
        assertTrue(GameBase.gameState.money > money);
        // Lets the wipe finish and the map's music start before the sound is checked.
        idle(100);
        frames(10);
        assertTrue(GameBase.isSoundPlaying(0, 2));
    }

    @Test
    public void whenEveryMemberFallsTheGameEndsAtTheTitle() throws Exception {
        newGame(null);
        // weak members against two slimes: every blow kills, the party's own do 1 hp
        GameBase.random = fixed(0);
        for (Controller u : GameBase.gameState.units) {
            u.hp = 1;
            u.level = 0;
            u.equipment[0] = 0;
        }
        set("encounterThreshold", 100);
        hold(RIGHT, 1);
        until(5, 100);
        // A result of 1 means the wipe ended the game; bit 1 of status marks each member as
        // fallen.
        assertEquals(1, fight());
        for (Controller u : GameBase.gameState.units) {
            assertEquals(1, u.status & 1);
        }
    }

    /** Talks to the person ahead and pages through their text up to the battle op. */
    void talkUntilBattle() throws Exception {
        // Facing 2 is up, the direction an UP press gives the party.
        position()[2] = 2;
        press(FIRE, 3);
        // Pages with FIRE only while the box waits in state 3; otherwise it runs frames so the
        // text can grow and type out.
        for (int i = 0; i < 200 && (Integer) get("scriptOp") != 7; i++) {
            if ((Integer) get("textBoxState") == 3) {
                press(FIRE, 1);
            } else {
                frames(1);
            }
        }
    }

    @Test
    public void theGhostRisesBeforeItsScriptedBattle() throws Exception {
        newGame(DUNGEON, new int[] {21, 5});
        talkUntilBattle();
        // Two frames after the battle op the field is in the ghost's intro, state 50, not yet in
        // the battle.
        frames(2);
        assertEquals(50, field.state);
        assertEquals(100, get("battleIntroState"));
        assertNotNull(get("ghostSprite"));
        until(5, 100);
        assertEquals(120, get("battleGroup"));
        for (Controller u : GameBase.gameState.units) {
            // Level 60 makes the party win the fight.
            u.level = 60;
        }
        fight();
        // Kept so the test can show that the promotion replaced the leader's sprite.
        Sprite leader = GameBase.sprites[0];
        boolean stronger = readText().contains(703);
        assertTrue(GameBase.gameState.flags[53]);
        // A person whose moveStates entry is 0 is not shown, so the ghost is gone.
        assertEquals(0, ((int[]) get("moveStates"))[0]);
        // laid to rest, the ghost sets flag 27: the field promotes the party and says so
        assertTrue(stronger);
        assertTrue(GameBase.sprites[0] != leader);
        press(RIGHT_SOFT, 4);
        assertEquals(8, field.state);
        String[] names = {"Knight", "Ninja", "W.Wizard", "B.Wizard"};
        for (int m = 0; m < 4; m++) {
            // After promotion each member's class name is text 26 plus its classId.
            assertEquals(names[m], GameBase.getText(26 + GameBase.gameState.units[m].classId));
        }
    }

    @Test
    public void theLastBattleLeadsThroughTheCreditsAndEndScreensToTheTitle() throws Exception {
        newGame(DUNGEON, new int[] {9, 24});
        for (Controller u : GameBase.gameState.units) {
            u.level = 60;
        }
        talkUntilBattle();
        // The final scene runs longer before the battle starts, hence 400 frames.
        until(5, 400);
        assertEquals(21, Chooser.sceneId);
        fight();
        until(11, 40);
        assertEquals(11, field.state);
        assertEquals(345, get("creditsTextId"));
        assertTrue(GameBase.getText(345).startsWith("The Old King"));
        // the credits scroll; the right soft key skips them
        int scrolled = (Integer) get("creditsScroll");
        // Waits before the two frames so the scroll has time to move.
        Thread.sleep(200);
        frames(2);
        assertTrue((Integer) get("creditsScroll") > scrolled);
        press(RIGHT_SOFT, 1);
        until(19, 100);
        assertEquals(19, field.state);
        // The end screen is black at this point.
        assertEquals(0, pixel(screenPixels(), 10, 10));
        canvas.keyPressed(LEFT_SOFT);
        canvas.keyReleased(LEFT_SOFT);
        int result = -1;
        // Runs up to 60 frames until one returns 1, the game ending at the title.
        for (int i = 0; i < 60 && result != 1; i++) {
            result = frames(1);
        }
        assertEquals(1, result);
        assertTrue(GameBase.gameState.flags[35]);
    }

    @Test
    public void encountersGrowWithEachStepAndStartAgainLow() throws Exception {
        newGame(null);
        // With 198, randomInt(limit) is 99 % limit, too high for the threshold of 13: no
        // encounter, and the threshold rises to 14.
        GameBase.random = fixed(198);
        set("encounterThreshold", 13);
        assertFalse((Boolean) call("rollEncounter"));
        assertEquals(14, get("encounterThreshold"));
        call("rollEncounter");
        // Two more failed rolls take it only to 15, so it does not rise on every roll.
        call("rollEncounter");
        assertEquals(15, get("encounterThreshold"));
        GameBase.random = fixed(0);
        // With 0 the roll succeeds and the threshold drops to -2, where even a 0 gives no
        // encounter on the next roll.
        assertTrue((Boolean) call("rollEncounter"));
        assertEquals(-2, get("encounterThreshold"));
        assertFalse((Boolean) call("rollEncounter"));
        // none in the airship, none on the bridge (tile 38), the roll stays
        set("encounterThreshold", 10);
        // In vehicle 3 and on tile 38 no roll is made, so the threshold stays at 10 both times.
        GameBase.gameState.vehicle = 3;
        assertFalse((Boolean) call("rollEncounter"));
        GameBase.gameState.vehicle = 0;
        position()[0] = 17;
        position()[1] = 27;
        assertEquals(38, tile(17, 27));
        assertFalse((Boolean) call("rollEncounter"));
        assertEquals(10, get("encounterThreshold"));
    }

    @Test
    public void theZoneAndTerrainFollowTheCellAndTheMap() throws Exception {
        newGame(null);
        // With every pick 0, pickEncounterGroup gives the first of the zone's eight entries: for
        // cell (17, 30), zone 64, that is encounterTable[512].
        GameBase.random = fixed(0);
        int[][] cells = {{20, 20}, {2, 28}, {14, 30}, {17, 30}, {40, 20}, {46, 44}};
        int[] terrain = {0, 1, 4, 3, 6, 5};
        int[] zone = {0, 0, 0, 64, 66, 9};
        for (int i = 0; i < cells.length; i++) {
            position()[0] = cells[i][0];
            position()[1] = cells[i][1];
            assertEquals("terrain at " + i, terrain[i], call("getTerrainType"));
            assertEquals("group at " + i, GameBase.encounterTable[zone[i] * 8] & 0xff, call("pickEncounterGroup"));
        }
        // other maps take their own terrain and zone; the town has no encounters
        newGame(DUNGEON, new int[] {16, 20});
        // The dungeon uses zone 10, so entry 80.
        assertEquals(GameBase.encounterTable[10 * 8] & 0xff, call("pickEncounterGroup"));
        newGame(12, new int[] {12, 16});
        assertEquals(-1, call("pickEncounterGroup"));
    }
}
