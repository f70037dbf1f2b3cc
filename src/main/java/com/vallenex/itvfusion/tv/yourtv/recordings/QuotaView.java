/*
 * Wraps a quota layout: a text line, a progress bar and optional continue, cancel and
 * increase-quota buttons. onBind draws the given pair at once, then subscribes to the quota
 * parent's paging promise so each later arrival redraws it. onUnbindRowViewHolder ends that
 * subscription. Clicks go to onClick, which opens the increase-quota link or forwards continue and
 * cancel to the listener.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.remotescheduler.NdvrQuotaParent;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

public class QuotaView implements View.OnClickListener {

    public interface QuotaViewListener {
        void onInsufficientQuotaContinue();
        void onInsufficientQuotaCancel();
    }

    /**
     * One instance made in the constructor, so the same object can be passed to unsubscribe. It
     * reads the first item of each arrival as an NdvrQuotaParent; an empty list and errors leave
     * the view as it is.
     */
    private final Promise.UICallback<List<CommonInfo>> mQuotaCallback;

    private final TextView quotaProgressString;
    private final ProgressBar quotaProgressBar;

    private final QuotaViewListener quotaViewListener;

    private PagerPromise<List<CommonInfo>> mQuotaParentPromise;

    private View quotaContinueBtn;
    private View quotaIncreaseBtn;

    private String increaseQuotaUrl;

    private final View view;

    /**
     * Row form: no listener, and continue and cancel keep their layout visibility with no click
     * handler.
     */
    public QuotaView(View view) {
        this(view, false, false, null);
    }

    public QuotaView(View view, boolean showContinueButton, boolean showCancelButton, QuotaViewListener listener) {

        this.view = view;
        quotaViewListener = listener;

        quotaProgressString = view.findViewById(R.id.stripe_quota_view_progress_string_tv);
        quotaProgressBar = view.findViewById(R.id.stripe_quota_view_progress_pb);

        quotaIncreaseBtn = view.findViewById(R.id.quota_view_increase_quota_btn);

        // Looked up whatever the flag; when showCancelButton is true the layout must contain it or
        // setVisibility throws.
        final View cancelBtn = view.findViewById(R.id.quota_view_cancel_btn);

        // Focus is requested in the order cancel, continue, increase, so where several succeed the
        // later button holds focus.
        if (showCancelButton) {
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setOnClickListener(this);
            cancelBtn.requestFocus();
        }

        quotaContinueBtn = view.findViewById(R.id.quota_view_continue_btn);
        if (showContinueButton) {
            quotaContinueBtn.setVisibility(View.VISIBLE);
            quotaContinueBtn.setOnClickListener(this);
            quotaContinueBtn.requestFocus();
        }

        increaseQuotaUrl = view.getContext().getString(R.string.ndvr_increase_quota_linkout);
        // The increase button appears only when the link string is non-empty and the layout has
        // the button.
        if ((!TextUtils.isEmpty(increaseQuotaUrl) && quotaIncreaseBtn != null)) {
            quotaIncreaseBtn.setOnClickListener(this);
            quotaIncreaseBtn.setVisibility(View.VISIBLE);
            quotaIncreaseBtn.requestFocus();
        }

        // The view's context is cast to Activity, so the view must be inflated with an Activity
        // context.
        mQuotaCallback = new Promise.UICallback<List<CommonInfo>>((Activity) view.getContext()) {
            @Override
            protected void onArrival(List<CommonInfo> arg) {
                if(arg.size() > 0) {
                    updateQuota(((NdvrQuotaParent)arg.get(0)).getQuotaPair());
                }
            }

            @Override
            protected void onError(Exception err) {
            }
        };
    }

    public void onBind(Pair<Long, Long> quotaPair, NdvrQuotaParent quotaParent, boolean allowFocus) {
        updateQuota(quotaPair);
        mQuotaParentPromise = quotaParent.getPagingPromise();
        // Recurring subscription: the callback fires on each arrival until onUnbindRowViewHolder
        // unsubscribes it.
        mQuotaParentPromise.subscribeRecurring(mQuotaCallback);

        // With both buttons in the layout, focus goes to increase when visible, else continue, and
        // allowFocus is ignored. Otherwise allowFocus decides whether the root can take focus,
        // letting descendants take it first.
        if (quotaIncreaseBtn != null && quotaContinueBtn != null) {
            if (quotaIncreaseBtn.getVisibility() == View.VISIBLE) {
                quotaIncreaseBtn.requestFocus();
            }
            else {
                quotaContinueBtn.requestFocus();
            }
        } else if (allowFocus) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } else {
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }
    }

    public void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        if (mQuotaParentPromise != null) {
            mQuotaParentPromise.unsubscribe(mQuotaCallback);
            mQuotaParentPromise = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Checked before the listener, so the link opens even in the row form that has no
        // listener.
        if (v.getId() == R.id.quota_view_increase_quota_btn) {
            TvUtils.openUrl(view.getContext(), increaseQuotaUrl);
        } else if (quotaViewListener != null) {
            switch (v.getId()) {
                case R.id.quota_view_continue_btn:
                    quotaViewListener.onInsufficientQuotaContinue();
                    break;
                case R.id.quota_view_cancel_btn:
                    quotaViewListener.onInsufficientQuotaCancel();
                    break;
            }
        }
    }

    private void updateQuota(Pair<Long, Long> quota){
        quotaProgressString.setText(RecordingsDataManager_v3.getQuotaString(view.getContext(), R.string.ndvr_values, quota));
        // Both values are divided by 60 and rounded up, e.g. first 3600 gives max 60 and second 61
        // gives progress 2.
        int max = (int) Math.ceil(quota.first / 60d);
        int progress = (int) Math.ceil(quota.second / 60d);
        // Both zero becomes 1 of 1, so the bar shows full rather than a range of zero.
        if (max == 0 && progress == 0) {
            max = 1;
            progress = 1;
        }
        quotaProgressBar.setMax(max);
        quotaProgressBar.setProgress(progress);
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }
}
