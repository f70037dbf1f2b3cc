/*
 * Wraps the views of the about_page layout so callers reach its header text, OK button and
 * category container through typed fields instead of repeated lookups. Either inflate overload
 * builds the view tree and hands it to bind. bind finds each required child by ID and either
 * returns a fully populated instance or throws, naming the first view it could not find.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AboutPageBinding implements ViewBinding
{
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final TextView aboutPageHeader;

	@NonNull
	public final Button aboutPageOkBtn;

	/**
	 * A child container distinct from the root; bind fails if no descendant carries this ID.
	 */
	@NonNull
	public final LinearLayout categoryContainer;


	private AboutPageBinding(@NonNull LinearLayout rootView,
			@NonNull TextView aboutPageHeader, @NonNull Button aboutPageOkBtn,
			@NonNull LinearLayout categoryContainer)
	{
		this.rootView = rootView;
		this.aboutPageHeader = aboutPageHeader;
		this.aboutPageOkBtn = aboutPageOkBtn;
		this.categoryContainer = categoryContainer;
	}

	@Override
	@NonNull
	public LinearLayout getRoot()
	{
		return rootView;
	}

	@NonNull
	public static AboutPageBinding inflate(@NonNull LayoutInflater inflater)
	{
		// With no parent, the inflated root gets no layout params from a container and is left
		// detached.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static AboutPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup
			parent, boolean attachToParent)
	{
		// The parent is passed only so its layout params apply. Attaching is done by hand below,
		// so parent must be non-null whenever attachToParent is true.
		View root = inflater.inflate(R.layout.about_page, parent, false);
		if(attachToParent)
		{
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static AboutPageBinding bind(@NonNull View rootView)
	{
		int id;
		// Each step sets id before searching, so a break leaves id holding the first view that was
		// not found, and the views after it are never searched.
		missingId:
		{
			id = R.id.about_page_header;
			TextView aboutPageHeader = ViewBindings.findChildViewById(rootView, id);
			if(aboutPageHeader == null) break missingId;

			id = R.id.about_page_ok_btn;
			Button aboutPageOkBtn = ViewBindings.findChildViewById(rootView, id);
			if(aboutPageOkBtn == null) break missingId;

			id = R.id.category_container;
			LinearLayout categoryContainer = ViewBindings.findChildViewById(rootView, id);
			if(categoryContainer == null) break missingId;

			// The cast requires the layout's root to be a LinearLayout; any other root type throws
			// ClassCastException here, not the missing-view error.
			return new AboutPageBinding((LinearLayout) rootView, aboutPageHeader, aboutPageOkBtn,
					categoryContainer);
		}
		// Turns the numeric ID into its resource name so the exception message says which view is
		// missing.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
