// Stand-in (merged into leanback 1.0.0's PlaybackTransportRowPresenter.ViewHolder by stubs/leanback/LeanbackPatch.java,
// which also widens the members that player/VideoPlayerGlue reaches): the seek step of the patched leanback.
package androidx.leanback.widget;

import android.view.View;

abstract class TransportRowViewHolderPatch extends PlaybackTransportRowPresenter.ViewHolder {
    /** The step of 1.0.0 (duration times the presenter's default seek increment), set before each step. */
    long mDefaultSeekInterval;

    TransportRowViewHolderPatch(PlaybackTransportRowPresenter presenter, View rootView, Presenter description) {
        presenter.super(rootView, description);
    }

    /** The time one forward or backward step moves a seek without thumbnails; subclasses scale it. */
    protected long getSeekInterval(boolean isForward) {
        return mDefaultSeekInterval;
    }
}
