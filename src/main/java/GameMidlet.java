import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the full-screen canvas, a new game and the field screen, and a thread that runs
 * one frame after another until the field hands control back to the title, which ends the MIDlet.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    private Display canvas;
    private MapScreen field;
    private volatile boolean running;

    protected void startApp() {
        if (canvas == null) {
            canvas = new Display();
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
            newGame();
            field = new MapScreen();
            Display.screen = field;
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    /**
     * A new game: the game tables, the effects, and the members' first pictures; the field loads
     * their field sprites, slots 4 to 7, itself.
     */
    static void newGame() {
        GameBase.loadTables();
        GameBase.gameState = GameState.newGame();
        Display.openArchive("c", GameBase.spriteArchive);
        GameBase.effectSprite = GameBase.loadSprite(27, 4, 5);
        Display.closeArchive();
        Display.openArchive("ch", GameBase.classArchive);
        for (int i = 0; i < 4; i++) {
            int c = GameBase.gameState.units[i].classId;
            GameBase.loadSprite(GameBase.gameState.units[i].linkIndex, c << 2, (c << 2) + 1);
        }
        Display.closeArchive();
    }

    /**
     * One frame: this frame's keys, the state change asked for, one tick (none while the game is
     * paused), the repaint. Returns what tick returns: 1 hands control back to the title.
     */
    static int frame(GameBase screen, Display canvas) {
        Display.readKeys();
        int result = -1;
        if (!GameBase.updatePause(screen)) {
            if (screen.nextState != screen.state) {
                screen.onEnter();
            }
            result = screen.tick();
        }
        Display.frameCount++;
        canvas.repaint();
        canvas.serviceRepaints();
        return result;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (frame(field, canvas) == 1) {
                running = false;
                notifyDestroyed();
                return;
            }
            long rest = 1000 / Display.frameRate - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
