/*
 * Exercises MainActivity's TTS and STT bridges under Robolectric, with Device's shadows recording
 * page scripts, player calls and recognizer cancels. The test drives the engine and recognizer
 * callbacks by hand: it fires the captured TextToSpeech init listener and triggers results or
 * errors on the latest SpeechRecognizer shadow. It checks page notifications with Device.sent,
 * which scans the recorded evaluateJavascript calls. Tests that call Device.setUp get a
 * recognition service, en-US availability and playable media; tests that leave it out cover the
 * unavailable and unsupported paths.
 */
package com.teldebex.learn;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.teldebex.learn.Device.offMain;
import static com.teldebex.learn.Device.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Page.class, Device.Player.class, Device.Recognizer.class})
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView page;

    @Before
    public void start() {
        // The log is static and shared across tests, so it is emptied before the activity's start
        // writes its own ready notifications.
        Device.events.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridges are looked up by name on this shadow, where the activity registered them as
        // JavaScript interfaces.
        page = shadowOf(activity.getBridge().getWebView());
    }

    private MainActivity.TTSBridge tts() {
        return (MainActivity.TTSBridge) page.getJavascriptInterface("AndroidTTS");
    }

    private MainActivity.STTBridge stt() {
        return (MainActivity.STTBridge) page.getJavascriptInterface("AndroidSTT");
    }

    private ShadowTextToSpeech engine() {
        // The activity created this engine during setup; destroyShutsTheEngineDown fetches it
        // before destroying, so the same instance is checked afterwards.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private ShadowSpeechRecognizer recognizer() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void startGivesThePageBothBridgesAgainOnResume() {
        WebView webView = activity.getBridge().getWebView();
        assertNotNull(tts());
        assertNotNull(stt());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(sent("_onTTSReady") && sent("_onSTTReady"));

        // Clearing first proves that the second pair of ready notifications comes from resume, not
        // from the original start.
        Device.events.clear();
        controller.pause().resume();
        assertTrue(sent("_onTTSReady") && sent("_onSTTReady"));
    }

    @Test
    public void speaksOnceTheEngineIsReadyInEnglish() throws Exception {
        Device.setUp(activity);
        // Before onInit fires, the bridge reports not ready and speak refuses.
        assertFalse(tts().isReady());
        assertFalse(offMain(() -> tts().speak("Hello")));

        Device.events.clear();
        // The test fires the init listener the activity passed to the engine, which is the point
        // at which the page is told TTS is ready.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts().isReady());
        assertTrue(sent("_onTTSReady"));
        assertTrue(offMain(() -> tts().speak("Hello there")));
        assertEquals("Hello there", engine().getLastSpokenText());
        // With en-US added in Device.setUp, the status is expected to read VAR_AVAIL for the
        // language.
        assertEquals("LANG=VAR_AVAIL ENGINE=en-US", tts().checkStatus());
        assertFalse(offMain(() -> tts().speak(null)));
    }

    @Test
    public void speakFailsWithoutTheLanguage() throws Exception {
        // Here Device.setUp is skipped, so no language is available: speak fails, checkStatus
        // reports NOT_SUPPORTED and nothing reaches the engine.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertFalse(offMain(() -> tts().speak("Hello")));
        assertEquals("LANG=NOT_SUPPORTED ENGINE=en-US", tts().checkStatus());
        assertNull(engine().getLastSpokenText());
    }

    @Test
    public void grantingTheMicrophoneStartsTheRecognitionItWaitedFor() throws Exception {
        Device.setUp(activity);
        // Without RECORD_AUDIO, start asks for it with request code 1001 and reports
        // NEED_PERMISSION instead of listening.
        assertEquals("NEED_PERMISSION", offMain(stt()::start));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Arrays.asList(RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

        shadowOf(activity).grantPermissions(RECORD_AUDIO);
        // The permission is granted first so any later check by the activity passes; the result
        // callback is then called directly with the same request.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertTrue(sent("_onSttPermResult(true)"));
        // Recognition starts after the callback returns, so the test polls up to 300 × 10 ms for
        // it to begin running.
        assertTrue(offMain(() -> { for (int i = 0; i < 300 && !stt().isRunning(); i++) Thread.sleep(10); return stt().isRunning(); }));
        assertEquals("RUNNING", stt().getResult());

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world", "hello word")));
        recognizer().triggerOnResults(results);
        assertFalse(stt().isRunning());
        // Every alternative in the results list is kept, joined by newlines in the recognizer's
        // order.
        assertEquals("hello world\nhello word", stt().getResult());
    }

    @Test
    public void recognitionReportsErrorsNoMatchAndStops() throws Exception {
        Device.setUp(activity);
        shadowOf(activity).grantPermissions(RECORD_AUDIO);
        assertEquals("OK", offMain(stt()::start));
        // ERROR_NO_MATCH is 7, so a recognizer error is reported by its number as err_7.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("ERROR:err_7", stt().getResult());

        assertEquals("OK", offMain(stt()::recordStart));
        // A bundle with no results list is reported as no_match rather than as an empty result.
        recognizer().triggerOnResults(new Bundle());
        assertEquals("ERROR:no_match", stt().getResult());

        assertEquals("OK", offMain(stt()::recordStart));
        assertTrue(stt().isRunning());
        Device.events.clear();
        // stop is expected to let the recognizer finish, not cancel it: no cancel is recorded, end
        // of speech keeps RUNNING, and the later results are still delivered.
        stt().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Device.events.contains("recognizer: cancel"));
        recognizer().triggerOnEndOfSpeech();
        assertEquals("RUNNING", stt().getResult());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        recognizer().triggerOnResults(results);
        assertFalse(stt().isRunning());
        assertEquals("hello", stt().getResult());
    }

    @Test
    public void deniedMicrophoneTellsThePageAndStartsNothing() throws Exception {
        Device.setUp(activity);
        assertEquals("NEED_PERMISSION", offMain(stt()::start));
        // The permission is never granted here; only a denied result is delivered.
        activity.onRequestPermissionsResult(1001, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_DENIED});
        assertTrue(sent("_onSttPermResult(false)"));
        // Idling runs anything the denial might have posted, so the check below would catch a
        // start that happened anyway.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stt().isRunning());
    }

    @Test
    public void recognitionIsUnavailableWithoutAService() throws Exception {
        // No recognition service is registered without Device.setUp, so both start paths report
        // UNAVAILABLE before asking for the microphone.
        assertEquals("UNAVAILABLE", offMain(stt()::start));
        assertEquals("UNAVAILABLE", offMain(stt()::recordStart));
    }

    @Test
    public void destroyShutsTheEngineDown() {
        ShadowTextToSpeech engine = engine();
        controller.pause().stop().destroy();
        assertTrue(engine.isStopped() && engine.isShutdown());
    }
}
