import javax.microedition.lcdui.Graphics;

public final class MapScreen extends GameBase {

  private Chooser chooser;
  private int[] cursorPos = new int[4];
  private int baseY;
  private int x;
  private byte[][] tileRows;
  private byte[] tileBuffer2 = new byte[7920];

  private static Sprite currentSprite;
  private int slotCount = 4;
  private int modeTimer;
  private int counter2;
  private int[] objectY;
  private int dialogState;
  private int menuType;
  private int index;
  private int activeState;
  private int subState;
  private int cost;
  private int[][] buttonPositions = {
    { 52, 29 }, { 72, 29 }, { 92, 29 }, { 112, 29 }
  };
  private int animFrame2 = 0;

  private byte hints[][];
  private static Dialog actionPanel;
  private static Dialog detailPanel;
  private static Dialog listPanel;


  private int cursorOffsetY;

 
  // strzalki porownania statystyk postaci z przedmiotem
  private void drawComparison(Graphics g, int itemType) {
    int[] stats = new int[2];
    // Codes 8 to 47 index itemFlags at itemType - 7 (1 to 40). Higher codes index gearFlags at
    // itemType - 48 and are grouped by slot: 49-64 slot 3, 65-73 slot 1, 74-80 slot 2, 81-88 slot
    // 4.
    if (itemType > 7 && itemType < 48) {
      for (int i = 0; i < 4; i++) {
        if ((itemFlags[itemType - 7][2] & player.squad[i].classMask()) != 0) {
          stats[0] = statWithItem(i, (byte) (itemType - 7));
          stats[1] = altStatWithItem(i, (byte) (itemType - 7));
          if (stats[0] < currentStat(i)) {
            arrowIcons.drawFrame(g, 25, buttonPositions[i][0] - 5, buttonPositions[i][1] + 9, 0, false);
          } else if (stats[0] > currentStat(i)) {
            arrowIcons.drawFrame(g, 24, buttonPositions[i][0] - 5, buttonPositions[i][1] + 9, 0, false);
          } else {
            drawString(g, "=", buttonPositions[i][0] - 5, buttonPositions[i][1] + 9, 6);
          }
        }
      }
    } else {
      for (int i = 0; i < 4; i++) {
        if ((gearFlags[itemType - 48][0] & player.squad[i].classMask()) != 0) {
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
            arrowIcons.drawFrame(g, 25, buttonPositions[i][0] - 5, buttonPositions[i][1] + 9, 0, false);
          } else if (stats[0] > currentGearStat(i)) {
            arrowIcons.drawFrame(g, 24, buttonPositions[i][0] - 5, buttonPositions[i][1] + 9, 0, false);
          } else {
            drawString(g, "=", buttonPositions[i][0] - 5, buttonPositions[i][1] + 9, 6);
          }
        }
      }
    }
    // Leaves the colour white for whatever is drawn next.
    g.setColor(rgb(255, 255, 255));
  }

  private void drawCost(Graphics g, boolean isFull, int bottomY) {
    // The height runs from y 83 to the top of the bottom bar: Display.height - 128, e.g. 80 on a
    // 208 px screen.
    fillPanel(g, 0, 83, Display.width, Display.height - 14 - 33 + 1 - 83 + 1);
    // Item names are text 346 + 2 * id, the same numbering the list rows use.
    drawText(g, 346 + (bottomY << 1), 3, 90, 6);

    drawString(g, new StringBuffer().append("").append(cost).toString(), 0 + Display.width - 3, 90, 10);

    // przy isFull pelna cena, w przeciwnym razie polowa
    if (isFull) {
      drawString(g, new StringBuffer().append(cost * itemInfo[bottomY][0]).append(" ").append(GameBase.getText(44)).toString(), 0 + Display.width - 3, 99, 10);
    } else {
      drawString(g, new StringBuffer().append(cost * (itemInfo[bottomY][0] / 2)).append(" ").append(GameBase.getText(44)).toString(), 0 + Display.width - 3, 99, 10);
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
    if (menuType == 1) {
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
    listPanel.setBounds(0, Display.height - 14 - 33 - 60 >= 60 ? Display.height - 14 - 33 - 60 : 60, Display.width, Display.height - 14 - 33 + 1 - (Display.height - 14 - 33 - 60 >= 60 ? Display.height - 14 - 33 - 60 : 60) + 1, true, null);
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
    // while subState is 1.
    if (activeState != 1 && activeState != 6 && activeState != 0) {
      if (subState == 1) {
        setSoftKeys(-2, -2);
      } else {
        setSoftKeys(149, 150);
      }
    } else {
      setSoftKeys(149, 91);
    }

    switch (activeState) {
      case 0 :
        break;

      case 1 :
        // Returns focus to the action panel and releases the highlight held on its chosen row.
        actionPanel.lockedIndex = -1;
        actionPanel.active = true;
        detailPanel.setBounds(0, 83, Display.width, Display.height - 14 - 33 + 1 - 83 + 1, true, null);
        listPanel.enabled = false;
        listPanel.selectedIndex = 0;
        detailPanel.selectedIndex = 0;
        break;

      case 2 : {
        detailPanel.enabled = true;
        actionPanel.active = false;
        // Keeps the chosen action highlighted while focus moves to the detail panel.
        actionPanel.lockedIndex = actionPanel.selectedIndex;
        // Entry 5 of a shop row holds the number of items; entries 0 to count - 1 hold the item
        // ids.
        byte[][] tempA = new byte[shopItems[menuType][index][5]][];
        byte[][] tempB = new byte[tempA.length][];
        for (int i = 0; i < tempA.length; i++) {
          tempA[i] = Display.loadText(346 + 2 * shopItems[menuType][index][i]);
          tempB[i] = Display.toBytes(String.valueOf((int) itemInfo[shopItems[menuType][index][i]][0]));
        }
        detailPanel.values = tempB;
        detailPanel.scroll = 0;
        detailPanel.setArea(0, 83, Display.width, Display.height - 14 - 33 + 1 - 83 + 1);
        // aby dobrze wyswietlal sie tekst
        // wcent.
        detailPanel.centered = true;
        // teksty dla Dialogu
        detailPanel.labels = tempA;
        // Layout runs only after both labels and values are set, and scroll is reset to 0 before
        // it.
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
        byte[][] tempA = new byte[player.inventory.length][];
        byte[][] tempB = new byte[tempA.length][];
        int[] icons = new int[tempA.length];
        // Every inventory slot gets a row, so a list index is always an inventory index. Empty
        // slots (quantity 0) get blank text and icon -1.
        for (int i = 0; i < tempA.length; i++) {
          icons[i] = -1;
          if (player.inventory[i][1] != 0) {
            char icon;
            // 0xff oznacza brak ikony
            if ((icon = itemInfo[player.inventory[i][0]][2]) != '\u00ff') {
              icons[i] = icon;
            }
            tempA[i] = Display.loadText(346 + 2 * player.inventory[i][0]);
            tempB[i] = Display.toBytes(String.valueOf(player.inventory[i][1]));
          } else {
            tempA[i] = Display.toBytes("");
            tempB[i] = Display.toBytes("");
          }
        }
        listPanel.labels = tempA;
        listPanel.values = tempB;
        listPanel.icons = icons;
        listPanel.scroll = 0;
        detailPanel.setBounds(0, 83, Display.width, Display.height - 14 - 33 + 1 - 83 + 1, true, null);
        listPanel.layout(false);
        if (listPanel.scroll < listPanel.maxScroll()) {
          listPanel.adjustScroll(false);
        }
        actionPanel.active = false;
        actionPanel.lockedIndex = actionPanel.selectedIndex;
        listPanel.active = true;
        break;
      }

      case 5 :
        listPanel.enabled = false;
        break;

      case 6 :
        actionPanel.lockedIndex = -1;
        actionPanel.active = true;
        // This layout is narrower by 51 px, with its top at Display.height - 87 but never above
        // 60. On a 208 px screen that is y 121 and height 42.
        detailPanel.setBounds(0, Display.height - 14 - 33 - 42 + 2 >= 60 ? Display.height - 14 - 33 - 42 + 2 : 60, Display.width - 52 + 1,
            Display.height - 14 - 33 + 1 - (Display.height - 14 - 33 - 42 + 2 >= 60 ? Display.height - 14 - 33 - 42 + 2 : 60) + 1,
            true, null);
        listPanel.enabled = false;
        break;

      case 7 : {
        actionPanel.active = false;
        actionPanel.lockedIndex = actionPanel.selectedIndex;
        detailPanel.active = true;
        detailPanel.lockedIndex = -1;
        short count = shopItems[menuType][index][5];
        byte[][] tempA = new byte[count][];
        byte[][] tempB = new byte[count][];
        for (int i = 0; i < count; i++) {
          tempA[i] = Display.loadText(575 + 2 * shopItems[menuType][index][i]);
          // The level number is (id - 1) % 32 / 4 + 1. It climbs 1 to 8 every four ids and repeats
          // every 32, so id 13 gives 4 and id 37 gives 2.
          tempB[i] = Display.toBytes(new StringBuffer().append(GameBase.getText(41)).append((shopItems[menuType][index][i] - 1) % 32 / 4 + 1)
              .append(" ").append(Integer.toString(itemStats[shopItems[menuType][index][i]][10])).toString());
        }
        detailPanel.labels = tempA;
        detailPanel.values = tempB;
        detailPanel.scroll = 0;
        detailPanel.setArea(0, Display.height - 14 - 33 - 42 + 2 >= 60 ? Display.height - 14 - 33 - 42 + 2 : 60, Display.width - 52 + 1,
            Display.height - 14 - 33 + 1 - (Display.height - 14 - 33 - 42 + 2 >= 60 ? Display.height - 14 - 33 - 42 + 2 : 60)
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
        // Freezes the highlight on the chosen detail row while the detail panel loses focus.
        detailPanel.lockedIndex = detailPanel.selectedIndex;
        break;

      default :
        break;
    }
  }


  // rysowanie naglowka
  private void drawHeader(Graphics g) {
    // In state 9 of shop 1 the money box moves down 9 px, matching the action panel's lower y of
    // 37 in that case.
    if (dialogState == 9 && menuType == 1) {
      drawBox(g, Display.width - 51, 23, 51, 10, 120, 40);
      // Right-aligned 3 px from the screen edge, followed by text 44.
      drawString(g, new StringBuffer().append(player.money).append(" ").append(GameBase.getText(44)).toString(), Display.width - 51 + 51 - 3, 30, 10);
    } else {
      GameBase.drawBox(g, Display.width - 51, 14, 51, 10, 120, 40);
      GameBase.drawString(g, new StringBuffer().append(player.money).append(" ").append(GameBase.getText(44)).toString(), Display.width - 51 + 51 - 3, 21, 10);
    }
  }

  private void drawBottomBar(Graphics g, int buttonId) {
    if (menuType == 3 || menuType == 4) {
      // The bar spans y Display.height - 46 to Display.height - 13, leaving 14 px below it.
      fillBar(g, 0, Display.height - 14 - 33 + 1, Display.width, 33, 658100);
      
      
    } else {
      fillBar(g, 0, Display.height - 14 - 33 + 1, Display.width, 33, 658100);
    }
    switch (menuType) {
      case 0 :
      case 1 :
      case 2 : 
      case 5 :
        drawBarFrame(g, 0, Display.height - 14 - 33 + 1, Display.width, 33, 658100);
        // buttonId is a text id, wrapped inside the bar with a 3 px margin on each side.
        Display.drawWrappedText(g, buttonId, 3, Display.height - 14 - 33 + 1, Display.width - 6, 33, 0, 6);
        break;
      case 3:
      case 4 :
          drawBarFrame(g, 0, Display.height - 14 - 33 + 1, Display.width, 33, 658100);
          Display.drawWrappedText(g, buttonId, 3, Display.height - 14 - 33 + 1, Display.width - 6, 33, 0, 6);
        break;
      default:
        break;
    }
  }

  private void drawScreen(Graphics g) {
    // czyszczenie calego ekranu
    g.setColor(0);
    g.fillRect(0, 0, Display.width, Display.height);
    g.setColor(16777215);
    drawBox(g, 0, 14, 80, 150, 10, 150);
    if (menuType != 3 && menuType != 4) {
      fillBar(g, 0, Display.height - 14 - 33 + 1, Display.width, 33, 658100);
    } else {
      fillBar(g, 0, Display.height - 14 - 33 + 1, Display.width, 33, 658100);
    }

    // naglowek
    drawHeader(g);

    int y;
    // Sprites sit 2 px higher in shops 3 and 4.
    if (menuType == 3 || menuType == 4) {
      y = 2;
    } else {
      y = 4;
    }
    // postaci
    for (int i = 0; i < 4; i++) {
      // cursorPos holds one animation value per squad slot, so it must stay as long as the squad
      // (4).
      sprites[player.squad[i].spriteId].drawAnimated(g, cursorPos[i], animFrame2, buttonPositions[i][0], y
          + buttonPositions[i][1], true);
    }

    // The title text id is 98 + menuType for shops 0 to 5. Other types get no title.
    switch (menuType) {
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
    // Does nothing until createDialogs has run.
    if (actionPanel != null) {
      // This must match the bounds set in createDialogs: shop 1 sits at y 37, and shops 0 and 1
      // get height 24 in state 9.
      if (dialogState == 9) {
        if (menuType == 1) {
          actionPanel.reposition(0, 37, 44, 24);
        } else if (menuType == 0) {
          actionPanel.reposition(0, 28, 44, 24);
        } else {
          actionPanel.reposition(0, 28, 44, 33);
        }
        return;
      }

      if (dialogState == 8) {
        if (menuType == 3 || menuType == 4) {
          actionPanel.reposition(0, 28, 44, 24);
        } else {

          actionPanel.reposition(0, 28, 44, 33);
        }
        return;
      }
    }
  }
}
