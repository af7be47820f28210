/*
 * From the title, opens help (action 4, state 7) and then about (action 5, state 23). Each text
 * must page one whole page at a time and reset to the top on leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    private static void pages(int action, int state) throws Exception {
        Game.choose(action);
        assertTrue(Game.waitState(state, 3000));
        // The pause lets a frame draw the text, which sets linesPerPage and textLineCount.
        Thread.sleep(300);
        int page = Game.num("linesPerPage");
        assertTrue(page > 0);
        Game.key(Game.DOWN);
        assertEquals(page, Game.num("scrollLine"));
        for (int i = 0; i < 30; i++) {
            Game.key(Game.DOWN);
        }
        int last = Game.num("scrollLine");
        int lastStart = Game.num("textLineCount") - page;
        // Paging in whole pages stops at the first step that reaches the last page. For 12 lines
        // at 5 per page, lastStart is 7 and the steps 0, 5, 10 end at 10.
        assertTrue(last >= lastStart && last - page < lastStart);
        Game.key(Game.UP);
        assertEquals(last - page, Game.num("scrollLine"));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(4, 3000));
        assertEquals(0, Game.num("scrollLine"));
    }

    @Test
    public void helpAndAboutPageForwardAndBack() throws Exception {
        Game.title(true);
        pages(4, 7);
        pages(5, 23);
    }
}
