/*
 * Checks record tables: a broken 100 m record is saved and read back, and checkRecord and
 * submitScore rank entries. Times are stored negated, so a higher value is always better.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RecordsTest {

    @Before
    public void start() throws Exception {
        Play.start();
        Game.playerCount = 1;
        Game.cpuCount = 1;
    }

    @Test
    public void aTimeThatBeatsTheRecordIsReplayedAndHeldAgainstTheNextRace() {
        Play.singleEvent(0);
        // 9.74 seconds.
        assertEquals(974, GameScreen.recordMark);
        Play.playTo(12);
        int time = GameScreen.getResult(0, 3);
        assertTrue(GameScreen.recordBroken);
        assertTrue(GameScreen.rankedResult);
        assertEquals(time, GameScreen.recordMark);
        Play.next(13);
        Play.next(20);

        // The next race reads the table back from the record store.
        Play.singleEvent(0);
        // The next race opens at state 1, having read the saved table.
        assertEquals(1, GameScreen.state);
        assertEquals(time, GameScreen.recordMark);
        assertEquals("Player 1", GameScreen.recordHolderName);
        // The old record, stored negated, is now in the second row.
        assertEquals(-974, Game.recordData[1]);
    }

    @Test
    public void tablesRankEqualValuesAfterTheEntryAndLetNoLowValueIn() {
        // The long jump table starts at 8.95, 8.86, 8.69.
        assertEquals(1, Game.checkRecord(1, 895));
        assertEquals(0, Game.checkRecord(1, 896));
        assertEquals(2, Game.checkRecord(1, 880));
        // Times go in negated: 9.80 falls between 9.74 and 9.82.
        assertEquals(1, Game.checkRecord(0, -980));
        // -1 means the value is too low to enter, so submitScore leaves the table unchanged.
        assertEquals(-1, Game.checkRecord(1, 100));
        Game.submitScore(1, "Nobody", 100, 0x10000, 0, null);
        Game.loadRecords(1);
        assertEquals(895, Game.recordData[0]);
        assertEquals("", Game.recordNames[9]);
        Game.submitScore(1, "Equal", 895, 0x10000, 0, null);
        Game.loadRecords(1);
        // The existing 8.95 stays first, with its empty name, and the equal entry goes below it.
        assertEquals("", Game.recordNames[0]);
        assertEquals("Equal", Game.recordNames[1]);
        assertEquals(886, Game.recordData[2]);
    }
}
