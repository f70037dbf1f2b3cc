/*
 * Presents the profile row header with a custom layout showing the current user's name and
 * selected-state avatar, taken from a ProfilePageRow. The holder caches both views when it is
 * created, and binding only fills them in.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class ProfileHeaderItemPresenter extends RowHeaderPresenter {
    private static final String TAG = ProfileHeaderItemPresenter.class.getSimpleName();

    /**
     * Keeps the header view visible even when it is bound with a null item, instead of letting
     * leanback hide it.
     */
    ProfileHeaderItemPresenter() {
        setNullItemVisibilityGone(false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_header_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ItvLog.d(TAG, "onBindViewHolder() called with: viewHolder = [" + viewHolder + "], item = [" + item + "]");

        ProfilePageRow row = (ProfilePageRow) item;
        UserAccountObject currentUser = row.getCurrentUser();

        ViewHolder holder = (ViewHolder) viewHolder;
        holder.username.setText(currentUser.getName());
        // The avatar URL is mapped to a local drawable resource through LoginUtils, using the
        // selected avatar set.
        holder.avatar.setImageResource(LoginUtils.getImageResource(currentUser.getUrlUserAvatar(), LoginUtils.AVATARS_SELECTED));
    }

    /**
     * Looks up the username and avatar views once per inflated view, so binding does no further
     * lookups.
     */
    public static class ViewHolder extends RowHeaderPresenter.ViewHolder implements View.OnFocusChangeListener {

        private final TextView username;
        private final ImageView avatar;

        public ViewHolder(View view) {
            super(view);
            username = view.findViewById(R.id.profile_header_item_username);
            avatar = view.findViewById(R.id.profile_header_item_avatar);

            view.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    }
}
