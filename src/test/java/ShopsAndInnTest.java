import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopsAndInnTest extends FieldCase {
    static final int TOWN = 12;

    /** Starts in the town facing up at the cell below a shopkeeper, and talks to them. */
    void visit(int x, int y) throws Exception {
        newGame(TOWN, new int[] {x, y});
        position()[2] = 2;
        press(FIRE, 6);
    }

    int carried(int itemId) {
        int slot = GameBase.findItem(itemId);
        return slot == -1 ? 0 : GameBase.gameState.inventory[slot][1];
    }

    @Test
    public void buyingTakesMoneyForTheQuantityChosen() throws Exception {
        visit(11, 4);
        assertEquals(8, get("scriptOp"));
        assertEquals(1, get("opPhase"));
        press(FIRE, 3);
        assertEquals(2, get("opPhase"));
        press(DOWN, 3);
        press(FIRE, 3);
        assertEquals(3, get("opPhase"));
        press(RIGHT, 2);
        press(RIGHT, 2);
        assertEquals(3, get("tradeCount"));
        press(FIRE, 3);
        assertEquals(400 - 3 * 120, GameBase.gameState.money);
        assertEquals(3, carried(9));
        // back out of the list and the shop: the field again
        frames(25);
        press(RIGHT_SOFT, 3);
        press(RIGHT_SOFT, 3);
        idle(100);
        assertEquals(0, get("scriptOp"));
        assertEquals(0, get("mode"));
    }

    @Test
    public void theQuantityIsCappedByMoneyAndByNinetyNine() throws Exception {
        visit(19, 4);
        press(FIRE, 3);
        // Herb at 8 G: up adds 10 at a time, but 400 G buys at most 50
        press(FIRE, 3);
        for (int i = 0; i < 7; i++) {
            press(UP, 2);
        }
        assertEquals(50, get("tradeCount"));
        press(FIRE, 3);
        assertEquals(0, GameBase.gameState.money);
        assertEquals(50, carried(1));
        // too dear now: refused with its message
        frames(25);
        press(FIRE, 3);
        assertEquals(2, get("opPhase"));
        assertEquals(4, get("shownTextId"));
        // 98 carried leave room for 1 only, and 99 are refused
        GameBase.gameState.money = 1000;
        GameBase.gameState.inventory[GameBase.findItem(1)][1] = 98;
        frames(25);
        press(FIRE, 3);
        press(UP, 2);
        assertEquals(1, get("tradeCount"));
        press(FIRE, 3);
        assertEquals(99, carried(1));
        frames(25);
        press(FIRE, 3);
        assertEquals(3, get("shownTextId"));
        assertEquals(99, carried(1));
    }

    @Test
    public void sellingPaysHalfPriceForUpToTheCountCarried() throws Exception {
        visit(19, 4);
        GameBase.addItem(2, 3);
        int slot = GameBase.findItem(2);
        press(DOWN, 2);
        press(FIRE, 3);
        assertEquals(4, get("opPhase"));
        for (int i = 0; i < slot; i++) {
            press(DOWN, 2);
        }
        press(FIRE, 3);
        assertEquals(5, get("opPhase"));
        press(UP, 2);
        assertEquals(3, get("tradeCount"));
        press(FIRE, 3);
        assertEquals(400 + 3 * 15, GameBase.gameState.money);
        assertEquals(0, carried(2));
        // money from sales stops at 999999
        GameBase.addItem(3, 1);
        GameBase.gameState.money = 999990;
        frames(25);
        assertEquals(3, GameBase.gameState.inventory[0][0]);
        press(FIRE, 3);
        press(FIRE, 3);
        assertEquals(999999, GameBase.gameState.money);
    }

    /** After the last refusal or lesson: Cure again, for member 2, the white mage. */
    void teachCureToTheWhiteMage() {
        frames(12);
        press(FIRE, 3);
        press(DOWN, 2);
        press(DOWN, 2);
        press(FIRE, 3);
    }

    @Test
    public void spellsAreLearnedOnlyByTheirClassOnceAndIntoAFreeSlot() throws Exception {
        visit(22, 4);
        assertEquals(6, get("opPhase"));
        press(FIRE, 3);
        assertEquals(7, get("opPhase"));
        // Cure (50 G) for member 0, a fighter: refused, nothing paid
        press(FIRE, 3);
        assertEquals(8, get("opPhase"));
        press(FIRE, 3);
        assertEquals(14, get("shownTextId"));
        assertEquals(400, GameBase.gameState.money);
        // member 2, the white mage, learns it and pays
        teachCureToTheWhiteMage();
        assertEquals(12, get("shownTextId"));
        assertEquals(350, GameBase.gameState.money);
        assertEquals(1, GameBase.gameState.units[2].spells[0][0]);
        // again: already known
        teachCureToTheWhiteMage();
        assertEquals(15, get("shownTextId"));
        // no free slot left on the level: refused, nothing paid
        GameBase.gameState.units[2].spells[0] = new byte[] {3, 4, 7};
        teachCureToTheWhiteMage();
        assertEquals(13, get("shownTextId"));
        assertEquals(350, GameBase.gameState.money);
    }

    @Test
    public void theInnRestsThePartyForItsFeeAndSavesToASlot() throws Exception {
        visit(20, 11);
        readText();
        Controller[] units = GameBase.gameState.units;
        units[0].hp = 3;
        units[1].status = 1;
        units[1].hp = 0;
        // Stay, then Yes: the fee is paid, the standing are restored, the fallen are not
        press(FIRE, 3);
        press(FIRE, 3);
        assertEquals(400 - 20, GameBase.gameState.money);
        assertEquals(units[0].maxHp, units[0].hp);
        assertEquals(0, units[1].hp);
        // the save-slot menu: slot 2, then its line
        frames(20);
        assertEquals(4, get("serviceState"));
        press(DOWN, 2);
        press(FIRE, 3);
        press(UP, 2);
        press(FIRE, 3);
        assertEquals(7, get("serviceState"));
        assertEquals(1, GameBase.currentSlot);
        GameState saved = GameBase.loadSlot(1);
        assertEquals(380, saved.money);
        assertEquals(units[0].maxHp, saved.units[0].hp);
        assertEquals(TOWN, saved.mapId);
        assertEquals(1, saved.units[1].status);
        // the slot list shows the save the next time
        press(RIGHT_SOFT, 3);
        assertEquals(4, get("serviceState"));
        assertTrue(Display.decode(GameBase.menuDialog.labels[1]).indexOf("380") > 0);
    }

    @Test
    public void theInnRefusesTooLittleMoney() throws Exception {
        visit(20, 11);
        readText();
        GameBase.gameState.money = 19;
        press(FIRE, 3);
        press(FIRE, 3);
        assertEquals(10, get("shownTextId"));
        assertEquals(19, GameBase.gameState.money);
    }

    @Test
    public void theChurchRevivesTheChosenFallenForItsFee() throws Exception {
        visit(5, 18);
        Controller[] units = GameBase.gameState.units;
        units[1].status = 1;
        units[1].hp = 0;
        units[3].status = 1;
        units[3].hp = 0;
        readText();
        assertEquals(10, get("serviceState"));
        // the second of the fallen, member 3
        press(DOWN, 2);
        press(FIRE, 3);
        press(FIRE, 3);
        for (int i = 0; i < 60 && (Integer) get("serviceState") == 11; i++) {
            frames(1);
        }
        assertEquals(0, units[3].status);
        assertEquals(1, units[3].hp);
        assertEquals(1, units[1].status);
        assertEquals(400 - 40, GameBase.gameState.money);
        assertFalse(units[3].hp == 0);
    }
}
