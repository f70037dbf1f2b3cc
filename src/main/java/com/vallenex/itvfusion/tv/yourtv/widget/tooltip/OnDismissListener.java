package com.vallenex.itvfusion.tv.yourtv.widget.tooltip;

/** Told when a tooltip closes, by any means. */
public interface OnDismissListener {
    void onDismiss();
}
