/*
 * Plays one sound at a time on a background worker thread: play, stop and requestStop only post a
 * request into shared static fields under the instance's monitor and notify, and the worker in run
 * picks it up and drives the javax.microedition.media Player. Sound bytes are loaded into
 * soundData, indexed by resource id minus 181. Each new index gets a freshly created and realized
 * Player, while a repeat of the current index reuses it. No request is posted until ready is set,
 * and the worker ends when running becomes false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
    public static SoundPlayer instance;
    /**
     * Gate for every request and for startSound; while false, play and requestStop do nothing and
     * stop only clears currentIndex.
     */
    public static boolean ready;
    public static boolean running;
    public static boolean stopRequested;
    public static Player player;
    public static int currentIndex;
    public static byte[][] soundData;
    public static int soundCount;
    public static String[] mimeTypes;
    /**
     * Pending resource id for the worker, or -1 when none is pending; a newer request overwrites
     * an unserved one, so only the latest is played.
     */
    public static int requestedIndex;
    public static long lastPlayTime;

    public static void loadSounds() {
        running = true;
        if (SoundPlayer.soundData == null) {
            SoundPlayer.soundData = new byte[SoundPlayer.soundCount][];
            // sound resources start at id 181
            for (int i = 0; i < SoundPlayer.soundCount; ++i) {
                SoundPlayer.soundData[i] = GameCanvas.loadResource(i + 181);
            }
        }
    }

    public static void play(final int n) {
        queueSound(n);
    }

    private static void queueSound(final int requestedIndex) {
        if (!SoundPlayer.ready) {
            return;
        }
        // Bounds are checked against the resource table, while the lookup in startSound subtracts
        // 181 to index soundData.
        if (requestedIndex < 0 || requestedIndex >= GameCanvas.resourceTable.length) {
            return;
        }
        synchronized (SoundPlayer.instance) {
            SoundPlayer.requestedIndex = requestedIndex;
            SoundPlayer.instance.notify();
        }
    }

    private static void playIndex(final int n) {
        startSound(n);
    }

    private static void startSound(final int n) {
        final long elapsed;
        // ignore requests arriving less than 200 ms after the last start
        if ((elapsed = System.currentTimeMillis() - SoundPlayer.lastPlayTime) >= 0L && elapsed < 200L) {
            return;
        }
        if (!SoundPlayer.ready) {
            return;
        }
        // A request for the sound that is already playing is ignored rather than restarted.
        if (null != SoundPlayer.player && Player.STARTED == SoundPlayer.player.getState() && n == SoundPlayer.currentIndex) {
            return;
        }
        try {
            if (null != SoundPlayer.player && n != SoundPlayer.currentIndex) {
                releasePlayer();
            }
            // A request matching currentIndex whose player is not started reuses the realized
            // player and only calls start again.
            if (n != SoundPlayer.currentIndex) {
                SoundPlayer.player = Manager.createPlayer(new ByteArrayInputStream(SoundPlayer.soundData[n - 181]), SoundPlayer.mimeTypes[0]);
                SoundPlayer.player.realize();
            }
            ((VolumeControl)SoundPlayer.player.getControl("VolumeControl")).setLevel(55);
            SoundPlayer.player.start();
            // The timestamp and currentIndex change only after start returns without an exception.
            SoundPlayer.lastPlayTime = System.currentTimeMillis();
            SoundPlayer.currentIndex = n;
        }
        catch (Exception ex) {}
    }

    public static void stop() {
        SoundPlayer.currentIndex = -1;
        if (!SoundPlayer.ready) {
            return;
        }
        synchronized (SoundPlayer.instance) {
            SoundPlayer.stopRequested = true;
            SoundPlayer.instance.notify();
        }
    }

    private static void releasePlayer() {
        // Resetting currentIndex first means that even if teardown throws, the next request builds
        // a new Player.
        SoundPlayer.currentIndex = -1;
        try {
            if (null == SoundPlayer.player) {
                return;
            }
            if (Player.STARTED == SoundPlayer.player.getState()) {
                SoundPlayer.player.stop();
            }
            // After stop the player is normally back in PREFETCHED, so its resources are freed
            // before close.
            if (Player.PREFETCHED == SoundPlayer.player.getState()) {
                SoundPlayer.player.deallocate();
            }
            SoundPlayer.player.close();
            SoundPlayer.player = null;
            SoundPlayer.currentIndex = -1;
            System.gc();
        }
        catch (Exception ex) {}
    }

    public static void requestStop() {
        if (!SoundPlayer.ready) {
            return;
        }
        synchronized (SoundPlayer.instance) {
            SoundPlayer.stopRequested = true;
            SoundPlayer.instance.notify();
        }
    }

    public SoundPlayer() {
        loadSounds();
        final Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public final void run() {
        while (true) {
            if (SoundPlayer.running) {
                // A pending play request is served before a pending stop.
                if (SoundPlayer.requestedIndex != -1) {
                    final int n;
                    // Taken under the lock, so a request posted while this one starts is kept.
                    synchronized (this) {
                        n = SoundPlayer.requestedIndex;
                        SoundPlayer.requestedIndex = -1;
                    }
                    playIndex(n);
                }
                else if (SoundPlayer.stopRequested) {
                    SoundPlayer.stopRequested = false;
                    releasePlayer();
                }
                else {
                    synchronized (this) {
                        try {
                            // Woken by notify from queueSound, stop or requestStop; a request posted
                            // since the check above is served without waiting.
                            if (SoundPlayer.requestedIndex == -1 && !SoundPlayer.stopRequested) {
                                this.wait();
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
                continue;
            }
            break;
        }
    }

    static {
        SoundPlayer.instance = new SoundPlayer();
        SoundPlayer.stopRequested = false;
        SoundPlayer.currentIndex = -1;
        SoundPlayer.requestedIndex = -1;
        SoundPlayer.soundData = null;
        SoundPlayer.soundCount = 15;
        SoundPlayer.mimeTypes = new String[] { "audio/midi", "audio/x-wav" };
    }
}
