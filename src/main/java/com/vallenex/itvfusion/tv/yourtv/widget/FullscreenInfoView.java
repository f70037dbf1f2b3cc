/*
 * Builds a fullscreen playback overlay that shows a title with its year, a subtitle (season and
 * episode, or genres), a channel logo and number, an optional live progress bar with elapsed time
 * and duration, and pay-per-view purchase hints with a bordered price tag. setData stores the
 * model and managers, fills the text, then runs showPpvInfo, which picks string resources by
 * purchase status and hands them to updatePpvInstruction. The progress bar is decided later, when
 * the session's app list promise resolves. show and hide drive two animator pairs, one for the
 * bottom container and PPV banner and one for background alpha; an in-flight opposite animation is
 * reversed rather than restarted. A dependant view is tracked by calling onDependantViewWillChange
 * before onDependantViewChanged, and each real visibility change is reported through Callbacks.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.leanback.widget.SeekBar;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.RoundRectBorderSpan;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

public class FullscreenInfoView extends FrameLayout {

    private static final String TAG = "FullscreenInfoView";

    private ManagerHolder mManagers;
    private CommonInfo mSelectedProgram = null;

    private TextView title;
    private TextView titleYear;
    private TextView subTitle;
    private SeekBar zappingProgressBar;
    private TextView currentTimeAndDuration;

    private TextView ppv_info_title;
    private TextView ppvPurchasePrice;
    private TextView ppvPurchaseIcon;
    private TextView ppvPurchaseInstruction_part1;
    private TextView ppvPurchaseInstruction_part2;
    private RoundRectBorderSpan mRoundRectBorderSpan;

    private LinearLayout containerTitle;
    private FullscreenChannelLogoNumberView logoNumberView;
    private ConstraintLayout containerBottom;

    /**
     * Starts true so the hide(false) at the end of init passes the isShowing() guard, runs the
     * hide animators to their end and leaves the overlay hidden with a transparent background.
     */
    private boolean isShowing = true;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;

    private ValueAnimator bgShowAnimator;
    private ValueAnimator bgHideAnimator;

    /**
     * Set only in onSizeChanged outside picture-in-picture, so it stays zero until the first size
     * change; onDependantViewChanged lifts the bottom container by progress times this distance.
     */
    private float bottomMoveDistance;

    /**
     * When false, onDependantViewChanged neither hides the overlay at progress 0 nor ties the
     * background alpha to progress.
     */
    private boolean hideWithDependantView = true;

    /**
     * Field initializers run after the FrameLayout constructor, so getContext() is already
     * available here.
     */
    private final String mBullet = "  " + getContext().getString(R.string.ppv_lbl_bullet) + "  ";
    /**
     * Reused by every updatePpvInstruction call; its whole content is replaced each time before
     * the price is appended.
     */
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();

    private boolean isInPipMode = false;
    private final StringBuilder mCurrentTimeStringBuilder = new StringBuilder();
    private final StringBuilder mDurationStringBuilder = new StringBuilder();
    /**
     * True when the total duration is at least one hour (for example 3,600,000 ms gives hours =
     * 1), so the current time is formatted with an hours field to match the duration.
     */
    private boolean durationHasHours;

    /**
     * Starts at zero pads and zero max; setValues is called only for Playable models in
     * initZappingProgressBarAndTimeDuration.
     */
    private PadinPadoutHelper padHelper = new PadinPadoutHelper(0, 0, 0);

    private Callbacks callbacks;

    public interface Callbacks {
        void onVisibilityChange(boolean visible);
    }

    /**
     * Both flags are captured by onDependantViewWillChange; onDependantViewChanged skips hiding
     * and background fading only when both are true, so an overlay that was already visible stays
     * put while edit mode opens.
     */
    private boolean initiallyWasShowing = false;
    private boolean willShow = false;

    public FullscreenInfoView(Context context) {
        super(context);
        init();
    }

    public FullscreenInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullscreenInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflates the layout directly into this view, pads it by the safe-zone dimensions, and
        // turns off clip-to-padding so translated children can still draw inside the padding area.
        final View view = inflate(getContext(), R.layout.view_fullscreen_info, this);

        int sz = getResources().getDimensionPixelSize(R.dimen.safe_zone);
        int szVert = getResources().getDimensionPixelSize(R.dimen.safe_zone_vertical);

        setPadding(sz, szVert, sz, szVert);
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.playback_controls_fullscreen_overlay));
        setClipToPadding(false);

        title = view.findViewById(R.id.fullscreen_title);
        titleYear = view.findViewById(R.id.fullscreen_title_year);
        subTitle = view.findViewById(R.id.fullscreen_subtitle);
        zappingProgressBar = view.findViewById(R.id.zappingProgressBar);
        currentTimeAndDuration = view.findViewById(R.id.current_time_and_duration);
        ppv_info_title = view.findViewById(R.id.ppv_info_title);
        ppvPurchaseInstruction_part1 = view.findViewById(R.id.ppv_purchase_instruction_part1);
        ppvPurchaseInstruction_part2 = view.findViewById(R.id.ppv_purchase_instruction_part2);
        ppvPurchaseIcon = view.findViewById(R.id.ppv_purchase_instruction_icon);
        ppvPurchaseIcon.setTypeface(TextDrawable.getIcoFont(getContext()));
        ppvPurchaseIcon.setText("\ue90f");
        ppvPurchasePrice = view.findViewById(R.id.ppv_purchase_price);
        containerTitle = view.findViewById(R.id.fullscreen_container_title);
        logoNumberView = view.findViewById(R.id.fullscreen_logo_number_view);
        containerBottom = view.findViewById(R.id.fullscreen_bottom_container);

        // Showing takes 50 ms and hiding 150 ms; the background animators keep the default
        // ValueAnimator duration.
        showAnimator = ValueAnimator.ofFloat(0, 1).setDuration(50);
        hideAnimator = ValueAnimator.ofFloat(1, 0).setDuration(150);

        bgShowAnimator = ValueAnimator.ofInt(0, 255);
        bgHideAnimator = ValueAnimator.ofInt(255, 0);

        setupAnimators();

        mRoundRectBorderSpan = new RoundRectBorderSpan();
        Resources res = getContext().getResources();
        mRoundRectBorderSpan.setOutlineStrokeWidth(res.getDimension(R.dimen.ppv_price_tag_border_stroke_width));
        mRoundRectBorderSpan.setHorizontalPadding(res.getDimension(R.dimen.ppv_price_tag_horizontal_padding));

        // Ends immediately because animate is false, so a freshly built view starts hidden with
        // background alpha 0.
        hide(false);
    }

    private void setupAnimators() {
        // Shared by both background animators and maps their 0–255 int value straight onto the
        // background drawable's alpha.
        ValueAnimator.AnimatorUpdateListener bgAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setBgAplpha((int) animation.getAnimatedValue());
            }
        };
        bgShowAnimator.addUpdateListener(bgAnimatorUpdateListener);
        bgHideAnimator.addUpdateListener(bgAnimatorUpdateListener);

        // Shared by the show and hide animators: a value of 1 gives full opacity and no offset,
        // while 0 gives zero opacity and pushes the views down by the bottom container's full
        // height. For example, a height of 200 and a value of 0.25 give translationY 150. The PPV
        // banner uses the container's height too, so both move together.
        ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                containerBottom.setAlpha(value);
                containerBottom.setTranslationY(containerBottom.getHeight() * (1 - value));

                ppv_info_title.setAlpha(value);
                ppv_info_title.setTranslationY(containerBottom.getHeight() * (1 - value));
            }
        };
        showAnimator.addUpdateListener(animatorUpdateListener);
        hideAnimator.addUpdateListener(animatorUpdateListener);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void setBgAplpha(int alpha) {
        getBackground().setAlpha(alpha);
    }

    /**
     * Returns early, leaving the PPV views as they were, when no managers are set yet or PPV is
     * off for the session. Otherwise it resolves instruction resource ids from the item status,
     * where 0 means no text, and decides whether the banner title shows. isAgeEnabled only changes
     * the first instruction line during a free preview.
     */
    private void showPpvInfo(boolean isAgeEnabled) {
        if (mManagers == null || !mManagers.sessionData.isPpvEnabled()) {
            return;
        }
        int title = 0, description_part2 = 0;
        boolean showPpvTitle = false;
        CommonInfo currentProgram = mSelectedProgram;
        Ppv.PpvItemStatus ppvItemStatus = mManagers.ppvController.getPpvItemStatus(currentProgram);
        // A PPV channel reported as not being a PPV item is treated as not purchasable
        if (currentProgram != null && currentProgram instanceof TvChannel) {
            if (TvChannelUnit.ChannelType.PPV == ((TvChannel) currentProgram).getChannelType()
                    && Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM == ppvItemStatus) {

                ppvItemStatus = Ppv.PpvItemStatus.PPV_ITEM_NO_PURCHASE_ALLOWED;
            }
        }

        switch (ppvItemStatus) {
            // A free preview shows a two-part instruction without the banner.
            case PPV_ITEM_IN_FREE_PREVIEW:
                title = isAgeEnabled ? R.string.ppv_select : R.string.purchase_ppv_okay_to_purchase_part1;
                description_part2 = R.string.purchase_ppv_okay_to_purchase_part2;
                showPpvTitle = false;
                break;

            // Both statuses leave both resource ids at 0, so updatePpvInstruction hides the price
            // and all instruction views.
            case PPV_ITEM_FREE_TO_WATCH:
                // intentionally left blank
            case PPV_ITEM_NOT_A_PPV_ITEM:
                // intentionally left blank
                break;

            // An item that still needs purchase gets both the banner and the press-OK hint.
            case PPV_ITEM_NEED_PURCHASE:
                title = R.string.ppv_press_okay_for_details;
                showPpvTitle = true;
                break;

            // Covers PURCHASED, the remapped NO_PURCHASE_ALLOWED and every other status. The
            // banner shows only for an unpurchased item whose purchase window is over, and a
            // purchased item gets no instruction.
            default:
                showPpvTitle = ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_PURCHASED && mManagers.ppvController.isPpvItemOutOfPurchaseWindow(currentProgram);
                title = ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED ? 0 : R.string.ppv_press_okay_for_details;
                break;
        }

        Resources res = getContext().getResources();
        // The banner either says the purchase period ended or builds a two-line title whose second
        // line depends on whether the device allows purchases.
        if (showPpvTitle) {
            if (mManagers.ppvController.isPpvItemOutOfPurchaseWindow(currentProgram)) {
                ppv_info_title.setText(res.getString(R.string.purchase_ppv_purchase_period_ended));
            } else {
                String mainPpvTitle = res.getString(R.string.purchase_ppv_main_title_part1) + "\n";
                if (mManagers.edge.isPurchaseAllowed()) {
                    mainPpvTitle += res.getString(R.string.purchase_ppv_main_title_part2_purchase_allowed);
                } else {
                    mainPpvTitle += res.getString(R.string.purchase_ppv_main_title_part2_purchase_not_allowed);
                }
                ppv_info_title.setText(mainPpvTitle);
            }

            ppv_info_title.setVisibility(View.VISIBLE);
        } else {
            // Only in the no-banner branch: when the device blocks purchases and the item is
            // PPV-related, the instruction becomes the purchase-disabled message with no second
            // part.
            if (!mManagers.edge.isPurchaseAllowed() && (ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM && ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH)) {
                title = R.string.generic_msg_purchase_disabled_atv;
                description_part2 = 0;
            }
            ppv_info_title.setVisibility(View.GONE);
        }

        updatePpvInstruction(title, description_part2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isInPipMode) {
            updateTitleWeight();
            bottomMoveDistance = getResources().getDimensionPixelSize(R.dimen.fullscreen_info_view_controls_move);
        }
    }

    public void setHideWithDependantView(boolean value) {
        hideWithDependantView = value;
    }

    /**
     * Refreshes PPV text with isAgeEnabled true and records the edit-mode intent and current
     * visibility. It must run before the onDependantViewChanged calls of a transition, because
     * those calls read the recorded flags.
     */
    public void onDependantViewWillChange(boolean isInEditMode) {
        showPpvInfo(true);
        willShow = isInEditMode;
        initiallyWasShowing = isShowing;
    }

    public void onDependantViewChanged(float progress) {
        // Running animators are ended first so their update listeners cannot overwrite the alpha
        // and translation set below.
        endAll(showAnimator, hideAnimator);
        endAll(bgShowAnimator, bgHideAnimator);

        // Progress 0 means the dependant view is fully closed; any other progress shows the
        // overlay at once without animation.
        if (progress == 0) {
            if (!willShow || !initiallyWasShowing) {
                if (hideWithDependantView) {
                    hide(false);
                }
            }

        } else {
            show(false);
        }

        // The lineup fades as progress grows, and the bottom container moves up. For example,
        // progress 0.5 with a move distance of 100 gives alpha 0.5 and translationY -50.
        logoNumberView.setChannelLineupViewAlpha(1 - progress);
        containerBottom.setTranslationY(-progress * bottomMoveDistance);

        // The background follows progress, so 0.5 gives an alpha of (int) 127.5 = 127.
        if (!willShow || !initiallyWasShowing) {
            if (hideWithDependantView) {
                setBgAplpha((int) (255 * progress));
            }
        }
    }

    public void onPictureInPictureModeChanged(boolean isInPipMode) {
        this.isInPipMode = isInPipMode;
    }

    /**
     * Stores the managers and model for later PPV calls. A channel is passed to the logo view only
     * for live TV that is not a smart highlight, otherwise null.
     */
    public void setData(CommonInfo model, String channelNumber, ManagerHolder managers, boolean isControlsVisible) {
        this.mManagers = managers;
        this.mSelectedProgram = model;

        TvChannel channel = null;
        if (FullScreenPlaybackInfo.isLiveTv(model)) {
            channel = FullScreenPlaybackInfo.getChannel(model);
            if (model instanceof ItvSmartHighlightObject) {
                channel = null;
            }
        }

        //title content
        title.setText(PlaybackUtils.getTitleVod(model));

        // The year is wrapped in parentheses only when present, for example "2020" becomes
        // "(2020)".
        String titleYear = PlaybackUtils.getYear(model);
        if (!TextUtils.isEmpty(titleYear)) {
            titleYear = "(" + titleYear + ")";
        }
        this.titleYear.setText(titleYear);

        DetailedInfoProvider detailed = managers.sessionData.getInfoProvider();

        //subtitle content
        String subTitle = detailed.getSeasonEpisodeFullTitle(getContext(), model);
        // When there is no season or episode title, a Genre model falls back to at most three
        // genres.
        if (TextUtils.isEmpty(subTitle) && detailed != null && model instanceof Genre) {
            subTitle = detailed.getGenres((Genre) model, 3);
        }
        this.subTitle.setText(subTitle);

        // Runs after the subtitle is set because updatePpvInstruction adds the bullet separator
        // only when the subtitle is non-empty. It uses willShow, which is false until
        // onDependantViewWillChange runs.
        showPpvInfo(willShow);

        logoNumberView.setData(channel, channelNumber);

        // Runs after the title and year texts are set, because it measures both.
        updateTitleWeight();

        final TvChannel finalChannel = channel;
        // Progress bar visibility waits for the app list; if the list fails to load, the channel
        // is treated as not auto-launching.
        ItvSession.getInstance().getSessionData().getAppListPromise().subscribe(
                new Promise.AbstractCallback<List<CommonInfo>>() {
                    @Override
                    protected void onArrival(List<CommonInfo> appList) {
                        boolean autoAppLaunchMode = false;
                        if (finalChannel != null) {
                            // The channel's content id is passed as both ids; a match marked
                            // auto-launch hides the progress bar.
                            Pair<?, ?> op = AppLibraryItem.needLaunch(AppLibraryItem.AppEvents.Source.FullScreen, appList,
                                    finalChannel.getContentId(), finalChannel.getContentId(), null);
                            if (op != null && op.second != null) {
                                autoAppLaunchMode = ((AppLibraryItem.AppEvents) op.second).isAutoLaunch();
                            }
                        }
                        handleProgressBarAndDurationVisibility(model, isControlsVisible, autoAppLaunchMode);
                    }

                    @Override
                    protected void onError(Exception err) {
                        handleProgressBarAndDurationVisibility(model, isControlsVisible, false);
                    }
                }
        );

    }

    /**
     * The progress bar shows only with the controls hidden, for live TV, with no auto-launched app
     * and not for a smart highlight; every other case hides it.
     */
    private void handleProgressBarAndDurationVisibility(CommonInfo model, boolean isControlsVisible, boolean autoAppLaunchMode) {
        if (!isControlsVisible && FullScreenPlaybackInfo.isLiveTv(model) &&
                !autoAppLaunchMode && !(model instanceof ItvSmartHighlightObject)) {
            initZappingProgressBarAndTimeDuration(model);
        } else {
            hideZappingProgressBarAndTimeDuration();
        }
    }

    /**
     * Measures the title and year at their natural widths and compares their sum with the width
     * left after padding and the container margins. For example, 900 + 120 > 1000 gives weight 1,
     * so the title takes the remaining space. Otherwise weight 0 keeps the title at its natural
     * width beside the year.
     */
    private void updateTitleWeight() {
        title.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int titleMeasuredWidth = title.getMeasuredWidth();
        titleYear.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int yearMeasuredWidth = titleYear.getMeasuredWidth();
        LinearLayout.LayoutParams elp = (LinearLayout.LayoutParams) containerTitle.getLayoutParams();
        int availableWidth = getWidth() - getPaddingRight() - getPaddingLeft() - elp.getMarginStart() - elp.getMarginEnd();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
        if (titleMeasuredWidth + yearMeasuredWidth > availableWidth) {
            lp.weight = 1;
            title.setLayoutParams(lp);
        } else {
            lp.weight = 0;
            title.setLayoutParams(lp);
        }
    }

    /**
     * A fraction of 0 means a plain show; any other fraction goes to the dependant-view path,
     * which sets background alpha and translation from the fraction.
     */
    public void showWithFraction(boolean animate, float fraction) {
        if (fraction == 0) {
            show(animate);
        } else {
            onDependantViewChanged(fraction);
        }
    }

    /**
     * The isShowing guard makes repeated calls do nothing, so the callback fires only on a real
     * change.
     */
    public void show(boolean animate) {
        if (!isShowing()) {
            isShowing = true;

            reverseFirstOrStartSecond(hideAnimator, showAnimator, animate);
            reverseFirstOrStartSecond(bgHideAnimator, bgShowAnimator, animate);

            if (callbacks != null) {
                callbacks.onVisibilityChange(true);
            }
        }
    }

    /**
     * Hides control UI
     */
    public void hide(boolean animate) {
        if (isShowing()) {
            isShowing = false;

            reverseFirstOrStartSecond(showAnimator, hideAnimator, animate);
            reverseFirstOrStartSecond(bgShowAnimator, bgHideAnimator, animate);

            if (callbacks != null) {
                callbacks.onVisibilityChange(false);
            }
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * If the opposite animation is still running, it is reversed from its current point instead of
     * jumping; for example, calling hide during the 50 ms show reverses the show. When animate is
     * false, end() snaps the chosen animator to its final value.
     */
    private static void reverseFirstOrStartSecond(ValueAnimator first, ValueAnimator second, boolean animate) {
        if (first.isStarted()) {
            first.reverse();
            if (!animate) {
                first.end();
            }
        } else {
            second.start();
            if (!animate) {
                second.end();
            }
        }
    }

    /**
     * Ends at most one animator, the first if it has started, otherwise the second.
     */
    private static void endAll(ValueAnimator first, ValueAnimator second) {
        if (first.isStarted()) {
            first.end();
        } else if (second.isStarted()) {
            second.end();
        }
    }

    public void initZappingProgressBarAndTimeDuration(CommonInfo model) {
        // receiving max ms and current ms
        int maxProgressMs = (int) (PlaybackUtils.getMaxProgressValue(model) * 1000L);
        int hours = maxProgressMs / (60 * 60 * 1000);
        TvUtils.formatTime(maxProgressMs, mDurationStringBuilder, false);
        durationHasHours = hours > 0;
        //updating current duration play time
        int currentPlayTimeSeconds = PlaybackUtils.getCurrentProgressValue(model, System.currentTimeMillis());

        // The elapsed time goes through padHelper and gets the sign returned by getCurrentTimeSign
        // inserted in front of it.
        TvUtils.formatTime(padHelper.getCurrentTime(currentPlayTimeSeconds * 1000L), mCurrentTimeStringBuilder, durationHasHours);
        mCurrentTimeStringBuilder.insert(0, padHelper.getCurrentTimeSign(currentPlayTimeSeconds));
        int progress = PadinPadoutHelper.getPositionForProgress(model, currentPlayTimeSeconds);

        int padin = 0, padout = 0, durationMax = 0, max;

        // For Playable models, pad-in and pad-out are converted from seconds to milliseconds. The
        // bar maximum includes both pads only when the player's duration exceeds padHelper's max;
        // other models get a maximum of 0. This branch needs the context to be a SingleActivity.
        if (model instanceof  Playable) {
            padin = 1000 * ((Playable)model).getPadin();
            padout = 1000 * ((Playable)model).getPadout();

            padHelper.setValues(padin, padout, maxProgressMs);
            durationMax = (int) ((SingleActivity) getContext()).getPlaybackFragment().getVideoPlayerGlue().getDuration();
            if (durationMax > padHelper.getMax()) {
                max = (int) (padin + padHelper.getMax() + padout);
            } else {
                max = (int) (padHelper.getMax());
            }
        } else {
            max = 0;
        }

        // The text and the bar show only when both the duration and the progress position are
        // positive.
        if (maxProgressMs > 0 && progress > 0) {
            currentTimeAndDuration.setVisibility(View.VISIBLE);
            zappingProgressBar.setVisibility(View.VISIBLE);
        } else {
            currentTimeAndDuration.setVisibility(View.GONE);
            zappingProgressBar.setVisibility(View.GONE);
        }

        // updating title current duration and duration
        currentTimeAndDuration.setText(String.format("%s  /  %s", mCurrentTimeStringBuilder, mDurationStringBuilder));
        // updating seek bar progress
        zappingProgressBar.setColors(getResources().getColor(R.color.seekbar_background), Color.WHITE, getResources().getColor(R.color.seekbar_progress_no_focus), getResources().getColor(R.color.seekbar_secondary_progress), getResources().getColor(R.color.seekbar_divider));
        zappingProgressBar.turnOffDrawKnob();
        zappingProgressBar.setPadinPadout(padin, padout);

        zappingProgressBar.setMax(max);
        // The progress is treated as seconds, converted to milliseconds and offset by pad-in, so
        // the position sits after the pad-in segment.
        zappingProgressBar.setProgress((int) (progress * 1000L) + padin);
    }

    public void hideZappingProgressBarAndTimeDuration() {
        zappingProgressBar.setVisibility(View.GONE);
        currentTimeAndDuration.setVisibility(View.GONE);
    }

    /**
     * Updates both the text and visibility of the PPV instruction views and the price tag
     */
    private void updatePpvInstruction(int part1Resource, int part2Resource) {
        // Resource id 0 becomes null text. The price tag appears when either part has text; it
        // gets the bullet prefix only when the subtitle is non-empty, and two spaces are appended
        // after it.
        Resources resources = getContext().getResources();

        String part1 = null;
        String part2 = null;

        if (part1Resource != 0) {
            part1 = resources.getString(part1Resource);
        }

        if (part2Resource != 0) {
            part2 = resources.getString(part2Resource);
        }

        boolean addPrice = !TextUtils.isEmpty(part1) || !TextUtils.isEmpty(part2);

        if (addPrice) {
            String ppvPriceText = "";
            if (subTitle.getText().length() > 0) {
                ppvPriceText = mBullet;
            }

            mSpanBuilder.replace(0, mSpanBuilder.length(), ppvPriceText);

            String priceTag = mManagers.ppvController.getPpvItemPrice(mSelectedProgram);

            int interposedTextLen = mSpanBuilder.length();
            mSpanBuilder.append(priceTag);
            mSpanBuilder.append("  ");
            // The border span covers only the price characters, starting after any bullet. For
            // example, with a bullet of length n and a price of four characters, it spans n to
            // n+4, which leaves the trailing spaces outside it.
            mSpanBuilder.setSpan(mRoundRectBorderSpan, interposedTextLen, interposedTextLen + priceTag.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            ppvPurchasePrice.setText(mSpanBuilder);
        }

        String paidProgramLbl = getContext().getString(R.string.ppv_lbl_paid_program) + " ";
        // The paid-program label goes before part1 when it exists, otherwise before part2, so it
        // appears exactly once.
        if (!TextUtils.isEmpty(part1)) {
            part1 = paidProgramLbl + part1;
        }
        else if (!TextUtils.isEmpty(part2)) {
            part2 = paidProgramLbl + part2;
        }

        ppvPurchaseInstruction_part1.setText(part1);
        ppvPurchaseInstruction_part2.setText(part2);
        ppvPurchasePrice.setVisibility(addPrice ? VISIBLE : GONE);
        ppvPurchaseInstruction_part1.setVisibility(TextUtils.isEmpty(part1) ? GONE : VISIBLE);
        ppvPurchaseInstruction_part2.setVisibility(TextUtils.isEmpty(part2) ? GONE : VISIBLE);
        // The icon shows only when both instruction parts are present.
        ppvPurchaseIcon.setVisibility(TextUtils.isEmpty(part1) || TextUtils.isEmpty(part2) ? GONE : VISIBLE);
    }
}
