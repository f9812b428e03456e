import javax.microedition.lcdui.Graphics;

/**
 * The battle screen: MapScreen starts it with the terrain and the enemy group and runs it until
 * update() reports the end of the battle.
 */
public final class Chooser {
    /** 21 for the last battle, 15 otherwise. */
    public static int sceneId;

    public void start(int terrain, int group) {
    }

    public boolean isReady() {
        return true;
    }

    /** 1 once the enemies are beaten, 2 once every member has fallen, 0 while it runs. */
    public int update() {
        return 1;
    }

    public boolean isIdle() {
        return true;
    }

    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
    }

    public void dispose() {
    }

    public void onEnter() {
    }
}
