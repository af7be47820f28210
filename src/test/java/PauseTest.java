/*
 * pauseApp brings up state 21 over the title and over the map. On the title any key returns to the
 * title. On the map, SELECT lands on the map menu, state 15.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hideNotifyPausesAndAnyKeyReturns() throws Exception {
        Game.title(true);
        CMIDlet.instance.pauseApp();
        assertTrue(Game.waitState(21, 3000));
        Thread.sleep(300);
        Game.key('5');
        assertTrue(Game.waitState(4, 3000));
        Game.newGameOnMap();
        CMIDlet.instance.pauseApp(); // on the map the game keeps its menu open under the pause
        assertTrue(Game.waitState(21, 3000));
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(15, 3000));
    }
}
