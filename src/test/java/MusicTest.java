/*
 * Follows currentSound across screens: 0 on the title, 1 on the map, 2 in a puzzle and 4 after
 * losing one. With sound switched off through the map menu's settings, entering a puzzle leaves
 * the value at 1. Switching sound back on through the puzzle menu makes the puzzle ask for 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {

    @Test
    public void eachScreenAsksForItsMusicOnlyWhileSoundIsOn() throws Exception {
        Game.title(true);
        assertEquals(0, Game.num("currentSound")); // title
        Game.newGameOnMap();
        assertEquals(1, Game.num("currentSound")); // map
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(6, 3000));
        Game.key(Game.LEFT); // sound off
        Game.key(Game.SELECT);
        Game.key(Game.UP);
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(14, 3000));
        Game.playLevel(0);
        assertEquals(1, Game.num("currentSound")); // none asked for
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(6, 3000));
        Game.key(Game.RIGHT); // sound on
        Game.key(Game.SELECT);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(10, 3000));
        assertEquals(2, Game.num("currentSound")); // puzzle
        // Setting timeLeft to 1 makes the level run out of time within the next frames.
        Game.set(Game.canvas, "timeLeft", 1);
        assertTrue(Game.waitState(20, 3000));
        assertEquals(4, Game.num("currentSound")); // lost
    }
}
