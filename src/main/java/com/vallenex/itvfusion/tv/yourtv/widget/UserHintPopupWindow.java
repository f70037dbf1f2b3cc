package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.R;

/** A hint shown at the bottom of the screen over the views, never taking the focus. */
public class UserHintPopupWindow extends PopupWindow {

    public UserHintPopupWindow(Context context, String text) {
        super(LayoutInflater.from(context).inflate(R.layout.user_hint_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        ((TextView) getContentView().findViewById(R.id.user_hint_text)).setText(text);
        setTouchable(false);
    }

    /** Shows the hint at the bottom centre of the parent's window, once. */
    public void showAtLocation(View parent) {
        if (!isShowing() && parent.getWindowToken() != null) {
            showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                    parent.getResources().getDimensionPixelSize(R.dimen.spacing14));
        }
    }
}
