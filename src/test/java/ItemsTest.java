/*
 * Uses carried items from the item screen, opened with '*' in level 0. The time item adds 50 to
 * timeLeft, empties its slot to -1 and reports useResult 2. The step item, which this level cannot
 * use, reports useResult 1 and stays where it is.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {

    @Test
    public void usingAnItemAppliesItAndEmptiesItsSlotUnlessTheLevelCannotUseIt() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        byte[] items = (byte[]) Game.get(Game.canvas, "carriedItems");
        items[0] = 0; // small clock: +5 s
        items[1] = 2; // +20 steps: level 0 has no step limit
        Game.playLevel(0);
        Game.key('*');
        assertTrue(Game.waitState(18, 3000));
        assertEquals(2, Game.num("itemScreenMode"));
        int time = Game.num("timeLeft");
        Game.key(Game.SELECT);
        assertEquals(2, Game.num("useResult"));
        assertEquals(time + 50, Game.num("timeLeft"));
        // Slot 1 keeps its item after slot 0 empties, so using an item does not shift the others
        // down.
        assertEquals(-1, items[0]);
        Game.key(Game.SELECT);
        Game.key(Game.RIGHT);
        Game.key(Game.SELECT);
        assertEquals(1, Game.num("useResult"));
        assertEquals(2, items[1]);
        Game.key(Game.SELECT);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(10, 3000));
    }
}
