import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends GameBase {
    private Chooser menu;
    private int[] cursorPos = new int[4];
    private int mapWidth;
    private int mapHeight;
    private byte[][] ringOverlay;
    private byte[] tileBuffer2 = new byte[7920];
    private int[] position;
    private static Sprite iconSprite;
    private static Sprite cursorSprite;
    private static Sprite currentSprite;
    private int cursor;
    private Sprite cursorSprite2;
    private int bufferY;
    private int bufferX;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int spawnX = 0;
    private int pulseCount = 0;
    private int barHeight;
    private int mode;
    private int forcedFrame = 4;
    private int modeTimer;
    private boolean paused = false;
    private int offsetX = 0;
    private int offsetY = 0;
    private int prevX;
    private boolean active2;
    private int[] entityState;
    private int[] objectRangeCopy;
    private int[] entityKind;
    private int[] frames;
    private static int lastFrame;
    private Sprite ghostSprite;
    private boolean finished2;
    private int introPhase;
    private int frameIndex;
    private int mode2;
    private int modeStep;
    private int modeTimer2;
    private int eventKind;
    private int eventSprite;
    private int eventDrawX;
    private int eventDrawY;
    private int eventTileX;
    private int eventTileY;
    private int alertState;
    private int wipeHeight;
    private int fadeLevel;
    private int dialogState;
    private int dialogPhase;
    private static Image savedAtlasA;
    private static Image bannerImage;
    private static Image[] tileImages = new Image[2];
    private static int hoverX;
    private static int hoverY;

    private void markFinished() {
        paused = true;
    }

    private void handleTap(int tx, int ty) {
        if (paused) {
            return;
        }
        // only tiles inside the visible buffer window are redrawn
        int endX = hoverX + ((Display.screenWidth + 8 - 1) / 8 + 1);
        // The range is half-open, so endX itself is outside; a 176-pixel-wide screen gives (176 +
        // 7) / 8 + 1 = 23 columns from hoverX.
        if (tx < hoverX || tx >= endX) return;
        int endY = hoverY + ((Display.screenHeight + 8 - 1) / 8 + 1);
        if (ty < hoverY || ty >= endY) return;
        drawBufferRegion(tx, ty, 1, 1);
    }

    private void drawHighlight(Graphics graphics) {
        MapScreen self = this;
        // the highlighted tile sits at (153, 147) and is drawn only when the view is near it
        boolean showHighlight = GameBase.state.transition == 0 &&
                GameBase.state.flags[34] &&
                153 >= self.position[0] - 8 &&
                self.position[0] + 8 >= 153 &&
                147 >= self.position[1] - 8 &&
                self.position[1] + 8 >= 147;
        if (!showHighlight) {
            return;
        }
        int dx = 153;
        int dy = 147;
        // A single subtraction wraps the fixed column onto a smaller map: on a 100-tile-wide map
        // dx becomes 53.
        if (self.mapWidth <= 153) {
            dx = 153 - self.mapWidth;
        }

        if (dx < 0) {
            dx += self.mapWidth;
        }

        if (self.mapHeight <= 147) {
            dy = 147 - self.mapHeight;
        }

        if (dy < 0) {
            dy += self.mapHeight;
        }

        int halfW = (Display.screenWidth - 8) >> 1;
        int halfH = Display.screenHeight >> 1;
        int screenCenterX = self.position[0] << 3;
        int screenCenterY = self.position[1] << 3;
        // offsetX and offsetY scaled by cursor are in sixteenths of a tile; cursor 8 with offsetX
        // 1 gives 64 / 16 = 4 pixels, half a tile.
        int offsetCenterX = self.cursor * self.offsetX << 3;
        int offsetCenterY = self.cursor * self.offsetY << 3;
        // Integer division truncates toward zero, so negative scroll offsets round toward zero,
        // not down.
        int drawX = halfW - (screenCenterX - offsetCenterX / 16);
        int drawY = halfH - (screenCenterY - offsetCenterY / 16);
        int px = 153 << 3;
        int py = 147 << 3;
        drawX += px;
        drawY += py;
        // One wrap by the map width in pixels lets the tile appear when the view straddles the map
        // edge; only one wrap is applied.
        if (drawX < 0) {
            drawX += self.mapWidth << 3;
        }

        if (self.mapWidth << 3 <= drawX) {
            drawX -= self.mapWidth << 3;
        }

        if (drawY < 0) {
            drawY += self.mapHeight << 3;
        }

        if (self.mapHeight << 3 <= drawY) {
            drawY -= self.mapHeight << 3;
        }

        // Tile index to atlas cell, 16 tiles per row of 8 pixels: tile 37 reads from (40, 16).
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawRegion(tileImages[GameBase.state.imageIndex], self.getTile(dx, dy) % 16 << 3, self.getTile(dx, dy) / 16 << 3, 8, 8, 0, drawX, drawY, 20);
    }

    private boolean isWaterTile(int tx, int ty) {
        if (GameBase.state.transition == 0) {
            int tileVal = getTile(tx, ty);

            // Values 55 to 60 inclusive count, and only when no transition is running.
            if (tileVal >= 55 && tileVal <= 60) {
                return true;
            }
        }
        return false;
    }

    private static void ensureStarted() {
        // Only phase 0 moves to 1; any later phase is left as it is.
        if (GameBase.state.phase == 0) {
            GameBase.state.phase = 1;
        }
    }

    private void drawPlayer(Graphics graphics) {
        boolean flag15 = GameBase.state.transition == 0 && GameBase.state.flags[16];
        if (flag15) {
            int tileW = 8;
            int centerX = (Display.screenWidth - tileW) >> 1;
            centerX -= position[0] << 3;
            int centerY = Display.screenHeight >> 1;
            centerY -= position[1] << 3;
            int clip = Display.defaultLayer;
            int frame = GameBase.state.playerPos[2];
            // Outside phase 2 the scroll offset is added and layer 0 is used; in phase 2 a nonzero
            // cursor selects the frame 4 higher.
            if (GameBase.state.phase != 2) {
                centerX += (cursor * offsetX << 3) / 16;
                centerY += (cursor * offsetY << 3) / 16;
                clip = 0;
            } else if (cursor != 0) {
                frame += 4;
            }

            int drawX = centerX + (GameBase.state.playerPos[0] << 3);
            // Past the right edge (width rounded down to whole tiles) the sprite shifts one map
            // width left; more than one tile off the left shifts it right.
            if (Display.screenWidth / 8 << 3 < drawX) {
                drawX -= mapWidth << 3;
            } else if (drawX < -tileW) {
                drawX += mapWidth << 3;
            }

            int drawY = centerY + (GameBase.state.playerPos[1] << 3);
            if (Display.screenHeight / 8 << 3 < drawY) {
                drawY -= mapHeight << 3;
            } else if (drawY < -tileW) {
                drawY += mapHeight << 3;
            }

            // The player is not drawn while standing on the same fixed tile drawHighlight uses,
            // and only while cursor is 0.
            boolean hidden = GameBase.state.playerPos[0] == 153 && GameBase.state.playerPos[1] == 147 && cursor == 0;
            if (!hidden) {
                cursorSprite.draw(graphics, frame, clip, drawX, drawY - 3);
            }

            // prevX records the layer used even when the sprite was skipped.
            prevX = clip;
        }
    }

    private static boolean isOnSignTile(int tx, int ty) {
        if (GameBase.state.transition != 0) {
            return false;
        } else if (!GameBase.state.flags[16]) {
            return false;
        } else if (GameBase.state.playerPos[0] == tx && GameBase.state.playerPos[1] == ty) {
            // Both ranges are inclusive, and only the tile the player stands on is checked.
            if ((5 <= GameBase.state.tileType && GameBase.state.tileType <= 9)
                    || (55 <= GameBase.state.tileType && GameBase.state.tileType <= 59)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void syncPosition() {
        if (GameBase.state.phase == 0) {
            // This stores the same array object, not a copy, so later moves written through
            // position also change playerPos, and the reverse.
            position = GameBase.state.playerPos;
            GameBase.state.phase = 2;
            playPendingSound();
        } else {
            // Unlike the aliasing above, this copies the three values, so later movement does not
            // change savedPos; position must have at least three elements.
            GameBase.state.savedPos[0] = position[0];
            GameBase.state.savedPos[1] = position[1];
            GameBase.state.savedPos[2] = position[2];
        }
    }

    private void drawEntity(Graphics graphics) {
        if (isFlag26Set()) {
            int baseX = ((Display.screenWidth - 8) >> 1) - (position[0] << 3);
            int baseY = (Display.screenHeight >> 1) - (position[1] << 3);
            // Only outside phase 3 does the entity follow the scroll offset.
            if (GameBase.state.phase != 3) {
                baseX += (cursor * offsetX << 3) / 16;
                baseY += (cursor * offsetY << 3) / 16;
            }
            int worldX = GameBase.state.entityPos[0];
            int drawX = baseX + (worldX << 3);
            if ((Display.screenWidth / 8) << 3 < drawX) {
                drawX -= mapWidth << 3;
            } else if (drawX < -8) {
                drawX += mapWidth << 3;
            }
            int worldY = GameBase.state.entityPos[1];
            int drawY = baseY + (worldY << 3);
            if ((Display.screenHeight / 8) << 3 < drawY) {
                drawY -= mapHeight << 3;
            } else if (drawY < -8) {
                drawY += mapHeight << 3;
            }
            // forcedFrame 0 means the entity's own frame from entityPos[2] is used; it starts at
            // 4.
            if (forcedFrame == 0) {
                int frame = GameBase.state.entityPos[2];
                currentSprite.draw(graphics, frame, modeTimer, drawX, drawY);
            } else {
                currentSprite.draw(graphics, forcedFrame, modeTimer, drawX, drawY);
            }
            // modeTimer advances on every draw call and is passed to the sprite as its animation
            // counter.
            modeTimer++;
        }
    }

    private boolean checkWarpTile() {
        // Both ranges need tile 4 under the view position; 28 to 33 start alert 1, 39 to 43 start
        // alert 4, and updateMode turns these into 2 and 3.
        if (28 <= GameBase.state.transition && GameBase.state.transition <= 33 && 4 == getTile(position[0], position[1])) {
            alertState = 1;
            return true;
        } else if (39 <= GameBase.state.transition && GameBase.state.transition <= 43 && 4 == getTile(position[0], position[1])) {
            alertState = 4;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkExitTile() {
        // Only the four pulse values 119 to 122 inclusive open the check.
        if (dialogState == 7 && (pulseCount == 122 || pulseCount == 121 || pulseCount == 120 || pulseCount == 119)) {
            int checkX = position[0];
            int checkY = position[1];

            // Direction 0 checks the tile below, 2 above, 1 to the left and 3 to the right.
            if (position[2] == 0)
                checkY++;

            if (position[2] == 2)
                checkY--;

            if (position[2] == 1)
                checkX--;

            if (position[2] == 3)
                checkX++;

            int objIdx = findEntityAt(checkX, checkY);
            // findEntityAt gives -1 for no entity, which must be tested before indexing
            // entityKind.
            boolean hasObjAt = (objIdx != -1 && entityKind[objIdx] == 27);
            if (hasObjAt) {
                return true;
            }
        }
        return false;
    }

    private boolean runIntro() {
        boolean result = false;

        switch (introPhase) {
            case 0:
                ghostSprite = GameBase.loadSprite(26);
                frameIndex = 0;
                finished2 = true;
                introPhase = 1;
                break;

            case 1:
                // The counter rises before the test, so the seventh call in phase 1 is the first
                // to return true, and every later call does too.
                frameIndex++;
                if (6 < frameIndex) {
                    result = true;
                }
                break;
        }

        return result;
    }

    private boolean runPrompt() {
        boolean result = false;

        switch (dialogPhase) {
            case 0:
                // Phase 0 retries on every call until requestMode accepts; the sound plays only on
                // acceptance. In phase 2 no case matches, so it returns false.
                if (requestMode(4)) {
                    GameBase.playSound(14);
                    dialogPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    dialogPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    private boolean runPromptAlt() {
        boolean result = false;

        switch (dialogPhase) {
            case 0:
                if (requestMode(5)) {
                    GameBase.playSound(14);
                    dialogPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    dialogPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    private boolean runEvent() {
        boolean result = false;

        switch (dialogPhase) {
            case 0:
                if (requestMode(7)) {
                    // The four bytes are read only once requestMode accepts, so a refused request
                    // leaves them unread for the next attempt.
                    eventKind = readUnsignedByte();
                    eventSprite = readUnsignedByte();
                    eventTileX = readUnsignedByte();
                    eventTileY = readUnsignedByte();

                    MapScreen self = this;

                    // Tile (0, 0) anchors at the middle of the centre tile; (255, 255) sits one
                    // tile right and two tiles up from there.
                    if (eventTileX == 0 && self.eventTileY == 0) {
                        self.eventDrawX = 0 + ((Display.screenWidth - 8) >> 1) + 4;
                        self.eventDrawY = 0 + (Display.screenHeight >> 1) + 4;
                    } else if (self.eventTileX == 255 && self.eventTileY == 255) {
                        self.eventDrawX = 0 + ((Display.screenWidth - 8) >> 1) + 4 + 8;
                        self.eventDrawY = 0 + (Display.screenHeight >> 1) + 4 - 16;
                    } else {
                        int dx = self.eventTileX - self.position[0];
                        int dy = self.eventTileY - self.position[1];
                        // Other tiles are placed relative to the view: a tile two columns right of
                        // position lands 16 pixels right of centre.
                        self.eventDrawX = 0 + ((Display.screenWidth - 8) >> 1) + 4 + (dx << 3);
                        self.eventDrawY = 0 + (Display.screenHeight >> 1) + 4 + (dy << 3);
                    }

                    // In phase 3 the text is raised 20 pixels.
                    if (GameBase.state.phase == 3) {
                        self.eventDrawY -= 20;
                    }

                    GameBase.playSound(eventKind);
                    dialogPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    dialogPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    private boolean runPause() {
        boolean result = false;

        switch (dialogPhase) {
            case 0:
                if (requestMode(6)) {
                    dialogPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    dialogPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    private boolean runChoice() {
        boolean result = false;

        switch (dialogPhase) {
            case 0:
                int r = readUnsignedByte();
                int g = readUnsignedByte();
                int b = readUnsignedByte();
                // alertState is overwritten here with the value built from the three bytes.
                alertState = GameBase.rgb(r, g, b);
                if (requestMode(1)) {
                    dialogPhase = 1;
                }
                break;
            case 1:
                if (!isBusy()) {
                    dialogPhase = 2;
                    result = true;
                }
                break;
        }

        return result;
    }

    // an idle effect may be replaced by any mode; modes 1 and 8 only by a few
    private boolean requestMode(int newMode) {
        if (mode2 == 0) {
            mode2 = newMode;
            modeStep = 0;
            return true;
        }

        if (mode2 == 1) {
            if (newMode == 1 || newMode == 3 || newMode == 2) {
                mode2 = newMode;
                modeStep = 0;
                return true;
            }
        }

        if (mode2 == 8) {
            if (newMode == 8 || newMode == 3 || newMode == 2) {
                mode2 = newMode;
                modeStep = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Modes 0, 1 and 8 never block the dialog sequences; every other mode blocks until updateMode
     * sets mode2 back to 0.
     */
    private boolean isBusy() {
        if (mode2 == 0) {
            return false;
        }

        if (mode2 == 1) {
            return false;
        }

        if (mode2 == 8) {
            return false;
        }

        return true;
    }

    private boolean isInMode(int mode) {
        boolean matches = mode2 == mode;
        return matches;
    }

    // advances the active effect; mode2 returns to 0 once it has finished
    private void updateMode() {
        boolean finished = false;
        boolean done = false;

        // Steps 0 and 1 of most modes take one call each, so the real work starts on the third
        // call after a request.
        switch (mode2) {
            case 0:
                return;

            case 1:
                switch (modeStep) {
                    case 0:
                        modeStep = 1;
                        break;

                    case 1:
                        modeStep = 2;
                        break;

                    case 2:
                        finished = true;
                        break;
                }
                break;

            case 2:
                switch (modeStep) {
                    case 0:
                        GameBase.setHighlight(-1, -1);
                        // Half the screen rounded up, closing by 8 per call; with a 208-pixel
                        // screen, 104 needs 14 calls in step 2 before it drops below 0 and is
                        // clamped.
                        wipeHeight = (Display.screenHeight + 1) / 2;
                        modeStep = 1;
                        break;

                    case 1:
                        modeStep = 2;
                        break;

                    case 2:
                        wipeHeight -= 8;
                        if (wipeHeight < 0) {
                            wipeHeight = 0;
                            if (!hasScript()) {
                                GameBase.setHighlight(-1, 154);
                            }
                            finished = true;
                        }
                        break;
                }
                break;

            case 3:
                switch (modeStep) {
                    case 0:
                        wipeHeight = Display.screenHeight / 2;
                        barHeight = 0;
                        modeStep = 1;
                        break;

                    case 1:
                        modeStep = 2;
                        break;

                    case 2:
                        barHeight += 7;
                        // Bars grow by 7 per call until they pass half the screen, so they meet in
                        // the middle; mode is set to 2 at that point.
                        if (barHeight > Display.screenHeight / 2) {
                            mode = 2;
                            finished = true;
                        }
                        break;
                }
                break;

            case 4:
                switch (modeStep) {
                    case 0:
                        GameBase.setHighlight(-1, -1);
                        modeTimer2 = 0;
                        modeStep = 1;
                        break;

                    case 1:
                        modeStep = 2;
                        break;

                    case 2:
                        // active2 is cleared after 10 ticks whether or not the text box has
                        // triggered; the timer stops advancing once it triggers.
                        if (10 < modeTimer2) {
                            active2 = false;
                        }
                        if (GameBase.textBox.isTriggered(0, modeTimer2)) {
                            finished = true;
                        } else {
                            modeTimer2++;
                        }
                        break;
                }
                break;

            case 5:
                switch (modeStep) {
                    case 0:
                        GameBase.setHighlight(-1, -1);
                        modeTimer2 = 0;
                        modeStep = 1;
                        break;

                    case 1:
                        modeStep = 2;
                        break;

                    case 2:
                        if (23 < modeTimer2) {
                            active2 = false;
                        }
                        if (GameBase.textBox.isTriggered(1, modeTimer2)) {
                            finished = true;
                        } else {
                            modeTimer2++;
                        }
                        break;
                }
                break;

            case 6:
                done = runDelay();
                break;

            case 7:
                switch (modeStep) {
                    case 0:
                        modeTimer2 = 0;
                        modeStep = 1;
                        break;

                    case 1:
                        modeStep = 2;
                        break;

                    case 2:
                        // Here the timer advances before the check, unlike modes 4 and 5, so the
                        // first check sees 1.
                        modeTimer2++;
                        if (GameBase.textBox.isTriggered(eventSprite, modeTimer2)) {
                            finished = true;
                        }
                        break;
                }
                break;

            case 8:
                switch (modeStep) {
                    case 0:
                        modeStep = 1;

                        // Toggles 1 and 2 each time and turns 4 into 3; any other value is written
                        // unchanged to the first player's alert slot.
                        if (alertState == 1) {
                            alertState = 2;
                        } else if (alertState == 2) {
                            alertState = 1;
                        } else if (alertState == 4) {
                            alertState = 3;
                        }

                        GameBase.alerts[GameBase.state.players[0].slot].level = alertState;
                        break;

                    case 1:
                        clearLinks();
                        modeStep = 2;
                        break;

                    case 2:
                        finished = true;
                        break;
                }
                break;
        }

        // Mode 6 reports completion through runDelay, the others through finished; either one
        // makes the screen idle again.
        if (finished || done) {
            mode2 = 0;
        }
    }

    private void drawMode(Graphics graphics) {
        switch (mode2) {
            case 2:
                switch (modeStep) {
                    case 0:
                    case 1:
                    case 2:
                        graphics.setColor(GameBase.rgb(0, 0, 0));
                        // Two black bars of wipeHeight from the top and bottom edges, so the
                        // picture opens from the middle as wipeHeight shrinks.
                        graphics.fillRect(0, 0, Display.screenWidth, wipeHeight);
                        graphics.fillRect(0, Display.screenHeight - wipeHeight, Display.screenWidth, wipeHeight);
                        break;
                }
                break;

            case 3:
                switch (modeStep) {
                    case 0:
                    case 1:
                    case 2:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Display.screenWidth, barHeight);
                        graphics.fillRect(0, Display.screenHeight - barHeight, Display.screenWidth, barHeight);
                        break;
                }
                break;

            case 4:
                switch (modeStep) {
                    case 0:
                        break;

                    case 1:
                        break;

                    case 2:
                        // The text box is anchored at the middle of the centre tile.
                        GameBase.textBox.draw(graphics, 0, modeTimer2, 0 + ((Display.screenWidth - 8) >> 1) + 4, 0 + (Display.screenHeight >> 1) + 4);
                        break;
                }
                break;

            case 5:
                switch (modeStep) {
                    case 0:
                        break;

                    case 1:
                        break;

                    case 2:
                        GameBase.textBox.draw(graphics, 1, modeTimer2, 0 + ((Display.screenWidth - 8) >> 1) + 4, 0 + (Display.screenHeight >> 1) + 4);
                        break;
                }
                break;

            case 7:
                switch (modeStep) {
                    case 0:
                        break;

                    case 1:
                        break;

                    case 2:
                        GameBase.textBox.draw(graphics, eventSprite, modeTimer2, eventDrawX, eventDrawY);
                        break;
                }
                break;
        }
    }

    private boolean runDelay() {
        boolean finished = false;
        int step = modeStep;

        if (step == 0) {
            fadeLevel = 4;
            modeStep = 1;
        } else if (step == 1) {
            // fadeLevel goes 4, 8, 12, 16, 20, so step 1 lasts four calls before it passes 16.
            fadeLevel += 4;

            if (16 < fadeLevel) {
                modeStep = 2;
                active2 = false;
            }
        } else {
            if (step == 2) {
                try {
                    // This blocks the calling thread for a second; an interruption is ignored and
                    // the effect still finishes.
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                }
                finished = true;
            }
        }

        return finished;
    }

    private static void releaseSprites() {
        MapScreen.iconSprite = null;
        MapScreen.cursorSprite = null;
        MapScreen.currentSprite = null;
        GameBase.spriteCache = null;
        GameBase.scratch = null;
        GameBase.unloadSprite(65);
        GameBase.unloadSprite(66);
        GameBase.unloadSprite(67);
        GameBase.unloadSprite(29);
        GameBase.unloadSprite(28);
        GameBase.atlas = null;
        // Sprites 4 to 7 are unloaded here.
        for (int i = 0; i < 4; i++) {
            GameBase.unloadSprite(i + 4);
        }
    }

    private static void createImages() {
        MapScreen.savedAtlasA = Image.createImage(128, 56);
        tileImages[0] = Image.createImage(128, 56);
        MapScreen.tileImages[1] = Image.createImage(128, 48);
        // bannerImage is the same Image object as tileImages[0], so drawing into one changes the
        // other.
        MapScreen.bannerImage = MapScreen.tileImages[0];
        MapScreen.lastFrame = -1;
    }
}
