package com.vallenex.itvfusion.tv.yourtv.start;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.player.ShadowMediaPlayerWithTracks;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import aichat.AiChatServer;
import host.tv.TvContractProvider;
import opbackend.BackendServer;
import opbackend.Json;

/**
 * The start: Robolectric as the host of the app. It starts the backend stand-in on 127.0.0.1, the
 * manifest's application (AndroidTvApp) and its launcher activity (SingleActivity), then plays a
 * script of steps, one a line: a key name (DPAD_DOWN, ENTER, BACK, ... as KeyEvent names them,
 * without KEYCODE_), "type:text" (typed key by key; ${server} is the stand-in's address), "keyboard:text" (the
 * on-screen keyboard's text into the focused field), "speak:words" (the speech recognizer hears them) or
 * "wait:ms"; the two outside services' parts go through the stand-in: "voice:{json}" (the voice gateway's command to
 * this device) and "eas:{json}" (the operator's alert to every device); the system's: "media:pause|play|seek=ms|next"
 * (a media controller's command to the app's session), "hdmi:0|1" (the TV's HDMI plug) and "pip:full" (the picture in
 * picture window expanded). After each step the main looper runs on (500 ms, or the wait), the screen is saved
 * as target/start/step-NN.png and the texts shown are printed.
 * <p>
 * Run: mvn -B -o test -Dtest=Start -Dstart.script=FILE[,FILE...] (played one after the other), or
 * -Dstart.steps="STEP;STEP;..."; and -Dstart.seed=FILE for another seed of the stand-in than stubs/backend/seed.json; -Dstart.developer=true: the device's developer options on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = ShadowMediaPlayerWithTracks.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File OUT = new File("target/start");
    private static final Map<SurfaceView, Surface> SURFACES = new WeakHashMap<>();
    private static final Set<SurfaceHolder.Callback> TOLD = Collections.newSetFromMap(new WeakHashMap<>());
    private static ActivityController<SingleActivity> shown;
    private static boolean pip;
    private static int toasts;

    @Test
    public void run() throws Exception {
        int port = startBackend(System.getProperty("start.seed", "stubs/backend/seed.json"));
        int aiPort = startAiChat();
        try {
            if (Boolean.getBoolean("start.developer")) {
                Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
            }
            launch();
            OUT.mkdirs();
            List<String> steps = readSteps();
            show(activity(), 0, "start", 2000);
            for (int i = 0; i < steps.size(); i++) {
                String step = steps.get(i);
                long wait = play(activity(), step, port);
                show(activity(), i + 1, step, wait);
            }
        } finally {
            TrackingDataManager.release(); // the process's end takes it with it
            BackendServer.stop(port);
            AiChatServer.stop(aiPort);
        }
    }

    /** The backend stand-in on the port where the assisted login's page (R.string.assisted_login_login_url) sends the user. */
    private static int startBackend(String seed) throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.assisted_login_login_url)).getPort();
        try {
            return BackendServer.start(port, new File(seed).toPath());
        } catch (BindException e) {
            System.out.println("port " + port + " is taken: the backend stand-in takes another");
            return BackendServer.start(0, new File(seed).toPath());
        }
    }

    /** The AI companion's chat stand-in on the port of R.string.ai_server_url (or the one already there). */
    private static int startAiChat() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ai_server_url)).getPort();
        try {
            return AiChatServer.start(port);
        } catch (BindException e) {
            System.out.println("port " + port + " is taken: the AI chat stand-in there answers");
            return -1;
        }
    }

    /** The activity that the host shows now: the launcher's, or the one that a restart started. */
    public static SingleActivity activity() {
        return shown.get();
    }

    /** The user leaves the app: its activity stops and goes. */
    public static void leave() {
        if (shown != null && !shown.get().isDestroyed()) {
            shown.pause().stop().destroy();
        }
    }

    /**
     * The host's start of the app: its TV provider, a network, a TV's features, no touch mode, streams that play; the
     * launcher's intent to SingleActivity.
     */
    public static ActivityController<SingleActivity> launch() {
        Robolectric.buildContentProvider(TvContractProvider.class).create(TvContract.AUTHORITY);
        connectNetwork();
        ShadowPackageManager features = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        features.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        features.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        registerStreams();
        pip = false;
        toasts = ShadowToast.shownToastCount();
        // A TV is not in touch mode: the remote's keys move the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The user allowed the microphone (the voice prompt asks for it).
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shown = trackCurrentFocus(Robolectric.buildActivity(SingleActivity.class, launch).setup());
        return shown;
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
    @SuppressWarnings("unchecked")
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
        } else if (step.startsWith("intent:")) {
            // A launch or a link from another app (the launcher) reaches the running (single task) activity, left
            // for that app, as a new intent before it comes back.
            shown.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(step.substring(7))).setClass(activity, SingleActivity.class));
            shown.restart().resume();
        } else if (step.startsWith("push:")) {
            PushNotifications.getHandler().onMessageReceived(new JSONObject(step.substring(5)));
        } else if (step.startsWith("activate:")) {
            activate(activity, step.substring(9));
        } else if (step.startsWith("stream:")) {
            otherDeviceStream(port, Uri.parse("?" + step.substring(7)));
        } else if (step.startsWith("voice:")) {
            BackendServer.voice(ItvSession.getInstance().getSessionData().getDeviceId(), (Map<String, Object>) Json.parse(step.substring(6)));
        } else if (step.startsWith("eas:")) {
            BackendServer.alert((Map<String, Object>) Json.parse(step.substring(4)));
        } else if (step.startsWith("media:")) {
            media(activity, step.substring(6));
        } else if (step.startsWith("hdmi:")) {
            activity.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, Integer.parseInt(step.substring(5))));
        } else if (step.equals("pip:full")) {
            // The user expands the picture in picture window: the activity goes back to full screen.
            Field mode = ShadowActivity.class.getDeclaredField("isInPictureInPictureMode");
            mode.setAccessible(true);
            mode.set(Shadows.shadowOf(activity), false);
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

    /**
     * The system's media session service: a controller's command (pause, play, seek=ms, next) reaches the app's session
     * (the one on its activity's controller) as the service's binder call on the session does.
     */
    private static void media(SingleActivity activity, String command) throws Exception {
        Object stub = field(field(session(activity), "mSessionFwk"), "mCbStub");
        String[] name = command.split("=");
        boolean seek = name.length > 1;
        Method call = seek ? stub.getClass().getMethod("onSeekTo", String.class, int.class, int.class, long.class)
                : stub.getClass().getMethod("on" + Character.toUpperCase(name[0].charAt(0)) + name[0].substring(1), String.class, int.class, int.class);
        call.setAccessible(true);
        call.invoke(stub, seek ? new Object[]{"host", 0, 0, Long.parseLong(name[1])} : new Object[]{"host", 0, 0});
    }

    /** The app's session (on its activity's controller), as the system's session service holds it. */
    private static Object session(SingleActivity activity) throws ReflectiveOperationException {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        return controller == null ? null : ((AtomicReference<?>) field(controller.getSessionToken().getExtraBinder(), "mMediaSessionImplRef")).get();
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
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

    /**
     * Lets the main looper (and its clock) run on for the wait, the host doing its part between frames; the network and
     * the app's pipelines run in real time.
     */
    public static void run(long waitMs) throws InterruptedException {
        for (long t = 0; t < waitMs; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            host();
            Thread.sleep(50);
        }
    }

    /**
     * The host's part between frames: an activity that finished and started its next one (a restart) is replaced by
     * it, the window's video surface gives its surface to those who listen on it, and an activity that asked for
     * picture in picture (or was expanded from it) is told of its mode, paused in it and resumed out of it.
     */
    private static void host() {
        if (shown == null) {
            return;
        }
        if (shown.get().isInPictureInPictureMode() != pip) {
            pip = !pip;
            if (pip) {
                shown.pause();
            }
            shown.get().onPictureInPictureModeChanged(pip, shown.get().getResources().getConfiguration());
            if (!pip) {
                shown.resume();
            }
        }
        ShadowActivity activity = Shadows.shadowOf(shown.get());
        Intent next = activity.peekNextStartedActivity();
        if (shown.get().isFinishing() && next != null && next.getComponent() != null
                && SingleActivity.class.getName().equals(next.getComponent().getClassName())) {
            activity.getNextStartedActivity();
            leave();
            shown = trackCurrentFocus(Robolectric.buildActivity(SingleActivity.class, next).setup());
        }
        createVideoSurface(shown.get());
    }

    /**
     * The device's part: each stream of the stand-in opens as an hour of video; a live one (/media/live-) as an
     * hour's window whose end keeps coming, so that it plays on at its live edge and does not end; an ad's media file
     * (/media/ad-) as the 15 s that its VAST gives; one that the server refuses never gets ready.
     */
    public static void registerStreams() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info;
            try {
                Field url = DataSource.class.getDeclaredField("dataSource");
                url.setAccessible(true);
                String stream = String.valueOf(url.get(source));
                info = new ShadowMediaPlayer.MediaInfo(stream.contains("/media/ad-") ? 15_000 : 3_600_000, 100);
                if (!opens(stream)) {
                    info.setPreparationDelay(-1);
                }
                if (stream.contains("/media/live-")) {
                    info.events.remove(info.duration);
                    info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return info;
        });
    }

    /** Whether the server serves the stream (the device's player fails on one that it refuses or cannot reach). */
    private static boolean opens(String stream) {
        try {
            return ((HttpURLConnection) new URL(stream).openConnection()).getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The host's compositor, which Robolectric does not play: the window's video surface (behind the screens) has its
     * surface, and each one who listens on its holder hears of it once.
     */
    public static void createVideoSurface(SingleActivity activity) {
        SurfaceView view = activity.findViewById(R.id.video_surface);
        if (view == null) {
            return;
        }
        ShadowSurfaceView.FakeSurfaceHolder fake = Shadows.shadowOf(view).getFakeSurfaceHolder();
        Surface surface = SURFACES.computeIfAbsent(view, v -> new Surface(new SurfaceTexture(0)));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            if (TOLD.add(callback)) {
                callback.surfaceCreated(holder);
            }
        }
    }

    /** The user's phone: the web page of the assisted login (the address that the screen shows) activates the code shown. */
    private static void activate(SingleActivity activity, String credentials) throws Exception {
        TextView code = activity.findViewById(R.id.code);
        URL page = new URL(activity.getString(R.string.assisted_login_login_url) + "?code=" + code.getText() + "&" + credentials);
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        System.out.println("activate " + page + ": " + connection.getResponseCode());
        connection.disconnect();
    }

    /** Another device of the account (username, password, device) logs in and plays the content (id): one stream. */
    private static void otherDeviceStream(int port, Uri args) throws Exception {
        Map<String, Object> device = Map.of("uuid", args.getQueryParameter("device"), "deviceName", args.getQueryParameter("device"));
        String token = (String) post(port, "client/login", null, Map.of("username", args.getQueryParameter("username"),
                "password", args.getQueryParameter("password"), "device", device)).get("authorization");
        System.out.println("stream " + args + ": " + post(port, "prm/playback", token, Map.of("id", args.getQueryParameter("id"))));
    }

    /** Another device's call to the backend stand-in's collection (with its token, if any): the answer. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(int port, String collection, String token, Map<String, Object> body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + collection).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The texts shown, one a line ("<focused>" after the focused one). */
    public static String texts(SingleActivity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /** The device is on a network with internet: an Ethernet one with its DNS server (Robolectric's active network is a
     * mobile one without a type name, capabilities or link properties). */
    private static void connectNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(ethernet, "mTypeName", "ETHERNET");
        Shadows.shadowOf(cm).setActiveNetworkInfo(ethernet);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddresses.parseNumericAddress("192.168.1.1"));
        Shadows.shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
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
        if (focused == null) {
            // No view has the focus: the window gives it back to its default (ViewRootImpl's restoreDefaultFocus).
            activity.getWindow().getDecorView().restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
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
        for (int waited = 0; web == null && waited < 15_000; waited += 500) {
            // The user waits for the sign-in page to show (a busy device takes its time).
            run(500);
            web = find(activity.getWindow().getDecorView(), WebView.class);
        }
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
        List<String> lines = new ArrayList<>();
        for (String file : script != null ? script.split(",") : new String[0]) {
            lines.addAll(Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));
        }
        if (script == null) {
            lines = Arrays.asList(System.getProperty("start.steps", "").split(";"));
        }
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
        String texts = texts(activity) + (activity.isInPictureInPictureMode() ? "    (picture in picture)\n" : "");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            texts += "    toast: " + ShadowToast.getTextOfLatestToast() + "\n";
        }
        for (Intent next; (next = Shadows.shadowOf(activity).peekNextStartedActivity()) != null && (next.getComponent() == null
                || !activity.getPackageName().equals(next.getComponent().getPackageName())); Shadows.shadowOf(activity).getNextStartedActivity()) {
            texts += "    started for another app: action " + next.getAction() + ", data " + next.getData() + ", package "
                    + (next.getPackage() != null || next.getComponent() == null ? next.getPackage() : next.getComponent().getPackageName()) + "\n";
        }
        WebView web = find(root, WebView.class);
        if (web != null) {
            texts += "    web view: " + Shadows.shadowOf(web).getLastLoadedUrl() + "\n";
        }
        Object session = session(activity);
        if (session != null && (step.startsWith("media:") || step.startsWith("hdmi:"))) {
            PlaybackStateCompat state = (PlaybackStateCompat) field(session, "mPlaybackState");
            MediaMetadataCompat metadata = (MediaMetadataCompat) field(session, "mMetadata");
            texts += "    session: " + (state == null ? null : "state " + state.getState() + " at " + state.getPosition() + " ms") + ", title " + (metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)) + "\n";
        }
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
