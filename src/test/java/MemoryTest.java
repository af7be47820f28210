/*
 * Plays memory level 4. Placing currentPiece on a wrong cell costs a life and keeps the same
 * piece. Placing it on its home cell puts it on the board and deals a new piece without costing a
 * life. '#' shows the picture, state 19, five times before it is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryTest {

    /**
     * Presses only UP and LEFT, so it reaches a cell only when the cursor is neither above nor
     * left of it.
     */
    private static void moveTo(int row, int col) throws Exception {
        while (Game.num("selectedRow") > row) {
            Game.key(Game.UP);
        }
        while (Game.num("selectedCol") > col) {
            Game.key(Game.LEFT);
        }
    }

    @Test
    public void rightCellKeepsThePieceWrongCellCostsALifeAndThePictureShowsFiveTimes() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.unlockTo(4);
        Game.playLevel(4);
        assertEquals(0, Game.num("puzzleMode"));
        int lives = Game.num("livesOrMovesLeft");
        int piece = Game.num("currentPiece");
        // Cells are numbered row by row on a board three wide, and piece p belongs at cell p - 1;
        // for example, piece 5 goes to row 1, column 1.
        int home = piece - 1;
        int wrong = home == 0 ? 1 : 0;
        moveTo(wrong / 3, wrong % 3);
        Game.key(Game.SELECT);
        assertEquals(lives - 1, Game.num("livesOrMovesLeft"));
        assertEquals(piece, Game.num("currentPiece"));
        moveTo(home / 3, home % 3);
        Game.key(Game.SELECT);
        assertEquals(piece, ((byte[][]) Game.get(Game.canvas, "board"))[home / 3][home % 3]);
        assertTrue(Game.num("currentPiece") != piece);
        assertEquals(lives - 1, Game.num("livesOrMovesLeft"));
        for (int i = 0; i < 5; i++) {
            Game.key('#');
            assertEquals(19, Game.num("state"));
            Game.key(Game.SELECT);
            assertEquals(10, Game.num("state"));
        }
        Game.key('#');
        assertEquals(10, Game.num("state"));
        assertTrue(Game.flag("noViewsMessage")); // "cannot show the picture"
    }
}
