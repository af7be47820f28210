/*
 * Shared driver for the UI tests. start launches the host once and keeps the canvas in a static
 * field. The reflection helpers read and write the canvas's private fields and call its private
 * methods. key feeds presses in step with the game loop's frameTick and keyCode. The flow helpers
 * build on key and the state field in the order a player would: title, then choose or
 * newGameOnMap, then playLevel, with unlockTo and oneMoveFromSolved rewriting fields in between.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the real MIDlet in MicroEmulator's headless host inside the test JVM (once per JVM; each
 * test class runs in a JVM of its own) and plays it through the canvas's own key handler, one key
 * a frame. The outcome is read from the canvas's fields.
 */
final class Game {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static PuzzleCanvas canvas;

    /**
     * Synchronized so only one host thread is ever launched. The canvas is read from
     * CMIDlet.instance's canvas field, polled every 50 ms for up to 30 s, and stays null if it
     * never appears. The daemon host thread does not keep the JVM alive.
     */
    static synchronized PuzzleCanvas start() throws Exception {
        if (canvas == null) {
            // With --rms memory the records live only in this JVM's memory, which is why restarted
            // can read back what the running game saved.
            Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                    "--appclassloader", "system", "--resizableDevice", "240", "320", "CMIDlet"}));
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 30000;
            while (canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                if (CMIDlet.instance != null) {
                    canvas = (PuzzleCanvas) get(CMIDlet.instance, "canvas");
                }
            }
        }
        return canvas;
    }

    static Object get(Object o, String name) throws Exception {
        // Only fields declared by the object's own class are found; an inherited field raises
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int num(String name) throws Exception {
        Object v = get(canvas, name);
        // Booleans read as 1 or 0, and numbers widen to int keeping their sign, so a byte -1 reads
        // as -1.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean flag(String name) throws Exception {
        return (Boolean) get(canvas, name);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            // Takes the first declared method with that name and argument count. Arguments arrive
            // boxed, and reflection does not narrow them, so a byte parameter needs a Byte
            // argument; this is why RulesTest casts with (byte).
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Presses a key in the idle part of a frame, so that the next update reads it, and waits until
     * run() has taken it (it clears keyCode after each frame).
     */
    static void key(int code) throws Exception {
        // Waiting for frameTick to change places the press just after a frame has begun. If no new
        // frame comes within 2 s, or keyCode never clears within 5 s, the method goes on anyway.
        // The final 120 ms lets the screen act on the key before the caller asserts.
        int frame = num("frameTick");
        waitFor(() -> num("frameTick") != frame, 2000);
        Thread.sleep(30);
        canvas.keyPressed(code);
        long end = System.currentTimeMillis() + 5000;
        while (num("keyCode") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(120);
    }

    static boolean waitState(int state, long millis) throws Exception {
        return waitFor(() -> num("state") == state, millis);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs before the first sleep, so a condition that already holds returns true at
        // once; exceptions thrown by the check propagate to the caller.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Splash, sound prompt answered (left soft key on, right soft key off), loading, title menu. */
    static void title(boolean sound) throws Exception {
        start();
        waitFor(() -> num("splashTicks") > 11, 10000);
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        if (!waitFor(() -> num("state") == 4 && num("titlePhase") == 3, 20000)) {
            throw new AssertionError("title not reached, state " + num("state"));
        }
    }

    /** On the title menu, steps right to the entry whose action is given and chooses it. */
    static void choose(int action) throws Exception {
        // Gives up after 8 steps right and selects whatever entry is current, so an action missing
        // from titleMenu chooses some other entry rather than failing here.
        for (int i = 0; i < 8 && ((byte[]) get(canvas, "titleMenu"))[num("titleMenuIndex")] != action; i++) {
            key(RIGHT);
        }
        key(SELECT);
    }

    /** From the title: a new game, its story skipped, the map's first text read and the walk done. */
    static void newGameOnMap() throws Exception {
        choose(0);
        waitState(13, 5000);
        key(RIGHT_SOFT);
        waitState(14, 5000);
        untilMapTakesKeys();
    }

    static void untilMapTakesKeys() throws Exception {
        for (int i = 0; i < 100 && flag("mapStoryRunning"); i++) {
            key(SELECT);
        }
        if (flag("mapStoryRunning")) {
            throw new AssertionError("map text never ended");
        }
    }

    /** On the map: moves the cursor to the level (an even id) and plays it, past its start screen. */
    static void playLevel(int level) throws Exception {
        // Level ids step by 2, so 12 presses covers the route. RIGHT is pressed while the cursor
        // is below the target and LEFT while above it, so from the shop entry, 60, the cursor
        // walks left.
        for (int i = 0; i < 12 && num("mapCursor") != level; i++) {
            key(num("mapCursor") < level ? RIGHT : LEFT);
        }
        key(SELECT);
        waitState(10, 5000);
        key(SELECT);
        if (!waitFor(() -> num("state") == 10 && !flag("showingLevelIntro"), 10000)) {
            throw new AssertionError("level did not start, state " + num("state"));
        }
    }

    /** Unlocks levels up to the given id, as winning the ones before it would. */
    static void unlockTo(int level) throws Exception {
        set(canvas, "unlockedLevel", (byte) level);
    }
    /** Lays the sliding board out one move from solved: the blank left of the last tile. */
    static void oneMoveFromSolved() throws Exception {
        byte[][] board = (byte[][]) get(canvas, "board");
        // For a 3 x 3 board, n runs 1 to 9 and 9 % 9 is 0, so the cells read 1 to 8 with the blank
        // last. The swap below leaves 1 to 7, 0, 8, and the selection is pointed at the blank.
        int rows = board.length, cols = board[0].length, n = 1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                board[r][c] = (byte) (n++ % (rows * cols));
            }
        }
        board[rows - 1][cols - 1] = board[rows - 1][cols - 2];
        board[rows - 1][cols - 2] = 0;
        set(canvas, "selectedRow", (byte) (rows - 1));
        set(canvas, "selectedCol", (byte) (cols - 2));
    }

    /** A second canvas that reads the saved records, as the game does when it starts again. */
    static PuzzleCanvas restarted() throws Exception {
        // start makes sure the host and its in-memory record store exist before the constructor
        // reads them.
        start();
        return new PuzzleCanvas();
    }
}
