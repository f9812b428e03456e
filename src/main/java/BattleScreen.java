import javax.microedition.lcdui.Graphics;

/**
 * The field menu that the right soft key opens. update() returns what MapScreen acts on: 1 close,
 * 2 the return spell, 3 escape, 4 quit, 5 to 7 a rest item of that level, anything else stay.
 */
public final class BattleScreen {
    /** The tick of the revive effect, which MapScreen borrows. */
    public static int actionTimer;

    public void init() {
    }

    public int update() {
        return 1;
    }

    public void draw(Graphics g) {
    }

    public void dispose() {
    }

    public void onEnter() {
    }

    public void onExit() {
    }
}
