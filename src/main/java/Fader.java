/**
 * Fade levels of the ending screens.
 */
public final class Fader {
    /**
     * The level (0 to 255) of a fade on one colour channel after step steps of speed each: it
     * rises from 0 with mode 1 and falls from 255 otherwise.
     */
    public static int level(int channel, int step, int speed, int mode) {
        int v = step * (speed < 0 ? -speed : speed);
        v = v > 255 ? 255 : v;
        return mode == 1 ? v : 255 - v;
    }
}
