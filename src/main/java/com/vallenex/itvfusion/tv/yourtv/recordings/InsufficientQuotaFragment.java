/*
 * Shows the user's recording quota when space is short and lets them either go ahead with the
 * recording or cancel. The static showQuotaFragment methods present one instance under TAG. They
 * pass the item and record parameters through the argument bundle and the two listeners through
 * fields. onResume fetches the ManagerHolder, keeps it, then fetches the quota and binds it into a
 * QuotaView whose buttons call back into this fragment. Continue relies on that fetch having
 * stored managersHolder; it closes the fragment, tells the request listener, starts the recording,
 * and tells the response listener once the recording call settles.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.app.Activity;
import android.os.Bundle;
import android.view.FocusFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

public class InsufficientQuotaFragment extends BrandedSupportFragment implements Promise.Hopeful, QuotaView.QuotaViewListener {

    public static final String TAG = "InsufficientQuotaFragment";

    public static final String ARG_RECORDABLE = "recordable_asset";
    public static final String ARG_RECORD_PARAMS = "record_params";

    /**
     * Keeps every promise passed to hope(), so onDestroyView can drop them all at once and no
     * callback reaches a view that is gone.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    /**
     * Told of the user's choice at once. Neither listener is in the argument bundle, so a fragment
     * recreated by the framework has both as null.
     */
    private QuotaView.QuotaViewListener requestQuotaListener;
    /**
     * Told of cancel at once, but of continue only after the record request succeeds or fails.
     */
    private QuotaView.QuotaViewListener responseQuotaListener;

    private QuotaView quotaView;
    private ManagerHolder managersHolder;

    /**
     * The item and parameters go into the arguments as parcelables so onInsufficientQuotaContinue
     * can read them back later.
     */
    public static InsufficientQuotaFragment newInstance(
            final CommonInfo commonInfo,
            final RecordingsDataManager_v3.RecordParameters params,
            final QuotaView.QuotaViewListener requestQuotaListener,
            final QuotaView.QuotaViewListener responseQuotaListener
    ) {
        InsufficientQuotaFragment fragment = new InsufficientQuotaFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RECORDABLE, commonInfo);
        args.putParcelable(ARG_RECORD_PARAMS, params);
        fragment.setArguments(args);
        fragment.requestQuotaListener = requestQuotaListener;
        fragment.responseQuotaListener = responseQuotaListener;
        return fragment;
    }

    /**
     * Overload without a request listener. Both overloads do nothing when a fragment tagged TAG is
     * already present, so repeated calls never stack a second copy.
     */
    public static void showQuotaFragment(SingleActivity activity, QuotaView.QuotaViewListener responseQuotaListener, final CommonInfo commonInfo, final RecordingsDataManager_v3.RecordParameters params) {
        if (activity.getSupportFragmentManager().findFragmentByTag(InsufficientQuotaFragment.TAG) == null) {
            activity.presentFragment(InsufficientQuotaFragment.newInstance(commonInfo, params, null, responseQuotaListener), InsufficientQuotaFragment.TAG);
        }
    }

    public static void showQuotaFragment(SingleActivity activity, QuotaView.QuotaViewListener requestQuotaListener, QuotaView.QuotaViewListener responseQuotaListener, final CommonInfo commonInfo, final RecordingsDataManager_v3.RecordParameters params) {
        if (activity.getSupportFragmentManager().findFragmentByTag(InsufficientQuotaFragment.TAG) == null) {
            activity.presentFragment(InsufficientQuotaFragment.newInstance(commonInfo, params, requestQuotaListener, responseQuotaListener), InsufficientQuotaFragment.TAG);
        }
    }

    /**
     * Closes by sending a back press to the host; skipped when the fragment is already detached.
     */
    public void hideQuotaFragment() {
       if (getActivity() != null)
        getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BrowseFrameLayout rootView = (BrowseFrameLayout) inflater.inflate(R.layout.insufficient_quota_fragment, container, false);
        quotaView = new QuotaView(rootView.findViewById(R.id.insufficient_quota_fragment_progress), true, true, this);
        // Keeps D-pad focus inside rootView: when FocusFinder finds nothing in that direction,
        // focus stays on the current view instead of leaving the fragment.
        rootView.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                View result = FocusFinder.getInstance().findNextFocus(rootView, focused, direction);
                if (result != null) {
                    return result;
                }
                return focused;
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: first the ManagerHolder, then the quota from its recordings
        // manager, chained so the second call has the holder it needs.
        hope(ItvSession.getInstance()
                        .home().alsoPromise(new Functions.F1<Promise<Pair<Long, Long>>, ManagerHolder>() {
                    @Override
                    public Promise<Pair<Long, Long>> apply(ManagerHolder arg) {
                        // Stored for onInsufficientQuotaContinue, which records through it.
                        managersHolder = arg;
                        return managersHolder.recordings_v3.promiseGetQuota();
                    }
                }))
                .subscribe(new Promise.UICallback<Pair<Long, Long>>(this) {
                    @Override
                    protected void onArrival(Pair<Long, Long> quotaPair) {
                        // allowFocus is false, but this layout has the continue button, so
                        // QuotaView places focus itself. The view becomes visible only after the
                        // quota arrives; on error it stays as it was.
                        quotaView.onBind(quotaPair, managersHolder.recordings_v3.getQuotaParent(), false);
                        quotaView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onError(Exception err) {
                    }
                });
    }

    /**
     * True only when the start is strictly later than now, e.g. a start 1000 ms ahead gives true,
     * a start equal to now gives false.
     */
    private boolean isFuture(TvProgram program) {
        final long then = program.getStartDateTime();
        final long now = System.currentTimeMillis();
        return now < then;
    }

    @Override
    public void onInsufficientQuotaContinue() {

        final CommonInfo commonInfo = getArguments().getParcelable(ARG_RECORDABLE);
        final RecordingsDataManager_v3.RecordParameters params = getArguments().getParcelable(ARG_RECORD_PARAMS);

        // Checked before the fragment is closed, so missing parameters fail without side effects.
        if (params == null) {
            throw new IllegalArgumentException("Recording parameters can't be null.");
        }

        // Taken before hideQuotaFragment, because the callbacks may run after the fragment has
        // left and getActivity would then return null.
        final Activity activity = getActivity();

        hideQuotaFragment();

        if (requestQuotaListener != null)
            requestQuotaListener.onInsufficientQuotaContinue();

        managersHolder.recordings_v3.promiseRecord(commonInfo, params, true).subscribe(new Promise.UICallback<String>(activity) {
            @Override
            protected void onArrival(String recordingId) {
                // A TvProgram that starts in the future gets the scheduled hint; one already
                // running, or any other kind of item, gets the started hint.
                int res = (commonInfo instanceof TvProgram)
                        ? (isFuture((TvProgram) commonInfo)
                            ? R.string.rec_msg_nt_single_scheduled_hint
                            : R.string.rec_msg_nt_single_started_hint
                        )
                        : R.string.rec_msg_nt_single_started_hint;

                Toast.makeText(activity, res, Toast.LENGTH_LONG).show();

                if (responseQuotaListener != null)
                    responseQuotaListener.onInsufficientQuotaContinue();
            }

            @Override
            protected void onError(Exception err) {
                // On failure the response listener still gets continue, so the caller learns the
                // flow has ended either way.
                Toast.makeText(activity, ErrorStringHelper.getString(activity, R.string.rec_msg_er_create_recording), Toast.LENGTH_LONG).show();
                if (responseQuotaListener != null)
                    responseQuotaListener.onInsufficientQuotaContinue();
            }
        });
    }

    @Override
    public void onInsufficientQuotaCancel() {
        // Closes first, then notifies both listeners; unlike continue, nothing here waits on a
        // request.
        hideQuotaFragment();
        if (requestQuotaListener != null)
            requestQuotaListener.onInsufficientQuotaCancel();
        if (responseQuotaListener != null)
            responseQuotaListener.onInsufficientQuotaCancel();
    }

    @Override
    public void onDestroyView() {
        // Drops held promises before the view is torn down.
        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }
}
