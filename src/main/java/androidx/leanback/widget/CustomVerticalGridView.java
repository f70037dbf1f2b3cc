/*
 * Vertical grid view whose four constructors all delegate to VerticalGridView's four-argument
 * constructor. The shorter ones fill in null attributes and style 0 as needed and pass true for
 * the final flag, while the last forwards the caller's flag.
 */
package androidx.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CustomVerticalGridView extends VerticalGridView {

    public CustomVerticalGridView(Context context) {
        super(context, null, 0, true);
    }

    public CustomVerticalGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0, true);
    }

    public CustomVerticalGridView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle, true);
    }

    public CustomVerticalGridView(Context context, AttributeSet attributeSet, int defStyle, boolean flag) {
        super(context, attributeSet, defStyle, flag);
    }
}
