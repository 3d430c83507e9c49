/*
 * Drives single events through Play's key helpers and checks the sprint, hurdles, long jump and
 * vault outcomes, the standings, the unlock, turn order and the scoring curve. Play.start pauses
 * the live loop, so only the test's own GameCanvas.step calls advance the game, one tick per step.
 * Results are read with GameScreen.getResult(athlete, slot), which reads results[athlete * 4 +
 * slot]. Slot 3 is the one the standings sort on. Times are in hundredths of a second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class EventsTest {

    /**
     * The MIDlet is started once per JVM and shared by every test, so the entrant counts are set
     * again before each one.
     */
    @Before
    public void start() throws Exception {
        Play.start();
        Game.playerCount = 1;
        Game.cpuCount = 3;
    }

    // From the record screen to the first runner's race, past ready and set.
    private static AthleteState toRace(AthleteState[] runners) {
        // Fires until state 11, then waits 157 ticks (5000 / 32 + 1), which is 5024 ms at 32 ms a
        // tick, just past five seconds.
        Play.next(11);
        Play.ticks(5000 / 32 + 1);
        return runners[GameScreen.currentAthlete];
    }

    private static int sprint(boolean lean, int gap) {
        AthleteState runner = toRace(GameScreen.sprinters);
        // Sprint phase 3 is expected once ready and set have passed.
        assertEquals(3, GameScreen.sprintPhase);
        // Play.run presses every gap + 1 ticks, so a gap of 4 gives one press every five ticks,
        // too slow to build the rhythm that tires a runner.
        Play.run(runner, lean, gap);
        return GameScreen.getResult(GameScreen.currentAthlete, 3);
    }

    @Test
    public void a100mRunEndsInATimeAndTheStandingsOrderTheTimes() {
        Play.singleEvent(0);
        int time = sprint(true, 4);
        // Between 7.00 and 10.00 seconds.
        assertTrue(time > 700 && time < 1000);
        Play.next(20);
        int[] ranking = GameScreen.ranking;
        for (int i = 1; i < Game.entrantCount; i++) {
            // Each adjacent pair must be in ascending order, because a lower time ranks higher.
            assertTrue(GameScreen.getResult(ranking[i - 1], 3) <= GameScreen.getResult(ranking[i], 3));
        }
        // The best time of the field, the lowest in a timed event.
        assertEquals(GameScreen.getResult(ranking[0], 3), GameScreen.bestResult);
    }

    @Test
    public void theLeanNearTheLineGainsTimeAndRetryRunsTheEventAgain() {
        Play.singleEvent(0);
        // Presses every tick tire the runner, so the CPU athletes win and the retry menu follows.
        int upright = sprint(false, 0);
        Play.next(30);
        Play.next(30);
        // Fire on the menu chooses the retry.
        Play.press(Canvas.KEY_NUM5);
        // The retry goes straight to the first attempt with every result cleared.
        assertEquals(Game.EVENT, Game.screen);
        assertEquals(10, GameScreen.state);
        // -1 marks a result not yet set.
        assertEquals(-1, GameScreen.getResult(0, 3));
        int leaning = sprint(true, 0);
        // The message puts both times in the failure report.
        assertTrue(leaning + " < " + upright, leaning < upright);
    }

    @Test
    public void aMissedHurdleSequenceKnocksTheHurdleDown() {
        Play.singleEvent(2);
        AthleteState hurdler = toRace(GameScreen.hurdlers);
        // Input mode 2 is the three-key sequence prompt that Play.run answers from keySequence.
        assertEquals(2, hurdler.inputMode);
        // The first sequence is answered with the wrong keys.
        while (hurdler.sequenceIndex < 3) {
            // Answers each key with its opposite: NUM6 where 0 (NUM4) is asked for, otherwise
            // NUM4.
            Play.press(hurdler.keySequence[hurdler.sequenceIndex] == 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        Play.run(hurdler, true, 4);
        assertEquals(1, hurdler.phase & 1);
        assertEquals(0, hurdler.phase & 2);
        // Over 10.00 seconds.
        assertTrue(GameScreen.getResult(0, 3) > 1000);
    }

    // Runs the long jumper to the last stretch before the board.
    private static AthleteState runUp() {
        Play.next(11);
        Play.runUp(GameScreen.longJumper, 3);
        return GameScreen.longJumper;
    }

    @Test
    public void aLongJumpTakeOffPastTheBoardIsAFoulAndOneBeforeItMeasures() {
        Play.singleEvent(1);
        AthleteState jumper = runUp();
        // Waits while the jumper is at or before the board, so the press comes at a position above
        // 0.
        while (jumper.position <= 0) {
            Play.ticks(1);
        }
        Play.press(Canvas.KEY_NUM5);
        assertTrue(jumper.fault);
        assertEquals(11, jumper.phase);
        // Slot 0 is the first attempt, left at -1 for a foul.
        assertEquals(-1, GameScreen.getResult(0, 0));

        // Fires through states 16 and 10 to the second attempt, numbered 1.
        Play.next(16);
        Play.next(10);
        assertEquals(1, GameScreen.attempt);
        jumper = runUp();
        // Waits until the jumper is within two ticks' travel of the board. For example, at
        // position -300 with speed 100 the sum is -100 and it ticks again; at -200 the sum is 0
        // and the press follows.
        while (jumper.position + 2 * jumper.speed < 0) {
            Play.ticks(1);
        }
        Play.press(Canvas.KEY_NUM5);
        assertEquals(4, jumper.phase);
        // Waits until the vertical speed has fallen to 650 or below.
        while (jumper.verticalSpeed - 650 > 0) {
            Play.ticks(1);
        }
        Play.press(Canvas.KEY_NUM5);
        assertEquals(5, jumper.phase);
        while (GameScreen.state == 11) {
            Play.ticks(1);
        }
        // Slot 1 is the second attempt, over 5.00 m.
        int distance = GameScreen.getResult(0, 1);
        assertTrue(distance > 500);
        // Slot 3 keeps the best attempt.
        assertEquals(distance, GameScreen.getResult(0, 3));

        // No take-off at all is a foul too.
        Play.next(16);
        Play.next(10);
        jumper = runUp();
        // No key is pressed, so the run-up ends without a take-off.
        while (GameScreen.state == 11 && !GameScreen.closing) {
            Play.ticks(1);
        }
        assertEquals(10, jumper.phase);
        assertEquals(-1, GameScreen.getResult(0, 2));
        // The foul leaves the best distance unchanged.
        assertEquals(distance, GameScreen.getResult(0, 3));
    }

    @Test
    public void aVaultPlantedAndLetGoClearsAHeight() {
        Play.singleEvent(3);
        Play.next(11);
        AthleteState vaulter = GameScreen.vaulter;
        Play.runUp(vaulter, 2);
        // Stops on the tick before the tip's next step would bring it to 0 or past it.
        while (vaulter.tipX + vaulter.tipVelX < 0) {
            Play.ticks(1);
        }
        Play.press(Canvas.KEY_NUM5);
        assertTrue(vaulter.pushed);
        // Waits until phase 5 or more, or phase 4 with a pole span of at least 4800.
        while (vaulter.phase < 4 || vaulter.phase == 4 && vaulter.poleSpan < 4800) {
            Play.ticks(1);
        }
        Play.release(Canvas.KEY_NUM5);
        assertEquals(5, vaulter.phase);
        while (GameScreen.state == 11) {
            Play.ticks(1);
        }
        assertTrue(GameScreen.getResult(0, 0) > 500);
    }

    @Test
    public void aSingleEventWonByThePlayerUnlocksItsSlotAndReturnsToTheMainMenu() {
        // With no CPU athletes, the player's time is the only one in the standings.
        Game.cpuCount = 0;
        Play.singleEvent(0);
        sprint(true, 4);
        Play.next(20);
        assertEquals(0, GameScreen.ranking[0]);
        assertEquals(1, Game.unlocked[3]);
        assertTrue(Game.unlockFlag);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(Game.MENU, Game.screen);
        // Going back to the menu leaves no saved event under "e".
        assertEquals(null, Game.readRecord("e"));
    }

    @Test
    public void playersRunInTurnBeforeTheStandings() {
        Game.playerCount = 2;
        Game.cpuCount = 1;
        Play.singleEvent(0);
        sprint(true, 4);
        // Fires on to state 10 for the second player's turn.
        Play.next(10);
        assertEquals(1, GameScreen.currentAthlete);
        // The second player runs without the lean, so is slower than the first.
        sprint(false, 4);
        Play.next(20);
        assertTrue(GameScreen.getResult(0, 3) < GameScreen.getResult(1, 3));
    }

    @Test
    public void rankingPutsTiesInEntryOrderAndMissingResultsLast() throws Exception {
        Play.singleEvent(0);
        // Five entrants, with times written straight into slot 3 of each.
        Game.entrantCount = 5;
        int[] times = {1050, -1, 990, 1050, 1010};
        for (int i = 0; i < 5; i++) {
            GameScreen.results[i * 4 + 3] = times[i];
        }
        Method sort = GameScreen.class.getDeclaredMethod("sortByResult", int[].class, int.class);
        sort.setAccessible(true);
        // The array has one more element than there are entrants.
        int[] order = new int[6];
        sort.invoke(null, order, 3);
        // 990 and 1010 lead, the two 1050s keep entry order (athletes 0 then 3), and -1 goes last.
        assertEquals("2 4 0 3 1", order[0] + " " + order[1] + " " + order[2] + " " + order[3] + " " + order[4]);
    }

    @Test
    public void scoresPivotAt600AndNeverGoNegative() {
        // In event 0, a time of 11.20 scores 600, the record of 9.74 scores 1000 and 20.00 is held
        // at 0.
        assertEquals(600, GameScreen.getScore(0, 1120));
        assertEquals(1000, GameScreen.getScore(0, 974));
        assertEquals(0, GameScreen.getScore(0, 2000));
        assertEquals(600, GameScreen.getScore(1, 550));
        assertEquals(0, GameScreen.getScore(3, -1));
        // In event 2, the lower time scores more.
        assertFalse(GameScreen.getScore(2, 1300) <= GameScreen.getScore(2, 1400));
    }
}
