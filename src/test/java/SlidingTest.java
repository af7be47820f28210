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
    }
}
