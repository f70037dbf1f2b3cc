/*
 * Leanback card that renders one AboutPageCategoryItem. The inflated layout supplies the category
 * title, and buildCategoryLayout adds one label TextView and one value TextView per map entry to a
 * ConstraintLayout. Each pair is chained below the one before it. Every pair gets generated ids,
 * and its constraints are applied right after it is added, because the next pair anchors to those
 * ids.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.BaseCardView;

import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.Map;

public class CategoryCardView extends BaseCardView {
    private final ConstraintLayout mainLayout;
    private final TextView categoryNameTV;
    private final Context context;

    public CategoryCardView(Context context, int layoutWidth) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.about_page_category_cell, this);
        // Lets the card take focus.
        this.setFocusable(true);
        setFocusableInTouchMode(true);

        categoryNameTV = findViewById(R.id.about_category_name);
        mainLayout = findViewById(R.id.container_fields);
        // Fixes the field container to the width passed by the caller; its height follows the
        // rows.
        mainLayout.setLayoutParams(new BaseCardView.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setCategoryName(String name) {
        if(categoryNameTV != null) {
            categoryNameTV.setText(name);
        }
    }

    public void buildCategoryLayout(AboutPageCategoryItem categoryItem) {
        Typeface customFont = ResourcesCompat.getFont(context, R.font.roboto_regular);
        this.setCategoryName(categoryItem.getCategoryName());
        Map<String, String> items = categoryItem.getItems();

        int categoryLabelMarginTop = getResources().getDimensionPixelSize(R.dimen.about_page_property_margin_top);
        int categoryLabelMarginBottom = getResources().getDimensionPixelSize(R.dimen.about_page_category_margin_bottom);
        int categoryValueMarginTop = getResources().getDimensionPixelSize(R.dimen.about_page_value_margin_top);

        // Ids start at 1001 and 1002 and advance by 2 per entry. The first label gets 1003 and its
        // value 1004, the second pair gets 1005 and 1006, so labels are odd, values are even and
        // no id repeats within the card.
        int categoryLabelId = 1001;
        int categoryValueId = categoryLabelId + 1;
        boolean first = true;
        float textSize = getResources().getDimension(R.dimen.about_page_category_field_text_size);

        for (Map.Entry<String, String> entry: items.entrySet()) {
            TextView categoryLabel = new TextView(context);
            categoryLabelId = categoryLabelId + 2;
            categoryLabel.setId(categoryLabelId);

            // A width of 0 means MATCH_CONSTRAINT in ConstraintLayout, so the text width comes
            // from the constraints set below.
            ConstraintLayout.LayoutParams categoryLabelParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            categoryLabel.setText(entry.getKey());
            categoryLabel.setLayoutParams(categoryLabelParams);
            categoryLabel.setTextColor(getResources().getColor(R.color.gray_40));
            categoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            categoryLabel.setGravity(Gravity.START);
            categoryLabel.setTypeface(customFont);
            mainLayout.addView(categoryLabel);

            TextView categoryValue = new TextView(context);
            categoryValue.setId(categoryValueId + 2);
            ConstraintLayout.LayoutParams categoryValueParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

            categoryValue.setText(entry.getValue());
            categoryValue.setLayoutParams(categoryValueParams);
            categoryValue.setTextColor(getResources().getColor(R.color.gray_10));
            categoryValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            categoryValue.setGravity(Gravity.START);
            categoryValue.setTypeface(customFont);
            mainLayout.addView(categoryValue);

            // The clone is taken after both views have ids and are added, so the set knows them
            // and connect can refer to them.
            ConstraintSet set = new ConstraintSet();
            set.clone(mainLayout);

            set.connect(categoryLabel.getId(), ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START, 0);

            // The first label sits under the category title with the bottom margin. Later labels
            // sit under the previous value, whose id categoryValueId still holds at this point.
            if(first) {
                set.connect(categoryLabel.getId(), ConstraintSet.TOP,
                        categoryNameTV.getId(), ConstraintSet.BOTTOM, categoryLabelMarginBottom);
                first = false;
            } else {
                // below the previous entry's value
                set.connect(categoryLabel.getId(), ConstraintSet.TOP,
                        categoryValueId, ConstraintSet.BOTTOM, categoryLabelMarginTop);
            }

            set.connect(categoryValue.getId(), ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            set.connect(categoryValue.getId(), ConstraintSet.TOP,
                    categoryLabel.getId(), ConstraintSet.BOTTOM, categoryValueMarginTop);

            // Writing the constraints back on each pass means the next clone starts from the rows
            // already placed.
            set.applyTo(mainLayout);

            // Carries this pair's ids into the next pass, where categoryValueId becomes the anchor
            // for the next label.
            categoryLabelId = categoryLabel.getId();
            categoryValueId = categoryValue.getId();
        }
    }
}
