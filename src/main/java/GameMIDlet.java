/*
 * Hands the canvas to the display on every start and drives it from one background thread, whose
 * repaint then serviceRepaints pair draws each frame before the thread sleeps out the rest of its
 * slot.
 */
import javax.microedition.midlet.MIDlet;

/*
 * The start: creates the game canvas, shows it and repaints it about ten times a second until the
 * MIDlet is destroyed.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    static GameMIDlet instance;
    private GameCanvas canvas;
    private volatile boolean running;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        // Keeps a resumed MIDlet from starting a second loop thread.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        SoundPlayer.stop();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            canvas.repaint();
            canvas.serviceRepaints();
            // The slot is 100 ms: a 30 ms frame sleeps 70, and one over 90 ms still sleeps 10.
            long rest = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
