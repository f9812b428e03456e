import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture with palettes, cut into frames, with animations that run frames for a number of
 * ticks each. load() reads the picture from the current archive record and build() the frames and
 * animations from the next.
 */
public final class Sprite {
    /** The palette of the next draws; -1, or any number the sprite does not have, is palette 0. */
    public int palette = -1;
    private int width, height;
    private int[][] colors;
    private byte[] pixels;
    private Image[] images;
    /** Per frame: x, y, width, height and the drawing offsets. */
    private short[][] frames;
    /** Per animation: frame, ticks, frame, ticks ... */
    private short[][] animations;
    private int fadeLevel;
    private int fadeMode;

    /** Picture record: width, height, palette count, colours per palette, RGB colours, then runs of count and colour index. */
    public void load() {
        width = Display.readShort();
        height = Display.readShort();
        int paletteCount = Display.readByte() & 0xff;
        int colorCount = Display.readByte() & 0xff;
        colors = new int[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++) {
                colors[p][c] = (Display.readByte() & 0xff) << 16 | (Display.readByte() & 0xff) << 8 | Display.readByte() & 0xff;
            }
        }
        pixels = new byte[width * height];
        for (int i = 0; i < pixels.length;) {
            int run = Display.readByte() & 0xff;
            byte index = Display.readByte();
            while (run-- > 0) {
                pixels[i++] = index;
            }
        }
        images = new Image[paletteCount];
    }

    /** Definition record: frame count and frames, then animation count and animations. */
    public void build() {
        frames = new short[Display.readShort()][6];
        for (int f = 0; f < frames.length; f++) {
            for (int k = 0; k < 6; k++) {
                frames[f][k] = Display.readShort();
            }
        }
        animations = new short[Display.readShort()][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new short[Display.readShort() * 2];
            for (int k = 0; k < animations[a].length; k++) {
                animations[a][k] = Display.readShort();
            }
        }
    }

    /** The picture in the current palette; colour index 0 is transparent. */
    private Image image() {
        int p = palette >= 0 && palette < images.length ? palette : 0;
        if (images[p] == null) {
            int[] argb = new int[pixels.length];
            for (int i = 0; i < argb.length; i++) {
                int index = pixels[i] & 0xff;
                argb[i] = index == 0 ? 0 : 0xff000000 | faded(colors[p][index]);
            }
            images[p] = Image.createRGBImage(argb, width, height, true);
        }
        return images[p];
    }

    private int faded(int rgb) {
        int out = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = rgb >> shift & 0xff;
            c = fadeMode == 0 ? c * (255 - fadeLevel) / 255 : c + (255 - c) * fadeLevel / 255;
            out |= c << shift;
        }
        return out;
    }

    public int animationLength(int anim) {
        int length = 0;
        if (anim >= 0 && anim < animations.length) {
            for (int k = 1; k < animations[anim].length; k += 2) {
                length += animations[anim][k];
            }
        }
        return length;
    }

    public boolean isFinished(int anim, int tick) {
        return tick >= animationLength(anim);
    }

    /** Draws animation anim as it stands at tick, repeating it. */
    public void draw(Graphics g, int anim, int tick, int x, int y) {
        int length = animationLength(anim);
        if (length <= 0) {
            return;
        }
        int t = tick % length;
        if (t < 0) {
            t += length;
        }
        short[] a = animations[anim];
        int k = 0;
        while (t >= a[k + 1]) {
            t -= a[k + 1];
            k += 2;
        }
        drawFrame(g, a[k], x, y);
    }

    public void draw(Graphics g, int anim, int tick, int x, int y, boolean loop) {
        draw(g, anim, tick, x, y);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, 0, false);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int transform, boolean flag) {
        if (frame < 0 || frame >= frames.length || images == null) {
            return;
        }
        short[] f = frames[frame];
        g.drawRegion(image(), f[0], f[1], f[2], f[3], transform, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    public int frameWidth(int n) {
        return frames[n >= 0 && n < frames.length ? n : 0][2];
    }

    public int frameHeight(int n) {
        return frames[n >= 0 && n < frames.length ? n : 0][3];
    }

    /** Darkens the colours by step * speed out of 255 (mode 1: lightens them); fade(0, 0, 0, 0) restores them. */
    public void fade(int step, int speed, int mode, int extra) {
        int level = step * (speed < 0 ? -speed : speed);
        fadeLevel = level < 0 ? 0 : level > 255 ? 255 : level;
        fadeMode = mode == 1 ? 1 : 0;
        if (images != null) {
            images = new Image[images.length];
        }
    }

    public void release() {
        images = null;
        pixels = null;
    }
}
