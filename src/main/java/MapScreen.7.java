public final class MapScreen extends GameBase
{
    private FieldMap fieldMap;
    private BattleScreen battleScreen;
    private int viewWidth;
    private int viewX;
    private byte[][] layers;
    private byte[] tileBuffer = new byte[7920];
    private static SpriteSheet frameSheet;
    private static SpriteSheet iconSheet;
    private int counter;
    private SpriteSheet tileSheet;
    private int stepCount;
    private boolean loaded = false;
    private int mode;
    private int moveStep = 4;
    private int targetX;
    private int targetY;
    private int[] pathX;
    private int[] pathY;
    /**
     * The phase being run. activeState holds the requested phase, which is copied here at the
     * start of the next call.
     */
    private int dialogPhase;
    private int facing = 0;
    private int index;
    private int activeState;
    private boolean finished;
    /**
     * The message id on show; see the fall-back to subState at the end of each frame method.
     */
    private int stageDelay;
    private int subState;
    private int waitTicks;
    /**
     * While above zero, input is ignored and the soft keys are hidden.
     */
    private int pauseTicks = 0;
    /**
     * In the shop phases this is the quantity being bought or sold, never a price.
     */
    private int cost;
    private int pendingValue;
    private int[] selectedSlots;
    private int stageState;
    private int menuType;
    private int animFrame2 = 0;
    public static boolean repaintNeeded;
    private static int pendingSound;
    private byte[][] hints;
    private static Dialog actionPanel;
    private static Dialog detailPanel;
    private static Dialog listPanel;

    /**
     * Runs one frame of the shop menu and returns true on the frame it closes. Phase 1 chooses buy
     * or sell, 2 and 3 buy, 4 and 5 sell, and 6 to 8 choose a spell and the unit to learn it.
     */
    private boolean runMenuState() {
        boolean exit = false;
        animFrame2++;
        if (animFrame2 >= 100) {
            animFrame2 = 0;
        }
        if (actionPanel == null) {
            initDialogs();
        }
        // A phase requested through activeState takes effect here on the next call. The repaint
        // and updateStage therefore run before the new phase reads any input.
        if (activeState != dialogPhase) {
            repaintNeeded = true;
            dialogPhase = activeState;
            updateStage();
        }
        // While finished is set, sound 7 on channel 0 is restarted every tenth frame once it has
        // stopped, except in phase 0.
        if (finished && (Display.frameCount % 10) == 0 && dialogPhase != 0 && !isSoundPlaying(0, 7)) {
            playSound(0, 7);
        }
        // While pauseTicks is nonzero no input is read; it only counts down, one per call.
        if (pauseTicks == 0) {
            int itemIndex;
            switch (dialogPhase) {
                case 0: {
                    Display.setKeyRepeat(5);
                    stopSound(0);
                    setSoftKeys(149, 91);
                    // These two bytes choose the list shown, shopItems[menuType][index].
                    menuType = readByte();
                    index = readByte();
                    waitTicks = 0;
                    stageDelay = 0;
                    subState = 0;
                    mode = 1;
                    updateSlotStates(0);
                    facing = 0;
                    // menuTypes 0 to 2 and 5 open the buy/sell choice of phase 1; any other value
                    // opens the spell menu of phase 6.
                    if (menuType <= 2 || menuType == 5) {
                        activeState = 1;
                        if (menuType == 5 && GameBase.gameState.flags[10]) {
                            index = 1;
                        }
                    } else {
                        subState = 16;
                        activeState = 6;
                    }
                    openDialog();
                    break;
                }
                case 1: {
                    int choice = actionPanel.update();
                    switch (choice) {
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
                                if (menuType == 1) {
                                    // armorData rows start at item id 48 and weaponData rows at
                                    // item id 7. Other menuTypes leave the slot states as they
                                    // are.
                                    updateSlotStates(armorData[shopItems[menuType][index][detailPanel.selection] - 48][0]);
                                } else if (menuType == 0) {
                                    updateSlotStates(weaponData[shopItems[menuType][index][detailPanel.selection] - 7][2]);
                                }
                                activeState = 2;
                                subState = 2;
                                break;
                            }
                            if (choice == 1) {
                                activeState = 4;
                                subState = 6;
                                break;
                            }
                            exit = true;
                            reset();
                        }
                    }
                    break;
                }
                case 2: {
                    if (waitTicks <= 0) {
                        // pendingValue is the carried count of the highlighted item, or 0 when it
                        // is not in the inventory. It is refreshed every frame and again when the
                        // highlight moves.
                        itemIndex = GameBase.findItem(shopItems[menuType][index][detailPanel.selection]);
                        if (itemIndex == -1) {
                            pendingValue = 0;
                        } else {
                            pendingValue = GameBase.gameState.inventory[itemIndex][1];
                        }
                        switch (detailPanel.update()) {
                            case -1: {
                                if (!detailPanel.changed) break;
                                repaintNeeded = true;
                                if (menuType == 1) {
                                    updateSlotStates(armorData[shopItems[menuType][index][detailPanel.selection] - 48][0]);
                                } else if (menuType == 0) {
                                    updateSlotStates(weaponData[shopItems[menuType][index][detailPanel.selection] - 7][2]);
                                }
                                itemIndex = GameBase.findItem(shopItems[menuType][index][detailPanel.selection]);
                                if (itemIndex == -1) {
                                    pendingValue = 0;
                                    break;
                                }
                                pendingValue = GameBase.gameState.inventory[itemIndex][1];
                                break;
                            }
                            case -2: {
                                setSoftKeys(149, 150);
                                playSound(1, 8);
                                stageDelay = 1;
                                updateSlotStates(0);
                                activeState = 1;
                                break;
                            }
                            default: {
                                itemChosen = true;
                                // the carried amount of one item is capped at 99
                                if (pendingValue + GameBase.countEquipped(shopItems[menuType][index][detailPanel.selection]) == 99) {
                                    playSound(1, 2);
                                    pauseTicks = 20;
                                    stageDelay = 3;
                                    subState = 2;
                                    waitTicks = 20;
                                    break;
                                }
                                // One unit must be affordable to enter the quantity step, so money
                                // / price there is at least 1.
                                if (itemData[shopItems[menuType][index][detailPanel.selection]][0] > GameBase.gameState.money) {
                                    playSound(1, 2);
                                    pauseTicks = 20;
                                    stageDelay = 4;
                                    subState = 2;
                                    waitTicks = 20;
                                    break;
                                }
                                playSound(1, 1);
                                cost = 1;
                                subState = 5;
                                activeState = 3;
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    stageDelay = 5;
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 8);
                        activeState = 2;
                        subState = 2;
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        playSound(1, 10);
                        if (shopItems[menuType][index][detailPanel.selection] < 89) {
                            GameBase.addItem(shopItems[menuType][index][detailPanel.selection], cost);
                            GameBase.gameState.money -= cost * itemData[shopItems[menuType][index][detailPanel.selection]][0];
                        } else {
                            GameBase.gameState.money -= cost * itemData[shopItems[menuType][index][detailPanel.selection]][0];
                            GameBase.addItem(shopItems[menuType][index][detailPanel.selection], cost);
                            GameBase.gameState.flags[10] = true;
                            index = 1;
                        }
                        pauseTicks = 20;
                        stageDelay = 8;
                        subState = 1;
                        setSoftKeys(-2, -2);
                        waitTicks = 20;
                        activeState = 2;
                        break;
                    }
                    // itemIndex keeps the quantity from before this frame's keys, so only a real
                    // change plays a tick and repaints.
                    itemIndex = cost;
                    // For menuType 5 the quantity stays at 1 until flags[10] is set. The four key
                    // masks step it by -10, +10, +1 and -1.
                    if (menuType != 5 || GameBase.gameState.flags[10]) {
                        if (Display.isKeyPressed(262400L)) {
                            cost -= 10;
                        } else if (Display.isKeyPressed(131076L)) {
                            cost += 10;
                        } else if (Display.isKeyPressed(65600L)) {
                            ++cost;
                        } else if (Display.isKeyPressed(32784L)) {
                            --cost;
                        }
                    }
                    if (cost <= 0) {
                        cost = 1;
                    }
                    // The carried count plus the equipped count may not pass 99. With 40 carried
                    // and 2 equipped, at most 57 can be bought. State 2 refuses entry when that
                    // total is exactly 99, so a total below 99 leaves room for at least 1.
                    if (cost + pendingValue + GameBase.countEquipped(shopItems[menuType][index][detailPanel.selection]) > 99) {
                        cost = 99 - (pendingValue + GameBase.countEquipped(shopItems[menuType][index][detailPanel.selection]));
                    }
                    // This amounts to capping the quantity at money / price. If cost + 1 is
                    // unaffordable, cost becomes the largest affordable count. With price 10 and
                    // money 35, a quantity of 5 becomes 3, and 3 stays 3 because 4 * 10 > 35
                    // resets it to 35 / 10 = 3. A quantity of 2 is left alone.
                    if ((cost + 1) * itemData[shopItems[menuType][index][detailPanel.selection]][0] > GameBase.gameState.money) {
                        cost = GameBase.gameState.money / itemData[shopItems[menuType][index][detailPanel.selection]][0];
                    }
                    if (itemIndex == cost) break;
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
                                subState = 1;
                                activeState = 1;
                                break;
                            }
                            default: {
                                // listPanel.selection indexes gameState.inventory directly; a slot
                                // with count 0 cannot be sold.
                                if (GameBase.gameState.inventory[listPanel.selection][1] == 0) {
                                    playSound(1, 2);
                                    break;
                                }
                                playSound(1, 1);
                                cost = 1;
                                subState = 7;
                                activeState = 5;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    itemIndex = cost;
                    stageDelay = 7;
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 8);
                        subState = 6;
                        activeState = 4;
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        playSound(1, 10);
                        pauseTicks = 20;
                        stageDelay = 8;
                        subState = 6;
                        waitTicks = 20;
                        // items sell for half their price
                        GameBase.gameState.money += cost * (itemData[GameBase.gameState.inventory[listPanel.selection][0]][0] / 2);
                        GameBase.removeItem(GameBase.gameState.inventory[listPanel.selection][0], cost);
                        // Money from sales is capped at 999999.
                        if (GameBase.gameState.money > 999999) {
                            GameBase.gameState.money = 999999;
                        }
                        activeState = 4;
                        break;
                    }
                    if (Display.isKeyPressed(262400L)) {
                        cost -= 10;
                    } else if (Display.isKeyPressed(131076L)) {
                        cost += 10;
                    } else if (Display.isKeyPressed(65600L)) {
                        ++cost;
                    } else if (Display.isKeyPressed(32784L)) {
                        --cost;
                    }
                    if (cost <= 0) {
                        cost = 1;
                    }
                    // The sell quantity stays between 1 and the carried count.
                    if (cost > GameBase.gameState.inventory[listPanel.selection][1]) {
                        cost = GameBase.gameState.inventory[listPanel.selection][1];
                    }
                    if (itemIndex == cost) break;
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
                                subState = 19;
                                // Highlights the units for the list's first spell before the
                                // cursor has moved.
                                updateSlotStates(spellData[shopItems[menuType][index][0]][9]);
                                activeState = 7;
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
                            updateSlotStates(spellData[shopItems[menuType][index][detailPanel.selection]][9]);
                            break;
                        }
                        case -2: {
                            playSound(1, 8);
                            subState = 9;
                            activeState = 6;
                            break;
                        }
                        default: {
                            if (spellData[shopItems[menuType][index][detailPanel.selection]][10] > GameBase.gameState.money) {
                                pauseTicks = 10;
                                stageDelay = 10;
                                subState = 9;
                                waitTicks = 10;
                                playSound(1, 2);
                                break;
                            }
                            playSound(1, 1);
                            subState = 11;
                            GameBase.unitCursor = 0;
                            activeState = 8;
                        }
                    }
                    break;
                }
                case 8: {
                    stageDelay = 11;
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 8);
                        updateSlotStates(spellData[shopItems[menuType][index][detailPanel.selection]][9]);
                        subState = 9;
                        activeState = 7;
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        // Whatever equipItem returns, the flow goes back to the spell list;
                        // equipItem has already set the message.
                        if (equipItem(shopItems[menuType][index][detailPanel.selection], GameBase.unitCursor)) {
                            playSound(1, 10);
                        } else {
                            playSound(1, 2);
                        }
                        activeState = 7;
                        break;
                    }
                    if (!Display.isKeyPressed(131076L) && !Display.isKeyPressed(32784L)) {
                        if (Display.isKeyPressed(262400L) || Display.isKeyPressed(65600L)) {
                            playSound(1, 0);
                            // There are four units, indices 0 to 3, and the cursor wraps at both
                            // ends.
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
        // stageDelay keeps a one-off message id for waitTicks calls, then falls back to subState
        // on every call.
        if (waitTicks <= 0) {
            stageDelay = subState;
        } else {
            --waitTicks;
        }
        // Soft keys are hidden during a pause. The top menus (phases 0, 1 and 6) show 149 and 91,
        // and all other phases show 149 and 150.
        if (pauseTicks > 0) {
            setSoftKeys(-2, -2);
        } else if (dialogPhase == 0 || dialogPhase == 1 || dialogPhase == 6) {
            setSoftKeys(149, 91);
        } else if (dialogPhase != 0) {
            setSoftKeys(149, 150);
        }
        return exit;
    }

    private boolean runStageState() {
        switch (dialogPhase) {
            case 0: {
                Display.setKeyRepeat(5);
                stageState = 0;
                menuType = readByte();
                index = readByte();
                repaintNeeded = true;
                dialogPhase = 1;
                waitTicks = 0;
                stageDelay = 0;
                subState = 0;
                break;
            }
            case 1: {
                // The service menu runs until runSubState returns 12, which is then reported as
                // closed.
                stageState = runSubState(stageState, menuType, index);
                if (stageState != 12) break;
                return true;
            }
        }
        return false;
    }

    /**
     * Teaches spell itemIndex to unit unitIndex and charges its price. Each outcome sets a message
     * id in stageDelay for 10 frames, then falls back to subState 9.
     */
    private boolean equipItem(int itemIndex, int unitIndex) {
        // Spell ids are grouped four to a level, repeating every 32 ids. Ids 1 to 4 give level 0,
        // id 5 gives level 1, id 32 gives level 7, and id 33 gives level 0 again.
        int level = (itemIndex - 1) % 32 / 4;
        // Refused with message 14 when spellData[itemIndex][9] shares no bit with the unit's
        // equipMask.
        if ((spellData[itemIndex][9] & GameBase.gameState.units[unitIndex].equipMask()) == 0) {
            pauseTicks = 10;
            stageDelay = 14;
            subState = 9;
            waitTicks = 10;
            return false;
        }
        // A spell may appear only once among its level's three slots; a duplicate is refused with
        // message 15.
        for (int i = 0; i < 3; ++i) {
            if (GameBase.gameState.units[unitIndex].spells[level][i] != itemIndex) continue;
            pauseTicks = 10;
            stageDelay = 15;
            subState = 9;
            waitTicks = 10;
            return false;
        }
        // A zero entry marks a free slot, so the first zero takes the spell. Money is charged only
        // here, on success; with all three slots full the result is message 13.
        for (int i = 0; i < 3; ++i) {
            if (GameBase.gameState.units[unitIndex].spells[level][i] != 0) continue;
            GameBase.gameState.units[unitIndex].spells[level][i] = (byte)itemIndex;
            GameBase.gameState.money -= spellData[itemIndex][10];
            pauseTicks = 10;
            stageDelay = 12;
            subState = 9;
            waitTicks = 10;
            return true;
        }
        pauseTicks = 10;
        stageDelay = 13;
        subState = 9;
        waitTicks = 10;
        return false;
    }

    // returns the next state; 12 means the menu has been closed
    private int runSubState(int state, int menuType, int costIndex) {
        // While finished is set, sound 7 is restarted every tenth frame in the waiting states 1,
        // 2, 10 and 11. It never starts while sound 19, which state 8 starts, is still playing.
        if (finished && (state == 1 || state == 2 || state == 10 || state == 11) && (Display.frameCount % 10) == 0 && !GameBase.isSoundPlaying(0, 7) && !GameBase.isSoundPlaying(0, 19)) {
            GameBase.playSound(0, 7);
        }
        if (pauseTicks == 0) {
            switch (state) {
                case 0: {
                    stopSound(0);
                    mode = 1;
                    updateSlotStates(0);
                    facing = 0;
                    if (actionPanel == null) {
                        initDialogs();
                    }
                    // menuType 0 asks one yes/no question and then pays in state 2. Other types
                    // list the units from activeSlotIndices in state 10.
                    if (menuType == 0) {
                        setSoftKeys(149, 91);
                        state = 1;
                        waitTicks = 0;
                        subState = 16;
                        actionPanel.options = new byte[][]{Display.getText(90), Display.getText(91)};
                    } else {
                        GameBase.prepareList(10);
                        selectedSlots = activeSlotIndices();
                        state = 10;
                        if (selectedSlots != null) {
                            setSoftKeys(149, 91);
                            subState = 21;
                        } else {
                            setSoftKeys(-1, 91);
                            subState = 20;
                        }
                        actionPanel.options = new byte[][]{Display.getText(38), Display.getText(39)};
                    }
                    refreshDialogs();
                    actionPanel.selection = 0;
                    actionPanel.scrollOffset = 0;
                    actionPanel.setActive(true);
                    actionPanel.visible = true;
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
                            // for menuType 0, or in state 11 when a unit is revived.
                            if (GameBase.gameState.money >= serviceCosts[costIndex][menuType]) {
                                counter = 0;
                                if (menuType == 0) {
                                    playSound(1, 1);
                                    subState = 17;
                                    actionPanel.options[0] = Display.getText(38);
                                    actionPanel.options[1] = Display.getText(39);
                                    setSoftKeys(149, 150);
                                    // This returns at once, so the pauseTicks and waitTicks
                                    // bookkeeping at the end of this method is skipped for this
                                    // frame. State 2 then reuses actionPanel, with texts 38 and
                                    // 39, as the confirm question.
                                    return 2;
                                }
                                setSoftKeys(-2, -2);
                                subState = 22;
                                BattleScreen.actionTimer = 0;
                                state = 11;
                            } else {
                                playSound(1, 2);
                                stageDelay = 10;
                                waitTicks = 10;
                                if (menuType == 0) {
                                    subState = 16;
                                } else {
                                    subState = 17;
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
                        subState = 16;
                        state = 1;
                        setSoftKeys(149, 91);
                        actionPanel.options[0] = Display.getText(90);
                        actionPanel.options[1] = Display.getText(91);
                        break;
                    }
                    if (Display.isKeyPressed(0x5020L)) {
                        playSound(1, 1);
                        if (actionPanel.selection == 0) {
                            if (GameBase.gameState.money >= serviceCosts[costIndex][menuType]) {
                                repaintNeeded = true;
                                subState = 18;
                                // menuType 0 pays here, recovers the units, then goes through
                                // states 8 and 9 into the save-slot menu.
                                GameBase.gameState.money -= serviceCosts[costIndex][menuType];
                                recoverUnits(0);
                                setSoftKeys(-1, -1);
                                state = 8;
                            } else {
                                stageDelay = 10;
                                waitTicks = 10;
                                subState = 16;
                            }
                        } else {
                            setSoftKeys(149, 91);
                            subState = 16;
                            actionPanel.options[0] = Display.getText(90);
                            actionPanel.options[1] = Display.getText(91);
                            state = 1;
                        }
                    }
                    break;
                }
                case 3: {
                    setSoftKeys(149, 150);
                    GameBase.menuCursor = savedIndex;
                    GameBase.beginMenu();
                    GameBase.menuShowsCurrent = false;
                    GameBase.menuCompact = false;
                    for (int i = 0; i < 3; ++i) {
                        // On-screen slot numbers start at 1, and the third argument is false only
                        // for the first slot.
                        GameBase.addSlotEntry(GameBase.saveSlots[i], i + 1, i != 0);
                    }
                    GameBase.setMenuTitle(Display.getText(83));
                    GameBase.addMenuItem(Display.getText(84), false);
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
                            // Cancelling drops the loaded slots; state 8 loads them again on the
                            // next visit.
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
                    GameBase.setMenuTitle(Display.getText(83));
                    GameBase.addMenuItem(Display.encode(new StringBuffer().append(GameBase.getString(85)).append(" ").append(1 + savedIndex).toString()), false);
                    GameBase.addMenuItem(Display.getText(86), true);
                    // Text 87 is offered only when the chosen slot's first unit has a nonzero
                    // level.
                    if (GameBase.saveSlots[savedIndex].units[0].level != 0) {
                        GameBase.addMenuItem(Display.getText(87), true);
                    }
                    GameBase.endMenu();
                    GameBase.openMenu(0);
                    // The cursor starts on the second entry. In state 6 only entry 0, the slot
                    // line, leads to saving.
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
                        subState = 21;
                        if (Display.isKeyPressed(0x2000L)) {
                            playSound(1, 8);
                            state = 12;
                            reset();
                            break;
                        }
                        if (Display.isKeyPressed(0x5020L)) {
                            playSound(1, 1);
                            subState = 17;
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
                    subState = 20;
                    if (Display.isKeyPressed(0x2000L)) {
                        playSound(1, 1);
                        state = 12;
                        reset();
                    }
                    break;
                }
                case 11: {
                    MapScreen mapScreen;
                    repaintNeeded = true;
                    BattleScreen.actionTimer++;
                    // revive the chosen unit once the effect animation has finished
                    if (GameBase.animator.isFinished(1, BattleScreen.actionTimer)) {
                        // selectedSlots maps the list cursor to an index into gameState.units.
                        int unitIndex = selectedSlots[GameBase.listCursor];
                        mapScreen = this;
                        boolean changed = false;
                        // The fee is charged only if the unit still has status bit 1 set. Reviving
                        // clears every status bit and leaves the unit with 1 hp.
                        if ((GameBase.gameState.units[unitIndex].status & 1) != 0) {
                            changed = true;
                            GameBase.gameState.units[unitIndex].status = 0;
                            GameBase.gameState.units[unitIndex].hp = 1;
                            GameBase.gameState.money = GameBase.gameState.money - serviceCosts[mapScreen.index][mapScreen.menuType];
                        }
                        if (changed) {
                            // The list is rebuilt and the cursor is pulled back inside it. A null
                            // list leaves nobody to pick, so the confirm soft key is hidden.
                            selectedSlots = activeSlotIndices();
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
                    // This puts the gameState object itself into the slot array, so later menus
                    // show the data just saved.
                    GameBase.saveSlots[savedIndex] = GameBase.gameState;
                    state = 7;
                    setSoftKeys(-1, 150);
                    break;
                }
                case 8: {
                    setSoftKeys(-1, -1);
                    counter = 0;
                    savedIndex = GameBase.currentSlot;
                    GameBase.saveSlots = new GameState[3];
                    for (int i = 0; i < GameBase.saveSlots.length; ++i) {
                        GameBase.saveSlots[i] = GameBase.loadSlot(i);
                    }
                    playSound(0, 19);
                    state = 9;
                }
                // This state is first entered by falling through from state 8, so counter reaches
                // 1 on the frame the slots are loaded. It leaves once counter passes frameRate / 8
                // + 1; at a frame rate of 20 that is when counter reaches 4.
                case 9: {
                    counter++;
                    if (counter <= (Display.frameRate / 8) + 1) break;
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
            stageDelay = subState;
        } else {
            --waitTicks;
        }
        return state;
    }

}
