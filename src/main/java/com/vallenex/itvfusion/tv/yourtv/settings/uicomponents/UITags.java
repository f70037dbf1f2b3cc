/*
 * Builds a static showcase of metadata tags. It inflates the tags layout, installs a branded title
 * into its title container, and styles five TextViews through TagComponentBuilder. The series and
 * live tags take only the view, and the parental rating gets a fixed rating string. The CC and HD
 * tags share one builder method and differ only in the label read from string resources.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.uicomponents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.app.BrandedSupportFragment;

import com.vallenex.android.utils.TagComponentBuilder;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class UITags extends BrandedSupportFragment {

    public static final String TAG = "UIComponentsGridFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.ui_components_tags, container, false);

        // The title view must be installed before getTitleView() is cast and shown, and the cast
        // assumes the installed title is a BadgeTitleView.
        installTitleView(inflater, v.findViewById(R.id.title), savedInstanceState);
        ((BadgeTitleView) getTitleView()).showTitle(true);
        setTitle(getString(R.string.ui_components_tags));

        TextView series = v.findViewById(R.id.tag_1);
        TagComponentBuilder.buildTagSeries(series);

        TextView parentalRating = v.findViewById(R.id.tag_2);
        TagComponentBuilder.buildTagParentalRating(parentalRating, "PG-13");

        TextView cc = v.findViewById(R.id.tag_3);
        TagComponentBuilder.buildTagHDCC4K(cc, getResources().getString(R.string.cc));

        TextView hd = v.findViewById(R.id.tag_4);
        TagComponentBuilder.buildTagHDCC4K(hd, getResources().getString(R.string.meta_lbl_hd));

        TextView liveTag = v.findViewById(R.id.tag_5);
        TagComponentBuilder.buildTagLive(liveTag);

        return v;

    }

}
