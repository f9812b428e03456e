import javax.microedition.lcdui.Graphics;

/**
 * The game font as the ending and revive screens use it: white, whatever colour was set before.
 */
public final class GameFont {
    public void drawCentered(Graphics g, byte[] text, int x, int y) {
        g.setColor(0xffffff);
        GameBase.drawText(g, Display.decode(text), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draws text textId; mode 1 centres it on x. */
    public void drawText(Graphics g, int mode, int textId, int x, int y) {
        g.setColor(0xffffff);
        GameBase.drawText(g, textId, x, y, mode == 1 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
    }
}
