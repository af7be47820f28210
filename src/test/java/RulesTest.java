/*
 * Tests the canvas's rules directly. The host is started once so the record store exists, then
 * each test builds a fresh PuzzleCanvas in c. It sets private fields and calls private methods
 * through Game's reflection helpers, then reads the results. No key or frame is involved, so a
 * value set here holds until the method under test changes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, each on a canvas of its own that no thread drives. */
public class RulesTest {

    private PuzzleCanvas c;

    @BeforeClass
    public static void host() throws Exception {
        Game.start();
    }

    private PuzzleCanvas canvas() throws Exception {
        c = new PuzzleCanvas();
        return c;
    }

    private Object call(String name, Object... args) throws Exception {
        return Game.call(c, name, args);
    }

    private void set(String name, Object value) throws Exception {
        Game.set(c, name, value);
    }

    private Object get(String name) throws Exception {
        return Game.get(c, name);
    }

    @Test
    public void isSolvedWantsTilesInOrderWithTheBlankLast() throws Exception {
        // A board counts as solved only with 1 to n - 1 in row order and the blank in the last
        // cell; a blank in the first cell, or one cell early, fails. The 4 x 4 case is set up
        // together with currentLevel 6.
        canvas();
        set("board", new byte[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 0}});
        assertEquals(true, call("isSolved"));
        set("board", new byte[][] {{1, 2, 3}, {4, 5, 6}, {7, 0, 8}});
        assertEquals(false, call("isSolved"));
        set("board", new byte[][] {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}});
        assertEquals(false, call("isSolved"));
        set("currentLevel", (byte) 6);
        set("board", new byte[][] {{1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 0}});
        assertEquals(true, call("isSolved"));
    }

    @Test
    public void slotsFillInOrderCompactKeepingOrderAndRefuseWhenFull() throws Exception {
        canvas();
        byte[] slots = (byte[]) get("carriedItems");
        java.util.Arrays.fill(slots, (byte) -1);
        slots[0] = 2;
        slots[3] = 5;
        slots[7] = 1;
        // compactSlots moves filled slots to the front in their order: 2, 5, 1 from slots 0, 3 and
        // 7, followed by -1.
        call("compactSlots");
        assertArrayEquals(new byte[] {2, 5, 1, -1}, java.util.Arrays.copyOf(slots, 4));
        // Items 7 and -1 are refused, so slot 3 stays empty until 6 is added. With every slot
        // holding 4, addItem 0 changes nothing and slot 19 keeps its item, which shows there are
        // at least 20 slots.
        call("addItem", 7);
        call("addItem", -1);
        assertEquals(-1, slots[3]);
        call("addItem", 6);
        assertEquals(6, slots[3]);
        assertEquals(false, call("isSlotsFull"));
        java.util.Arrays.fill(slots, (byte) 4);
        assertEquals(true, call("isSlotsFull"));
        call("addItem", 0);
        call("compactSlots");
        assertEquals(4, slots[19]);
    }

    @Test
    public void gradesFollowTimeAndStepsOrLivesLimits() throws Exception {
        canvas();
        // level 0 (row 1): S under 50 frames, A under 100, B under 200
        set("currentLevel", (byte) 0);
        set("timeUsed", 49);
        // meetsGrade(0, 1) is the S check here: 49 frames passes and 50 fails, while 50 still
        // passes (2, 3).
        assertEquals(true, call("meetsGrade", 0, 1));
        set("timeUsed", 50);
        assertEquals(false, call("meetsGrade", 0, 1));
        assertEquals(true, call("meetsGrade", 2, 3));
        // level 10 (row 3, sliding with steps): S needs under 200 frames and at most 50 steps
        set("currentLevel", (byte) 10);
        set("timeUsed", 10);
        set("movesMade", 50);
        assertEquals(true, call("meetsGrade", 0, 1));
        set("movesMade", 51);
        assertEquals(false, call("meetsGrade", 0, 1));
        // level 4 (row 0, memory with lives): S needs all 3 lives left
        set("currentLevel", (byte) 4);
        set("livesOrMovesLeft", 2);
        assertEquals(false, call("meetsGrade", 0, 1));
        set("livesOrMovesLeft", 3);
        assertEquals(true, call("meetsGrade", 0, 1));
    }

    @Test
    public void achievementsAreEarnedOnceAndFailuresSkipThePendingStep() throws Exception {
        canvas();
        byte[] a = (byte[]) get("achievements");
        java.util.Arrays.fill(a, (byte) 0);
        set("winStreak", (byte) 2);
        // With a win streak of 2, entry 0 is earned and marked 2 (pending), while entry 1 stays 0.
        // The ids 21 and -1 are called only to show they do not throw.
        call("updateAchievement", 0);
        call("updateAchievement", 1);
        assertEquals(2, a[0]);
        assertEquals(0, a[1]);
        call("updateAchievement", 21);
        call("updateAchievement", -1);
        set("puzzleMode", (byte) 0);
        set("grade", (byte) 0);
        call("updateAchievement", 9);
        call("updateAchievement", 14);
        assertEquals(0, a[9]);
        assertEquals(2, a[14]);
        set("winStreak", (byte) 0);
        // A broken win streak does not take back an earned entry.
        call("updateAchievement", 0);
        assertEquals(2, a[0]);
        set("loseStreak", (byte) 1);
        // A failure achievement goes straight to 1, skipping the pending 2.
        call("updateAchievement", 17);
        assertEquals(1, a[17]);
        // acknowledgeAchievements turns each 2 into 1 and leaves 0 as it is.
        call("acknowledgeAchievements");
        assertEquals(1, a[0]);
        assertEquals(1, a[14]);
        assertEquals(0, a[1]);
    }

    @Test
    public void winningTheFurthestLevelUnlocksTheNextAndOnlyThen() throws Exception {
        canvas();
        set("cleared", false);
        set("unlockedLevel", (byte) 0);
        set("currentLevel", (byte) 0);
        // Winning the furthest unlocked level raises unlockedLevel and mapLevel by 2 and starts
        // the map story. Replaying level 2 with 6 unlocked changes neither and starts no story.
        call("winLevel");
        assertEquals((byte) 2, get("unlockedLevel"));
        assertEquals((byte) 2, get("mapLevel"));
        assertEquals(true, get("mapStoryRunning"));
        set("unlockedLevel", (byte) 6);
        set("currentLevel", (byte) 2);
        call("winLevel");
        assertEquals((byte) 6, get("unlockedLevel"));
        assertEquals(false, get("mapStoryRunning"));
        set("unlockedLevel", (byte) 18);
        set("currentLevel", (byte) 18);
        // Winning 18 sets cleared and mapLevel 20; once cleared, another win sets mapLevel to 0.
        call("winLevel");
        assertEquals(true, get("cleared"));
        assertEquals((byte) 20, get("mapLevel"));
        call("winLevel"); // played again after the ending
        assertEquals((byte) 0, get("mapLevel"));
    }

    @Test
    public void recordsRoundTrip() throws Exception {
        canvas();
        set("money", 4321);
        set("unlockedLevel", (byte) 8);
        set("mapLevel", (byte) 6);
        set("hasSavedGame", true);
        set("cleared", true);
        ((byte[]) get("carriedItems"))[5] = 6;
        ((byte[]) get("achievements"))[20] = 1;
        for (int i = 0; i < 3; i++) {
            // All three records are written before a second canvas is built, and its constructor
            // reads them back from the in-memory store.
            call("saveRecord", i);
        }
        PuzzleCanvas b = new PuzzleCanvas();
        assertEquals(4321, Game.get(b, "money"));
        assertEquals((byte) 8, Game.get(b, "unlockedLevel"));
        assertEquals((byte) 6, Game.get(b, "mapLevel"));
        assertEquals(true, Game.get(b, "hasSavedGame"));
        assertEquals(true, Game.get(b, "cleared"));
        assertArrayEquals((byte[]) get("carriedItems"), (byte[]) Game.get(b, "carriedItems"));
        assertArrayEquals((byte[]) get("achievements"), (byte[]) Game.get(b, "achievements"));
    }

    @Test
    public void wrappedTextBreaksAtNewlinesAndWidthAndPagesByHeight() throws Exception {
        canvas();
        int frame = (Integer) get("lineHeight");
        // The last two arguments act as the width and the height. With a height of two lines,
        // three lines give linesPerPage 2, and the offsets 3 and 6 are the characters just after
        // each newline.
        call("drawWrappedText", "ab\ncd\nef", 0, 0, 0, 200, frame * 2);
        assertEquals(3, get("textLineCount"));
        assertEquals(2, get("linesPerPage"));
        int[] offsets = (int[]) get("lineOffsets");
        assertEquals(3, offsets[1]);
        assertEquals(6, offsets[2]);
        StringBuilder wide = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            wide.append('口');
        }
        call("drawWrappedText", wide.toString(), 0, 0, 0, 100, frame * 4);
        // Lines break at the width: for example, a char width of 12 gives 8 per line, and 40
        // characters take 5 lines.
        int perLine = 100 / ((javax.microedition.lcdui.Font) get("font")).charWidth('口');
        assertEquals((40 + perLine - 1) / perLine, get("textLineCount"));
        // offsets was read before this call, so the check relies on the method writing into the
        // same lineOffsets array.
        assertEquals(perLine, offsets[1]);
    }

    @Test
    public void screenStackGrowsAndPopsBackToTheTitleWhenEmpty() throws Exception {
        canvas();
        for (int s = 1; s <= 12; s++) {
            call("pushScreen", (byte) s);
        }
        assertEquals((byte) 12, get("state"));
        call("popScreen");
        assertEquals((byte) 11, get("state"));
        set("screenDepth", (byte) 1);
        call("popScreen");
        assertEquals((byte) 4, get("state"));
        assertEquals((byte) 1, get("screenDepth"));
        assertFalse(((byte[]) get("titleMenu")).length == 0);
    }
}
