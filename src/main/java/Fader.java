/**
 * Fade levels of the ending screens.
 */
public final class Fader {
    /** The level of a fade on one colour channel after step steps of speed. */
    public static int level(int channel, int step, int speed, int mode) {
        return 0;
    }
}
