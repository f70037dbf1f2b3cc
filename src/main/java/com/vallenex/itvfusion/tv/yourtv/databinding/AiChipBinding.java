/*
 * Binds ai_chip, whose views are inflated straight into a parent the caller supplies, so the
 * binding's root is that parent and not a view of its own. The only inflate takes a required
 * parent. After inflating, bind finds the chip image and chip text among the parent's descendants.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AiChipBinding implements ViewBinding
{
	/**
	 * A plain View, because it is whichever parent or view was handed to bind.
	 */
	@NonNull
	private final View rootView;

	@NonNull
	public final AppCompatImageView chipImage;

	@NonNull
	public final AppCompatTextView chipText;


	private AiChipBinding(@NonNull View rootView, @NonNull AppCompatImageView chipImage,
			@NonNull AppCompatTextView chipText)
	{
		this.rootView = rootView;
		this.chipImage = chipImage;
		this.chipText = chipText;
	}

	@Override
	@NonNull
	public View getRoot()
	{
		return rootView;
	}

	@NonNull
	public static AiChipBinding inflate(@NonNull LayoutInflater inflater, @NonNull
			ViewGroup parent)
	{
		// The @NonNull annotation is not enforced at run time. This check makes a null parent fail
		// with the message "parent" before anything is inflated.
		if(parent == null)
		{
			throw new NullPointerException("parent");
		}
		// With a non-null parent, the two-argument inflate attaches the layout's views to parent
		// as its children.
		inflater.inflate(R.layout.ai_chip, parent);
		// Binding the parent means the lookups search every descendant of parent, not only the
		// views just added.
		return bind(parent);
	}

	@NonNull
	public static AiChipBinding bind(@NonNull View rootView)
	{
		int id;
		missingId:
		{
			id = R.id.chip_image;
			AppCompatImageView chipImage = ViewBindings.findChildViewById(rootView, id);
			if(chipImage == null) break missingId;

			id = R.id.chip_text;
			AppCompatTextView chipText = ViewBindings.findChildViewById(rootView, id);
			if(chipText == null) break missingId;

			// The root is stored as given, with no cast, so any View works as long as both IDs are
			// found beneath it.
			return new AiChipBinding(rootView, chipImage, chipText);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
