package com.vallenex.itvfusion.tv.yourtv.start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.tv.TvContract;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.tv.TvContractProvider;
import opbackend.BackendServer;

/**
 * The start: Robolectric as the host of the app. It starts the backend stand-in on 127.0.0.1, the
 * manifest's application (AndroidTvApp) and its launcher activity (SingleActivity), then plays a
 * script of steps, one a line: a key name (DPAD_DOWN, ENTER, BACK, ... as KeyEvent names them,
 * without KEYCODE_), "type:text" (typed key by key; ${server} is the stand-in's address) or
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
            Robolectric.buildContentProvider(TvContractProvider.class).create(TvContract.AUTHORITY);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            ActivityController<SingleActivity> controller = Robolectric.buildActivity(SingleActivity.class, launch).setup();
            OUT.mkdirs();
            List<String> steps = readSteps();
            show(controller.get(), 0, "start", 2000);
            for (int i = 0; i < steps.size(); i++) {
                String step = steps.get(i).replace("${server}", "http://127.0.0.1:" + port);
                long wait = 500;
                if (step.startsWith("type:")) {
                    KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
                    for (KeyEvent event : map.getEvents(step.substring(5).toCharArray())) {
                        controller.get().dispatchKeyEvent(event);
                    }
                } else if (step.startsWith("wait:")) {
                    wait = Long.parseLong(step.substring(5));
                } else {
                    int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + step);
                    if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                        throw new IllegalArgumentException("unknown step: " + step);
                    }
                    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                }
                show(controller.get(), i + 1, step, wait);
            }
        } finally {
            BackendServer.stop(port);
        }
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

    /** Lets the main looper (and its clock) run on for the wait, then saves the screen and prints its texts. */
    private static void show(SingleActivity activity, int index, String step, long waitMs) throws Exception {
        for (long t = 0; t < waitMs; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(OUT, String.format("step-%02d.png", index));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("[" + index + "] " + step + " -> " + png + "\n" + texts);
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
