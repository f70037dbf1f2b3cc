/*
 * Binds ai_companion_ai_text_message, a ConstraintLayout holding an avatar and four message views:
 * text, image, SVG image and a list container. inflate parses the layout and defers to bind. bind
 * requires all five views to exist, whatever kind of message is later shown, and stops at the
 * first one it cannot find.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AiCompanionAiTextMessageBinding implements ViewBinding
{
	@NonNull
	private final ConstraintLayout rootView;

	@NonNull
	public final ImageView aiAvatar;

	@NonNull
	public final ImageView aiImageMessage;

	/**
	 * A LinearLayout, unlike the three ImageViews and one TextView beside it.
	 */
	@NonNull
	public final LinearLayout aiListMessage;

	@NonNull
	public final ImageView aiSvgMessage;

	@NonNull
	public final TextView aiTextMessage;


	private AiCompanionAiTextMessageBinding(@NonNull ConstraintLayout rootView,
			@NonNull ImageView aiAvatar, @NonNull ImageView aiImageMessage,
			@NonNull LinearLayout aiListMessage, @NonNull ImageView aiSvgMessage,
			@NonNull TextView aiTextMessage)
	{
		this.rootView = rootView;
		this.aiAvatar = aiAvatar;
		this.aiImageMessage = aiImageMessage;
		this.aiListMessage = aiListMessage;
		this.aiSvgMessage = aiSvgMessage;
		this.aiTextMessage = aiTextMessage;
	}

	@Override
	@NonNull
	public ConstraintLayout getRoot()
	{
		return rootView;
	}

	@NonNull
	public static AiCompanionAiTextMessageBinding inflate(@NonNull LayoutInflater inflater)
	{
		// No parent: the root gets no container layout params and stays detached.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static AiCompanionAiTextMessageBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent)
	{
		// Attaching happens by hand after inflation, so parent must be non-null when
		// attachToParent is true.
		View root = inflater.inflate(R.layout.ai_companion_ai_text_message, parent, false);
		if(attachToParent)
		{
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static AiCompanionAiTextMessageBinding bind(@NonNull View rootView)
	{
		int id;
		// Lookups run avatar first, then image, list, SVG and text. If ai_list_message were
		// absent, the avatar and image are found, the break leaves id at ai_list_message, and the
		// message names it.
		missingId:
		{
			id = R.id.ai_avatar;
			ImageView aiAvatar = ViewBindings.findChildViewById(rootView, id);
			if(aiAvatar == null) break missingId;

			id = R.id.ai_image_message;
			ImageView aiImageMessage = ViewBindings.findChildViewById(rootView, id);
			if(aiImageMessage == null) break missingId;

			id = R.id.ai_list_message;
			LinearLayout aiListMessage = ViewBindings.findChildViewById(rootView, id);
			if(aiListMessage == null) break missingId;

			id = R.id.ai_svg_message;
			ImageView aiSvgMessage = ViewBindings.findChildViewById(rootView, id);
			if(aiSvgMessage == null) break missingId;

			id = R.id.ai_text_message;
			TextView aiTextMessage = ViewBindings.findChildViewById(rootView, id);
			if(aiTextMessage == null) break missingId;

			// The cast requires a ConstraintLayout root; any other type throws ClassCastException
			// instead of the missing-view error.
			return new AiCompanionAiTextMessageBinding((ConstraintLayout) rootView, aiAvatar,
					aiImageMessage, aiListMessage, aiSvgMessage, aiTextMessage);
		}
		// Resolves the failing numeric ID to its resource name for the exception message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
