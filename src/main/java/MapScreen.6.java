import javax.microedition.lcdui.Graphics;

/**
 * Draws the field view, the map overview and several transition and text screens, chosen by state.
 * Only state 2, outside its loading phase, breaks out of the switch to reach paintScreen at the
 * end.
 */
public final class MapScreen extends GameBase {

    private Chooser menu;
    private BattleScreen dialog;
    private int[] cursorPos = new int[4];
    private int[] pathX;
    private int[] pathY;
    private int entityY;

    private int overlayRows;
    private byte[][] mapRows2;
    private byte[] tileBuffer2 = new byte[7920];
    private int[] position;                         // [tile x, tile y, facing]
    private static Sprite iconSprite;
    private static Sprite currentSprite;
    private int cursor;
    private int cursorX = 37;
    private int cursorY = 53;
    private Sprite cursorSprite2;

    private int savedCount;
    private int markFinished;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int lastAction;
    private int barHeight;                          // letterbox bar height

    private int mode;
    private boolean paused = false;
    private int offsetX = 0;
    private int offsetY = 0;
    private byte[] entityTypes;                     // draw order; a negative entry stands for the player
    private boolean active2;

    private int[] entityX;
    private int[] costs;

    private int[] objectX;
    private int[] objectY;
    private int[] entityState;
    private int[] entityKind;
    private int[] entityColor;
    private int[] entityFrame;

    private int[] dirX;
    private int[] dirY;
    private boolean[] objectActive;
    private int[] entityScale;
    private int stepIndex;
    private Sprite ghostSprite;
    private boolean finished2;
    private int frameIndex;

    private int mode2;
    private int modeStep;
    private int alertState;

    private int fadeLevel;
    private int dialogState;
    private int dialogPhase;
    private int facing = 0;
    private int displayState = 5;

    private String[][] menuRows;
    private int menuHeight;
    private int charPos;
    private int lineIndex;
    private int menuRowCount;
    private int stageState;
    private int activeState;
    private byte[][] mapRows;
    private int zoom;
    private int cellSize;

    private int cursorOffsetX;
    private int cursorOffsetY;
    private int originTileX;
    private int originTileY;
    private byte edgeMask;                          // edge arrows (bits 0-3)

    private int bufferWidth;

    private int bufferHeight;

    private int bufferOriginX;

    private int bufferOriginY;
    private int ringOffsetX;
    private int ringOffsetY;

    private static int fillColor;

    private boolean active;

    public final void paint(Graphics graphics) {
        switch (state) {
            case 16:
            {
                if (!active) {
                    return;
                }
                // The buffer is rebuilt only when flagged, but the flag is cleared on every
                // painted frame.
                if (GameBase.mapDirty) {
                    redrawMapBuffer();
                }
                GameBase.mapDirty = false;
                // the map buffer wraps around, so the view is drawn in up to four pieces
                int ringX = ringOffsetX * cellSize;
                int ringY = ringOffsetY * cellSize;
                int srcX = (ringOffsetX - bufferOriginX) * cellSize + cursorOffsetX;
                int srcY = (ringOffsetY - bufferOriginY) * cellSize + cursorOffsetY;
                // A single subtraction works only while srcX stays below twice bufferWidth. A
                // value exactly equal to bufferWidth is left as it is.
                if (srcX > bufferWidth) {
                    srcX -= bufferWidth;
                }
                if (srcY > bufferHeight) {
                    srcY -= bufferHeight;
                }
                // The view is split across the seam only when it starts at or past the ring offset
                // and its right edge runs beyond bufferWidth. With bufferWidth 200, screen width
                // 176 and srcX 40, buffer columns 40-199 fill screen x 0-159. Buffer columns 0-15
                // then fill the last 16 pixels.
                boolean wholeX = !(srcX >= ringX && srcX > bufferWidth - GameCanvas.width);
                // The bottom 14 pixels of the screen stay out of the map view here and in every
                // region drawn below.
                boolean wholeY = !(srcY >= ringY && srcY > bufferHeight - (GameCanvas.height - 14));
                if (wholeX) {
                    if (wholeY) {
                        drawBufferRegion(0, 0, GameCanvas.width, GameCanvas.height - 14, 0 - srcX, 0 - srcY, graphics);
                    } else {
                        int splitY = bufferHeight - srcY;
                        drawBufferRegion(0, 0, GameCanvas.width, splitY, 0 - srcX, 0 - srcY, graphics);
                        drawBufferRegion(0, splitY, GameCanvas.width, GameCanvas.height - 14 - splitY, 0 - srcX, splitY, graphics);
                    }
                } else if (wholeY) {
                    int splitX = bufferWidth - srcX;
                    drawBufferRegion(0, 0, splitX, GameCanvas.height - 14, 0 - srcX, 0 - srcY, graphics);
                    drawBufferRegion(splitX, 0, GameCanvas.width - splitX, GameCanvas.height - 14, splitX, 0 - srcY, graphics);
                } else {
                    int splitX = bufferWidth - srcX;
                    int splitY = bufferHeight - srcY;
                    drawBufferRegion(0, 0, splitX, splitY, 0 - srcX, 0 - srcY, graphics);
                    drawBufferRegion(splitX, 0, GameCanvas.width - splitX, splitY, splitX, 0 - srcY, graphics);
                    drawBufferRegion(0, splitY, splitX, GameCanvas.height - 14 - splitY, 0 - srcX, splitY, graphics);
                    drawBufferRegion(splitX, splitY, GameCanvas.width - splitX, GameCanvas.height - 14 - splitY, splitX, splitY, graphics);
                }
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                drawMapOverlay(graphics);
                // The overlay may use the whole screen. The markers and arrows after it are
                // clipped to the map area, so they never reach the bottom 14-pixel strip.
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height - 14);
                graphics.setColor(0xFFFFFF);
                // Blinks between white and black, three frames each.
                if (GameCanvas.frameCount % 6 < 3) {
                    graphics.setColor(0);
                }
                int markTileX;
                int markTileY;
                // In travel mode 2 the mark follows the vehicle instead of the player.
                switch (GameBase.world.travelMode) {
                    case 2:
                        markTileX = GameBase.world.vehiclePos[0];
                        markTileY = GameBase.world.vehiclePos[1];
                        break;
                    default:
                        markTileX = GameBase.world.playerPos[0];
                        markTileY = GameBase.world.playerPos[1];
                        break;
                }
                // The tile offset is multiplied by zoom before the shift, so zoom counts quarter
                // pixels per tile. An offset of 10 tiles at zoom 6 gives 60 >> 2 = 15 pixels.
                int markX = (markTileX - originTileX) * zoom >> 2;
                int markY = (markTileY - originTileY) * zoom >> 2;
                // These eight 1-pixel strokes form a hash-shaped mark around the point, and the
                // centre pixel itself is left undrawn.
                graphics.fillRect(markX - 1, markY - 3, 1, 3);
                graphics.fillRect(markX - 1, markY + 1, 1, 3);
                graphics.fillRect(markX + 1, markY - 3, 1, 3);
                graphics.fillRect(markX + 1, markY + 1, 1, 3);
                graphics.fillRect(markX - 3, markY - 1, 3, 1);
                graphics.fillRect(markX + 1, markY - 1, 3, 1);
                graphics.fillRect(markX - 3, markY + 1, 3, 1);
                graphics.fillRect(markX + 1, markY + 1, 3, 1);
                int vehicleX = (GameBase.world.vehiclePos[0] - originTileX) * zoom >> 2;
                int vehicleY = (GameBase.world.vehiclePos[1] - originTileY) * zoom >> 2;
                if (GameBase.world.flags[16]) {
                    graphics.setColor(0xFFFFFF);
                    if (GameCanvas.frameCount % 6 < 3) {
                        graphics.setColor(0xFF0000);
                    }
                    graphics.fillRect(vehicleX - 1, vehicleY - 1, 3, 3);
                }
                int targetX = (GameBase.world.markerPos[0] - originTileX) * zoom >> 2;
                int targetY = (GameBase.world.markerPos[1] - originTileY) * zoom >> 2;
                if (GameBase.world.flags[26]) {
                    graphics.setColor(0xFFFFFF);
                    if (GameCanvas.frameCount % 6 < 3) {
                        graphics.setColor(0x0000FF);
                    }
                    graphics.fillRect(targetX - 1, targetY - 1, 3, 3);
                }
                int bounce;
                // A triangle wave over ten frames: 0,1,2,3,4,4,3,2,1,0. It nudges each edge arrow
                // away from its edge and back.
                if ((bounce = GameCanvas.frameCount % 10) > 4) {
                    bounce = 9 - bounce;
                }
                // Bit 1 is the right arrow, bit 0 the left, bit 2 the top and bit 3 the bottom.
                if (edgeMask != 0) {
                    if ((edgeMask & 2) != 0) {
                        GameBase.uiIcons.drawIcon(graphics, 23, 0 - bounce + GameCanvas.width - 5 - GameBase.uiIcons.frameWidth(16), 0 + (GameCanvas.height - 14) / 2, 0, false);
                    }
                    if ((edgeMask & 1) != 0) {
                        GameBase.uiIcons.drawIcon(graphics, 22, bounce + 5, 0 + (GameCanvas.height - 14) / 2, 0, false);
                    }
                    if ((edgeMask & 4) != 0) {
                        GameBase.uiIcons.drawIcon(graphics, 16, 0 + GameCanvas.width / 2, bounce + 5, 0, false);
                    }
                    if ((edgeMask & 8) != 0) {
                        GameBase.uiIcons.drawIcon(graphics, 15, 0 + GameCanvas.width / 2, 0 - bounce + (GameCanvas.height - 14) - 5 - GameBase.uiIcons.frameWidth(15), 0, false);
                    }
                }
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                return;
            }

            case 0:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                return;

            case 1:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                return;

            case 11:
                paintHeader(graphics);
                graphics.setClip(boxX, boxY + 10, boxWidth, boxHeight - 20);
                {
                    // Text is anchored to the bottom of the clip area and rises as savedCount
                    // grows. Once it passes the top margin, whole lines are skipped. For example,
                    // 25 pixels over with a 10-pixel line height skips 2 lines and leaves the text
                    // 5 pixels above the clip.
                    int y = boxY + boxHeight - 10 - savedCount - 1;
                    int scrollLines = 0;
                    if (y < boxY + 10) {
                        scrollLines = (boxY + 10 - y) / GameBase.lineHeight();
                        y += scrollLines * GameBase.lineHeight();
                    }
                    // The two extra line heights let partly visible lines at both edges still be
                    // drawn, and the clip trims them.
                    GameCanvas.drawTextBlock(graphics, markFinished, boxX, y,
                        boxWidth, boxHeight - 20 + 2 * GameBase.lineHeight(), scrollLines, 0x01);
                }
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                // Covers the screen with stripes every 5 pixels, each lastAction pixels thick. At
                // 5 or more the screen is solid.
                if (lastAction > 0) {
                    for (int i = 0; i < (GameCanvas.height + 5 - 1) / 5; i++) {
                        for (int j = 0; j < lastAction; j++) {
                            graphics.drawLine(0, i * (5) + j, GameCanvas.width,
                                i * (5) + j);
                        }
                    }
                }
                return;

            case 12:
                graphics.setColor(0xFFFFFF);
                paintLines(graphics);
                return;

            case 14:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                return;

            case 30:
                graphics.setColor(0xFFFFFF);
                paintLines(graphics);
                return;

            case 18:
            case 19:
            case 20:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                GameBase.font.drawCentered(graphics, GameCanvas.strings[GameBase.stringIndex[6]],
                           GameCanvas.width / 2,
                           GameCanvas.height / 2);
                return;

            case 21:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                return;

            case 22:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                return;

            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                return;

            case 8:
                // The dialog is drawn only while this state is the active screen.
                if (activeScreen != this.state) return;
                dialog.draw(graphics);
                return;

            case 50:
                paintScreen(graphics);
                return;

            case 6:
                paintScreen(graphics);
                return;

            case 2:
                // In dialogState 6, phases 2 and up show loading frame phase - 2. Otherwise the
                // code breaks out to paintScreen after the switch.
                if (dialogState == 6) {
                    if (dialogPhase >= 2) {
                        GameBase.loadingFrame = dialogPhase - 2;
                        GameBase.drawLoading(graphics);
                        return;
                    }
                }
                break;

            case 5:
                menu.draw(graphics);
                return;

            case 13:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                return;

            case 23:
            case 24:
                GameBase.drawLoading(graphics);
                return;

            case 31:
                paintHeader(graphics);
                return;

            case 4:
                graphics.setColor(0);
                paintLines(graphics);
                return;

            case 15:
            case 51:
            default:
                return;

        }
        paintScreen(graphics);
    }

    private void paintScreen(Graphics g) {
        // When another screen is active, only the letterbox bars are drawn, and only when that
        // screen is 10.
        if (state != activeScreen) {
            if (activeScreen == 10) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.width, barHeight);
                g.fillRect(0, GameCanvas.height - barHeight,
                    GameCanvas.width, barHeight);
            }
            return;
        }
        switch (mode) {
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                break;
            case 0:
            {
                drawMap(g);
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                switch (mode2) {
                    case 1:
                        switch (modeStep) {
                            case 1:
                                g.setColor(alertState);
                                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                drawPlayer(g);
                drawHighlight(g);
                drawEntity(g);
                // Sorting must come before the loop, because entityTypes gives the draw order for
                // entities and the player alike.
                sortByWeight();
                for (int ti = 0; ti < entityTypes.length; ti++) {
                    if (-1 < entityTypes[ti]) {
                        byte index = entityTypes[ti];
                        // This is the screen position of tile (0,0): the screen centre minus the
                        // camera's pixel position. The camera is position times 8, adjusted by the
                        // part of a step already taken (cursor * offset * 8 / 16). With cursor 8
                        // and offset 1 that adjustment is 4 pixels.
                        int charX = 0 + (GameCanvas.width - 8 >> 1) -
                        ((position[0] << 3) - (cursor * offsetX << 3) / 16);
                        int charY = 0 + (GameCanvas.height >> 1) -
                        ((position[1] << 3) - (cursor * offsetY << 3) / 16);
                        int decLimit = 0;
                        int visible;
                        // An entity whose cost is zero is never drawn.
                        if (costs[index] == 0) {
                            visible = 0;
                        } else {
                            // visible tile range around the camera
                            int minX = ((position[0] << 3) - (GameCanvas.width - 8 >> 1)) / 8 - 1;
                            int maxX = ((position[0] << 3) + (GameCanvas.width - (GameCanvas.width - 8 >> 1))) / 8 + 1;
                            int minY = ((position[1] << 3) - (GameCanvas.height >> 1)) / 8 - 1;
                            int maxY = ((position[1] << 3) + (GameCanvas.height - (GameCanvas.height >> 1))) / 8 + 1;
                            // An entity is hidden when its kind is negative or when it lies
                            // outside the range, which has a one-tile margin on each side. On
                            // layer 1 only entities with objectActive set appear, and on layer 0
                            // only those without. Other layers show both.
                            visible = entityKind[index] < 0 ? 0
                                    : objectX[index] >= minX && maxX >= objectX[index]
                                    ? objectY[index] >= minY && maxY >= objectY[index]
                                    ? GameBase.world.layer == 1 && !objectActive[index] ? 0
                                    : GameBase.world.layer == 0 && objectActive[index] ? 0 : 1
                                    : 0 : 0;
                        }
                        if (visible != 0) {
                            // decLimit picks the animation row. Kind 14 uses its state once
                            // flags[36] is set, and row 4 before that. Kind 19 uses row 2 in state
                            // 1 and row 0 otherwise. Other kinds use states 0-3 directly and row 0
                            // for any other state.
                            switch (entityKind[index]) {
                                case 14:
                                    if (GameBase.world.flags[36]) {
                                        decLimit = entityState[index];
                                    } else {
                                        decLimit = 4;
                                    }
                                    break;
                                case 19:
                                    switch (entityState[index]) {
                                        case 1:
                                            decLimit = 2;
                                            break;
                                        default:
                                            decLimit = 0;
                                            break;
                                    }
                                    break;
                                default:
                                    switch (entityState[index]) {
                                        case 0:
                                            decLimit = 0;
                                            break;
                                        case 1:
                                            decLimit = 1;
                                            break;
                                        case 2:
                                            decLimit = 2;
                                            break;
                                        case 3:
                                            decLimit = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                            }
                            int offX = (dirX[index]
                                 * entityScale[index] << 3) / 16;
                            int offY = (dirY[index]
                                   * entityScale[index] << 3) / 16;
                            // The sprite is shared by every entity of this kind, so the palette is
                            // set for this draw and reset to -1 afterwards.
                            GameBase.entitySprites[entityKind[index]].palette = entityColor[index];
                            // Entities are raised 3 pixels, the same lift the player sprite gets.
                            GameBase.entitySprites[entityKind[index]].
                            drawAnimated(g, decLimit, entityFrame[index], charX + (objectX[index] << 3) + offX, charY + (objectY[index] << 3) + offY -
                              3);
                            GameBase.entitySprites[entityKind[index]].palette = -1;
                        }
                    } else {
                        if (usesAltPlayerDraw()) {
                            drawAltPlayer(g);
                        } else if (hasPlayerState(6)) {
                            // The player is clipped to its 8x8 tile and lowered by fadeLevel, so
                            // the sprite sinks out of view as fadeLevel grows.
                            g.setClip(0 + (GameCanvas.width - 8 >> 1), 0 + (GameCanvas.height >> 1), 8, 8);
                            // Cursor values 0-7 give walking frame 0, and 8-15 give frame 1.
                            int frame = (cursor << 1) / 16;
                            GameBase.characterSprites[GameBase.world.party[0].spriteId]
                                    .drawAnimated(g, position[2], frame, 0 + (GameCanvas.width - 8 >> 1),
                                    0 + (GameCanvas.height >> 1) + fadeLevel);
                            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        } else if (active2 && GameBase.world.travelMode < 2) {
                            // On map 0, the bottom 2 pixels of the player are clipped away in one
                            // case. That is when the player's tile value is 15-20 and the tile at
                            // (cursorX, cursorY) is 15-23.
                            if (GameBase.world.currentMap == 0
                                    && tileAt(GameBase.world.playerPos[0], GameBase.world.playerPos[1]) >= 15
                                    && tileAt(GameBase.world.playerPos[0], GameBase.world.playerPos[1]) <= 20
                                    && tileAt(cursorX, cursorY) >= 15
                                    && tileAt(cursorX, cursorY) <= 23) {
                                g.setClip(0 + (GameCanvas.width - 8 >> 1), 0 + (GameCanvas.height >> 1) - 3, 8, 6);
                            }
                            if (GameBase.world.travelMode == 1) {
                                int dir = position[2];
                                // Mid-step, the icon uses the second set of four direction rows.
                                if (cursor != 0) {
                                    dir += 4;
                                }
                                // Standing still holds frame 1; otherwise the animation runs off
                                // the frame counter.
                                if (isStandingStill()) {
                                    iconSprite.drawAnimated(g, dir, 1, 0 + (GameCanvas.width - 8 >> 1),
                                            0 + (GameCanvas.height >> 1) - 3);
                                } else {
                                    iconSprite.drawAnimated(g, dir, GameCanvas.frameCount, 0 + (GameCanvas.width - 8 >> 1),
                                            0 + (GameCanvas.height >> 1) - 3);
                                }
                            } else {
                                int frame = (cursor << 1) / 16;
                                GameBase.characterSprites[GameBase.world.party[0].spriteId]
                                        .drawAnimated(g, position[2], frame, 0 + (GameCanvas.width - 8 >> 1),
                                        0 + (GameCanvas.height >> 1) - 3);
                            }
                            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        }
                        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    }
                }
                switch (displayState) {
                    case 1:
                        GameBase.drawBox(g, 0, 21 - menuHeight / 2, GameCanvas.width, menuHeight);
                        break;
                    case 2:
                        // text typed out up to charPos on the current row
                        GameBase.drawBox(g, 0, 0, GameCanvas.width, 42);
                        if (menuRowCount > 0) {
                            for (int row = 0; row < menuRowCount; row++) {
                                GameBase.drawText(g, menuRows[lineIndex][row], 3, 3 + row * 9 + 4, 6);
                            }
                        }
                        // The row being typed is cut at charPos, which must not exceed that row's
                        // length. menuRows[lineIndex] needs at least menuRowCount + 1 entries.
                        GameBase.drawText(g, menuRows[lineIndex][menuRowCount].substring(0, charPos), 3,
                                3 + menuRowCount * 9 + 4, 6);
                        break;
                    case 3:
                        GameBase.drawBox(g, 0, 0, GameCanvas.width, 42);
                        // This state always shows four rows, so the current entry needs at least
                        // four. Rows sit 9 pixels apart inside the 42-pixel box.
                        for (int row = 0; row < 4; row++) {
                            GameBase.drawText(g, menuRows[lineIndex][row], 3, 3 + row * 9 + 4, 6);
                        }
                        break;
                    case 4:
                        GameBase.drawBox(g, 0, 21 - menuHeight / 2, GameCanvas.width, menuHeight);
                        break;
                    default:
                        break;
                }
                drawMode(g);
                // costs.length is tested first, so costs[0] and entityKind[0] are read only when
                // an entry exists.
                if (costs.length != 0 &&
                finished2 &&
                ghostSprite != null &&
                costs[0] != 0 && entityKind[0] == 27) {
                    // The palette depends on the current map, and other maps use -1.
                    switch (GameBase.world.currentMap) {
                        case 5:
                            ghostSprite.palette = 2;
                            break;
                        case 63:
                            ghostSprite.palette = 0;
                            break;
                        case 10:
                            ghostSprite.palette = 3;
                            break;
                        case 33:
                            ghostSprite.palette = 1;
                            break;
                        default:
                            ghostSprite.palette = -1;
                            break;
                    }
                    int sx = (0 + (GameCanvas.width - 8 >> 1)) -
                    (position[0] << 3) -
                    (cursor * offsetX << 3) / 16 + 4;
                    int sy = (0 + (GameCanvas.height >> 1)) -
                    (position[1] << 3) -
                    (cursor * offsetY << 3) / 16 + 4;
                    // frameIndex values 0-3 animate, and any later value holds frame 4.
                    if (frameIndex < 4) {
                        ghostSprite.
                        drawAnimated(g, 3, frameIndex, sx +
                            (objectX[0] << 3), sy +
                            (objectY[0] << 3));
                    } else {
                        ghostSprite.
                        drawAnimated(g, 3, 4, sx + (objectX[0] << 3),
                            sy + (objectY[0] << 3));
                    }
                    ghostSprite.palette = -1;
                }
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                g.setColor(0);
                return;
            }
            case 1:
                if (dialogState == 8) {
                    paintState(g);
                    return;
                }
                paintFrame(g, stageState);
                break;
            default:
                break;
        }
    }

    private void paintHeader(Graphics g) {
        g.setColor(fillColor);
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        cursorSprite2.drawFrame(g, 0, boxX + boxWidth - cursorSprite2.frameWidth(
                        0),
                    boxY + boxHeight - cursorSprite2.frameHeight(
                        0));
        // The bands are filled after the sprite, so any part of it inside the box's bottom 10
        // pixels gets covered. These bands match the margins that state 11 leaves outside its text
        // clip.
        g.fillRect(boxX, boxY, boxWidth, 10);
        g.fillRect(boxX, boxY + boxHeight - 10, boxWidth, 10);
    }

    /**
     * Draws one line per 5-pixel band, shifted down by lastAction. The <= bound adds a band so the
     * shifted pattern still reaches the bottom edge. The caller sets the colour.
     */
    private void paintLines(Graphics g) {
        for (int i = 0; i <= (GameCanvas.height + 5 - 1) / 5; i++)
            g.drawLine(0, i * (5) + lastAction, GameCanvas.width,
                i * (5) + lastAction);
    }

    private void reset() {
        GameBase.resetSubsystem(0);
        activeState = 0;
        // Facing is cleared in both position[2] and facing. Control then passes to screen 2 in
        // mode 2, with a transition.
        position[2] = 0;
        facing = 0;
        mode = 0;
        paused = true;
        activeScreen = 2;
        requestMode(2);
        GameBase.setTransition(-1, 154);
        System.gc();
    }

}
