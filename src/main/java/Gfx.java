import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Resources and drawing: the screen size, texts, colours and fonts by id, sprite sizes with blank
 * placeholder art, text wrapping, panels, sound and vibration, and random numbers.
 */
public final class Gfx {
    public static int screenWidth;
    public static int screenHeight;

    /** Sprite data by id: height, width, frame count, anchor, and three placement offsets. */
    private static final Hashtable sprites = new Hashtable();
    /**
     * Used for ids missing from the table: one centred 16 by 16 frame.
     */
    private static final int[] DEFAULT_SPRITE = { 16, 16, 1, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 0 };
    /** Text packs by path, each a table from id to its text. */
    private static final Hashtable packs = new Hashtable();
    private static final Hashtable fonts = new Hashtable();
    private static final Random random = new Random();
    private static int bannerState;
    private static Player music;

    private Gfx() {
    }

    // --- Resources ---

    public static InputStream openResource(String path) throws IOException {
        // getResourceAsStream gives null for a missing file; throwing instead lets every loader
        // fail through IOException alone.
        InputStream in = Gfx.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        return in;
    }

    public static void openArchive() {
        // Seeding from the clock makes each run's random numbers differ.
        random.setSeed(System.currentTimeMillis());
    }

    /** Reads a pack of "id text" lines; "\n" in a text is a line break. */
    public static void loadPack(String path) throws IOException {
        Hashtable table = new Hashtable();
        Vector lines = readLines(path);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int space = line.indexOf(' ');
            // A line with no space, or starting with one, is skipped; a non-numeric id throws
            // NumberFormatException.
            if (space > 0) {
                // Everything after the first space is the text, spaces included; the two
                // characters backslash and n become a real line break.
                table.put(new Integer(line.substring(0, space)), replace(line.substring(space + 1), "\\n", "\n"));
            }
        }
        packs.put(path, table);
    }

    /** Loads the menu screens. */
    public static void loadInterface() {
        Menu.loadScreenData();
    }

    /** Reads the sprite table: an id and the seven values of getSpriteInfo per line. */
    public static void loadSprites() throws IOException {
        Vector lines = readLines("/s");
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            // Blank lines and lines starting with # are skipped.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int[] values = new int[8];
            int n = 0;
            int start = 0;
            // j runs one past the end so the last number is flushed; runs of spaces give empty
            // fields, which are skipped, and numbers past the eighth are ignored.
            for (int j = 0; j <= line.length() && n < 8; j++) {
                if (j == line.length() || line.charAt(j) == ' ') {
                    if (j > start) {
                        values[n++] = Integer.parseInt(line.substring(start, j));
                    }
                    start = j + 1;
                }
            }
            // A line with fewer than eight numbers leaves the missing values at 0.
            int[] info = new int[7];
            System.arraycopy(values, 1, info, 0, 7);
            sprites.put(new Integer(values[0]), info);
        }
    }

    /** Sprites are blank placeholders, so a stage has no art to decode. */
    public static void loadStage(boolean all) {
    }

    public static void prepareStage() {
    }

    public static void finishLoading() {
    }

    public static void setEnabled(int id, boolean enabled) {
    }

    private static Vector readLines(String path) throws IOException {
        InputStreamReader reader = new InputStreamReader(openResource(path), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            // Carriage returns are dropped so files with CRLF line ends read the same.
            for (int c; (c = reader.read()) != -1;) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
        } finally {
            reader.close();
        }
        // A last line without a closing newline is kept; an empty last line is not.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }

    private static String replace(String s, String from, String to) {
        int i;
        // Each pass searches the result from its start again, so to must not contain from.
        while ((i = s.indexOf(from)) != -1) {
            s = s.substring(0, i) + to + s.substring(i + from.length());
        }
        return s;
    }

    private static String lookup(String pack, int id) {
        Hashtable table = (Hashtable) packs.get(pack);
        return table == null ? null : (String) table.get(new Integer(id));
    }

    public static String getText(int id) {
        String text = lookup("/gt", id);
        // A missing id gives an empty string rather than null, so callers can measure and draw it.
        return text == null ? "" : text;
    }

    /** The card info line shows a name on one line. */
    public static String formatLabel(String name) {
        return name.replace('\n', ' ');
    }

    public static int getColor(int id) {
        String color = lookup("/c", id);
        // Colours are hex, e.g. "ff8000" is 0xff8000; a missing id gives black.
        return color == null ? 0 : Integer.parseInt(color.trim(), 16);
    }

    /** Fonts by style: the /f pack gives face, style and size. */
    public static Font getFont(int id) {
        Font font = (Font) fonts.get(new Integer(id));
        if (font == null) {
            String spec = lookup("/f", id);
            font = Font.getDefaultFont();
            if (spec != null) {
                // The spec must be "face style size" with single spaces; with a space missing,
                // substring or parseInt throws.
                int a = spec.indexOf(' ');
                int b = spec.indexOf(' ', a + 1);
                font = Font.getFont(Integer.parseInt(spec.substring(0, a)), Integer.parseInt(spec.substring(a + 1, b)),
                        Integer.parseInt(spec.substring(b + 1)));
            }
            // Cached per id, so each spec is parsed and each font created once.
            fonts.put(new Integer(id), font);
        }
        return font;
    }

    public static int getFontHeight(int id) {
        return getFont(id).getHeight();
    }

    public static int measureText(String text, Font font) {
        return font.stringWidth(text);
    }

    public static int parseInt(String s, boolean hex) {
        return Integer.parseInt(s.trim(), hex ? 16 : 10);
    }

    /** Hidden URLs are not decoded: this decodes nothing. */
    public static String decodeUrl(String s) {
        return null;
    }

    public static void openUrl(String url) {
        try {
            HG.midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public static int getBannerState() {
        return bannerState;
    }

    public static void setBannerState(int state) {
        bannerState = state;
    }

    // --- Sprites: blank placeholders of their table size ---

    public static int getSpriteInfo(int id, int index) {
        int[] info = (int[]) sprites.get(new Integer(id));
        // Index order: 0 height, 1 width, 2 frames, 3 anchor, 4 to 6 offsets.
        return (info == null ? DEFAULT_SPRITE : info)[index];
    }

    public static int getSpriteWidth(int id) {
        return getSpriteInfo(id, 1);
    }

    public static int getSpriteHeight(int id) {
        return getSpriteInfo(id, 0);
    }

    public static void drawSprite(Graphics g, int x, int y, int id) {
        drawSprite(g, x, y, id, 0);
    }

    public static void drawSprite(Graphics g, int x, int y, int id, int frame) {
        drawSprite(g, x, y, id, frame, getSpriteInfo(id, 3));
    }

    /**
     * Draws the blank placeholder box: outlined for frame 0 and filled for the others, so states
     * such as a ticked box still show. Frame values of 512 and above carry drawing flags.
     */
    public static void drawSprite(Graphics g, int x, int y, int id, int frame, int anchor) {
        int w = getSpriteWidth(id);
        int h = getSpriteHeight(id);
        // Turns the anchor into a top-left corner, e.g. a centred 16-wide sprite at x 50 starts at
        // 42.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.setColor(0x808080);
        // Only the low nine bits are the frame; the flag bits above them do not make a box filled.
        if ((frame & 511) != 0) {
            g.fillRect(x, y, w, h);
        } else {
            // drawRect covers one pixel more than its size each way, hence the -1 to match the
            // fill.
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Draws only the left width pixels of a sprite. */
    public static void drawPart(Graphics g, int x, int y, int id, int width) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect narrows the current clip from the left edge of a centred sprite; the saved clip
        // is put back afterwards.
        g.clipRect(x - getSpriteWidth(id) / 2, 0, width, screenHeight);
        drawSprite(g, x, y, id);
        g.setClip(cx, cy, cw, ch);
    }

    /** A strip of the given sprite stretched to width, such as a message box or a slider track. */
    public static void drawPanel(Graphics g, int x, int y, int width, int id) {
        int h = getSpriteHeight(id);
        int anchor = getSpriteInfo(id, 3);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        g.setColor(0x808080);
        g.drawRect(x, y, width - 1, h - 1);
    }

    /** A box filled with color at opacity percent, edged with the edge sprite. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int edge, int opacity, int color) {
        // Opacity percent becomes the alpha byte, e.g. 50 gives 127 and 100 gives 255; the
        // colour's own top byte is dropped.
        HG.fillAlpha(g, x, y, w, h, (opacity * 255 / 100) << 24 | color & 0xffffff);
        // The edge box reaches half the edge sprite's width outside the filled box on every side.
        int e = getSpriteWidth(edge) / 2;
        g.setColor(0x808080);
        g.drawRect(x - e, y - e, w + 2 * e - 1, h + 2 * e - 1);
    }

    /** Draws a number with the digit frames of a sprite and returns its width. */
    public static int drawTextWidth(Graphics g, int x, int y, int value, int anchor, int digits) {
        String text = String.valueOf(value);
        int w = getSpriteWidth(digits);
        // Every digit takes the sprite's full width, e.g. 305 with 8-pixel digits is 24 wide.
        int width = text.length() * w;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        int vertical = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        for (int i = 0; i < text.length(); i++) {
            // The horizontal anchor is already applied, so each digit is placed LEFT; no vertical
            // anchor means TOP. The frame is the digit's value.
            drawSprite(g, x + i * w, y, digits, text.charAt(i) - '0', Graphics.LEFT | (vertical == 0 ? Graphics.TOP : vertical));
        }
        return width;
    }

    public static void clearColor(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Mixes the two colours channel by channel, from a at step 0 to b at step total. */
    public static int blendColor(int a, int b, int step, int total) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Blue, green, then red; the top byte is not mixed and comes out 0. total must not be
            // 0, e.g. black to 0xff0000 at step 1 of 2 gives 0x7f0000.
            int ca = a >> shift & 255;
            int cb = b >> shift & 255;
            color |= (ca + (cb - ca) * step / total) << shift;
        }
        return color;
    }

    // --- Text ---

    /** Wraps text at its line breaks and between words to fit the width. */
    public static String[] wrapText(String text, Font font, int width) {
        Vector ranges = breakLines(text, font, width);
        String[] lines = new String[ranges.size()];
        for (int i = 0; i < lines.length; i++) {
            int[] r = (int[]) ranges.elementAt(i);
            lines[i] = text.substring(r[0], r[1]);
        }
        return lines;
    }

    /**
     * Lays text out in a box for drawCachedText: the box, alignment, outline mode and colours,
     * then the start and end of each line.
     */
    public static int[] wrapText(int[] cache, String text, int font, int x, int y, int w, int h, int align, int mode,
            int color, int outline) {
        Vector ranges = breakLines(text, getFont(font), w);
        // The cache passed in is not reused: a new array sized to the line count is always
        // returned.
        cache = new int[9 + 2 * ranges.size()];
        // Layout: 0 to 3 the box, 4 alignment, 5 mode, 6 colour, 7 outline colour, 8 line count,
        // then a start and end per line.
        int[] head = { x, y, w, h, align, mode, color, outline, ranges.size() };
        System.arraycopy(head, 0, cache, 0, 9);
        for (int i = 0; i < ranges.size(); i++) {
            int[] r = (int[]) ranges.elementAt(i);
            cache[9 + 2 * i] = r[0];
            cache[10 + 2 * i] = r[1];
        }
        return cache;
    }

    public static void drawCachedText(Graphics g, int[] cache, String text, int font) {
        int x = cache[0];
        int y = cache[1];
        int w = cache[2];
        int h = cache[3];
        int align = cache[4];
        int lineHeight = getFontHeight(font);
        int textHeight = cache[8] * lineHeight;
        // clipRect narrows the current clip to the box and is not restored here.
        g.clipRect(x, y, w, h);
        if ((align & Graphics.VCENTER) != 0) {
            // E.g. 3 lines of 12 pixels in a 60-pixel box start 12 pixels lower.
            y += (h - textHeight) / 2;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y += h - textHeight;
        }
        if ((align & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((align & Graphics.RIGHT) != 0) {
            x += w;
        }
        int horizontal = align & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT);
        for (int i = 0; i < cache[8]; i++) {
            // The offsets index the text given to wrapText, so the same text must be passed here.
            drawText(g, x, y + i * lineHeight, text.substring(cache[9 + 2 * i], cache[10 + 2 * i]), font,
                    horizontal | Graphics.TOP, cache[5], cache[6], cache[7]);
        }
    }

    /**
     * Draws one line. Anchor bit 2 centres it vertically; mode 1 and 3 outline it and mode 2
     * shadows it in the second colour.
     */
    public static void drawText(Graphics g, int x, int y, String text, int font, int anchor, int mode, int color,
            int outline) {
        Font f = getFont(font);
        g.setFont(f);
        if ((anchor & Graphics.VCENTER) != 0) {
            // drawString does not accept VCENTER for text, so it becomes a shift of half the font
            // height and is cleared.
            y -= f.getHeight() / 2;
        }
        anchor &= ~Graphics.VCENTER;
        // A missing vertical or horizontal direction defaults to TOP or LEFT.
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setColor(outline);
        // The outline or shadow goes down first in the outline colour so the main text lands on
        // top.
        switch (mode) {
        case 1:
        case 3:
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            break;
        case 2:
            g.drawString(text, x + 1, y + 1, anchor);
            break;
        default:
            break;
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Start and end of each line of text wrapped to width. */
    private static Vector breakLines(String text, Font font, int width) {
        Vector ranges = new Vector();
        int start = 0;
        // The <= gives a text ending in a line break a final empty line; an empty text gives one
        // empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            int lineStart = start;
            while (font.substringWidth(text, lineStart, end - lineStart) > width) {
                int cut = end;
                // Steps back one word at a time until the part fits; lastIndexOf gives -1 when no
                // space is left, which ends the loop.
                while (cut > lineStart && font.substringWidth(text, lineStart, cut - lineStart) > width) {
                    cut = text.lastIndexOf(' ', cut - 1);
                }
                // A single word wider than the line cannot be split and stays on one over-wide
                // line.
                if (cut <= lineStart) {
                    break;
                }
                ranges.addElement(new int[] { lineStart, cut });
                // The +1 skips the space the line was broken at.
                lineStart = cut + 1;
            }
            ranges.addElement(new int[] { lineStart, end });
            start = end + 1;
        }
        return ranges;
    }

    // --- Sound and vibration: silent, for there is no sound data ---

    public static void playSound(int id) {
        // Var 5 is the sound volume and var 4 the music volume; 0 is silent.
        if (HG.getVar((byte) 5) > 0) {
            play(id, 1);
        }
    }

    /** Starts a music track, or stops the music for -1. */
    public static void setMusic(int id) {
        if (music != null) {
            // The previous track is always closed first, so at most one plays.
            music.close();
            music = null;
        }
        if (id != -1 && HG.getVar((byte) 4) > 0) {
            music = play(id, -1);
        }
    }

    /** Previews a volume change: kind 4 is the music, any other the sounds. */
    public static void setAttr(byte kind, int id) {
        if (kind == 4) {
            setMusic(id);
        } else {
            playSound(id);
        }
    }

    private static Player play(int id, int loops) {
        // A missing sound file, or a player that fails to start, means silence rather than an
        // error.
        InputStream in = Gfx.class.getResourceAsStream("/snd" + id);
        if (in == null) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(in, "audio/x-wav");
            // -1 loops music until it is closed; 1 plays a sound once.
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    public static void vibrate(int ms) {
        // Var 0 turns vibration on.
        if (HG.getVar((byte) 0) != 0) {
            Display.getDisplay(HG.midlet).vibrate(ms);
        }
    }

    /** Stops a running vibration. */
    public static void stopVibration() {
        // Stopping ignores the setting, so a running vibration always ends.
        Display.getDisplay(HG.midlet).vibrate(0);
    }

    public static void pause(int ms) {
        HG.sleep(ms);
    }

    // --- Numbers ---

    public static int sqrt(int n) {
        int root = 0;
        // Bit-by-bit integer square root, rounded down: e.g. 10 gives 3; negative input gives 0.
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    public static int randomBelow(int bound) {
        // Clearing the sign bit keeps the result in 0 to bound-1; bound must be positive.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /** True one time in n. */
    public static boolean roll(int n) {
        return randomBelow(n) == 0;
    }

    public static boolean testBit(int mask, int bit) {
        return (mask >> bit & 1) != 0;
    }

    /** The jump distance total a base must pass to reach the next level. */
    public static int levelScale(int kind, int level) {
        // E.g. kind 2 at level 3 must pass 150.
        return 25 * kind * level;
    }
}
