/*
 * Opens the puzzle menu, state 16, from level 0 and visits each entry in turn: continue back to
 * the puzzle, settings, help, about, and leaving. The leave prompt, state 24, goes back on
 * RIGHT_SOFT, and on LEFT_SOFT drops to the map with currentLevel 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleMenuTest {

    private static void open(int row, int state, int back) throws Exception {
        // Presses only DOWN, so it relies on puzzleMenuIndex keeping its value between openings
        // and on the rows being visited in rising order.
        while (Game.num("puzzleMenuIndex") < row) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(state, 3000));
        Game.key(back);
        assertTrue(Game.waitState(16, 3000));
    }

    @Test
    public void continueSettingsHelpAboutAndLeavingAfterConfirming() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.playLevel(0);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(16, 3000));
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(10, 3000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(16, 3000));
        open(1, 6, Game.SELECT);
        open(2, 7, Game.RIGHT_SOFT);
        open(3, 23, Game.RIGHT_SOFT);
        open(4, 24, Game.RIGHT_SOFT); // leaving refused
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(24, 3000));
        Game.key(Game.LEFT_SOFT);
        assertTrue(Game.waitState(14, 3000));
        assertEquals(0, Game.num("currentLevel"));
    }
}
