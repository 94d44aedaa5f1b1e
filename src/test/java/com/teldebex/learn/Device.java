package com.teldebex.learn;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.RecognitionService;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * The device around MainActivity under Robolectric, for the tests and the start: what the page was sent,
 * what the media player did and whether recognition was cancelled, a speech recognition service, en-US for
 * the TTS engine, playable audio, and bridge calls made off the main thread as a WebView makes them.
 */
public final class Device {
    /**
     * Shadows append from app and bridge threads while tests read, so the list must tolerate
     * concurrent use. It is static because Robolectric creates the shadows, and each test must
     * clear it.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private Device() {}

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            events.add("page: " + script);
            // Calls super so the script still reaches the shadow after it is recorded.
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void start() {
            super.start();
            events.add("player: start");
        }

        @Implementation
        @Override
        protected void _release() {
            super._release();
            events.add("player: release");
        }
    }

    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
    public static class Recognizer extends ShadowSpeechRecognizerImpl {
        @Implementation
        protected void cancel() {
            events.add("recognizer: cancel");
        }
    }

    public static void setUp(Context context) {
        // A service answering the RecognitionService intent is what makes recognition count as
        // available. Without it, calls report UNAVAILABLE.
        ComponentName service = new ComponentName("com.teldebex.device", "Recognizer");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Without this, setLanguage for en-US is not supported and speak returns false.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Every data source reports 500 ms and no preparation delay, so playback ends within one
        // idle of a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    public static boolean sent(String script) {
        // Matches on a substring, so a script that carries arguments still matches its function
        // name.
        return events.stream().anyMatch(e -> e.startsWith("page: ") && e.contains(script));
    }

    /** Runs a bridge call on another thread, as the WebView does, while the main looper keeps running. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The main looper is idled while waiting, so a call that waits on work it posted to the
        // main thread can finish instead of blocking forever.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs whatever the call posted just before it returned.
        shadowOf(Looper.getMainLooper()).idle();
        // An exception thrown by the call comes back wrapped in an ExecutionException.
        return task.get();
    }
}
