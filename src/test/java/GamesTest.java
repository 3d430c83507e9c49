/*
 * Plays a championship and a challenge from the main menu with Play.playTo and checks the event
 * order, the challenge's points, the win bonus and the record table left at the end. Each test
 * starts on the main menu with one player and two CPU athletes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class GamesTest {

    @Before
    public void start() throws Exception {
        Play.start();
        Play.menu();
        Game.playerCount = 1;
        Game.cpuCount = 2;
    }

    @Test
    public void theChampionshipPlaysTheFourEventsInTurnAndEndsInTheMainMenu() {
        // Play.row allows for the Continue row that appears while an event is saved.
        Play.choose(Play.row(2));
        assertEquals(0, Game.gameMode);
        assertEquals(4, Game.stageCount);
        for (int event = 0; event < 4; event++) {
            assertEquals(Game.EVENT, Game.screen);
            assertEquals(event, Game.eventIndex);
            // State 21 is reached after an event; one more fire moves on to the next event.
            Play.playTo(21);
            Play.next(1);
        }
        assertEquals(15, Game.progress);
        assertEquals(Game.MENU, Game.screen);
        assertEquals(null, Game.readRecord("e"));
    }

    @Test
    public void theChallengeScoresWinsWithABonusAndEndsOnALossInTable5() {
        Play.choose(Play.row(3));
        assertEquals(2, Game.gameMode);
        assertEquals(0, Game.score);
        Play.playTo(21);
        int points = GameScreen.getScore(0, GameScreen.getResult(0, 3));
        assertEquals(0, GameScreen.ranking[0]);
        // The challenge score is the player's getScore for the result in slot 3.
        assertEquals(points, Game.score);
        Play.next(1);
        assertEquals(1, Game.eventIndex);
        assertEquals(1, Game.winCount);

        // A fourth win in a row earns the bonus.
        Game.winCount = 3;
        Play.playTo(21);
        int total = points + GameScreen.getScore(1, GameScreen.getResult(0, 3));
        // The bonus is expected in the score once state 22 is reached.
        Play.next(22);
        assertEquals(total + 1000, Game.score);
        Play.next(1);
        assertEquals(2, Game.eventIndex);
        assertEquals(4, Game.winCount);

        // The hurdles are lost: the player never starts.
        Play.next(11);
        while (GameScreen.state == 11) {
            Play.ticks(1);
        }
        Play.next(21);
        assertTrue(GameScreen.ranking[0] != 0);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(Game.MENU, Game.screen);
        // Table 5 holds the challenge entry with its score, the player's name and a set 0x10000
        // bit.
        Game.loadRecords(5);
        assertEquals(total + 1000, Game.recordData[0]);
        assertEquals("Player 1", Game.recordNames[0]);
        assertEquals(0x10000, Game.recordData[20] & 0x10000);
    }
}
