package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.Collections;
import java.util.List;

/** An ArrayObjectAdapter whose whole list is replaced in one call. */
public class CustomObjectAdapter extends ArrayObjectAdapter {

    public CustomObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public CustomObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    /** The list takes the items' places: changed positions are replaced, the rest added or removed. */
    public void replaceAll(List<?> items) {
        replaceAll(items, false);
    }

    /** With clear, the old items are all removed first and the new ones added as a fresh list. */
    public void replaceAll(List<?> items, boolean clear) {
        List<?> list = items != null ? items : Collections.emptyList();
        if (clear) {
            clear();
            addAll(0, list);
            return;
        }
        int common = Math.min(size(), list.size());
        for (int i = 0; i < common; i++) {
            if (get(i) != list.get(i)) {
                replace(i, list.get(i));
            }
        }
        if (list.size() > common) {
            addAll(common, list.subList(common, list.size()));
        } else if (size() > common) {
            removeItems(common, size() - common);
        }
    }
}
