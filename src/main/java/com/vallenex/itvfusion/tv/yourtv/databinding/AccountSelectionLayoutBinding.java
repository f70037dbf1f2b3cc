/*
 * Binds account_selection_layout, whose root is a FocusRestrictingConstraintLayout, exposing the
 * accounts container, a settings button, a device ID text and a "do not show this screen" switch.
 * inflate parses the layout and defers to bind. bind searches for four views by ID, in a fixed
 * order, and takes the fifth, chooseAccountView, from the root itself. The result is that
 * getRoot() and chooseAccountView return the same object.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.FocusRestrictingConstraintLayout;

public final class AccountSelectionLayoutBinding implements ViewBinding
{
	@NonNull
	private final FocusRestrictingConstraintLayout rootView;

	@NonNull
	public final BrowseFrameLayout accountsView;

	@NonNull
	public final AppCompatButton buttonSettings;

	/**
	 * The same object as rootView. bind takes it from the root instead of searching, so no lookup
	 * can fail for it.
	 */
	@NonNull
	public final FocusRestrictingConstraintLayout chooseAccountView;

	/**
	 * Its ID, deviceId, is written in camel case in the layout, unlike the snake-case IDs around
	 * it.
	 */
	@NonNull
	public final AppCompatTextView deviceId;

	@NonNull
	public final SwitchCompat switchDoNotShowThisScreen;


	private AccountSelectionLayoutBinding(@NonNull FocusRestrictingConstraintLayout rootView,
			@NonNull BrowseFrameLayout accountsView, @NonNull AppCompatButton buttonSettings,
			@NonNull FocusRestrictingConstraintLayout chooseAccountView,
			@NonNull AppCompatTextView deviceId,
			@NonNull SwitchCompat switchDoNotShowThisScreen)
	{
		this.rootView = rootView;
		this.accountsView = accountsView;
		this.buttonSettings = buttonSettings;
		this.chooseAccountView = chooseAccountView;
		this.deviceId = deviceId;
		this.switchDoNotShowThisScreen = switchDoNotShowThisScreen;
	}

	@Override
	@NonNull
	public FocusRestrictingConstraintLayout getRoot()
	{
		return rootView;
	}

	@NonNull
	public static AccountSelectionLayoutBinding inflate(@NonNull LayoutInflater inflater)
	{
		// No parent: the root gets no container layout params and stays detached.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static AccountSelectionLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable
			ViewGroup parent, boolean attachToParent)
	{
		// Attaching is done by hand after inflation, so parent must be non-null when
		// attachToParent is true.
		View root = inflater.inflate(R.layout.account_selection_layout, parent, false);
		if(attachToParent)
		{
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static AccountSelectionLayoutBinding bind(@NonNull View rootView)
	{
		int id;
		// Each step sets id before searching, so a break leaves id naming the first view that was
		// not found.
		missingId:
		{
			id = R.id.accounts_view;
			BrowseFrameLayout accountsView = ViewBindings.findChildViewById(rootView, id);
			if(accountsView == null) break missingId;

			id = R.id.button_settings;
			AppCompatButton buttonSettings = ViewBindings.findChildViewById(rootView, id);
			if(buttonSettings == null) break missingId;

			// The root fills this role, so this step sets no id and cannot break. A root of
			// another type throws ClassCastException instead.
			FocusRestrictingConstraintLayout chooseAccountView = (FocusRestrictingConstraintLayout)
					rootView;

			id = R.id.deviceId;
			AppCompatTextView deviceId = ViewBindings.findChildViewById(rootView, id);
			if(deviceId == null) break missingId;

			id = R.id.switchDoNotShowThisScreen;
			SwitchCompat switchDoNotShowThisScreen = ViewBindings.findChildViewById(rootView, id);
			if(switchDoNotShowThisScreen == null) break missingId;

			// The root is passed twice, once as the private root and once as chooseAccountView.
			return new AccountSelectionLayoutBinding((FocusRestrictingConstraintLayout) rootView,
					accountsView, buttonSettings, chooseAccountView, deviceId,
					switchDoNotShowThisScreen);
		}
		// Resolves the failing numeric ID to its resource name for the message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
