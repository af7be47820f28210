/*
 * Plays sliding level 0, where a direction key slides the neighbouring tile that way into the
 * blank; the winning move unlocks level 2. It then reshapes level 2 to 3 x 4 through boardDims and
 * starts it ten times. Each round leaves through the puzzle menu and checks that the shuffle puts
 * the blank last and is solvable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlidingTest {

    /** Inversions among the numbered tiles, read row by row with the blank's last cell left out. */
    private static int inversions(byte[][] board) {
        // With the blank in the last cell, a board is solvable exactly when this count is even,
        // whatever its width. For example, 1 to 6, then 8, 7 and the blank has one inversion, so
        // it cannot be solved.
        int cols = board[0].length, tiles = board.length * cols - 1, inversions = 0;
        for (int i = 0; i < tiles; i++) {
            for (int j = i + 1; j < tiles; j++) {
                inversions += board[i / cols][i % cols] > board[j / cols][j % cols] ? 1 : 0;
            }
        }
        return inversions;
    }

    @Test
    public void directionKeysMoveATileIntoTheBlankAndSolvingWins() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.playLevel(0);
        assertEquals(1, Game.num("puzzleMode"));
        byte[][] board = (byte[][]) Game.get(Game.canvas, "board");
        assertEquals("the shuffle is solvable", 0, inversions(board) % 2);
        assertEquals(0, board[2][2]);
        byte tile = board[2][1];
        Game.key(Game.RIGHT);
        // board is the array read before the key, so these checks rely on moves changing it in
        // place; selectedCol follows the blank to column 1.
        assertEquals(tile, board[2][2]);
        assertEquals(0, board[2][1]);
        assertEquals(1, Game.num("selectedCol"));
        Game.key(Game.DOWN);
        assertEquals(0, board[1][1]);
        assertEquals(2, Game.num("movesMade"));
        Game.oneMoveFromSolved();
        Game.key(Game.LEFT);
        assertTrue(Game.waitState(20, 3000));
        assertEquals(2, Game.num("unlockedLevel"));
        assertTrue(Game.waitState(17, 10000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(14, 3000));
        Game.untilMapTakesKeys();
        byte[] dims = (byte[]) Game.get(Game.canvas, "boardDims");
        dims[2] = 3;
        dims[3] = 4; // level 2 on a board of three rows and four columns
        for (int round = 0; round < 10; round++) {
            // Each round reads board again after playLevel, since starting a level may lay out a
            // new array.
            Game.playLevel(2);
            board = (byte[][]) Game.get(Game.canvas, "board");
            assertEquals(0, board[2][3]);
            assertEquals("the 3 x 4 shuffle is solvable", 0, inversions(board) % 2);
            Game.key(Game.RIGHT_SOFT);
            assertTrue(Game.waitState(16, 3000));
            while (Game.num("puzzleMenuIndex") < 4) {
                Game.key(Game.DOWN);
            }
            Game.key(Game.SELECT);
            assertTrue(Game.waitState(24, 3000));
            Game.key(Game.LEFT_SOFT);
            assertTrue(Game.waitState(14, 3000));
        }
    }
}
