/*
 * Shows one leanback row of recently watched channels, taken from the session's EPG by update().
 * The view starts hidden and only becomes visible through show() when the row has channels. The
 * host calls show and hide, optionally delayed, and uses the focus helpers to move focus into the
 * row. Clicking a card tunes that channel through SingleActivity.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.itvfusion.tv.yourtv.databinding.TvChannelCardViewBinding;

/**
 * The row of the last watched channels over full-screen playback; a click tunes the channel.
 */
public class RecentlyWatchedChannelsFragment extends RowsSupportFragment {
    private static final long SHOW_HIDE_DELAY_MS = 300;
    /**
     * Created once per fragment and kept when the view is re-created; it is the only row's item
     * adapter, so its size is what show and tryFocusToFirstItem test.
     */
    private final ArrayObjectAdapter channels = new ArrayObjectAdapter(new ChannelPresenter());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE)); // the card's colour tells the focus
        rows.add(new ListRow(channels));
        setAdapter(rows);
        // The host must be SingleActivity, or the cast throws on the first click.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) ->
                ((SingleActivity) requireActivity()).switchChannel((TvChannel) item));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts hidden even when channels exist; only show() makes it visible.
        view.setVisibility(View.GONE);
        update();
    }

    public void update() {
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        // Without an EPG the previous list stays as it was.
        if (epg != null) {
            channels.clear();
            // The whole list is replaced on each call, so repeated updates never duplicate
            // channels.
            channels.addAll(0, epg.getRecentlyWatchedChannelManager().getLast10Channels());
        }
    }

    public void show(boolean delay) {
        // An empty row is never shown, while hide works regardless of the row's contents.
        if (channels.size() > 0) {
            setVisibility(View.VISIBLE, delay);
        }
    }

    public void hide(boolean delay) {
        setVisibility(View.GONE, delay);
    }

    private void setVisibility(int visibility, boolean delay) {
        View view = getView();
        if (view != null) {
            // The change is posted even with no delay, so it runs after the current message. Mixed
            // delays run out of call order: hide(false) followed by show(true) ends visible.
            view.postDelayed(() -> view.setVisibility(visibility), delay ? SHOW_HIDE_DELAY_MS : 0);
        }
    }

    public boolean isFocusedToFirstItem() {
        View view = getView();
        // Row 0 is the only row, so the selected position inside its list-row holder decides
        // whether the first card is focused.
        return view != null && view.hasFocus() && getVerticalGridView() != null
                && getRowViewHolder(0) instanceof ListRowPresenter.ViewHolder
                && ((ListRowPresenter.ViewHolder) getRowViewHolder(0)).getSelectedPosition() == 0;
    }

    public void tryFocusToFirstItem() {
        if (channels.size() > 0) {
            // Selects row 0 and, through the task, card 0 inside it, without animation, then pulls
            // focus into the view; call this only once the view exists, since getView() is not
            // checked.
            setSelectedPosition(0, false, new ListRowPresenter.SelectItemViewHolderTask(0));
            getView().requestFocus();
        }
    }

    private static class ChannelPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TvChannelCardViewBinding binding = TvChannelCardViewBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            // The binding is kept as the root's tag so that binding can reach the card's text
            // views without looking them up.
            binding.getRoot().setTag(binding);
            return new ViewHolder(binding.getRoot());
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            TvChannelCardViewBinding binding = (TvChannelCardViewBinding) viewHolder.view.getTag();
            TvChannel channel = (TvChannel) item;
            binding.tvChannelNumber.setText(channel.getChannelNumber());
            binding.channelName.setText(channel.getTitle());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
