import javax.microedition.midlet.MIDlet;

/** Boots MicroEmulator for the tests; the tests drive the game themselves. */
public final class TestMidlet extends MIDlet {
    static volatile boolean started;

    protected void startApp() {
        started = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
