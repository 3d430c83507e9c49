import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the game loop on gameThread: one tick of 32 ms while not paused,
 * then a repaint. Keys are queued on the event thread and handed to the game on the game thread,
 * and ticks, keys and painting hold the same lock, so they never run at once.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Thread gameThread;
    public static boolean paused;
    public static MainMidlet midlet;
    private static boolean running;
    private static final Object lock = new Object();
    // Queued game key codes; releases are kept negated as ~code.
    private static final int[] keyQueue = new int[32];
    private static int keyCount;

    public GameCanvas(MainMidlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        // Game key codes are MIDP key codes + 30. The soft keys are -6 and -7 on the host.
        int up = getKeyCode(UP) + 30;
        int down = getKeyCode(DOWN) + 30;
        int left = getKeyCode(LEFT) + 30;
        int right = getKeyCode(RIGHT) + 30;
        int fire = getKeyCode(FIRE) + 30;
        Game.keyTable = new int[] {KEY_NUM2 + 30, up, KEY_NUM8 + 30, down, KEY_NUM4 + 30, left, KEY_NUM6 + 30, right,
                KEY_NUM5 + 30, fire, -6 + 30, KEY_NUM5 + 30, fire};
        Game.rightSoftKey = -7 + 30;
        Game.start();
        running = true;
        // The thread is only created here and not started.
        gameThread = new Thread(this);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                step();
                repaint();
            }
            // A tick that ran 12 ms sleeps 20 ms, keeping ticks 32 ms apart. A tick over 31 ms
            // still sleeps 1 ms, so the wait is never zero or negative, which Thread.sleep would
            // reject.
            long wait = 32 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good, because running stays true but run returns.
                return;
            }
        }
    }

    /**
     * One tick: the queued keys first, then the game.
     */
    public static void step() {
        synchronized (lock) {
            for (int i = 0; i < keyCount; i++) {
                int key = keyQueue[i];
                if (key >= 0) {
                    Game.onKey(key);
                } else {
                    Game.onKeyReleased(~key);
                }
            }
            keyCount = 0;
            // After release the queue is still drained, but the game is not ticked again.
            if (running) {
                Game.tick();
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            Game.graphics = g;
            Game.paint();
        }
    }

    private static void queue(int key) {
        synchronized (lock) {
            // A full queue of 32 drops further keys until the next step empties it.
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = key;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        queue(keyCode + 30);
    }

    protected void keyReleased(int keyCode) {
        // Stored as ~(code + 30), so a release is always negative for any key code of -30 or more,
        // even a code that becomes 0. Key 5 becomes 35 when pressed and -36 when released.
        queue(~(keyCode + 30));
    }

    // The host also calls this when startApp sets the canvas current once more, while it stays
    // shown; only a canvas really hidden pauses (pauseApp sets paused itself).
    protected void hideNotify() {
        if (!isShown()) {
            paused = true;
        }
    }

    /**
     * Ends the loop and lets go of the game's resources.
     */
    public static void release() {
        synchronized (lock) {
            running = false;
            // Pending keys are dropped so that none reach the game after its release.
            keyCount = 0;
            Game.release();
        }
    }
}
