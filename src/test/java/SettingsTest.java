/*
 * Opens settings (action 3, state 6) from the title. LEFT switches soundOn off and RIGHT switches
 * it on. After a second RIGHT, the test expects sound off once SELECT returns to the title.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundSwitchesOffAndOn() throws Exception {
        Game.title(true);
        Game.choose(3);
        assertTrue(Game.waitState(6, 3000));
        Game.key(Game.LEFT);
        assertFalse(Game.flag("soundOn"));
        Game.key(Game.RIGHT);
        assertTrue(Game.flag("soundOn"));
        Game.key(Game.RIGHT);
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(4, 3000));
        assertFalse(Game.flag("soundOn"));
    }
}
