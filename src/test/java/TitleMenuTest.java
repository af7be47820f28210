/*
 * Checks the title menu: no continue entry (1) without a save, LEFT from index 0 wraps to the last
 * entry and RIGHT wraps back, and each entry opens its own state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void entriesWrapAndEachOpensItsScreen() throws Exception {
        Game.title(true);
        byte[] entries = (byte[]) Game.get(Game.canvas, "titleMenu");
        for (byte e : entries) {
            assertTrue("continue offered without a save", e != 1);
        }
        Game.key(Game.LEFT);
        assertEquals(entries.length - 1, Game.num("titleMenuIndex"));
        Game.key(Game.RIGHT);
        assertEquals(0, Game.num("titleMenuIndex"));
        // Each pair is a menu entry and the state it must reach within 3000 ms before the right
        // soft key returns to state 4.
        int[][] screens = {{2, 5}, {3, 6}, {4, 7}, {5, 23}};
        for (int[] s : screens) {
            Game.choose(s[0]);
            assertTrue(Game.waitState(s[1], 3000));
            Game.key(Game.RIGHT_SOFT);
            assertTrue(Game.waitState(4, 3000));
        }
        Game.choose(6);
        assertTrue(Game.waitState(8, 3000));
        assertFalse(Game.flag("moreGamesChosen"));
    }
}
