/*
 * Loses three levels in a row, each by a different limit. After each loss the test checks the fail
 * popup, the return to the map within 15 s on the lost level, and a loseStreak that grows by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseTest {

    private static void lost(int level, int failures) throws Exception {
        assertTrue(Game.waitState(20, 3000));
        assertEquals(2, Game.num("popupMode")); // the fail popup
        assertTrue(Game.waitFor(() -> Game.num("state") == 14, 15000));
        assertEquals(level, Game.num("mapLevel"));
        assertEquals(failures, Game.num("loseStreak"));
        Game.untilMapTakesKeys();
    }

    @Test
    public void runningOutOfTimeLivesOrStepsLosesTheLevel() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.unlockTo(10);
        Game.playLevel(0);
        Game.set(Game.canvas, "timeLeft", 1);
        lost(0, 1);
        assertEquals(1, ((byte[]) Game.get(Game.canvas, "achievements"))[17]);
        Game.playLevel(4); // memory: a wrong cell with one life left
        Game.set(Game.canvas, "livesOrMovesLeft", 1);
        // With the cursor starting on the bottom-right cell, LEFT lands on cell 7 (home of piece
        // 8) and UP on cell 5 (home of piece 6), so the chosen key never lands on the current
        // piece's home.
        int wrong = Game.num("currentPiece") >= 8 ? Game.UP : Game.LEFT;
        Game.key(wrong);
        Game.key(Game.SELECT);
        lost(4, 2);
        Game.playLevel(10); // sliding with a step limit: one move left
        Game.set(Game.canvas, "livesOrMovesLeft", 1);
        Game.key(Game.RIGHT);
        lost(10, 3);
        assertEquals(0, Game.num("winStreak"));
    }
}
