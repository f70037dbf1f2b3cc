/*
 * Gives typed access to the six views of one account_item row, whose root is a leanback
 * BrowseFrameLayout: an avatar, a checkmark, an edit icon with its label, the account name and the
 * group holding them. inflate parses the layout and passes the result to bind. bind is also the
 * entry point for a view tree that already exists. Every field is final and set once in the
 * private constructor, so an instance never changes after bind returns it.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AccountItemBinding implements ViewBinding
{
	/**
	 * Kept private and reached only through getRoot, which returns it as its concrete
	 * BrowseFrameLayout type.
	 */
	@NonNull
	private final BrowseFrameLayout rootView;

	/**
	 * A ConstraintLayout found below the root; bind fails if no descendant carries this ID.
	 */
	@NonNull
	public final ConstraintLayout childGroup;

	@NonNull
	public final ImageView ivAccountAvatar;

	@NonNull
	public final ImageView ivAccountCheckmark;

	@NonNull
	public final ImageView ivAccountItemEditAccount;

	@NonNull
	public final TextView tvAccountItemEditAccount;

	@NonNull
	public final TextView tvAccountName;


	/**
	 * Private so that instances come only from bind, which passes a view it has found, and so
	 * non-null, for every argument.
	 */
	private AccountItemBinding(@NonNull BrowseFrameLayout rootView,
			@NonNull ConstraintLayout childGroup, @NonNull ImageView ivAccountAvatar,
			@NonNull ImageView ivAccountCheckmark, @NonNull ImageView ivAccountItemEditAccount,
			@NonNull TextView tvAccountItemEditAccount, @NonNull TextView tvAccountName)
	{
		this.rootView = rootView;
		this.childGroup = childGroup;
		this.ivAccountAvatar = ivAccountAvatar;
		this.ivAccountCheckmark = ivAccountCheckmark;
		this.ivAccountItemEditAccount = ivAccountItemEditAccount;
		this.tvAccountItemEditAccount = tvAccountItemEditAccount;
		this.tvAccountName = tvAccountName;
	}

	@Override
	@NonNull
	public BrowseFrameLayout getRoot()
	{
		return rootView;
	}

	@NonNull
	public static AccountItemBinding inflate(@NonNull LayoutInflater inflater)
	{
		// With no parent, the row gets no layout params from a container and is not attached
		// anywhere.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static AccountItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable
			ViewGroup parent, boolean attachToParent)
	{
		// false stops the inflater from attaching; attaching is done by hand so that bind receives
		// the row itself. parent must be non-null when attachToParent is true.
		View root = inflater.inflate(R.layout.account_item, parent, false);
		if(attachToParent)
		{
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static AccountItemBinding bind(@NonNull View rootView)
	{
		int id;
		// Lookups run in the listed order, and the first null breaks out to the throw with id
		// still set. For example, if tv_account_name were absent, the five earlier views are found
		// and the message names tv_account_name.
		missingId:
		{
			id = R.id.child_group;
			ConstraintLayout childGroup = ViewBindings.findChildViewById(rootView, id);
			if(childGroup == null) break missingId;

			id = R.id.iv_account_avatar;
			ImageView ivAccountAvatar = ViewBindings.findChildViewById(rootView, id);
			if(ivAccountAvatar == null) break missingId;

			id = R.id.iv_account_checkmark;
			ImageView ivAccountCheckmark = ViewBindings.findChildViewById(rootView, id);
			if(ivAccountCheckmark == null) break missingId;

			id = R.id.iv_account_item_edit_account;
			ImageView ivAccountItemEditAccount = ViewBindings.findChildViewById(rootView, id);
			if(ivAccountItemEditAccount == null) break missingId;

			id = R.id.tv_account_item_edit_account;
			TextView tvAccountItemEditAccount = ViewBindings.findChildViewById(rootView, id);
			if(tvAccountItemEditAccount == null) break missingId;

			id = R.id.tv_account_name;
			TextView tvAccountName = ViewBindings.findChildViewById(rootView, id);
			if(tvAccountName == null) break missingId;

			// The cast requires the layout's root to be a BrowseFrameLayout; any other type throws
			// ClassCastException, not the missing-view error.
			return new AccountItemBinding((BrowseFrameLayout) rootView, childGroup, ivAccountAvatar,
					ivAccountCheckmark, ivAccountItemEditAccount, tvAccountItemEditAccount,
					tvAccountName);
		}
		// Resolves the numeric ID to its resource name for the exception message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
