/*
 * Draws and drives a TV program guide grid: a header row of half-hour time slots, a column of
 * channels, and each channel's programs laid out as cells whose width follows their duration. EPG
 * data arrives asynchronously: the view reports the channel and time window it needs to the
 * EpgListener, and the result comes back through the shared GridHandler as EpgPage.EpgData. It is
 * accepted only if its container still matches the current window. Key presses change
 * selectedChannel, selectedSchedule and selectedTime. selectSchedule then turns that selection
 * into a Scroller target, which the scroll animator applies to currentX and currentY frame by
 * frame. Pressing select on a program first opens an expanded card below the row, with poster,
 * timing and description; pressing again plays or launches an app. With TalkBack on, an
 * ExploreByTouchHelper exposes one virtual node for the selected program plus four thin edge pads
 * that translate focus moves into D-pad navigation.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.TagComponentBuilder;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.debug.FrequencyMeter;
import com.vallenex.android.utils.debug.Stopwatch;
import com.vallenex.itvfusion.tv.yourtv.AdsHelper;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvSchedule;
import com.vallenex.itvfusion.tv.yourtv.CustomKeyEvent;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Epg Grid view
 */
public class EpgView extends View {
    private static final String TAG = "EpgView";
    private static final boolean LOCAL_DEBUG = false;
    private static final boolean TALK_DESCRIPTION = true;

    /**
     * The handler reposts MSG_REDRAW at this interval, so the current-time marker and past/future
     * shading advance by themselves once a minute.
     */
    private static final long REDRAW_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    /**
     * One column of the grid covers this many milliseconds; msPerPixel is derived from it and from
     * the column width in onSizeChanged.
     */
    private static final long MILLIS_PER_TIMESLOT = TimeUnit.MINUTES.toMillis(30);
    private static final long MILLIS_12HRS = TimeUnit.HOURS.toMillis(12);
    /**
     * Number of time columns that fit between the channel column and the right edge; the timeslot
     * width is the remaining width divided by this.
     */
    private static final int VISIBLE_TIME_SLOT_COUNT = 4;
    private static final int MINUTES_PER_TIMESLOT = 30;
    private static final int CHANNEL_CACHE_COUNT = 2;
    private static final int SLOT_CACHE_COUNT = 2;

    /**
     * Not final: handleMoveUpDownKeys overwrites it with the duration of the latest vertical move,
     * and selectSchedule reads it when starting or extending a scroll. Because it is static, every
     * instance sees the last value written.
     */
    private static int ANIMATION_DURATION = 150; // Channel selection transition
    private static final int ANIMATION_DURATION_SHORT = 150; // Channel selection transition
    private static final int ANIMATION_DURATION_LONG = 500; // Wrap around the first / last channel
    private static final int ANIMATION_DURATION_SECOND = 1000; // Rewind / fast forward time shift


    /**
     * Bundle keys used by saveInstance and read back by doRestoreInstance; both sides must use the
     * same strings.
     */
    private static final String currentXKey = "EpgView_currentX";
    private static final String currentYKey = "EpgView_currentY";

    private static final String selectedChannelKey = "selectedChannel";
    private static final String selectedScheduleKey = "selectedSchedule";
    private static final String selectedTimeKey = "selectedTime";

    /**
     * Minimum spacing that postInvalidateLater keeps between queued redraws.
     */
    private static final long INVALIDATE_PERIOD = 42; // 24 fps

    /**
     * selectSchedule scrolls vertically so the selected channel sits this many rows below the top
     * of the grid, or as close as the scroll bounds allow.
     */
    public static final int SCROLL_Y_AFTER_REACHING_CHANNEL_INDEX = 3;

    private static final boolean SHOW_DIP_IF_LIVE_LINK = false;

    /**
     * Receives the outcome of playThirdPartyApp when a live-link channel's program should open an
     * external app, either directly or after a parental-control check for restricted programs.
     */
    public interface AppNavigationFromEPGListener {
        void onMoveToApplication(String link);
        void onMoveToParentalControl(TvProgram program, String link);
        void onMoveToDetailsInfoPage(TvProgram program);
    }

    /**
     * Implemented by the hosting context if it wants to show a hint while the current time is
     * scrolled out of view; initGridViewSync picks it up only when the context implements this
     * interface.
     */
    public interface EpgNavigationListener {
        void setEpgNavigationHintVisible(boolean visible);
    }

    /**
     * Callbacks to the host: playback and focus events, plus asynchronous image and data loading.
     * needThumbnail and requestPoster receive a prepared Message whose what and arg1 GridHandler
     * later decodes. onScrollStopped receives the handler so that EPG data can be delivered back
     * as an EpgPage.EpgData message.
     */
    public interface EpgListener {
        void playbackRequested(CommonInfo info, boolean endTime);
        void focusSchedule(CommonInfo info);
        void needThumbnail(CommonInfo channel, ImageUsage type, int w, int h, Message onComplete);
        void requestPoster(CommonInfo info, int w, int h, Message onComplete);
        void onScrollStopped(Rect rect, TvChannel[] channels, Handler handler);
        void onRecord(TvProgram schedule);
    }

    /**
     * One handler shared by all instances; setView binds it to whichever view was attached last,
     * and handleMessage ignores everything while no view is bound.
     */
    private static GridHandler mHandler;
    /**
     * Multiplexes several kinds of messages on the what field. Values 0 to 4 are the MSG_
     * constants. Values of THUMBNAIL_INDEX_OFFSET and above carry channel logos. Negative values
     * carry program posters for channel index -what - 1. A message whose object is EpgData is
     * routed to setEpgData whatever its what value.
     */
    private static class GridHandler extends Handler {
        private static final long TALKBACK_SELECT_DELAY_MILLIS = 300;
        /**
         * Channel logo messages use what = channel index + 10000, which keeps them apart from the
         * small MSG_ codes and from the negative poster codes; for example, channel 3 arrives as
         * what 10003.
         */
        private static final int THUMBNAIL_INDEX_OFFSET = 10000;

        static final int MSG_ALIGN_VIEW = 0;
        static final int MSG_REDRAW = 1;
        static final int MSG_WRAP_EPG = 2;
        static final int MSG_TALKBACK_SELECT = 3;
        static final int MSG_TALKBACK_INVALIDATE = 4;

        private EpgView mView;

        public void setView(EpgView view) {
            mView = view;
            if (mView != null) {
                scheduleRedraw();
            } else {
                cancelRedraw();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after onDetachedFromWindow clears the view are dropped here
            // instead of touching a detached view.
            if (mView == null) return;

            // NOTE: for bitmap task we use negative index of channel as task type
            // e.g. - 1 for channel number 0
            if (msg.obj instanceof Bitmap) {
                // Poster replies: the schedule is found again by channel index and the time hash
                // placed in arg1 by drawExpandedScheduleInfo, so a reply that arrives after new
                // EPG data simply finds no match and is ignored.
                if (msg.what < 0) { // For AndroidTvSchedule index of channel is dedicated with negative value
                    if (mView.mData != null) {
                        int programTimeHash = msg.arg1;

                        // Undoes the encoding -1 - channel; for example, what -3 gives channel
                        // index 2.
                        int channelIndex = -msg.what - 1;

                        AndroidTvSchedule schedule = (AndroidTvSchedule)
                                mView.mData.getProgramByTimeHash(channelIndex, programTimeHash);

                        if (schedule != null) {
                            schedule.setPoster((Bitmap) msg.obj);
                            // Throttled redraw, so that many posters arriving close together cause
                            // only one frame per INVALIDATE_PERIOD.
                            mView.postInvalidateLater();
                        }
                    }
                } else { // For channels we use indexes from THUMBNAIL_INDEX_OFFSET
                    // Reverses the offset applied in setChannelData; setChannelThumbnail
                    // bounds-checks the resulting index.
                    int channelIndex = msg.what - THUMBNAIL_INDEX_OFFSET;
                    Bitmap bitmap = (Bitmap) msg.obj;
                    mView.setChannelThumbnail(channelIndex, bitmap);
                }
            } else if (msg.obj == null){ // No bitmap. Applying default poster instead
                if (mView.mData != null) {
                    int programTimeHash = msg.arg1;

                    int channelIndex = -msg.what - 1;

                    AndroidTvSchedule schedule = (AndroidTvSchedule)
                            mView.mData.getProgramByTimeHash(channelIndex, programTimeHash);

                    if (schedule != null) {
                        schedule.setPoster(mView.defaultPosterBitmap);
                        mView.postInvalidate();
                    }
                }
            }

            // Data for a visible window: setEpgData installs it only if its container rectangle
            // still equals the window the view would request now.
            if (msg.obj instanceof EpgPage.EpgData) {
                mView.setEpgData((EpgPage.EpgData) msg.obj);
            } else {
                // Sent by requestEpgData after each request; selectSchedule(-1) re-scrolls
                // vertically to the selection but never horizontally, because -1 is none of the
                // horizontal key codes.
                if (msg.what == MSG_ALIGN_VIEW) {
                    mView.selectSchedule(-1);
                } else if (msg.what == MSG_REDRAW) {
                    // Redraws, then re-arms itself, so MSG_REDRAW keeps recurring every
                    // REDRAW_INTERVAL until cancelRedraw removes it.
                    mView.postInvalidateLater();
                    scheduleRedraw();
                } else if (msg.what == MSG_WRAP_EPG) {
                    mView.doWrap();
                } else if (msg.what == MSG_TALKBACK_INVALIDATE) {
                    final AccessHelper helper = mView.accessHelper;
                    // While the grid is still moving, the accessibility tree is not rebuilt; the
                    // message is requeued until scrolling stops.
                    if (mView.isScrolling()) {
                        scheduleTalkbackInvalidate();
                    } else if (helper.talkNode.program == null && !delayTalkInvalidate) {
                        delayTalkInvalidate = true;
                        sendEmptyMessageDelayed(MSG_TALKBACK_INVALIDATE, 1000);
                    } else {
                        delayTalkInvalidate = false;
                        mView.accessHelper.update();
                    }
                } else if (msg.what == MSG_TALKBACK_SELECT) {
                    if (mView.isScrolling()) {
                        scheduleTalkbackSelect();
                    } else {
                        mView.accessHelper.requestKeyboardFocusForVirtualView(AccessHelper.VPAD_SELECT);
                    }
                }
            }
        }

        /**
         * Set while the one-time one-second wait for a program-less talk node is pending; cleared
         * when the update finally runs.
         */
        private boolean delayTalkInvalidate;

        /**
         * Removes any pending redraw first, so repeated calls keep exactly one MSG_REDRAW queued.
         */
        private void scheduleRedraw() {
            removeMessages(MSG_REDRAW);
            sendEmptyMessageDelayed(MSG_REDRAW, REDRAW_INTERVAL);
        }

        /**
         * Redraws immediately and, through the MSG_REDRAW branch, restarts the periodic cycle.
         */
        void postRedraw() {
            removeMessages(MSG_REDRAW);
            sendEmptyMessage(MSG_REDRAW);
        }

        /**
         * Clears every queued message and callback, not only redraws, so pending wraps, alignments
         * and TalkBack updates are dropped as well.
         */
        void cancelRedraw() {
            removeCallbacksAndMessages(null);
        }

        private void scheduleTalkbackSelect() {
            removeMessages(MSG_TALKBACK_SELECT);
            sendEmptyMessage(MSG_TALKBACK_SELECT);
        }

        /**
         * Also removes a queued select, so an accessibility rebuild always precedes the focus
         * request that update() may then schedule.
         */
        public void scheduleTalkbackInvalidate() {
            removeMessages(MSG_TALKBACK_SELECT);
            removeMessages(MSG_TALKBACK_INVALIDATE);
            sendEmptyMessage(MSG_TALKBACK_INVALIDATE);
        }
    }

    /**
     * Exposes the grid to TalkBack as five virtual views: the selected program (VPAD_SELECT) and
     * four thin strips along the view edges. Keyboard focus landing on a strip is converted into
     * the matching D-pad move in onGainFocus. The program node's label and description are rebuilt
     * in NodeInfo.set whenever drawing selects a program.
     */
    private class AccessHelper extends ExploreByTouchHelper {
        static final String TAG = "AccessHelper";

        /**
         * Thickness in pixels of the four edge strips; onSizeChanged builds vpadUpRect,
         * vpadDownRect, vpadLeftRect and vpadRightRect from it.
         */
        static final int VPAD_BUTTON_GAP = 5; // virtual pad vzone gap
        static final long KEYBOARD_FOCUS_DELAY = 999;

        static final int VPAD_SELECT = 0; // virtual pad for tap selection
        static final int VPAD_DOWN = 1; // virtual pad for dpad down
        static final int VPAD_UP = 2; // virtual pad for dpad up
        static final int VPAD_LEFT = 3; // virtual pad for dpad left
        static final int VPAD_RIGHT = 4; // virtual pad for dpad right

        /**
         * True once the current frame has put a program or channel into talkNode; reset() clears
         * it at the start of every onDraw, and while it is false no virtual views are reported.
         */
        boolean needTalk;
        int lastFocusedId = -1;

        /**
         * Describes the single selectable node: its tiny bounds, the spoken label and description,
         * and the click count used by onClickEvent.
         */
        private final NodeInfo talkNode = new NodeInfo();

        int getVpadButtonGap() { // virtual pad vzone gap size in pixels
            return VPAD_BUTTON_GAP;
        }

        private void printState() {
            ItvLog.d(TAG, " ***** ### selchn: %d, selsch: %d, seltime: %s, nodefocus: %d"
                    , selectedChannel
                    , selectedSchedule
                    , timeToString(selectedTime)
                    , getKeyboardFocusedVirtualViewId()
            );
        }

        /**
         * The three click actions differ only in the label read to the user;
         * onPopulateNodeForVirtualView attaches exactly one of them to the select node.
         */
        AccessibilityNodeInfoCompat.AccessibilityActionCompat labeledClickEvent =
            new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_CLICK, hearDescriptionLabel);
        AccessibilityNodeInfoCompat.AccessibilityActionCompat watchClickEvent =
            new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_CLICK, watchLabel);
        AccessibilityNodeInfoCompat.AccessibilityActionCompat detailsClickEvent =
            new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_CLICK, detailsLabel);

        AccessHelper() {
            super(EpgView.this);
        }

        /**
         * Called at the start of each onDraw, so every frame must re-establish the talk node, and
         * the click count restarts with it.
         */
        private void reset() {
            needTalk = false;
            talkNode.clickCount = 0;
        }

        /**
         * invalidateRoot makes the framework re-query the virtual views; if a node was set during
         * drawing, focus is then moved to it through MSG_TALKBACK_SELECT.
         */
        private void update() {
            invalidateRoot();

            if (needTalk) {
                mHandler.scheduleTalkbackSelect();
            }
        }

        /**
         * Only a focused grid queues an accessibility rebuild; a pending one is removed first so
         * that consecutive frames collapse into a single update.
         */
        private void scheduleUpdate() {
            mHandler.removeMessages(GridHandler.MSG_TALKBACK_INVALIDATE);
            if (hasFocus()) {
                mHandler.scheduleTalkbackInvalidate();
            }
        }

        /**
         * Called from drawSchedule with boundsRect already holding the clip of the selected cell;
         * the right edge is pulled inside the right pad so the node never overlaps it.
         */
        void selectTalkNode(TvProgram program) {
            needTalk = true;
            boundsRect.right = Math.min(boundsRect.right, width - getVpadButtonGap());
            talkNode.set(program, boundsRect);
        }

        /**
         * Fallback for frames where no selected cell was drawn, for instance when the row is
         * empty. It builds bounds from mSelectedScheduleRect, kept 5 px inside the channel column
         * and the right edge, and shifted down by the timeline marker offset, the same shift
         * onDraw applies to the grid.
         */
        void verifyTalkNode() {
            if (!needTalk && !isScrolling()) {
                needTalk = true;
                boundsRect.top = (int) mSelectedScheduleRect.top;
                boundsRect.bottom = (int) mSelectedScheduleRect.bottom;

                boundsRect.left = (int) Math.max(mSelectedScheduleRect.left, channelContainerWidth + 5);
                boundsRect.right = (int) Math.min(mSelectedScheduleRect.right, width - 5);
                boundsRect.offset(0, timelineMarkerOffset);
                // Uses the first program of the channel when there is one, otherwise the channel
                // itself, so TalkBack always has something to announce for the selected row.
                ItvList<TvProgram> channelSchedules = mData.getChannelWithIndex(selectedChannel);
                if (channelSchedules != null && channelSchedules.size() > 0) {
                    TvProgram schedule = channelSchedules.get(0);
                    talkNode.set(schedule, boundsRect);
                } else {
                    TvChannel selectedChannel = getSelectedChannelOrNull();
                    talkNode.set(selectedChannel, boundsRect);
                }
            }
        }

        /**
         * The list is empty when the view has no focus or nothing was selected this frame, which
         * hides the whole virtual hierarchy from TalkBack.
         */
        @Override
        protected void getVisibleVirtualViews(List<Integer> list) {
            if (hasFocus() && needTalk) {
                list.add(VPAD_SELECT);
                list.add(VPAD_DOWN);
                list.add(VPAD_UP);
                list.add(VPAD_LEFT);
                list.add(VPAD_RIGHT);

                ItvLog.d(TAG, " ***** getVisibleVirtualViews() size: %d", list.size());
            }
        }

        /**
         * Touch exploration always resolves to the host view; the virtual views are reached only
         * through keyboard focus.
         */
        @Override
        protected int getVirtualViewAt(float x, float y) {
            return ExploreByTouchHelper.HOST_ID;
        }

        @Override
        protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
            node.setVisibleToUser(true);
            node.setScreenReaderFocusable(true);
            node.setEnabled(true);
            node.setFocusable(true);
            node.setImportantForAccessibility(true);

            // When isFireTv is set, the edge pads get an empty description so that moving across
            // them is silent; only the select node speaks its label.
            node.setContentDescription(isFireTv && virtualViewId != VPAD_SELECT ? "" : talkNode.label);

            node.removeAction(watchClickEvent);
            node.removeAction(detailsClickEvent);
            node.removeAction(labeledClickEvent);

            if (virtualViewId == VPAD_SELECT) {
                ItvLog.d(TAG, " ***** onPopulateNodeForVirtualView FOCUS node id: %d, selchn: %d, selsch: %d, rect: %s"
                        , virtualViewId
                        , selectedChannel
                        , selectedSchedule
                        , talkNode.rect
                );

                node.setBoundsInParent(talkNode.rect);

                // A running, playable program offers "watch"; a restricted one offers "details";
                // any other program offers to hear the description, which matches what
                // onClickEvent does.
                if (talkNode.isCurrentlyRunning()) {
                    node.addAction(watchClickEvent);
                } else if (talkNode.isRestricted()) {
                    node.addAction(detailsClickEvent);
                } else {
                    node.addAction(labeledClickEvent);
                }

                node.setFocused(true);
            } else if (virtualViewId == VPAD_DOWN) {
                ItvLog.d(TAG, " ***** onPopulateNodeForVirtualView VPAD_DOWN " + vpadDownRect);
                node.setBoundsInParent(vpadDownRect);
                node.setFocused(false);
            } else if (virtualViewId == VPAD_UP) {
                ItvLog.d(TAG, " ***** onPopulateNodeForVirtualView VPAD_UP " + vpadUpRect);
                node.setBoundsInParent(vpadUpRect);
                node.setFocused(false);
            } else if (virtualViewId == VPAD_LEFT) {
                ItvLog.d(TAG, " ***** onPopulateNodeForVirtualView VPAD_LEFT " + vpadLeftRect);
                node.setBoundsInParent(vpadLeftRect);
                node.setFocused(false);
            } else if (virtualViewId == VPAD_RIGHT) {
                ItvLog.d(TAG, " ***** onPopulateNodeForVirtualView VPAD_RIGHT " + vpadRightRect);
                node.setBoundsInParent(vpadRightRect);
                node.setFocused(false);
            }
        }

        @Override
        protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle bundle) {
            ItvLog.d(TAG, " ***** onPerformActionForVirtualView() id: %d, action: %d, clickCount: %d"
                    , virtualViewId
                    , action
                    , talkNode.clickCount
            );

            return onClickEvent();
        }

        /**
         * The first click on a program that is neither running nor restricted only speaks its
         * description. A second click, or any click on a running or restricted program, behaves
         * like a select press without the play button. Returns false while there is no talk node.
         */
        boolean onClickEvent() {
            if (!needTalk) return false;

            talkNode.clickCount++;

            if (talkNode.clickCount == 1
                    && !talkNode.isCurrentlyRunning()
                    && !talkNode.isRestricted()) {
                // Say description
                announceForAccessibility(talkNode.description);
            } else {
                onProgramClick(false);
            }

            return true;
        }

        @Override
        protected void onVirtualViewKeyboardFocusChanged(int virtualViewId, boolean hasFocus) {
            if (hasFocus) {
                onGainFocus(virtualViewId);
            } else {
                onLooseFocus(virtualViewId);
            }
        }

        /**
         * Focus on an edge pad is acted on in a posted runnable, so the move happens after the
         * accessibility framework has finished the focus change.
         */
        void onGainFocus(int virtualViewId) {
            ItvLog.d(TAG, " ***** onGainFocus() virtualViewId: %d", virtualViewId);

            printState();

            if (virtualViewId == VPAD_DOWN) {
                post(this::dpadDown);
            } else if (virtualViewId == VPAD_UP) {
                post(this::dpadUp);
            } else if (virtualViewId == VPAD_LEFT) {
                post(this::dpadLeft);
            } else if (virtualViewId == VPAD_RIGHT) {
                post(this::dpadRight);
            }
        }

        void onLooseFocus(int virtualViewId) {
        }

        /**
         * The pad's focus is cleared first so it can be entered again for the next move; at the
         * last channel nothing happens, since there is no wrap-around through TalkBack.
         */
        private void dpadDown() {
            ItvLog.d(TAG, " ***** dpadDown()");
            clearKeyboardFocusForVirtualView(VPAD_DOWN);

            if (selectedChannel < channels.length - 1) {
                handleMoveUpDownKeys(selectedChannel, selectedChannel + 1, 0);
            }
        }

        private void dpadUp() {
            ItvLog.d(TAG, " ***** dpadUp()");
            clearKeyboardFocusForVirtualView(VPAD_UP);

            if (selectedChannel > 0) {
                handleMoveUpDownKeys(selectedChannel, selectedChannel - 1, 0);
            }
        }

        private void dpadLeft() {
            ItvLog.d(TAG, " ***** dpadLeft()");
            clearKeyboardFocusForVirtualView(VPAD_LEFT);

            // Reuses the key handlers; updateSelectedSchedule runs only when handleMoveLeftKeys
            // actually changed the selection.
            if (selectedChannel >= 0) {
                ItvList<TvProgram> channelSchedules = mData.getChannelWithIndex(selectedChannel);
                if (handleMoveLeftKeys(channelSchedules)) {
                    updateSelectedSchedule(KeyEvent.KEYCODE_DPAD_LEFT);
                }
            }
        }

        private void dpadRight() {
            ItvLog.d(TAG, " ***** dpadRight()");
            clearKeyboardFocusForVirtualView(VPAD_RIGHT);

            if (selectedChannel >= 0) {
                ItvList<TvProgram> channelSchedules = mData.getChannelWithIndex(selectedChannel);
                if (handleMoveRightKeys(channelSchedules)) {
                    updateSelectedSchedule(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
            }
        }

        /**
         * Same bookkeeping as onKeyDown performs after a consumed key: scroll to the new selection
         * and mark that the user navigated since the last resume.
         */
        void updateSelectedSchedule(int direction) {
            selectSchedule(direction);
            mKeyConsumed = true;
            userNavigatedInEPGAfterResume = true;
        }
    }

    private AccessHelper accessHelper;

    /**
     * Parallel to channelThumbnails: true once a logo arrived or none is expected. drawChannel
     * draws the call sign instead while the flag is false or the bitmap is null.
     */
    private boolean[] thumbnailReceived;
    private Bitmap[] channelThumbnails;

    /**
     * One header column: its start timestamp, its time-of-day text and a date label. EpgBounds
     * creates these every 30 minutes from the EPG start.
     */
    static class TimeSlot {
        static final int PAST = 0;
        static final int CURRENT = 1;
        static final int FUTURE = 2;

        @IntDef(value = {PAST, CURRENT, FUTURE})
        @Retention(RetentionPolicy.SOURCE)
        @interface TimeSlotState {}

        private static final DateFormat dateF = new SimpleDateFormat(UIUtils.getCurrentYearDatePattern(), Locale.getDefault());
        private static final DateFormat timeF = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

        /**
         * A slot covers [timestamp, timestamp + 30 min]. With now = 20:10, the slot at 20:00 is
         * CURRENT, the one at 20:30 FUTURE and the one at 19:30 PAST, since 19:30 + 30 min = 20:00
         * < 20:10.
         */
        @TimeSlotState
        private int getState(long currentSystemTime) {
            if (this.timestamp > currentSystemTime) {
                return FUTURE;
            }

            if (this.timestamp + MILLIS_PER_TIMESLOT < currentSystemTime) {
                return PAST;
            }

            return CURRENT;
        }

        final String date;
        final String time;
        final long timestamp;

        /**
         * The date label is relative (the yesterday, today or tomorrow strings) inside the
         * three-day window held by epgBounds and a formatted date outside it; TalkBack gets a
         * pattern with the month name, presumably for speech.
         */
        TimeSlot(Calendar calendar, EpgBounds epgBounds, EpgView epg, boolean talkbackIsActive) {
            Date d = calendar.getTime();
            timestamp = d.getTime();

            // Upper bounds are exclusive: a slot at exactly the end of tomorrow already falls into
            // the formatted-date branch.
            if (timestamp < epgBounds.yesterdayStarts || timestamp >= epgBounds.tomorrowEnds) {
                date = epg.mFormatter.formatStartDateTime(
                        calendar.getTimeInMillis(), talkbackIsActive
                                ? epg.mFormatter.dateWithMonthMediumNamePattern
                                : epg.mFormatter.dayOfWeekDatePattern);
            } else {
                if (timestamp < epgBounds.todayStarts) {
                    date = epg.yesterday;
                } else if (timestamp < epgBounds.todayEnds) {
                    date = epg.today;
                } else {
                    date = epg.tomorrow;
                }
            }
            time = timeF.format(d);
        }
    }

    // EPG data
    private EpgPage mData;
    /**
     * Slots of the whole EPG range, rebuilt by updateBeginTime only when the EPG start time
     * changes.
     */
    private EpgBounds mBounds;
    private EpgDataManager mEpgDataManager;

    /**
     * Turns the minute-by-minute redraw on or off; when enabling, the first redraw runs at once
     * and the cycle restarts from it.
     */
    public void enableAutoRefresh(boolean enable) {
        if(mHandler != null) {
            if (enable) {
                mHandler.postRedraw();
            } else {
                mHandler.cancelRedraw();
            }
        }
    }

    private int height;
    private int width;
    private boolean busy;

    private int lastKeyCode;

    /**
     * EPG start used as the origin for the second offsets in getEpgRect; updated only by
     * updateBeginTime.
     */
    private long startDateTime;
    /**
     * Wall-clock time of the frame being drawn: fullRedraw sets it, and the time-slot states, the
     * running-program split and the marker all use this one value so that they agree.
     * updateBeginTime overwrites it temporarily.
     */
    private long time;
    /**
     * Time the user is pointing at; left/right moves, rewind/fast-forward and restore change it,
     * and findAndSelectSchedule maps it to selectedSchedule.
     */
    private long selectedTime;

    /**
     * Index in mBounds.timeslots of the slot at which horizontal offset zero is anchored;
     * initGridViewSync sets it to 48 slots per day of history, or 1 when there is none.
     */
    private int nowIndex;
    /**
     * Total number of slots; for example, 7 days back and 7 forward give nowIndex 336 and 336 + 7
     * × 48 = 672 slots.
     */
    private int timeSlotsCount;

    private float channelHeight;
    /**
     * Scroll offsets in pixels. currentX is measured from the slot at nowIndex, so negative values
     * show earlier slots; currentY is measured from the first channel row.
     */
    private float currentX;
    private float currentY;

    private float timeSlotAndSeparatorHeight;
    private float timeSlotHeight;
    private float timeslotWidth;
    /**
     * Milliseconds per horizontal pixel; zero until onSizeChanged runs, which is why
     * selectSchedule returns early in that case. For example, 1920 px width and a 320 px channel
     * column give 400 px slots and 1,800,000 / 400 = 4500 ms per pixel.
     */
    private float msPerPixel;
    private float channelContainerWidth;

    private EpgListener listener;
    private DetailedInfoProvider infoProvider;
    private SessionDataManager sessionDataManager;
    private ItvEdgeManager edgeDataManager;

    private TvChannel[] channels;
    /**
     * oldSelectedChannel is the row that is collapsing or whose text is animating out after a
     * vertical move; -1 means none, and drawing uses it to keep the expansion offset on that row.
     */
    private int selectedChannel,  oldSelectedChannel = -1;
    private int selectedSchedule;

    /**
     * Result that onKeyDown and onKeyUp return. It is reset on every key down and set by any
     * handler that acted, including playback requests and card expansion.
     */
    private boolean mKeyConsumed;

    // Timeline marker circle offset in pixels
    private int timelineMarkerOffset;

    private float epgRightSafeZone;
    private float epgTextSize;
    private float epgTextSizeSubtitle;
    private float epgTextSizeTimeslot;
    private float epgTextSizeChNumber;
    private float mTimeslotTextMarginLeft;
    private float epgLeftSafeZone;
    private float startInset;
    private float mChannelNumberContainerWidth;
    private float scheduleFirstLine;
    private float scheduleSecondLine;
    private float firstRunMarkerWidth;
    private float hdTagTop;
    private float hdTagLeftMargin;
    private float hdTagTopMargin;
    /**
     * Vertical nudge for the duration text in the expanded card, so it lines up with the bordered
     * HD tag drawn beside it.
     */
    private final float rightTopOffsetSecondLine = getResources().getDimension(R.dimen.spacing2) + getResources().getDimension(R.dimen.component_ui_tag_border_weight);
    private float scheduleHorizontalTextPadding;

    // Border line stroke
    private float mEpgGridBorderWidth; // Px
    // Half of border line stroke
    private float mHalfGridWidth; // Px

    private EpgNavigationListener mNavListener;

    private boolean isGridViewInitialized = false;

    private final Rect mRect = new Rect();
    private final Rect mVisibleRect = new Rect();
    private Bundle savedInstance;

    // Catch-up icon
    private Bitmap catchUpBitmap;

    private int channelThumbWidth;
    private int channelThumbHeight;
    private int epgChannelLogoHeight;
    private int epgChannelLogoWidth;
    private RectF channelLogoDestRect = new RectF();

    private int epgTextColorTimeslot;
    private int epgTextColor;
    private int epgTextColorSubtitle;

    private int epgTextColorCutv;
    private int epgTextColorCutvSubtitle;

    private int epgTextColorUnplayable;
    private int epgTextColorUnplayableSubtitle;

    private int epgBgColor;
    private int epgBgColorCutv;
    private int epgBgColorUnplayable;
    private int epgCurrentDayBackground;
    private int epgCurrentTimeLineColor;

    private int epgPpvChannelCellBgColor;
    private int epgPpvCallsignColor;
    private int epgPpvChannelNumColor;

    private int mPresentTimeBgColor;
    private int mTimeslotPastTimeBgColor;
    private int mGridColor;

    private int epgExpandedScheduleTitleColor;
    private int epgExpandedScheduleSubtitleColor;
    private int epgExpandedScheduleTimingColor;
    private int epgExpandedScheduleDescriptionColor;

    /**
     * Scratch bounds of the selected cell, passed to NodeInfo.setRect; drawSchedule and
     * verifyTalkNode fill it before use.
     */
    private Rect boundsRect = new Rect();
    private Rect vpadDownRect = new Rect();
    private Rect vpadUpRect = new Rect();
    private Rect vpadLeftRect = new Rect();
    private Rect vpadRightRect = new Rect();

    private final Rect rect = new Rect();
    /**
     * Screen bounds of the selected cell from the last frame. It spans ±Integer.MAX_VALUE
     * horizontally when the selected program is a placeholder or lies off screen, and the expanded
     * card is positioned from its bottom.
     */
    private final RectF mSelectedScheduleRect = new RectF();
    private int mSelectedScheduleBgColor;
    private final Paint selectionBorderPaint = new Paint();
    private final Paint firstRunPaint = new Paint();

    private Paint paint;
    private Paint.FontMetrics reusableFontMetrics = new Paint.FontMetrics();
    private TextPaint textPaint;
    private Scroller mScroller;
    private GradientDrawable gradient;
    private int[] gradientColors = new int[3];
    private boolean refreshRequired;

    private boolean mAnimateTextTransitionEnded = true;
    private ValueAnimator mAnimateTextTransition;
    private float textAnimationPercent = 1;
    /**
     * Bit flags passed from drawSchedule to drawExpandedScheduleInfo, telling it which lines the
     * cell already showed in full so the card does not repeat them.
     */
    private int TITLE_FULLY_DRAWN = 1;
    private int SUBTITLE_FULLY_DRAWN = 2;
    private int GENRE_DRAWN = 4;

    private Bitmap leftArrow;
    private Bitmap rightArrow;
    private Bitmap restrictedContentBitmap;
    private Bitmap defaultPosterBitmap;
    private Bitmap ppvNeedPurchase;
    private Bitmap ndvrBitmap;

    private Bitmap recordMarker;
    private Bitmap recordMarkerCurrent;
    private Bitmap recordMarkerSeries;
    private Bitmap recordMarkerCurrentSeries;
    private float recordMarkerPaddingHorizontal;
    private float recordMarkerPaddingVertical;

    private ValueAnimator mScrollAnimator;
    private ValueAnimator mExpandScheduleAnimator;
    private ValueAnimator mShrinkScheduleAnimator;

    private int channelExpandedHeight;
    private float expandedSchedulePosterLeftMargin;
    private float expandedSchedulePosterRightMargin;
    private int expandedSchedulePosterWidth;
    private int expandedSchedulePosterHeight;
    private int expandedSchedulePosterContainerColor;
    private float expandedScheduleTopMargin;
    private float expandedScheduleFirstLine;
    private float expandedScheduleSecondLine;
    private float expandedScheduleDescriptionLine;

    private float epgCurrentTimeCircleRadius;
    private float epgCurrentTimeLineWidth;

    /**
     * Extra pixels added below the selected row, animated between 0 and channelExpandedHeight;
     * every row below the expanding row is shifted down by it.
     */
    private int currentExpansionHeight;
    private int firstVisibleTimeslot;

    private boolean mHasPlayback;
    private int mBackgroundAlpha;
    /**
     * Target state of the expanded card; the animators move currentExpansionHeight toward it, and
     * the card content is drawn only once the height is fully reached.
     */
    private boolean mShouldDrawExpandedSchedule;
    private int maxDescriptionLines;
    /**
     * Row that was first on screen when a scroll animation started. Until the animation ends, only
     * rows within one screen of it draw programs, which saves work mid-scroll; -1 means every
     * visible row draws.
     */
    private int firstVisibleChannelDrawn;

    private DetailedInfoProvider.Formatter mFormatter;
    private int visibleCountY;
    private float descriptionShaderWidth;

    /**
     * Exposed through the getters below. While drawing, the last visible slot wins: rightMost is
     * its start and leftMost is three slots earlier, roughly the four visible columns.
     */
    private long leftMostTimeSegmentMillis;
    private long rightMostTimeSegmentMillis;
    private String today;
    private String tomorrow;
    private String yesterday;

    private final StringBuilder stringBuilder = new StringBuilder();
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    private String watchLabel;
    private String detailsLabel;
    private String hearDescriptionLabel;
    private String pressSelectToWatchLabel;
    private String pressSelectToDetailsLabel;
    private String programLabel;
    private String channelLabel;
    private String seasonLabel;
    private String episodeLabel;
    private String hdString;

    private String restrictedContentString;
    private String restrictedContentSuggestionString;

    boolean needLargeText;
    private boolean talkbackIsActive;
    private boolean isFireTv;
    /**
     * Cleared by onParentResumed and set by any consumed navigation, so the host can tell whether
     * the user moved in the grid since it resumed.
     */
    private boolean userNavigatedInEPGAfterResume;
    private AppNavigationFromEPGListener mAppListener;

    public EpgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initGridView(context);
    }

    public EpgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initGridView(context);
    }

    public EpgView(Context context) {
        super(context);

        initGridView(context);
    }

    private long nextInvalidateTime;

    /**
     * Coalesces redraw requests: the first call queues one invalidate 42 ms ahead, and further
     * calls before that moment are dropped. For example, calls at t = 1000 and t = 1030 produce a
     * single redraw at 1042.
     */
    public void postInvalidateLater() {
        long time = System.currentTimeMillis();
        if (nextInvalidateTime < time) {
            nextInvalidateTime = time + INVALIDATE_PERIOD;
            postInvalidateDelayed(INVALIDATE_PERIOD);
        }
    }

    /**
     * Setup waits for the session's ManagerHolder; until it arrives, isGridViewInitialized stays
     * false and onSizeChanged does nothing. The context must be an Activity for the UI callback,
     * because it is cast directly.
     */
    private void initGridView(Context context) {
        ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>((Activity) context) {
            @Override
            protected void onArrival(ManagerHolder data) {
                initGridViewSync(getContext(), data);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e(TAG, "Won't initialize EpgView!", e);
            }
        });
    }

    /**
     * Picks one of two dimension sets from the large-preview preference; the large set also limits
     * the expanded description to one line instead of two, and the expanded text size uses
     * separate resources below API 23.
     */
    private void setupTextSizes() {
        needLargeText = PreferenceSetting.PREFER_EPG_LARGE_PREVIEW.getValueAsBoolean(getContext());
        Resources resources = getContext().getResources();

        if (needLargeText) {
            maxDescriptionLines = 1;
            epgTextSize = resources.getDimension(R.dimen.epg_text_size_large);
            epgTextSizeSubtitle = resources.getDimension(R.dimen.epg_text_size_subtitle_large);
            epgTextSizeChNumber = resources.getDimension(R.dimen.epg_text_size_ch_number_large);
            epgExpandedScheduleTitleTextSize = resources.getDimension(R.dimen.epg_expanded_schedule_title_text_size_large);
            epgTextSizeTimeslot = resources.getDimension(R.dimen.epg_text_size_timeslot_large);
            expandedScheduleSecondLine = resources.getDimension(R.dimen.epg_expanded_schedule_second_line_large);
            expandedScheduleDescriptionLine = resources.getDimension(R.dimen.epg_expanded_schedule_description_line_large);
            hdTagTopMargin = resources.getDimension(R.dimen.epg_hd_tag_top_margin_large);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                epgExpandedScheduleTextSize = resources.getDimension(R.dimen.epg_expanded_schedule_text_size_large);
            } else {
                epgExpandedScheduleTextSize = resources.getDimension(R.dimen.epg_expanded_schedule_text_size_lollipop_large);
            }
        } else {
            maxDescriptionLines = 2;
            epgTextSize = resources.getDimension(R.dimen.epg_text_size);
            epgTextSizeSubtitle = resources.getDimension(R.dimen.epg_text_size_subtitle);
            epgTextSizeChNumber = resources.getDimension(R.dimen.epg_text_size_ch_number);
            epgExpandedScheduleTitleTextSize = resources.getDimension(R.dimen.epg_expanded_schedule_title_text_size);
            epgTextSizeTimeslot = resources.getDimension(R.dimen.epg_text_size_timeslot);
            expandedScheduleSecondLine = resources.getDimension(R.dimen.epg_expanded_schedule_second_line);
            expandedScheduleDescriptionLine = resources.getDimension(R.dimen.epg_expanded_schedule_description_line);
            hdTagTopMargin = resources.getDimension(R.dimen.epg_hd_tag_top_margin);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                epgExpandedScheduleTextSize = resources.getDimension(R.dimen.epg_expanded_schedule_text_size);
            } else {
                epgExpandedScheduleTextSize = resources.getDimension(R.dimen.epg_expanded_schedule_text_size_lollipop);
            }
        }
    }

    /**
     * Loads every dimension, color, bitmap and label used while drawing, sizes the time range from
     * the session's reverse and forward EPG days, and builds the scroll, expand/collapse and text
     * animators. Accessibility is registered last, after all of its dependencies exist.
     */
    private void initGridViewSync(Context context, ManagerHolder managerHolder) {
        isFireTv = TvUtils.isFireTV(context);

        edgeDataManager = managerHolder.edge;
        sessionDataManager = managerHolder.sessionData;

        infoProvider = sessionDataManager.getInfoProvider();
        mFormatter = infoProvider.getNewFormatter();

        Resources resources = getContext().getResources();
        restrictedContentString = resources.getString(R.string.parental_lbl_restricted_content);
        restrictedContentSuggestionString = resources.getString(R.string.parental_msg_unlock_pin_fullscreen);

        setContentDescription(resources.getString(R.string.talkback_lbl_epg_description));
        hearDescriptionLabel = resources.getString(R.string.talkback_lbl_hear_description);
        watchLabel = resources.getString(R.string.playback_btn_watch);
        detailsLabel = resources.getString(R.string.binge_btn_see_details);
        pressSelectToWatchLabel = resources.getString(R.string.talkback_lbl_press_select_to_watch);
        pressSelectToDetailsLabel = resources.getString(R.string.talkback_lbl_press_select_to_show_details);
        channelLabel = resources.getString(R.string.search_lbl_channel);
        programLabel = resources.getString(R.string.talkback_lbl_program);
        seasonLabel = resources.getString(R.string.talkback_lbl_season);
        episodeLabel = resources.getString(R.string.talkback_lbl_episode);
        hdString = resources.getString(R.string.meta_lbl_hd);

        channelHeight = resources.getDimensionPixelSize(R.dimen.epg_channel_height);
        scheduleFirstLine = resources.getDimension(R.dimen.epg_first_line);
        scheduleSecondLine = resources.getDimension(R.dimen.epg_second_line);

        epgRightSafeZone = resources.getDimension(R.dimen.epg_right_safe_zone);

        setupTextSizes();

        mTimeslotTextMarginLeft = resources.getDimension(R.dimen.epg_timeslot_text_margin_start);
        epgLeftSafeZone = resources.getDimension(R.dimen.epg_left_safe_zone);
        startInset = resources.getDimension(R.dimen.epg_start_inset);
        mChannelNumberContainerWidth = resources.getDimension(R.dimen.epg_channel_number_text_container_width);
        scheduleHorizontalTextPadding = resources.getDimension(R.dimen.epg_schedule_horizontal_text_padding);
        mFadingEdgeLength = ViewConfiguration.get(context).getScaledFadingEdgeLength();

        timeSlotHeight = resources.getDimensionPixelSize(R.dimen.epg_timeslot_height);

        mEpgGridBorderWidth = resources.getDimension(R.dimen.epg_grid_border_width);
        // Rounded up so that odd border widths still give a whole-pixel offset; a 3 px border
        // gives 2.
        mHalfGridWidth = (float) Math.ceil(mEpgGridBorderWidth / 2.0f);

        // Height of the header plus half a border line; every row's y position starts below this.
        timeSlotAndSeparatorHeight = timeSlotHeight + mHalfGridWidth;

        // The channel column includes the start inset, so all x positions of the grid already
        // account for it.
        channelContainerWidth = startInset + resources.getDimensionPixelSize(R.dimen.epg_channel_container_width);
        catchUpBitmap = UIUtils.convertToBitmap(context, R.drawable.epg_catch_up);

        ndvrBitmap = UIUtils.convertToBitmap(context, R.drawable.ic_epg_ndvr);

        catchUpIconMargins = resources.getDimension(R.dimen.epg_catch_up_icon_margins);

        // Space left for the logo after the channel number column, the catch-up icon with margins
        // on both sides, and the inset; drawChannel scales larger logos down into it.
        channelThumbWidth = (int) (channelContainerWidth - (mChannelNumberContainerWidth +
                catchUpIconMargins * 2 +
                catchUpBitmap.getWidth()) - startInset);

        channelThumbHeight = (int) channelHeight;
        epgChannelLogoWidth = channelThumbHeight;
        epgChannelLogoHeight = channelThumbHeight;

        typeFaceBold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        typeFaceNormal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        expandedSchedulePosterLeftMargin = resources.getDimension(R.dimen.epg_expanded_schedule_poster_left_margin);
        expandedSchedulePosterRightMargin = resources.getDimension(R.dimen.epg_expanded_schedule_poster_right_margin);
        expandedScheduleTopMargin = resources.getDimension(R.dimen.epg_expanded_schedule_top_margin);
        expandedScheduleFirstLine = resources.getDimension(R.dimen.epg_expanded_schedule_first_line);
        epgExpandedScheduleTitleColor = ResourcesCompat.getColor(resources, R.color.epg_expanded_schedule_title_color, null);
        epgExpandedScheduleSubtitleColor = ResourcesCompat.getColor(resources, R.color.epg_expanded_schedule_subtitle_color, null);
        epgExpandedScheduleDescriptionColor = ResourcesCompat.getColor(resources, R.color.epg_expanded_schedule_description_color, null);
        epgExpandedScheduleTimingColor = ResourcesCompat.getColor(resources, R.color.epg_expanded_schedule_timing_color, null);
        descriptionShaderWidth = resources.getDimension(R.dimen.epg_description_shader_width);

        restrictedContentBitmap = UIUtils.convertToBitmap(context, R.drawable.epg_parental_icon);
        defaultPosterBitmap = UIUtils.convertToBitmap(context, R.drawable.default_poster_landscape);
        leftArrow = UIUtils.convertToBitmap(context, R.drawable.epg_left_arrow);
        rightArrow = UIUtils.convertToBitmap(context, R.drawable.epg_right_arrow);

        recordMarker = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec);
        recordMarkerCurrent = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_active);
        recordMarkerSeries = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_series);
        recordMarkerCurrentSeries = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_series_active);

        recordMarkerPaddingHorizontal = resources.getDimension(R.dimen.epg_recording_marker_padding_horizontal);
        recordMarkerPaddingVertical = resources.getDimension(R.dimen.epg_recording_marker_padding_vertical);
        ppvNeedPurchase = UIUtils.convertToBitmap(context, R.drawable.ic_purchase, 25, 25);

        mEpgDataManager = managerHolder.epg;

        int reverseEpgDays = sessionDataManager.getReverseEpgDays();
        // 48 half-hour slots per day; without history, one slot still lies before now, so the grid
        // can show the slot before the current one.
        nowIndex = reverseEpgDays > 0 ? reverseEpgDays * 48 : 1;

        timeSlotsCount = nowIndex + sessionDataManager.getForwardEpgDays() * 48;

        today = resources.getString(R.string.generic_lbl_today);
        yesterday = resources.getString(R.string.generic_lbl_yesterday);
        tomorrow = resources.getString(R.string.generic_lbl_tomorrow);

        channelExpandedHeight = (int) resources.getDimension(R.dimen.epg_expanded_schedule_height);
        expandedSchedulePosterWidth = (int) resources.getDimension(R.dimen.epg_expanded_schedule_poster_width);
        expandedSchedulePosterHeight = (int) resources.getDimension(R.dimen.epg_expanded_schedule_poster_height);

        // Alpha applied by getColorWithAlpha to backgrounds while playback is running behind the
        // guide (mHasPlayback); otherwise colors stay opaque.
        float colorAlpha = 255 * resources.getFraction(R.fraction.epg_background_playback_alpha, 1, 1);
        mBackgroundAlpha = (int) colorAlpha;

        epgCurrentDayBackground = ResourcesCompat.getColor(resources, R.color.epg_current_day_background_color, null);
        mTimeslotPastTimeBgColor = ResourcesCompat.getColor(resources, R.color.epg_timeslot_past_time_background_color, null);
        mPresentTimeBgColor = ResourcesCompat.getColor(resources, R.color.epg_present_time_background_color, null);
        mGridColor = ResourcesCompat.getColor(resources, R.color.epg_grid_color, null);
        epgTextColorTimeslot = ResourcesCompat.getColor(resources, R.color.epg_time_text_color, null);
        epgTimeSlotSeparatorColor = ResourcesCompat.getColor(resources, R.color.epg_time_slot_separator, null);
        epgCurrentTimeLineColor = ResourcesCompat.getColor(resources, R.color.epg_time_marker_color, null);
        epgTextColor = ResourcesCompat.getColor(resources, R.color.epg_text_color, null);
        epgTextColorSubtitle = ResourcesCompat.getColor(resources, R.color.epg_text_color_subtitle, null);
        epgTextColorCutv = ResourcesCompat.getColor(resources, R.color.epg_text_color_cutv, null);
        epgTextColorCutvSubtitle = ResourcesCompat.getColor(resources, R.color.epg_text_color_cutv_subtitle, null);
        epgTextColorUnplayable = ResourcesCompat.getColor(resources, R.color.epg_text_color_unplayable, null);
        epgTextColorUnplayableSubtitle = ResourcesCompat.getColor(resources, R.color.epg_text_color_unplayable_subtitle, null);
        epgBgColor = ResourcesCompat.getColor(resources, R.color.epg_background_color, null);
        epgBgColorCutv = ResourcesCompat.getColor(resources, R.color.epg_background_color_cutv, null);
        epgBgColorUnplayable = ResourcesCompat.getColor(resources, R.color.epg_background_color_unplayable, null);
        mSelectedScheduleBgColor = epgBgColor;
        epgPpvChannelCellBgColor = ResourcesCompat.getColor(resources, R.color.epg_ppv_channel_cell_bg, null);
        epgPpvCallsignColor = ResourcesCompat.getColor(resources, R.color.epg_ppv_callsign_color, null);
        epgPpvChannelNumColor = ResourcesCompat.getColor(resources, R.color.epg_ppv_channel_num_color, null);
        expandedSchedulePosterContainerColor = ResourcesCompat.getColor(resources, R.color.epg_expanded_schedule_poster_container_color, null);
        epgCurrentTimeCircleRadius = resources.getDimension(R.dimen.epg_current_time_circle_radius);
        epgCurrentTimeLineWidth = resources.getDimension(R.dimen.epg_current_time_line_width);
        firstRunMarkerWidth = resources.getDimension(R.dimen.epg_markers_first_run_width);
        hdTagLeftMargin = resources.getDimension(R.dimen.spacing5);

        selectionBorderPaint.setStrokeWidth(mHalfGridWidth);
        selectionBorderPaint.setColor(ResourcesCompat.getColor(resources, R.color.epg_selected_schedule_border_color, null));

        firstRunPaint.setStrokeWidth(1f);
        firstRunPaint.setColor(ResourcesCompat.getColor(resources, R.color.epg_first_time_showing_marker_color, null));

        textPaint = new TextPaint();
        textPaint.setColor(epgTextColor);
        textPaint.setTextSize(epgTextSize);
        textPaint.setAntiAlias(true);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(epgBgColor);
        gradient = new GradientDrawable();
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        // Initial selection is now; updateBeginTime clamps it forward to the EPG start if needed
        // and builds mBounds, which must exist before any drawing.
        selectedTime = System.currentTimeMillis();
        updateBeginTime();

        // The Scroller only interpolates positions; mScrollAnimator supplies the frames and
        // applies them via tickScrollAnimation.
        mScroller = new Scroller(context, new LinearInterpolator(), false);

        mScrollAnimator = ValueAnimator.ofFloat(0f, 1f); // 0f, 1f - means do not track EpgView.currentX or currentY separately
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tickScrollAnimation();
            }
        });

        mScrollAnimator.addListener(new Animator.AnimatorListener() {
            private final Runnable requestEpgDataRunnable = EpgView.this::requestEpgData;

            @Override
            public void onAnimationStart(Animator animation) {
                // Records the row visible when scrolling begins, for the row limit in fullRedraw.
                firstVisibleChannelDrawn = (int) (currentY / channelHeight);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Lifts the row limit, applies the final position, then asks for the data of the
                // new window, posted so it runs after the animator has finished.
                firstVisibleChannelDrawn = -1;
                tickScrollAnimation();
                post(requestEpgDataRunnable);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mScroller.forceFinished(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The expand and shrink animators share one listener. After a completed expansion the
        // expanded row is remembered as oldSelectedChannel; a cancel clears both the row and the
        // height.
        mExpandScheduleAnimator = ValueAnimator.ofInt(0, channelExpandedHeight);
        mExpandScheduleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onExpandCollapseScheduleAnimationUpdate(animation);
            }
        });

        // A shrink ends at height 0, so only a finished expansion updates oldSelectedChannel.
        AnimatorListenerAdapter listener_ = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                oldSelectedChannel = -1;
                currentExpansionHeight = 0;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentExpansionHeight != 0)
                    oldSelectedChannel = selectedChannel;
            }
        };

        mExpandScheduleAnimator.addListener(listener_);

        mShrinkScheduleAnimator = ValueAnimator.ofInt(channelExpandedHeight, 0);
        mShrinkScheduleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onExpandCollapseScheduleAnimationUpdate(animation);
            }
        });

        mShrinkScheduleAnimator.addListener(listener_);

        // Drives textAnimationPercent from 0 to 1 after a vertical move. drawSchedule uses it to
        // slide titles between the centered and two-line positions and to fade in the subtitle.
        mAnimateTextTransition = ValueAnimator.ofFloat(0f, 1f);
        mAnimateTextTransition.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                mAnimateTextTransitionEnded = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimateTextTransitionEnded = true;
                postInvalidateLater();
            }
        });

        mAnimateTextTransition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textAnimationPercent = (float) animation.getAnimatedValue();

                postInvalidateLater();
            }
        });

        // The hint listener is optional; without it setEpgNavigationHintVisible does nothing.
        if (getContext() instanceof EpgNavigationListener) {
            mNavListener = (EpgNavigationListener) getContext();
        }

        // All initialized. Let's register ExploreByTouchHelper for TalkBack
        accessHelper = new AccessHelper();
        ViewCompat.setAccessibilityDelegate(this, accessHelper);
        updateTalkBackState();

        isGridViewInitialized = true;
    }

    /**
     * Both expand and shrink report here; the new height is applied on the next throttled frame.
     */
    private void onExpandCollapseScheduleAnimationUpdate(ValueAnimator animation) {
        currentExpansionHeight = (int) animation.getAnimatedValue();
        postInvalidateLater();
    }

    /**
     * Derives all size-dependent values, resets the horizontal scroll so the slot at nowIndex sits
     * in the second column, and then requests data and applies any saved state.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Before the asynchronous setup finishes, dimensions such as channelContainerWidth are
        // still zero, so nothing is computed.
        if (!isGridViewInitialized) return;

        width = getWidth();
        height = getHeight();
        timeslotWidth = (width - channelContainerWidth) / VISIBLE_TIME_SLOT_COUNT;
        msPerPixel = MILLIS_PER_TIMESLOT / timeslotWidth;

        rect.set(0, 0, width, height);

        // Rounded up so that a partly visible last row is counted; for example, a 700 px grid area
        // with 80 px rows gives 9.
        visibleCountY = (int) Math.ceil((height - timeSlotAndSeparatorHeight) / channelHeight);
        firstVisibleTimeslot = (int) (currentX / timeslotWidth);
        busy = false;
        // Edge strips of the TalkBack pads, each VPAD_BUTTON_GAP thick, leaving the corners to
        // none of them.
        if (talkbackIsActive) {
            int gap = accessHelper.getVpadButtonGap();
            vpadDownRect.set(gap, height - gap, width - gap, height);
            vpadUpRect.set(gap, 0, width - gap, gap);
            vpadLeftRect.set(0, gap, gap, height - gap);
            vpadRightRect.set(width - gap, gap, width, height - gap);
        }

        // Offset -timeslotWidth places the slot at nowIndex one column from the left, so the
        // previous half hour is also visible. The Scroller is then synced so the next animation
        // starts from here.
        currentX = -timeslotWidth;

        mScroller.setFinalX((int) currentX);
        mScroller.computeScrollOffset();

        requestEpgData();
        // Restoring comes after the request, so saved values such as currentX override the reset
        // made above.
        doRestoreInstance(savedInstance);
    }

    /**
     * Nothing is requested until both a listener and channels are set; the handler is passed so
     * the answer returns as an EpgData message.
     */
    private void requestEpg() {
        if (listener != null) {
            if (channels != null) {
                Rect rect = getEpgRect();
                listener.onScrollStopped(rect, channels, mHandler);
            }
        }
    }

    /**
     * While a key is held down (busy), requests are postponed; onKeyUp sees refreshRequired and
     * repeats the request then.
     */
    public void requestEpgData() {
        if (!busy) {
            requestEpg();
            mHandler.sendEmptyMessage(GridHandler.MSG_ALIGN_VIEW);
        } else {
            refreshRequired = true;
        }
    }

    private void tickScrollAnimation() {
        tickScrollAnimation(true);
    }

    /**
     * Applies the Scroller position with clamping. When the Scroller has finished, the animator is
     * cancelled and a redraw is forced even if the caller asked for none.
     */
    private void tickScrollAnimation(boolean redraw) {
        if (!mScroller.computeScrollOffset()) {
            mScrollAnimator.cancel();
            redraw = true;
        }

        int newCurrentX = mScroller.getCurrX();
        int newCurrentY = mScroller.getCurrY();

        // Horizontal limit: a position left of the first slot (more than nowIndex columns back) is
        // replaced by one column to the right of zero.
        currentX = newCurrentX >= -(nowIndex * timeslotWidth) ? newCurrentX : timeslotWidth;
        // Vertical limit: the bottom of the content may not rise above the bottom of the view.
        // mMaxY includes the expanded card's height, so the last row can still show its card.
        if (newCurrentY >= 0 && newCurrentY + height - timeSlotAndSeparatorHeight <= mMaxY) {
            currentY = newCurrentY;
        } else if (newCurrentY < 0) {
            currentY = 0;
        } else {
            currentY = Math.max(0, mMaxY - height + timeSlotAndSeparatorHeight);
        }

        // The navigation hint is shown while the current time is scrolled away, unless TalkBack is
        // on.
        if (redraw) {
            if (isFocused()) {
                boolean nowMomentVisible = isNowMomentVisible();

                if (!talkbackIsActive) {
                    setEpgNavigationHintVisible(!nowMomentVisible);
                }
            }

            postInvalidateLater();
        }
    }

    /**
     * True when the left edge of the slot at nowIndex lies inside the four visible columns; for a
     * 400 px slot this means -1600 < currentX ≤ 0.
     */
    private boolean isNowMomentVisible() {
        return currentX > -timeslotWidth * VISIBLE_TIME_SLOT_COUNT
                && currentX <= 0;
    }

    /**
     * The shared handler is created once and then rebound to each attached view, which restarts
     * its redraw cycle.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mHandler == null) {
            mHandler = new GridHandler();
        }
        mHandler.setView(this);

        registerReceiver();
    }

    /**
     * Unbinding clears all queued messages; a pending record marking is cancelled and the
     * parental-change receiver is removed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mHandler.setView(null);
        if (mEpgDataManager != null) {
            mEpgDataManager.cancelMarkForRecording();
        }

        unregisterReceiver();
    }

    private void setEpgNavigationHintVisible(boolean visible) {
        if (mNavListener != null) {
            mNavListener.setEpgNavigationHintVisible(visible);
        }
    }

    /**
     * The container is compared with the window the view would request right now, so a reply for
     * an old scroll position is discarded. When accepted, the selection is re-resolved against the
     * new programs.
     */
    private boolean setEpgData(EpgPage.EpgData data) {
        if (data.getContainer().equals(getEpgRect())) {
            mData = data.getData();
            updateBeginTime();
            findAndSelectSchedule();
            postInvalidateLater();

            return true;
        }

        return false;
    }

    /*
     * Method returns EPG data range which is currently visible or which will be
     * visible soon (will be displayed on next animation step).
     */
    private Rect getEpgRect() {
        // The request window is padded by two rows and two slots on each side, and remembered in
        // mVisibleRect.
        Rect rect = getEpgRect(2, 2);
        mVisibleRect.set(rect);

        return rect;
    }

    /**
     * Channel range and time range (in seconds from the EPG start) to load,
     * including the given padding around the viewport. Uses the scroll target while animating.
     */
    private Rect getEpgRect(int padding, int timePadding) {
        float x = currentX;
        float y = currentY;

        if (mScrollAnimator.isRunning()) {
            x = mScroller.getFinalX();
            y = mScroller.getFinalY();
        }

        // Rows: for y = 0 the window starts at row 0, because the padding is clamped, and spans
        // visibleCountY + 4 rows.
        int yBegin = Math.max(0, (int) (y / channelHeight) - padding);
        int yEnd = yBegin + visibleCountY + padding * 2;

        // Slots: x is converted to a column relative to nowIndex, padded by two, and clamped into
        // the slot array. For example, x = -400 with 400 px slots gives nowIndex - 3.
        int begin = Math.max(0, nowIndex + ((int) (x / timeslotWidth) - timePadding));
        begin = Math.min(Math.max(0, begin), mBounds.timeslots.length - 1);

        // The rectangle is reused with mixed units: left and right are channel indices, while top
        // and bottom are seconds since startDateTime.
        int startTime = (int) ((mBounds.timeslots[begin].timestamp - startDateTime) / 1000); // In seconds

        // Seconds covered by the visible slots plus padding on both sides (30 min/slot)
        int needSeconds = (int) (TimeUnit.MINUTES.toSeconds((VISIBLE_TIME_SLOT_COUNT + timePadding * 2) * MINUTES_PER_TIMESLOT));

        int endTime = startTime + needSeconds;

        mRect.set(yBegin, startTime, yEnd, endTime);

        return mRect;
    }

    /**
     * Installs a new channel list while keeping the selected channel when it is still present,
     * matched with equals. It clears the EPG data, whose row indices no longer apply, and starts
     * one logo request per channel that has an image.
     */
    public void setChannelData(TvChannel[] channels) {
        // The same array means nothing changed; only a reset selection (-1, as set by
        // resetSelectedChannel) is moved back to the first row.
        if (channels == this.channels) {
            if (selectedChannel == -1) selectedChannel = 0;
            return;
        }

        updateBeginTime();

        // The old selection is looked up by identity in the new list; if it is gone, or there was
        // none, the first channel is selected.
        if (this.selectedChannel >= 0 && this.channels != null && this.selectedChannel < this.channels.length) {
            TvChannel oldSelected = this.channels[this.selectedChannel];
            boolean foundOldSelected = false;
            for (int i = 0; i < channels.length; ++i) {
                if (oldSelected.equals(channels[i])) {
                    foundOldSelected = true;
                    selectedChannel = i;
                    break;
                }
            }
            if (!foundOldSelected) {
                selectedChannel = 0;
            }
        } else {
            selectedChannel = 0;
        }

        this.channels = channels;
        mData = null;
        // Scroll limit in pixels: all rows, the header, and room for one expanded card.
        mMaxY = (int) (this.channels.length * this.channelHeight + timeSlotAndSeparatorHeight + channelExpandedHeight);

        channelThumbnails = new Bitmap[channels.length];
        thumbnailReceived = new boolean[channels.length];
        Arrays.fill(thumbnailReceived, false);

        // Channels without a logo or thumbnail are marked received right away so that their call
        // sign is drawn immediately instead of waiting.
        for (int i = channels.length - 1; i >= 0; --i) {
            TvChannel channel = channels[i];

            if (channel.getImage(ImageUsage.CH_LOGO) == null && channel.getThumbnail() == null) {
                thumbnailReceived[i] = true;
                channelThumbnails[i] = null;
                continue;
            }

            // The reply message carries the channel index in what (offset by
            // THUMBNAIL_INDEX_OFFSET); arg2 is set to Integer.MAX_VALUE.
            Message message = mHandler.obtainMessage(i + GridHandler.THUMBNAIL_INDEX_OFFSET);
            message.arg2 = Integer.MAX_VALUE;
            if (listener != null) {
                listener.needThumbnail(channel, ImageUsage.CH_LOGO
                        , epgChannelLogoWidth
                        , epgChannelLogoHeight
                        , message
                );
            }
        }
    }

    public void setHasPlayback(boolean hasPlayback) {
        this.mHasPlayback = hasPlayback;
    }

    /**
     * Late logos for an older channel list are dropped by the range check against the current
     * arrays.
     */
    private void setChannelThumbnail(int index, Bitmap bitmap) {
        if (channelThumbnails != null && index >= 0 && index < channelThumbnails.length) {
            channelThumbnails[index] = bitmap;
            thumbnailReceived[index] = true;
            postInvalidateLater();
        }
    }

    private int mMaxY;

    /**
     * Resets the TalkBack node, draws the grid shifted down by the marker's diameter, draws the
     * current-time marker above it in unshifted coordinates, and then queues an accessibility
     * update if needed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (talkbackIsActive) accessHelper.reset();

        // Diameter of the marker circle; the whole grid is drawn this far down so the circle fits
        // above the header.
        timelineMarkerOffset = Math.round(epgCurrentTimeCircleRadius * 2);

        canvas.save();
        canvas.translate(0, timelineMarkerOffset);

        fullRedraw(canvas);

        canvas.restore();

        drawTimelineMarker(canvas);

        if (talkbackIsActive) accessHelper.scheduleUpdate();
    }

    /*
     * full redraw
     */
    private void fullRedraw(Canvas canvas) {
        // Draws the time header, the date cell, the header border, each visible channel row with
        // its intersecting programs, the row separators, and finally the selection outline. The
        // frame's time is captured once at the start.
        time = System.currentTimeMillis();

        firstVisibleTimeslot = (int) (currentX / timeslotWidth);

        // Integer division truncates toward zero, so for negative offsets one extra column on the
        // left is included and clip marks that the range is one slot wider. For example, currentX
        // = -400 with 400 px slots gives -2 and clip -1.
        int clip = 0;
        if (currentX < 0) {
            firstVisibleTimeslot--;
            clip = -1;
        }

        // Never reaches further back than the first slot of the EPG.
        if (firstVisibleTimeslot < -nowIndex) {
            firstVisibleTimeslot = -nowIndex;
        }

        int firstVisibleChannel = (int) (currentY / channelHeight);

        // Time range of the visible columns; programs ending before start or starting at or after
        // end are skipped in the row loop.
        long start = firstVisibleTimeslot * MILLIS_PER_TIMESLOT + mBounds.timeslots[nowIndex].timestamp;
        long end = start + (VISIBLE_TIME_SLOT_COUNT + 1 - clip) * MILLIS_PER_TIMESLOT;

        // Draws the visible columns plus spare ones to the right; slots past the end of the EPG
        // are skipped.
        for (int i = firstVisibleTimeslot; i < firstVisibleTimeslot - clip + VISIBLE_TIME_SLOT_COUNT + 4; i++) {
            if (nowIndex + i < timeSlotsCount) {
                drawTimeSlot(mBounds.timeslots[nowIndex + i], channelContainerWidth + i * timeslotWidth - currentX, canvas);
            }
        }

        int count;

        canvas.save();
        canvas.clipRect(0, 0, width, height);
        // The date cell occupies the top-left corner above the channel column; when that area is
        // clipped out, the rest of the frame is skipped as well.
        if (!canvas.clipRect(0, 0, channelContainerWidth + mEpgGridBorderWidth, timeSlotHeight)) {
            canvas.restore();
            return;
        }

        textPaint.setColor(epgTextColorTimeslot);

        // Current day background behind the date label
        canvas.save();
        canvas.drawColor(getColorWithAlpha(epgCurrentDayBackground), PorterDuff.Mode.SRC);
        canvas.restore();

        // Date of the slot in the leftmost column: with currentX = -timeslotWidth this is the slot
        // just before nowIndex.
        int dateIndex = firstVisibleTimeslot - clip + nowIndex;
        String date = "";
        if (mBounds.timeslots.length > dateIndex) {
            date = mBounds.timeslots[dateIndex].date;
        }

        textPaint.setTextSize(epgTextSizeTimeslot);
        textPaint.setTypeface(typeFaceBold);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(date, 0, date.length(), mRect);
        canvas.drawText(date, startInset + epgLeftSafeZone, timeSlotHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        textPaint.setTypeface(typeFaceNormal);

        drawTimeSlotSeparator(channelContainerWidth + mEpgGridBorderWidth, canvas);
        canvas.restore(); // canvas.clip(..)

        canvas.save();
        canvas.clipRect(0, timeSlotHeight, width, timeSlotAndSeparatorHeight);
        paint.setColor(getColorWithAlpha(mGridColor));
        paint.setStrokeWidth(mEpgGridBorderWidth);
        float border = timeSlotHeight + mHalfGridWidth;
        canvas.drawLine(0, border, width, border, paint);
        canvas.restore(); // canvas.clip(..)

        boolean drawSelection = false;

        if (mData != null) {
            // Each visible row is placed below the header. Rows below the expanding or collapsing
            // row are pushed down by the animated height: below selectedChannel while expanding,
            // below oldSelectedChannel while collapsing.
            for (int a = firstVisibleChannel; a < firstVisibleChannel + visibleCountY; a++) {
                if (a < 0 || a >= channels.length) {
                    continue;
                }

                float y = timeSlotAndSeparatorHeight + a * channelHeight - currentY;
                if (!mShouldDrawExpandedSchedule && a > oldSelectedChannel) {
                    if (currentExpansionHeight != 0) {
                        y += currentExpansionHeight;
                    }
                }

                if (mShouldDrawExpandedSchedule && a > selectedChannel) {
                    y += currentExpansionHeight;
                }

                TvChannel channel = channels[a];
                if (drawChannel(channel, a, y, canvas)) {
                    // During a scroll animation only rows within the screen that was visible at
                    // its start draw programs; rows brought in by the scroll get their programs
                    // once it ends.
                    if (firstVisibleChannelDrawn < 0
                            || (a >= firstVisibleChannelDrawn
                            && a < firstVisibleChannelDrawn + visibleCountY)) {
                        ItvList<TvProgram> schedules = mData.getChannelWithIndex(a);

                        int start0 = 0;
                        int end0 = schedules.size() - 1;

                        int mid = start0;

                        // go up to the point of currently shown program...
                        while (mid <= end0 && schedules.get(mid).getEndDateTime() < start) {
                            mid++;
                        }

                        TvProgram lastScheduleDrawn = null;

                        // ...then draw intersecting programs
                        while (mid <= end0 && schedules.get(mid).getStartDateTime() < end) {
                            lastScheduleDrawn = schedules.get(mid);
                            if (calculateAndDrawSchedule(canvas, a, y, mid, channel, lastScheduleDrawn)) {
                                drawSelection = true;
                            }
                            mid++;
                        }

                        // A row with no program in the visible range still gets a full-width
                        // placeholder, so the selection and its outline exist on empty rows.
                        if (lastScheduleDrawn == null) {
                            if (calculateAndDrawSchedule(canvas, a, y, mid, channel, AndroidTvSchedule.NULL)) {
                                drawSelection = true;
                            }
                        }
                    }
                }
            }
        }

        paint.setColor(getColorWithAlpha(mGridColor));
        paint.setStrokeWidth(mHalfGridWidth);

        canvas.save();
        canvas.clipRect(0, timeSlotAndSeparatorHeight, width, height);
        // Separator lines use the same expansion offsets as the rows, but with >= so the line
        // under the expanding row itself moves down to the bottom of the card.
        count = visibleCountY + 1;
        float startY = timeSlotAndSeparatorHeight - (currentY - firstVisibleChannel * channelHeight);
        for (int a = 0; a < count; a++) {
            if (a + firstVisibleChannel >= channels.length) {
                break;
            }
            float y = startY + a * channelHeight + channelHeight;

            if (!mShouldDrawExpandedSchedule && (a + firstVisibleChannel) >= oldSelectedChannel) {
                y += currentExpansionHeight;
            }

            if (mShouldDrawExpandedSchedule && (a + firstVisibleChannel) >= selectedChannel) {
                y += currentExpansionHeight;
            }

            canvas.drawLine(0, y, width, y, paint);

        }
        canvas.restore();

        if (drawSelection) {
            // The outline is drawn only when the selected cell reaches into the grid area. The -1
            // test excludes a rectangle whose left edge is exactly -1.
            if (mSelectedScheduleRect.right > channelContainerWidth && mSelectedScheduleRect.left != -1) {
                float startX;

                // Begin from 'mEpgGridBorderWidth' is necessary because of without the channel number column we don't have border line at left side of channel.
                canvas.save();
                canvas.clipRect(0, 0, width, height);
                float leftborder = (int) Math.max(mSelectedScheduleRect.left, channelContainerWidth);
                float rightborder = Math.min(mSelectedScheduleRect.right, width);

                float leftBarLine;

                // When the cell starts under the channel column, its left line is drawn at the
                // column border instead.
                if (channelContainerWidth >= mSelectedScheduleRect.left) {
                    leftBarLine = Math.min(channelContainerWidth + mEpgGridBorderWidth, mSelectedScheduleRect.left + mHalfGridWidth);
                } else {
                    leftBarLine = mSelectedScheduleRect.left + mHalfGridWidth;
                }

                // Top
                startX = leftborder + mHalfGridWidth;
                canvas.drawLine(startX, mSelectedScheduleRect.top, rightborder, mSelectedScheduleRect.top, selectionBorderPaint);

                // Bottom of the expanded schedule card
                float schedCardHeight = mSelectedScheduleRect.bottom + currentExpansionHeight;

                // Bottom
                if (!mShouldDrawExpandedSchedule) {
                    startX = leftborder + mHalfGridWidth;
                    canvas.drawLine(startX, mSelectedScheduleRect.bottom, rightborder, mSelectedScheduleRect.bottom, selectionBorderPaint);
                } else {
                    canvas.drawLine(channelContainerWidth + mEpgGridBorderWidth, schedCardHeight, width - mHalfGridWidth, schedCardHeight, selectionBorderPaint);
                }

                // Left
                if (mSelectedScheduleRect.left >= channelContainerWidth) {
                    canvas.drawLine(leftBarLine, mSelectedScheduleRect.top, leftBarLine, mSelectedScheduleRect.bottom, selectionBorderPaint);

                    if (mShouldDrawExpandedSchedule) {
                        canvas.drawLine(channelContainerWidth + mEpgGridBorderWidth, mSelectedScheduleRect.bottom,
                                channelContainerWidth + mEpgGridBorderWidth, schedCardHeight, selectionBorderPaint);

                        canvas.drawLine(channelContainerWidth + mEpgGridBorderWidth, mSelectedScheduleRect.bottom,
                                mSelectedScheduleRect.left + mHalfGridWidth, mSelectedScheduleRect.bottom, selectionBorderPaint);
                    }
                }

                // Right
                if (mSelectedScheduleRect.right <= width) {
                    canvas.drawLine(mSelectedScheduleRect.right, mSelectedScheduleRect.top,
                            mSelectedScheduleRect.right, mSelectedScheduleRect.bottom, selectionBorderPaint);

                    if (mShouldDrawExpandedSchedule) {
                        canvas.drawLine(width - mHalfGridWidth, mSelectedScheduleRect.bottom,
                                width - mHalfGridWidth, schedCardHeight, selectionBorderPaint);

                        canvas.drawLine(width - mHalfGridWidth, mSelectedScheduleRect.bottom,
                                mSelectedScheduleRect.right, mSelectedScheduleRect.bottom, selectionBorderPaint);
                    }
                }
                canvas.restore();
            }
        }

        if (talkbackIsActive) accessHelper.verifyTalkNode();
    }

    /**
     * Background colors pass through here so they become translucent while playback runs behind
     * the guide.
     */
    private int getColorWithAlpha(int color) {
        return getColorWithAlpha(color, getPlaybackAlpha());
    }

    private int getPlaybackAlpha() {
        return mHasPlayback ? mBackgroundAlpha : 255;
    }

    /**
     * Converts the program's start into an x position relative to the slot at nowIndex and draws
     * it. It returns whether this cell is the selection, which fullRedraw uses to decide whether
     * an outline is drawn.
     */
    private boolean calculateAndDrawSchedule(Canvas canvas, int channelIndex, float y, int scheduleIndex, TvChannel channel, TvProgram schedule) {
        final long startDateTime = schedule.getStartDateTime();
        boolean selected = isSelected(channelIndex, scheduleIndex, schedule);

        drawSchedule(schedule
                , channelContainerWidth + (startDateTime - mBounds.timeslots[nowIndex].timestamp) / msPerPixel - currentX
                , y, canvas, channelIndex, channel, selected, scheduleIndex
        );
        return selected;
    }

    /**
     * True while a key is being held or the Scroller still has horizontal distance left; TalkBack
     * updates and focus requests wait while it is true.
     */
    boolean isScrolling() {
        return busy || !mScroller.isFinished() && mScroller.getCurrX() != mScroller.getFinalX();
    }

    /**
     * The placeholder counts as selected on the selected row whatever the index. Selection is
     * hidden while a key is held and the Scroller is idle, and whenever the view lacks focus.
     */
    private boolean isSelected(int channelIndex, int scheduleIndex, TvProgram schedule) {
        return channelIndex == selectedChannel
                && (scheduleIndex == selectedSchedule || schedule == AndroidTvSchedule.NULL)
                && (!busy || !mScroller.isFinished() && mScroller.getCurrX() != mScroller.getFinalX())
                && hasFocus();
    }

    /*
     * draw line representing current time
     */
    private void drawTimelineMarker(Canvas canvas) {
        // Uses the same position formula as programs, so the marker lines up with the running
        // program; outside the grid columns it is not drawn.
        float x = channelContainerWidth + (time - mBounds.timeslots[nowIndex].timestamp) / msPerPixel - currentX;

        if (x > channelContainerWidth && x < width) {
            paint.setAntiAlias(true);
            paint.setColor(epgCurrentTimeLineColor);
            paint.setStrokeWidth(epgCurrentTimeLineWidth);

            canvas.drawCircle(x, epgCurrentTimeCircleRadius, epgCurrentTimeCircleRadius, paint);
            canvas.drawLine(x, epgCurrentTimeCircleRadius * 2, x, epgCurrentTimeCircleRadius * 2 + timeSlotHeight, paint);
            paint.setAntiAlias(false);
        }
    }

    /**
     * Clipped to one column so the line cannot spill into the neighbouring header cell.
     */
    private void drawTimeSlotSeparator(float x, Canvas canvas) {
        paint.setStrokeWidth(mEpgGridBorderWidth);
        paint.setColor(getColorWithAlpha(epgTimeSlotSeparatorColor));
        canvas.save();
        canvas.clipRect(x - mEpgGridBorderWidth, 0, timeslotWidth + x, timeSlotHeight);
        canvas.drawLine(x, 0, x, timeSlotHeight, paint);
        canvas.restore();
    }

    /**
     * Skips slots outside the header area. Past slots and the part of the current slot before now
     * get the past color; the rest gets the present color. The time text is then drawn at the left
     * of the column.
     */
    private void drawTimeSlot(TimeSlot timeSlot, float x, Canvas canvas) {
        canvas.save();
        canvas.clipRect(channelContainerWidth + mEpgGridBorderWidth, 0, width, timeSlotHeight);
        if (!canvas.clipRect(x, 0, timeslotWidth + x, timeSlotHeight)) {
            canvas.restore();
            return;
        }

        // Overwritten by every drawn slot, so after a frame these hold the values from the
        // rightmost visible slot.
        rightMostTimeSegmentMillis = timeSlot.timestamp;
        leftMostTimeSegmentMillis = timeSlot.timestamp - 3 * MILLIS_PER_TIMESLOT;

        canvas.save();
        int timeSlotState = timeSlot.getState(time);
        switch (timeSlotState) {
            case TimeSlot.PAST:
                canvas.drawColor(getColorWithAlpha(mTimeslotPastTimeBgColor), PorterDuff.Mode.SRC);
                break;
            case TimeSlot.CURRENT:
                // Fraction of the current slot already elapsed; for example, at 20:10 in the 20:00
                // slot, 10 / 30 of the column width is painted in the past color.
                float percent = (float) (time - timeSlot.timestamp) / (float) MILLIS_PER_TIMESLOT;
                float currentMarker = timeslotWidth * percent;

                canvas.save();
                canvas.clipRect(x, 0, x + currentMarker, timeSlotHeight);
                canvas.drawColor(getColorWithAlpha(mTimeslotPastTimeBgColor), PorterDuff.Mode.SRC);
                canvas.restore();

                canvas.save();
                canvas.clipRect(x + currentMarker, 0, x + timeslotWidth, timeSlotHeight);
                canvas.drawColor(getColorWithAlpha(mPresentTimeBgColor), PorterDuff.Mode.SRC);
                canvas.restore();
                break;
            case TimeSlot.FUTURE:
                canvas.drawColor(getColorWithAlpha(mPresentTimeBgColor), PorterDuff.Mode.SRC);
                break;
        }
        canvas.restore();

        drawTimeSlotSeparator(x, canvas);

        String time = timeSlot.time;
        textPaint.getTextBounds(time, 0, time.length(), mRect);
        textPaint.setTextSize(epgTextSizeTimeslot);
        textPaint.setColor(epgTextColorTimeslot);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(time, x + mTimeslotTextMarginLeft, timeSlotHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        canvas.restore();
    }

    /**
     * Paints one channel row over its full width (taller when it is the selected or collapsing
     * row), then draws the logo or call sign, a catch-up or nDVR icon, the channel number and the
     * column border. Returns false when the row is clipped out entirely.
     */
    private boolean drawChannel(TvChannel channel, int a, float y, Canvas canvas) {
        getContext().getResources();
        canvas.save();
        canvas.clipRect(0, timeSlotAndSeparatorHeight, width, height);
        float top = y;
        float bottom = y + channelHeight;
        int bgColor = epgBgColor;

        // The selected row's program area takes the background of the selected program, which
        // drawSchedule stored in mSelectedScheduleBgColor.
        if (a == selectedChannel) {
            bottom += currentExpansionHeight;
            bgColor = mSelectedScheduleBgColor;
        } else if (a == oldSelectedChannel) {
            bottom += currentExpansionHeight;
        }

        if (!canvas.clipRect(0, top, width, bottom)) {
            canvas.restore();
            return false;
        }

        if (channel != null) {

            boolean isPpv = channel.getChannelType() == TvChannelUnit.ChannelType.PPV;

            // Draw channel column first half with Channel Bg color.
            canvas.save();
            canvas.clipRect(0, top, channelContainerWidth + mEpgGridBorderWidth, bottom);
            if (isPpv) {
                canvas.drawColor(getColorWithAlpha(epgPpvChannelCellBgColor), PorterDuff.Mode.SRC);
            } else {
                canvas.drawColor(getColorWithAlpha(epgBgColor), PorterDuff.Mode.SRC);
            }
            canvas.restore();

            // Draw channel column second half with Selected Schedule Bg color.
            canvas.save();
            canvas.clipRect(channelContainerWidth + mEpgGridBorderWidth, top, width, bottom);
            canvas.drawColor(getColorWithAlpha(bgColor), PorterDuff.Mode.SRC);
            canvas.restore();

            textPaint.setTextSize(epgTextSizeChNumber);
            textPaint.setColor(epgTextColor);

            // Width between the channel number column and the catch-up icon; both the logo and the
            // call sign are centered or clipped within it.
            float logoMaxWidth = channelContainerWidth - startInset - (mChannelNumberContainerWidth +
                    catchUpBitmap.getWidth() + catchUpIconMargins * 2);

            Bitmap thumbnail = null;
            // The assignment inside the condition loads the bitmap only after the received flag is
            // confirmed.
            if (thumbnailReceived[a] && (thumbnail = channelThumbnails[a]) != null) {
                int thumbWidth = thumbnail.getWidth();
                int thumbHeight = thumbnail.getHeight();

                float bitmapRatio = (float) thumbWidth / (float) thumbHeight;
                float placeholderRatio = (float) channelThumbWidth / (float) channelThumbHeight;

                int dstWidth = thumbWidth;
                int dstHeight = thumbHeight;

                // Only logos larger than the box are scaled, keeping their aspect ratio. For
                // example, a 300×100 logo in a 150×80 box has ratio 3 ≥ 1.875, so it becomes
                // 150×50 and is centered vertically.
                if (thumbWidth > channelThumbWidth || thumbHeight > channelThumbHeight) {
                    if (bitmapRatio >= placeholderRatio) {
                        dstWidth = channelThumbWidth;
                        dstHeight = (int) (dstWidth / bitmapRatio);
                    } else {
                        dstHeight = channelThumbHeight;
                        dstWidth = (int) (dstHeight * bitmapRatio);
                    }
                }

                float left = mChannelNumberContainerWidth + startInset + (logoMaxWidth - dstWidth) / 2;
                float right = left + dstWidth;
                float logoTop = top + (channelHeight - dstHeight) / 2;
                float logoBottom = logoTop + dstHeight;

                channelLogoDestRect.set(left, logoTop, right, logoBottom);
                canvas.drawBitmap(thumbnail, null, channelLogoDestRect, null);
            } else {
                textPaint.setTextAlign(Paint.Align.LEFT);
                String callSign = channel.getCallSign();
                textPaint.getTextBounds(callSign, 0, callSign.length(), mRect);

                int channelNameColor = textPaint.getColor();

                if (isPpv) {
                    textPaint.setColor(getColorWithAlpha(epgPpvCallsignColor));
                }

                UIUtils.drawText(callSign, mChannelNumberContainerWidth + startInset, top + (channelHeight + mRect.height()) / 2, logoMaxWidth, textPaint, canvas);

                if (isPpv) {
                    textPaint.setColor(channelNameColor);
                }
            }

            // Catch-up takes priority; the nDVR icon appears only on channels without catch-up.
            if (channel.isCatchupEnabled()) {
                float left = channelContainerWidth - (catchUpIconMargins + catchUpBitmap.getWidth());
                float logoTop = top + (channelHeight - catchUpBitmap.getHeight()) / 2;
                canvas.drawBitmap(catchUpBitmap, left, logoTop, null);
            } else if (channel.isNDVREnabled()) {
                float left = channelContainerWidth - (catchUpIconMargins + ndvrBitmap.getWidth());
                float logoTop = top + (channelHeight - ndvrBitmap.getHeight()) / 2;
                canvas.drawBitmap(ndvrBitmap, left, logoTop, null);
            }

            String channelNumber = channel.getChannelNumber();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.getTextBounds(channelNumber, 0, channelNumber.length(), mRect);

            float channelNumCenterX = mChannelNumberContainerWidth / 2 + startInset;
            float channelNumCenterY = top + (channelHeight + mRect.height()) / 2;

            int ppvChannelNumColor = textPaint.getColor();
            if (isPpv) {
                textPaint.setColor(getColorWithAlpha(epgPpvChannelNumColor));
            }
            canvas.drawText(channelNumber, channelNumCenterX, channelNumCenterY, textPaint);

            if (isPpv) {
                textPaint.setColor(ppvChannelNumColor);
            }

            // Vertical border of the channel column, extended through the card when this row is
            // expanded or collapsing.
            float lineEnd = top + channelHeight;
            if (a == selectedChannel || a == oldSelectedChannel) {
                lineEnd += currentExpansionHeight;
            }

            // Remember to draw border line by end of column
            int gridColor = paint.getColor();
            paint.setColor(getColorWithAlpha(mGridColor));
            paint.setStrokeWidth(mEpgGridBorderWidth);
            canvas.save();
            canvas.clipRect(0, top, channelContainerWidth + mEpgGridBorderWidth, bottom);
            canvas.drawLine(channelContainerWidth + mEpgGridBorderWidth, top, channelContainerWidth + mEpgGridBorderWidth, lineEnd, paint);
            paint.setColor(getColorWithAlpha(gridColor));
            canvas.restore();

            canvas.restore();
        }

        return true;
    }

    /**
     * Draws one program cell: its background by playability and time, borders, first-run marker,
     * title with record or PPV icon, subtitle on the selected row, and arrows for cells cut at
     * either edge. If selected, it records the cell bounds and colors and, once fully expanded,
     * draws the card.
     */
    private void drawSchedule(TvProgram schedule, float x, float y, Canvas canvas, int channelIndex, TvChannel channel, boolean selected, int scheduleIndex) {
        boolean playable = channel.isTechnicallyPlayable();

        canvas.save();
        canvas.clipRect(channelContainerWidth + mEpgGridBorderWidth, timeSlotAndSeparatorHeight, width, height);
        // Duration is multiplied by 1000 to get milliseconds, so it is in seconds; for example,
        // 1800 s at 4500 ms/px gives 400 px.
        float schedWidth = schedule.getDuration() * 1000L / msPerPixel;
        if (schedule == AndroidTvSchedule.NULL) {
            schedWidth = timeSlotsCount * MILLIS_PER_TIMESLOT / msPerPixel;
        }
        // Visible left edge of the cell, not earlier than mRect.left; the selection outline and
        // the left border start here.
        float startX = Math.max(x, mRect.left);

        // Selection side effects happen even if the cell is off screen: the listener learns the
        // focused program, and the outline rectangle is set to span the whole row when the cell is
        // a placeholder or ends left of its visible start.
        if (selected) {
            listener.focusSchedule(schedule);
            if (schedule == AndroidTvSchedule.NULL) {
                mSelectedScheduleRect.set(-Integer.MAX_VALUE, y, Integer.MAX_VALUE, y + channelHeight);
                mSelectedScheduleBgColor = epgBgColor;
            } else {
                if ((x + schedWidth) < startX) {
                    mSelectedScheduleRect.set(-Integer.MAX_VALUE, y, Integer.MAX_VALUE, y + channelHeight);
                    mSelectedScheduleBgColor = epgBgColor;
                } else {

                    // Make sure not to overlap schedule's left border line with channel's left border line.
                    mSelectedScheduleRect.set(startX <= channelContainerWidth ? startX + mHalfGridWidth : startX, y, x + schedWidth, y + channelHeight);
                }
            }
        }

        // Past this point only cells that intersect the row area are drawn.
        if (!canvas.clipRect(x, y, x + schedWidth, y + channelHeight)) {
            canvas.restore();
            return;
        }

        // The TalkBack node takes the cell's visible clip, shifted by the marker offset, but only
        // once scrolling has stopped so it is not rebuilt mid-animation.
        if (selected && talkbackIsActive && !isScrolling()) {
            canvas.getClipBounds(boundsRect);
            boundsRect.offset(0, timelineMarkerOffset);
            accessHelper.selectTalkNode(schedule);
        }

        float gradientWidth = mFadingEdgeLength * 2;

        int textColor = epgTextColor;
        int subtitleTextColor = epgTextColorSubtitle;
        int bgColor = epgBgColor;

        // Past programs without catch-up, and anything on a channel that cannot be played, use the
        // unplayable colors; past programs with catch-up use the catch-up colors.
        boolean isPast = schedule.getEndDateTime() < System.currentTimeMillis();
        if (!playable || (isPast && !schedule.isCatchupEnabled(time))) {
            bgColor = epgBgColorUnplayable;
            textColor = epgTextColorUnplayable;
            subtitleTextColor = epgTextColorUnplayableSubtitle;
        } else if (isPast && schedule.isCatchupEnabled(time)) {
            bgColor = epgBgColorCutv;
            textColor = epgTextColorCutv;
            subtitleTextColor = epgTextColorCutvSubtitle;
        }

        if (selected) {
            mSelectedScheduleBgColor = bgColor;
        }

        // Alpha for playback is applied only after the opaque color is stored for the selected
        // row, because drawChannel applies alpha to it again itself.
        bgColor = getColorWithAlpha(bgColor);
        // Background under the end of the schedule, used for the description fading in the expanded card
        int endBgColor = bgColor;
        paint.setColor(bgColor);
        textPaint.setColor(textColor);

        // In case we have currently running schedule we should handle special cases of background color blending
        if (schedule.isCurrentlyRunning()) {
            // Pixels already elapsed in a running program; that part gets the catch-up or
            // unplayable background and the rest the normal one.
            float currentMarker = (time - schedule.getStartDateTime()) / msPerPixel;
            canvas.save();
            canvas.clipRect(x, y, x + currentMarker, y + channelHeight);

            int viewedBg = playable ? getColorWithAlpha(epgBgColorCutv) : epgBgColorUnplayable;
            canvas.drawColor(viewedBg, PorterDuff.Mode.SRC);
            canvas.restore();

            canvas.save();
            canvas.clipRect(x + currentMarker, y, x + currentMarker + schedWidth, y + channelHeight);
            canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
            canvas.restore();

            // In case when currently running program is too short and we need use some different color
            // as schedule background to make all possible text visible
            if (currentMarker >= (schedWidth - gradientWidth / 2)) {
                if (schedule.isCatchupEnabled(time) && playable) {
                    endBgColor = getColorWithAlpha(epgBgColorCutv);
                } else {
                    endBgColor = getColorWithAlpha(epgBgColorUnplayable);
                }
            }
        } else {
            canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
        }

        // Text never starts under the channel column; the left arrow or the fading edge then
        // pushes it further right.
        float textLeft = Math.max(x, channelContainerWidth);
        float textWidth = 0;
        float subtitleWidth = 0;
        float indicatorsSize = 0;
        boolean mainTitleDrawn = false;
        boolean useGenre = false;
        // Text is clipped short of the right edge by the fading-edge length; the clip bounds are
        // kept in mRect for the border below.
        if (canvas.clipRect(x, y, x + schedWidth - mFadingEdgeLength, y + channelHeight)) {
            canvas.getClipBounds(mRect);

            if (startX > channelContainerWidth + mEpgGridBorderWidth) {
                // Left border line of the schedule
                int gridColor = paint.getColor();
                paint.setStrokeWidth(mEpgGridBorderWidth);
                paint.setColor(getColorWithAlpha(mGridColor));
                canvas.save();
                canvas.clipRect(startX - mEpgGridBorderWidth, mRect.top, mRect.right, mRect.bottom);
                canvas.drawLine(startX, y, startX, y + channelHeight, paint);
                canvas.restore();
                paint.setColor(getColorWithAlpha(gridColor));
            }

            // A cell starting before the visible grid gets a left arrow, and its text starts after
            // it.
            if (x < channelContainerWidth) {
                textLeft += mFadingEdgeLength / 2;
                canvas.drawBitmap(leftArrow, textLeft, y + (channelHeight - leftArrow.getHeight()) / 2, textPaint);
                textLeft += leftArrow.getWidth() + mFadingEdgeLength / 2;
            } else {
                textLeft += mFadingEdgeLength;
            }

            canvas.save();
            // Programs that are not repeats get a small triangle in the top-left corner; for a
            // marker width of 4, 20 lines are drawn, each one pixel longer than the one above.
            if (!schedule.isRepeat()) {
                int segmentCount = (int) (5 * firstRunMarkerWidth);
                startX = Math.max(x, channelContainerWidth);
                for (int i = 1; i < segmentCount; i++) {
                    canvas.drawLine(startX + mHalfGridWidth, y + segmentCount - i, startX + i + mHalfGridWidth, y + segmentCount - i, firstRunPaint);
                }
            }
            canvas.restore();

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(epgTextSize);
            // The placeholder has no title.
            String text = schedule != AndroidTvSchedule.NULL ? infoProvider.getMainTitle(schedule) : "";
            float h = y + scheduleFirstLine;

            textPaint.getFontMetrics(reusableFontMetrics);
            // Baseline that centers one line of text vertically in the row.
            float centerTextlineY = (channelHeight - (reusableFontMetrics.ascent + reusableFontMetrics.descent)) / 2 + y;

            float diff = centerTextlineY - h; // Difference in locations of two lines: main title and subtitle
            boolean hasSubSchedule = hasScheduleSubtitle(schedule);
            // With a subtitle, the selected row's title moves from the centered baseline up to the
            // first line as the text animation runs, and the previously selected row's title moves
            // back down; without animation, the selected row keeps the title on the first line.
            if (hasSubSchedule) {
                if (!mAnimateTextTransitionEnded && channelIndex == selectedChannel) {
                    centerTextlineY -= diff * textAnimationPercent;
                } else if (!mAnimateTextTransitionEnded && channelIndex == oldSelectedChannel) {
                    centerTextlineY = h + diff * textAnimationPercent;
                } else if (channelIndex == selectedChannel) {
                    centerTextlineY = h;
                }
            }

            // A recording state shows a record icon, variant by series and by whether it is
            // recording now; otherwise a PPV icon may appear. Either icon pushes the title right
            // by indicatorsSize.
            if (schedule.isScheduled() != Task.UNSCHEDULED) {
                Bitmap marker;
                switch (schedule.isScheduled()) {
                    case SINGLE_ASSET:
                        marker = recordMarker;
                        break;
                    case SERIES_ASSET:
                        marker = recordMarkerSeries;
                        break;
                    case SINGLE_RECORDING:
                        marker = schedule.isCurrentlyRunning() ? recordMarkerCurrent : recordMarker;
                        break;
                    case SERIES_RECORDING:
                        marker = schedule.isCurrentlyRunning() ? recordMarkerCurrentSeries : recordMarkerSeries;
                        break;
                    default:
                        marker = recordMarker;
                        break;
                }
                canvas.drawBitmap(marker, textLeft, centerTextlineY - marker.getHeight() / 2 - recordMarkerPaddingVertical, textPaint);
                indicatorsSize = marker.getWidth() + recordMarkerPaddingHorizontal;

            } else {
                // The PPV icon is not shown for a running program whose purchase window is over.
                Ppv.PpvItemStatus ppvItemStatus = ItvSession.getInstance().getPpvController().getPpvItemStatus(schedule);
                boolean isPpvItem = ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE
                        || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED
                        || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW;
                if (isPpvItem && !(schedule.isCurrentlyRunning()
                        && ItvSession.getInstance().getPpvController().isPpvItemOutOfPurchaseWindow(schedule))) {
                    canvas.drawBitmap(ppvNeedPurchase, textLeft, centerTextlineY - ppvNeedPurchase.getHeight() / 2 - recordMarkerPaddingVertical, textPaint);
                    indicatorsSize = ppvNeedPurchase.getWidth() + recordMarkerPaddingHorizontal;
                }
            }

            // A title longer than the space before the fading edge gets a horizontal gradient
            // fading to alpha 12. Cells narrower than a fifth of a slot fade from the middle
            // instead of from 90 %.
            float clipRight = x + schedWidth - mFadingEdgeLength * 2;
            float[] stops = { 0f, 0.9f, 1f };
            float[] shortStops = { 0f, 0.5f, 1f };
            textWidth = textPaint.measureText(text);
            if (textLeft + textWidth > clipRight) {
                int[] colors = new int[3];
                colors[0] = textPaint.getColor();
                colors[1] = textPaint.getColor();
                colors[2] = getColorWithAlpha(textPaint.getColor(), 12);
                textPaint.setShader(new LinearGradient(textLeft + indicatorsSize, 0f, clipRight + mFadingEdgeLength, 0f, colors,
                        schedWidth < timeslotWidth * 0.2f ? shortStops : stops,
                        Shader.TileMode.CLAMP));
            }

            canvas.drawText(text, textLeft + indicatorsSize, centerTextlineY, textPaint);
            textPaint.setShader(null);

            String subtitle = "";
            // Only the selected row shows a subtitle: the rating for restricted programs,
            // otherwise season/episode, falling back to up to two genres, which is remembered in
            // useGenre.
            if (channelIndex == selectedChannel && hasSubSchedule) {
                if (schedule.isRestricted()) {
                    subtitle = schedule.getRating();
                } else {
                    subtitle = infoProvider.getSeasonEpisodeFullTitle(getContext(), schedule);

                    if (TextUtils.isEmpty(subtitle)) {
                        useGenre = true;
                        subtitle = infoProvider.getGenres((Genre) schedule, 2); // secondary schedule title line
                    }
                }

                if (!TextUtils.isEmpty(subtitle)) {
                    int oldColor = textPaint.getColor();
                    textPaint.setColor(subtitleTextColor);
                    textPaint.setTextSize(epgTextSizeSubtitle);
                    textPaint.getTextBounds(subtitle, 0, subtitle.length(), mRect);

                    // The subtitle fades in with the text transition.
                    textPaint.setAlpha((int) (textAnimationPercent * 255));

                    if (textLeft + textPaint.measureText(subtitle) > clipRight) {
                        int[] colors = new int[3];
                        colors[0] = textPaint.getColor();
                        colors[1] = textPaint.getColor();
                        colors[2] = getColorWithAlpha(textPaint.getColor(), 12);
                        textPaint.setShader(new LinearGradient(textLeft + indicatorsSize, 0f, clipRight + mFadingEdgeLength, 0f, colors,
                                schedWidth < timeslotWidth * 0.2f ? shortStops : stops, Shader.TileMode.CLAMP));
                    }

                    canvas.drawText(subtitle, textLeft, y + scheduleSecondLine, textPaint);
                    textPaint.setShader(null);
                    textPaint.setAlpha(255);
                    textPaint.setColor(oldColor);
                }
            }

            subtitleWidth = textPaint.measureText(subtitle);

            textPaint.setTextSize(epgTextSize);
            textPaint.setTextSize(epgTextSizeSubtitle);


            // Widest line drawn; the right arrow is shown only if it would not overlap the text.
            float textSize = Math.max(textWidth, subtitleWidth);

            // Cell continues beyond the right edge of the view.
            if ((x + schedWidth) > width && ((textLeft + textSize) < (width - (epgRightSafeZone + rightArrow.getWidth())))) {
                canvas.drawBitmap(rightArrow, width - (epgRightSafeZone + rightArrow.getWidth()), y + ((channelHeight - rightArrow.getHeight()) / 2f), textPaint);
            }

            // Reported to the card so it repeats the title only when the cell had to cut it.
            mainTitleDrawn = (textLeft + textWidth) <= clipRight;
        }

        canvas.restore();

        // The card content appears only at full expansion height, never partway through the
        // animation.
        if (selected) {
            if (currentExpansionHeight == channelExpandedHeight) {
                int subscheduleFlags = 0;
                if (mainTitleDrawn) subscheduleFlags |= TITLE_FULLY_DRAWN;
                if ((textLeft + subtitleWidth) <= (x + schedWidth)) {
                    subscheduleFlags |= SUBTITLE_FULLY_DRAWN;
                }

                if (useGenre) {
                    subscheduleFlags |= GENRE_DRAWN;
                }

                drawExpandedScheduleInfo(canvas, schedule, bgColor, endBgColor, subscheduleFlags);
            }
        }
    }

    /**
     * Same fallback order as the subtitle in drawSchedule (rating, then season/episode, then
     * genres), but it only reports whether any text exists. drawSchedule uses it to decide whether
     * the title moves to the first line.
     */
    private boolean hasScheduleSubtitle(TvProgram schedule) {
        String subtitle;
        if (schedule.isRestricted()) {
            subtitle = schedule.getRating();
        } else {
            subtitle = infoProvider.getSeasonEpisodeFullTitle(getContext(), schedule);

            if (TextUtils.isEmpty(subtitle)) {
                subtitle = infoProvider.getGenres((Genre) schedule, 2); // secondary schedule title line
            }
        }

        return !TextUtils.isEmpty(subtitle);
    }

    /**
     * Draws the card below the selected row: background, poster box, timing at the right, title
     * and subtitle unless the cell already showed them fully, HD tag, duration, and a description
     * limited to maxDescriptionLines with a fade at its end. A missing poster is requested here.
     */
    private void drawExpandedScheduleInfo(Canvas canvas, TvProgram schedule, int schedBackgroundColor, int fadeColor, int flags) {
        canvas.save();
        // Clipped to the card area under the selected cell; nothing is drawn if that area is off
        // screen.
        if (!canvas.clipRect(channelContainerWidth, mSelectedScheduleRect.bottom, width, mSelectedScheduleRect.bottom + channelExpandedHeight)) {
            canvas.restore();
            return;
        }

        // Fill the expanded area with the schedule background
        canvas.save();
        canvas.getClipBounds(mRect);
        mRect.left = (int) (mRect.left + mEpgGridBorderWidth);
        canvas.clipRect(mRect);
        canvas.drawColor(schedBackgroundColor, PorterDuff.Mode.SRC);
        canvas.restore();

        // Everything below starts at the card's top margin, and the clip is narrowed so nothing is
        // drawn above it.
        float y = mSelectedScheduleRect.bottom + expandedScheduleTopMargin;
        canvas.getClipBounds(mRect);
        mRect.top = (int) y;
        canvas.clipRect(mRect);

        float x = channelContainerWidth + expandedSchedulePosterLeftMargin;
        int color = expandedSchedulePosterContainerColor;
        canvas.save();
        canvas.clipRect(x, y, x + expandedSchedulePosterWidth, y + expandedSchedulePosterHeight);
        canvas.drawColor(getColorWithAlpha(color), PorterDuff.Mode.SRC);
        canvas.restore();

        // Restricted programs always show the parental icon instead of their poster. The default
        // poster is stretched to the box; real posters are centered at their own size.
        Bitmap poster = ((AndroidTvSchedule) schedule).getPoster();

        if (schedule.isRestricted()) {
            poster = restrictedContentBitmap;
        }

        if (poster != null) {
            if (poster == defaultPosterBitmap) {
                RectF display = new RectF(x, y, x + expandedSchedulePosterWidth, y + expandedSchedulePosterHeight);
                canvas.drawBitmap(defaultPosterBitmap, null, display, null);
            } else {
                canvas.drawBitmap(poster, x + (expandedSchedulePosterWidth - poster.getWidth()) / 2f, y + (expandedSchedulePosterHeight - poster.getHeight()) / 2f, null);
            }
        } else {
            // Request the poster; it is drawn once received
            Message message = mHandler.obtainMessage(-1 - selectedChannel, ListUtils.getLongHash(schedule.getStartDateTime()), 0, schedule);
            // The message's what encodes the channel as -1 - selectedChannel and arg1 holds a hash
            // of the start time; GridHandler decodes both to find this program when a bitmap or a
            // null result comes back.
            listener.requestPoster(schedule, expandedSchedulePosterWidth, expandedSchedulePosterHeight, message);
        }

        float timingWidth = 0;
        if (!schedule.isRestricted()) {
            textPaint.setColor(epgExpandedScheduleTimingColor);
            textPaint.setTextSize(epgExpandedScheduleTextSize);
            String timing = infoProvider.getFormattedTimingValue(schedule, true);

            timingWidth = textPaint.measureText(timing);
            canvas.drawText(timing, width - (epgRightSafeZone + timingWidth),
                    y + expandedScheduleFirstLine, textPaint);

            Rect rect = new Rect();
            // Bounds of the last four characters of the timing give its baseline descent; the HD
            // tag is placed below that line.
            if (timing.length() > 0) {
                int start = timing.length() - 4;
                if (start < 0) {
                    start = 0;
                }
                textPaint.getTextBounds(timing, start, timing.length(), rect); // last 4 characters
            }
            hdTagTop = y + expandedScheduleFirstLine + rect.bottom + hdTagTopMargin;
        }

        x += expandedSchedulePosterWidth + expandedSchedulePosterRightMargin;
        // The title is repeated only when the cell could not show it whole; it is faded at the
        // right to leave room for the timing.
        if ((flags & TITLE_FULLY_DRAWN) == 0) {
            textPaint.setTextSize(epgExpandedScheduleTitleTextSize);
            textPaint.setColor(epgExpandedScheduleTitleColor);
            String title = "";

            if (schedule != AndroidTvSchedule.NULL) {
                title = infoProvider.getMainTitle(schedule);
            }

            float availableWidth = width - (epgRightSafeZone + x + timingWidth);
            UIUtils.drawTextWithGradientEnding(title, x, y + expandedScheduleFirstLine, availableWidth, textPaint, canvas, scheduleHorizontalTextPadding);
        }

        float hdMeasure = 0; // i.e. width of the [HD] [CC] label
        if (!schedule.isRestricted()) {
            if (schedule.isHD()) {
                hdMeasure = textPaint.measureText(hdString) + getResources().getDimension(R.dimen.spacing3) + getResources().getDimension(R.dimen.component_ui_tag_border_weight);
                // The tag itself is drawn through an actual TextView
                paintTagComponent(canvas, hdString);
            }
        }

        float measuredDurationString = 0;
        String durationString = "";
        if (!schedule.isRestricted()) {
            textPaint.setColor(epgExpandedScheduleSubtitleColor);
            textPaint.setTextSize(epgExpandedScheduleTextSize);
            // The duration is right-aligned and moved further left by the HD tag width and margin
            // when the tag is shown.
            durationString = infoProvider.formatDuration(schedule.getDuration());

            measuredDurationString = textPaint.measureText(durationString);

            float offset = epgRightSafeZone + measuredDurationString;
            if (hdMeasure != 0) offset += hdMeasure + hdTagLeftMargin;

            canvas.drawText(durationString, width - offset, y + expandedScheduleSecondLine + rightTopOffsetSecondLine, textPaint);
        }

        // Restricted programs show the unlock suggestion instead of a subtitle. Otherwise
        // season/episode appears only if the cell cut it, and genres only if the cell did not
        // already show them.
        String subtitle = "";
        if (schedule.isRestricted()) {
            subtitle = restrictedContentSuggestionString;
        } else {
            if ((flags & SUBTITLE_FULLY_DRAWN) == 0) {
                subtitle = infoProvider.getSeasonEpisodeFullTitle(getContext(), schedule);
            }

            if (TextUtils.isEmpty(subtitle)) {
                if ((flags & GENRE_DRAWN) == 0) {
                    subtitle = infoProvider.getGenres((Genre) schedule, 2); // secondary schedule title line
                }
            }
        }

        textPaint.setColor(epgExpandedScheduleSubtitleColor);
        textPaint.setTextSize(epgExpandedScheduleTextSize);

        float availableWidth = width - (epgRightSafeZone + x + hdMeasure + measuredDurationString);
        UIUtils.drawTextWithGradientEnding(subtitle, x, y + expandedScheduleSecondLine, availableWidth, textPaint, canvas, scheduleHorizontalTextPadding);

        // For PPV programs, the description is replaced by a purchase hint or a purchased note,
        // depending on whether purchases are allowed.
        final Ppv.PpvItemStatus ppvItemStatus = ItvSession.getInstance().getPpvController().getPpvItemStatus(schedule);
        final Resources resources1 = getContext().getResources();

        String textForDraw = "";
        if (ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE
                || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
            textForDraw = edgeDataManager.isPurchaseAllowed() ? getContext().getString(R.string.ppv_lbl_paid_program_epg) : getContext().getString(R.string.generic_msg_purchase_disabled_atv);
        } else if (ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED) {
            textForDraw = resources1.getString(R.string.epg_expanded_ppv_help_already_paid);
        }

        String description = TextUtils.isEmpty(textForDraw) ? schedule.getDescription() : textForDraw;

        if (!schedule.isRestricted()) {
            if (!TextUtils.isEmpty(description)) {

                textPaint.setColor(epgExpandedScheduleDescriptionColor);
                textPaint.setTextSize(epgExpandedScheduleTextSize);

                availableWidth = (int) (width - (x + epgRightSafeZone));

                StaticLayout layout;
                // Text is wrapped to the width left of the safe zone and ellipsized after
                // maxDescriptionLines; below API 23 the older constructor is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    layout = StaticLayout.Builder.obtain(description, 0, description.length(), textPaint, (int) availableWidth)
                            .setMaxLines(maxDescriptionLines)
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .build();
                } else {
                    layout = new StaticLayout(description, 0, description.length(), textPaint, (int) availableWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true, TextUtils.TruncateAt.END, (int) availableWidth);
                }

                canvas.save();
                canvas.translate(x, y + expandedScheduleDescriptionLine);
                layout.draw(canvas);
                canvas.restore();

                // True for any non-empty layout with one allowed line, or for two or more lines
                // with two allowed. A gradient from transparent to the program background then
                // covers the right end of the last line.
                if (layout.getLineCount() > maxDescriptionLines - 1) {
                    float left = width - epgRightSafeZone;
                    float startY;
                    // Below API 23 the layout may report more lines than the limit, so the fade's
                    // top is computed from the per-line height instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && layout.getLineCount() > 2) {
                        startY = y + expandedScheduleDescriptionLine + layout.getHeight() / layout.getLineCount() * 2;
                    } else {
                        startY = y + expandedScheduleDescriptionLine + layout.getHeight() / maxDescriptionLines;
                    }
                    gradientColors[0] = getColorWithAlpha(fadeColor, 0);
                    gradientColors[1] = fadeColor;
                    gradientColors[2] = fadeColor;
                    gradient.setColors(gradientColors);
                    float descriptionContainerRight = width - epgRightSafeZone;
                    gradient.setBounds((int) (descriptionContainerRight - descriptionShaderWidth)
                            , (int) startY
                            , (int) left
                            , (int) (y + expandedScheduleDescriptionLine + layout.getHeight())
                    );

                    gradient.draw(canvas);
                }
            }
        }

        canvas.restore();
    }

    /**
     * Builds a styled TextView for the tag on every call, lays it out at canvas size, and draws it
     * right-aligned at hdTagTop, which drawExpandedScheduleInfo has set from the timing line.
     */
    private void paintTagComponent(Canvas canvas, String text) {
        canvas.save();

        LinearLayout mTestedLayout = new LinearLayout(getContext());
        TextView tv = new TextView(getContext(), null, 0, R.style.TagTextViewStyle);

        mTestedLayout.addView(tv);

        TagComponentBuilder.buildTagHDCC4K(tv, text);

        mTestedLayout.measure(canvas.getWidth(), canvas.getHeight());
        mTestedLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());

        textPaint.setTextSize(epgExpandedScheduleTextSize);
        final float hdRightTopX = width - (epgRightSafeZone + textPaint.measureText(text) + getResources().getDimension(R.dimen.spacing3));
        final float hdRightTopY = hdTagTop;

        canvas.translate(hdRightTopX, hdRightTopY);

        tv.draw(canvas);

        canvas.restore();
    }

    /**
     * Asks the data manager for the EPG start and rebuilds the slot array only when it changed,
     * then keeps selectedTime at or after that start.
     */
    private synchronized void updateBeginTime() {
        time = mEpgDataManager.getStartTime(MILLIS_PER_TIMESLOT);
        if (time != startDateTime) {
            mBounds = new EpgBounds(timeSlotsCount, time, this);
            startDateTime = time;

            ItvLog.d(TAG, " ***** updateBeginTime() new epg time %s: " + timeToString(time));
        }

        if (selectedTime < startDateTime) {
            selectedTime = startDateTime;

            ItvLog.d(TAG, " ***** updateBeginTime() new selectedTime");
        }
    }

    public void setAppNavigationFromEPGListener(AppNavigationFromEPGListener listener) {
        mAppListener = listener;
    }

    public void setEpgListener(EpgListener epgListener) {
        listener = epgListener;
    }

    /*
     * Scrolls the grid so that the selected schedule becomes visible.
     * If a scroll animation is already running, its target is adjusted instead.
     */
    private void selectSchedule(int keyCode) {
        // Nothing can be positioned before the sizes are known or data is present.
        if (msPerPixel == 0)
            return;

        if (mData == null)
            return;


        boolean isScrollAnimating = mScrollAnimator.isRunning();

        // Brings currentX and currentY up to date without redrawing, so the distances below are
        // measured from the real position.
        tickScrollAnimation(false);

        // Targets at least one slot after the first one, so the first column still has a column
        // before it.
        long time = Math.max(mBounds.timeslots[0].timestamp + MILLIS_PER_TIMESLOT, selectedTime);

        // Pixel offset of the selected time from the slot at nowIndex, snapped down to a whole
        // column and then moved one column left so the selected slot lands in the second column.
        // For example, 50 minutes after the now slot at 4500 ms/px gives 666 px, then 400 - 400 =
        // 0.
        int newX = ((int) (time - mBounds.timeslots[nowIndex].timestamp) / (int) msPerPixel);
        newX = (int) (newX / (int) timeslotWidth * timeslotWidth - timeslotWidth);

        // Vertical target keeps the selected row SCROLL_Y_AFTER_REACHING_CHANNEL_INDEX rows below
        // the top.
        int newY = (int) (selectedChannel * channelHeight) - (int) (channelHeight) * SCROLL_Y_AFTER_REACHING_CHANNEL_INDEX;

        int dx = (int) (newX - currentX);

        // Vertical offset, kept within the scrollable range
        int dy = Math.max((int) -currentY,
                Math.min((int) (newY - currentY), (int) (mMaxY - height + timeSlotAndSeparatorHeight - currentY)));

        // Horizontal scrolling happens only for left/right, rewind/fast-forward and the HOME code
        // that internal callers pass; vertical moves keep the time position.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND
                && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                && keyCode != KeyEvent.KEYCODE_HOME) {
            dx = 0;
        }

        // Already in place: only a redraw is needed, and the animator is not restarted.
        if (dx == 0 && dy == 0) {
            postInvalidateLater();
            return;
        }

        // When a scroll is already running, its end point is moved instead of starting a new
        // scroll, so quick repeated presses add up.
        if (isScrollAnimating) {
            // That is scroller is running, update target
            int endX = mScroller.getFinalX();
            int endY = mScroller.getFinalY();

            float remainingDistance;
            float currentDistance;
            float fullDistance;

            if (dx != 0) {
                remainingDistance = dx;

                currentDistance = mScroller.getCurrX();
                fullDistance = endX;
            } else {
                remainingDistance = dy;

                currentDistance = mScroller.getCurrY();
                fullDistance = endY;
            }

            int continueX = (int) currentX + dx;
            int continueY = (int) currentY + dy;

            // The added time scales with the remaining distance compared to the original one, kept
            // between half and all of ANIMATION_DURATION. With 150 ms it is never under 75 ms.
            if (continueX != endX || continueY != endY) {
                int scale = ANIMATION_DURATION;

                // scrollDuration stays between half of and the full animation duration
                int scrollDuration = Math.min(ANIMATION_DURATION
                        , Math.max(ANIMATION_DURATION / 2, (int) (scale * Math.abs(remainingDistance / (fullDistance - currentDistance))))
                );

                mScroller.setFinalX(continueX);
                mScroller.setFinalY(continueY);
                mScroller.extendDuration(scrollDuration);
            }
        } else {
            // TalkBack users get instant jumps; rewind and fast-forward animate over a full
            // second.
            int duration = talkbackIsActive ? 0 : ANIMATION_DURATION;

            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                duration = 1000;
            }

            mScroller.startScroll((int) currentX, (int) currentY, dx, dy, duration);
        }

        // The animator only supplies frames, so its duration follows the Scroller's, which may
        // have just been extended.
        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();
    }

    /**
     * Cancelling first restarts the expansion from 0 even if one was in progress.
     */
    private void animateScheduleExpansion() {
        if (mShouldDrawExpandedSchedule) return;

        mShouldDrawExpandedSchedule = true;

        mExpandScheduleAnimator.cancel();
        mExpandScheduleAnimator.start();
    }

    /**
     * With TalkBack the card stays open permanently, so it is never shrunk.
     */
    private void animateScheduleShrinking() {
        if (mShouldDrawExpandedSchedule && !talkbackIsActive) {
            mShouldDrawExpandedSchedule = false;

            mExpandScheduleAnimator.cancel();
            mShrinkScheduleAnimator.start();
        }
    }

    /**
     * Ends the held-key state. Select-type keys open the card or play; other keys run any EPG
     * request that was postponed during the hold. It returns whatever onKeyDown decided.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        busy = false;

        // With TalkBack, key-ups go to the accessibility path, except when ItvLog.IS_FIRE_TV is
        // set.
        if (talkbackIsActive && !ItvLog.IS_FIRE_TV) return false;

        if (mData == null)
            return false;

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {

            // Play keys skip the card and try to play directly.
            boolean playButton = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY;

            if (talkbackIsActive) {
                AccessHelper helper = accessHelper;

                helper.onClickEvent();
            } else {
                onProgramClick(playButton);
            }

            return true;
        }

        // Request new EPG data
        if (refreshRequired) {
            // The request skipped while busy is made now.
            refreshRequired = false;
            requestEpgData();
        } else {
            postInvalidateLater();
        }
        // Key-ups are consumed only if the matching key down acted, so unhandled keys reach the
        // parent.
        return mKeyConsumed;
    }

    /**
     * Start of the last accepted rewind or fast-forward, used to allow at most one jump per
     * second.
     */
    private long mLastTimeRewindForwardPress;

    /**
     * The first select on a row with programs opens the card. Later presses, play keys and
     * TalkBack go straight to playback, through the app launcher for live-link channels. The
     * analytics initiator is set either way.
     */
    private void onProgramClick(boolean playButton) {
        // Select / play button pressed
        ItvList<TvProgram> schedules = mData.getChannelWithIndex(selectedChannel);

        // The card cannot open on an empty row, and never with TalkBack, which keeps it open
        // already.
        if (!mShouldDrawExpandedSchedule
                && schedules.size() > 0
                && !playButton && !talkbackIsActive) {
            animateScheduleExpansion();
            mKeyConsumed = true;
        } else {
            TvChannel channel = getSelectedChannelOrNull();
            if (channel != null &&
                    channel.getChannelType() == TvChannelUnit.ChannelType.LIVE_LINK &&
                    schedules.size() > 0) {
                playThirdPartyApp(schedules, playButton);
            } else {
                playSelectedProgram(playButton);
            }
        }

        // Runs even when only the card was opened.
        AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.EPG);
        AdsHelper.setAdInitiator("EPG");
    }

    /**
     * The selected program is played, or the channel itself when the index is past the list and
     * the placeholder is used.
     */
    private void playSelectedProgram(boolean playButton) {
        ItvList<TvProgram> schedule = mData.getChannelWithIndex(selectedChannel);


        if (listener != null) {
            TvProgram program = schedule.size() > selectedSchedule
                    ? schedule.get(selectedSchedule) : AndroidTvSchedule.NULL;

            // The play key does nothing on past programs without catch-up or on future programs,
            // but the key is still consumed.
            if (playButton) {
                long now = System.currentTimeMillis();

                boolean oldProgram = program.getEndDateTime() < now && !program.isCatchupEnabled(now);
                boolean futureProgram = program.getStartDateTime() > now;

                if (oldProgram || futureProgram) {
                    mKeyConsumed = true;
                    return;
                }
            }

            if (program != AndroidTvSchedule.NULL) {
                listener.playbackRequested(program, playButton);
                mKeyConsumed = true;
            } else if (selectedChannel >= 0 && selectedChannel < channels.length) {
                listener.playbackRequested(channels[selectedChannel], playButton);
                mKeyConsumed = true;
            }
        }
    }

    private TvChannel getSelectedChannelOrNull() {
        if (selectedChannel >= 0 && selectedChannel < channels.length) {
            return channels[selectedChannel];
        }
        return null;
    }

    /**
     * Looks up the app list, then asks whether the program should auto-launch an app: if so it
     * opens a deep link, via parental control for restricted programs. Any other answer, or a
     * failed lookup, falls back to normal playback. The reply runs asynchronously, so the channel
     * and program are captured beforehand.
     */
    private void playThirdPartyApp(ItvList<TvProgram> schedules, boolean playButton) {
        final TvChannel selectedChannel = channels[this.selectedChannel];
        final TvProgram selectedSchedule = schedules.get(this.selectedSchedule);

        final String channelId = String.valueOf(selectedChannel.getChannelId());
        final String contentId = selectedSchedule.getContentId();

        sessionDataManager.getAppListPromise().subscribe(new Promise.AbstractCallback<List<CommonInfo>>() {
            @Override
            protected void onArrival(List<CommonInfo> data) {
                if (mAppListener == null) return;

                Pair record = AppLibraryItem.needLaunch(
                        AppLibraryItem.AppEvents.Source.EPG
                        , data
                        , channelId
                        , contentId
                        , null);

                // Only an auto-launch event opens the deep link, going through parental control if
                // the program is restricted. Every other outcome plays normally. Errors also
                // play normally.
                if (record != null && record.second != null) {
                    AppLibraryItem application = (AppLibraryItem) record.first;
                    AppLibraryItem.AppEvents event = (AppLibraryItem.AppEvents) record.second;

                    // A record without an application ends here without playback.
                    if (application == null) return;

                    if (!event.isAutoLaunch()) { // Skip application launch and proceed playback
                        playSelectedProgram(playButton);
                    } else {
                        String deepLink = AppLibraryItem.constructLinkWithParams(selectedSchedule, application, event);
                        if (selectedSchedule.isRestricted()) {
                            mAppListener.onMoveToParentalControl(selectedSchedule, deepLink);
                        } else {
                            mAppListener.onMoveToApplication(deepLink);
                        }
                    }
                } else {
                    playSelectedProgram(playButton);
                }
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e(TAG, "App list request failed", e);
                playSelectedProgram(playButton);
            }
        });
    }

    /**
     * Long-pressing back jumps the grid to the current time, but only when that time is scrolled
     * out of view; otherwise the event is not handled.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !isNowMomentVisible()) {
            selectedTime = System.currentTimeMillis();
            selectSchedule(KeyEvent.KEYCODE_DPAD_RIGHT);

            return true;
        }

        return false;
    }

    /**
     * Clamps to the first and last slot starts; without bounds the value is returned unchanged.
     */
    private long ensureTimeInBounds(long newSelectedTime) {
        EpgView.TimeSlot[] timeSlots = null;

        if (mBounds != null) {
            timeSlots = mBounds.timeslots;
        }

        if (timeSlots != null) {
            long lowerBound = timeSlots[0].timestamp;
            long upperBound = timeSlots[timeSlots.length - 1].timestamp;
            if (newSelectedTime < lowerBound) {
                newSelectedTime = lowerBound;
            } else if (newSelectedTime > upperBound) {
                newSelectedTime = upperBound;
            }
        }
        return newSelectedTime;
    }

    /**
     * Maps each key to a change of selectedChannel, selectedSchedule or selectedTime. When the
     * change happens, selectSchedule scrolls to it. Gamepad and channel keys are folded onto the
     * D-pad codes so selectSchedule knows the direction.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mData == null)
            return false;


        mKeyConsumed = false;
        // A held key makes the view busy, which delays data requests and hides the selection until
        // the Scroller catches up.
        busy = event.getRepeatCount() != 0;

        ItvList<TvProgram> schedules = mData.getChannelWithIndex(selectedChannel);

        // Keeps the index inside the row; an empty row gives 0.
        selectedSchedule = Math.max(0, Math.min(schedules.size() - 1, selectedSchedule));

        boolean isEventConsumed = false;

        // Custom events may carry an original rewind/fast-forward key, which replaces the reported
        // code.
        keyCode = resetRWFF(event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_BUTTON_Y: {
                // During the wrap animation window, further vertical presses are swallowed.
                if (isDoingWrap()) return true;
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                if (selectedChannel > 0) {
                    isEventConsumed = true;
                    handleMoveUpDownKeys(selectedChannel, selectedChannel - 1, ANIMATION_DURATION_SHORT);
                } else if (selectedChannel == 0) {
                    // At the top, wrap-around to the last channel is handled by scheduleWrap,
                    // which decides whether to wrap immediately or after a delay.
                    scheduleWrap(event.getRepeatCount() != 0);
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_BUTTON_X: {
                if (isDoingWrap()) return true;
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                if (selectedChannel < channels.length - 1) {
                    isEventConsumed = true;
                    handleMoveUpDownKeys(selectedChannel, selectedChannel + 1, ANIMATION_DURATION_SHORT);
                } else if (selectedChannel == channels.length - 1) {
                    scheduleWrap(event.getRepeatCount() != 0);
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_THUMBL: {
                isEventConsumed = handleMoveLeftKeys(schedules);
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
            case KeyEvent.KEYCODE_BUTTON_THUMBR: {
                isEventConsumed = handleMoveRightKeys(schedules);
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            }
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                if (isDoingWrap()) return true;
                // Channel page moves cover one screen minus a row; for example, with 9 visible
                // rows, channel 5 goes to 13, capped at the last channel.
                int newChannel = Math.min(channels.length - 1, selectedChannel + (visibleCountY - 1));
                if (selectedChannel == channels.length - 1) {
                    scheduleWrap(event.getRepeatCount() != 0);
                    return true;
                } else {
                    handleMoveUpDownKeys(selectedChannel, newChannel, ANIMATION_DURATION_SHORT);
                    if (talkbackIsActive) {
                        accessHelper.requestKeyboardFocusForVirtualView(AccessHelper.VPAD_DOWN);
                    }
                    isEventConsumed = true;
                }
                break;
            }
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                if (isDoingWrap()) return true;
                int newChannel = Math.max(0, selectedChannel - (visibleCountY - 1));
                if (selectedChannel == 0) {
                    scheduleWrap(event.getRepeatCount() != 0);
                    return true;
                } else {
                    handleMoveUpDownKeys(selectedChannel, newChannel, ANIMATION_DURATION_SHORT);
                    if (talkbackIsActive) {
                        accessHelper.requestKeyboardFocusForVirtualView(AccessHelper.VPAD_UP);
                    }
                    isEventConsumed = true;
                }
                break;
            }
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B: {
                keyCode = KeyEvent.KEYCODE_BACK;
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_RECORD: {
                // Recording needs a logged-in user and a program on the row; the clamp above keeps
                // the index valid.
                if (!sessionDataManager.isAnonymousLogin() && !schedules.isEmpty()) {
                    listener.onRecord(schedules.get(selectedSchedule));
                }
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                mKeyConsumed = true;
                long currentTimeMillis = System.currentTimeMillis();

                // Presses closer together than one second are consumed but ignored.
                if (currentTimeMillis - mLastTimeRewindForwardPress >= ANIMATION_DURATION_SECOND) {
                    mLastTimeRewindForwardPress = currentTimeMillis;

                    // Jumps 12 hours within the EPG range; if already at the limit, nothing moves
                    // and no scroll starts.
                    final long newSelectedTime = ensureTimeInBounds(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ? selectedTime - MILLIS_12HRS : selectedTime + MILLIS_12HRS);
                    isEventConsumed = newSelectedTime != selectedTime;
                    selectedTime = newSelectedTime;
                }
                break;
            }
            default:
                // Unhandled keys do not count as a hold.
                busy = false;
                break;
        }

        lastKeyCode = keyCode;

        // Every successful move scrolls and records that the user navigated.
        if (isEventConsumed) {
            selectSchedule(keyCode);
            mKeyConsumed = true;
            userNavigatedInEPGAfterResume = true;
        }

        return mKeyConsumed;
    }

    /**
     * Moves the selection left: inside a long program it steps back 30 minutes; near its start it
     * jumps to the previous program, landing on that program's last half hour. For example, with
     * 20:00–22:00 and time 21:30 it goes to 21:00, then 20:30, then 20:00. At 20:00 a 19:00–20:00
     * program is selected at 19:30.
     */
    private boolean handleMoveLeftKeys(ItvList<TvProgram> schedules) {
        if (!schedules.isEmpty() && selectedSchedule - 1 >= 0 && selectedSchedule < schedules.size()) {
            // The current program starts later than 30 minutes before selectedTime, so stepping
            // back would leave it.
            if (schedules.get(selectedSchedule).getStartDateTime() > selectedTime - MILLIS_PER_TIMESLOT) {
                // Prevent accidental out of bounds exception
                if (selectedSchedule > 0 && schedules.size() > selectedSchedule - 1) {
                    selectedSchedule--;
                    selectedTime = Math.max(
                            mBounds.timeslots[0].timestamp,
                            Math.max(
                                    schedules.get(selectedSchedule).getStartDateTime(),
                                    schedules.get(selectedSchedule).getEndDateTime() - MILLIS_PER_TIMESLOT
                            )
                    );

                    return true;
                }
            } else if (selectedTime - MILLIS_PER_TIMESLOT >= mBounds.timeslots[0].timestamp) {
                selectedTime -= MILLIS_PER_TIMESLOT;
                return true;
            }
            return false;
        }
        // Empty rows and the first program move freely in 30-minute steps down to the first slot.
        if (selectedTime - MILLIS_PER_TIMESLOT >= mBounds.timeslots[0].timestamp) {
            selectedTime -= MILLIS_PER_TIMESLOT;
            return true;
        }
        return false;
    }

    /**
     * Moves the selection right: inside a program it steps forward 30 minutes; once the program
     * ends within the next half hour, it jumps to the next program's start. For example, with
     * 20:00–22:00 at 21:30 the next program is selected, because 22:00 ≤ 22:00. Free steps stop
     * four slots before the end so the last screen stays full.
     */
    private boolean handleMoveRightKeys(ItvList<TvProgram> schedules) {
        if (!schedules.isEmpty() // if schedule is empty allow 'free motion'
                && selectedSchedule < schedules.size() - 1
                && schedules.get(selectedSchedule).getEndDateTime()
                <= selectedTime + MILLIS_PER_TIMESLOT) {
            if (selectedSchedule < schedules.size() - 1) {
                selectedTime = schedules.get(++selectedSchedule).getStartDateTime();
                return true;
            }
        } else if (selectedTime + MILLIS_PER_TIMESLOT
                <= mBounds.timeslots[timeSlotsCount - VISIBLE_TIME_SLOT_COUNT - 1].timestamp) {
            selectedTime += MILLIS_PER_TIMESLOT;
            return true;
        }
        return false;
    }

    /**
     * Sets the duration for the coming scroll, records which row loses the card, re-resolves the
     * program on the new row for the same time, collapses the card, and starts the title/subtitle
     * transition.
     */
    private void handleMoveUpDownKeys(int oldSelected, int newSelected, int duration) {
        ANIMATION_DURATION = duration;

        oldSelectedChannel = oldSelected;
        selectedChannel = newSelected;

        findAndSelectSchedule();
        animateScheduleShrinking();
        animateTextTransition();
    }

    /**
     * Timestamps for wrapping past the first or last channel: wrapDelayedTime is when a wrap may
     * run, and wrapExecutedTime is when one was last sent.
     */
    private long wrapDelayedTime;
    private long wrapExecutedTime;
    private static final long WRAP_DELAY_MILLIS = 700L;

    /**
     * True during the 500 ms after a wrap that was due and has been sent, which blocks vertical
     * keys while the long wrap scroll runs.
     */
    private boolean isDoingWrap() {
        long now = System.currentTimeMillis();
        return now >= wrapDelayedTime &&
                now < wrapDelayedTime + ANIMATION_DURATION_LONG &&
                wrapDelayedTime <= wrapExecutedTime;
    }

    /**
     * A fresh press wraps immediately. With a held key, once the last wrap is more than 700 ms
     * old, the next wrap is deferred by 700 ms and later repeats send it when due. For example,
     * press at t = 0 wraps at once; holding until t = 800 sets t = 1500, and the repeat at 1500 or
     * later wraps again.
     */
    private void scheduleWrap(boolean repeat) {
        long now = System.currentTimeMillis();

        if (!repeat) {
            wrapDelayedTime = now;
        }

        if (wrapDelayedTime < now - WRAP_DELAY_MILLIS) {
            wrapDelayedTime = now + WRAP_DELAY_MILLIS;
            return;
        }

        if (wrapDelayedTime <= now) {
            wrapExecutedTime = now;
            mHandler.sendEmptyMessage(GridHandler.MSG_WRAP_EPG);
        }
    }

    /**
     * Runs from the handler; at the first row it goes to the last and back, using the long
     * animation duration.
     */
    void doWrap() {
        if (selectedChannel == 0) {
            handleMoveUpDownKeys(0, channels.length - 1, ANIMATION_DURATION_LONG);
            selectSchedule(KeyEvent.KEYCODE_DPAD_UP);
        } else if (selectedChannel == channels.length - 1) {
            handleMoveUpDownKeys(selectedChannel, 0, ANIMATION_DURATION_LONG);
            selectSchedule(KeyEvent.KEYCODE_DPAD_DOWN);
        }
    }

    /**
     * Restarting from 0 makes each vertical move replay the transition.
     */
    private void animateTextTransition() {
        mAnimateTextTransition.cancel();
        mAnimateTextTransition.start();
    }

    /**
     * Leaves the selection at -1; the next setChannelData with the same array turns it back to row
     * 0.
     */
    void resetSelectedChannel() {
        mScroller.abortAnimation();
        selectedChannel = -1;
        currentY = 0;
    }

    /**
     * Maps selectedTime to a program index on the selected row and scrolls to it. It picks the
     * last program if every program ended before that time. After a right move it picks the last
     * program starting at or before it; otherwise the first program ending after it. It returns
     * null when nothing matches.
     */
    private TvProgram findAndSelectSchedule() {
        if (mData == null)
            return null;

        ItvList<TvProgram> schedules = mData.getChannelWithIndex(selectedChannel);

        // For example, with a row ending at 23:00 and selectedTime 23:30, the last program is
        // selected.
        if (schedules.size() > 0
                && schedules.get(schedules.size() - 1).getEndDateTime() < selectedTime) {
            selectedSchedule = schedules.size() - 1;

            ItvLog.d(TAG, " ***** @@@ findAndSelectSchedule 11: %d", selectedSchedule);

            selectSchedule(KeyEvent.KEYCODE_HOME);

            return schedules.get(schedules.size() - 1);
        }

        // After a right move the program the time falls into is preferred, even if it has already
        // ended before selectedTime.
        if (lastKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            for (int i = schedules.size() - 1; i >= 0; i--) {
                if (schedules.get(i).getStartDateTime() <= selectedTime) {
                    selectedSchedule = i;

                    ItvLog.d(TAG, " ***** @@@ findAndSelectSchedule 22: %d", i);

                    selectSchedule(KeyEvent.KEYCODE_HOME);

                    return schedules.get(i);
                }
            }

            return null;
        }

        // The program running at selectedTime, or the next one if the time falls in a gap.
        for (int i = 0; i < schedules.size(); i++) {
            if (schedules.get(i).getEndDateTime() > selectedTime) {
                selectedSchedule = i;

                ItvLog.d(TAG, " ***** @@@ findAndSelectSchedule 33 index: %d, ends: %s", i, timeToString(schedules.get(i).getEndDateTime()));

                selectSchedule(KeyEvent.KEYCODE_HOME);

                return schedules.get(i);
            }
        }

        return null;
    }

    /**
     * Losing focus collapses the card and hides the hint. Any focus change clears the held-key
     * state and asks for data.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        ItvLog.d(TAG, " ***** onFocusChanged() %s", gainFocus);

        if (!gainFocus) {
            animateScheduleShrinking();
            setEpgNavigationHintVisible(false);
        }

        busy = false;
        requestEpgData();
    }

    /**
     * Captures scroll position and selection for restoreInstance. The time saved is the start of
     * the program found for selectedTime, or the first visible slot when there is none.
     */
    public Bundle saveInstance() {
        Bundle bundle = new Bundle();
        bundle.putFloat(currentXKey, currentX);
        bundle.putFloat(currentYKey, currentY);
        bundle.putInt(selectedChannelKey, selectedChannel);
        bundle.putInt(selectedScheduleKey, selectedSchedule);

        // Slot index is the first visible column relative to nowIndex, as computed by the last
        // fullRedraw.
        long timestamp = mBounds.timeslots[firstVisibleTimeslot + nowIndex].timestamp;
        // This call also re-selects and may start a scroll, since findAndSelectSchedule calls
        // selectSchedule.
        TvProgram schedule = findAndSelectSchedule();
        bundle.putLong(selectedTimeKey, schedule != null ? schedule.getStartDateTime() : timestamp);

        return bundle;
    }

    /**
     * Only stores the bundle; it is applied in onSizeChanged once sizes are known.
     */
    public void restoreInstance(Bundle bundle) {
        savedInstance = bundle;
    }

    /**
     * Selects the channel of the given program or channel and scrolls to it: at now for running
     * programs, at the start for others, or at the current selectedTime when asked not to override
     * it. Channels not in the list are ignored.
     */
    public void selectCurrentSchedule(CommonInfo info, boolean doNotOverrideSelectedTime) {
        TvChannel channel = null;
        long time = System.currentTimeMillis();

        if (info instanceof TvProgram) {
            TvProgram tvProgram = ((TvProgram) info);
            if (!tvProgram.isCurrentlyRunning()) {
                time = tvProgram.getStartDateTime();
            }
            channel = tvProgram.getChannel();
        } else if (info instanceof TvChannel) {
            channel = (TvChannel) info;
        }

        // The channel is still taken from info; only the time is kept.
        if (doNotOverrideSelectedTime) time = selectedTime;

        int channelIndex = -1;

        if (channel != null) {
            channelIndex = EpgDataManager.findChannel(channel, channels);
        }

        if (channelIndex != -1) {
            selectedChannel = channelIndex;
            selectedTime = time;

            findAndSelectSchedule();
            selectSchedule(KeyEvent.KEYCODE_HOME);
        }
    }

    /**
     * Follows external changes only while the user is still on the first row.
     */
    public void selectCurrentScheduleIfNotScrolled(CommonInfo info, boolean doNotOverrideSelectedTime) {
        if (selectedChannel == 0) {
            selectCurrentSchedule(info, doNotOverrideSelectedTime);
        }
    }

    /**
     * With TalkBack, the accessibility helper sees the key first; if it handled the key and a
     * virtual view holds keyboard focus, the normal key path is skipped.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        boolean talkbackHandledEvent = false;

        if (talkbackIsActive) {
            handled = accessHelper.dispatchKeyEvent(event);
            if (handled && accessHelper.getKeyboardFocusedVirtualViewId() != ExploreByTouchHelper.INVALID_ID) {
                talkbackHandledEvent = true;
            }
        }

        handled = (!talkbackHandledEvent && super.dispatchKeyEvent(event)) || talkbackHandledEvent;

        return handled;
    }

    /**
     * Restores the offsets directly, without animation, and re-resolves the selected program for
     * the saved time.
     */
    private void doRestoreInstance(Bundle bundle) {
        if (bundle != null) {
            currentX = bundle.getFloat(currentXKey);
            currentY = bundle.getFloat(currentYKey);
            selectedChannel = bundle.getInt(selectedChannelKey);
            selectedSchedule = bundle.getInt(selectedScheduleKey);
            selectedTime = bundle.getLong(selectedTimeKey, System.currentTimeMillis());

            findAndSelectSchedule();
        }
    }

    /**
     * Registered on attach and unregistered on detach; the handler redraws immediately.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraw the EPG when parental control gets locked
            if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                // A missing extra counts as locked.
                if (intent.getBooleanExtra("PARENTAL_LOCKED", true)) {
                    mHandler.postRedraw();
                }
            }
        }
    };

    /**
     * Not exported, so only broadcasts from this app reach the receiver.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE");
        ContextCompat.registerReceiver(getContext(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        getContext().unregisterReceiver(mReceiver);
    }

    private Typeface typeFaceBold;
    private Typeface typeFaceNormal;
    private int epgTimeSlotSeparatorColor;
    private float epgExpandedScheduleTitleTextSize;
    private float epgExpandedScheduleTextSize;
    private float catchUpIconMargins;
    private float mFadingEdgeLength;

    /**
     * Called by the host on resume: clears the navigation flag and re-reads the TalkBack setting,
     * which may have changed while paused.
     */
    public void onParentResumed() {
        userNavigatedInEPGAfterResume = false;
        updateTalkBackState();
    }

    /**
     * TalkBack keeps the card permanently open and draws a thicker outline in its own color;
     * otherwise the card starts closed.
     */
    private void updateTalkBackState() {
        talkbackIsActive = ((AndroidTvApp) getContext().getApplicationContext()).isTalkbackEnabled();
        if (talkbackIsActive) {
            selectionBorderPaint.setStrokeWidth(mEpgGridBorderWidth * 2);
            selectionBorderPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.epg_selected_schedule_border_color_talkback, null));
            mShouldDrawExpandedSchedule = true;
            currentExpansionHeight = channelExpandedHeight;
        } else {
            selectionBorderPaint.setStrokeWidth(mHalfGridWidth);
            selectionBorderPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.epg_selected_schedule_border_color, null));
            mShouldDrawExpandedSchedule = false;
            currentExpansionHeight = 0;
        }
    }

    public boolean isUserNavigatedInEPGAfterResume() {
        return userNavigatedInEPGAfterResume;
    }

    /**
     * Returns the original key of a custom event only for rewind and fast-forward; every other
     * event uses its own key code.
     */
    private int resetRWFF(KeyEvent event) {
        int keyCode;
        KeyEvent tvApiKeyEvent = event;
        if (tvApiKeyEvent instanceof CustomKeyEvent) {
            keyCode = ((CustomKeyEvent) tvApiKeyEvent).getOriginalEventKey();
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                return keyCode;
            }
        }

        KeyEvent androidEvent = event;

        return androidEvent.getKeyCode();
    }

    private String timeToString(long time) {
        return timeFormat.format(new Date(time));
    }

    private final FrequencyMeter onDrawCounter = new FrequencyMeter(5000, 10);
    private final Stopwatch drawTimer = new Stopwatch("EpgView.fullRedraw()");

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Precomputes the slot array from the EPG start and the day boundaries of yesterday, today and
     * tomorrow, which TimeSlot uses to choose relative date labels.
     */
    private static class EpgBounds {
        private static final long dayLength = TimeUnit.DAYS.toMillis(1);

        private TimeSlot[] timeslots;
        private long todayEnds;
        private long yesterdayStarts;
        private long todayStarts;
        private long tomorrowEnds;

        private EpgBounds(int slots, long epgTime, EpgView grid) {
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            // Setting hour 24 on a lenient calendar rolls over to midnight at the start of the
            // next day, so this is the end of today.
            calendar.set(Calendar.HOUR_OF_DAY, 24);

            todayEnds = calendar.getTimeInMillis();
            tomorrowEnds = todayEnds + dayLength;
            // The other boundaries are derived in whole 24-hour steps from the end of today.
            todayStarts = todayEnds - dayLength;
            yesterdayStarts = todayStarts - dayLength;

            // Slots start at epgTime and advance 30 minutes each; the first slot of the array is
            // the EPG start.
            calendar.setTimeInMillis(epgTime);
            timeslots = new TimeSlot[slots];
            for (int i = 0; i < slots; i++) {
                timeslots[i] = new TimeSlot(calendar, this, grid, grid.talkbackIsActive);
                calendar.add(Calendar.MINUTE, MINUTES_PER_TIMESLOT);
            }
        }
    }

    /**
     * Holds what TalkBack announces for the selected item: a 4×4 px focus rectangle at the center
     * of the cell, a label (channel, time, date, title, season and episode or rating), and a
     * description followed by what select will do.
     */
    protected class NodeInfo {
        private final Rect rect = new Rect();
        private TvProgram program;
        private String label;
        private String description;

        /**
         * Clicks on the current node since the last reset; onClickEvent speaks the description on
         * the first one.
         */
        private int clickCount;

        NodeInfo() {
        }

        /**
         * Shrinks the bounds to a 4 px square at their center, so the node remains a small target
         * inside the cell.
         */
        void setRect(Rect rect) {
            this.rect.set(rect);
            this.rect.left = this.rect.centerX();
            this.rect.top = this.rect.centerY();
            this.rect.right = this.rect.left + 4;
            this.rect.bottom = this.rect.top + 4;
        }

        /**
         * Builds the label in the shared stringBuilder; a single-slot EpgBounds gives the same
         * time and relative date text as the grid header.
         */
        void set(TvProgram program, Rect bounds) {
            ItvLog.d(TAG, "set() (program: %s) (bounds: %s)", program, bounds);

            setRect(bounds);
            this.program = program;
            stringBuilder.setLength(0);

            if (program != null) {
                // Creating the one-slot bounds also recomputes the day boundaries, so the date
                // label is relative to the current day.
                EpgBounds bounds1 = new EpgBounds(1, program.getStartDateTime(), EpgView.this);
                TimeSlot slot = bounds1.timeslots[0];

                if (isCurrentlyRunning()) {
                    stringBuilder.append(watchLabel).append(" ");
                }

                stringBuilder.append(channelLabel).append(" ");
                stringBuilder.append(program.getChannel().getChannelNumber()).append(", ");
                stringBuilder.append(programLabel).append(" ");
                stringBuilder.append(slot.time).append(", ");
                stringBuilder.append(slot.date).append(". ");
                stringBuilder.append(infoProvider.getMainTitle(program));

                // Restricted programs announce their rating instead of episode details.
                if (program.isRestricted()) {
                    stringBuilder.append(". ").append(program.getRating());
                } else if (program instanceof Episodic) {
                    Episodic episodic = (Episodic) program;
                    if (episodic.getSeasonNumber() > 0) {
                        stringBuilder.append("\n ").append(seasonLabel).append(" ").append(episodic.getSeasonNumber());
                    }
                    if (!TextUtils.isEmpty(episodic.getEpisodeTitle())) {
                        stringBuilder.append(" ").append(episodic.getEpisodeTitle());
                    } else if (episodic.getEpisodeNumber() > 0) {
                        stringBuilder.append(". ").append(episodeLabel);
                        stringBuilder.append(" ").append(episodic.getEpisodeNumber());
                    }
                }
            }

            label = stringBuilder.toString();

            // Generate description for TalkBack
            stringBuilder.setLength(0);
            // Restricted programs get no description, so onClickEvent goes directly to the details
            // path.
            if (program != null && !program.isRestricted()) {
                stringBuilder.append(program.getDescription()).append("\n ");

                stringBuilder.append(getPressSelectLabel());
            }

            description = stringBuilder.toString();
        }

        /**
         * A node without a program, which is a channel, counts as running, so its click plays the
         * channel.
         */
        private boolean isCurrentlyRunning() {
            return program == null || program.isCurrentlyRunning() && program.isTechnicallyPlayable();
        }

        public boolean isRestricted() {
            return program != null && program.isRestricted();
        }

        /**
         * Tells the user whether select will play or show details, matching the action chosen in
         * onPopulateNodeForVirtualView.
         */
        private String getPressSelectLabel() {
            if (isRestricted()) {
                return "";
            }

            return isCurrentlyRunning() ? pressSelectToWatchLabel : pressSelectToDetailsLabel;
        }

        /**
         * Channel nodes announce watch, channel and number and have no description.
         */
        void set(TvChannel channel, Rect bounds) {
            setRect(bounds);
            program = null;
            stringBuilder.setLength(0);

            if (channel != null) {
                stringBuilder.append(watchLabel).append(" ");
                stringBuilder.append(channelLabel).append(" ");
                stringBuilder.append(channel.getChannelNumber());
            }

            label = stringBuilder.toString();

            stringBuilder.setLength(0);
            description = stringBuilder.toString();
        }

        @Override
        public String toString() {
            return "rect: " + rect + " label: " + label + " description: " + description;
        }
    }

    /**
     * Values from the last frame; see the fields for their meaning.
     */
    public long getLeftMostTimeSegmentMillis() {
        return leftMostTimeSegmentMillis;
    }

    public long getRightMostTimeSegmentMillis() {
        return rightMostTimeSegmentMillis;
    }

    /**
     * Replaces the top byte with the given alpha; for example, alpha 12 on an opaque white gives
     * 0x0CFFFFFF.
     */
    private int getColorWithAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
