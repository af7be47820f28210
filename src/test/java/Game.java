import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the real MIDlet in MicroEmulator's headless host inside the test JVM (once per JVM) and
 * plays it through the canvas's own key handler, one key a frame.
 */
final class Game {

    static PuzzleCanvas canvas;

    static synchronized PuzzleCanvas start() throws Exception {
        if (canvas == null) {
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
        return ((Number) get(canvas, name)).intValue();
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses a key and waits until run() has taken it (it clears keyCode after each frame). */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        long end = System.currentTimeMillis() + 5000;
        while (num("keyCode") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(120);
    }

    static boolean waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num("state") != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
