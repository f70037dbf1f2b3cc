package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.R;

/**
 * One choice of a recording or track menu. Its id is the string resource of its title, or a
 * negative id whose title a screen sets itself or names by another string resource (titleId).
 */
public class ChoiceDefinition {
    public static final ChoiceDefinition CANCEL = new ChoiceDefinition(R.string.generic_btn_cancel);

    private final int choiceId;
    private int titleId;
    private String title;
    private String subtitle;
    private String leftIcon;

    public ChoiceDefinition(int choiceId) {
        this.choiceId = choiceId;
        this.titleId = choiceId;
    }

    public ChoiceDefinition titleId(int titleId) {
        this.titleId = titleId;
        return this;
    }

    public ChoiceDefinition title(String title) {
        this.title = title;
        return this;
    }

    public ChoiceDefinition subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    /** An icon-font glyph shown before the title (a check mark on the selected option), or null. */
    public ChoiceDefinition leftIcon(String leftIcon) {
        this.leftIcon = leftIcon;
        return this;
    }

    public int getChoiceId() {
        return choiceId;
    }

    public int getTitleId() {
        return titleId;
    }

    /** The title that was set, else the text of the title id; empty for an id with no text. */
    public String getTitle(Context context) {
        if (title != null) {
            return title;
        }
        return titleId > 0 ? context.getString(titleId) : "";
    }

    /** The choice as the button or menu header that stands for it alone: the same choice. */
    public ChoiceDefinition asHeader() {
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLeftIcon() {
        return leftIcon;
    }
}
