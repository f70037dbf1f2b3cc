package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.PlaybackUtils;

/**
 * The text of the details screen: title, a subtitle (year, season and episode), the description, and the lines
 * that tell of the item's state: its pay-per-view status (price, or bought), a purchase that failed, a purchase
 * this device can't make, a protected recording.
 */
public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    private final Context context;
    private ManagerHolder managers;
    private ViewHolder viewHolder;
    private TextView statusView;
    private TextView errorView;
    private String ppvStatus = "";
    private int ppvErrorCode;
    private boolean isProtected;
    private boolean errorVisible;
    private CommonInfo errorItem;

    public DetailsDescriptionPresenter(Context context) {
        this.context = context;
    }

    public void setManagersHolder(ManagerHolder managers) {
        this.managers = managers;
    }

    /** The state lines go into the holder's layout the first time it shows an item. */
    private void addLines(ViewHolder holder) {
        if (holder == viewHolder) {
            return;
        }
        LinearLayout root = (LinearLayout) holder.view;
        statusView = addLine(root, R.color.accent);
        errorView = addLine(root, R.color.error_text_color);
        viewHolder = holder;
    }

    private TextView addLine(LinearLayout root, int color) {
        TextView line = new TextView(context);
        line.setTextColor(ContextCompat.getColor(context, color));
        line.setVisibility(View.GONE);
        root.addView(line, root.getChildCount() - 1);
        return line;
    }

    @Override
    protected void onBindDescription(ViewHolder holder, Object item) {
        if (!(item instanceof CommonInfo)) {
            return;
        }
        CommonInfo info = (CommonInfo) item;
        addLines(holder);
        holder.getTitle().setText(info.getTitle());
        StringBuilder subtitle = new StringBuilder(PlaybackUtils.getYear(info) != null ? PlaybackUtils.getYear(info) : "");
        if (info instanceof Episodic && ((Episodic) info).getEpisodeNumber() > 0) {
            Episodic episode = (Episodic) info;
            String episodeTitle = DetailedInfoProvider.getSeasonEpisodeFullTitle(context, episode.getEpisodeTitle(),
                    episode.getSeasonNumber(), episode.getEpisodeNumber(), "");
            subtitle.append(subtitle.length() > 0 && !episodeTitle.isEmpty() ? "  " : "").append(episodeTitle);
        }
        holder.getSubtitle().setText(subtitle);
        holder.getBody().setText(info.getDescription());
        showLines();
    }

    /** The pay-per-view line of the item: bought, or its price; none for an item that is not sold so. */
    public void updatePpvStatus(CommonInfo item) {
        ppvStatus = "";
        if (managers != null && managers.ppvController != null && item instanceof EpgProgram && ((EpgProgram) item).getPrice() > 0) {
            ppvStatus = managers.ppvController.getPurchasedPpvItem(item) != null
                    ? context.getString(R.string.epg_expanded_ppv_help_already_paid)
                    : context.getString(R.string.ppv_lbl_paid_program) + " " + managers.ppvController.getPpvItemPrice(item);
        }
        showLines();
    }

    /** The outcome of a pay-per-view purchase: 99992 failed, 99993 past the limit, 0 none. */
    public void setPpvErrorMsgVisibility(CommonInfo item, int errorCode) {
        ppvErrorCode = errorCode;
        showLines();
    }

    /** Shows (while visible) that the item needs a purchase that this device can't make. */
    public void setErrorMessageVisibility(CommonInfo item, boolean visible) {
        errorItem = item;
        errorVisible = visible;
        showLines();
    }

    public void updateProtectorIndicator(boolean isProtected) {
        this.isProtected = isProtected;
        showLines();
    }

    /** The space above the text (the row's state moves it). */
    public void updateContentTopSpace(int topSpace) {
        if (viewHolder != null) {
            View view = viewHolder.view;
            view.setPadding(view.getPaddingLeft(), topSpace, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    private void showLines() {
        if (statusView == null) {
            return;
        }
        String status = isProtected ? context.getString(R.string.rec_lbl_unprotect_title) : "";
        if (!ppvStatus.isEmpty()) {
            status = status.isEmpty() ? ppvStatus : status + "  " + ppvStatus;
        }
        setLine(statusView, status);
        String error = "";
        if (ppvErrorCode == 99992) {
            error = context.getString(R.string.purchase_ppv_failed);
        } else if (ppvErrorCode == 99993) {
            error = context.getString(R.string.purchase_ppv_limit_exceeded);
        } else if (errorVisible && needsPurchaseNotAllowed(errorItem)) {
            error = context.getString(R.string.generic_msg_purchase_disabled_atv);
        }
        setLine(errorView, error);
    }

    private boolean needsPurchaseNotAllowed(CommonInfo item) {
        return managers != null && item instanceof Purchasable && !((Purchasable) item).isFree()
                && !((Purchasable) item).isPurchased() && !managers.edge.isPurchaseAllowed();
    }

    private static void setLine(TextView line, String text) {
        line.setText(text);
        line.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
