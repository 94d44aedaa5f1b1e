/*
 * Checks the network side of MainActivity's two JavaScript bridges against a local ApiServer:
 * keeping and reading data, downloading and playing speech, and the ping report. Every test clears
 * the shared event log, then builds a fresh server and activity, so the server's kept lists start
 * empty. Bridge calls go through offMain, which runs them on another thread while this thread
 * idles the main looper. That way, blocking network calls still finish, and anything they post to
 * the main thread still runs.
 */
package com.teldebex.learn;

import static com.teldebex.learn.Device.offMain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Page.class, Device.Player.class})
public class ApiTest {
    // Must be a URI with an explicit port, because URI.getPort gives -1 without one and the server
    // could not bind; ping is also expected to echo this string verbatim.
    private static final String BASE = System.getProperty("learn.api.bases");

    private ApiServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // events is a static list shared by every test, so player or page entries from an earlier
        // test could otherwise satisfy this test's checks.
        Device.events.clear();
        server = new ApiServer(URI.create(BASE).getPort());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // withNothingListeningCallsGiveErrors stops the server itself and nulls the field, so this
        // skips a second stop.
        if (server != null) server.stop();
    }

    private MainActivity.TTSBridge tts() {
        return (MainActivity.TTSBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidTTS");
    }

    private MainActivity.STTBridge stt() {
        return (MainActivity.STTBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidSTT");
    }

    @Test
    public void apiGetReturnsWhatApiPostKeptOrTheServersError() throws Exception {
        // The count is 1 because the server was created in start, so nothing is kept under words
        // yet.
        assertEquals("{\"ok\":true,\"name\":\"words\",\"count\":1}", offMain(() -> tts().apiPost("words", "{\"word\":\"apple\"}")));
        offMain(() -> tts().apiPost("words", "{\"word\":\"pear\"}"));
        // The server joins every body posted under a name, in arrival order, inside brackets, so
        // two posts read back as a two-element array.
        assertEquals("[{\"word\":\"apple\"},{\"word\":\"pear\"}]", offMain(() -> tts().apiGet("words")));
        // Nothing was posted under lessons, so the server answers 404, and apiGet is expected to
        // hand back that error body as its result.
        assertEquals("{\"error\":\"nothing kept under lessons\"}", offMain(() -> tts().apiGet("lessons")));
    }

    @Test
    public void playTTSPlaysTheServersSpeechFromTheCacheThenDeletesIt() throws Exception {
        Device.setUp(activity);
        File mp3 = new File(activity.getCacheDir(), "tts_" + "Good morning".hashCode() + ".mp3");
        // Called on the test thread, it returns before the download finishes; the loop then allows
        // up to 1000 × 10 ms = 10 s for the player to start.
        tts().playTTS("Good morning");
        offMain(() -> {
            for (int i = 0; i < 1000 && !Device.events.contains("player: start"); i++) Thread.sleep(10);
            return null;
        });
        assertTrue(Device.events.contains("player: start"));
        assertTrue(mp3.length() > 0);

        // Device.setUp gives every media source a 500 ms duration, so advancing the clock by one
        // second lets playback end, after which the player is released and the cached file
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Device.events.contains("player: release"));
        assertFalse(mp3.exists());
    }

    @Test
    public void pingNamesTheReachableServerAndTheRecognizer() throws Exception {
        // Without Device.setUp no recognition service is registered, hence google_unavail; the
        // failed list is empty because the server answered.
        assertEquals("reachable:" + BASE + "|failed:|androidSTT:google_unavail", offMain(stt()::ping));
        Device.setUp(activity);
        assertTrue(offMain(stt()::ping).endsWith("|androidSTT:google_ok"));
    }

    @Test
    public void withNothingListeningCallsGiveErrors() throws Exception {
        // With the listener closed, connections are refused, so ping is expected to list BASE as
        // failed with a ConnectException.
        server.stop();
        server = null;
        assertTrue(offMain(() -> tts().apiGet("words")).startsWith("{\"error\":"));
        assertTrue(offMain(stt()::ping).startsWith("reachable:|failed:" + BASE + "(ConnectException"));
    }
}
