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
}
