/*
 * Inflates its icon and label children into itself in the constructor and styles itself as a
 * focusable, clickable button; setText and getText act only on the label, setIcoFont only on the
 * icon.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.R;

/** The app's button: a label with, optionally, an icon-font glyph before it. */
public class MinervaButton extends LinearLayout {
    private static final String ICO_FONT = "fonts/icofont.ttf";
    private final TextView icon;
    private final TextView label;

    public MinervaButton(Context context) {
        this(context, null);
    }

    public MinervaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(true);
        setClickable(true);
        setBackgroundResource(R.drawable.minerva_button_bg);
        int padding = getResources().getDimensionPixelSize(R.dimen.spacing5);
        // Horizontal padding is twice the vertical: with spacing5 at 10 px the insets are 20, 10,
        // 20, 10.
        setPadding(padding * 2, padding, padding * 2, padding);
        // Attaching to this view puts the layout's children inside the button, so the findViewById
        // lookups below must follow it.
        LayoutInflater.from(context).inflate(R.layout.minerva_button, this, true);
        icon = findViewById(R.id.minerva_button_icon);
        label = findViewById(R.id.minerva_button_text);
        // The icon font is read from the app assets each time a button is built.
        icon.setTypeface(Typeface.createFromAsset(context.getAssets(), ICO_FONT));
    }

    public CharSequence getText() {
        return label.getText();
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    /** The glyph (a character of the icon font) shown before the label; null or empty hides it. */
    public void setIcoFont(String glyph) {
        icon.setText(glyph);
        icon.setVisibility(TextUtils.isEmpty(glyph) ? View.GONE : View.VISIBLE);
    }
}
