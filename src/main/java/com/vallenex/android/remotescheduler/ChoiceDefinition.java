package com.vallenex.android.remotescheduler;

import android.content.Context;

/**
 * One choice of a recording or track menu. Its id is the string resource of its title, or a
 * negative id that a screen gives to a choice whose title it sets itself.
 */
public class ChoiceDefinition {
    public static final ChoiceDefinition CANCEL = new ChoiceDefinition(android.R.string.cancel);

    private final int choiceId;
    private String title;
    private String subtitle;
    private String leftIcon;

    public ChoiceDefinition(int choiceId) {
        this.choiceId = choiceId;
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
        return choiceId;
    }

    /** The title that was set, else the text of the choice's id; empty for an id with no text. */
    public String getTitle(Context context) {
        if (title != null) {
            return title;
        }
        return choiceId > 0 ? context.getString(choiceId) : "";
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLeftIcon() {
        return leftIcon;
    }
}
