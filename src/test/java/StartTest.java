/*
 * Drives the game through Play's simulated key presses and checks the state of Game and
 * GameScreen. One test follows the menus into a single 100 m event; the other steps the player and
 * opponent counts on the main menu and checks they never total more than six.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StartTest {

    @Test
    public void opensOnTheMainMenuAndASingle100mOnItsRecordScreen() throws Exception {
        Play.start();
        assertEquals(Game.MENU, Game.screen);
        assertEquals(0, Game.menuLevel);
        Play.choose(0);
        assertEquals(1, Game.menuLevel);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(Game.EVENT, Game.screen);
        assertEquals(0, Game.eventIndex);
        assertEquals(1, Game.stageCount);
        assertEquals(1, GameScreen.state);
        // The record screen shows the 100 m table's best mark.
        assertEquals(974, GameScreen.recordMark);
    }

    @Test
    public void theMainMenuSetsPlayersAndOpponentsToAtMostSixEntrants() throws Exception {
        Play.start();
        Play.menu();
        Game.playerCount = 1;
        Game.cpuCount = 5;
        // Steps down until the selection reaches the row that changes the player count.
        while (Game.menuSelection != Play.row(4)) {
            Play.press(Play.DOWN);
        }
        Play.press(Canvas.KEY_NUM6);
        assertEquals(2, Game.playerCount);
        assertEquals(4, Game.cpuCount);
        // Two presses take players from 2 through 1 to 6, so the count wraps, and opponents drop
        // to 0 to keep six.
        Play.press(Canvas.KEY_NUM4);
        Play.press(Canvas.KEY_NUM4);
        assertEquals(6, Game.playerCount);
        assertEquals(0, Game.cpuCount);
        Play.press(Play.DOWN);
        // With six entrants already, raising opponents leaves them at 0.
        Play.press(Canvas.KEY_NUM6);
        assertEquals(0, Game.cpuCount);
        Play.press(Play.UP);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(1, Game.playerCount);
        Play.press(Play.DOWN);
        // From 0, lowering opponents wraps to 5, the most that fit beside one player.
        Play.press(Canvas.KEY_NUM4);
        assertEquals(5, Game.cpuCount);
    }
}
