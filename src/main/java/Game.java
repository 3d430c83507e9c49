import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Everything around the event screen, all static: keys, numbers, drawing on the 176 x 204 screen,
 * texts, athletes, records, storage and the main menu. GameCanvas drives tick, paint and the keys.
 * The art is missing, so every sprite and the athlete figure are plain placeholder boxes.
 */
public final class Game {
    // Screens: none after release, the main menu, or GameScreen's event.
    public static final int NONE = -1;
    public static final int MENU = 0;
    public static final int EVENT = 1;
    public static int screen = NONE;
    // Set while GameScreen holds an initialized event.
    private static boolean eventOpen;

    public static Graphics graphics;
    public static int clock;
    public static boolean blinkOn;

    // Game key codes (MIDP key code + 30) read by isKey; GameCanvas fills them from the device.
    public static int[] keyTable;
    public static int rightSoftKey;

    /**
     * One full turn in 512 steps, scaled so 16384 stands for 1.0: entry 128 is 16384 and 384 is
     * -16384.
     */
    public static int[] sineTable = new int[512];
    private static Random random;

    public static String[] texts;
    public static Athlete[] athletes = new Athlete[6];
    // CPU athletes as the data resource lists them.
    private static Athlete[] cpuAthletes;
    public static int playerCount = 1;
    public static int cpuCount = 3;
    public static int entrantCount;
    public static int characterId;

    public static int eventIndex;
    public static int gameMode;
    public static int stageCount = 1;
    // Stage of the running game: the event of a championship, or the events played in a challenge.
    private static int stage;
    // Always 0: nothing picks another.
    public static int gameType;
    public static int currentEventSlot;
    public static int score;
    public static int previousScore;
    public static int winCount;
    // Bit per event finished in the running championship.
    public static int progress;
    public static int completedCount;
    public static boolean progressChanged;

    /**
     * The menu indexes this as 3 + gameType * 5 + event; updateUnlocks looks only from slot 3 up.
     */
    public static byte[] unlocked = new byte[13];
    // Set by updateUnlocks when any event slot is unlocked.
    public static boolean unlockFlag;
    // 0: the unlocks are settled; nothing sets another.
    public static int unlockState;

    public static int[] recordData = new int[30];
    public static String[] recordNames = new String[10];
    public static boolean showRecordHolder = true;
    public static int[] scoreThresholds = {950, 850, 700, 550, 400};

    public static ByteArrayInputStream byteIn;
    public static ByteArrayOutputStream byteOut;
    public static DataInputStream dataIn;
    public static DataOutputStream dataOut;

    /**
     * Pairs of (y in 16.16 fixed point, colour), at most 64. gradientCount counts pairs, and pair
     * 0 is never read because drawing always starts at row 0.
     */
    public static int[] gradientStops = new int[128];
    public static int gradientCount;
    public static int groundColor = 0xb8503c;
    public static int laneColor = 0xd8785e;
    public static int horizonColor = 0x5a8a40;

    public static AthleteState activeVaulter;
    public static boolean vaulterVisible;

    // Every animation only numbers its frames; the lengths time the events.
    public static short[] idleAnim = frames(4);
    public static short[] readyAnim = frames(4);
    public static short[] setAnim = frames(3);
    public static short[] startAnim = frames(9);
    public static short[] runAnim = frames(8);
    public static short[] leanAnim = frames(5);
    public static short[] hurdleStartAnim = frames(8);
    public static short[] hurdleStrideAnim = frames(9);
    public static short[] hurdleStumbleAnim = frames(9);
    public static short[] jumpWaitAnim = frames(11);
    public static short[] jumpRunAnim = frames(8);
    public static short[] takeoffAnim = frames(5);
    public static short[] foulAnim = frames(4);
    public static short[] flightAnim = frames(8);
    public static short[] foulFlightAnim = frames(6);
    public static short[] landAnim = frames(6);
    public static short[] landFallAnim = frames(6);
    public static short[] landRecoverAnim = frames(6);
    public static short[] vaultIdleAnim = frames(4);
    public static short[] vaultWaitAnim = frames(11);
    public static short[] vaultRunAnim = frames(8);
    public static short[] vaultSwingAnim = frames(8);
    public static short[] vaultPushAnim = frames(6);
    public static short[] vaultDropAnim = frames(7);
    public static short[] vaultLandAnim = frames(6);

    /**
     * drawFigure takes skin and outfit indices modulo these lengths.
     */
    private static final int[] skinColors = {0xf0c8a0, 0xc89060, 0x8a5a30};
    private static final int[] palette = {0xe02020, 0x2040e0, 0x20a040, 0xe0c020, 0x8020c0, 0x20c0c0, 0xff8000, 0x606060};

    private static String title;
    private static int titleIcon;
    private static int leftSoftText;
    private static int rightSoftText;
    private static boolean reloading;

    // Main menu: level 0 is the main list, level 1 the four events.
    public static int menuLevel;
    public static int menuSelection;
    private static boolean canContinue;

    static {
        for (int i = 0; i < 512; i++) {
            // Adding 0.5 before floor rounds to the nearest integer, so entries 0 and 256 come out
            // exactly 0.
            sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 256) * 16384 + 0.5);
        }
    }

    private static short[] frames(int count) {
        short[] anim = new short[count];
        for (int i = 0; i < count; i++) {
            anim[i] = (short) i;
        }
        return anim;
    }

    /**
     * Loads the texts, the CPU athletes and the saved progress, and opens the main menu.
     */
    public static void start() {
        // Seeded from the clock, so nextRandom's sequence differs between runs.
        random = new Random(System.currentTimeMillis());
        loadResources();
        loadProgress();
        // showMainMenu comes after loadProgress so the menu shows the saved player and opponent
        // counts.
        showMainMenu();
    }

    public static void release() {
        // The event is released before the screen is cleared.
        closeEvent();
        screen = NONE;
    }

    private static void closeEvent() {
        if (eventOpen) {
            // Cleared before GameScreen.release, so a call that reaches closeEvent again does not
            // release twice.
            eventOpen = false;
            GameScreen.release();
        }
    }

    // ---------------------------------------------------------------- keys

    /**
     * A mask is count << 16 | first: the key matches one of count entries of keyTable from first.
     */
    public static boolean isKey(int key, int mask) {
        // Example: 0x30008 checks keyTable[8], [9] and [10], and 0x20000 checks entries 0 and 1.
        // Every tested entry must lie inside keyTable.
        int first = mask & 0xffff;
        for (int i = first + (mask >> 16) - 1; i >= first; i--) {
            if (keyTable[i] == key) {
                return true;
            }
        }
        return false;
    }

    public static void onKey(int key) {
        if (screen == EVENT) {
            // The right soft key leaves the event for the main menu; record "e" keeps it for
            // Continue, and tick releases it.
            if (key == rightSoftKey) {
                showMainMenu();
                return;
            }
            GameScreen.onKey(key);
        } else if (screen == MENU) {
            menuKey(key);
        }
    }

    public static void onKeyReleased(int key) {
        if (screen == EVENT) {
            GameScreen.onKeyReleased(key);
        }
    }

    public static void tick() {
        clock += 32;
        // clock grows by 32 a tick, so bit 256 flips every 8 ticks: blinkOn is on for 8 ticks,
        // then off for 8.
        blinkOn = (clock & 256) == 0;
        // Saving waits for the tick, so several changes within one tick write record "p" once.
        if (progressChanged) {
            progressChanged = false;
            saveProgress();
        }
        if (screen == EVENT) {
            GameScreen.tick();
        }
        // An event left during a key or the tick is released once GameScreen is done with it.
        if (screen != EVENT) {
            closeEvent();
        }
    }

    public static void paint() {
        if (screen == NONE) {
            return;
        }
        // Title and soft keys are reset on every paint, so a screen that does not set them again
        // during this paint shows neither.
        title = null;
        leftSoftText = -1;
        rightSoftText = -1;
        // The clip widens to all 220 rows so the strip below row 204 can be cleared to black.
        // Everything else stays within the 204 rows.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 204, 176, 16);
        setClip(0, 0, 176, 204);
        if (screen == MENU) {
            drawMenu();
        } else if (!reloading) {
            GameScreen.render();
        }
        setClip(0, 0, 176, 204);
        if (title != null) {
            graphics.setColor(0xf0c040);
            graphics.fillRect(0, 0, 176, 30);
            if (titleIcon >= 0) {
                // Anchor 6 is VCENTER | LEFT, and the 17 below is TOP | HCENTER.
                drawSprite(titleIcon, 4, 15, 6, 0);
            }
            drawText(22, title, 88, 7, 17);
        }
        if (leftSoftText >= 0 || rightSoftText >= 0) {
            // The bar is the height of font 0 plus 2 and sits at the bottom of the 204 rows.
            // Anchors 20 and 24 place its texts TOP | LEFT and TOP | RIGHT.
            int top = 204 - softKeyHeight(0);
            graphics.setColor(0xf0c040);
            graphics.fillRect(0, top, 176, 204 - top);
            if (leftSoftText >= 0) {
                drawText(21, texts[leftSoftText], 3, top + 1, 20);
            }
            if (rightSoftText >= 0) {
                drawText(21, texts[rightSoftText], 173, top + 1, 24);
            }
        }
    }

    // ---------------------------------------------------------------- numbers

    /**
     * sine and cosine take 131072 a turn (angle >> 8 steps of the table), so the camera pitches
     * of 4608 to 8800 are 13 to 24 degrees down and the athletes stand in the lower half of the
     * screen.
     */
    public static int sine(int angle) {
        // & binds after >>, so any int, negatives included, wraps into 0..511. For example, angle
        // 32768 is step 128, a quarter turn, which gives 16384.
        return sineTable[angle >> 8 & 0x1ff];
    }

    public static int cosine(int angle) {
        // + binds before &: the 128-step quarter turn is added first and then wrapped, so
        // cosine(0) is sineTable[128], which is 16384.
        return sineTable[(angle >> 8) + 128 & 0x1ff];
    }

    // a to b as t goes 0 to d, with t clamped to 0..d.
    public static int lerp(int a, int b, int t, int d) {
        return interpolate(a, b, clamp(t, 0, d), d);
    }

    public static int interpolate(int a, int b, int t, int d) {
        // No clamping here, and the quotient truncates toward zero: interpolate(0, 100, 1, 3) is
        // 33. d must not be 0.
        return a + (b - a) * t / d;
    }

    public static int ease(int a, int b, int t, int d) {
        // Quadratic and slow at the start: ease(0, 100, 5, 10) is 25. (b - a) * t * t must fit in
        // an int, and d must not be 0.
        return a + (b - a) * t * t / (d * d);
    }

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    public static int abs(int value) {
        // Integer.MIN_VALUE comes back unchanged, because its negation overflows.
        return value < 0 ? -value : value;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int sqrt(int n) {
        // Returns the floor of the square root by Newton's method, and 0 for zero or negative n.
        if (n <= 0) {
            return 0;
        }
        int root = n;
        // Iteration stops once the estimate no longer falls: for 10 it goes 10, 5, 3 and stays at
        // 3.
        int next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + n / root) >> 1;
        }
        return root;
    }

    public static int hash(int n) {
        // The result depends only on n, so the same input always gives the same value, and hash(0)
        // is 0. The mask keeps 31 bits, so the result is never negative.
        n *= 0x27d4eb2d;
        n ^= n >>> 15;
        n *= 0x165667b1;
        n ^= n >>> 13;
        return n & 0x7fffffff;
    }

    public static int nextRandom() {
        // The unsigned shift drops the sign bit, giving 0 to Integer.MAX_VALUE.
        return random.nextInt() >>> 1;
    }

    // ---------------------------------------------------------------- drawing

    public static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Fills the screen from gradientStops: pair i covers from pair i-1's y down to its own y with
     * its colour. A row shared by bands mixes their colours by how much of it each covers.
     */
    public static void drawGradient() {
        int y = 0;
        int end = 204 << 16;
        int red = 0;
        int green = 0;
        int blue = 0;
        // Stops below row 204 are cut at the bottom, and rows past the last stop are left as they
        // were.
        for (int i = 1; i < gradientCount && y < end; i++) {
            int bandEnd = Math.min(gradientStops[i * 2], end);
            int color = gradientStops[i * 2 + 1];
            while (y < bandEnd) {
                int row = y >> 16;
                int rowEnd = row + 1 << 16;
                // A band that starts on a row boundary fills all its whole rows with one fillRect.
                if ((y & 0xffff) == 0 && bandEnd >= rowEnd) {
                    int rows = (bandEnd >> 16) - row;
                    graphics.setColor(color);
                    graphics.fillRect(0, row, 176, rows);
                    // + binds before <<, so y moves to the start of the first row the band covers
                    // only in part.
                    y = row + rows << 16;
                    continue;
                }
                // Weights in 1/256 of a row.
                int share = (Math.min(bandEnd, rowEnd) - y) >> 8;
                // A band ending a quarter of the way into a row adds 64 times its colour, and the
                // next band adds the other 192.
                red += (color >> 16 & 0xff) * share;
                green += (color >> 8 & 0xff) * share;
                blue += (color & 0xff) * share;
                y = Math.min(bandEnd, rowEnd);
                if (y == rowEnd) {
                    // A row's shares add up to at most 256, so >> 8 gives the weighted mean. The
                    // sums then restart for the next row.
                    graphics.setColor(red >> 8, green >> 8, blue >> 8);
                    graphics.drawLine(0, row, 175, row);
                    red = 0;
                    green = 0;
                    blue = 0;
                }
            }
        }
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void fillQuadrilateral(int backY, int backLeftX, int backRightX, int frontY, int frontLeftX, int frontRightX) {
        // Two triangles split along the back-left to front-right diagonal; backY and frontY are
        // the rows of the two edges.
        fillTriangle(backLeftX, backY, backRightX, backY, frontRightX, frontY);
        fillTriangle(backLeftX, backY, frontRightX, frontY, frontLeftX, frontY);
    }

    /**
     * The ground rectangle from (x, z) to (x + length, z + width), projected and filled.
     */
    public static void drawGroundStrip(int x, int z, int length, int width, int color) {
        // projectPoint leaves its result in GameScreen.screenX and screenY, so each corner is
        // copied before the next call. The last corner is read in place.
        GameScreen.projectPoint(x, 0, z);
        int backLeftX = GameScreen.screenX;
        int backLeftY = GameScreen.screenY;
        GameScreen.projectPoint(x + length, 0, z);
        int backRightX = GameScreen.screenX;
        int backRightY = GameScreen.screenY;
        GameScreen.projectPoint(x + length, 0, z + width);
        int frontRightX = GameScreen.screenX;
        int frontRightY = GameScreen.screenY;
        GameScreen.projectPoint(x, 0, z + width);
        graphics.setColor(color);
        fillTriangle(backLeftX, backLeftY, backRightX, backRightY, frontRightX, frontRightY);
        fillTriangle(backLeftX, backLeftY, frontRightX, frontRightY, GameScreen.screenX, GameScreen.screenY);
    }

    // Font 0 measures; the others draw, each in its own colour.
    private static Font font(int id) {
        // Ids 22, 24 and 8213 are bold medium and 21 is plain medium; every other id, 0 included,
        // is bold large.
        switch (id) {
            case 21:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            case 22:
            case 24:
            case 8213:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            default:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
    }

    private static int fontColor(int id) {
        // Colour is chosen separately from the face: 22 and 23 are dark blue, 8213 dark red, 8214
        // red, and the rest black.
        switch (id) {
            case 22:
            case 23:
                return 0x10207a;
            case 8213:
                return 0x801010;
            case 8214:
                return 0xd01010;
            default:
                return 0;
        }
    }

    public static void drawText(int font, String text, int x, int y, int anchor) {
        graphics.setFont(font(font));
        graphics.setColor(fontColor(font));
        graphics.drawString(text, x, y, anchor);
    }

    public static int textWidth(int font, String text) {
        return font(font).stringWidth(text);
    }

    /**
     * Puts value in place of placeholder n, written %n, of text.
     */
    public static String insertText(String text, String value, int n) {
        // Only the first match is replaced, and %1 also matches the start of %10.
        // insertText("Player %1", "2", 1) gives "Player 2"; without the mark the text comes back
        // unchanged.
        String mark = "%" + n;
        int at = text.indexOf(mark);
        if (at < 0) {
            return text;
        }
        return text.substring(0, at) + value + text.substring(at + mark.length());
    }

    /**
     * Hundredths of a second (flag 4) or of a metre (flag 8), written with two decimals.
     */
    public static String formatValue(int value, int flags) {
        // flags does not change the output: 1234 gives "12.34", 5 gives "0.05" and -7 gives
        // "-0.07".
        StringBuffer text = new StringBuffer();
        if (value < 0) {
            text.append('-');
            value = -value;
        }
        text.append(value / 100).append('.');
        if (value % 100 < 10) {
            text.append('0');
        }
        return text.append(value % 100).toString();
    }

    public static String formatResult(int value, int flags, boolean withUnit) {
        // -1 marks "no result" and shows texts[33].
        if (value == -1) {
            return texts[33];
        }
        String text = formatValue(value, flags);
        if (withUnit) {
            // texts[12] is the unit for flag 4, and texts[13] for anything else.
            text = text + " " + texts[(flags & 4) != 0 ? 12 : 13];
        }
        return text;
    }

    public static void setTitle(int icon, String text) {
        titleIcon = icon;
        title = text;
    }

    public static void setSoftKeys(int left, int right) {
        leftSoftText = left;
        rightSoftText = right;
    }

    public static int softKeyHeight(int font) {
        return font(font).getHeight() + 2;
    }

    /**
     * With clear the screen is filled, with titled the title bar shows title, and with framed a
     * border is drawn around the screen.
     */
    public static void drawScreenFrame(int icon, String text, boolean clear, boolean titled, boolean framed) {
        if (clear) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 204);
        }
        if (titled) {
            setTitle(icon, text);
        }
        if (framed) {
            graphics.setColor(0x10207a);
            graphics.drawRect(0, 0, 175, 203);
        }
    }

    public static void drawPanel(int x, int y, int width, int height) {
        graphics.setColor(0xf4f4ff);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x10207a);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Message box centred on x from y down, kept above the soft keys. icon is a sprite drawn
     * before the texts, -1 none; when n is not negative, placeholder n of text2 shows the score.
     */
    public static void drawMessage(int x, int y, int icon, String text1, String text2, int n) {
        if (text2 != null && n >= 0) {
            text2 = insertText(text2, String.valueOf(score), n);
        }
        // Width is measured with font 0, plus a 4 pixel gap after the icon and 6 pixels on each
        // side.
        int iconWidth = icon >= 0 ? spriteWidth(icon, 0) + 4 : 0;
        int width = textWidth(0, text1);
        if (text2 != null) {
            width = max(width, textWidth(0, text2));
        }
        width += iconWidth + 12;
        int lineHeight = font(21).getHeight() + 2;
        // One or two lines, with 5 pixels above and below.
        int height = (text2 != null ? 2 : 1) * lineHeight + 10;
        // Kept 4 pixels below the 30 pixel title bar and above the soft keys.
        y = clamp(y, 34, 204 - softKeyHeight(0) - height);
        int left = x - width / 2;
        drawPanel(left, y, width, height);
        if (icon >= 0) {
            drawSprite(icon, left + 6, y + 5 + lineHeight / 2, 6, 0);
        }
        drawText(22, text1, left + 6 + iconWidth, y + 5, 20);
        if (text2 != null) {
            drawText(21, text2, left + 6 + iconWidth, y + 5 + lineHeight, 20);
        }
    }

    public static void drawScrollArrows(boolean up, boolean down) {
        graphics.setColor(0x10207a);
        if (up) {
            // The up arrow sits just below the title bar and the down arrow just above the soft
            // keys, both at the right edge.
            fillTriangle(166, 42, 174, 42, 170, 36);
        }
        if (down) {
            int bottom = 202 - softKeyHeight(0);
            fillTriangle(166, bottom - 6, 174, bottom - 6, 170, bottom);
        }
    }

    /**
     * Arrow left of an option at (x, y); with blink set it blinks.
     */
    public static void drawCursor(boolean on, int x, int y, boolean blink) {
        if (on && (!blink || blinkOn)) {
            graphics.setColor(0xd01010);
            // Points right, ends 10 pixels left of x, and is centred 9 pixels below y.
            fillTriangle(x - 18, y + 2, x - 18, y + 16, x - 10, y + 9);
        }
    }

    // ---------------------------------------------------------------- sprites (placeholders)

    public static short spriteSize(int id) {
        // The hurdle reports 24 in either frame; other sprites report their width.
        return (short) (id == 16384 ? 24 : spriteWidth(id, 0));
    }

    private static int spriteWidth(int id, int frame) {
        // Ids 10 to 33 are 16 x 11 boxes coloured by the palette in turn, so id 18 repeats the
        // colour of id 10.
        if (id >= 10 && id < 34) {
            return 16;
        }
        switch (id) {
            case 0:
            case 3:
                return 23;
            case 1:
            case 2:
            case 4:
            case 5:
                return 8;
            case 34:
            case 35:
                return 45;
            case 41:
                return 5;
            case 44:
            case 45:
                return 18;
            case 46:
            case 47:
            case 48:
                // Ids 46, 47 and 48 are 22, 19 and 16 wide.
                return 22 - (id - 46) * 3;
            case 49:
                return 14;
            case 50:
            case 51:
                return 4;
            case 52:
            case 53:
            case 54:
                return 6;
            case 57:
            case 58:
                return 8;
            case 59:
                return 42;
            case 60:
                return 20;
            case 61:
            case 62:
                return 7;
            case 63:
            case 64:
            case 65:
            case 66:
                // Ids 63 to 66 are 10, 12, 14 and 16 wide.
                return 10 + (id - 63) * 2;
            case 16384:
                // Frame 0 stands upright, 3 wide and 24 tall; any other frame lies flat, 24 wide
                // and 3 tall.
                return frame == 0 ? 3 : 24;
            case 16385:
                return 14;
            default:
                return 16;
        }
    }

    private static int spriteHeight(int id, int frame) {
        if (id >= 10 && id < 34) {
            return 11;
        }
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 20;
            case 34:
            case 35:
                return 17;
            case 50:
            case 51:
                return 6;
            case 57:
            case 58:
                return 14;
            case 59:
            case 60:
                return 7;
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                return 4;
            case 16384:
                return frame == 0 ? 24 : 3;
            case 16385:
                return 44;
            default:
                // Unlisted heights equal the width, so those boxes are square.
                return spriteWidth(id, frame);
        }
    }

    private static int spriteColor(int id, int frame) {
        if (id >= 10 && id < 34) {
            return palette[(id - 10) % palette.length];
        }
        switch (id) {
            case 0:
            case 2:
            case 1:
                return 0xe8e8e8;
            case 3:
            case 4:
            case 5:
                return 0xffe080;
            case 34:
                return 0xb8c8e0;
            case 35:
                return 0xf0d890;
            case 41:
                return (frame & 1) == 0 ? 0xff2020 : 0xffffff;
            // The key prompts: blue for run key 0, orange for run key 1.
            case 42:
                return 0x3070ff;
            case 43:
                return 0xff7030;
            case 44:
            case 51:
            case 54:
                return 0xe02020;
            case 45:
                return 0xff9090;
            case 46:
            case 47:
            case 48:
                return 0xffe020;
            case 49:
            case 63:
            case 64:
            case 65:
            case 66:
                return 0x404040;
            case 59:
                return 0x2050a0;
            case 61:
            case 62:
                return 0x806040;
            case 16385:
                // Each frame brightens the box by 0x10 per channel; frame 1 is 0x404040.
                return 0x303030 + frame * 0x101010;
            default:
                return 0xf0f0f0;
        }
    }

    /**
     * A box of the sprite's size and colour placed by a MIDP anchor.
     */
    public static void drawSprite(int id, int x, int y, int anchor, int frame) {
        int width = spriteWidth(id, frame);
        int height = spriteHeight(id, frame);
        // HCENTER wins over RIGHT and VCENTER over BOTTOM. LEFT, TOP and BASELINE leave the point
        // as the top-left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        graphics.setColor(spriteColor(id, frame));
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Scaled sprites stand on (x, y); scale 1024 is the sprite's own size. The hurdle's upright
     * frame ends at x, and the knocked one lies from x on.
     */
    public static void drawSpriteScaled(int id, int frame, int x, int y, int scale, int flags) {
        // Scale 512 halves the box; flags is not read.
        int width = spriteWidth(id, frame) * scale >> 10;
        int height = spriteHeight(id, frame) * scale >> 10;
        int left = id == 16384 ? (frame == 0 ? x - width : x) : x - width / 2;
        graphics.setColor(spriteColor(id, frame));
        // At least one pixel each way, so a far sprite never vanishes.
        graphics.fillRect(left, y - height, max(width, 1), max(height, 1));
    }

    /**
     * Without art a blend shows fromFrame for the first half and toFrame for the second.
     */
    public static void drawBlendedSprite(int id, int fromFrame, int toFrame, int blend, int x, int y, int scale, int flags) {
        drawSpriteScaled(id, blend < 32768 ? fromFrame : toFrame, x, y, scale, flags);
    }

    // ---------------------------------------------------------------- athletes (placeholder figure)

    public static void drawAthlete(int figure, int skin, int outfit, short[] anim, int time, int frameTime, int x, int y, boolean loop) {
        drawAthleteMode(figure, skin, outfit, anim, time, frameTime, x, y, loop ? 0 : -1);
    }

    /**
     * Mode -1 plays the animation once and 0 loops it. While vaulterVisible is set the held pole
     * is drawn too, through GameScreen.drawAimedPole.
     */
    public static void drawAthleteMode(int figure, int skin, int outfit, short[] anim, int time, int frameTime, int x, int y, int mode) {
        // A frameTime of 0 or less holds the first frame. With 8 frames, frameTime 100 and time
        // 950, the index is 9: frame 1 when looping, or the last frame, 7, when played once.
        int index = frameTime > 0 ? time / frameTime : 0;
        // Only mode 0 loops, and every other mode plays once. Looping also wraps negative times.
        if (mode == 0) {
            index %= anim.length;
            if (index < 0) {
                index += anim.length;
            }
        } else {
            // Played once, the last frame is held, and a negative time shows the first frame.
            index = clamp(index, 0, anim.length - 1);
        }
        int frame = anim[index];
        drawFigure(skin, outfit, x, y, frame, false);
        if (vaulterVisible) {
            // The pole is held at the hands, pointing forward and up; it bobs with the stride.
            GameScreen.drawAimedPole(x + 4, y - 34, 84 + (frame & 1) * 4);
        }
    }

    public static void drawAthletePose(int figure, int skin, int outfit, int time, int x, int y) {
        // The pose moves to a new frame every 240 time units, and the arms rise on odd frames.
        drawFigure(skin, outfit, x, y, time / 240, true);
    }

    /**
     * Legs and head in the skin colour, the body in the outfit colour, standing on (x, y). The
     * legs swing with the frame; a pose raises the arms.
     */
    private static void drawFigure(int skin, int outfit, int x, int y, int frame, boolean pose) {
        // stride runs from -2 to 1 and moves the legs in opposite directions; the figure reaches
        // 56 pixels above y.
        int stride = (frame & 3) - 2;
        // skin and outfit must not be negative, because the modulo keeps their sign.
        graphics.setColor(skinColors[skin % skinColors.length]);
        graphics.fillRect(x - 5 + stride, y - 24, 4, 24);
        graphics.fillRect(x + 1 - stride, y - 24, 4, 24);
        graphics.fillRect(x - 4, y - 56, 8, 8);
        if (pose) {
            int lift = (frame & 1) * 4;
            graphics.fillRect(x - 10, y - 62 + lift, 3, 16);
            graphics.fillRect(x + 7, y - 62 + lift, 3, 16);
        }
        graphics.setColor(palette[outfit % palette.length]);
        graphics.fillRect(x - 6, y - 46, 12, 22);
    }

    // ---------------------------------------------------------------- resources and athletes

    private static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            // A missing resource or a failed read ends in the catch with no lines kept, since
            // lines are split only after the whole resource has been read.
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            int end;
            // Only lines ended by '\n' are kept, so the last line needs one; a '\r' before it
            // stays in the line.
            while ((end = text.indexOf('\n', start)) >= 0) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Texts, one a line, and the CPU athletes: name, flag, skin, outfit, colour, then 19 skills.
     */
    private static void loadResources() {
        texts = readLines("/texts.txt");
        String[] rows = readLines("/athletes.txt");
        cpuAthletes = new Athlete[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Athlete athlete = new Athlete();
            // Each row is a name and then 23 integers separated by commas; a malformed number
            // throws NumberFormatException from here.
            int[] values = new int[24];
            int start = rows[i].indexOf(',');
            athlete.name = rows[i].substring(0, start);
            for (int v = 0; v < 23; v++) {
                int end = rows[i].indexOf(',', start + 1);
                // The last value runs to the end of the row, and trim allows spaces around
                // numbers.
                values[v] = Integer.parseInt(rows[i].substring(start + 1, end < 0 ? rows[i].length() : end).trim());
                start = end;
            }
            athlete.flag = values[0];
            athlete.skin = values[1];
            athlete.outfit = values[2];
            athlete.colorIndex = values[3];
            athlete.skills = new int[19];
            // Values 4 to 22 are the skills.
            System.arraycopy(values, 4, athlete.skills, 0, 19);
            cpuAthletes[i] = athlete;
        }
    }

    // Players first, then the CPU athletes in the data's order.
    private static void createAthletes() {
        // playerCount + cpuCount must not exceed 6, the size of athletes, and cpuCount must not
        // exceed the rows of the data.
        for (int i = 0; i < playerCount; i++) {
            Athlete player = new Athlete();
            // The name is texts[10] with %1 as the player number, counting from 1. Flag, skin,
            // outfit and colour equal the player's index.
            player.name = insertText(texts[10], String.valueOf(i + 1), 1);
            player.flag = i;
            player.skin = i;
            player.outfit = i;
            player.colorIndex = i;
            athletes[i] = player;
        }
        for (int i = 0; i < cpuCount; i++) {
            // The loaded objects themselves are placed, not copies, so changing an entrant changes
            // cpuAthletes too. The first cpuCount rows always play.
            athletes[playerCount + i] = cpuAthletes[i];
        }
        // Slots from entrantCount on keep whatever was there before.
        entrantCount = playerCount + cpuCount;
    }

    // ---------------------------------------------------------------- the game around the event

    /**
     * Starts a game: a single event, the championship or the challenge. The saved event is
     * forgotten.
     */
    private static void newGame(int mode, int stages, int event) {
        // Any running event is released before the counters are reset.
        closeEvent();
        gameMode = mode;
        stageCount = stages;
        stage = 0;
        eventIndex = event;
        currentEventSlot = event;
        score = 0;
        previousScore = 0;
        winCount = 0;
        characterId = 0;
        progress = 0;
        // The saved event is deleted before the new one opens, so Continue cannot resume the old
        // game.
        deleteRecord("e");
        openEvent();
    }

    private static void openEvent() {
        createAthletes();
        // Record "p" is written before the event starts, so it matches the athletes just made.
        saveProgress();
        GameScreen.initialize();
        // Set only after initialize, so closeEvent releases only an initialized event.
        eventOpen = true;
        GameScreen.resetRace();
        screen = EVENT;
    }

    /**
     * After the last screen of an event: the next stage, or the end of the game.
     */
    public static void finishEvent() {
        closeEvent();
        deleteRecord("e");
        // One bit per event index; finishing event 2 sets 4.
        progress |= 1 << eventIndex;
        stage++;
        // In the challenge (mode 2) the game never ends here: stage keeps counting, the events
        // cycle 0, 1, 2, 3, 0, and stageCount is ignored.
        if (gameMode == 2) {
            winCount++;
            eventIndex = stage & 3;
        } else if (stage < stageCount) {
            eventIndex = stage;
        } else {
            // The final counters are saved here because no openEvent follows.
            saveProgress();
            showMainMenu();
            return;
        }
        currentEventSlot = eventIndex;
        openEvent();
    }

    /**
     * The event is over: its saved record is forgotten, and tick releases it once GameScreen,
     * which may still step it, is done.
     */
    public static void leaveEvent() {
        deleteRecord("e");
        // paint draws nothing while screen is NONE.
        screen = NONE;
    }

    private static void continueGame() {
        closeEvent();
        // The saved counters are restored before the athletes are made, so the same entrants
        // return; loadState takes the place of resetRace.
        loadProgress();
        createAthletes();
        GameScreen.initialize();
        eventOpen = true;
        GameScreen.loadState();
        screen = EVENT;
    }

    // Nothing may draw the event between beginReload and endReload.
    public static void beginReload() {
        reloading = true;
    }

    public static void reloadResources() {
        loadResources();
        createAthletes();
    }

    public static void endReload() {
        reloading = false;
    }

    public static void updateUnlocks() {
        unlockFlag = false;
        // Slots 0 to 2 are not checked.
        for (int i = 3; i < unlocked.length; i++) {
            if (unlocked[i] != 0) {
                unlockFlag = true;
            }
        }
    }

    // ---------------------------------------------------------------- records

    /**
     * Fills recordData (value of rank r at r, extra at 10 + r, info at 20 + r) and recordNames
     * from table. A table never saved starts from GameScreen's marks, with no holder.
     */
    public static void loadRecords(int table) {
        // Each rank is stored as the value, extra and info ints, followed by the name in UTF.
        byte[] data = readRecord("r" + table);
        try {
            if (data != null) {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int r = 0; r < 10; r++) {
                    recordData[r] = dataIn.readInt();
                    recordData[10 + r] = dataIn.readInt();
                    recordData[20 + r] = dataIn.readInt();
                    recordNames[r] = dataIn.readUTF();
                }
                // The finally block still runs before this return.
                return;
            }
        } catch (Exception e) {
            // A damaged table starts afresh below.
        } finally {
            byteIn = null;
            dataIn = null;
        }
        // The defaults overwrite all ten ranks, so a partly read table is not kept. Tables 0 to 3
        // are sprint, long jump, hurdles and vault; any other table starts at 0.
        for (int r = 0; r < 10; r++) {
            switch (table) {
                case 0:
                    recordData[r] = GameScreen.sprintScoreForRank(r);
                    break;
                case 1:
                    recordData[r] = GameScreen.longJumpScoreForRank(r);
                    break;
                case 2:
                    recordData[r] = GameScreen.hurdlesScoreForRank(r);
                    break;
                case 3:
                    recordData[r] = GameScreen.vaultScoreForRank(r);
                    break;
                default:
                    recordData[r] = 0;
                    break;
            }
            recordData[10 + r] = 0;
            recordData[20 + r] = 0;
            recordNames[r] = "";
        }
    }

    /**
     * The rank a higher-is-better value would take in table, after the entries it equals; -1 if
     * it enters none.
     */
    public static int checkRecord(int table, int value) {
        // Leaves the table loaded in recordData and recordNames, which submitScore relies on.
        loadRecords(table);
        for (int r = 0; r < 10; r++) {
            if (value > recordData[r]) {
                return r;
            }
        }
        return -1;
    }

    /**
     * Puts the entry in its rank and saves the table. detail is never given.
     */
    public static void submitScore(int table, String name, int value, int info, int extra, Object detail) {
        int rank = checkRecord(table, value);
        if (rank < 0) {
            return;
        }
        // Shifts ranks rank to 8 down by one, dropping the entry at rank 9. 9 + r and 19 + r are
        // rank r - 1 in the extra and info rows.
        for (int r = 9; r > rank; r--) {
            recordData[r] = recordData[r - 1];
            recordData[10 + r] = recordData[9 + r];
            recordData[20 + r] = recordData[19 + r];
            recordNames[r] = recordNames[r - 1];
        }
        recordData[rank] = value;
        recordData[10 + rank] = extra;
        // info goes to the 20 row and extra to the 10 row, the reverse of the argument order.
        recordData[20 + rank] = info;
        recordNames[rank] = name;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int r = 0; r < 10; r++) {
                dataOut.writeInt(recordData[r]);
                dataOut.writeInt(recordData[10 + r]);
                dataOut.writeInt(recordData[20 + r]);
                dataOut.writeUTF(recordNames[r]);
            }
            // If writing fails, the entry stays only in memory until the next loadRecords.
            writeRecord("r" + table, byteOut.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        byteOut = null;
        dataOut = null;
    }

    // ---------------------------------------------------------------- storage

    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Each store keeps one record, ID 1. A missing store or any failure gives null, and
            // finally closes the store even after the return.
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                // The first record of a fresh store gets ID 1, which later writes replace;
                // failures are only printed.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // Nothing was saved under that name.
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                // Every open must be matched by a close, because RecordStore counts opens.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Already closed.
        }
    }

    /**
     * Record "p": the unlocks, the counters and what reopens the running game.
     */
    public static void saveProgress() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // 13 unlock bytes, then the 13 ints in this order. loadProgress reads the same layout,
            // so any change must be made in both.
            dataOut.write(unlocked);
            int[] values = {completedCount, progress, gameMode, stageCount, stage, eventIndex, currentEventSlot, playerCount, cpuCount, score,
                    previousScore, winCount, characterId};
            for (int i = 0; i < values.length; i++) {
                dataOut.writeInt(values[i]);
            }
            writeRecord("p", byteOut.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        byteOut = null;
        dataOut = null;
    }

    private static void loadProgress() {
        byte[] data = readRecord("p");
        // Without a record the current values stay, and updateUnlocks is not run.
        if (data == null) {
            return;
        }
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            // A short or damaged record leaves the fields not yet read as they were.
            dataIn.readFully(unlocked);
            completedCount = dataIn.readInt();
            progress = dataIn.readInt();
            gameMode = dataIn.readInt();
            stageCount = dataIn.readInt();
            stage = dataIn.readInt();
            eventIndex = dataIn.readInt();
            currentEventSlot = dataIn.readInt();
            playerCount = dataIn.readInt();
            cpuCount = dataIn.readInt();
            score = dataIn.readInt();
            previousScore = dataIn.readInt();
            winCount = dataIn.readInt();
            characterId = dataIn.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byteIn = null;
        dataIn = null;
        updateUnlocks();
    }

    // ---------------------------------------------------------------- main menu

    public static void showMainMenu() {
        screen = MENU;
        menuLevel = 0;
        menuSelection = 0;
        // Continue is offered only while record "e" exists, and this is checked every time the
        // menu opens.
        canContinue = readRecord("e") != null;
    }

    // Main list items: 0 Continue, 1 single event, 2 championship, 3 challenge, 4 players, 5
    // opponents, 6 exit. Continue is only listed with a saved event.
    private static int menuItem(int row) {
        // Without Continue every row maps to the next item, so row 0 is the single event.
        return canContinue ? row : row + 1;
    }

    private static int menuRows() {
        return menuLevel == 1 ? 4 : canContinue ? 7 : 6;
    }

    private static String menuText(int row) {
        if (menuLevel == 1) {
            return texts[79 + row];
        }
        switch (menuItem(row)) {
            case 0:
                return texts[1];
            case 1:
                return texts[2];
            case 2:
                return texts[4];
            case 3:
                return texts[5];
            case 4:
                return insertText(texts[6], String.valueOf(playerCount), 1);
            case 5:
                return insertText(texts[7], String.valueOf(cpuCount), 1);
            default:
                return texts[8];
        }
    }

    private static void drawMenu() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 204);
        setTitle(-1, menuLevel == 1 ? texts[2] : texts[0]);
        // texts[3] is always on the left; texts[9] is on the right only in the event list.
        setSoftKeys(3, menuLevel == 1 ? 9 : -1);
        for (int row = 0; row < menuRows(); row++) {
            // Rows are 20 pixels apart from y 38, so the seventh sits at 158; the selected text
            // moves left to 26.
            int y = 38 + row * 20;
            drawCursor(row == menuSelection, 30, y - 2, false);
            drawText(8213, menuText(row), row == menuSelection ? 26 : 35, y, 20);
            // An unlocked event is marked.
            if (menuLevel == 1 && unlocked[3 + gameType * 5 + row] != 0) {
                drawSprite(44, 160, y + 8, 3, 0);
            }
        }
    }

    private static void menuKey(int key) {
        int rows = menuRows();
        // keyTable entries 0-1 move up, 2-3 move down, 4-5 step by -1, 6-7 step by +1, and 8-10
        // are fire.
        if (isKey(key, 0x20000)) {
            // Adding rows keeps the modulo non-negative, so moving up from the top reaches the
            // bottom.
            menuSelection = (menuSelection + rows - 1) % rows;
            return;
        }
        if (isKey(key, 0x20002)) {
            menuSelection = (menuSelection + 1) % rows;
            return;
        }
        if (menuLevel == 1) {
            if (key == rightSoftKey) {
                menuLevel = 0;
                // Returns to the single-event row: row 1 with Continue listed, row 0 without.
                menuSelection = menuItem(0) == 0 ? 1 : 0;
            } else if (isKey(key, 0x30008)) {
                // A single event: mode 0, one stage, the chosen event.
                newGame(0, 1, menuSelection);
            }
            return;
        }
        int item = menuItem(menuSelection);
        boolean fire = isKey(key, 0x30008);
        // Fire also counts as a step of +1 on the two count rows.
        int step = fire || isKey(key, 0x20006) ? 1 : isKey(key, 0x20004) ? -1 : 0;
        // At most six entrants; the counts wrap around.
        if (item == 4 && step != 0) {
            // 6 + 1 gives 1 and 1 - 1 gives 6; cpuCount is then cut so the total stays at most 6.
            playerCount = (playerCount + 5 + step) % 6 + 1;
            cpuCount = Math.min(cpuCount, 6 - playerCount);
        } else if (item == 5 && step != 0) {
            // Cycles 0 to 6 - playerCount. With one player, 5 + 1 gives 0 and 0 - 1 gives 5; with
            // six players it stays 0.
            cpuCount = (cpuCount + step + 7 - playerCount) % (7 - playerCount);
        } else if (fire) {
            switch (item) {
                case 0:
                    continueGame();
                    break;
                case 1:
                    menuLevel = 1;
                    menuSelection = 0;
                    break;
                case 2:
                    // Championship: mode 0, four stages, starting from event 0.
                    newGame(0, 4, 0);
                    break;
                case 3:
                    // The challenge is one player against at least one CPU athlete.
                    playerCount = 1;
                    cpuCount = max(cpuCount, 1);
                    newGame(2, 4, 0);
                    break;
                default:
                    GameCanvas.midlet.quit();
                    break;
            }
        }
    }
}
