package com.vallenex.itvfusion.tv.yourtv.start;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.tv.TvContractProvider;
import opbackend.BackendServer;

/**
 * The start: Robolectric as the host of the app. It starts the backend stand-in on 127.0.0.1, the
 * manifest's application (AndroidTvApp) and its launcher activity (SingleActivity), then plays a
 * script of steps, one a line: a key name (DPAD_DOWN, ENTER, BACK, ... as KeyEvent names them,
 * without KEYCODE_), "type:text" (typed key by key; ${server} is the stand-in's address), "keyboard:text" (the
 * on-screen keyboard's text into the focused field), "speak:words" (the speech recognizer hears them) or
 * "wait:ms". After each step the main looper runs on (500 ms, or the wait), the screen is saved
 * as target/start/step-NN.png and the texts shown are printed.
 * <p>
 * Run: mvn -B -o test -Dtest=Start -Dstart.script=FILE (or -Dstart.steps="STEP;STEP;...").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File OUT = new File("target/start");

    @Test
    public void run() throws Exception {
        int port = BackendServer.start(0);
        try {
            ActivityController<SingleActivity> controller = launch();
            OUT.mkdirs();
            List<String> steps = readSteps();
            show(controller.get(), 0, "start", 2000);
            for (int i = 0; i < steps.size(); i++) {
                String step = steps.get(i);
                show(controller.get(), i + 1, step, play(controller.get(), step, port));
            }
        } finally {
            TrackingDataManager.release(); // the process's end takes it with it
            BackendServer.stop(port);
        }
    }

    /** The host's start of the app: its TV provider, a network, no touch mode; the launcher's intent to SingleActivity. */
    public static ActivityController<SingleActivity> launch() {
        Robolectric.buildContentProvider(TvContractProvider.class).create(TvContract.AUTHORITY);
        connectNetwork();
        // A TV is not in touch mode: the remote's keys move the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The user allowed the microphone (the voice prompt asks for it).
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        return trackCurrentFocus(Robolectric.buildActivity(SingleActivity.class, launch).setup());
    }

    /** The activity's current focus is the window's focused view (Robolectric's answers only what a test set). */
    private static ActivityController<SingleActivity> trackCurrentFocus(ActivityController<SingleActivity> controller) {
        SingleActivity activity = controller.get();
        Shadows.shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(
                (oldFocus, newFocus) -> Shadows.shadowOf(activity).setCurrentFocus(newFocus));
        return controller;
    }

    /** Plays one step (${server} is the stand-in at the port); returns how long the app is then let run (ms). */
    public static long play(SingleActivity activity, String step, int port) throws Exception {
        step = step.replace("${server}", "http://127.0.0.1:" + port);
        if (step.startsWith("type:")) {
            KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            for (KeyEvent event : map.getEvents(step.substring(5).toCharArray())) {
                activity.dispatchKeyEvent(event);
            }
        } else if (step.startsWith("keyboard:")) {
            typeOnKeyboard(activity, step.substring(9));
        } else if (step.startsWith("speak:")) {
            speak(step.substring(6));
        } else if (step.startsWith("web:")) {
            submitWebForm(activity, step.substring(4));
        } else if (step.startsWith("wait:")) {
            return Long.parseLong(step.substring(5));
        } else {
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + step);
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
                moveFocus(activity, keyCode);
            }
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        return 500;
    }

    /** The on-screen keyboard's text: an IME commits it to the focused field's input connection (no key events). */
    private static void typeOnKeyboard(SingleActivity activity, String text) {
        View field = activity.getWindow().getDecorView().findFocus();
        if (field == null || !field.onCheckIsTextEditor()) {
            throw new IllegalStateException("no field has the focus: " + field);
        }
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    /** The speech recognizer's part (the host has none): the one last started is ready and hears the words. */
    private static void speak(String words) {
        ShadowSpeechRecognizer recognizer = Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        recognizer.triggerOnResults(results);
    }

    /** Lets the main looper (and its clock) run on for the wait; the network and the app's pipelines run in real time. */
    public static void run(long waitMs) throws InterruptedException {
        for (long t = 0; t < waitMs; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** The texts shown, one a line ("<focused>" after the focused one). */
    public static String texts(SingleActivity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /** The device is on a network with internet (Robolectric's active network has no capabilities). */
    private static void connectNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** What the window does with an arrow key that no view took: the focus moves that way (ViewRootImpl). */
    private static void moveFocus(SingleActivity activity, int keyCode) {
        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        View focused = activity.getWindow().getDecorView().findFocus();
        View next = focused != null ? focused.focusSearch(direction) : null;
        if (next != null) {
            next.requestFocus(direction);
        }
    }

    /**
     * The web view's part, which Robolectric's does not play: its page's form is sent with the fields
     * ("name=value&..."), and the answer's script calls (Interface.method("string")) reach the page's
     * JavaScript interfaces.
     */
    private static void submitWebForm(SingleActivity activity, String fields) throws Exception {
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        if (web == null) {
            throw new IllegalStateException("no web view on screen");
        }
        ShadowWebView shadow = Shadows.shadowOf(web);
        String page = shadow.getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(page + (page.contains("?") ? "&" : "?") + fields).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(html);
        while (call.find()) {
            Object target = shadow.getJavascriptInterface(call.group(1));
            String argument = (String) new JSONTokener(call.group(3)).nextValue();
            target.getClass().getMethod(call.group(2), String.class).invoke(target, argument);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> readSteps() throws Exception {
        String script = System.getProperty("start.script");
        List<String> lines = script != null
                ? Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)
                : Arrays.asList(System.getProperty("start.steps", "").split(";"));
        List<String> steps = new ArrayList<>();
        for (String line : lines) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                steps.add(line.trim());
            }
        }
        return steps;
    }

    /** Lets the app run for the wait, then saves the screen and prints its texts. */
    private static void show(SingleActivity activity, int index, String step, long waitMs) throws Exception {
        run(waitMs);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(OUT, String.format("step-%02d.png", index));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String texts = texts(activity);
        View focus = root.findFocus();
        System.out.println("[" + index + "] " + step + " -> " + png + "\n" + texts + "    focus: "
                + (focus == null ? "none" : focus.getClass().getSimpleName() + (focus.getId() > 0
                ? " " + activity.getResources().getResourceEntryName(focus.getId()) : "")));
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("    ").append(((TextView) view).getText()).append(view.isFocused() ? "  <focused>" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
