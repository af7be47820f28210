/*
 * Wins level 0 with a single move and follows the result through popup state 20, the payout in
 * state 17 and the map in state 14 with level 2 unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest {

    @Test
    public void aWinPaysGradesEarnsAndUnlocksTheNextLevel() throws Exception {
        Game.title(true);
        Game.newGameOnMap();
        Game.playLevel(0);
        Game.oneMoveFromSolved();
        Game.key(Game.LEFT);
        assertTrue(Game.waitState(20, 3000));
        assertEquals(1, Game.num("popupMode")); // the win popup
        assertTrue(Game.waitState(17, 10000));
        assertEquals(10, Game.num("money"));
        assertEquals(0, Game.num("grade")); // grade S: solved at once
        String message = (String) Game.get(Game.canvas, "message");
        String[] texts = (String[]) Game.get(Game.canvas, "texts");
        // The message must hold texts[38] followed directly by the grade letter, and texts[70]
        // somewhere.
        assertTrue(message.contains(texts[38] + "S") && message.contains(texts[70]));
        byte[] achievements = (byte[]) Game.get(Game.canvas, "achievements");
        assertEquals(2, achievements[0]);
        assertEquals(2, achievements[9]);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(14, 3000));
        // This rereads the array fetched before the key, so it passes only if the game changes
        // achievements in place rather than replacing the array.
        assertEquals(1, achievements[0]);
        assertEquals(2, Game.num("unlockedLevel"));
        assertEquals(2, Game.num("mapLevel"));
        Game.untilMapTakesKeys(); // the next level's text and the walk to it
        assertEquals(2, Game.num("mapCursor"));
    }
}
