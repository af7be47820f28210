/*
 * The title's exit entry (action 6) opens state 8, and LEFT_SOFT there opens state 22, whose
 * moreGamesImages slot 8 must already be loaded. RIGHT_SOFT on that page ends the MIDlet, seen as
 * CMIDlet.instance turning null within 5 s while paused stays false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitPromptMoreGamesPageAndTheGameEnds() throws Exception {
        Game.title(true);
        Game.choose(6);
        assertTrue(Game.waitState(8, 3000));
        Game.key(Game.LEFT_SOFT);
        assertTrue(Game.waitState(22, 3000));
        assertNotNull(((Object[]) Game.get(Game.canvas, "moreGamesImages"))[8]);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> CMIDlet.instance == null, 5000));
        assertFalse(Game.flag("paused"));
        assertNull(CMIDlet.instance);
    }
}
