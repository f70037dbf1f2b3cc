// Stand-in (merged into leanback 1.0.0's DetailsSupportFragment by stubs/leanback/LeanbackPatch.java): the key hook of
// the patched leanback that the details screen (VideoDetailsFragment.customKeyEventHandle) overrides.
package androidx.leanback.app;

import android.view.KeyEvent;

class DetailsSupportFragmentPatch extends DetailsSupportFragment {

    /** Every key that reaches the details screen is offered here first; true when the screen took it. */
    public boolean customKeyEventHandle(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    void setupDpadNavigation() {
        super.setupDpadNavigation();
        mRootView.setOnDispatchKeyListener((view, keyCode, event) -> customKeyEventHandle(keyCode, event));
    }
}
