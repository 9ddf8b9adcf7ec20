/*
 * Loads a packed resource file into a shared table of byte arrays when constructed, passes pause
 * and resume events on to SoundPlayer, and runs a loop that starts sound and keeps repainting the
 * screen. The static fields are shared state that the tests read directly. run loads the sounds
 * before it sets SoundPlayer.ready and makes its first play.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen and thread; holds the resource pack and takes the MIDlet's events.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GloftCCUN midlet;
    public static GameCanvas instance;
    public static Thread thread;
    public static boolean paused;
    public static int currentState;
    public static byte[][] resourceTable;

    public GameCanvas() {
        GameCanvas.instance = this;
        try {
            // The pack holds the entry count, each entry's size, then the entries' bytes in id order.
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/pack.bin"));
            // The outer table is sized from the count first so the second loop can fill each entry
            // with readFully, which reads exactly the entry's size or throws EOFException; a count
            // of 2 with sizes 10 and 4 reads 12 header bytes, then 14 data bytes.
            GameCanvas.resourceTable = new byte[in.readInt()][];
            for (int i = 0; i < GameCanvas.resourceTable.length; ++i) {
                GameCanvas.resourceTable[i] = new byte[in.readInt()];
            }
            for (int i = 0; i < GameCanvas.resourceTable.length; ++i) {
                in.readFully(GameCanvas.resourceTable[i]);
            }
            in.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Ids index the table directly, so an id at or past its length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] loadResource(final int id) {
        return GameCanvas.resourceTable[id];
    }

    public static void handleEvent(final int state, final int event) {
        // 6 == pause, 7 == resume
        if (event == 6) {
            SoundPlayer.stop();
        }
        else if (event == 7) {
            SoundPlayer.play(181);
        }
    }

    protected final void paint(final Graphics graphics) {
        // The whole canvas is filled with one colour on each repaint.
        graphics.setColor(0x336699);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    public final void run() {
        // Sounds are fully loaded before ready is set, so play can rely on them once ready is
        // true.
        SoundPlayer.loadSounds();
        SoundPlayer.ready = true;
        SoundPlayer.play(181);
        // The loop never exits; while paused it only sleeps, and otherwise it requests at most
        // about 20 repaints a second.
        while (true) {
            if (!GameCanvas.paused) {
                this.repaint();
            }
            try {
                Thread.sleep(50L);
            }
            catch (Exception ex) {}
        }
    }
}
