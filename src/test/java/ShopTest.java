/*
 * Enters the shop from the map (LEFT onto entry 60, then SELECT) and buys through the item screen
 * in mode 1, reading buyResult. It gives 2 with no money, and 3 for a purchase that takes 35 and
 * fills slot 0. It gives 0 on an empty shop slot, and 1 when every carried slot is full, with
 * money left at 65.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class ShopTest {

    /**
     * Reads showingItemMessage and buyResult while the message is up, before the next SELECT
     * clears it.
     */
    private static int buy() throws Exception {
        Game.key(Game.SELECT);
        assertTrue(Game.flag("showingItemMessage"));
        int result = Game.num("buyResult");
        Game.key(Game.SELECT); // the message is dismissed by the next key
        return result;
    }

    @Test
    public void buyingTakesThePriceAndRefusesEmptySlotFullShelfAndTooLittleMoney() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.key(Game.LEFT);
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(18, 3000));
        assertEquals(1, Game.num("itemScreenMode"));
        assertEquals(2, buy()); // no money
        Game.set(Game.canvas, "money", 100);
        Game.key(Game.RIGHT);
        assertEquals(3, buy()); // item 1 costs 35
        assertEquals(65, Game.num("money"));
        byte[] items = (byte[]) Game.get(Game.canvas, "carriedItems");
        assertEquals(1, items[0]);
        for (int i = 0; i < 6; i++) {
            Game.key(Game.RIGHT);
        }
        assertEquals(0, buy()); // slot 7 is empty
        Game.key(Game.UP);
        Game.key(Game.DOWN);
        Game.key(Game.LEFT);
        Arrays.fill(items, (byte) 2);
        assertEquals(1, buy()); // shelf full
        assertEquals(65, Game.num("money"));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(14, 3000));
    }
}
