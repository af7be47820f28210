/*
 * Starts a new game over a title whose money, an achievement and an item have been set, then
 * builds a fresh canvas to show that the saved records were reset. SELECT advances the story's
 * activeRow, and RIGHT_SOFT skips to the map, where achievements entry 20 holds 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameClearsSavesAndTheStoryAdvancesOrIsSkipped() throws Exception {
        Game.title(true);
        Game.set(Game.canvas, "money", 500);
        ((byte[]) Game.get(Game.canvas, "achievements"))[3] = 1;
        ((byte[]) Game.get(Game.canvas, "carriedItems"))[0] = 2;
        Game.choose(0);
        assertTrue(Game.waitState(13, 3000));
        PuzzleCanvas saved = Game.restarted();
        assertEquals(0, Game.get(saved, "money"));
        assertEquals(0, ((byte[]) Game.get(saved, "achievements"))[3]);
        assertEquals(-1, ((byte[]) Game.get(saved, "carriedItems"))[0]);
        for (int i = 0; i < 4 && Game.num("activeRow") == 0; i++) {
            Game.key(Game.SELECT);
        }
        assertEquals(1, Game.num("activeRow"));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(14, 3000));
        assertEquals(2, ((byte[]) Game.get(Game.canvas, "achievements"))[20]);
    }
}
