/*
 * Callback reporting whether an SVG load succeeded.
 */
package com.vallenex.android.backoffice.ai;

public interface SvgLoader {
    void onSvgLoaded(boolean isSuccess);
}
