package com.vallenex.itvfusion.tv.yourtv;

/**
 * Implemented by components that can consume a back key press themselves.
 */
public interface BackNavigation {

    /**
     * @return true if the back key press was handled, otherwise false.
     */
    boolean handleBackKey();
}
