import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlidingTest {

    @Test
    public void directionKeysMoveATileIntoTheBlankAndSolvingWins() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.playLevel(0);
        assertEquals(1, Game.num("boardPhase"));
        byte[][] board = (byte[][]) Game.get(Game.canvas, "board");
        int inversions = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = i + 1; j < 8; j++) {
                inversions += board[i / 3][i % 3] > board[j / 3][j % 3] ? 1 : 0;
            }
        }
        assertEquals("the shuffle is solvable", 0, inversions % 2);
        assertEquals(0, board[2][2]);
        byte tile = board[2][1];
        Game.key(Game.RIGHT);
        assertEquals(tile, board[2][2]);
        assertEquals(0, board[2][1]);
        assertEquals(1, Game.num("cursorY3"));
        Game.key(Game.DOWN);
        assertEquals(0, board[1][1]);
        assertEquals(2, Game.num("hintCount"));
        Game.oneMoveFromSolved();
        Game.key(Game.LEFT);
        assertTrue(Game.waitState(20, 3000));
        assertEquals(2, Game.num("armor"));
        assertTrue(Game.waitState(17, 10000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(14, 3000));
        Game.untilMapTakesKeys();
        byte[] dims = (byte[]) Game.get(Game.canvas, "boardDims");
        dims[2] = 3;
        dims[3] = 4; // level 2 on a board of three rows and four columns
        for (int round = 0; round < 10; round++) {
            Game.playLevel(2);
            board = (byte[][]) Game.get(Game.canvas, "board");
            assertEquals(0, board[2][3]);
            inversions = 0;
            for (int i = 0; i < 11; i++) {
                for (int j = i + 1; j < 11; j++) {
                    inversions += board[i / 4][i % 4] > board[j / 4][j % 4] ? 1 : 0;
                }
            }
            assertEquals("the 3 x 4 shuffle is solvable", 0, inversions % 2);
            Game.key(Game.RIGHT_SOFT);
            assertTrue(Game.waitState(16, 3000));
            while (Game.num("cursorIndex") < 4) {
                Game.key(Game.DOWN);
            }
            Game.key(Game.SELECT);
            assertTrue(Game.waitState(24, 3000));
            Game.key(Game.LEFT_SOFT);
            assertTrue(Game.waitState(14, 3000));
        }
    }
}
