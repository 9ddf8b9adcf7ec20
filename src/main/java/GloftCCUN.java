/*
 * Lifecycle entry point that hands control to the shared GameCanvas: startApp creates and shows
 * the canvas and its game thread at most once, and startApp and pauseApp both forward lifecycle
 * events to the canvas's current state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCCUN extends MIDlet {
    public final void startApp() {
        GameCanvas.midlet = this;
        if (GameCanvas.instance == null) {
            // the canvas registers itself as GameCanvas.instance
            new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
        }
        // Checked separately from the canvas so a resumed MIDlet reuses the running game thread
        // instead of starting a second one.
        if (GameCanvas.thread == null) {
            GameCanvas.thread = new Thread(GameCanvas.instance);
            GameCanvas.thread.start();
        }
        GameCanvas.handleEvent(GameCanvas.currentState, 7);
        GameCanvas.paused = false;
    }

    public final void pauseApp() {
        GameCanvas.paused = true;
        GameCanvas.handleEvent(GameCanvas.currentState, 6);
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }
}
