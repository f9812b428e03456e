import javax.microedition.lcdui.Graphics;

/**
 * A list panel: rows of encoded labels with values and icons, a highlighted row that the up and
 * down keys move, confirm (FIRE, 5 or the left soft key) and back (the right soft key).
 */
public final class Dialog {
    public byte[][] labels = new byte[0][];
    public byte[][] values;
    /** Icon frame of GameBase.uiIcons per row, -1 for none. */
    public int[] icons;
    public int selection;
    /** The first row shown. */
    public int scroll;
    /** The highlight moved in the last update. */
    public boolean changed;
    public int columns = 1;
    public int font;
    public boolean centered;
    /** Shown and usable. */
    public boolean enabled = true;
    /** Has the focus and shows the live highlight. */
    public boolean active = true;
    /** The row kept highlighted while the panel has no focus, -1 for none. */
    public int lockedIndex = -1;
    private int x, y, width, height;
    private boolean framed = true;

    /** -1 while nothing is chosen, -2 on back, or the chosen row. */
    public int update() {
        changed = false;
        if (Display.isKeyPressed(0x2000L)) {
            return -2;
        }
        if (labels.length == 0) {
            return -1;
        }
        if (Display.isKeyPressed(0x5020L)) {
            return selection;
        }
        int moved = selection;
        if (Display.isKeyPressed(131076L)) {
            selection = selection > 0 ? selection - 1 : labels.length - 1;
        } else if (Display.isKeyPressed(262400L)) {
            selection = selection < labels.length - 1 ? selection + 1 : 0;
        }
        if (moved != selection) {
            changed = true;
            adjustScroll(false);
        }
        return -1;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBounds(int x, int y, int w, int h, boolean frame, Object title) {
        setArea(x, y, w, h);
        framed = frame;
    }

    public void setArea(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public void reposition(int x, int y, int w, int h) {
        setArea(x, y, w, h);
    }

    /** Rows are 10 pixels apart, a little closer than lines of text. */
    private int rowHeight() {
        return 10;
    }

    private int visibleRows() {
        int rows = (height - 2) / rowHeight();
        return rows > 0 ? rows : 1;
    }

    /** Fits the selection and the scroll to new rows; the callers' flag changes nothing here. */
    public void layout(boolean flag) {
        if (selection >= labels.length) {
            selection = labels.length > 0 ? labels.length - 1 : 0;
        }
        if (scroll > maxScroll()) {
            scroll = maxScroll();
        }
    }

    public int maxScroll() {
        int max = labels.length - visibleRows();
        return max > 0 ? max : 0;
    }

    /** Scrolls so that the selection shows; toEnd scrolls as far down as the rows allow. */
    public void adjustScroll(boolean toEnd) {
        if (toEnd) {
            scroll = maxScroll();
        } else if (selection < scroll) {
            scroll = selection;
        } else if (selection >= scroll + visibleRows()) {
            scroll = selection - visibleRows() + 1;
        }
    }

    public void paint(Graphics g) {
        if (!enabled) {
            return;
        }
        if (framed) {
            GameBase.drawPanel(g, x, y, width, height);
        } else {
            GameBase.fillPanel(g, x, y, width, height);
        }
        int h = rowHeight();
        int highlight = active ? selection : lockedIndex;
        for (int row = scroll; row < labels.length && row < scroll + visibleRows(); row++) {
            int top = y + 1 + (row - scroll) * h;
            if (row == highlight) {
                g.setColor(active ? 0x4060c0 : 0x303870);
                g.fillRect(x + 2, top, width - 4, h);
            }
            g.setColor(0xffffff);
            int left = x + 4;
            if (icons != null && icons[row] >= 0 && GameBase.uiIcons != null) {
                GameBase.uiIcons.drawFrame(g, icons[row], left, top);
                left += 10;
            }
            String label = labels[row] == null ? "" : Display.decode(labels[row]);
            if (centered && (values == null || values[row] == null)) {
                    GameBase.drawText(g, label, x + width / 2, top - 1, Graphics.HCENTER | Graphics.TOP);
            } else {
                GameBase.drawText(g, label, left, top - 1, Graphics.LEFT | Graphics.TOP);
            }
            if (values != null && row < values.length && values[row] != null) {
                GameBase.drawText(g, Display.decode(values[row]), x + width - 4, top - 1, Graphics.RIGHT | Graphics.TOP);
            }
        }
        g.setColor(0xffffff);
        if (scroll > 0) {
            g.fillTriangle(x + width - 8, y + 5, x + width - 5, y + 2, x + width - 2, y + 5);
        }
        if (scroll < maxScroll()) {
            g.fillTriangle(x + width - 8, y + height - 5, x + width - 5, y + height - 2, x + width - 2, y + height - 5);
        }
    }
}
