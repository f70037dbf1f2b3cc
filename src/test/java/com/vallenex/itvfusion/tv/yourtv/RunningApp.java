package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Row;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.LoggedInSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.player.VideoPlayerGlue;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.start.Start;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import opbackend.BackendServer;
import opbackend.Json;

/**
 * For the tests of the jobs that run through SingleActivity (a rule): the backend stand-in, the app as the launcher
 * starts it (Start.launch), and the user's part: logging in, letting the app run until a screen shows, entering text
 * in a guided step, and clicking a label, a card or an action that the screen shows; for the player's jobs, playing
 * an item as a screen asks it (the host, Start, gives its streams and video surface).
 */
public final class RunningApp extends ExternalResource {
    private final Path seed;
    public int port;
    public SingleActivity activity;

    public RunningApp() {
        this(null);
    }

    /** With the backend stand-in seeded from that file. */
    public RunningApp(Path seed) {
        this.seed = seed;
    }

    /** A copy of the stand-in's seed, changed by the test (e.g. an account that asks for its PIN). */
    @SuppressWarnings("unchecked")
    public static Path seed(Consumer<Map<String, Object>> change) {
        try {
            Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(Paths.get("stubs/backend/seed.json")));
            change.accept(data);
            Path file = Files.createTempFile("seed", ".json");
            file.toFile().deleteOnExit();
            return Files.writeString(file, Json.write(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void before() throws Exception {
        port = seed == null ? BackendServer.start(0) : BackendServer.start(0, seed);
        try {
            // The AI companion's onboarding was gone through in an earlier session (it comes once, over home).
            SharedPreferences seen = RuntimeEnvironment.getApplication().getSharedPreferences("ai_onboarding", Context.MODE_PRIVATE);
            seen.edit().putBoolean("cust-1/acc-1/onboarding", true).putBoolean("cust-1/acc-2/onboarding", true).commit();
            activity = Start.launch().get();
            idle(2000);
        } catch (Exception | Error e) {
            after();
            throw e;
        }
    }

    @Override
    protected void after() {
        try {
            // The user leaves the app (its activity stops and goes), then its process ends, which takes the stream
            // tracking, the ad state (one a process; an ad that IMA never answers here stays "playing") and the
            // pay-per-view purchase in progress (which keeps the keys from the player) with it; the tests' JVM stays.
            Start.leave();
        } finally {
            TrackingDataManager.release();
            AdsHelper.setPlaying(false);
            ReflectionHelpers.setStaticField(PpvUiMgr.class, "instance", null);
            BackendServer.stop(port);
        }
    }

    /**
     * Logs the demo customer in from the first screen as a user does (log in on the TV, the server's address, the
     * operator, the web sign-in with the account and password), picks the first profile and waits for home.
     */
    public HomeFragment logIn() {
        profiles();
        play("DPAD_CENTER");
        return home();
    }

    /** The login's steps up to the profiles that it shows (the first one's avatar focused), before any logs in. */
    public AccountListFragment profiles() {
        play("DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER", "type:${server}", "ENTER", "wait:3000", "DPAD_CENTER", "ENTER",
                "wait:3000", "web:username=demo&password=demo123", "wait:3000");
        return await(AccountListFragment.class);
    }

    /** Presses the key and lets the app run for a second. */
    public void key(String key) {
        play(key, "wait:1000");
    }

    /** Plays the start's steps (keys, typed text, the web sign-in's form, waits; see Start). */
    public void play(String... steps) {
        try {
            for (String step : steps) {
                Start.run(Start.play(activity, step, port));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for home with its menu; the smart highlights prompt, which the customer's services bring first, is confirmed. */
    public HomeFragment home() {
        waitFor(() -> loaded(activity.getHomeFragment()) || find(SmartHighlightsEndUserOptPrompt.class) != null);
        SmartHighlightsEndUserOptPrompt prompt = find(SmartHighlightsEndUserOptPrompt.class);
        if (prompt != null) {
            prompt.onGuidedActionClicked(prompt.getActions().get(0));
            waitFor(() -> loaded(activity.getHomeFragment()));
        }
        assertTrue(texts(), loaded(activity.getHomeFragment()) && !activity.isShowingAiOnboarding());
        return activity.getHomeFragment();
    }

    private static boolean loaded(HomeFragment home) {
        return home != null && home.isResumed() && home.getAdapter() != null && home.getAdapter().size() > 0;
    }

    /** Logs in and opens the On Demand page of the menu, with its stripes. */
    public VodStorefrontFragment onDemand() {
        select(logIn(), "On Demand");
        waitFor(() -> texts().contains("All titles") && texts().contains("Harbour Lights"));
        return await(VodStorefrontFragment.class);
    }

    /** Logs in and opens the details of the On Demand title, with its buttons. */
    public VideoDetailsFragment details(String title) {
        clickItem(onDemand(), titled(title));
        VideoDetailsFragment details = await(VideoDetailsFragment.class);
        waitFor(() -> texts().contains(activity.getString(R.string.generic_btn_play)) || texts().contains("Rent"));
        return details;
    }

    /** A card's item with that title. */
    public static Predicate<Object> titled(String title) {
        return item -> item instanceof CommonInfo && title.equals(((CommonInfo) item).getTitle());
    }

    /** The logged-in session's managers. */
    public ManagerHolder managers() {
        try {
            return LoggedInSession.await(ItvSession.getInstance().home());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item of the stand-in with the id, with its details (and the account's bookmark). */
    public CommonInfo item(String id) throws Exception {
        ItvCommonObject info = new ItvCommonObject();
        info.setUri("collection://content.details?id=" + id);
        return LoggedInSession.await(managers().edge.getDetailsPromise(info));
    }

    /**
     * A programme of News One that aired two hours ago, with its details (and the account's bookmark): content on
     * demand without an ad (the stand-in gives a VOD asset a VAST URL, whose ad plays 15 s before the content).
     */
    public CommonInfo catchUpProgramme() throws Exception {
        EpgDataManager epg = managers().epg;
        TvChannel newsOne = epg.getChannelWithId("c1");
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3_600_000L;
        LoggedInSession.await(epg.promiseTvAsset(newsOne, twoHoursAgo)); // the guide collects that time
        CommonInfo[] programme = {null};
        waitFor(() -> {
            try {
                return (programme[0] = epg.getScheduledProgram(newsOne, twoHoursAgo)) != null;
            } catch (EpgDataManager.EpgNotCollectedException e) {
                return false;
            }
        });
        return item(programme[0].getContentId());
    }

    /** Plays the item as a screen of the app asks it (SingleActivity.startPlayback) and waits until it plays. */
    public MinervaPlayer startPlayback(CommonInfo item, int position, PlayMode mode) {
        SingleActivity.startPlayback(activity, item, position, mode);
        waitFor(() -> playing(item.getContentId()));
        assertTrue(item.getContentId() + " does not play:\n" + texts(), playing(item.getContentId()));
        return player();
    }

    /** The player of the full-screen playback, or null. */
    public MinervaPlayer player() {
        return activity.getPlaybackFragment() == null ? null : activity.getPlaybackFragment().getPlayer();
    }

    /** The action with that id among the player's secondary controls, or null. */
    public static Action secondaryAction(VideoPlayerGlue glue, int id) {
        ObjectAdapter actions = glue.getControlsRow() == null ? null : glue.getControlsRow().getSecondaryActionsAdapter();
        for (int i = 0; actions != null && i < actions.size(); i++) {
            if (actions.get(i) instanceof Action && ((Action) actions.get(i)).getId() == id) {
                return (Action) actions.get(i);
            }
        }
        return null;
    }

    /** Whether the player plays the content with the id (a channel, or the program of a channel with that id): its stream is open. */
    public boolean playing(String contentId) {
        MinervaPlayer player = player();
        CommonInfo content = player == null ? null : player.getCurrentContent();
        if (content == null || !player.isPrepared() || !player.isPlaying()) {
            return false;
        }
        TvChannel channel = TvChannel.getChannel(content);
        return contentId.equals(content.getContentId()) || channel != null && contentId.equals(channel.getChannelId());
    }

    /** Selects the menu entry with that title, as moving the focus onto it does: its page opens beside the menu. */
    public void select(HomeFragment home, String title) {
        for (int i = 0; i < home.getAdapter().size(); i++) {
            Object row = home.getAdapter().get(i);
            if (row instanceof Row && ((Row) row).getHeaderItem() != null
                    && title.contentEquals(((Row) row).getHeaderItem().getName())) {
                home.setSelectedPosition(i, false);
                idle(1000);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title + " in\n" + texts());
    }

    /** Opens the guide of the menu as the right key from the menu does (the menu closes), its grid focused on now. */
    public EpgFragment guide(HomeFragment home) {
        select(home, "Guide");
        EpgFragment guide = await(EpgFragment.class);
        home.startHeadersTransition(false);
        idle(1000);
        guide.getView().findViewById(R.id.grid).requestFocus();
        waitFor(() -> focusedAsset() != null);
        assertNotNull(texts(), focusedAsset());
        return guide;
    }

    /** Lets the app run (its main looper and its network) until the condition holds, 30 s at most. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
        }
    }

    /** The fragment of that type that the activity shows now (at any depth), or null. */
    public <T extends Fragment> T find(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (!fragment.isAdded() || fragment.isRemoving()) {
                continue;
            }
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Waits for a fragment of that type to show and answers it. */
    public <T extends Fragment> T await(Class<T> type) {
        waitFor(() -> find(type) != null && find(type).getView() != null);
        T fragment = find(type);
        assertNotNull(type.getSimpleName() + " is not shown:\n" + texts(), fragment);
        return fragment;
    }

    /** Waits for the guided step of that type to be the current one, with its actions. */
    public <T extends GuidedStepSupportFragment> T step(Class<T> type) {
        waitFor(() -> type.isInstance(currentStep()) && !currentStep().getActions().isEmpty());
        GuidedStepSupportFragment step = currentStep();
        assertTrue(type.getSimpleName() + " is not the current step:\n" + texts(), type.isInstance(step));
        return type.cast(step);
    }

    private GuidedStepSupportFragment currentStep() {
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    /** Types the text into the step's field and confirms it (what the field's editor hands the step). */
    public void enter(Class<? extends GuidedStepSupportFragment> type, String text) {
        GuidedStepSupportFragment step = step(type);
        for (GuidedAction action : step.getActions()) {
            if (action.isEditable()) {
                action.setTitle(text);
                step.onGuidedActionEditedAndProceed(action);
                idle(1000);
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " has no field");
    }

    /** Clicks the step's action at that position. */
    public void choose(Class<? extends GuidedStepSupportFragment> type, int position) {
        GuidedStepSupportFragment step = step(type);
        step.onGuidedActionClicked(step.getActions().get(position));
        idle(1000);
    }

    /** Clicks the label that shows that text (or the view around it that takes the click). */
    public void click(String text) {
        click(shown -> text.contentEquals(shown), "\"" + text + "\"");
    }

    /** Clicks the label that shows that text in the fragment's view. */
    public void click(Fragment fragment, String text) {
        click(fragment.getView(), shown -> text.contentEquals(shown), "\"" + text + "\"");
    }

    /** Clicks the label whose text begins so (e.g. a price's button). */
    public void clickStartingWith(String prefix) {
        click(shown -> shown.toString().startsWith(prefix), "\"" + prefix + "...\"");
    }

    private void click(Predicate<CharSequence> text, String what) {
        click(activity.getWindow().getDecorView(), text, what);
    }

    private void click(View root, Predicate<CharSequence> text, String what) {
        waitFor(() -> findText(root, text) != null);
        View view = findText(root, text);
        assertNotNull("no " + what + " on screen:\n" + texts(), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(1000);
    }

    /** The label under the view (shown) whose text matches, or null. */
    public static View findText(View view, Predicate<CharSequence> text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.test(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a card whose item matches in the fragment's rows, and clicks it (the remote's centre key on it). */
    public void clickItem(Fragment fragment, Predicate<Object> item) {
        waitFor(() -> fragment.getView() != null && card(fragment.getView(), item) != null);
        View card = fragment.getView() == null ? null : card(fragment.getView(), item);
        assertNotNull("no such card in " + fragment.getClass().getSimpleName() + ":\n" + texts(), card);
        card.performClick();
        idle(1000);
    }

    /** The view of a card (its presenter's, which takes the clicks) whose item matches, among those shown now; or null. */
    public static View card(View view, Predicate<Object> item) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof ItemBridgeAdapter.ViewHolder && item.test(((ItemBridgeAdapter.ViewHolder) holder).getItem())) {
                    return ((ItemBridgeAdapter.ViewHolder) holder).getViewHolder().view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = card(((ViewGroup) view).getChildAt(i), item);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app run for that time. */
    public static void idle(long ms) {
        try {
            Start.run(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts shown now, one a line. */
    public String texts() {
        return Start.texts(activity);
    }

    /** The asset that the activity reports focused once the window has drawn (the guide's grid reports it as it draws). */
    public CommonInfo focusedAsset() {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        return activity.getFocusedAsset();
    }

    /** The focused asset when it is a programme (the guide's grid), or null. */
    public TvProgram focusedProgram() {
        CommonInfo focused = focusedAsset();
        return focused instanceof TvProgram ? (TvProgram) focused : null;
    }
}
