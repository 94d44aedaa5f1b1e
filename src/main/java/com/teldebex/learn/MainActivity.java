/*
 * Hosts a Capacitor web view and exposes two Java objects to its pages: AndroidTTS, for speech
 * output and proxied HTTP calls, and AndroidSTT, for speech recognition that the page polls for
 * results. Speech output uses either the on-device TextToSpeech engine or an MP3 fetched from an
 * HTTP API. onCreate starts the TTS engine and schedules bridge injection, which retries every
 * second until the bridge and its WebView exist, and onResume injects again. Readiness and
 * permission outcomes reach the page by evaluating optional window callbacks (_onTTSReady,
 * _onSTTReady, _onSttPermResult). JavaScript interface methods run on a WebView background thread,
 * so state touched from both sides lives on the activity and the bridges. That state is the
 * engine, ttsInitialized, the pending permission action and the recognition fields.
 */
package com.teldebex.learn;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity implements TextToSpeech.OnInitListener {

    /**
     * Request code that links the RECORD_AUDIO request made by STTBridge.start to the check in
     * onRequestPermissionsResult.
     */
    private static final int STT_PERMISSION_CODE = 1001;
    private TextToSpeech tts;
    /**
     * Set to true only in onInit after a successful engine start; isReady and speak read it from
     * the JavaScript thread.
     */
    private boolean ttsInitialized = false;
    /**
     * Set by STTBridge.start when the permission is missing, and overwritten on each such request;
     * run once and cleared only when the grant arrives.
     */
    private Runnable onSttPermissionGranted = null;
    /**
     * Kept across injections so that repeat calls from onResume reuse the same recognizer state.
     * TTSBridge is rebuilt on every injection, so its cached workingBase starts empty each time.
     */
    private STTBridge sttBridge = null;

    /**
     * 注入 TTS + STT Bridge 到 WebView（不允许 mixed content）
     */
    private void injectBridge() {
        try {
            // The Capacitor bridge may not exist yet at the first attempt, 300 ms after onCreate,
            // so the method reschedules itself one second later until it does.
            if (getBridge() == null || getBridge().getWebView() == null) {
                new Handler(getMainLooper()).postDelayed(() -> injectBridge(), 1000);
                return;
            }

            WebView wv = getBridge().getWebView();
            WebSettings ws = wv.getSettings();
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // File URLs are allowed to load, but pages served from file URLs get no access to
            // other file or cross-origin content.
            ws.setAllowFileAccess(true);
            ws.setAllowFileAccessFromFileURLs(false);
            ws.setAllowUniversalAccessFromFileURLs(false);

            // Registering again under the same name replaces the earlier object, so repeated
            // injection does not stack bridges.
            wv.addJavascriptInterface(new TTSBridge(), "AndroidTTS");
            if (sttBridge == null) sttBridge = new STTBridge();
            wv.addJavascriptInterface(sttBridge, "AndroidSTT");

            // Tells an already loaded page that the bridges are present; the guard and try/catch
            // make this a no-op when the page defines no callback.
            wv.evaluateJavascript(
                "try{window._onTTSReady&&window._onTTSReady()}catch(e){}",
                result -> { }
            );
            wv.evaluateJavascript(
                "try{window._onSTTReady&&window._onSTTReady()}catch(e){}",
                result -> { }
            );
        } catch (Exception e) {
            // 延迟重试
            new Handler(getMainLooper()).postDelayed(() -> injectBridge(), 1000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is its own OnInitListener; engine start is asynchronous and finishes in
        // onInit.
        tts = new TextToSpeech(this, this);
        new Handler(getMainLooper()).postDelayed(() -> injectBridge(), 300);
    }

    @Override
    public void onInit(int status) {
        // On failure ttsInitialized stays false, so isReady reports false and speak refuses, while
        // playTTS does not depend on the engine at all.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            tts.setLanguage(Locale.US);
            ttsInitialized = true;
            // 通知 WebView TTS 已就绪
            try {
                // The page can get _onTTSReady both from here and from injectBridge, which sends
                // it even before the engine is up; only isReady tells whether the engine has
                // finished.
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().evaluateJavascript(
                        "try{window._onTTSReady&&window._onTTSReady()}catch(e){}",
                        result -> { }
                    );
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Setting the field to null makes speak and checkStatus return early if the page calls
        // them after destruction.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // Stops, cancels and destroys any live recognizer so that it does not outlive the
        // activity.
        if (sttBridge != null) sttBridge.destroyRecognizer();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults (an interrupted request) is ignored, so the pending action does
        // not run and the page gets no callback.
        if (requestCode == STT_PERMISSION_CODE && grantResults.length > 0) {
            // Only the first entry is checked because start requests RECORD_AUDIO alone.
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted && onSttPermissionGranted != null) {
                // The pending action starts startListeningInternal on a new thread. That method
                // blocks on a latch that only the main thread can release, so calling it directly
                // from this main-thread callback would wait out its three-second timeout.
                onSttPermissionGranted.run();
                onSttPermissionGranted = null;
            }
            // 通知 WebView 权限结果
            try {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    // The boolean is written into the script as the literal true or false.
                    getBridge().getWebView().evaluateJavascript(
                        "try{if(window._onSttPermResult)window._onSttPermResult(" + granted + ")}catch(e){}",
                        result -> { }
                    );
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        // Each resume registers both JavaScript objects again; see injectBridge for the retry
        // loop.
        super.onResume();
        // 确保 bridge 注入成功
        injectBridge();
    }

    /**
     * TTS Bridge -- JavaScript 可调用
     *   speak(text)  — 本地合成朗读
     *   playTTS(text) — 服务端 MP3 播放
     *   apiGet(path)  — 原生 HTTP GET 到 API
     *   apiPost(path, body) — 原生 HTTP POST 到 API
     *   isReady()     — 检查是否就绪
     *   checkStatus() — 返回诊断信息
     */
    public class TTSBridge {

        /**
         * Comma-separated base URLs come from the system property learn.api.bases, or from the two
         * built-in defaults if it is unset; the list order is the probe order in resolveBase.
         */
        private static final String[] API_BASES = System.getProperty("learn.api.bases", String.join(",",
            "https://learn.example",
            "http://192.168.3.49:8080"
        )).split(",");
        /**
         * Cached by the first resolveBase call and never cleared for the life of this bridge
         * object.
         */
        private String workingBase = null;

        /**
         * Probes each base in list order with a GET to the TTS endpoint, allowing 5 s to connect
         * and 5 s to read, and keeps the first that answers 200. If none does, the first base is
         * used anyway. Example: the first base times out and the second returns 200, so the second
         * is cached and returned without any further probes.
         */
        private String resolveBase() {
            if (workingBase != null) return workingBase;
            for (String base : API_BASES) {
                try {
                    URL url = new URL(base + "/api/tts?text=ping");
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    c.setRequestMethod("GET");
                    int code = c.getResponseCode();
                    c.disconnect();
                    if (code == 200) {
                        workingBase = base;
                        return workingBase;
                    }
                } catch (Exception ignored) {}
            }
            workingBase = API_BASES[0]; // fallback
            return workingBase;
        }

        // ===== 平台代理 API =====

        @JavascriptInterface
        public String apiGet(String endpoint) {
            // Runs synchronously on the JavaScript bridge thread, so the page's call blocks until
            // the response text or the error JSON is ready.
            return nativeApiCall(endpoint, "GET", null);
        }

        @JavascriptInterface
        public String apiPost(String endpoint, String jsonBody) {
            return nativeApiCall(endpoint, "POST", jsonBody);
        }

        /**
         * Builds the URL as base + "/api/" + endpoint with the endpoint left unencoded, so
         * "words?id=3" requests /api/words?id=3. The response body is returned as text for any
         * status code. Any exception becomes {"error":"message"}, with double quotes in the
         * message replaced by single quotes so the result still parses.
         */
        private String nativeApiCall(String endpoint, String method, String body) {
            String base = resolveBase();
            try {
                String urlStr = base + "/api/" + endpoint;
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);

                // Only a non-empty body is written, so apiPost with "" sends a POST that has no
                // body but still carries the JSON content type.
                if (body != null && !body.isEmpty()) {
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                }

                int code = conn.getResponseCode();
                // Statuses of 400 and above are read from the error stream. If the server sends no
                // error body, that stream is null, the reader constructor throws, and the catch
                // returns the error JSON.
                InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line response comes back as a single
                // joined line.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                return sb.toString();
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "unknown";
                return "{\"error\":\"" + msg.replace("\"", "'") + "\"}";
            }
        }

        // ===== TTS 合成播放 =====

        @JavascriptInterface
        public void playTTS(String text) {
            // Network and file work run on a new thread so that playTTS returns at once; failures
            // at any step are swallowed and the page gets no signal.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String base = resolveBase();
                        // The text is URL-encoded into the query string, so spaces and non-ASCII
                        // characters survive the request.
                        String apiUrl = base + "/api/tts?text=" + URLEncoder.encode(text, "UTF-8");
                        URL url = new URL(apiUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(15000);
                        conn.connect();
                        // Save MP3 to cache directory then play
                        File cacheDir = getCacheDir();
                        // The cache file name comes from the text's hashCode; for example, "a" has
                        // hash 97 and gives tts_97.mp3, and the hash can be negative.
                        File mp3File = new File(cacheDir, "tts_" + text.hashCode() + ".mp3");
                        // Copies the body in 4 KB chunks; the finally block disconnects even if
                        // the copy fails partway.
                        try (InputStream is = conn.getInputStream();
                             FileOutputStream fos = new FileOutputStream(mp3File)) {
                            byte[] buf = new byte[4096];
                            int len;
                            while ((len = is.read(buf)) != -1) fos.write(buf, 0, len);
                        } finally {
                            conn.disconnect();
                        }
                        // The player is created and started on the UI thread, after the download
                        // has finished on the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MediaPlayer mp = new MediaPlayer();
                                try {
                                    mp.setDataSource(mp3File.getAbsolutePath());
                                    // Completion, the error listener and the catch below each
                                    // release the player and delete the file, so played clips do
                                    // not pile up in the cache.
                                    mp.setOnCompletionListener(mediaPlayer -> { mediaPlayer.release(); mp3File.delete(); });
                                    mp.setOnErrorListener((mediaPlayer, what, extra) -> {
                                        mediaPlayer.release();
                                        mp3File.delete();
                                        // Returning true marks the error as handled, so
                                        // MediaPlayer does not also call the completion listener
                                        // and release the player a second time.
                                        return true;
                                    });
                                    // prepare is synchronous; it reads the local file the worker
                                    // thread has just finished writing.
                                    mp.prepare();
                                    mp.start();
                                } catch (Exception e) {
                                    mp.release();
                                    mp3File.delete();
                                }
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }).start();
        }

        /** 检查 TTS 是否就绪 */
        @JavascriptInterface
        public boolean isReady() {
            return ttsInitialized;
        }

        /** 诊断：检查语言包状态 */
        @JavascriptInterface
        public String checkStatus() {
            // ENGINE=en-US in the result is fixed text; only the language availability is actually
            // queried.
            if (tts == null) return "TTS_NULL";
            int res = tts.isLanguageAvailable(Locale.US);
            // Other return codes show up as UNKNOWN_ followed by the number.
            String langStatus = (res == TextToSpeech.LANG_NOT_SUPPORTED) ? "NOT_SUPPORTED" :
                    (res == TextToSpeech.LANG_MISSING_DATA) ? "MISSING_DATA" :
                    (res == TextToSpeech.LANG_AVAILABLE) ? "AVAILABLE" :
                    (res == TextToSpeech.LANG_COUNTRY_AVAILABLE) ? "COUNTRY_AVAIL" :
                    (res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) ? "VAR_AVAIL" : "UNKNOWN_" + res;
            return "LANG=" + langStatus + " ENGINE=en-US";
        }

        /** 朗读文本，返回 true 表示已发起 */
        @JavascriptInterface
        public boolean speak(String text) {
            // A false result means nothing was queued: the engine is gone, the text is null, or
            // initialisation has not succeeded.
            if (tts == null || text == null || !ttsInitialized) return false;

            // 检查语言包是否可用
            int ready = tts.isLanguageAvailable(Locale.US);
            // Only missing data or no support block speech; the three positive levels (language,
            // country, variant) all go ahead.
            if (ready == TextToSpeech.LANG_NOT_SUPPORTED ||
                ready == TextToSpeech.LANG_MISSING_DATA) {
                return false;
            }

            try {
                tts.setLanguage(Locale.US);
                Bundle params = new Bundle();
                // QUEUE_FLUSH cuts off any utterance still playing or queued. A true result means
                // the request was queued, not that speech has finished.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "utt");
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * STT Bridge — JavaScript 可调用
     *   start()        — 发起语音识别（缺少录音权限时请求权限）
     *   recordStart()  — 开始录音/识别（不检查权限，返回 OK/ERROR/UNAVAILABLE）
     *   isRunning()    — 是否正在识别
     *   getResult()    — 获取结果/错误/RUNNING
     *   stop()         — 停止识别
     *   ping()         — 检查各 API 端点连通性
     */
    public class STTBridge {

        /**
         * Created and destroyed on the main thread through startListeningInternal, and from
         * onDestroy.
         */
        private SpeechRecognizer recognizer = null;
        private Intent recognizerIntent = null;
        /**
         * The three volatile fields are written by recognition callbacks on the main thread and
         * read by getResult and isRunning on the JavaScript thread.
         */
        private volatile boolean sttRunning = false;
        private volatile String sttResult = "";
        private volatile String sttError = "";

        private Boolean googleSttAvailable = null;

        /**
         * Asks the system on every call whether a recognition service is available; the answer is
         * not cached.
         */
        private boolean isGoogleSttAvailable() {
            return SpeechRecognizer.isRecognitionAvailable(MainActivity.this);
        }

        /**
         * Builds a new recognizer and intent; if recognition is unavailable it leaves recognizer
         * null, which startListeningInternal reports as UNAVAILABLE.
         */
        private void initRecognizer() {
            if (!isGoogleSttAvailable()) {
                recognizer = null;
                return;
            }
            recognizer = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
            if (recognizer == null) {
                googleSttAvailable = false;
                return;
            }

            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
            // Results are limited to en-US, with up to 10 alternatives per session.
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle p) { }
                @Override public void onBeginningOfSpeech() { }
                @Override public void onRmsChanged(float r) { }
                @Override public void onBufferReceived(byte[] b) { }
                @Override
                public void onEndOfSpeech() { }
                @Override
                public void onError(int err) {
                    // Clearing sttRunning ends polling; sttResult stays empty, so code 7 appears
                    // as "ERROR:err_7" in getResult.
                    sttRunning = false;
                    sttError = "err_" + err;
                }
                @Override
                public void onResults(Bundle b) {
                    sttRunning = false;
                    ArrayList<String> res = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (res == null || res.isEmpty()) {
                        sttError = "no_match";
                    } else {
                        // Alternatives are joined with newlines; for example, ["hello","hallo"]
                        // becomes "hello\nhallo".
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < res.size(); i++) {
                            if (i > 0) sb.append("\n");
                            sb.append(res.get(i));
                        }
                        sttResult = sb.toString();
                    }
                }
                @Override public void onPartialResults(Bundle b) { }
                @Override public void onEvent(int et, Bundle b) { }
            });
        }

        /** 检查各 API 端点连通性 + STT 引擎状态 */
        @JavascriptInterface
        public String ping() {
            // Checks every base in turn with a 5 s limit each and blocks the caller while it does.
            // The result has the form reachable:<bases>|failed:<base>(HTTP 500 or ExceptionClass:
            // message)|androidSTT:google_ok or google_unavail.
            List<String> ok = new ArrayList<>();
            List<String> fail = new ArrayList<>();
            // Uses the shared base list directly and does not read or change the workingBase
            // cached by TTSBridge.
            for (String base : TTSBridge.API_BASES) {
                try {
                    URL u = new URL(base + "/api/stats");
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("GET");
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    int code = c.getResponseCode();
                    c.disconnect();
                    if (code == 200) ok.add(base);
                    else fail.add(base + "(HTTP " + code + ")");
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : "unknown";
                    fail.add(base + "(" + e.getClass().getSimpleName() + ": " + msg + ")");
                }
            }
            return "reachable:" + String.join(",", ok) + "|failed:" + String.join(",", fail) + "|androidSTT:" + (isGoogleSttAvailable() ? "google_ok" : "google_unavail");
        }

        /**
         * Must run on the UI thread; the outcome arrives in onRequestPermissionsResult under
         * STT_PERMISSION_CODE.
         */
        private void requestPermissionNow() {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, STT_PERMISSION_CODE);
        }

        /**
         * Posted to the main thread by stop; the recognizer then reports through onResults or
         * onError, which clear sttRunning.
         */
        private void stopRecognitionNow() {
            recognizer.stopListening();
        }

        /**
         * 在主线程执行 startListening
         */
        private String startListeningInternal() {
            // The one-element array lets the main-thread lambda pass its status back to the
            // waiting thread.
            final String[] result = {"ERROR:unknown"};
            final CountDownLatch latch = new CountDownLatch(1);
            // SpeechRecognizer is used on the main thread, while the caller waits here for up to 3
            // s on the latch.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // Each start tears down the previous recognizer and builds a new one, so an
                    // earlier session cannot deliver results into this one.
                    destroyRecognizer();
                    initRecognizer();
                    if (recognizer == null) {
                        result[0] = "UNAVAILABLE";
                        sttRunning = false;
                        // The finally block counts down again; a second countDown on a latch
                        // already at zero has no effect.
                        latch.countDown();
                        return;
                    }
                    // Old text and errors are cleared, and sttRunning is set before listening
                    // starts, so a poll right after this sees RUNNING and never a stale result.
                    sttResult = "";
                    sttError = "";
                    sttRunning = true;
                    recognizer.startListening(recognizerIntent);
                    result[0] = "OK";
                } catch (Exception e) {
                    sttRunning = false;
                    sttError = e.getMessage();
                    result[0] = "ERROR:" + e.getMessage();
                } finally {
                    latch.countDown();
                }
            });
            try {
                // After a timeout the posted task is not cancelled and may still start listening
                // later.
                boolean done = latch.await(3, TimeUnit.SECONDS);
                if (!done) return "ERROR:timeout_main_thread";
            } catch (InterruptedException e) {
                return "ERROR:interrupted";
            }
            return result[0];
        }

        /**
         * 启动识别后立即停止，用于探测识别器是否可启动
         */
        private String probeListeningInternal() {
            try {
                String status = startListeningInternal();
                if (status.equals("OK")) {
                    recognizer.stopListening();
                    recognizer.cancel();
                    sttRunning = false;
                    return "ok";
                }
                return status;
            } catch (Exception e) {
                return "err:" + e.getMessage();
            }
        }

        /**
         * Each call has its own try so that a failure in stopListening or cancel does not skip
         * destroy; nulling the field turns stop() into a no-op.
         */
        private void destroyRecognizer() {
            if (recognizer != null) {
                try { recognizer.stopListening(); } catch (Exception ignored) {}
                try { recognizer.cancel(); } catch (Exception ignored) {}
                try { recognizer.destroy(); } catch (Exception ignored) {}
                recognizer = null;
            }
        }

        /**
         * 门面 API：recordStart()
         */
        @JavascriptInterface
        public String recordStart() {
            // Same as start but with no permission step; returns UNAVAILABLE, OK, or
            // ERROR:message.
            try {
                if (!isGoogleSttAvailable()) {
                    sttRunning = false;
                    return "UNAVAILABLE";
                }
                // 不检查录音权限，直接启动识别
                return startListeningInternal();
            } catch (Exception e) {
                sttRunning = false;
                sttError = e.getMessage();
                return "ERROR:" + e.getMessage();
            }
        }

        /** 开始监听，返回状态 */
        @JavascriptInterface
        public String start() {
            // Returns UNAVAILABLE, NEED_PERMISSION, OK, or ERROR:message. After NEED_PERMISSION
            // the page learns the outcome from _onSttPermResult, and listening then starts on its
            // own.
            try {
                if (!isGoogleSttAvailable()) return "UNAVAILABLE";
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 请求录音权限，授权后在后台线程启动识别
                    onSttPermissionGranted = () -> new Thread(this::startListeningInternal).start();
                    // The permission dialog is requested on the UI thread because this method runs
                    // on the JavaScript thread.
                    runOnUiThread(() -> requestPermissionNow());
                    return "NEED_PERMISSION";
                }
                return startListeningInternal();
            } catch (Exception e) {
                sttRunning = false;
                sttError = e.getMessage();
                return "ERROR:" + e.getMessage();
            }
        }

        @JavascriptInterface
        public void stop() {
            // Only posts while a session is running; the final result comes later, so the page
            // keeps polling getResult.
            if (recognizer != null && sttRunning) {
                new Handler(Looper.getMainLooper()).post(() -> stopRecognitionNow());
            }
        }

        /** 查询结果 */
        @JavascriptInterface
        public String getResult() {
            // The order matters: RUNNING first, then any error, then empty text. So before any
            // session, or after a session with no text and no error, the page reads
            // "ERROR:no_match".
            if (sttRunning) return "RUNNING";
            if (!sttError.isEmpty()) return "ERROR:" + sttError;
            if (sttResult.isEmpty()) return "ERROR:no_match";
            return sttResult;
        }

        @JavascriptInterface
        public boolean isRunning() {
            return sttRunning;
        }

    }
}
