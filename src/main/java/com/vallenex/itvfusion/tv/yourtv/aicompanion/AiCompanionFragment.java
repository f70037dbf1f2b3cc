/*
 * Runs an AI chat panel beside the video on a TV screen: the chat column slides in from the right
 * while the activity's AiScreenResizer shrinks the video, and both steps run in reverse on hide.
 * Chat history sits in a one-column leanback grid backed by an object adapter. Prompt chips in a
 * flow layout send requests through the chat manager; each request appends a user bubble and a
 * loading bubble, and the reply or an error later replaces the loading bubble. Focus moves among
 * the video border, the chat list and the prompt row through key-dispatch listeners, which also
 * switch channels. Setup waits for the session's ManagerHolder. Voice input uses the platform
 * speech recognizer, or a hidden text field when TvUtils.isFireTV is true.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedEventComposer;
import com.vallenex.android.backoffice.ai.models.AiAction;
import com.vallenex.android.backoffice.ai.models.ChatItem;
import com.vallenex.android.backoffice.ai.models.Prompt;
import com.vallenex.android.backoffice.ai.models.messages.TextChatMessage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.playback.AdsPlayerControllerBase;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AdsHelper;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.FlowLayout;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AIChip;
import com.vallenex.itvfusion.tv.yourtv.widget.PromptHolderConstraintLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Must be hosted by SingleActivity: every getActivity() result is cast to it, and show and hide
 * depend on the AiScreenResizer it supplies.
 */
public class AiCompanionFragment extends Fragment {

    public static final String TAG = "AiCompanionFragment";

    /**
     * Request code for the RECORD_AUDIO request; onRequestPermissionsResult reacts only to this
     * code.
     */
    public static final int AUDIO_PERMISSION_REQUEST_CODE = 1;
    /**
     * Public event-feature labels that callers pass to hide(); onHideView forwards the value
     * unchanged as the feature of the FullscreenInfo screen event.
     */
    public static final String ANALYTICS_RCU_BACK = "RCU_Back";
    public static final String ANALYTICS_RCU_BUTTON = "RCU_Button";
    public static final String ANALYTICS_RCU_ARROW_LEFT = "RCU_Arrow_Left";
    public static final String ANALYTICS_RCU_ARROW_RIGHT = "RCU_Arrow_Right";
    public static final String ANALYTICS_RCU_ARROW_CENTER = "RCU_OK";
    public static final String ANALYTICS_LINK = "Link";
    public static final String ANALYTICS_AUTOMATIC = "Automatic";
    public static final String ANALYTICS_AI_TOGGLE = "RCU_AI_Toggle";
    public static final String ANALYTICS_SOFT_AI_COMPANION = "Soft_AI_Companion";
    /**
     * Direction labels for aiInteractionSelection: to_ai when focus moves from the video border
     * into the panel, to_video when it leaves the panel for the video.
     */
    public static final String ANALYTICS_TO_AI = "to_ai";
    public static final String ANALYTICS_TO_VIDEO = "to_video";
    /**
     * Slide duration in milliseconds. The 50 ms delay staggers the chat slide-in after the
     * resizer's shrink, and the video expand after the chat slide-out.
     */
    public static final long ANIMATION_DURATION = 200;
    public static final long ANIMATION_DELAY = 50;
    private BrowseFrameLayout chatContainer, promptContainer, promptMessage;
    private BrowseFrameLayout videoFocus;
    private LinearLayout buttonParent;
    private InputMethodManager mInputMethodManager;
    /**
     * voiceSearchCancelled makes the recognizer's next onError count as a user cancel;
     * showButtonsOnResume remembers whether the prompt row was visible before an action hid the
     * panel; isLastFocusChat decides where DPAD_RIGHT from the video goes; adPlaying stays true
     * from an ad request until the ad finishes or asks for focus.
     */
    private boolean voiceSearchCancelled, showButtonsOnResume = true, isLastFocusChat = false, adPlaying = false;
    private BlinkingAnimation blinkingAnimation;
    /**
     * -1 means the chat is unbounded; any other value is the cap that addItemToTheChat enforces by
     * dropping the oldest item.
     */
    private int maxChatItems;
    /**
     * Wall-clock times around a chat request; their difference is reported as the response time in
     * prompt analytics.
     */
    private long startTime, endTime;
    /**
     * The newest chat request, kept so that reset() can cancel it while its loading bubble is
     * still shown.
     */
    private Promise<List<ChatItem>> getItemPromise;
    /**
     * Spacing in pixels, counted twice in hideButtons' comparison of grid height against root
     * height.
     */
    private int padding;
    private AiContentInfoView aiContentInfoView;
    // Voice
    private Intent speechRecognizerIntent;
    private SpeechRecognizer speechRecognizer;
    private TextView promptMessageText, channelChangeMessage;
    private ConstraintLayout chatView;
    /**
     * Holds the home() subscriptions made by this fragment; onDestroyView drops them before the
     * view hierarchy is released.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private VerticalGridPresenter.ViewHolder mChatGridViewHolder;
    private CustomObjectAdapter mCustomChatAdapter;
    private ConstraintLayout mParent;
    private FlowLayout promptLayout;
    private ManagerHolder managerHolder;
    /**
     * -1 until the ManagerHolder arrives; then the resource id of the account avatar, used for
     * every bubble this fragment creates.
     */
    private int userProfileIcon = -1;
    /**
     * True while a request or a channel switch is pending; loadContent and chat clicks return
     * early while it is set.
     */
    private boolean disableButtons = false;
    /**
     * True while the recognizer is listening; clicks on prompts other than voice are ignored
     * during that time.
     */
    private boolean isVoiceActive = false;
    /**
     * Set after the text-field keyboard closes, so that the next time the prompt row takes focus,
     * child 0 gets it.
     */
    private boolean selectVoiceIcon = false;
    /**
     * -1 means no prompt has been sent in this session. loadContent increments it for each new
     * prompt (first prompt 0, second 1) or sets it to the depth stored on a re-clicked user
     * bubble; reset and a finished new-session request set it back to -1.
     */
    private int promptDepth = -1;
    /**
     * Index of the chip to refocus when the prompt row regains focus, or -1 for none; it is set
     * back to -1 once used.
     */
    private int selectedPrompt = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        padding = getResources().getDimensionPixelSize(R.dimen.spacing5);
        maxChatItems = getResources().getInteger(R.integer.ai_max_chat_items);
        // The recognizer and its intent are built once and reused for every listening session;
        // onDestroy releases the recognizer.
        initVoiceIntent();
        initSpeechRecognizer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = (ConstraintLayout) inflater.inflate(R.layout.ai_companion_layout, container, false);
        chatView = mParent.findViewById(R.id.chat_view);
        buttonParent = mParent.findViewById(R.id.buttons_parent);
        promptContainer = mParent.findViewById(R.id.prompt_container);
        promptMessage = mParent.findViewById(R.id.prompt_message);
        chatContainer = mParent.findViewById(R.id.chat_container);
        videoFocus = mParent.findViewById(R.id.ai_video_focus);
        channelChangeMessage = mParent.findViewById(R.id.ai_channel_change_message);
        // The panel starts hidden; only show() makes it visible, and the focus helpers check that
        // visibility before they request focus.
        mParent.setVisibility(View.GONE);
        return mParent;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything that needs the chat manager or the avatar waits for the session's
        // ManagerHolder; the views found in onCreateView already exist at this point.
        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder managerHolder) {
                if (mParent == null) {
                    return;
                }
                AiCompanionFragment.this.managerHolder = managerHolder;
                userProfileIcon = LoginUtils.getImageResource(managerHolder.sessionData.getCurrentAccount().getUrlUserAvatar(), LoginUtils.AVATARS_PROFILE);

                // Order matters: initInfoView reads managerHolder, initChat creates the adapter
                // that reset() adds to, and initPrompt and initPromptMessage create the flow
                // layout and hint text that reset's updateButtons rebuilds.
                initInfoView();
                initPrompt();
                initPromptMessage();
                initChat();
                initVideoBorder();
                // Add prompts and onboarding message
                reset(true);
                // Hide the chat
                chatView.post(() -> hideChatWithoutAnimation().withEndAction(() -> {
                    // The chat starts pushed off screen. If playback is already in front (and
                    // shows no error, which hid the companion), it slides back in and keeps its
                    // current content.
                    SingleActivity activity = (SingleActivity) getActivity();
                    if (activity != null && activity.getPlaybackFragment() != null && activity.getPlaybackFragment().isPlaybackToFront()
                            && !activity.getPlaybackFragment().isErrorInfoShowing()) {
                        show(false, false);
                    }
                }));
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "onViewCreated.onError", e);
            }
        });
    }

    /**
     * resetContent true keeps the prompt row as showButtonsOnResume recorded it; false always
     * shows the row. For focus, autoPlay goes to the video border; a resume without reset goes to
     * the chat, scrolls to the newest item, and moves to the prompts 200 ms later; a reset goes to
     * the chat container. The chat slides in only after the resizer's shrink ends.
     */
    public void show(boolean resetContent, boolean autoPlay) {
        mParent.setVisibility(View.VISIBLE);
        if (resetContent) {
            if (showButtonsOnResume) {
                buttonParent.setVisibility(View.VISIBLE);
            } else {
                buttonParent.setVisibility(View.GONE);
            }
        } else {
            buttonParent.setVisibility(View.VISIBLE);
        }
        if (autoPlay) {
            videoFocus.requestFocus();
        } else {
            if (!resetContent) {
                focusChatContainer();
                scrollToTheLastElement();
                focusPromptsWithDelay();
            } else {
                chatContainer.requestFocus();
            }
        }
        // Runs 100 ms later, so the icon update sees the panel's new visibility.
        updateNotLiveTvIconVisibility();
        AiScreenResizer aiScreenResizer = getAiScreenResizer();
        if (aiScreenResizer != null) {
            aiScreenResizer.shrink().withEndAction(this::showChat);
        }
    }

    /**
     * Slides the chat out, expands the video, then runs onHideView with the feature label; with
     * animation false both steps have zero duration but keep the same order.
     */
    public void hide(String eventFeature, boolean animation) {
        hideAnimation(animation, () -> onHideView(eventFeature));
    }

    /**
     * Without an activity there is no resizer, so neither the animation nor the runnable runs and
     * the root's visibility does not change.
     */
    private void hideAnimation(boolean animation, Runnable runnable) {
        AiScreenResizer aiScreenResizer = getAiScreenResizer();
        if (aiScreenResizer != null) {
            if (animation) {
                // The expand is chained on the chat's end action, so it starts ANIMATION_DELAY
                // after the chat has left the screen.
                hideChat().withEndAction(() -> aiScreenResizer.expand().setStartDelay(ANIMATION_DELAY).withEndAction(runnable));
            } else {
                hideChatWithoutAnimation().withEndAction(() -> aiScreenResizer.expandWithoutAnimation().withEndAction(runnable));
            }
        }
    }

    /**
     * Re-enables the prompts, hides the root at once, and 70 ms later logs the FullscreenInfo
     * screen only if playback is then in front.
     */
    private void onHideView(String eventFeature) {
        disablePromptButtons(false);
        updateNotLiveTvIconVisibility();
        mParent.postDelayed(() -> {
            SingleActivity activity = (SingleActivity) getActivity();
            if (activity != null && activity.isPlaybackToFront()) {
                AnalyticsEventListenerImpl.screenPresented("FullscreenInfo", eventFeature);
            }
        }, 70);

        mParent.setVisibility(View.GONE);
    }

    /**
     * Translation 0 returns the chat to its laid-out position; it starts ANIMATION_DELAY after the
     * call.
     */
    private void showChat() {
        chatView.animate()
                .setStartDelay(ANIMATION_DELAY)
                .translationX(0)
                .setDuration(ANIMATION_DURATION);
    }

    /**
     * Pushes the chat one screen width to the right, which places it off screen; returning the
     * animator lets callers chain withEndAction.
     */
    private ViewPropertyAnimator hideChat() {
        return chatView.animate()
                .translationX(LayoutUtils.getScreenWidth())
                .setDuration(ANIMATION_DURATION);
    }

    /**
     * Zero delay and zero duration make the jump immediate, but it still yields an animator whose
     * end action callers can chain.
     */
    private ViewPropertyAnimator hideChatWithoutAnimation() {
        return chatView.animate()
                .setStartDelay(0)
                .setDuration(0)
                .translationX(LayoutUtils.getScreenWidth());
    }

    /**
     * Fetches the ManagerHolder again so that the avatar comes from the current account before
     * reset() adds items.
     */
    public void resetContent(boolean playFromBackstack) {
        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder newManagerHolder) {
                managerHolder = newManagerHolder;
                userProfileIcon = LoginUtils.getImageResource(managerHolder.sessionData.getCurrentAccount().getUrlUserAvatar(), LoginUtils.AVATARS_PROFILE);
                reset(playFromBackstack);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "resetContent.onError", e);
            }
        });
    }

    /**
     * Whether the video border had focus is read before updateButtons rebuilds the chips, and that
     * value later decides where focus lands.
     */
    private void reset(boolean playFromBackstack) {
        boolean focusPrompts = !videoFocus.isFocused();
        updateButtons();
        if (managerHolder != null && managerHolder.aiChatManager != null) {
            // Once onboarding has been shown, a content change posts the manager's content-change
            // item instead of the onboarding item. Either item replaces a pending "answering"
            // bubble, and the request behind that bubble is cancelled first; otherwise the item is
            // appended.
            if (managerHolder.aiChatManager.isOnboardingDisplayed()) {
                ChatItem model = managerHolder.aiChatManager.getContentChangeItem();
                if (model != null) {
                    if (isLastItemAnswering()) {
                        cancelRequest();
                        replaceLastElement(model);
                    } else {
                        addItemToTheChat(model);
                    }
                }
            } else {
                ChatItem onboardingItem = managerHolder.aiChatManager.getOnboardingItem();
                if (onboardingItem != null) {
                    if (isLastItemAnswering()) {
                        cancelRequest();
                        replaceLastElement(onboardingItem);
                    } else {
                        addItemToTheChat(onboardingItem);
                    }
                    // The flag is set only when an onboarding item existed; onDestroy clears it
                    // again.
                    managerHolder.aiChatManager.setOnboardingDisplayed(true);
                }
            }
        }
        if (playFromBackstack) {
            if (focusPrompts) {
                focusPromptsWithDelay();
            } else {
                // Posted so that the visibility check runs after the current changes; focus
                // returns to the video only while the panel is showing.
                mParent.post(() -> {
                    if (mParent.getVisibility() == View.VISIBLE) {
                        videoFocus.requestFocus();
                    }
                });
            }
        }
        // Each reset re-enables the chips and restarts depth counting for analytics.
        disablePromptButtons(false);
        promptDepth = -1;
    }

    /**
     * Sets the hint under the chips for the focused prompt. The default is the prompt's name; CHAT
     * uses AiUtils' chat message; CHAT_VOICE uses the keyboard or voice hint depending on
     * isFireTV; NEW_SESSION uses a fixed hint; API uses the name, " : " and the current playable's
     * name.
     */
    private void updatePromptMessage(Prompt prompt) {
        String message = prompt.getName();
        switch (prompt.getType()) {
            case CHAT: {
                message = AiUtils.getChatMessage(prompt);
                break;
            }
            case CHAT_VOICE: {
                message = TvUtils.isFireTV(getContext()) ? getString(R.string.ai_companion_hint_keybord) : getString(R.string.ai_companion_hint_voice);
                break;
            }
            case NEW_SESSION: {
                message = getString(R.string.ai_companion_hint_new_session);
                break;
            }
            case API: {
                message = prompt.getName() + " : " + AiUtils.getCurrentPlayableName((SingleActivity) getActivity());
                break;
            }
        }
        promptMessageText.setText(message);
        promptMessageText.setVisibility(View.VISIBLE);
    }

    private void initPromptMessage() {
        // Inflated against promptContainer for its layout params, but added to promptMessage,
        // where the Fire TV search field is later added as well.
        promptMessageText = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.ai_companion_prompt_message, promptContainer, false);
        promptMessage.addView(promptMessageText);
    }

    /**
     * The info view lives in the activity's layout, not in this fragment's. It is filled at once
     * when playback and a play mode are known; otherwise it waits for updateAiContent.
     */
    private void initInfoView() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            // Get ai content info view
            FrameLayout aiInfoView = activity.findViewById(R.id.ai_info_view);
            aiContentInfoView = new AiContentInfoView(aiInfoView, managerHolder.sessionData.getInfoProvider());
            CommonInfo currentPlayback = activity.getCurrentPlayback();
            PlayMode currentPlayMode = activity.getPlaybackFragment().getCurrentPlayMode();
            if (currentPlayback != null && currentPlayMode != null) {
                // Refresh if content is available
                updateAiContent(currentPlayback, false, currentPlayMode);
            }
        }
    }

    private void initPrompt() {
        promptLayout = new FlowLayout(getContext());
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        promptLayout.setLayoutParams(layoutParams);
        // The row itself can take focus so that the container can pass focus to it; the listener
        // below then hands focus on to a chip.
        promptLayout.setFocusable(true);
        promptLayout.setOnFocusChangeListener((view, hasFocus) -> {
            // Focus order: first the remembered selectedPrompt, if that index still exists; then
            // selectFistPrompt with voiceOnly true; if that takes no focus, for example with fewer
            // than three chips, a retry 200 ms later also allows child 0.
            if (hasFocus) {
                // Choose previously selected value
                if (selectedPrompt != -1 && ((ViewGroup) view).getChildCount() > selectedPrompt) {
                    View firstChild = ((ViewGroup) view).getChildAt(selectedPrompt);
                    if (firstChild != null) {
                        selectedPrompt = -1;
                        firstChild.requestFocus();
                    }
                } else if (!selectFistPrompt(view, true)) {
                    view.postDelayed(() -> selectFistPrompt(view, false), 200);
                }
            }
        });
        promptContainer.addView(promptLayout);
        // Up, down and left move between chips by screen position through AiUtils. They fall back
        // to the framework only when the default focus search would reach a LinearLayout.
        promptContainer.setOnDispatchKeyListener((view, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                View currentFocus = getActivity() != null ? getActivity().getCurrentFocus() : null;
                if (currentFocus != null && !(currentFocus.focusSearch(View.FOCUS_UP) instanceof LinearLayout)) {
                    View viewAbove = AiUtils.findClosestViewAbove(currentFocus);
                    if (viewAbove != null) {
                        viewAbove.requestFocus();
                    } else {
                        // With no chip above, focus goes up into the chat, and the hint is hidden
                        // because it belongs to the chip that lost focus.
                        promptMessageText.setVisibility(View.INVISIBLE);
                        chatContainer.requestFocus();
                    }
                    return true;
                }
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                View currentFocus = getActivity() != null ? getActivity().getCurrentFocus() : null;
                if (currentFocus != null && !(currentFocus.focusSearch(View.FOCUS_DOWN) instanceof LinearLayout)) {
                    View viewBelow = AiUtils.findClosestViewBelow(currentFocus);
                    if (viewBelow != null) {
                        viewBelow.requestFocus();
                    } else {
                        // With no chip below, focus stays where it is and the key is consumed, so
                        // DPAD_DOWN never leaves the row.
                        currentFocus.requestFocus();
                    }
                    return true;
                }
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                View currentFocus;
                // Leaving the panel to the left from the prompts resets this flag, so DPAD_RIGHT
                // from the video comes back to the prompts.
                isLastFocusChat = false;
                currentFocus = getActivity() != null ? getActivity().getCurrentFocus() : null;
                if (currentFocus != null && !(currentFocus.focusSearch(View.FOCUS_LEFT) instanceof LinearLayout)) {
                    View viewLeft = AiUtils.findClosestViewLeft(currentFocus);
                    if (viewLeft != null) {
                        viewLeft.requestFocus();
                    } else {
                        // Records which chip had focus so that returning to the row restores it.
                        selectedPrompt = AiUtils.findSelectedChild(promptLayout, selectedPrompt);
                        promptMessageText.setVisibility(View.INVISIBLE);
                        videoFocus.requestFocus();
                        AnalyticsEventListenerImpl.aiInteractionSelection(AiUtils.getAiInteractionBundle(ANALYTICS_TO_VIDEO, ANALYTICS_RCU_ARROW_LEFT));
                    }
                    return true;
                }
            }
            // Channel keys are consumed even when the playback is not TV; in that case
            // playNextChannel does nothing.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                playNextChannel();
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                playPrevChannel();
                return true;
            }
            return false;
        });
    }

    private void initChat() {
        // One-column grid with no zoom, shadow, rounded corners or spacing. The 50% alignment
        // offset with WINDOW_ALIGN_BOTH_EDGE keeps the selected bubble centred, except near the
        // ends of the list, where it aligns to the edge.
        VerticalGridPresenter chatPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        chatPresenter.setNumberOfColumns(1);
        chatPresenter.setShadowEnabled(false);
        chatPresenter.enableChildRoundedCorners(false);
        chatPresenter.setUseCustomGridView(true);
        mChatGridViewHolder = chatPresenter.onCreateViewHolder(chatContainer);
        mChatGridViewHolder.getGridView().setVerticalSpacing(0);
        mChatGridViewHolder.getGridView().setWindowAlignmentOffset(0);
        mChatGridViewHolder.getGridView().setWindowAlignmentOffsetPercent(50f);
        mChatGridViewHolder.getGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
        mChatGridViewHolder.getGridView().setPadding(0, 0, 0, 0);
        chatContainer.addView(mChatGridViewHolder.view);
        // The item presenter gets the chat manager for rendering bubbles; the grid presenter above
        // only lays them out.
        ChatPresenter chatItemPresenter = new ChatPresenter(managerHolder.aiChatManager);
        // Create an adapter that holds our items
        mCustomChatAdapter = new CustomObjectAdapter(chatItemPresenter);
        // Bind our data object to presenter
        chatPresenter.onBindViewHolder(mChatGridViewHolder, mCustomChatAdapter);
        // Clicks on a user bubble resend its prompt with its stored analytic depth, but only while
        // the bubble belongs to the current content. Clicks on an AI bubble run its actions: with
        // an ad action, the ad plays first and then the first action; otherwise the first action
        // runs directly.
        chatPresenter.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (disableButtons) {
                return;
            }
            ChatItem chatItem = (ChatItem) item;
            Prompt prompt = chatItem.getPrompt();
            if (chatItem.getMessage().isClickable()) {
                if (chatItem.getMessageOrigin().equals(ChatItem.ChatMessageOrigin.USER)) {
                    if (chatItem.getContentId().equals(managerHolder.aiChatManager.getCurrentContentId())) {
                        loadContent(prompt, true, false, chatItem.getAnalyticDepth());
                    }
                } else {
                    List<AiAction> aiActionList = chatItem.getMessage().getAiActionList();
                    if (!aiActionList.isEmpty()) {
                        AiAction adAction = AiUtils.getFirstAdAction(aiActionList);
                        AiAction aiAction = AiUtils.getFirstAction(aiActionList);
                        // Recorded before the panel hides, so that show(true, …) on return
                        // restores the prompt row as it was.
                        showButtonsOnResume = buttonParent.getVisibility() == View.VISIBLE;
                        if (adAction != null) {
                            playAd(aiAction, adAction, prompt, aiActionList, chatItem);
                        } else if (aiAction != null) {
                            aiActionSelection(aiAction, prompt, aiActionList, chatItem);
                        }
                    }
                }
            }
        });
        chatPresenter.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Selecting the newest bubble brings back a hidden prompt row.
            if (isLasElementSelected() && buttonParent.getVisibility() != View.VISIBLE) {
                updateButtons();
                buttonParent.setVisibility(View.VISIBLE);
            }
        });
        // In the chat, left goes to the video and records that the chat was last focused. Right is
        // swallowed because nothing is to the right. Up hides the prompt row but is not consumed,
        // so the grid still scrolls. Down on the last bubble moves to the prompts.
        chatContainer.setOnDispatchKeyListener((view, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                isLastFocusChat = true;
                videoFocus.requestFocus();
                AnalyticsEventListenerImpl.aiInteractionSelection(AiUtils.getAiInteractionBundle(ANALYTICS_TO_VIDEO, ANALYTICS_RCU_ARROW_LEFT));
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                hideButtons();
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isLasElementSelected()) {
                if (buttonParent.getVisibility() != View.VISIBLE) {
                    updateButtons();
                    buttonParent.setVisibility(View.VISIBLE);
                }
                focusPrompts();
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                playNextChannel();
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                playPrevChannel();
                return true;
            }
            return false;
        });
        // Focus on the container goes on to its first child, the grid view, after hideButtons has
        // had a chance to free space.
        chatContainer.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                hideButtons();
                chatContainer.getChildAt(0).requestFocus();
            }
        });
        // Starts the list at the oldest item.
        mChatGridViewHolder.getGridView().scrollToPosition(0);
    }

    private void initVideoBorder() {
        // The video border keeps every arrow: left is swallowed, up and down change channel like
        // the channel keys, right returns to the chat or the prompts depending on isLastFocusChat,
        // and center hides the panel with the RCU_OK label.
        videoFocus.setOnDispatchKeyListener((view, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (isLastFocusChat) {
                    focusChatContainer();
                } else {
                    focusPrompts();
                }
                AnalyticsEventListenerImpl.aiInteractionSelection(AiUtils.getAiInteractionBundle(ANALYTICS_TO_AI, ANALYTICS_RCU_ARROW_RIGHT));
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                playNextChannel();
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                playPrevChannel();
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                playNextChannel();
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                playPrevChannel();
                return true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                hide(ANALYTICS_RCU_ARROW_CENTER, true);
                return true;
            }
            return false;
        });
        // Focus draws the border and shows the info overlay; the channel-change hint shows and
        // hides only for TV_SCHEDULE playback.
        videoFocus.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                videoFocus.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ai_video_selector_focused, null));
                if (showChannelChangeMessage()) {
                    channelChangeMessage.setVisibility(View.VISIBLE);
                }
                showInfo();
            } else {
                videoFocus.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.transparent, null));
                if (showChannelChangeMessage()) {
                    channelChangeMessage.setVisibility(View.GONE);
                }
                hideInfo();
            }
        });
    }

    /**
     * The panel hides first. The action's content is then fetched so the ad URL can include its
     * info; if that fetch fails, the ad still plays, with null info.
     */
    private void playAd(AiAction action, AiAction adAction, Prompt prompt, List<AiAction> aiActionList, ChatItem chatItem) {
        hideAnimation(true, () -> {
            onHideView(ANALYTICS_LINK);
            if (getActivity() != null) {
                action.promiseContent().subscribe(new Promise.UICallback<CommonInfo>(AiCompanionFragment.this) {
                    @Override
                    protected void onArrival(CommonInfo commonInfo) {
                        requestAndPlayAd(adAction, action, prompt, aiActionList, chatItem, commonInfo);
                    }

                    @Override
                    protected void onError(Exception e) {
                        ItvLog.w(TAG, "Failed to get details for action content: " + action.getContent(), e);
                        requestAndPlayAd(adAction, action, prompt, aiActionList, chatItem, null);
                    }
                });
            }
        });
    }

    /**
     * adPlaying covers the whole ad. Unless the ad finishes DISCARDED, the original action then
     * runs, so a discarded ad opens no content.
     */
    private void requestAndPlayAd(AiAction adAction, AiAction action, Prompt prompt, List<AiAction> aiActionList, ChatItem chatItem, CommonInfo commonInfo) {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            String adUrl = AdsHelper.getAdUrl(adAction.getUri(), commonInfo, PlaybackOrigin.AI);
            adPlaying = true;
            activity.requestAndPlayAd(adUrl, new AdsPlayerControllerBase.Listener() {
                @Override
                public void onAdsFinished(AdsPlayerControllerBase.AdsFinishStatus status) {
                    adPlaying = false;
                    AdsHelper.setAdInitiator("AI Template");
                    AdsHelper.sendContentAnalytics(status, adAction, action.getTrackId(), null);
                    if (status != AdsPlayerControllerBase.AdsFinishStatus.DISCARDED) {
                        aiActionSelection(action, prompt, aiActionList, chatItem);
                    }
                }

                @Override
                public void onAdsFocusRequested() {
                    // A focus request clears the flag as well, before the ad has finished.
                    adPlaying = false;
                }
            });
        }
    }

    /**
     * Rebuilds every chip from scratch and clears the hint. CHAT_VOICE prompts, and NEW_SESSION
     * prompts with an image id other than -1, show an image that swaps on focus; all others show a
     * styled chip. Each child stores its Prompt as its tag, and the listeners read the tag rather
     * than the loop variable.
     */
    private void reloadPrompts(List<Prompt> prompts) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        promptLayout.removeAllViews();
        promptMessageText.setText("");
        promptMessageText.setVisibility(View.INVISIBLE);
        for (int i = 0; i < prompts.size(); i++) {
            Prompt prompt = prompts.get(i);
            PromptHolderConstraintLayout promptLayoutChild = (PromptHolderConstraintLayout) inflater.inflate(R.layout.ai_promt_layout, promptLayout, false);
            AIChip promptChip = promptLayoutChild.findViewById(R.id.ai_chip);
            ImageView imagePrompt = promptLayoutChild.findViewById(R.id.prompt_image);
            FrameLayout animationView = promptLayoutChild.findViewById(R.id.prompt_animation);
            if (prompt.getType().equals(Prompt.PromptType.CHAT_VOICE) || (prompt.getType().equals(Prompt.PromptType.NEW_SESSION) && prompt.getImageId() != -1)) {
                imagePrompt.setImageDrawable(getSelectorDrawable(ResourcesCompat.getDrawable(getResources(), prompt.getImageId(), null), ResourcesCompat.getDrawable(getResources(), prompt.getImageIdSelected(), null)));
                promptChip.setVisibility(View.GONE);
            } else {
                promptChip.setText(prompt.getName());
                promptChip.setBackground(AIChip.Companion.getBgDrawable(promptChip.getContext(), prompt.getStyleColor()));
                promptChip.loadSvgImageAndShow(prompt.getStyleIcon());
                imagePrompt.setVisibility(View.GONE);
            }
            if (prompt.getType().equals(Prompt.PromptType.CHAT_VOICE)) {
                // Replaced for every CHAT_VOICE prompt built, so the field holds the animation of
                // the last such chip.
                blinkingAnimation = new BlinkingAnimation(500);
                blinkingAnimation.setView(animationView);
            }
            promptLayoutChild.setOnFocusChangeListener((view, hasFocus) -> {
                final Prompt promptStored = (Prompt) view.getTag();
                if (hasFocus) {
                    updatePromptMessage(promptStored);
                }
            });
            // NEW_SESSION rewrites the stored prompt's uri and name before sending. CHAT_VOICE
            // never sends from here: it opens the text field when isFireTV is true, or else
            // toggles the recognizer after the RECORD_AUDIO check; without the permission it asks
            // for it, and the user has to click again.
            promptLayoutChild.setOnClickListener(view -> {
                final Prompt promptStored = (Prompt) view.getTag();
                boolean newSession = false;
                if (promptStored.getType().equals(Prompt.PromptType.NEW_SESSION)) {
                    promptStored.setUri(getString(R.string.ai_companion_new_session_url));
                    promptStored.setName(getString(R.string.ai_companion_new_session_name));
                    newSession = true;
                } else if (promptStored.getType().equals(Prompt.PromptType.CHAT_VOICE)) {
                    if (TvUtils.isFireTV(getContext())) {
                        initFireTVVoice();
                    } else {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            checkPermission();
                            return;
                        }
                        if (isVoiceActive) {
                            // Marks the stop as the user's doing, so that an onError that follows
                            // is handled as a cancel rather than shown as an error.
                            voiceSearchCancelled = true;
                            speechRecognizer.stopListening();
                            isVoiceActive = false;
                            promptLayoutChild.setActivated(false);
                            stopBlinkingAnimation();
                        } else {
                            speechRecognizer.startListening(speechRecognizerIntent);
                            isVoiceActive = true;
                            promptLayoutChild.setActivated(true);
                            if (blinkingAnimation != null) {
                                blinkingAnimation.startBlinking();
                            }
                        }
                    }
                    return;
                }
                if (isVoiceActive) {
                    return;
                }
                loadContent(promptStored, false, newSession, -1);
            });
            promptLayoutChild.setTag(prompt);
            promptLayout.addView(promptLayoutChild);
        }
    }

    /**
     * The focused state is added first because StateListDrawable uses the first state that
     * matches; the empty state set matches every other case.
     */
    private StateListDrawable getSelectorDrawable(Drawable unselected, Drawable selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, selected);
        drawable.addState(new int[]{}, unselected);
        return drawable;
    }

    /**
     * While the chips are disabled, the call does nothing. Otherwise it updates the depth, appends
     * the user bubble and a LOADING "answering" bubble, disables the chips, and sends the request.
     * On success the first returned item replaces the loading bubble and the rest are appended; on
     * error showError replaces it.
     */
    private void loadContent(Prompt prompt, boolean fromPrompt, boolean newSession, int newPromptDepth) {
        if (disableButtons) {
            return;
        }

        // -1 means a new prompt: with promptDepth 1, it becomes 2. A re-clicked user bubble passes
        // its stored depth, so resending a depth-0 prompt logs depth 0 again.
        if (newPromptDepth == -1) {
            promptDepth++;
        } else {
            promptDepth = newPromptDepth;
        }

        TextChatMessage chatMessage = new TextChatMessage(true, getUserMessageText(prompt), TextChatMessage.TextMessageType.MESSAGE, new ArrayList<>());
        ChatItem userChatItem = new ChatItem(ChatItem.ChatMessageOrigin.USER, userProfileIcon, chatMessage, managerHolder.aiChatManager.getCurrentContentId(), true);
        userChatItem.setPrompt(prompt);
        userChatItem.setAnalyticDepth(promptDepth);
        addItemToTheChat(userChatItem);

        TextChatMessage aiWaitingMessage = new TextChatMessage(false, getString(R.string.ai_companion_answering), TextChatMessage.TextMessageType.LOADING, new ArrayList<>());
        ChatItem aiWaintingItem = new ChatItem(ChatItem.ChatMessageOrigin.AI, userProfileIcon, aiWaitingMessage, managerHolder.aiChatManager.getCurrentContentId(), true);
        addItemToTheChat(aiWaintingItem);
        disablePromptButtons(true);
        focusPromptsWithDelay();

        // The timer starts just before the request, so the measured time covers only the chat
        // manager's call.
        startTime = System.currentTimeMillis();
        getItemPromise = managerHolder.aiChatManager.selectItem(prompt, true, TvUtils.isFireTV(getContext()));
        getItemPromise.subscribe(new Promise.UICallback<List<ChatItem>>(this) {
            @Override
            protected void onArrival(List<ChatItem> chatItems) {
                endTime = System.currentTimeMillis();
                if (chatItems != null) {
                    // The 500 ms delay comes before the loading bubble is replaced; the chips stay
                    // disabled until then.
                    mParent.postDelayed(() -> {
                        updateButtons();
                        if (!chatItems.isEmpty()) {
                            replaceLastElement(chatItems.get(0));
                            scrollToTheLastElement();
                            for (int i = 1; i < chatItems.size(); i++) {
                                addItemToTheChat(chatItems.get(i));
                            }
                        }
                        disablePromptButtons(false);
                        if (!videoFocus.isFocused()) {
                            focusPrompts();
                        }
                    }, 500);
                }
                // -1 in the bundle's response-code slot marks success; the first returned item, if
                // any, is reported as the answer.
                AnalyticsEventListenerImpl.promptSelected(AiUtils.getPromptBundle(prompt, chatItems != null && !chatItems.isEmpty() ? chatItems.get(0) : null, -1, promptDepth, managerHolder.aiChatManager, endTime - startTime, getActivity(), fromPrompt));
                // A new session restarts depth counting only after its own event has been logged
                // with the old depth.
                if (newSession) {
                    promptDepth = -1;
                }
            }

            @Override
            protected void onError(Exception e) {
                endTime = System.currentTimeMillis();
                int responseCode = -1;
                if (e instanceof EdgeCommException) {
                    responseCode = ((EdgeCommException) e).getResponseCode();
                }
                // Known HTTP codes from EdgeCommException select specific messages; other codes,
                // and errors of other types (code -1), use the generic message.
                int errorString = R.string.ai_companion_error;
                switch (responseCode) {
                    case 401:
                        errorString = R.string.ai_companion_error_401;
                        break;
                    case 408:
                        errorString = R.string.ai_companion_error_408;
                        break;
                    case 406:
                        errorString = R.string.ai_companion_error_406;
                        break;
                    case 404:
                        errorString = R.string.ai_companion_error_404;
                        break;
                    case 429:
                        errorString = R.string.ai_companion_error_429;
                        break;
                    case 500:
                        errorString = R.string.ai_companion_error_500;
                        break;
                }
                showError(getString(errorString));
                AnalyticsEventListenerImpl.promptSelected(AiUtils.getPromptBundle(prompt, null, responseCode, promptDepth, managerHolder.aiChatManager, endTime - startTime, getActivity(), fromPrompt));
                if (newSession) {
                    promptDepth = -1;
                }
            }
        });
    }

    /**
     * When the manager has no prompts, the existing chips stay; in either case the row is made
     * visible.
     */
    private void updateButtons() {
        List<Prompt> prompts = managerHolder.aiChatManager.getCurrentPrompts();
        if (prompts != null && !prompts.isEmpty()) {
            reloadPrompts(prompts);
        }
        buttonParent.setVisibility(View.VISIBLE);
    }

    /**
     * CHAT prompts show their chat message as the user's text, while all other prompt types show
     * their name.
     */
    private String getUserMessageText(Prompt prompt) {
        if (prompt.getType().equals(Prompt.PromptType.CHAT)) {
            return AiUtils.getChatMessage(prompt);
        }
        return prompt.getName();
    }

    @Override
    public void onDestroyView() {
        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the recognizer created in onCreate.
        speechRecognizer.destroy();
        // Show the onboarding again next time
        if (managerHolder != null && managerHolder.aiChatManager != null) {
            managerHolder.aiChatManager.setOnboardingDisplayed(false);
        }
    }


    private void initVoiceIntent() {
        speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form model in the device's default locale.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
    }

    private void initSpeechRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                // A "speak now" bubble of type LOADING. onResults removes it before sending, a
                // cancel removes it through cancelVoiceSearch, and an error replaces it with the
                // error bubble.
                TextChatMessage chatMessage = new TextChatMessage(false, getString(R.string.ai_companion_speak_now), TextChatMessage.TextMessageType.LOADING, new ArrayList<>());
                ChatItem newItem = new ChatItem(ChatItem.ChatMessageOrigin.AI, userProfileIcon, chatMessage, managerHolder.aiChatManager.getCurrentContentId(), true);
                addItemToTheChat(newItem);
                focusPromptsWithDelay();
            }

            @Override
            public void onBeginningOfSpeech() {
                ItvLog.d(TAG, "onBeginningOfSpeech");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                ItvLog.d(TAG, "onRmsChanged");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                ItvLog.d(TAG, "onBufferReceived");
            }

            @Override
            public void onEndOfSpeech() {
                ItvLog.d(TAG, "onEndOfSpeech");
            }

            @Override
            public void onError(int error) {
                ItvLog.d(TAG, "onError");
                // Any error ends listening and stops the blinking; the voiceSearchCancelled flag
                // decides between a quiet cleanup and the voice error message.
                isVoiceActive = false;
                stopBlinkingAnimation();
                if (voiceSearchCancelled) {
                    cancelVoiceSearch();
                } else {
                    showError(getString(R.string.ai_companion_voice_error));
                }
            }

            @Override
            public void onResults(Bundle results) {
                ItvLog.d(TAG, "onResults");
                // Only the top match is sent, as a Prompt built from that text; the listening
                // bubble is removed first so the user bubble takes its place.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                isVoiceActive = false;
                removeLastAdapterElement();
                stopBlinkingAnimation();
                loadContent(new Prompt(matches.get(0)), false, false, -1);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                ItvLog.d(TAG, "onPartialResults");
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                ItvLog.d(TAG, "onEvent");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a toast follows the grant; listening does not start, so the voice chip has to be
        // clicked again.
        if (requestCode == AUDIO_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void checkPermission() {
        // Runtime permission requests exist from Android M on; earlier versions grant permissions
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST_CODE);
        }
    }

    private void showError(String errorMessage) {
        // After 500 ms, it saves the focused chip, rebuilds the prompts, replaces the last bubble
        // (loading or speak-now) with an ERROR bubble, then re-enables and focuses the prompts.
        mParent.postDelayed(() -> {
            selectedPrompt = AiUtils.findSelectedChild(promptLayout, selectedPrompt);
            updateButtons();
            TextChatMessage chatMessage = new TextChatMessage(false, errorMessage, TextChatMessage.TextMessageType.ERROR, new ArrayList<>());
            ChatItem newItem = new ChatItem(ChatItem.ChatMessageOrigin.AI, userProfileIcon, chatMessage, managerHolder.aiChatManager.getCurrentContentId(), true);
            replaceLastElement(newItem);
            scrollToTheLastElement();
            disablePromptButtons(false);
            focusPrompts();
        }, 500);
    }

    private void cancelVoiceSearch() {
        // Same 500 ms delay and flow as showError, except that the listening bubble is removed
        // instead of replaced, and the cancel flag is cleared.
        mParent.postDelayed(() -> {
            voiceSearchCancelled = false;
            selectedPrompt = AiUtils.findSelectedChild(promptLayout, selectedPrompt);
            updateButtons();
            removeLastAdapterElement();
            disablePromptButtons(false);
            focusPrompts();
        }, 500);
    }

    /**
     * Returns whether a chip took focus. Right after the text-field keyboard closes, it focuses
     * child 0. Otherwise, with three or more children it focuses child 2 (with four chips, index
     * 2); with fewer children it focuses child 0 only when voiceOnly is false.
     */
    private boolean selectFistPrompt(View view, boolean voiceOnly) {
        if (selectVoiceIcon) {
            selectVoiceIcon = false;
            View firstChild = ((ViewGroup) view).getChildAt(0);
            if (firstChild != null) {
                return firstChild.requestFocus();
            }
        }
        if (((ViewGroup) view).getChildCount() >= 3) {
            View firstChild = ((ViewGroup) view).getChildAt(2);
            if (firstChild != null) {
                return firstChild.requestFocus();
            }
        } else if (!voiceOnly) {
            View firstChild = ((ViewGroup) view).getChildAt(0);
            if (firstChild != null) {
                return firstChild.requestFocus();
            }
        }
        return false;
    }

    private void initFireTVVoice() {
        // A fresh field is built on each voice click, and any earlier one is removed from
        // promptMessage first, so only one field is ever present.
        SearchEditText searchEditText = getSearchEditText();
        // Add EditText
        for (int i = 0; i < promptMessage.getChildCount(); i++) {
            if (promptMessage.getChildAt(i) instanceof SearchEditText) {
                promptMessage.removeViewAt(i);
                break;
            }
        }
        promptMessage.addView(searchEditText);
        // After 50 ms the field is laid out; it is then focused and gets a synthetic down and up
        // touch at its bottom-right corner, a tap that opens the soft keyboard.
        promptMessage.postDelayed(() -> {
            searchEditText.requestFocus();
            searchEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, searchEditText.getWidth(), searchEditText.getHeight(), 0));
            searchEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, searchEditText.getWidth(), searchEditText.getHeight(), 0));
        }, 50);
    }

    private SearchEditText getSearchEditText() {
        SearchEditText searchEditText = new SearchEditText(getContext());
        // As wide as the row: an empty field that wraps its text has no width, and a view without size takes no focus.
        searchEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchEditText.setFocusable(true);
        searchEditText.setClickable(true);
        searchEditText.setCursorVisible(false);
        // Transparent text and background with no cursor keep the field invisible; only the
        // keyboard shows what is typed.
        searchEditText.setTextColor(ResourcesCompat.getColor(getResources(), android.R.color.transparent, null));
        searchEditText.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.transparent, null));
        searchEditText.setOnKeyboardDismissListener(() -> hideKeyboard(searchEditText));
        // NEXT or UNSPECIFIED closes the keyboard and sends the trimmed text if it isn't empty;
        // PREVIOUS or NONE only closes it. Returning true consumes every action.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId || EditorInfo.IME_ACTION_UNSPECIFIED == actionId) {
                // hide keyboard
                hideKeyboard(searchEditText);
                // call API
                String voiceMessage = v.getText().toString().trim();
                if (!TextUtils.isEmpty(voiceMessage)) {
                    loadContent(new Prompt(voiceMessage), false, false, -1);
                }
            } else if (EditorInfo.IME_ACTION_PREVIOUS == actionId || EditorInfo.IME_ACTION_NONE == actionId) {
                // hide keyboard
                hideKeyboard(searchEditText);
            }
            return true;
        });
        // Private input-method options, passed to the keyboard exactly as written.
        searchEditText.setPrivateImeOptions("escapeNorth,voiceDismiss");
        return searchEditText;
    }

    /**
     * The field is hidden and selectVoiceIcon is set before focusPrompts, so focus lands on the
     * row's child 0 rather than on the default chip.
     */
    private void hideKeyboard(SearchEditText searchEditText) {
        if (mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        searchEditText.setVisibility(View.GONE);
        selectVoiceIcon = true;
        focusPrompts();
    }

    /**
     * Acts only while the row is visible. When the grid plus two paddings, plus 1 px of slack,
     * reaches the root height, the row hides if the selected bubble is taller than 40% of the root
     * or isn't laid out. Example: root 1000 px and padding 20 px trigger at a grid height of 959
     * px, and a bubble taller than 400 px then hides the row.
     */
    private void hideButtons() {
        if (buttonParent.getVisibility() == View.VISIBLE) {
            if (mParent.getHeight() <= mChatGridViewHolder.getGridView().getHeight() + padding + padding + 1) {
                RecyclerView.ViewHolder viewHolder = mChatGridViewHolder.getGridView().findViewHolderForLayoutPosition(mChatGridViewHolder.getGridView().getSelectedPosition());
                if (viewHolder != null) {
                    if ((mParent.getHeight() * .4) < viewHolder.itemView.getHeight()) {
                        buttonParent.setVisibility(View.GONE);
                    }
                } else {
                    buttonParent.setVisibility(View.GONE);
                }
            }
            // On the second-to-last bubble, the row also hides when the height left beside it
            // can't hold the grid, so that the last bubble can scroll into view.
            if (mChatGridViewHolder.getGridView().getSelectedPosition() == mChatGridViewHolder.getGridView().getAdapter().getItemCount() - 2) {
                if (mParent.getHeight() - buttonParent.getHeight() <= mChatGridViewHolder.getGridView().getHeight() + padding + padding + 1) {
                    buttonParent.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Jumps without smooth scrolling to the newest item; an empty or unbound grid is left as it
     * is.
     */
    private void scrollToTheLastElement() {
        if (mChatGridViewHolder != null && mChatGridViewHolder.getGridView() != null) {
            if (mChatGridViewHolder.getGridView().getAdapter() != null && mChatGridViewHolder.getGridView().getAdapter().getItemCount() > 0) {
                mChatGridViewHolder.getGridView().scrollToPosition(mChatGridViewHolder.getGridView().getAdapter().getItemCount() - 1);
            }
        }
    }

    /**
     * The last item is at adapter count minus one; without an adapter, nothing counts as selected.
     */
    private boolean isLasElementSelected() {
        if (mChatGridViewHolder != null && mChatGridViewHolder.getGridView() != null) {
            if (mChatGridViewHolder.getGridView().getAdapter() != null) {
                if (mChatGridViewHolder.getGridView().getSelectedPosition() == mChatGridViewHolder.getGridView().getAdapter().getItemCount() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private void stopBlinkingAnimation() {
        // Resets child 0's image and animation view, then stops the shared blinking animation.
        View view = promptLayout.getChildAt(0);
        if (view != null) {
            view.findViewById(R.id.prompt_image).setActivated(false);
            view.findViewById(R.id.prompt_animation).setVisibility(View.GONE);
            if (blinkingAnimation != null) {
                blinkingAnimation.stopBlinking();
            }
        }
    }

    private void addItemToTheChat(ChatItem chat) {
        // Focus moves to the chat first, which also saves the focused chip. Example with a cap of
        // 10 and 10 items held: item 0 is removed and the new item is appended, which keeps the
        // count at 10.
        focusChatContainer();
        if (maxChatItems == -1) {
            mCustomChatAdapter.add(chat);
        } else {
            if (mCustomChatAdapter.size() < maxChatItems) {
                mCustomChatAdapter.add(chat);
            } else {
                if (mCustomChatAdapter.size() > 0) {
                    mCustomChatAdapter.removeItems(0, 1);
                }
                scrollToTheLastElement();
                mCustomChatAdapter.add(chat);
            }
        }
        scrollToTheLastElement();
    }

    /**
     * Takes no delay; use focusPromptsWithDelay when the chips are about to be rebuilt or laid
     * out.
     */
    private void focusPrompts() {
        // Only take focus while the view is still visible
        if (mParent.getVisibility() == View.VISIBLE) {
            promptContainer.requestFocus();
        }
    }

    private void focusPromptsWithDelay() {
        // The 200 ms delay lets chips that were just added or rebuilt lay out before the container
        // hands focus to one of them.
        mParent.postDelayed(() -> {
            // The view may have been hidden during the delay
            if (mParent.getVisibility() == View.VISIBLE) {
                promptContainer.requestFocus();
            }
        }, 200);
    }

    private void focusChatContainer() {
        // save selected prompt
        selectedPrompt = AiUtils.findSelectedChild(promptLayout, selectedPrompt);
        // Only take focus while the view is still visible
        if (mParent.getVisibility() == View.VISIBLE) {
            chatContainer.requestFocus();
        }
    }

    /**
     * PLAY fetches the content, logs the selection, hides the panel if it is visible, and then
     * starts playback; NAVIGATE starts an application with the action's URI. The action analytics
     * event fires straight away for any type, before PLAY content arrives.
     */
    private void aiActionSelection(AiAction aiAction, Prompt prompt, List<AiAction> aiActionList, ChatItem chatItem) {
        switch (aiAction.getType()) {
            case PLAY: {
                aiAction.promiseContent().subscribe(new Promise.UICallback<CommonInfo>(AiCompanionFragment.this) {
                    @Override
                    protected void onArrival(CommonInfo commonInfo) {
                        AnalyticsEventListenerImpl.logContentSelectedEvent(ContentSelectedEventComposer.composeAICompanionEvent(commonInfo, managerHolder.aiChatManager));
                        SingleActivity activity = (SingleActivity) getActivity();
                        if (activity != null) {
                            if (mParent.getVisibility() == View.VISIBLE) {
                                // Hide the AI view before presenting the content
                                hideAnimation(true, () -> {
                                    onHideView(ANALYTICS_LINK);
                                    presentDetails(activity, commonInfo);
                                });
                            } else {
                                presentDetails(activity, commonInfo);
                            }
                        }
                    }

                    @Override
                    protected void onError(Exception exception) {
                        ItvLog.w(TAG, exception.getMessage(), exception);
                        Toast.makeText(getActivity(), getString(R.string.ai_companion_error_content_not_available), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            }
            case NAVIGATE: {
                TvUtils.startApplication(getContext(), aiAction.getUri());
                break;
            }
        }
        AnalyticsEventListenerImpl.aiActionSelection(AiUtils.getAiActionBundle(prompt, aiActionList, chatItem, managerHolder.aiChatManager, getActivity()));
    }

    private void presentDetails(SingleActivity activity, CommonInfo commonInfo) {
        // Starts playback from position 0 in the content's default mode, then records the
        // back-stack depth and flags, so that going back returns to fullscreen with the AI panel
        // showing.
        SingleActivity.startPlayback(activity, commonInfo, 0, PlayMode.getDefault(commonInfo));
        activity.setGoBackToFullscreen(true);
        activity.setFullscreenBackStackEntryCount(getActivity().getSupportFragmentManager().getBackStackEntryCount());
        activity.showAiOnGoBackToFullscreen(true);
    }

    private AiScreenResizer getAiScreenResizer() {
        SingleActivity activity = (SingleActivity) getActivity();
        // Null when the fragment is detached; the callers then skip every animation.
        return activity != null ? activity.getAiScreenResizer() : null;
    }

    private void showInfo() {
        if (aiContentInfoView != null) {
            aiContentInfoView.show();
        }
    }

    private void hideInfo() {
        if (aiContentInfoView != null) {
            aiContentInfoView.hide();
        }
    }

    // Passes the new content to the info view
    public void updateAiContent(CommonInfo commonInfo, boolean start, PlayMode playMode) {
        // Does nothing until initInfoView has created the view; after that it forwards every
        // update.
        if (aiContentInfoView != null) {
            aiContentInfoView.updateContent(commonInfo, start, playMode);
        }
    }

    /**
     * Whether the channel change message applies to the current playback.
     */
    private boolean showChannelChangeMessage() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            CommonInfo commonInfo = activity.getCurrentPlayback();
            if (commonInfo != null) {
                // Only TV_SCHEDULE qualifies; TV_CHANNEL playback does not show the message.
                return commonInfo.getType().equals(ItvObjectType.TV_SCHEDULE);
            }
        }
        return false;
    }

    private void cancelRequest() {
        // Cancels a request only while it is still running, and forgets it so that a later reset
        // does not cancel it again.
        if (getItemPromise != null && getItemPromise.isRunning() && !getItemPromise.isFinished()) {
            if (getItemPromise != null) {
                getItemPromise.cancel();
                getItemPromise = null;
            }
        }
    }

    /**
     * Finds the loading bubble by its text: the last item's view tag is read, and it counts only
     * when the text equals the "answering" string. If the last row isn't laid out, the method
     * returns false and the caller appends instead.
     */
    private boolean isLastItemAnswering() {
        RecyclerView.ViewHolder viewHolder = null;
        int adapterItemCount = mChatGridViewHolder.getGridView().getAdapter().getItemCount();
        if (adapterItemCount > 0) {
            viewHolder = mChatGridViewHolder.getGridView().findViewHolderForLayoutPosition(adapterItemCount - 1);
        }
        if (viewHolder != null) {
            ChatItem lastItem = (ChatItem) viewHolder.itemView.getTag();
            if (lastItem.getMessage() instanceof TextChatMessage) {
                return (((TextChatMessage) lastItem.getMessage()).getTextMessage().equals(getString(R.string.ai_companion_answering)));
            }
        }
        return false;
    }

    private void updateNotLiveTvIconVisibility() {
        // The 100 ms delay lets the panel's visibility change settle before the fullscreen info
        // fragment checks the icon.
        mParent.postDelayed(() -> {
            SingleActivity activity = (SingleActivity) getActivity();
            if (activity != null) {
                activity.getFullScreenInfoFragment().updateNotLiveTvIconVisibility();
            }
        }, 100);
    }

    private void removeLastElement() {
        // Posted so that the removal runs after the current event; it also re-enables the chips
        // that a channel switch disabled.
        mParent.post(() -> {
            removeLastAdapterElement();
            disablePromptButtons(false);
        });
    }

    private void removeLastAdapterElement() {
        if (mCustomChatAdapter.size() > 0) {
            mCustomChatAdapter.removeItems(mCustomChatAdapter.size() - 1, 1);
        }
        scrollToTheLastElement();
    }

    private void replaceLastElement(Object newItem) {
        // Falls back to appending when the chat is empty, so a reply always appears.
        if (mCustomChatAdapter.size() > 0) {
            mCustomChatAdapter.replace(mCustomChatAdapter.size() - 1, newItem);
        } else {
            mCustomChatAdapter.add(newItem);
        }
    }


    /**
     * When a channel change is cancelled, the last bubble is removed, the chips are re-enabled,
     * and focus goes back to the video border.
     */
    public void focusAiOnChannelChangeCanceled() {
        removeLastElement();
        videoFocus.requestFocus();
    }

    @Nullable
    private Triple<Long, Long, Long> getLastPlayedAdStats() {
        // Null when the fragment is detached; otherwise the value comes from the activity.
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            return activity.getLastPlayedAdStats();
        }
        return null;
    }

    public void clearChat() {
        // Empties the adapter and removes the grid's child views right away, without waiting for a
        // layout pass.
        if (mCustomChatAdapter.size() > 0) {
            mCustomChatAdapter.clear();
        }
        if (mChatGridViewHolder != null) {
            mChatGridViewHolder.getGridView().removeAllViews();
        }
    }

    /**
     * Acts only for TV_SCHEDULE or TV_CHANNEL playback. The chips stay disabled until reset or
     * focusAiOnChannelChangeCanceled re-enables them. The method always returns true.
     */
    private boolean playNextChannel() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            CommonInfo commonInfo = activity.getCurrentPlayback();
            if (commonInfo != null) {
                if (commonInfo.getType().equals(ItvObjectType.TV_SCHEDULE) || commonInfo.getType().equals(ItvObjectType.TV_CHANNEL)) {
                    if (activity.getPlaybackFragment() != null) {
                        activity.getPlaybackFragment().setUpdateAiWithDelay(true);
                    }
                    disablePromptButtons(true);
                    activity.getFullScreenInfoFragment().playNextChannel(commonInfo, PlaybackOrigin.AI);
                    AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.ARROW_UP);
                }
            }
        }
        return true;
    }

    /**
     * Mirror of playNextChannel, going down one channel and tagging the tune-in as ARROW_DOWN.
     */
    private boolean playPrevChannel() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            CommonInfo commonInfo = activity.getCurrentPlayback();
            if (commonInfo != null) {
                if (commonInfo.getType().equals(ItvObjectType.TV_SCHEDULE) || commonInfo.getType().equals(ItvObjectType.TV_CHANNEL)) {
                    if (activity.getPlaybackFragment() != null) {
                        activity.getPlaybackFragment().setUpdateAiWithDelay(true);
                    }
                    disablePromptButtons(true);
                    activity.getFullScreenInfoFragment().playPrevChannel(commonInfo, PlaybackOrigin.AI);
                    AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.ARROW_DOWN);
                }
            }
        }
        return true;
    }

    private void disablePromptViews(boolean disable) {
        // Only PromptHolderConstraintLayout children are marked inactive, so any other view added
        // to the row is skipped.
        int childCount = promptLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View promptView = promptLayout.getChildAt(i);
            if (promptView instanceof PromptHolderConstraintLayout) {
                ((PromptHolderConstraintLayout) promptView).setInactive(disable);
            }
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls don't touch the chips again.
     */
    public void disablePromptButtons(boolean disable) {
        if (disableButtons != disable) {
            disableButtons = disable;
            disablePromptViews(disableButtons);
        }
    }

    /**
     * Reports whether an ad started from a chat action is still playing.
     */
    public boolean isAdPlaying() {
        return adPlaying;
    }
}
