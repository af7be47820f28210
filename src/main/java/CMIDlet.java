/*
 * Shows a PuzzleCanvas running on its own thread, reusing it on later starts; pause forwards to
 * the canvas's hideNotify, and static shutdown ends the app through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    static CMIDlet instance;
    private PuzzleCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // Resuming after pause calls startApp again, so this keeps one canvas and one thread.
        if(canvas == null) {
            canvas = new PuzzleCanvas();
            (new Thread(canvas)).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
    
    static public void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
   
}
