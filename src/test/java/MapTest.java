/*
 * Checks the map cursor's order: LEFT from level 0 reaches the shop, 60, then level 18, and three
 * RIGHT presses from 18 land on level 2. Selecting locked level 2 only shows a message, which the
 * next SELECT clears. RIGHT_SOFT opens the map menu, state 15, whose first entry returns to the
 * map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {

    @Test
    public void cursorVisitsLevelsAndShopLockedLevelIsRefusedAndMenuOpens() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        assertEquals(0, Game.num("mapCursor"));
        Game.key(Game.LEFT);
        assertEquals(60, Game.num("mapCursor")); // the shop
        Game.key(Game.LEFT);
        assertEquals(18, Game.num("mapCursor"));
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        assertEquals(2, Game.num("mapCursor"));
        Game.key(Game.SELECT);
        assertTrue(Game.flag("lockedMessage")); // "you cannot enter"
        assertEquals(14, Game.num("state"));
        Game.key(Game.SELECT);
        assertTrue(!Game.flag("lockedMessage") && Game.num("state") == 14);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(15, 3000));
        Game.key(Game.DOWN);
        assertEquals(1, Game.num("mapMenuIndex"));
        Game.key(Game.UP);
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(14, 3000));
    }
}
