/*
 * During a game, sets money, the unlocked level, an item and an achievement, then quits to the
 * title through the map menu's last entry. A fresh canvas must see all of them saved, with
 * hasSavedGame set. Continue, action 1, then resumes on the map with the cursor on 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest {

    @Test
    public void progressItemsAndAchievementsSurviveARestartAndContinueResumesOnTheMap() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.set(Game.canvas, "money", 123);
        Game.unlockTo(4);
        ((byte[]) Game.get(Game.canvas, "carriedItems"))[0] = 3;
        ((byte[]) Game.get(Game.canvas, "achievements"))[0] = 1;
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(15, 3000));
        Game.key(Game.UP); // the last entry: quit to the title, saving
        Game.key(Game.SELECT);
        assertTrue(Game.waitState(4, 3000));
        PuzzleCanvas again = Game.restarted();
        assertEquals(123, Game.get(again, "money"));
        assertEquals((byte) 4, Game.get(again, "unlockedLevel"));
        assertEquals(3, ((byte[]) Game.get(again, "carriedItems"))[0]);
        assertEquals(1, ((byte[]) Game.get(again, "achievements"))[0]);
        assertEquals(true, Game.get(again, "hasSavedGame"));
        // The fresh canvas is only read; the running game must reach titlePhase 3 before choose
        // works.
        assertTrue(Game.waitFor(() -> Game.num("titlePhase") == 3, 10000));
        Game.choose(1);
        assertTrue(Game.waitState(14, 3000));
        assertEquals(0, Game.num("mapCursor"));
    }
}
