import javax.microedition.lcdui.Graphics;

/**
 * A list panel: rows of encoded labels with values and icons, a highlighted row that the keys
 * move, and confirm and back.
 */
public final class Dialog {
    public byte[][] labels = new byte[0][];
    public byte[][] values;
    public int[] icons;
    public int selection;
    public int scroll;
    public boolean changed;
    public int columns = 1;
    public int font;
    public boolean centered;
    public boolean enabled = true;
    public boolean active;
    public int lockedIndex = -1;

    /** -1 while nothing is chosen, -2 on back, or the chosen row. */
    public int update() {
        changed = false;
        return -1;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBounds(int x, int y, int w, int h, boolean frame, Object title) {
    }

    public void setArea(int x, int y, int w, int h) {
    }

    public void reposition(int x, int y, int w, int h) {
    }

    public void layout(boolean keepSelection) {
    }

    public int maxScroll() {
        return 0;
    }

    public void adjustScroll(boolean toEnd) {
    }

    public void paint(Graphics g) {
    }
}
