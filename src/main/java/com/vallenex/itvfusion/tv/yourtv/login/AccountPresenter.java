/*
 * Presents each account as a card with an avatar, a checkmark for the signed-in user, a name, and
 * an edit control that appears only on the marked card. Binding stores the account in an
 * AccountVH, sets its avatar and applies the mark state. Focus callbacks from the card, the avatar
 * and the edit icon then move the mark, zoom the avatar and checkmark, and recolor the edit
 * control. The marked account id is a presenter field shared by every holder, and each holder
 * compares its own id against it when it refreshes. Clicks on the avatar or the edit icon go to
 * the listener, with a flag saying which one was clicked.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnAccountSelectedListener;

class AccountPresenter extends Presenter {
    private static final String TAG = "AccountPresenter";
    private static final boolean LOCAL_DEBUG = true;

    private final Context mContext;
    private final OnAccountSelectedListener listener; //used for click
    private final String currentUserId;
    private final int checkmarkZoomedOffset;
    /**
     * Shared by all cards of this presenter. It is null at start and set to "" when cleared, so it
     * then matches no account.
     */
    private String markedAccoundId;

    /**
     * Kept in step with the 0.26 used for checkmarkZoomedOffset in the constructor, which is the
     * growth this factor adds.
     */
    private static final float ZOOM_FACTOR = 1.26f;
    /**
     * Duration in milliseconds for every zoom and unzoom animation.
     */
    private static final int ANIMATION_DURATION = 111;

    /**
     * Worked offset with a 200 px card and a 40 px checkmark: round(52) - round(10.4) = 42, plus 1
     * gives 43, halved in integer math gives 21 px right and down. The +1 rounds odd differences
     * up.
     */
    AccountPresenter(Context context, OnAccountSelectedListener listener, String currentUserId) {
        this.mContext = context;
        this.listener = listener;
        this.currentUserId = currentUserId;
        // half of the extra size the card gains over the checkmark when zoomed
        checkmarkZoomedOffset =
                (Math.round(context.getResources().getDimension(R.dimen.account_card_width) * 0.26f)
                        - Math.round(context.getResources().getDimension(R.dimen.account_card_checkmark_width) * 0.26f)
                        + 1) / 2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Turning off child clipping lets the zoomed avatar and the shifted checkmark draw past
        // the card's bounds.
        View cardView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.account_item, parent, false);
        ((ViewGroup) cardView).setClipChildren(false);

        return new AccountVH(cardView, mContext);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        AccountVH vh = (AccountVH) viewHolder;
        // The account must be stored first, because both calls after this line read it.
        vh.setAccountObject((UserAccountObject) item);
        vh.setAccountImage();
        vh.markOrUnmarkAccount();
        // A card rebound under the focus (the add tile turned into the new account) gets no focus
        // change, so it is marked and zoomed here as focus entering it would.
        if (vh.avatarView.isFocused()) {
            vh.markSelectedAccount();
            vh.zoomAvatar();
        }
        vh.avatarView.requestFocus();//enable onFocusChange to work
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // Only the image and the name are cleared; the shared mark and the zoom state are left as
        // they are.
        AccountVH vh = (AccountVH) viewHolder;
        vh.avatarView.setImageDrawable(null);
        vh.nameView.setText("");
    }

    public class AccountVH extends Presenter.ViewHolder implements View.OnFocusChangeListener, BrowseFrameLayout.OnChildFocusListener, BrowseFrameLayout.OnFocusSearchListener, View.OnClickListener {

        private final ImageView avatarView;
        private final ImageView checkmarkView;
        private final TextView nameView;
        private final Context context;

        private final ImageView editAccountImage;
        private final TextView editAccountText;
        private UserAccountObject account;

        /**
         * The inflated root must be a BrowseFrameLayout for the child focus and focus search casts
         * below to succeed.
         */
        AccountVH(View view, Context context) {
            super(view);
            this.context = context;
            this.avatarView = (ImageView) view.findViewById(R.id.iv_account_avatar);
            this.checkmarkView = (ImageView) view.findViewById(R.id.iv_account_checkmark);
            this.nameView = (TextView) view.findViewById(R.id.tv_account_name);

            this.editAccountImage = (ImageView) view.findViewById(R.id.iv_account_item_edit_account);
            this.editAccountImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_edit_user));
            this.editAccountText = (TextView) view.findViewById(R.id.tv_account_item_edit_account);

            view.setOnFocusChangeListener(this);
            avatarView.setOnFocusChangeListener(this);
            editAccountImage.setOnFocusChangeListener(this);
            ((BrowseFrameLayout) view).setOnChildFocusListener(this);
            ((BrowseFrameLayout) view).setOnFocusSearchListener(this);
            avatarView.setOnClickListener(this);
            editAccountImage.setOnClickListener(this);

        }

        void setAccountObject(UserAccountObject account) {
            this.account = account;
        }

        /**
         * The add tile is recognised by a null account or an empty account id.
         */
        private boolean isAddAccountObject() {
            return account == null || TextUtils.isEmpty(account.getAccountId());
        }

        private boolean isCurrentUserAccount() {
            return currentUserId != null && currentUserId.equals(account.getAccountId());
        }


        /**
         * Real accounts map their avatar URL through the selected-avatar set, and the add tile
         * uses its own drawable. The checkmark is visible only when the id equals currentUserId.
         */
        void setAccountImage() {
            if (isAddAccountObject()) {
                avatarView.setImageResource(R.drawable.log_in_avatar_add_user_selected);
            } else {
                avatarView.setImageResource(LoginUtils.getImageResource(account.getUrlUserAvatar(), LoginUtils.AVATARS_SELECTED));
            }

            if (isCurrentUserAccount()) {
                checkmarkView.setVisibility(View.VISIBLE);
            } else {
                checkmarkView.setVisibility(View.GONE);
            }
        }

        /**
         * Highlights the edit text and icon. It does nothing on the add tile, which has no edit
         * control.
         */
        void focusEditAccount() {
            if(!isAddAccountObject()) {
                editAccountText.setTextColor(context.getResources().getColor(R.color.account_title_text_color_selected));
                editAccountImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_edit_user_selected));
            }
        }

        void focusAvatar() {
            if(!isAddAccountObject()) {
                editAccountText.setTextColor(context.getResources().getColor(R.color.account_title_text_color_normal));
                editAccountImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_edit_user_normal));
            }
        }

        /**
         * Registered on the card, the avatar and the edit icon, so a single move inside the card
         * can run this more than once.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The newly-created flag is read once, and then focus jumps straight to the edit icon
            // of the new account.
            if (account.isNewlyCreated()) {
                account.setIsNewlyCreated(false); //reset as soon as it is used
                editAccountImage.requestFocus();
                focusEditAccount();
            }

            // The mark is cleared only when neither child holds focus, so moving between the
            // avatar and the edit icon keeps it.
            if (!hasFocus && !avatarView.isFocused() && !editAccountImage.isFocused()) {
                clearSelectedAccount();
            }
            //zoom avatar
            if (avatarView.isFocused() || editAccountImage.isFocused()) {
                zoomAvatar();
            } else {
                unzoomAvatar();
            }
        }

        /**
         * Writes this card's id into the shared field, then refreshes only this card.
         */
        private void markSelectedAccount() {
            markedAccoundId = account.getAccountId();
            markOrUnmarkAccount();
        }

        private void clearSelectedAccount() {
            // The mark is cleared only if this card still owns it, so an id another card has
            // already taken stays in place.
            if (account.getAccountId().equals(markedAccoundId)) {
                markedAccoundId = "";
            }
            markOrUnmarkAccount();
        }

        /**
         * Scales the avatar and checkmark to ZOOM_FACTOR and shifts the checkmark by
         * checkmarkZoomedOffset on both axes.
         */
        private void zoomAvatar() {
            avatarView.animate().scaleX(ZOOM_FACTOR).setDuration(ANIMATION_DURATION).start();
            avatarView.animate().scaleY(ZOOM_FACTOR).setDuration(ANIMATION_DURATION).start();
            checkmarkView.animate().scaleX(ZOOM_FACTOR).setDuration(ANIMATION_DURATION).start();
            checkmarkView.animate().scaleY(ZOOM_FACTOR).setDuration(ANIMATION_DURATION).start();
            checkmarkView.animate().translationX(checkmarkZoomedOffset).setDuration(ANIMATION_DURATION).start();
            checkmarkView.animate().translationY(checkmarkZoomedOffset).setDuration(ANIMATION_DURATION).start();
        }

        private void unzoomAvatar() {
            avatarView.animate().scaleX(1).setDuration(ANIMATION_DURATION).start();
            avatarView.animate().scaleY(1).setDuration(ANIMATION_DURATION).start();
            checkmarkView.animate().scaleX(1).setDuration(ANIMATION_DURATION).start();
            checkmarkView.animate().scaleY(1).setDuration(ANIMATION_DURATION).start();
            checkmarkView.animate().translationX(0).setDuration(ANIMATION_DURATION).start();
            checkmarkView.animate().translationY(0).setDuration(ANIMATION_DURATION).start();
        }

        private void markOrUnmarkAccount() {
            nameView.setText(account.getName());
            // The marked card shows the edit controls, while the add tile hides them even when
            // marked. Any unmarked card is unzoomed and gets its edit controls hidden and
            // recolored to normal.
            if (account.getAccountId().equals(markedAccoundId)) {

                if(isAddAccountObject()) {
                    editAccountImage.setVisibility(View.INVISIBLE);
                    editAccountText.setVisibility(View.INVISIBLE);
                } else {
                    editAccountImage.setVisibility(View.VISIBLE);

                    // If the edit icon holds focus, its selected drawable is kept rather than
                    // reset to the normal one.
                    if(!editAccountImage.isFocused()) {
                        editAccountImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_edit_user_normal));
                    }

                    editAccountText.setVisibility(View.VISIBLE);
                }

            } else {
                unzoomAvatar();
                editAccountImage.setVisibility(View.INVISIBLE);
                editAccountText.setVisibility(View.INVISIBLE);
                editAccountText.setTextColor(context.getResources().getColor(R.color.account_title_text_color_normal));
            }
        }

        @Override
        public void onRequestChildFocus(View parent, View focused) {
            // Runs only when the card does not yet hold focus, which means focus is entering it
            // from outside. Moves between its own children do not remark it.
            if (!view.hasFocus()) {
                setAccountImage();
                markSelectedAccount();
            }
        }

        /**
         * Up from the edit icon goes to the avatar, and down from the avatar goes to the edit icon
         * only while it is visible. Returning null leaves the search to the default handling.
         */
        @Override
        public View onFocusSearch(View focused, int direction) {

            // User pressed up..
            if (direction == View.FOCUS_UP) {
                if (editAccountImage.hasFocus()) {
                    focusAvatar();
                    return avatarView;
                }
            }
            // User pressed down..
            else if (direction == View.FOCUS_DOWN) {
                if (avatarView.hasFocus() && editAccountImage.getVisibility() == View.VISIBLE) {
                    focusEditAccount();
                    return editAccountImage;
                }
            }

            return null;
        }

        @Override
        public void onClick(View view) {
            // The second argument is true only when the click came from the edit icon.
            listener.onAccountClicked(account, view == editAccountImage);
        }

        /**
         * Returning false leaves focus on descendants to the default ViewGroup handling.
         */
        @Override
        public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
            return false;
        }

    }

}
