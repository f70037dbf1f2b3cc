/*
 * Binds avatar id strings to focusable image cards in a leanback row, showing the image LoginUtils
 * resolves for each id in its selected variant. The id is kept on the view holder, and the image
 * is cleared on unbind so a recycled card never shows a previous avatar.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The class is used to show available avatars to choose from during
 * creating new account.
 */
public class AvatarPresenter extends Presenter {

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.avatar_item, parent, false);
		// Cards must take focus so D-pad navigation can move between them and clicks reach the
		// row's item listener.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		return new AvatarVH(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Object item) {
		final AvatarVH avatarViewHolder = (AvatarVH)viewHolder;
		// Items must be String avatar ids; any other type fails here with a ClassCastException.
		final String avatarId = (String)item;
		avatarViewHolder.setId(avatarId);
		avatarViewHolder.picture.setImageResource(
				LoginUtils.getImageResource(avatarId, LoginUtils.AVATARS_SELECTED));
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
		final AvatarVH avatarViewHolder = (AvatarVH)viewHolder;
		avatarViewHolder.picture.setImageDrawable(null);
	}

	public class AvatarVH extends ViewHolder implements View.OnFocusChangeListener {
		private ImageView picture;
		protected String id;

		AvatarVH(View itemView) {
			super(itemView);
			picture = itemView.findViewById(R.id.picture);
			itemView.setOnFocusChangeListener(this);
		}

		public void setId(String id) {
			this.id = id;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

		}

	}
}
