package com.teldebex.learn;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: MainActivity under Robolectric with the replacement API server from stubs/. Each line of
 * standard input is a call the page makes ("AndroidTTS.speak Hello") or what the person does
 * ("say hello world", "grant", "deny", "error 7" for a recognizer error); after each line it prints
 * what the call returned, what the page was sent, what the TTS engine spoke and what the player did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Page.class, Device.Player.class})
public class Launcher {
    // The single test is run through JUnitCore so that Robolectric's runner sets up the Android
    // environment. The exit code is 0 only if it passed.
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer(URI.create(System.getProperty("learn.api.bases")).getPort());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Device.setUp(activity);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is delivered by hand as SUCCESS, so speak works from the first input line.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowWebView page = shadowOf(activity.getBridge().getWebView());
        // Prints what the activity sent the page while starting.
        report(engine);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Splits on the first space only: the command, then everything else as one argument.
            // The argument is "" when the line has no space.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + line);
            try {
                if (words[0].equals("say")) {
                    Bundle results = new Bundle();
                    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                            rest.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rest)));
                    recognizer().triggerOnResults(results);
                } else if (words[0].equals("error")) {
                    // A non-numeric code throws here, and the catch below prints it.
                    recognizer().triggerOnError(Integer.parseInt(rest));
                } else if (words[0].equals("grant") || words[0].equals("deny")) {
                    boolean granted = words[0].equals("grant");
                    // The permission is granted before the callback, as the system would do.
                    if (granted) shadowOf(activity).grantPermissions(RECORD_AUDIO);
                    activity.onRequestPermissionsResult(1001, new String[]{RECORD_AUDIO}, new int[]{
                            granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                } else if (words[0].contains(".")) {
                    // "AndroidTTS.speak" names the interface and then the method. An unknown
                    // interface gives a null bridge and a line ending in "." has no method part;
                    // both end up as a printed error.
                    call(page.getJavascriptInterface(words[0].split("\\.")[0]), words[0].split("\\.")[1], rest);
                } else {
                    System.out.println("  unknown: " + words[0]);
                }
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            // what the app does on threads of its own (a granted start, playTTS's download) gets time to land
            long wait = line.contains("playTTS") ? 15000 : 300;
            Device.offMain(() -> {
                for (long t = 0; t < wait && Device.events.stream().noneMatch(e -> e.startsWith("player:")); t += 50) {
                    Thread.sleep(50);
                }
                return null;
            });
            report(engine);
        }
        // Runs at the end of input, so the last line shows whether destroy stopped and shut down
        // the engine.
        controller.pause().stop().destroy();
        server.stop();
        System.out.println("  destroyed; TTS engine stopped: " + engine.isStopped() + ", shut down: " + engine.isShutdown());
    }

    private static ShadowSpeechRecognizer recognizer() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** Calls a bridge method by name off the main thread, the last argument taking the rest of the line. */
    private static void call(Object bridge, String name, String rest) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            // Only @JavascriptInterface methods are matched, so only methods the page could call
            // can be run.
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                int count = method.getParameterCount();
                // The rest is split into at most as many parts as the method has parameters, so
                // the last one keeps its spaces. Too few words makes invoke fail, and this is
                // printed as an error.
                Object[] args = count == 0 ? new Object[0] : rest.split(" ", count);
                System.out.println("  returned: " + Device.offMain(() -> method.invoke(bridge, args)));
                return;
            }
        }
        System.out.println("  unknown: " + name);
    }

    /** Prints what the page was sent, what the engine spoke and what the player did, letting playback end. */
    private static void report(ShadowTextToSpeech engine) {
        // One second is longer than the 500 ms playback, so a started player has been released
        // before events are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (String event : Device.events) System.out.println("  " + event);
        Device.events.clear();
        if (engine.getLastSpokenText() != null) System.out.println("  engine spoke: " + engine.getLastSpokenText());
        // Cleared so that the next report shows only speech from the next line.
        engine.clearLastSpokenText();
    }
}
