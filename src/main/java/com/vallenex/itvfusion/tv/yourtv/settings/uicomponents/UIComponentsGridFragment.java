/*
 * Shows the catalogue of UI component demos as a vertical grid and opens the chosen demo when it
 * is clicked. onCreate sets up the grid presenter, onCreateView supplies the frame layout, and
 * onViewCreated adds the title, spacing, click listener and adapter. Each grid item is a string
 * resource id from UIUtils.getComponents(). UIComponentsPresenter shows that string as the card
 * title, and the click listener switches on the same id to pick which demo fragment to wrap in a
 * CustomGuidedStepFragment.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.uicomponents;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.VerticalGridPresenter;

import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.GridFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomVerticalGridPresenter;

public class UIComponentsGridFragment extends GridFragment {

    public static final String TAG = "UIComponentsGridFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Column count and item scale both come from StripeStyle for the vertical, medium stripe,
        // so the grid and its card scale stay in step. The presenter is set here, before the view
        // callbacks run.
        int numberOfColumns = StripeStyle.getNumColumns(StripeStyle.VERTICAL, StripeStyle.MEDIUM);

        VerticalGridPresenter presenter = new CustomVerticalGridPresenter(false, StripeStyle.getItemScale(numberOfColumns));
        presenter.setNumberOfColumns(numberOfColumns);
        presenter.setShadowEnabled(false);
        setGridPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.grid_fragment, container, false);
        frameLayout.setBackgroundColor(getResources().getColor(R.color.common_background));
        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // getView() is the FrameLayout returned by onCreateView, so the cast to ViewGroup holds.
        // The title view is installed into it before showTitle and setTitle use getTitleView().
        installTitleView(LayoutInflater.from(getActivity()), (ViewGroup) getView(), savedInstanceState);
        ((BadgeTitleView) getTitleView()).showTitle(true);
        setTitle(getResources().getString(R.string.ui_components));
        // StripeStyle gives the spacing in dp, and applyDimension turns it into pixels for this
        // display: 16 dp at density 2.0 gives 32.0, and the int cast drops any fraction. The same
        // value is used for both axes.
        int itemSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, StripeStyle.getHorizontalSpacing(StripeStyle.MEDIUM), getResources().getDisplayMetrics());
        getGridView().setHorizontalSpacing(itemSpacing);
        getGridView().setVerticalSpacing(itemSpacing);
        getGridView().setSupportsPredictiveItemAnimations(false);
        getGridView().setExtraLayoutSpace(getResources().getDimensionPixelSize(R.dimen.default_image_card_height));

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {

            BrandedSupportFragment mainFragment = null;
            // Only the buttons case replaces this tag, so the chips, progress and tags demos are
            // registered under this fragment's TAG.
            String tag = TAG;

            // Items are boxed Integer resource ids, so the cast unboxes them. An id that matches
            // none of the cases leaves mainFragment null, and the click does nothing.
            switch ((int)item) {

                case R.string.ui_components_buttons:

                    mainFragment = UIButtons.Companion.newInstance();
                    tag = "UIButtons";

                    break;
                case R.string.ui_components_chip:

                    mainFragment = new UIChips();

                    break;
                case R.string.ui_components_progress_indicators:

                    mainFragment = new UIProgressIndicators();

                    break;
                case R.string.ui_components_tags:

                    mainFragment = new UITags();

                    break;
            }

            if (mainFragment != null) {
                CustomGuidedStepFragment customGuidedStepFragment = new CustomGuidedStepFragment();
                customGuidedStepFragment.setCustomMainFragmentInst(mainFragment, tag);
                GuidedStepSupportFragment.add(getActivity().getSupportFragmentManager(), customGuidedStepFragment);
            }
        });

        // Set an adapter with UIComponentsPresenter
        CustomObjectAdapter customObjectAdapter = new CustomObjectAdapter(new UIComponentsPresenter(getContext()));
        customObjectAdapter.setHasStableIds(false);
        customObjectAdapter.replaceAll(UIUtils.getComponents());
        setAdapter(customObjectAdapter);

        // Set to first item.
        getGridView().requestFocus();
    }

}
