/*
 * Plays level 18, the last, from a board one LEFT move from solved. After the win the test expects
 * state 17 with cleared set and mapLevel 20. RIGHT_SOFT leads to the map, state 14, where the
 * ending is stepped with SELECT; the game must then land on the title with achievements entry 3
 * set to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    @Test
    public void winningTheLastLevelPlaysTheEndingAndReturnsToTheTitle() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.unlockTo(18);
        Game.playLevel(18);
        Game.oneMoveFromSolved();
        Game.key(Game.LEFT);
        assertTrue(Game.waitState(17, 15000));
        assertTrue(Game.flag("cleared"));
        assertEquals(20, Game.num("mapLevel"));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(14, 3000));
        boolean ending = false;
        // Up to 60 SELECT presses; playingEnding is sampled on every pass because it may be true
        // for only part of the sequence.
        for (int i = 0; i < 60 && Game.num("state") == 14; i++) {
            ending |= Game.flag("playingEnding");
            Game.key(Game.SELECT);
        }
        assertTrue("the ending text was shown", ending);
        assertTrue(Game.waitState(4, 3000));
        assertEquals(1, ((byte[]) Game.get(Game.canvas, "achievements"))[3]);
    }
}
