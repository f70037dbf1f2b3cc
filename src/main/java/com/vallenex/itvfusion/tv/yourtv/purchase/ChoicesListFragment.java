/*
 * newInstance stores the provider and the listener. onCreateView asks the provider for the
 * choices, passing no parent choices, and builds one button per choice through addChoiceButton.
 * addChoiceButton is static and public, so any view group can get a styled choice button from it.
 * The title comes from ChainedNavigationFragment and is rendered as HTML. onResume moves focus
 * into the buttons once the screen is resumed.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A choice screen: the title (a message or question) above one button per choice that the
 * provider gives; the choice clicked is handed to the confirmation listener.
 */
public class ChoicesListFragment extends ChainedNavigationFragment {

    /** The choices of a yes/no question. */
    public static final ArrayList<ChoiceDefinition> CHOICES_MESSAGE_YES_NO = new ArrayList<>(Arrays.asList(
            new ChoiceDefinition(R.string.generic_btn_yes), new ChoiceDefinition(R.string.generic_btn_no)));

    /**
     * Gets the parent step's choices and returns this step's. This screen always passes null.
     */
    public interface ChoicesProvider {
        ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> parentChoices);
    }

    private ManagerHolder managers;
    private ChoicesProvider choicesProvider;
    private OnChoiceConfirmationListener confirmationListener;

    public static ChoicesListFragment newInstance(ManagerHolder managers, ChoicesProvider choicesProvider,
                                                  OnChoiceConfirmationListener confirmationListener) {
        ChoicesListFragment fragment = new ChoicesListFragment();
        fragment.managers = managers;
        fragment.choicesProvider = choicesProvider;
        fragment.confirmationListener = confirmationListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choices_list, container, false);
        ViewGroup choicesContainer = root.findViewById(R.id.choices_container);
        TextView title = root.findViewById(R.id.choices_title);
        // An empty title keeps the title view at its layout visibility.
        if (!TextUtils.isEmpty(getTitle())) {
            // Parsed as HTML, so the title may carry markup such as bold text or line breaks.
            title.setText(Html.fromHtml(getTitle()));
            title.setVisibility(View.VISIBLE);
        }
        // No provider or a null list leaves the container empty, with no buttons.
        ArrayList<ChoiceDefinition> choices = choicesProvider != null ? choicesProvider.provideChoices(null) : null;
        if (choices != null) {
            for (ChoiceDefinition choice : choices) {
                Button button = addChoiceButton(choicesContainer, choice.getTitle(getContext()), choice.getSubtitle(), choice.getLeftIcon());
                // Each listener captures its own choice. A click only ever reports onSuccess,
                // never onError.
                button.setOnClickListener(v -> {
                    // Without a listener a click does nothing.
                    if (confirmationListener != null) {
                        confirmationListener.onSuccess(choice);
                    }
                });
            }
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            // the first choice (the scroll view, not yet laid out, would keep the focus itself)
            view.findViewById(R.id.choices_container).requestFocus();
        }
    }

    /**
     * Adds a button of a choice: its title, the subtitle (such as the current value) under it, and
     * the icon-font glyph before it.
     */
    public static Button addChoiceButton(ViewGroup container, String title, String subtitle, String leftIcon) {
        // The button is built with the container's context, so it takes that context's theme and
        // resources.
        Context context = container.getContext();
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setBackgroundResource(R.drawable.minerva_button_bg);
        button.setTextColor(ContextCompat.getColorStateList(context, R.color.minerva_button_icon_text_selector));
        // The subtitle goes on a second line: "Language" with "English" gives "Language\nEnglish".
        button.setText(TextUtils.isEmpty(subtitle) ? title : title + "\n" + subtitle);
        if (leftIcon != null) {
            // The glyph is drawn as text by TextDrawable, so leftIcon is a character of the icon
            // font, not a resource.
            Drawable icon = new TextDrawable(context, leftIcon, R.color.white_text, R.color.common_background);
            int size = (int) button.getTextSize();
            // setCompoundDrawables draws with the bounds already set, so the icon is a square of
            // the text size: 24 px text gives 24 x 24.
            icon.setBounds(0, 0, size, size);
            button.setCompoundDrawables(icon, null, null, null);
        }
        // Each button fills the width and wraps its height, added after the ones before it in list
        // order.
        container.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }
}
