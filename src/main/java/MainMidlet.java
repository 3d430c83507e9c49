/*
 * Drives the game through the MIDlet lifecycle using static Display and GameCanvas fields: the
 * constructor builds the canvas and starts its thread, startApp shows it and clears the pause
 * flag, pauseApp hides it and sets the flag, and destroyApp releases and clears both.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public static GameCanvas canvas;
    public static Display display;

    public final void startApp() {
        display.setCurrent(canvas);
        GameCanvas.paused = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.release();
        }
        canvas = null;
        if (display != null) display.setCurrent(null);
        display = null;
        // Runs after the statics are cleared, so the platform is told of the exit last.
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    public MainMidlet() {
        display = Display.getDisplay(this);

        try {
            // If construction fails the exception is only printed and canvas may stay null, which
            // the null checks in pauseApp and destroyApp allow for.
            canvas = new GameCanvas(this);
            GameCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
