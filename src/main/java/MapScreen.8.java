import javax.microedition.lcdui.Graphics;

public final class MapScreen extends GameBase {
    private Chooser menu;
    private int[] cursorPos = new int[4];
    private int step;
    private int cursorX;
    private int cursorY;
    private byte[][] map;
    private byte[] mapData = new byte[7920];
    private static Sprite cursorSprite;
    /** Border unit of the map view; the painted frame is four times this value wide. */
    private int frameInset;
    private Sprite monsterSprite;
    private boolean cleared = false;
    private int pathTickCounter;
    private int encounterTriggerTick;
    private boolean paused = false;
    private boolean inEncounter;
    private int[] entityX;
    private int[] entityY;
    private int[] objectX;
    private int[] objectY;
    private int[] costs;
    private int dialogPhase;
    private int menuType;
    private int index;
    private int activeState;
    private int stageDelay;
    private int pendingValue;
    private int[] selectedSlots;
    /**
     * These are the party sprite positions, 20 pixels apart on one row. Each layout adds its own
     * vertical offset: 2, 4 or 9.
     */
    private int[][] troopData = { { 52, 29 }, { 72, 29 }, { 92, 29 }, { 112, 29 } };
    private int animFrame2 = 0;
    public static boolean repaintNeeded;
    private byte[][] hints;
    private static Dialog actionPanel;
    private static Dialog detailPanel;
    private static Dialog listPanel;
    private int sfxPlayed;

    /** Restores every party unit whose flag bit 0 is clear; the amounts depend on the given level. */
    private static void recoverUnits(int level) {
        // Any level other than 1, 2 or 3 uses these defaults. Level 3 keeps the 10-point value
        // gain.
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
        // Units with flag bit 0 set are skipped, which is the same set that activeSlotIndices
        // returns.
        for (int unit = 0; unit < 4; unit++) {
            if ((party.units[unit].flags & 1) == 0) {
                for (int stat = 0; stat < 8; stat++) {
                    // Every value and the energy are capped at their maximums. With energy 950 of
                    // 1000, level 1 gives 980 and level 2 gives 1000.
                    party.units[unit].values[stat] += hpGain;
                    if (party.units[unit].values[stat] > party.units[unit].maxValues[stat]) {
                        party.units[unit].values[stat] = party.units[unit].maxValues[stat];
                    }
                }
                party.units[unit].energy += statGain;
                if (party.units[unit].energy > party.units[unit].maxEnergy) {
                    party.units[unit].energy = party.units[unit].maxEnergy;
                }
            }
        }
    }

    /** Returns the slots of the party units whose flag bit 0 is set, or null if there are none. */
    private static int[] activeSlotIndices() {
        // The first pass counts the matching units so that the array is sized exactly. The second
        // pass fills it in ascending slot order.
        int count = 0;
        for (int unit = 0; unit < 4; unit++) {
            if ((party.units[unit].flags & 1) != 0) {
                count++;
            }
        }
        // Callers must handle null. Paint state 10 checks for it, while states 1 and 11 index the
        // array directly and need at least one flagged unit.
        if (count == 0) {
            return null;
        }
        int[] indices = new int[count];
        int unit = 0;
        for (int slot = 0; slot < 4; slot++) {
            if ((party.units[slot].flags & 1) != 0) {
                indices[unit] = slot;
                unit++;
            }
        }
        return indices;
    }

    private void paintState(Graphics graphics) {
        int y;
        int count = 0;
        // A pending full redraw is drawn once and the flag is cleared. Phase 0 still redraws the
        // whole screen on every call.
        if (GameBase.redraw) {
            drawScreen(graphics);
            GameBase.redraw = false;
        }
        switch (dialogPhase) {
            case 0:
                drawScreen(graphics);
                break;
            case 1:
                // Each phase paints only while activeState matches it. If the phase moves ahead of
                // activeState, only the header band below is drawn.
                if (activeState == dialogPhase) {
                    if (repaintNeeded) {
                        graphics.setColor(0);
                        // The top edge is screenHeight - 107, but never above 60. The height runs
                        // from there down to row screenHeight - 46 inclusive. With a screen height
                        // of 208 this clears rows 101 to 162, a height of 62.
                        graphics.fillRect(0, (y = Display.screenHeight - 14 - 33 - 60) >= 60 ? y : 60, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1);
                        GameBase.drawPanel(graphics, 0, 60, Display.screenWidth, 24);
                        if (menuType != 3 && menuType != 4) {
                            GameBase.drawTintedPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
                        } else {
                            GameBase.drawTintedPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(47, 29, 105, 16);
                        for (int slot = 0; slot < 4; slot++) {
                            GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 4, true);
                        }
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, false);
                }
                break;
            case 2:
                if (activeState == dialogPhase) {
                    GameBase.fillPanel(graphics, 0, 60, Display.screenWidth, 24);
                    drawHeader(graphics);
                    GameBase.drawIcon(graphics, 88, 3, 67, 6);
                    GameBase.drawIcon(graphics, 89, 3, 76, 6);
                    paintPanels(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(47, 29, 105, 16);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 4, true);
                    }
                    // The stat comparison is shown only for menu types 0 and 1.
                    if (menuType < 2) {
                        drawComparison(graphics, GameBase.skillTable[menuType][index][detailPanel.selected]);
                    }
                    GameBase.drawText(graphics, "" + pendingValue, 0 + Display.screenWidth - 3, 67, 10);
                    GameBase.drawText(graphics, "" + GameBase.numberText(GameBase.skillTable[menuType][index][detailPanel.selected]), 0 + Display.screenWidth - 3, 76, 10);
                    // The argument is 347 plus twice the selected entry, so entry 5 passes 357.
                    drawBottomBar(graphics, 347 + 2 * GameBase.skillTable[menuType][index][detailPanel.selected]);
                }
                break;
          case 3:
                if (activeState == dialogPhase) {
                    if (repaintNeeded) {
                        GameBase.fillPanel(graphics, 0, 83, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - 83 + 1);
                        GameBase.drawIcon(graphics, 88, 3, 67, 6);
                        GameBase.drawText(graphics, "" + pendingValue, 0 + Display.screenWidth - 3, 67, 10);
                        GameBase.drawIcon(graphics, 89, 3, 76, 6);
                        GameBase.drawText(graphics, "" + GameBase.numberText(GameBase.skillTable[menuType][index][detailPanel.selected]), 0 + Display.screenWidth - 3, 76, 10);
                        drawBottomBar(graphics, 347 + 2 * GameBase.skillTable[menuType][index][detailPanel.selected]);
                        repaintNeeded = false;
                    }
                    drawCost(graphics, true, GameBase.skillTable[menuType][index][detailPanel.selected]);
                    paintPanels(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(47, 29, 105, 16);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 4, true);
                    }
                    if (menuType < 2) {
                        drawComparison(graphics, GameBase.skillTable[menuType][index][detailPanel.selected]);
                    }
                }
                break;
            case 4:
                if (activeState == dialogPhase) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 60, Display.screenWidth, 24);
                    if(repaintNeeded){
                        drawHeader(graphics);
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, true);
                    drawBottomBar(graphics, 347 + 2 * GameBase.party.options[listPanel.selected][0]);
                }
                break;
            case 5:
                if (activeState == dialogPhase) {
                    if (repaintNeeded) {
                        graphics.setColor(0);
                        graphics.fillRect(0, (y = Display.screenHeight - 14 - 33 - 60) >= 60 ? y : 60, Display.screenWidth, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1);
                        paintSidePanel(graphics);
                        GameBase.drawIcon(graphics, 88, 3, 67, 6);
                        GameBase.drawText(graphics, "" + GameBase.party.options[listPanel.selected][1], 0 + Display.screenWidth - 3, 67, 10);
                        GameBase.drawIcon(graphics, 89, 3, 76, 6);
                        GameBase.drawText(graphics, "" + GameBase.numberText(GameBase.party.options[listPanel.selected][0]), 0 + Display.screenWidth - 3, 76, 10);
                        drawBottomBar(graphics, 347 + 2 * GameBase.party.options[listPanel.selected][0]);
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, true);
                    drawCost(graphics, false, GameBase.party.options[listPanel.selected][0]);
                }
                break;
            case 6:
                if (activeState == dialogPhase) {
                    if (repaintNeeded) {
                        GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                        if (menuType != 3 && menuType != 4) {
                            GameBase.drawTintedPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
                        } else {
                            GameBase.drawTintedPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33, 658100);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(47, 31, 105, 16);
                        for (int slot = 0; slot < 4; slot++) {
                            GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 2, true);
                        }
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, false);
                }
                break;
            case 7:
                if (activeState == dialogPhase) {
                    if (repaintNeeded) {
                        GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(47, 31, 105, 16);
                    drawHeader(graphics);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 2, true);
                    }
                    // In this phase the icon panel is cleared on every call before the icons are
                    // redrawn, so icons from an earlier selection never remain.
                    GameBase.fillPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                    // Bits 0 to 5 of column 9 select icons 26 to 31, and bits 8 to 13 select icons
                    // 32 to 37. Each set bit takes the next row, 9 pixels lower. For a slot, its
                    // low bit is drawn before its high bit. A value of 257 draws icon 26 on row 0
                    // and icon 32 on row 1.
                    for (int slot = 0; slot < 6; slot++) {
                        int itemX = Display.screenWidth - 52 + 26;
                        int itemY = Display.screenHeight - 14 - 33 - 51 + 2 + 3;
                        if ((GameBase.unitTable[GameBase.skillTable[menuType][index][detailPanel.selected]][9] & 1 << slot) != 0) {
                            GameBase.drawIcon(graphics, slot + 26, itemX, itemY + count * 9, 17);
                            count++;
                        }
                        if ((GameBase.unitTable[GameBase.skillTable[menuType][index][detailPanel.selected]][9] & 256 << slot) != 0) {
                            GameBase.drawIcon(graphics, slot + 26 + 6, itemX, itemY + count * 9, 17);
                            count++;
                        }
                    }
                    drawBottomBar(graphics, 576 + 2 * GameBase.skillTable[menuType][index][detailPanel.selected]);
                }
                break;
            case 8:
                if (activeState == dialogPhase) {
                    if (repaintNeeded) {
                        // Unlike phase 7, the icon panel here is rebuilt only while repaintNeeded
                        // is set. count starts at 0 on each call, so the rows restart at the top.
                        GameBase.fillPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                        for (int slot = 0; slot < 6; slot++) {
                            int itemX = Display.screenWidth - 52 + 26;
                            int itemY = Display.screenHeight - 14 - 33 - 51 + 2 + 3;
                            if ((GameBase.unitTable[GameBase.skillTable[menuType][index][detailPanel.selected]][9] & 1 << slot) != 0) {
                                GameBase.drawIcon(graphics, slot + 26, itemX, itemY + count * 9, 17);
                                count++;
                            }
                            if ((GameBase.unitTable[GameBase.skillTable[menuType][index][detailPanel.selected]][9] & 256 << slot) != 0) {
                                GameBase.drawIcon(graphics, slot + 26 + 6, itemX, itemY + count * 9, 17);
                                count++;
                            }
                        }
                        drawHeader(graphics);
                        drawBottomBar(graphics, 576 + 2 * GameBase.skillTable[menuType][index][detailPanel.selected]);
                        repaintNeeded = false;
                    }
                    paintPanels(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(47, 31, 105, 16);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 2, true);
                    }
                    // The selection cursor sits 4 pixels left of the selected unit and 7 pixels
                    // below its sprite row.
                    GameBase.cursor.drawAt(graphics, 0, troopData[GameBase.selectedSlot][0] - 4, troopData[GameBase.selectedSlot][1] + 2 + 5);
                }
                break;
            default:
                break;
        }
        // The header band is painted after every phase so that it always sits on top of whatever
        // the phase drew.
        GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 15);
        GameBase.drawIcon(graphics, 60 + stageDelay, 3, 7, 6);
    }

    private void paintFrame(Graphics graphics, int state) {
        // A full redraw first blacks out the whole screen. With menu type 0, states 3 and 5 are
        // left black, and state 7 shows only the backdrop.
        if (GameBase.redraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            graphics.setColor(16777215);
            if (menuType == 0) {
                switch (state) {
                    case 3:
                    case 5:
                        break;
                    case 7:
                        GameBase.drawBackdrop(graphics);
                        break;
                    default:
                        paintIntro(graphics);
                        break;
                }
            } else {
                paintDetailPanel(graphics);
            }
            GameBase.redraw = false;
        }
        // The animation frame counts 0 to 99 and then wraps. It advances once per paint.
        animFrame2++;
        if (animFrame2 >= 100) {
            animFrame2 = 0;
        }
        switch (state) {
            case 0:
                return;
            case 1: {
                if (menuType == 0 && repaintNeeded) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    graphics.setColor(16777215);
                    paintIntro(graphics);
                    repaintNeeded = false;
                }
                if (menuType != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(47, 24 + 14, 105, 16);
                    for (int slot = 0; slot < 4; slot++) {
                        GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 9, true);
                    }
                    // The cursor is drawn only on even frames, which makes it blink.
                    if (animFrame2 % 2 == 0) {
                        GameBase.cursor.drawAt(graphics, 0, troopData[selectedSlots[GameBase.selected]][0] - 5, troopData[selectedSlots[GameBase.selected]][1] + 9 + 5);
                    }
                }
                actionPanel.paint(graphics);
                if (menuType == 0) {
                    GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 15);
                    GameBase.drawIcon(graphics, 60 + stageDelay, 3, 7, 6);
                    return;
                }
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 24);
                Display.drawStrip(graphics, 60 + stageDelay, 3, 0, Display.screenWidth - 6, 24, 0, 6);
				return;
            }
            case 2: {
                actionPanel.paint(graphics);
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 15);
                GameBase.drawIcon(graphics, 60 + stageDelay, 3, 7, 6);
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
                // The stage number is shown counting from 1, so stage 0 appears as 1.
                Display.drawTextBox(graphics, Display.wrapText(GameBase.label(85) + " " + (1 + stage) + "\n" + GameBase.label(92)), 0, 0, Display.screenWidth, GameBase.topHeight, 3);
				return;
            }
            case 8:
            case 9: {
                graphics.setColor(0);
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                drawTiles(graphics);
                drawObjects(graphics);
                drawUnits(graphics);
                drawEffects(graphics);
                // black frame around the map view
                graphics.fillRect(0, 0, Display.screenWidth, frameInset << 2);
                graphics.fillRect(0, Display.screenHeight - (frameInset << 2), Display.screenWidth, frameInset << 2);
                graphics.fillRect(0, frameInset << 2, frameInset << 2, Display.screenHeight - (frameInset << 3));
                graphics.fillRect(Display.screenWidth - (frameInset << 2), frameInset << 2, frameInset << 2, Display.screenHeight - (frameInset << 3));
                // During a transition the overlay replaces the header. The color is left white for
                // text drawn after this.
                if (isTransitioning()) {
                    paintOverlay(graphics);
                    graphics.setColor(GameBase.rgb(255, 255, 255));
                    return;
                }
                // The clip keeps the header out of the left, right and top frame bands.
                graphics.setClip(frameInset << 2, frameInset << 2, Display.screenWidth - (frameInset << 3), Display.screenHeight - (frameInset << 2));
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 15);
                GameBase.drawIcon(graphics, 60 + stageDelay, 3, 7, 6);
                // The full clip is restored so that later paints are not cut off.
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                return;
            }
            case 10: {
                if (menuType == 1 && repaintNeeded) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    graphics.setColor(16777215);
                    paintDetailPanel(graphics);
                    repaintNeeded = false;
                }
                drawHeader(graphics);
                graphics.setColor(0);
                graphics.fillRect(47, 24 + 14, 105, 16);
                for (int slot = 0; slot < 4; slot++) {
                    GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 9, true);
                }
                // selectedSlots is null when no unit has flag bit 0 set, and then no cursor is
                // drawn.
                if (selectedSlots != null) {
                    GameBase.cursor.drawAt(graphics, 0, troopData[selectedSlots[GameBase.selected]][0] - 4, troopData[selectedSlots[GameBase.selected]][1] + 9 + 5);
                }
                GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 24);
                Display.drawStrip(graphics, 60 + stageDelay, 3, 0, Display.screenWidth - 6, 24, 0, 6);
				return;
            }
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                // This state requires a non-null selectedSlots, and GameBase.selected must be
                // within its length.
                int slot = selectedSlots[GameBase.selected];
                Sprite sprite = GameBase.sprites[GameBase.party.units[slot].spriteIndex];
                // The sprite is centred horizontally, with the text 15 pixels below it. A
                // 176-pixel screen and a 32-pixel frame give x = 72.
                int x = (Display.screenWidth - sprite.frameWidth(cursorPos[slot])) / 2;
                int y = Display.screenHeight / 4;
                GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, x, y, true);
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
        // Menu types 3, 4 and anything above 5 get only two options. Types 0, 1, 2 and 5 also get
        // the middle entry.
        if (menuType > 2 && menuType != 5) {
            texts = new byte[][]{Display.loadBytes(96), Display.loadBytes(91)};
        } else {
            texts = new byte[][]{Display.loadBytes(96), Display.loadBytes(97), Display.loadBytes(91)};
        }
        // The dialogs are refreshed before the new texts are set.
        refreshDialogs();
        actionPanel.texts = texts;
        // Selection and scroll are reset so that an index from a longer list never points past the
        // end of the two-entry list.
        actionPanel.selected = 0;
        actionPanel.scrollOffset = 0;
        actionPanel.refresh(true);
    }

    /** Paints the full screen layout used when the menu type is 0. */
    private void paintIntro(Graphics graphics) {
        if (isTransitioning()) {
            // Anchor 20 is TOP | LEFT, so the backdrop's corner is placed at the origin.
            graphics.drawImage(Display.backdrop, 0, 0, 20);
            graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            paintOverlay(graphics);
            graphics.setColor(GameBase.rgb(255, 255, 255));
            return;
        }
        GameBase.drawBackground(graphics, 0, 14, 80, 150, 10, 150);
        int y;
        // The panel's top uses the same clamp as the paint states, screenHeight - 89 but not above
        // 60. Its bottom edge is row screenHeight - 46.
        GameBase.drawPanel(graphics, 0, (y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60, Display.screenWidth - 52 + 1, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1);
        GameBase.drawIcon(graphics, 93, 40, 21, 3);
        drawHeader(graphics);
        GameBase.drawPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33);
        GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
        GameBase.drawIcon(graphics, 94, 3, Display.screenHeight - 14 - 33 + 1 + 3 + 4, 6);
        GameBase.drawText(graphics, GameBase.titles[index][menuType] + " " + GameBase.label(44), 0 + (Display.screenWidth - 52 + 1) - 3, ((y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60) + 3 + 4, 10);
        for (int slot = 0; slot < 4; slot++) {
            GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 2, true);
        }
        graphics.setColor(GameBase.rgb(255, 255, 255));
    }

    /** Paints the screen layout used for the other menu types (header strip, party strip and panels). */
    private void paintDetailPanel(Graphics graphics) {
        GameBase.drawPanel(graphics, 0, 0, Display.screenWidth, 24);
        Display.drawStrip(graphics, 60 + stageDelay, 3, 0, Display.screenWidth - 6, 24, 0, 6);
        GameBase.drawBackground(graphics, 0, 23, 80, 150, 10, 150);
        int y;
        GameBase.drawIcon(graphics, 95, 40, 30, 3);
        drawHeader(graphics);
        GameBase.drawPanel(graphics, 0, Display.screenHeight - 14 - 33 + 1, Display.screenWidth, 33);
        // Compared with paintIntro, this layout shifts down 10 pixels to make room for the
        // 24-pixel header. The top moves down 10 and the height shrinks by 10, so the bottom edge
        // stays at screenHeight - 46.
        GameBase.drawPanel(graphics, 0, ((y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60) + 10, Display.screenWidth - 52 + 1, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1 - 10);
        GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2 + 10, 52, 41);
        GameBase.drawText(graphics, GameBase.titles[index][menuType] + " " + GameBase.label(44), 0 + (Display.screenWidth - 52 + 1) - 3, ((y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60) + 3 + 9 + 4, 10);
        for (int slot = 0; slot < 4; slot++) {
            // The sprites use offset 9 here, instead of 2 as in paintIntro, to match the taller
            // header.
            GameBase.sprites[GameBase.party.units[slot].spriteIndex].draw(graphics, cursorPos[slot], animFrame2, troopData[slot][0], troopData[slot][1] + 9, true);
        }
    }

    /** Repaints the panels behind the detail values, depending on the menu type. */
    private void paintSidePanel(Graphics graphics) {
        int y;
        switch (menuType) {
            case 3:
            case 4: {
                // Menu types 3 and 4 restore the lower-left and right-hand panels. All other types
                // restore the middle band and the block below it.
                GameBase.drawPanel(graphics, 0, (y = Display.screenHeight - 14 - 33 - 42 + 2) >= 60 ? y : 60, Display.screenWidth - 52 + 1, Display.screenHeight - 14 - 33 + 1 - (y >= 60 ? y : 60) + 1);
                GameBase.drawPanel(graphics, Display.screenWidth - 52, Display.screenHeight - 14 - 33 - 51 + 2, 52, 51);
                return;
            }
            default: {
                if (activeState != 3 && activeState != 5) {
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

}
