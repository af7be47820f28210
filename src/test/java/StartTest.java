/*
 * Drives launch to the title: state 1 at start, an early left soft key leaving splash stage 0, and
 * title(true) ending in state 4 with sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashSoundPromptAndLoadingReachTheTitle() throws Exception {
        Game.start();
        assertEquals(1, Game.num("state"));
        Game.key(Game.LEFT_SOFT); // taken only after the first second
        assertEquals(0, Game.num("splashStage"));
        Game.title(true);
        assertTrue(Game.flag("soundOn"));
        assertEquals(4, Game.num("state"));
    }
}
