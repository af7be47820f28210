import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashSoundPromptAndLoadingReachTheTitle() throws Exception {
        Game.start();
        assertEquals(1, Game.num("state"));
        Thread.sleep(1300);
        Game.key(-6);
        assertTrue(Game.waitState(4, 15000));
    }
}
