import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;

/**
 * Runs the field screen under MicroEmulator (headless) the way GameMidlet does, one frame at a
 * time, with keys pressed on the game's canvas.
 */
public abstract class FieldCase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Display canvas;
    MapScreen field;

    @Before
    public void boot() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "TestMidlet"});
            while (TestMidlet.started == null) {
                Thread.sleep(20);
            }
            canvas = new Display();
            javax.microedition.lcdui.Display.getDisplay(TestMidlet.started).setCurrent(canvas);
        }
        Display.clearKeys();
    }

    /** A new game, loaded until the party can walk; at is the party's cell on the world map, or null. */
    void newGame(int[] at) throws Exception {
        newGame(0, at);
    }

    /** A new game that starts on map at the cell at, as a loaded save would. */
    void newGame(int map, int[] at) throws Exception {
        GameMidlet.newGame();
        load(map, at);
    }

    /** Loads map at the cell at (or its own start, for null) with the game as it stands, as coming back to a map does. */
    void load(int map, int[] at) throws Exception {
        GameBase.gameState.mapId = (short) map;
        if (at != null) {
            int[] cell = map == 0 ? GameBase.gameState.savedPosition : GameBase.gameState.spawnCursor;
            cell[0] = at[0];
            cell[1] = at[1];
        }
        field = new MapScreen();
        Display.screen = field;
        idle(200);
    }

    /** Runs frames until the party can walk again, at most n. */
    void idle(int n) throws Exception {
        for (int i = 0; i < n && !(field.state == 2 && (Boolean) get("autoWalk") && !busy()
                && (Integer) get("scriptOp") == 0 && get("scriptBytes") == null); i++) {
            frames(1);
        }
    }

    boolean busy() throws Exception {
        return (Integer) get("effectMode") != 0;
    }

    int frames(int n) {
        int result = -1;
        for (int i = 0; i < n; i++) {
            result = GameMidlet.frame(field, canvas);
        }
        return result;
    }

    /** Holds a key for n frames. */
    void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** Presses and releases a key, then runs n frames. */
    void press(int key, int n) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(n);
    }

    /** Runs frames until the party stands still again, at most n. */
    void settle(int n) throws Exception {
        for (int i = 0; i < n && ((Integer) get("playerStep") != 0 || (Integer) get("scriptOp") != 0); i++) {
            frames(1);
        }
    }

    int[] position() throws Exception {
        return (int[]) get("position");
    }

    Object get(String name) throws Exception {
        Field f = MapScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(field);
    }

    void set(String name, Object value) throws Exception {
        Field f = MapScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(field, value);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : MapScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(field, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object base(String name) throws Exception {
        Field f = GameBase.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Pages through the text boxes of the running script until the party can walk again; the ids of the texts shown. */
    java.util.List<Integer> readText() throws Exception {
        java.util.List<Integer> shown = new java.util.ArrayList<Integer>();
        for (int i = 0; i < 600 && (get("scriptBytes") != null || (Integer) get("scriptOp") != 0 || busy()); i++) {
            if ((Integer) get("textBoxState") == 3) {
                shown.add((Integer) get("textId"));
                press(FIRE, 1);
            } else {
                frames(1);
            }
        }
        return shown;
    }

    /** Steps once in a direction, waiting for people in the way to move on. */
    void step(int key) throws Exception {
        int[] before = position().clone();
        for (int i = 0; i < 30; i++) {
            set("encounterThreshold", -5);
            hold(key, 1);
            settle(20);
            if (position()[0] != before[0] || position()[1] != before[1]) {
                return;
            }
            frames(10);
        }
    }

    int tile(int x, int y) throws Exception {
        return (Byte) call("getTile", x, y);
    }

    /** The screen as the player sees it: the emulator's display after the frames run so far. */
    int[] screenPixels() {
        Image im = ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage();
        int[] px = new int[Display.screenWidth * Display.screenHeight];
        im.getRGB(px, 0, Display.screenWidth, 0, 0, Display.screenWidth, Display.screenHeight);
        return px;
    }

    int pixel(int[] px, int x, int y) {
        return px[y * Display.screenWidth + x] & 0xffffff;
    }
}
