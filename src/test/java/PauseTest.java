/*
 * Uses real sleeps against the live game loop to check that pauseApp freezes Game.clock and that
 * startApp lets it advance again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseAppStopsTheGameLoopAndStartAppLetsItGoOn() throws Exception {
        Play.start();
        // Play.start left the loop paused; startApp runs it again.
        GameCanvas.midlet.startApp();
        Thread.sleep(200);
        GameCanvas.midlet.pauseApp();
        // Lets a tick that is already running finish before the clock is read.
        Thread.sleep(100);
        int clock = Game.clock;
        Thread.sleep(200);
        assertEquals(clock, Game.clock);
        GameCanvas.midlet.startApp();
        Thread.sleep(200);
        assertTrue(Game.clock > clock);
    }
}
