/*
 * A full-screen canvas that also holds the static services the screens share. Key events set bits
 * in down and latched; readKeys, once per frame, turns them into the pressed and held sets that
 * isKeyPressed and isKeyHeld test. The archive readers move one shared position through the data
 * of the archive last given to openArchive, so selectRecord must come before a run of reads. Text
 * banks are loaded into tables indexed by text id; text fills the %0 to %9 placeholders from
 * params, and wrap and drawLines break and place the result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas, and what the screens ask of the device: the screen size and frame
 * counter, the keys, the game data archives and the text banks.
 */
public final class Display extends Canvas {
    /**
     * Defaults until sizeChanged reports the real size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int frameCount;
    public static int frameRate = 20;
    /** The screen that paints this canvas. */
    static GameBase screen;

    // ------------------------------------------------------------------ keys
    // Bits 0 to 9 are the digit keys, 10 '*', 11 '#', 12 and 13 the left and right soft keys, and
    // 14 to 18 the game actions FIRE, LEFT, RIGHT, UP and DOWN.
    private static long down;
    /**
     * Keys that went down since the last readKeys, so a press released within one frame is still
     * seen.
     */
    private static long latched;
    private static long pressed;
    private static long held;
    /**
     * Frames each of the 19 key bits has been held, for key repeat.
     */
    private static final int[] heldFrames = new int[19];
    private static int keyRepeat;

    // ------------------------------------------------------------------ archives
    private static ResourceCache archive;
    /**
     * The read cursor into archive.data; every read method advances it.
     */
    private static int position;

    // ------------------------------------------------------------------ texts
    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final ResourceCache textArchive = new ResourceCache();
    /**
     * Indexed by text id, so ids must stay below 1400.
     */
    private static final String[] texts = new String[1400];
    private static final int[] textBank = new int[1400];
    private static final String[] params = new String[10];
    /** The loaded texts, encoded, by id. */
    public static byte[][] strings = new byte[1400][];

    /** The world overview buffer, and the picture behind the service screens. */
    public static Image mapImage;
    public static Graphics screenGraphics;
    public static Image backdrop;

    public Display() {
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        // A size of 0 or less keeps the previous one.
        if (w > 0 && h > 0) {
            screenWidth = w;
            screenHeight = h;
        }
        // The buffers are created only on the first call, at the size known then; the map buffer
        // is 32 pixels larger each way.
        if (mapImage == null) {
            mapImage = Image.createImage(screenWidth + 32, screenHeight + 32);
            screenGraphics = mapImage.getGraphics();
            backdrop = Image.createImage(screenWidth, screenHeight);
            GameBase.drawBackground(backdrop.getGraphics(), 0, 0, screenWidth, screenHeight, 10, 150);
        }
    }

    protected void paint(Graphics g) {
        // The screen paints first, so the pause panel and soft keys end up on top.
        if (screen != null) {
            screen.paint(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (GameBase.paused) {
            GameBase.drawPause(g);
        }
        GameBase.drawSoftKeys(g);
    }

    public void keyPressed(int keyCode) {
        long bits = keyBits(keyCode);
        down |= bits;
        latched |= bits;
    }

    public void keyReleased(int keyCode) {
        // Only down is cleared, so a latched press survives until the next readKeys.
        down &= ~keyBits(keyCode);
    }

    private long keyBits(int keyCode) {
        long bits = 0;
        // One key code can set both a key bit and a game-action bit, when the device maps that key
        // to a game action.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bits = 1L << (keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR) {
            bits = 1L << 10;
        } else if (keyCode == KEY_POUND) {
            bits = 1L << 11;
        } else if (keyCode == -6) {
            bits = 1L << 12;
        } else if (keyCode == -7) {
            bits = 1L << 13;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case FIRE:
                bits |= 1L << 14;
                break;
            case LEFT:
                bits |= 1L << 15;
                break;
            case RIGHT:
                bits |= 1L << 16;
                break;
            case UP:
                bits |= 1L << 17;
                break;
            case DOWN:
                bits |= 1L << 18;
                break;
        }
        return bits;
    }

    /**
     * Takes the keys for one frame: a key counts as pressed on the frame it went down (and, with key
     * repeat on, every keyRepeat frames while it stays down), and as held while it is down or went
     * down since the last frame.
     */
    static void readKeys() {
        // pressed is copied before latched is cleared, so each press counts on exactly one frame.
        pressed = latched;
        held = down | latched;
        latched = 0;
        for (int i = 0; i < heldFrames.length; i++) {
            if ((held & (1L << i)) == 0) {
                heldFrames[i] = 0;
            } else if (++heldFrames[i] > keyRepeat && keyRepeat > 0 && heldFrames[i] % keyRepeat == 0) {
                pressed |= 1L << i;
            }
        }
    }

    public static boolean isKeyPressed(long mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyHeld(long mask) {
        return (held & mask) != 0;
    }

    public static void setKeyRepeat(int frames) {
        keyRepeat = frames;
    }

    public static void clearKeys() {
        // latched is cleared too, so presses not yet read are dropped.
        down = latched = pressed = held = 0;
    }

    // ------------------------------------------------------------------ archives

    public static void openArchive(String name, ResourceCache handle) {
        handle.open(name);
        archive = handle;
        // Reads start at offset 0 until selectRecord moves the cursor.
        position = 0;
    }

    public static void closeArchive() {
        archive = null;
    }

    public static void selectRecord(int n) {
        // start[n] is the offset of record n within the archive data.
        position = archive.start[n];
    }

    public static byte[] readBlock(int n) {
        return archive.record(n);
    }

    public static int decodeInt(byte[] b, int off) {
        // Big-endian unsigned 16 bits; the bytes 0x01 and 0x2C give 300.
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    public static byte readByte() {
        return archive.data[position++];
    }

    public static short readShort() {
        position += 2;
        // The cursor moves first, then the two bytes just passed are decoded; the cast to short
        // turns values above 32767 negative.
        return (short) decodeInt(archive.data, position - 2);
    }

    public static int readInt() {
        // Two big-endian halves; the low half is masked so its sign does not spread into the high
        // half.
        return readShort() << 16 | readShort() & 0xffff;
    }

    public static int readLength() {
        // The same two bytes read as unsigned, 0 to 65535.
        return readShort() & 0xffff;
    }

    public static short readCount() {
        return readShort();
    }

    public static byte[] readBytes(int n) {
        byte[] out = new byte[n];
        System.arraycopy(archive.data, position, out, 0, n);
        position += n;
        return out;
    }

    // ------------------------------------------------------------------ texts

    /** Loads text bank n of the "t" archive: a count, then id, length and characters per text. */
    public static void loadResource(int bank) {
        textArchive.open("t");
        byte[] b = textArchive.record(bank);
        // Entries start after the 2-byte count; each has a 4-byte header of id and length before
        // its characters.
        int pos = 2;
        // An empty record gives a count of 0 and loads nothing.
        for (int count = b.length > 0 ? decodeInt(b, 0) : 0; count > 0; count--) {
            int id = decodeInt(b, pos);
            int length = decodeInt(b, pos + 2);
            // The String(byte[], int, int) constructor decodes with the platform's default
            // character encoding.
            texts[id] = new String(b, pos + 4, length);
            // The bank is kept so that unloadResource drops only that bank's texts.
            textBank[id] = bank;
            strings[id] = encode(texts[id]);
            pos += 4 + length;
        }
    }

    public static void unloadResource(int bank) {
        for (int id = 0; id < texts.length; id++) {
            if (texts[id] != null && textBank[id] == bank) {
                texts[id] = null;
                strings[id] = null;
            }
        }
    }

    /** Text id with its placeholders %0 to %9 filled in; "" when its bank is not loaded. */
    static String text(int id) {
        String s = id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only % followed by a digit is a placeholder; other sequences such as %n stay in the
            // text for wrap to break on.
            if (c == '%' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                // ++i steps past the digit so that it is not copied.
                String p = params[s.charAt(++i) - '0'];
                out.append(p == null ? "" : p);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static void setTextParam(int slot, int textId) {
        // The text is resolved now, with its own placeholders filled from the params of this
        // moment.
        params[slot] = text(textId);
    }

    public static void setStringParam(int slot, String value) {
        params[slot] = value;
    }

    public static byte[] loadText(int id) {
        return encode(text(id));
    }

    /** Encoded text holds one byte per character. */
    public static byte[] encode(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            // Only the low 8 bits of each character are kept.
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    static String decode(byte[] b) {
        char[] c = new char[b.length];
        for (int i = 0; i < c.length; i++) {
            // & 0xff turns the signed byte back into 0 to 255.
            c[i] = (char) (b[i] & 0xff);
        }
        return new String(c);
    }

    /** Width in pixels of characters first to last, both included. */
    public static int measureText(byte[] text, int first, int last) {
        if (last < first) {
            return 0;
        }
        // substringWidth takes an offset and a length, and last is inclusive, hence the + 1.
        return FONT.substringWidth(decode(text), first, last - first + 1);
    }

    /** Breaks text into lines no wider than width, at spaces, new lines, %n and %c. */
    static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        // The loop runs one step past the end so that the last word and line are flushed.
        for (int i = 0; i <= text.length(); i++) {
            boolean end = i == text.length();
            boolean brk = !end && (text.charAt(i) == '\n' || text.startsWith("%n", i) || text.startsWith("%c", i));
            char c = end || brk ? ' ' : text.charAt(i);
            if (c != ' ') {
                word.append(c);
                continue;
            }
            // The line is flushed when adding the word would make it too wide; a single word wider
            // than width still gets a line of its own, unbroken.
            if (line.length() > 0 && FONT.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (word.length() > 0) {
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            word.setLength(0);
            if (brk || end) {
                // A break or the end always closes the line, even an empty one, so two breaks in a
                // row give a blank line.
                lines.addElement(line.toString());
                line.setLength(0);
                if (brk && text.charAt(i) == '%') {
                    // Skips the letter after %; the loop's own i++ then moves past the
                    // two-character break.
                    i++;
                }
            }
        }
        return lines;
    }

    public static int countLines(int textId, int width) {
        return wrap(text(textId), width).size();
    }

    public static void drawTextBlock(Graphics g, int textId, int x, int y, int w, int h, int firstLine, int anchor) {
        drawLines(g, wrap(text(textId), w), x, y, w, h, firstLine, anchor);
    }

    public static void drawTextBox(Graphics g, byte[] text, int x, int y, int w, int h, int anchor) {
        drawLines(g, wrap(decode(text), w), x, y, w, h, 0, anchor);
    }

    /** Anchor 1 centres each line across w, 8 aligns it right; 2 centres the block down h. */
    private static void drawLines(Graphics g, Vector lines, int x, int y, int w, int h, int firstLine, int anchor) {
        int lineHeight = GameBase.lineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // Centring counts only the lines from firstLine on.
            y += (h - (lines.size() - firstLine) * lineHeight) / 2;
        }
        for (int i = firstLine; i < lines.size(); i++, y += lineHeight) {
            // HCENTER anchors on the middle of w, RIGHT on its right edge, and anything else on x.
            int lx = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
            GameBase.drawText(g, (String) lines.elementAt(i), lx, y, (anchor & (Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
        }
    }
}
