import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class SaveTest {

    @Before
    public void start() throws Exception {
        Play.start();
        // Two players and one computer opponent are set before each test's event starts.
        Game.playerCount = 2;
        Game.cpuCount = 1;
    }

    @Test
    public void aLongJumpLeftInItsSecondRoundContinuesAfterARestart() {
        Play.singleEvent(1);
        Play.playTo(16);
        int firstJump = GameScreen.getResult(0, 0);
        assertTrue(firstJump > 0);
        Play.next(11);
        assertEquals(1, GameScreen.attempt);
        assertEquals(0, GameScreen.currentAthlete);
        Play.runUp(GameScreen.longJumper, 3);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(Game.MENU, Game.screen);

        // A restart of the program: the game comes back from record "p", the event from "e".
        Game.release();
        // Both values are overwritten so the checks below can only pass if they come back from the
        // saved records.
        Game.eventIndex = 0;
        Game.playerCount = 1;
        Game.start();
        Play.choose(0);
        assertEquals(Game.EVENT, Game.screen);
        assertEquals(1, Game.eventIndex);
        assertEquals(2, Game.playerCount);
        assertEquals(1, GameScreen.attempt);
        assertEquals(firstJump, GameScreen.getResult(0, 0));
        // The run cut off counts as failed, and play goes on with the next player.
        assertEquals(-1, GameScreen.getResult(0, 1));
        assertEquals(1, GameScreen.currentAthlete);
        assertEquals(10, GameScreen.state);
    }

    @Test
    public void onlyASavedRunningEventIsOfferedToContinue() {
        // An event left on its record screen has saved nothing.
        Play.singleEvent(0);
        Play.press(Play.RIGHT_SOFT);
        Game.showMainMenu();
        // With no saved event, the first main menu row opens the event list at level 1 instead of
        // continuing.
        Play.press(Canvas.KEY_NUM5);
        assertEquals(1, Game.menuLevel);

        // An event played to its end is forgotten.
        Play.choose(0);
        Game.cpuCount = 0;
        Play.playTo(20);
        Play.next(30);
        assertEquals(Game.MENU, Game.screen);
        assertEquals(null, Game.readRecord("e"));

        // Without a record, loadState starts the event afresh.
        Game.eventIndex = 2;
        GameScreen.initialize();
        GameScreen.loadState();
        assertEquals(1, GameScreen.state);
        // A fresh event holds -1 for attempts not yet made, the same mark a failed run gets.
        assertEquals(-1, GameScreen.getResult(0, 3));
        GameScreen.release();
    }

}
