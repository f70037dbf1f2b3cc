/*
 * A leanback guided-step fragment in replace style that uses CustomGuidedActionsStylist and adds a
 * large progress spinner at the bottom-start of the content area. A child fragment set with
 * setCustomMainFragmentInst before the view is created hides the actions pane and takes its
 * container. Promises passed to hope are held until onDestroyView drops them. Subclasses get
 * helpers to add check-set options, select the first checked option, choose a PIN input type by
 * device, show an error in the breadcrumb and clear PIN actions whose id is not 5 or 6.
 */
package com.vallenex.itvfusion.tv.yourtv.common;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

public class CustomGuidedStepFragment extends GuidedStepSupportFragment implements Promise.Hopeful{
    private static final String TAG = "CustomGuidedStepFragment";
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private Fragment    customMainFragmentInstWeak;
    private String      customFragmentTag;
    /**
     * Stays -1 until setTheme is called; onProvideTheme returns it.
     */
    private int mTheme = -1;

    /**
     * Controls the spinner that installProgressBar attaches in onCreateView.
     */
    protected ProgressBarManager progressBarManager = new ProgressBarManager();

    public CustomGuidedStepFragment() {
        setUiStyle(UI_STYLE_REPLACE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        installProgressBar(rootView);
        // The actions pane is hidden and the stored fragment is placed in custom_main_fragment.
        if (customMainFragmentInstWeak != null) {
            rootView.findViewById(R.id.action_fragment).setVisibility(View.GONE);
            setMainContainerFragment(customMainFragmentInstWeak);
        }

        return rootView;
    }

    private void installProgressBar(View rootView) {
        ViewGroup parent = rootView.findViewById(R.id.content_fragment);
        ProgressBar progressBar = new ProgressBar(rootView.getContext(), null, android.R.attr.progressBarStyleLarge);
        Resources res = rootView.getContext().getResources();
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(res.getColor(R.color.loading_spinner_color)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.BOTTOM;
        int safeZone = res.getDimensionPixelSize(R.dimen.safe_zone);
        // Start, end, left and right margins all get the safe-zone inset, so the spinner keeps it
        // in either layout direction.
        lp.bottomMargin = safeZone;
        lp.setMarginStart(safeZone);
        lp.setMarginEnd(safeZone);
        lp.leftMargin = safeZone;
        lp.rightMargin = safeZone;
        parent.addView(progressBar, lp);
        progressBarManager.setProgressBarView(progressBar);
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        // Held promises are tied to this fragment and released in onDestroyView.
        return hopes.hold(promise);
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new CustomGuidedActionsStylist();
    }

    protected void notifyActionsChanged() {
        // Passing the current list back makes the base fragment rebind every action row.
        setActions(getActions());
    }

    protected long handleAction(long actionId, GuidedAction action) {
        // Only PIN actions matching this device's input type are checked; unless the id is 5 or 6
        // the entered value is cleared, and the id is returned unchanged.
        if(action.isPINVariant(getInputType())) {
            if(!isActionSuccessful(actionId)) {
                action.clear();
            }
        }

        return actionId;
    }

    @Override
    public void onDestroyView() {
        // Dropped before the base teardown so held promises are released while the view is
        // destroyed.
        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public int onProvideTheme() {
        return mTheme;
    }

    public void setTheme(int theme) {
        this.mTheme = theme;
    }

    public void setCustomMainFragmentInst(Fragment customMainFragmentInst, String fragmentTag) {
        this.customMainFragmentInstWeak = customMainFragmentInst;
        this.customFragmentTag = fragmentTag;
    }

    private void setMainContainerFragment(Fragment fragment){
        FragmentManager childFragmentManager = getChildFragmentManager();
        // A null fragment leaves the container empty; the commit is asynchronous.
        if (childFragmentManager != null && fragment != null) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.custom_main_fragment, fragment, customFragmentTag)
                    .commit();
        }
    }

    protected void selectFirstCheckedAction(List<GuidedAction> actions) {
        // The first checked action wins; with none checked the selection stays as it was.
        for(int i = 0; i < actions.size(); i++) {
            if(actions.get(i).isChecked()) {
                setSelectedActionPosition(i);
                break;
            }
        }
    }

    protected void addOption(List<GuidedAction> actions, String id, String value, int checkSetId, String lSelectedId){
        // The numeric id is the string id's hashCode, so two strings with equal hashes collide;
        // the option is checked only when id equals lSelectedId, so a null selection checks
        // nothing.
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(id.hashCode())
                .title(value)
                .checkSetId(checkSetId)
                .checked(id.equals(lSelectedId))
                .editable(false)
                .multilineDescription(true)
                .build());
    }

    protected int getInputType() {
        // Fire TV devices get a text password type, others a numeric password type.
        return TvUtils.isFireTV(getActivity())
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    public void showError(@StringRes int errorMessageId) {
        // Errors are shown in the guidance breadcrumb view, replacing its text.
        getGuidanceStylist().getBreadcrumbView().setText(errorMessageId);
    }

    private static boolean isActionSuccessful(long actionId) {
        return actionId == 6L || actionId == 5L;
    }
}
