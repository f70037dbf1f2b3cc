/*
 * Builds hover cards for a stripe of content items, with a single Leanback presenter returned for
 * every item, whose view holder shows the focused item's title, metadata, description, channel
 * details and a dots pager. setStripe must be called before any view is created or bound, since
 * both the layout choice and the item lookup read that stripe. On bind, the holder remembers the
 * item and either reuses the stripe's cached children or subscribes to the stripe's paging
 * promise. When the list arrives, it finds the item's index, updates the dots and fills each view
 * according to the stripe's style flags. Unbinding drops the subscription and the remembered item.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.PresenterSelector;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.TagComponentBuilder;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.RecyclerDotsView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SuperheroHoverPresenter extends PresenterSelector {
    private static final String TAG = "SuperheroHoverPresenter";

    private final ManagerHolder managers;
    /**
     * Passed to every UI callback the holders create, for the stripe list and for channel logos.
     */
    private final Promise.Fragile fragile;

    /**
     * One instance serves all items, and holders call its getTopMargin when restoring the live-TV
     * margin.
     */
    private Presenter presenter = new Presenter();
    /**
     * Null until setStripe runs, and onCreateViewHolder, getTopMargin and bind all dereference it.
     */
    private Stripe stripe;

    public SuperheroHoverPresenter(ManagerHolder managers, Promise.Fragile fragile) {
        this.managers = managers;
        this.fragile = fragile;
    }

    @Override
    public Presenter getPresenter(Object item) {
        // The item is ignored, so every row uses the same presenter.
        return presenter;
    }

    public void setStripe(Stripe currentStripe) {
        stripe = currentStripe;
    }

    public class Presenter extends androidx.leanback.widget.Presenter {
        private RecyclerDotsVH currentRecyclerDotsVH;

        @Override
        public androidx.leanback.widget.Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            // Widescreen stripes inflate a separate layout, and this choice is fixed per view
            // holder once it is created.
            int layoutRes = stripe.style.isWidescreen() ? R.layout.superhero_widescreen_item : R.layout.superhero_item;
            // Inflating against the parent without attaching gives the view the parent's layout
            // params, which the next line casts to margin params to set the top margin from
            // getTopMargin.
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = view.getResources().getDimensionPixelOffset(getTopMargin());

            // Only the most recently created holder is kept, so getRecyclerDotsVH returns that
            // one, which need not be the holder currently bound.
            currentRecyclerDotsVH = new RecyclerDotsVH(view);
            return currentRecyclerDotsVH;
        }

        @Override
        public void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item) {
            ItvLog.d(TAG, String.format(Locale.ROOT, "onBindViewHolder: (item: %s) (view: %s)", item, viewHolder.view));
            ((RecyclerDotsVH) viewHolder).bind(item);
        }

        @Override
        public void onUnbindViewHolder(androidx.leanback.widget.Presenter.ViewHolder viewHolder) {
            // Clearing lastHitItem and the stripe subscription makes a later bind of the same item
            // run fully again rather than being skipped by bind's identity check.
            ItvLog.d(TAG, "onUnbindViewHolder: " + viewHolder);
            ((RecyclerDotsVH) viewHolder).unsubscribe();
            ((RecyclerDotsVH) viewHolder).lastHitItem = null;
        }

        public RecyclerDotsVH getRecyclerDotsVH() {
            return currentRecyclerDotsVH;
        }

        private int getTopMargin() {
            // Returns a dimension resource id, not pixels. Widescreen with metadata visible gives
            // the widescreen margin, widescreen without metadata gives the no-metadata margin, and
            // any non-widescreen style gives the standard margin whatever its metadata flag.
            return stripe.style.isWidescreen() ?
                    stripe.style.isMetadataVisible() ?
                            R.dimen.superhero_widescreen_hovercard_top_margin :
                            R.dimen.superhero_widescreen_hovercard_no_metadata_top_margin :
                    R.dimen.superhero_hovercard_top_margin;
        }
    }
    public class RecyclerDotsVH extends androidx.leanback.widget.Presenter.ViewHolder {

        private TextView title;
        private TextView subtitle;
        private TextView channelInfo;
        private TextView programMetadataInfo;
        private ImageView channelLogo;
        private TextView episodicUiTag;
        private TextView description;
        public RecyclerDotsView recyclerDotsView;
        private View viewBackgroundGradient;

        /**
         * Item most recently bound. It is compared by identity in bind and by equals in indexOf
         * and in the logo callback.
         */
        private Object lastHitItem;
        /**
         * Stripe whose paging promise mCallback is subscribed to, or null after unsubscribe.
         */
        private Stripe currentStripe;

        /**
         * Stays -1 until an arrival finds the bound item in the stripe list.
         */
        private int visibleIndex = -1;
        private int currentStripeSize;
        private List<?> stripeChildren =  Collections.emptyList();
        /**
         * Built with fragile and reused across subscriptions, so unsubscribe can remove the same
         * instance it added.
         */
        private Promise.UICallback<List<?>> mCallback = new Promise.UICallback<List<?>>(fragile) {

            @Override
            protected void onArrival(List<?> arrival) {
                onItemsArrival(arrival);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Error getting current stripe:", e);
            }
        };
        private RecyclerDotsVH(final View view) {
            super(view);
            title = view.findViewById(R.id.superhero_item_title);
            subtitle = view.findViewById(R.id.superhero_item_subtitle);
            channelInfo = view.findViewById(R.id.superhero_item_channel_info);
            programMetadataInfo = view.findViewById(R.id.superhero_item_program_info);
            channelLogo = view.findViewById(R.id.superhero_item_channel_logo);
            episodicUiTag = view.findViewById(R.id.tv_ui_tag);
            description = view.findViewById(R.id.superhero_item_description);
            recyclerDotsView  = view.findViewById(R.id.recycler_dots_view);
            viewBackgroundGradient = view.findViewById(R.id.view_background_gradient);
            // The pager reads these fields live, so the dots reflect whatever values are set when
            // present() runs.
            recyclerDotsView.setPager(new RecyclerDotsView.Pager() {
                @Override
                public int getVisibleIndex() {
                    return visibleIndex;
                }

                @Override
                public int getItemCount() {
                    return currentStripeSize;
                }
            });
            if (episodicUiTag != null) episodicUiTag.setVisibility(View.GONE);
        }

        private void onItemsArrival(List<?> items) {
            // Only the dot count is capped. For example, 30 items with maxItems 20 give 20 dots,
            // while stripeChildren keeps all 30.
            currentStripeSize = Math.min(items.size(), currentStripe.maxItems);
            stripeChildren = items;
            // If the bound item is not in the list yet (for example, the cached list is still
            // empty), nothing is presented and only the stripe is logged.
            int index = items.indexOf(lastHitItem);
            if (index >= 0) {
                setVisibleIndex(index);
            } else {
                ItvLog.d(TAG, String.format(Locale.ROOT,
                        "currentStripe: (title: %s) (size: %d) ",
                        currentStripe.getTitle(), currentStripeSize));
            }
        }

        private void setVisibleIndex(int index) {
            visibleIndex = index;
            // Assumes every stripe child is a CommonInfo, otherwise the cast throws.
            presentItem((CommonInfo) stripeChildren.get(index));
        }

        private void presentMetadata(CommonInfo item) {
            presentSubtitle(item);
            presentEpisodicTag(item);
            presentLiveTVContent(item);
        }

        private void presentTitle(CommonInfo item) {
            title.setVisibility(View.VISIBLE);
            title.setText(managers.sessionData.getInfoProvider().getSuperheroTitle(item));
        }

        private void presentEpisodicTag(CommonInfo item) {
            if (UIUtils.isEpisodic(item)) {
                episodicUiTag.setVisibility(View.VISIBLE);
                TagComponentBuilder.buildTagSeries(episodicUiTag);
            } else {
                episodicUiTag.setVisibility(View.GONE);
            }
        }

        private void presentSubtitle(CommonInfo item) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(managers.sessionData.getInfoProvider().getSuperheroWidescreenSubtitle(item));
        }

        private void presentLiveTVContent(final CommonInfo item) {
            // Programs reapply the presenter's top margin to undo a VOD margin set on this
            // recycled view, show a fallback logo at once, then request the real channel logo.
            if (item instanceof TvProgram) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = view.getResources().getDimensionPixelOffset(presenter.getTopMargin());
                channelLogo.setVisibility(View.VISIBLE);
                channelLogo.setImageBitmap(UIUtils.getChannelLogoFallbackImage(channelLogo.getContext(), R.color.gray_10));
                channelInfo.setVisibility(View.VISIBLE);
                channelInfo.setText(((TvProgram) item).getChannel().getTitle());
                programMetadataInfo.setVisibility(View.VISIBLE);
                programMetadataInfo.setText(managers.sessionData.getInfoProvider().getProgramStartTime(((TvProgram) item).getStartDateTime()));
                UIUtils.makeChannelLogoPromise(((TvProgram) item).getChannel())
                        .subscribe(new Promise.UICallback<ImagePromise.Result>(fragile) {
                            @Override
                            protected void onArrival(ImagePromise.Result result) {
                                // Drops a logo that arrives after the holder has moved on to a
                                // different item.
                                if (!item.equals(lastHitItem)) return;
                                channelLogo.setImageBitmap(result.bitmap);
                                channelLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }

                            // On failure, the fallback bitmap set above stays in place.
                            @Override
                            protected void onError(Exception e) {

                            }
                        });
            }
            else {
                // Non-program items use the VOD margin and hide all channel rows.
                updateVODTopMargin();
                channelInfo.setVisibility(View.GONE);
                programMetadataInfo.setVisibility(View.GONE);
                channelLogo.setVisibility(View.GONE);
            }
        }

        private void presentDescription(CommonInfo item) {
            description.setVisibility(View.VISIBLE);
            description.setText(item.getDescription());
        }

        /**
         * Leaves the description alone, since presentItem sets its visibility separately.
         */
        private void hideMetadata(){
            episodicUiTag.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            channelInfo.setVisibility(View.GONE);
            programMetadataInfo.setVisibility(View.GONE);
            channelLogo.setVisibility(View.GONE);
        }

        private void presentItem(CommonInfo item) {
            // The title shows if either title flag is set. Otherwise it is INVISIBLE, keeping its
            // space, except that widescreen stripes with both metadata flags off still show it.
            if(currentStripe.style.isContentTitleVisible() || currentStripe.style.isContentTitleVisibleOnFocus()) {
                presentTitle(item);
            }else {
                title.setVisibility(View.INVISIBLE);
                if(currentStripe.style.isWidescreen()) {
                    if(!currentStripe.style.isMetadataVisible() && !currentStripe.style.isMetadataVisibleOnFocus()) {
                        presentTitle(item);
                    }
                }
            }

            // Widescreen stripes add subtitle, episodic tag and channel rows, and both styles show
            // the description.
            if(currentStripe.style.isMetadataVisible() || currentStripe.style.isMetadataVisibleOnFocus()) {
                    if (currentStripe.style.isWidescreen()) { presentMetadata(item); }
                    presentDescription(item);
            }else {
                if(currentStripe.style.isWidescreen()) {
                    hideMetadata();
                }
                // INVISIBLE keeps the widescreen layout height, while GONE collapses the standard
                // card.
                description.setVisibility(currentStripe.style.isWidescreen() ? View.INVISIBLE : View.GONE);
            }

            // The gradient applies only to non-widescreen cards and checks only the always-visible
            // flags, not the on-focus ones.
            if(!currentStripe.style.isWidescreen()) {
                if(currentStripe.style.isContentTitleVisible() || currentStripe.style.isMetadataVisible()) {
                    viewBackgroundGradient.setVisibility(View.VISIBLE);
                    setGradientViewHeight();
                }else {
                    viewBackgroundGradient.setVisibility(View.GONE);
                }
            }
            // Redraws the dots from the pager's current index and count.
            recyclerDotsView.present();
        }

        private void setGradientViewHeight() {
            // The base is twice the spacing14 dimension, so a 10px value gives 20px before the
            // title and description heights are added. getHeight returns 0 for views not yet laid
            // out.
            int height = (int)(title.getContext().getResources().getDimension(R.dimen.spacing14) * 2);
            if (currentStripe.style.isContentTitleVisible()) height += title.getHeight();
            if (currentStripe.style.isMetadataVisible()) height += description.getHeight();
            ViewGroup.LayoutParams params = viewBackgroundGradient.getLayoutParams();
            params.height = height;
            viewBackgroundGradient.setLayoutParams(params);
        }

        private void bind(Object item) {
            // Identity check, so rebinding the same object does nothing.
            if (lastHitItem != item) {
                lastHitItem = item;
                // For the same stripe, the cached children are reused with no new subscription. If
                // they have not arrived yet, the pending subscription will present the item later.
                if (currentStripe == stripe) {
                    onItemsArrival(stripeChildren);
                } else {
                    // Switching stripes drops the old subscription first, then subscribes
                    // mCallback to the new stripe's paging promise.
                    unsubscribe();
                    (currentStripe = stripe)
                            .getPagingPromise()
                            .subscribe(mCallback);
                }
            }
        }

        private void unsubscribe() {
            if (currentStripe != null) {
                currentStripe.getPagingPromise().unsubscribe(mCallback);
                // Nulling forces the next bind to resubscribe even when the stripe is unchanged.
                currentStripe = null;
            }
        }

        /**
         * Applies the widescreen VOD margin, overriding the margin set at creation or by the
         * program branch.
         */
        private void updateVODTopMargin(){
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = view.getResources().getDimensionPixelOffset(R.dimen.superhero_widescreen_hovercard_vod_top_margin);
        }
    }
}
