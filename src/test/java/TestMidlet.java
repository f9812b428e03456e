import javax.microedition.midlet.MIDlet;

/** Boots MicroEmulator for the tests; the tests drive the game themselves. */
public final class TestMidlet extends MIDlet {
    static volatile TestMidlet started;

    protected void startApp() {
        started = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
