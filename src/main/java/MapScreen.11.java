import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends GameBase {

    private Chooser chooser;
    private BattleScreen dialog;
    private static short[][] markers; // marker positions in map tiles
    private int mapWidth, mapHeight; // map size in tiles
    private byte[][] tileRows;
    private int mapDepth;
    private byte[] tileBuffer2 = new byte[7920];
    private int lastItem;
    private int itemCount;
    private static int areaLeft;
    private static int areaTop;
    private static int areaRight;
    private static int areaBottom;
    private static byte[] fillTiles; // tile shown outside the map
    private byte[][] overlayRows;
    private static Image[] tileImages = new Image[2]; // 8x8 tile sheets, 16 tiles per row
    private static int[] zoomLevels = {2, 4, 8, 12, 16}; // quarter pixels per map tile

    private int viewX, viewY; // map tile at the centre of the view

    private int fadeCount; // index into zoomLevels
    private int zoom; // current zoom in quarter pixels per map tile
    private int drawScale; // map tiles per cell when zoomed out
    private int cellSize; // cell size in pixels
    private int originX, originY; // origin of current view in pixels
    private int originTileX, originTileY; // origin of current view in tiles (can be negative)
    private int visibleCols, visibleRows; // number of tiles across / down visible

    private byte edgeFlags; // bits set where the view may still scroll (1=left, 2=right, 4=up, 8=down)

    private int width, height; // cells across / down the map buffer
    private int endX, endY; // last cell offset before the buffer has to scroll
    private int bitmapWidth, bitmapHeight; // used size of the map buffer in pixels
    private int viewX2, viewY2; // first cell held in the map buffer
    private int xOffset2, yOffset2; // position of that cell in the circular buffer

    private static int hoverX;
    private static int hoverY;
    private static int currentOriginX;
    private static int currentOriginY;
    private static int lastWidth;
    private static int lastHeight;

    static boolean dirty;
    private boolean active; // map buffer is up to date
    private boolean consumed; // a key was handled on this pass

    /*
     * Centre map view around entry point.
     */
    private void centerView2() {

        computeScale();
        // determine screen centre
        int cx;
        int cy;
        switch (state.mode) {
            case 2:
                cx = state.anchor[0];
                cy = state.anchor[1];
                break;
            default:
                cx = state.origin[0];
                cy = state.origin[1];
                break;
        }
        {
            // The bottom 14 pixels are not part of the map view. For a 176-pixel width at zoom 8,
            // 1 + ceil(704 / 8) gives 89 columns.
            visibleCols = 1 + ((Display.width << 2) + zoom - 1) / zoom;
            visibleRows = 1 + ((Display.height - 14 << 2) + zoom - 1) / zoom;
        }
        // The view may show at most 3 tiles of margin beyond each map edge. When map plus margins
        // fit, the map is simply centred.
        if (visibleCols >= mapWidth + 6) {
            // whole map width fits, centre it exactly
            viewX = mapWidth / 2;
        } else {
            // centre on the chosen position
            viewX = cx;
            // keep the view from showing too much beyond the map
            computeOrigin();
            // Only originTileX is read here, so a stale viewY does not matter until the vertical
            // block recomputes.
            int dx = 0;
            if (originTileX < -3) {
                dx = -3 - originTileX; // don't show too much beyond left edge
            } else if (originTileX + visibleCols > mapWidth + 3) {
                dx = mapWidth + 3 - (originTileX + visibleCols); // don't show too much beyond right edge
            }
            viewX += dx;
        }
        if (visibleRows >= mapHeight + 6) {
            // whole map height fits, centre it exactly
            viewY = mapHeight / 2;
        } else {
            // centre on the chosen position
            viewY = cy;
            // keep the view from showing too much beyond the map
            computeOrigin();
            int dy = 0;
            if (originTileY < -3) {
                dy = -3 - originTileY; // don't show too much above top edge
            } else if (originTileY + visibleRows > mapHeight + 3) {
                dy = mapHeight + 3 - (originTileY + visibleRows); // don't show too much below bottom edge
            }
            viewY += dy;
        }
        // The origin is recomputed because dx and dy moved the view after the last computeOrigin.
        computeOrigin();
        computeEdgeFlags();
    }

    private void refreshLayout() {
        computeScale();
        computeOrigin();
        computeEdgeFlags();
    }

    private void computeScale() {
        zoom = zoomLevels[fadeCount];
        drawScale = 1;
        cellSize = 1;

        // At zoom 4 or less a tile takes at most one pixel, so one cell stands for 4 / zoom tiles.
        // Above that, cells grow, for example to 3 pixels at zoom 12.
        if (zoom <= 4) {
            drawScale = 4 / zoom;
        } else {
            cellSize = zoom >> 2;
        }
        visibleCols = 1 + ((Display.width << 2) + zoom - 1) / zoom;
        visibleRows = 1 + ((Display.height - 14 << 2) + zoom - 1) / zoom;

        // size of the map buffer in cells
        bitmapWidth = Display.mapImage.getWidth();
        bitmapHeight = Display.mapImage.getHeight();
        width = bitmapWidth / cellSize;
        height = bitmapHeight / cellSize;
        // endX is the furthest cell offset at which a full screen still fits in the buffer. 100
        // cells with 88 cells of screen gives 12.
        endX = width - (Display.width + cellSize - 1) / cellSize;
        endY = height - (Display.height - 14 + cellSize - 1) / cellSize;
        // The used size is rounded down to whole cells. For example, 200 pixels at cellSize 3
        // gives 66 cells, or 198 pixels.
        bitmapWidth = width * cellSize;
        bitmapHeight = height * cellSize;
    }

    private void computeOrigin() {
        // position of top-left of the view in pixels
        originX = (viewX * zoom >> 2) - (0 + Display.width / 2);
        originY = (viewY * zoom >> 2) - (0 + (Display.height - 14) / 2);

        // top-left of the view in tiles
        originTileX = (originX << 2) / zoom;
        originTileY = (originY << 2) / zoom;
    }

    private void computeEdgeFlags() {
        edgeFlags = 0;
        // A flag is tested only before a move, so one step of 6 * drawScale tiles can carry the
        // view past the 3-tile margin. Further steps that way are then refused.
        if (originTileX > -3) {
            edgeFlags |= 1; // left
        }
        if (originTileX + visibleCols < mapWidth + 3) {
            edgeFlags |= 1 << 1; // right
        }
        if (originTileY > -3) {
            edgeFlags |= 1 << 2; // top
        }
        if (originTileY + visibleRows < mapHeight + 3) {
            edgeFlags |= 1 << 3; // bottom
        }
    }

    private void handleInput2() {
        // Input and buffer update alternate. A handled key sets consumed, so the next pass takes
        // the update branch, which clears it.
        if (!consumed && active) {
            consumed = true;

            if (Display.isHeld(4096L)) { // next zoom level
                fadeCount++;
                if (fadeCount >= zoomLevels.length) {
                    fadeCount = 0; // back to the first level
                    // Only wrapping back to the first level re-centres. Other levels keep viewX
                    // and viewY, so zoom stays on the same centre tile.
                    centerView2();
                }
                // Clearing active makes the update branch redraw the whole buffer at the new
                // scale.
                active = false; // buffer is rebuilt on the next pass
            } else if (Display.wasPressed(262400L)) {
                if ((edgeFlags & (1 << 3)) != 0) {
                    // The step is counted in map tiles. At zoom 2 it is 12 tiles, so a step covers
                    // 6 cells at every zoom.
                    viewY += 6 * drawScale; // move down
                }
            } else if (Display.wasPressed(131076L)) {
                if ((edgeFlags & (1 << 2)) != 0) {
                    viewY -= 6 * drawScale; // move up
                }
            } else if (Display.wasPressed(32784L)) {
                if ((edgeFlags & 1) != 0) {
                    viewX -= 6 * drawScale; // move left
                }
            } else if (Display.wasPressed(65600L)) {
                if ((edgeFlags & 1 << 1) != 0) {
                    viewX += 6 * drawScale; // move right
                }
            } else {
                // With no key handled, the buffer is not updated on the next pass.
                consumed = false;
            }
            if (!active) {
                moveCursor(-1, -1);
            }
            return;
        } else {
            refreshLayout();
            boolean offScreen = !active;

            if (!offScreen) {
                int buffered;

                // only update the map buffer when the view leaves it
                // view has moved past the left of the buffer
                if ((buffered = originX - viewX2 * cellSize) < 0) {
                    // This rounds up to whole cells. For example, buffered -5 with cellSize 2
                    // gives move 3.
                    int move = (-buffered + cellSize - 1) / cellSize;
                    // With move >= width no buffered column would survive the shift, so a full
                    // redraw is cheaper.
                    if (move >= width) {
                        offScreen = true; // moved too far, rebuild all
                    } else {
                        // viewX2 and xOffset2 must change before redrawBuffer, which maps cells
                        // into the buffer through xOffset2 - viewX2.
                        viewX2 -= move;
                        xOffset2 -= move;
                        // One addition is enough because move < width here.
                        if (xOffset2 < 0) {
                            xOffset2 += width;
                        }
                        redrawBuffer(viewX2, viewY2, move, height);
                    }
                } // view has moved past the right of the buffer
                else if (buffered > width * cellSize - Display.width) {
                    // This scrolls just far enough to bring buffered back to endX * cellSize. With
                    // width 100, cellSize 2 and a 176-pixel display, endX is 12; buffered 30 gives
                    // (30 - 24 + 1) / 2 = 3 cells, leaving buffered at 24.
                    int move = (buffered - endX * cellSize + (cellSize - 1)) / cellSize;
                    if (move >= width) {
                        offScreen = true; // moved too far, rebuild all
                    } else {
                        viewX2 += move;
                        xOffset2 += move;
                        if (xOffset2 >= width) {
                            xOffset2 -= width;
                        }
                        // After the shift, the new columns are the last move cells of the buffer.
                        redrawBuffer(viewX2 + width - move, viewY2, move, height);
                    }
                } // same rules for vertical scrolling
                // The vertical check runs only if the horizontal one did not already force a full
                // redraw.
                if (!offScreen) {
                    // view has moved past the top of the buffer
                    if ((buffered = originY - viewY2 * cellSize) < 0) {
                        int move = (-buffered + cellSize - 1) / cellSize;
                        if (move >= height) {
                            offScreen = true; // moved too far, rebuild all
                        } else {
                            viewY2 -= move;
                            yOffset2 -= move;
                            if (yOffset2 < 0) {
                                yOffset2 += height;
                            }
                            redrawBuffer(viewX2, viewY2, width, move);
                        }
                    } // view has moved past the bottom of the buffer
                    else if (buffered > height * cellSize - (Display.height - 14)) {
                        int move = (buffered - endY * cellSize + (cellSize - 1)) / cellSize;
                        if (move >= height) {
                            offScreen = true; // moved too far, rebuild all
                        } else {
                            viewY2 += move;
                            yOffset2 += move;
                            if (yOffset2 >= height) {
                                yOffset2 -= height;
                            }
                            redrawBuffer(viewX2, viewY2 + height - move, width, move);
                        }
                    }
                }
            }
            if (offScreen) {
                // Integer division truncates toward zero, so for a negative originX the first cell
                // can lie right of the view. The left-scroll test corrects this on a later update.
                viewX2 = originX / cellSize;
                viewY2 = originY / cellSize;
                xOffset2 = yOffset2 = 0;
                redrawBuffer(viewX2, viewY2, width, height);
            }
            active = true;
            consumed = false;
            moveCursor(223, 150);
            return;
        }
    }

    private void drawMarkers(Graphics graphics) {
        graphics.setClip(0, 0, Display.width, Display.height - 14);
        // Each marker is a cellSize square with a one-pixel border, so 3x3 pixels at zoom 4 or
        // less.
        int inc = cellSize + 2;
        for (int i = 0; i < markers.length; i++) {
            int mapTileX = (markers[i][0] * zoom >> 2) - originX;
            int mapTileY = (markers[i][1] * zoom >> 2) - originY;
            int inner;
            int outer;
            // The first nine markers get a white border around magenta. The rest get black around
            // yellow.
            if (i < 9) {
                inner = 0xFFFFFF;
                outer = 0xFF00FF;
            } else {
                inner = 0x000000;
                outer = 0xFFFF00;
            }
            graphics.setColor(inner);
            graphics.fillRect(mapTileX - 1, mapTileY - 1, inc, inc);
            graphics.setColor(outer);
            graphics.fillRect(mapTileX, mapTileY, inc - 2, inc - 2);
        }
        // The full-screen clip is restored for later drawing.
        graphics.setClip(0, 0, Display.width, Display.height);
    }


    /**
     * Empty strips are skipped before the clip is changed.
     */
    private static void drawClippedImage(int clipX, int clipY, int clipW, int clipH, int imageX, int imageY, Graphics graphics) {
        if (clipH <= 0) {
            return;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(Display.mapImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
    }

    private static void fillWrapped(Graphics graphics, int x, int y, int w, int h) {
        // A fill larger than the display in either direction is split at Display.width or
        // Display.height. The covered area stays the same.
        if (w <= Display.width) {
            if (h <= Display.height) {
                graphics.fillRect(x, y, w, h);
            } else {
                graphics.fillRect(x, y, w, Display.height);
                graphics.fillRect(x, y + Display.height, w, h - Display.height);
            }
        } else if (h <= Display.height) {
            graphics.fillRect(x, y, Display.width, h);
            graphics.fillRect(x + Display.width, y, w - Display.width, h);
        } else {
            graphics.fillRect(x, y, Display.width, Display.height);
            graphics.fillRect(x + Display.width, y, w - Display.width, Display.height);
            graphics.fillRect(x, y + Display.height, Display.width, h - Display.height);
            graphics.fillRect(x + Display.width, y + Display.height, w - Display.width, h - Display.height);
        }
    }

    /*
     * Draw a rectangle of the map.
     */
    private void redrawBuffer(int startX, int startY, int cellsX, int cellsY) {
        Graphics graphics = Display.screenGraphics;
        int endX = startX + cellsX;
        int endY = startY + cellsY;
        if (startX >= endX || startY >= endY) {
            return;
        }
        // This is the cell's slot in the circular buffer. For example, viewX2 40, xOffset2 95,
        // width 100 and startX 42 give slot 97. It needs startX >= viewX2 - xOffset2, which every
        // caller keeps, or the remainder turns negative.
        int drawStartX = (startX + (xOffset2 - viewX2)) % width * cellSize;
        int drawStartY = (startY + (yOffset2 - viewY2)) % height * cellSize;
        // Clipping to the used size keeps fills that cross the buffer edge from painting the
        // leftover pixels of mapImage.
        graphics.setClip(0, 0, bitmapWidth, bitmapHeight); // used as limit here
        // wash away old artefacts
        int drawEndX = drawStartX + cellsX * cellSize;
        int drawEndY = drawStartY + cellsY * cellSize;
        // The region is first cleared to 0x0000FF because drawTile draws nothing for cells off the
        // map or inside a 61..65 area. Those cells keep this fill.
        graphics.setColor(0xFF);
        if (drawEndX <= bitmapWidth) {
            if (drawEndY <= bitmapHeight) {
                fillWrapped(graphics, drawStartX, drawStartY, drawEndX - drawStartX, drawEndY - drawStartY);
            } else {
                // need two fills when wrapping in y
                fillWrapped(graphics, drawStartX, drawStartY, drawEndX - drawStartX, bitmapHeight - drawStartY);
                fillWrapped(graphics, drawStartX, 0, drawEndX - drawStartX, drawEndY - bitmapHeight);
            }
        } else {
            if (drawEndY <= bitmapHeight) {
                // only need two fills when wrapping in x
                fillWrapped(graphics, drawStartX, drawStartY, bitmapWidth - drawStartX, drawEndY - drawStartY);
                fillWrapped(graphics, 0, drawStartY, drawEndX - bitmapWidth, drawEndY - drawStartY);
            } else {
                // need four fills when wrapping in both x and y
                fillWrapped(graphics, drawStartX, drawStartY, bitmapWidth - drawStartX, bitmapHeight - drawStartY);
                fillWrapped(graphics, 0, drawStartY, drawEndX - bitmapWidth, bitmapHeight - drawStartY);
                fillWrapped(graphics, drawStartX, 0, bitmapWidth - drawStartX, drawEndY - bitmapHeight);
                fillWrapped(graphics, 0, 0, drawEndX - bitmapWidth, drawEndY - bitmapHeight);
            }
        }
        // Single-column and single-row strips come from scrolling. They skip the nested loop.
        if (cellsX == 1) {
            int cellY = drawStartY;
            for (int y = startY; y < endY; y++, cellY += cellSize) {
                // One subtraction is enough because each strip spans at most height cells from a
                // start below bitmapHeight.
                if (cellY >= bitmapHeight) {
                    cellY -= bitmapHeight;
                }
                drawTile(graphics, startX * drawScale, y * drawScale, drawStartX, cellY);
            }
            return;
        }
        if (cellsY == 1) {
            int cellX = drawStartX;
            for (int x = startX; x < endX; x++, cellX += cellSize) {
                if (cellX >= bitmapWidth) {
                    cellX -= bitmapWidth;
                }
                drawTile(graphics, x * drawScale, startY * drawScale, cellX, drawStartY);
            }
            return;
        }
        int cellX = drawStartX;
        for (int x = startX; x < endX; x++, cellX += cellSize) {
            if (cellX >= bitmapWidth) {
                cellX -= bitmapWidth;
            }
            int cellY = drawStartY;
            for (int y = startY; y < endY; y++, cellY += cellSize) {
                if (cellY >= bitmapHeight) {
                    cellY -= bitmapHeight;
                }
                drawTile(graphics, x * drawScale, y * drawScale, cellX, cellY);
            }
        }
    }

    /*
     * Draw single cell.
     */
    private void drawTile(Graphics graphics, int tileX, int tileY, int x, int y) {
        // Cells off the map return without drawing and show the blue clearing fill.
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return;
        }
        int color;
        byte cell;
        // cell is a signed byte, so stored values 128..255 read as negative and fall into this
        // first branch.
        if ((cell = getTile(tileX, tileY)) <= 14) {
            color = 0x3FA93F;
        } else if (15 <= cell && cell <= 23) {
            color = 0x206E30;
        } else if (24 <= cell && cell <= 28) {
            color = 0x9FBFBF;
        } else if (29 <= cell && cell <= 33) {
            color = 0xFFC762;
        } else if (34 <= cell && cell <= 54) {
            color = 0xF0F0F0;
        } else if (55 <= cell && cell <= 60) {
            color = 0x42C7FF;
        } else if (66 <= cell && cell <= 74) {
            color = 0xC77F3F;
        } else if (75 <= cell) {
            color = 0xF0F0F0;
        } else {
            // tiles 61..65 are drawn only next to a tile outside that range
            int edges = 0;
            int tx;
            int ty;
            if ((tx = tileX + drawScale) < mapWidth && (getTile(tx, tileY) < 61 || 65 < getTile(tx, tileY))) {
                edges = 1; // neighbour on the right
            }
            if (edges == 0) {
                if ((tx = tileX - drawScale) >= 0 && (getTile(tx, tileY) < 61 || 65 < getTile(tx, tileY))) {
                    edges = 1; // neighbour on the left
                }
            }
            if (edges == 0) {
                if ((ty = tileY + drawScale) < mapHeight && (getTile(tileX, ty) < 61 || 65 < getTile(tileX, ty))) {
                    edges = 1; // neighbour below
                }
            }
            if (edges == 0) {
                if ((ty = tileY - drawScale) >= 0 && (getTile(tileX, ty) < 61 || 65 < getTile(tileX, ty))) {
                    edges = 1; // neighbour above
                }
            }
            if (edges == 0) {
                return;
            }
            color = 0x5AA0FF;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, cellSize, cellSize);
    }


    static Image scratchImage = null;
    static Graphics scratchGraphics = null;

    /*
     * Creates the off-screen tile buffer once.
     */
    static void ensureScratchImage() {
        if (scratchImage == null) {
            // One spare 8-pixel tile is added each way. A 176-pixel width gives (22 + 1) * 8 =
            // 184. drawBufferRegion relies on the same sizes.
            scratchImage = Image.createImage(((Display.width + 8 - 1) / 8 + 1) << 3, ((Display.height + 8 - 1) / 8 + 1) << 3);
            scratchGraphics = scratchImage.getGraphics();
        }
    }

    private static int wrapWidth;


    private static int wrapHeight;
    private static boolean wrapX = false; // map repeats horizontally
    private static boolean wrapY = false; // map repeats vertically

    private void setWrapping(boolean wrapping, boolean wrapping2) {
        wrapWidth = lastWidth = mapWidth;
        wrapHeight = lastHeight = mapHeight;
        // The size used for wrapping is recorded, and dirty is cleared.
        dirty = false;
        wrapX = wrapping;
        wrapY = wrapping2;
    }

    private void drawBufferRegion(int x, int y, int w, int h) {

        int endX = x + w;
        int endY = y + h;
        if (x >= endX || y >= endY) {
            return;
        }
        int origChunkW = (Display.width + 8 - 1) / 8 + 1;
        int scratchW = origChunkW << 3;
        int origChunkH = (Display.height + 8 - 1) / 8 + 1;
        int scratchH = origChunkH << 3;
        scratchGraphics.setClip(0, 0, scratchW, scratchH); // whole scratch buffer
        // position of the first cell in the circular buffer
        int origDrawX = ((x + (currentOriginX - hoverX)) % origChunkW) << 3;
        int origDrawY = ((y + (currentOriginY - hoverY)) % origChunkH) << 3;
        // bring coordinates into the first repeat of a wrapping map
        int origStartX = wrapX ? x - x % wrapWidth : 0;
        int origEndX = endX - origStartX;
        x -= origStartX;
        int origStartY = wrapY ? y - y % wrapHeight : 0;
        int origEndY = (endY - origStartY);
        y -= origStartY;
        // The inner loop lowers its own end when it wraps, so each column restarts from this
        // value.
        int origEndY0 = origEndY; // end row for each column of a full redraw
        if (w == 1) {
            int srcY = origDrawY;
            for (int y0 = y; y0 < origEndY; y0++, srcY += 8) {
                if (wrapY && y0 == wrapHeight) {
                    y0 = 0; // continue from the top of the map
                    origEndY -= wrapHeight;
                }
                if (srcY >= scratchH) {
                    srcY -= scratchH;
                }
                drawCell(scratchGraphics, x, y0, origDrawX, srcY);
            }
        } else if (h == 1) {
            int srcX = origDrawX;
            for (int x0 = x; x0 < origEndX; x0++, srcX += 8) {
                if (wrapX && x0 == wrapWidth) {
                    x0 = 0; // continue from the left of the map
                    origEndX -= wrapWidth;
                }
                if (srcX >= scratchW) {
                    srcX -= scratchW;
                }
                drawCell(scratchGraphics, x0, y, srcX, origDrawY);
            }
        } else {
            int srcX = origDrawX;
            for (int x0 = x; x0 < origEndX; x0++, srcX += 8) {
                if (wrapX && x0 == wrapWidth) {
                    x0 = 0; // continue from the left of the map
                    origEndX -= wrapWidth;
                }
                if (srcX >= scratchW) {
                    srcX -= scratchW;
                }
                int srcY = origDrawY;
                int winEndY = origEndY0;
                for (int y0 = y; y0 < winEndY; y0++, srcY += 8) {
                    if (wrapY && y0 == wrapHeight) {
                        y0 = 0; // continue from the top of the map
                        winEndY -= wrapHeight;
                    }
                    if (srcY >= scratchH) {
                        srcY -= scratchH;
                    }
                    drawCell(scratchGraphics, x0, y0, srcX, srcY);
                }
            }
        }
    }

    /*
     * Draw image with clip rectangle.
     */
    private static void drawScratchImage(int clipX, int clipY, int clipW, int clipH, int imageX, int imageY, Graphics graphics) {
        if (clipH <= 0) {
            return;
        }
        setClipRect(clipX, clipY, clipW, clipH, graphics);
        graphics.drawImage(scratchImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
    }

    /*
     * Set clip rectangle.
     */
    private static void setClipRect(int x, int y, int w, int h, Graphics graphics) {
        graphics.setClip(x, y, w, h);
    }

    /*
     * Draw single cell.
     */
    private void drawCell(Graphics graphics, int tileX, int tileY, int x, int y) {
        byte cell;
        if (tileX < 0 || tileX >= wrapWidth || tileY < 0 || tileY >= wrapHeight) {
            cell = fillTiles[state.defaultIndex]; // outside the map
        } else {
            cell = getTile(tileX, tileY);
        }
        // The sheet holds 16 tiles per row. For example, tile 37 sits at row 2, column 5, so iX is
        // 40 and iY is 16.
        int iY = (cell / 16) << 3;
        int iX = (cell % 16) << 3;
        // Clipping to 8x8 shows only the chosen tile of the sheet, which is drawn offset so that
        // tile lands at x, y.
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(tileImages[state.imageIndex], x - iX, y - iY, Graphics.LEFT | Graphics.TOP);
    }


}
