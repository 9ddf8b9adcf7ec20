/*
 * Starts a headless MicroEmulator host that launches the GloftCCUN MIDlet once, then checks start,
 * pause, resume, playback by id, dropped requests, stopping and exit through the static fields of
 * GameCanvas and SoundPlayer. Every test shares that one running MIDlet, and NAME_ASCENDING order
 * makes each test start from the sound state the previous one left; test7 destroys the MIDlet, so
 * it must sort last. Sound changes happen on other threads, so checks poll with await rather than
 * asserting at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator as the phone does; one MIDlet for all tests, in name order, exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftCCUNTest {
    @BeforeClass
    public static void startHost() {
        // Loading the MIDlet with the system class loader lets the tests read the same static
        // fields that the running MIDlet writes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftCCUN"});
    }

    static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, failing the test as soon as the deadline passes with
        // the condition still false.
        final long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5L);
        }
    }

    // Waits well past the 200 ms gap after the last start, plays id and waits until it has started.
    static void playPastGap(final int id) throws InterruptedException {
        Thread.sleep(400L);
        SoundPlayer.play(id);
        await(() -> SoundPlayer.currentIndex == id);
        // Checking the player's state confirms that a real player started, not only that the index
        // changed.
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
    }

    @Test
    public void test1StartShowsTheCanvasAndPlaysTheGameSound() throws Exception {
        // The host starts the MIDlet asynchronously, so the first test waits for the run loop's
        // first play.
        await(() -> SoundPlayer.currentIndex == 181);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        assertSame(GameCanvas.instance, Display.getDisplay(GameCanvas.midlet).getCurrent());
        assertTrue(GameCanvas.thread.isAlive());
        assertEquals(15, SoundPlayer.soundData.length);
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void test2PauseReleasesTheSound() throws Exception {
        GameCanvas.midlet.pauseApp();
        assertTrue(GameCanvas.paused);
        // paused is set by the time pauseApp returns, but the player's release is only seen by
        // polling.
        await(() -> SoundPlayer.player == null);
    }

    @Test
    public void test3ResumeKeepsCanvasAndThreadAndPlaysAgain() throws Exception {
        final GameCanvas canvas = GameCanvas.instance;
        final Thread thread = GameCanvas.thread;
        // Keeps resume's play of 181 outside the 200 ms gap after the previous start, which test5
        // shows would drop it.
        Thread.sleep(400L);
        GameCanvas.midlet.startApp();
        assertFalse(GameCanvas.paused);
        await(() -> SoundPlayer.currentIndex == 181);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        assertSame(canvas, GameCanvas.instance);
        assertSame(thread, GameCanvas.thread);
    }

    @Test
    public void test4PlayByIdReleasesTheSoundPlaying() throws Exception {
        // Captured before switching, so the test can show that the earlier player ends CLOSED and
        // not merely stopped.
        final Player old = SoundPlayer.player;
        playPastGap(183);
        assertEquals(Player.CLOSED, old.getState());
    }

    @Test
    public void test5PlayDropsWhatItMustNotServe() throws Exception {
        playPastGap(185);
        final Player player = SoundPlayer.player;
        // Kept so the final assertion can show that none of the dropped requests counted as a new
        // start.
        final long started = SoundPlayer.lastPlayTime;
        // within 200 ms of the last start
        SoundPlayer.play(184);
        await(() -> SoundPlayer.requestedIndex == -1);
        Thread.sleep(400L);
        // the same id while it plays, then an id outside the table
        for (final int id : new int[] {185, GameCanvas.resourceTable.length}) {
            SoundPlayer.play(id);
            Thread.sleep(100L);
        }
        // any id while not ready
        SoundPlayer.ready = false;
        SoundPlayer.play(184);
        Thread.sleep(100L);
        // ready is restored at once so later tests can play again.
        SoundPlayer.ready = true;
        assertSame(player, SoundPlayer.player);
        assertEquals(Player.STARTED, player.getState());
        assertEquals(185, SoundPlayer.currentIndex);
        assertEquals(started, SoundPlayer.lastPlayTime);
    }

    @Test
    public void test6StopAndRequestStopRelease() throws Exception {
        playPastGap(186);
        SoundPlayer.stop();
        await(() -> SoundPlayer.player == null);
        // stop left player null, so the second path needs a freshly started sound.
        playPastGap(186);
        SoundPlayer.requestStop();
        await(() -> SoundPlayer.player == null);
    }

    @Test
    public void test7ExitTellsTheHost() {
        // setCurrent(null) asks for the background, which MicroEmulator ignores: nothing to see of it
        GameCanvas.midlet.destroyApp(true);
        // the host drops a destroyed MIDlet's context
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
    }
}
