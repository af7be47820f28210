/*
 * Walks the achievements list opened from the title menu (action 2, state 5). DOWN and UP move the
 * cursor and the scroll window, and both stop at the ends. An entry whose achievements byte is set
 * must draw differently from a hidden one, judged by comparing pixels of the canvas's off-screen
 * buffer before and after the byte changes. RIGHT_SOFT then returns to the title, state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class AchievementsTest {

    /**
     * Waits 300 ms so a frame can repaint, then copies a 180 x 20 block of the buffer image into a
     * 3600-entry array: it starts at x 30, y 48, with a row stride of 180.
     */
    private static int[] firstRow() throws Exception {
        Thread.sleep(300);
        int[] rgb = new int[180 * 20];
        ((Image) Game.get(Game.canvas, "buffer")).getRGB(rgb, 0, 180, 30, 48, 180, 20);
        return rgb;
    }

    @Test
    public void listScrollsAndEarnedEntriesShowTheirNames() throws Exception {
        Game.title(true);
        Game.choose(2);
        assertTrue(Game.waitState(5, 3000));
        for (int i = 0; i < 5; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(5, Game.num("achievementCursor"));
        assertEquals(1, Game.num("scrollLine"));
        for (int i = 0; i < 25; i++) {
            Game.key(Game.DOWN);
        }
        // Thirty presses in all leave the cursor on 20, so it stops at the last entry instead of
        // wrapping.
        assertEquals(20, Game.num("achievementCursor"));
        for (int i = 0; i < 20; i++) {
            Game.key(Game.UP);
        }
        assertEquals(0, Game.num("scrollLine"));
        Game.key(Game.DOWN); // the highlight leaves row 0
        // With the cursor off row 0, the only difference between the two captures is the entry's
        // own earned state.
        int[] hidden = firstRow();
        ((byte[]) Game.get(Game.canvas, "achievements"))[0] = 1;
        assertFalse("an earned entry shows its name", Arrays.equals(hidden, firstRow()));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(4, 3000));
    }
}
