/*
 * Holds one about-page category: a name and an ordered map from row label to value. Instances come
 * only from the nested Builder, which skips rows with a null or empty value and keeps the rest in
 * the order they were added.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class AboutPageCategoryItem {

    private String categoryName;

    private Map<String, String> items; // { categoryItemLabel, categoryItemValue }


    /**
     * Private, so instances can only be made through Builder.
     */
    private AboutPageCategoryItem() {
    }

    public String getCategoryName() {
        return categoryName;
    }

    public Map<String, String> getItems() {
        return items;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setItems(Map<String, String> items) {
        this.items = items;
    }

    public static class Builder {
        private Context context;
        private String categoryName;
        /**
         * LinkedHashMap keeps rows in the order they are added. Adding the same label again
         * replaces its value but keeps its first position.
         */
        private Map<String, String> items = new LinkedHashMap<>();

        public Builder addItem(int label, String value) {
            if(value != null && !value.isEmpty()) {
                // Resolving the label needs a context, so setContext must come before any addItem
                // that takes a resource id.
                String labelStr = this.context.getResources().getString(label);
                items.put(labelStr, value);
            }
            return this;
        }

        public Builder addItem(String label, String value) {
            if(value != null && !value.isEmpty()) {
                items.put(label, value);
            }
            return this;
        }

        public Builder setCategoryName(String categoryName) {
            this.categoryName = categoryName;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AboutPageCategoryItem build() {
            AboutPageCategoryItem item = new AboutPageCategoryItem();
            item.setCategoryName(getCategoryName());
            // The built item shares this map rather than a copy, so later addItem calls on the
            // same builder also change the built item.
            item.setItems(this.items);
            return item;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public Map<String, String> getItems() {
            return items;
        }
    }
}
