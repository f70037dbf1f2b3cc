package com.vallenex.itvfusion.tv.yourtv.purchase;

import androidx.fragment.app.Fragment;

/**
 * A step of a chain of choice screens in a guidance container: it shows a title above its
 * choices and knows the choice of the step before that led to it.
 */
public abstract class ChainedNavigationFragment extends Fragment {
    private String title;
    private int parentChoiceId = Integer.MIN_VALUE;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** The choice of the previous step that opened this one; Integer.MIN_VALUE when none. */
    public void setParentChoiceId(int parentChoiceId) {
        this.parentChoiceId = parentChoiceId;
    }

    public int getParentChoiceId() {
        return parentChoiceId;
    }
}
