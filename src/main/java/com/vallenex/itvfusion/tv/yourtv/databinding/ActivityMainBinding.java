/*
 * Binds the activity_main layout, exposing its content containers, a SurfaceView, a
 * PlayerAnalyticsView, a ViewAnimator and three ViewStubs as typed fields. inflate parses the
 * layout and passes the result to bind. bind takes the root as activityMainView and then looks up
 * twenty-one descendants in a fixed order. The first ID it cannot find stops the search and
 * produces a NullPointerException naming that ID. When every lookup succeeds, one call to the
 * private constructor receives all the views.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;

public final class ActivityMainBinding implements ViewBinding
{
	/**
	 * Private, exposed through getRoot, and the same object as activityMainView.
	 */
	@NonNull
	private final BrowseFrameLayout rootView;

	/**
	 * bind does not search for this one: it casts the root to BrowseFrameLayout and stores it both
	 * here and in rootView.
	 */
	@NonNull
	public final BrowseFrameLayout activityMainView;

	@NonNull
	public final FrameLayout activityPlaybackContainer;

	@NonNull
	public final FrameLayout adContainer;

	@NonNull
	public final FrameLayout aiCompanionView;

	@NonNull
	public final FrameLayout aiInfoView;

	@NonNull
	public final SurfaceView backSurface;

	@NonNull
	public final FrameLayout curtain;

	@NonNull
	public final FrameLayout keypadContainer;

	@NonNull
	public final FrameLayout main;

	@NonNull
	public final FrameLayout playbackAboveContainer;

	@NonNull
	public final FrameLayout playbackBackground;

	@NonNull
	public final FrameLayout playbackBelowContainer;

	@NonNull
	public final FrameLayout playbackGuidanceContainer;

	/**
	 * Typed with the app's own PlayerAnalyticsView class, so bind fails if no descendant carries
	 * this ID.
	 */
	@NonNull
	public final PlayerAnalyticsView playerAnalyticsView;

	@NonNull
	public final FrameLayout recentlyWatchedContainer;

	@NonNull
	public final FrameLayout secondary;

	/**
	 * Holds the stub present at bind time. Inflating a ViewStub replaces it in the hierarchy,
	 * after which this field still refers to the stub, not to the view that took its place.
	 */
	@NonNull
	public final ViewStub stubCountDownView;

	@NonNull
	public final ViewStub stubScreenSaverView;

	@NonNull
	public final ViewStub stubSmallNotificationView;

	@NonNull
	public final FrameLayout topFragmentContainer;

	@NonNull
	public final RelativeLayout videoParent;

	@NonNull
	public final ViewAnimator viewSwitcher;


	/**
	 * The arguments must follow the order used in bind. Most are FrameLayouts, so swapping two of
	 * them still compiles and would silently assign the wrong container to a field.
	 */
	private ActivityMainBinding(@NonNull BrowseFrameLayout rootView,
			@NonNull BrowseFrameLayout activityMainView,
			@NonNull FrameLayout activityPlaybackContainer, @NonNull FrameLayout adContainer,
			@NonNull FrameLayout aiCompanionView, @NonNull FrameLayout aiInfoView,
			@NonNull SurfaceView backSurface, @NonNull FrameLayout curtain,
			@NonNull FrameLayout keypadContainer, @NonNull FrameLayout main,
			@NonNull FrameLayout playbackAboveContainer, @NonNull FrameLayout playbackBackground,
			@NonNull FrameLayout playbackBelowContainer,
			@NonNull FrameLayout playbackGuidanceContainer,
			@NonNull PlayerAnalyticsView playerAnalyticsView,
			@NonNull FrameLayout recentlyWatchedContainer, @NonNull FrameLayout secondary,
			@NonNull ViewStub stubCountDownView, @NonNull ViewStub stubScreenSaverView,
			@NonNull ViewStub stubSmallNotificationView,
			@NonNull FrameLayout topFragmentContainer, @NonNull RelativeLayout videoParent,
			@NonNull ViewAnimator viewSwitcher)
	{
		this.rootView = rootView;
		this.activityMainView = activityMainView;
		this.activityPlaybackContainer = activityPlaybackContainer;
		this.adContainer = adContainer;
		this.aiCompanionView = aiCompanionView;
		this.aiInfoView = aiInfoView;
		this.backSurface = backSurface;
		this.curtain = curtain;
		this.keypadContainer = keypadContainer;
		this.main = main;
		this.playbackAboveContainer = playbackAboveContainer;
		this.playbackBackground = playbackBackground;
		this.playbackBelowContainer = playbackBelowContainer;
		this.playbackGuidanceContainer = playbackGuidanceContainer;
		this.playerAnalyticsView = playerAnalyticsView;
		this.recentlyWatchedContainer = recentlyWatchedContainer;
		this.secondary = secondary;
		this.stubCountDownView = stubCountDownView;
		this.stubScreenSaverView = stubScreenSaverView;
		this.stubSmallNotificationView = stubSmallNotificationView;
		this.topFragmentContainer = topFragmentContainer;
		this.videoParent = videoParent;
		this.viewSwitcher = viewSwitcher;
	}

	@Override
	@NonNull
	public BrowseFrameLayout getRoot()
	{
		return rootView;
	}

	@NonNull
	public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater)
	{
		// No parent: the root gets no container layout params and stays detached.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable
			ViewGroup parent, boolean attachToParent)
	{
		// false stops the inflater from attaching, and the manual addView below does it instead.
		// parent must be non-null when attachToParent is true.
		View root = inflater.inflate(R.layout.activity_main, parent, false);
		if(attachToParent)
		{
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivityMainBinding bind(@NonNull View rootView)
	{
		int id;
		// A break from this labeled block skips the constructor call and lands on the throw. Each
		// id assignment comes before its break, so the throw always has an assigned ID to report.
		missingId:
		{
			// This cast comes before any id is set and cannot break. A root that is not a
			// BrowseFrameLayout throws ClassCastException instead of the missing-view error.
			BrowseFrameLayout activityMainView = (BrowseFrameLayout) rootView;

			id = R.id.activity_playback_container;
			FrameLayout activityPlaybackContainer = ViewBindings.findChildViewById(rootView, id);
			if(activityPlaybackContainer == null) break missingId;

			id = R.id.ad_container;
			FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
			if(adContainer == null) break missingId;

			id = R.id.ai_companion_view;
			FrameLayout aiCompanionView = ViewBindings.findChildViewById(rootView, id);
			if(aiCompanionView == null) break missingId;

			id = R.id.ai_info_view;
			FrameLayout aiInfoView = ViewBindings.findChildViewById(rootView, id);
			if(aiInfoView == null) break missingId;

			id = R.id.back_surface;
			SurfaceView backSurface = ViewBindings.findChildViewById(rootView, id);
			if(backSurface == null) break missingId;

			id = R.id.curtain;
			FrameLayout curtain = ViewBindings.findChildViewById(rootView, id);
			if(curtain == null) break missingId;

			id = R.id.keypad_container;
			FrameLayout keypadContainer = ViewBindings.findChildViewById(rootView, id);
			if(keypadContainer == null) break missingId;

			id = R.id.main;
			FrameLayout main = ViewBindings.findChildViewById(rootView, id);
			if(main == null) break missingId;

			id = R.id.playback_above_container;
			FrameLayout playbackAboveContainer = ViewBindings.findChildViewById(rootView, id);
			if(playbackAboveContainer == null) break missingId;

			id = R.id.playback_background;
			FrameLayout playbackBackground = ViewBindings.findChildViewById(rootView, id);
			if(playbackBackground == null) break missingId;

			id = R.id.playback_below_container;
			FrameLayout playbackBelowContainer = ViewBindings.findChildViewById(rootView, id);
			if(playbackBelowContainer == null) break missingId;

			id = R.id.playback_guidance_container;
			FrameLayout playbackGuidanceContainer = ViewBindings.findChildViewById(rootView, id);
			if(playbackGuidanceContainer == null) break missingId;

			id = R.id.player_analytics_view;
			PlayerAnalyticsView playerAnalyticsView = ViewBindings.findChildViewById(rootView, id);
			if(playerAnalyticsView == null) break missingId;

			id = R.id.recently_watched_container;
			FrameLayout recentlyWatchedContainer = ViewBindings.findChildViewById(rootView, id);
			if(recentlyWatchedContainer == null) break missingId;

			id = R.id.secondary;
			FrameLayout secondary = ViewBindings.findChildViewById(rootView, id);
			if(secondary == null) break missingId;

			// The R.id names here mix camel case and snake case and must match the layout's IDs
			// exactly; the field names are the same either way.
			id = R.id.stubCountDownView;
			ViewStub stubCountDownView = ViewBindings.findChildViewById(rootView, id);
			if(stubCountDownView == null) break missingId;

			id = R.id.stubScreenSaverView;
			ViewStub stubScreenSaverView = ViewBindings.findChildViewById(rootView, id);
			if(stubScreenSaverView == null) break missingId;

			id = R.id.stub_small_notification_view;
			ViewStub stubSmallNotificationView = ViewBindings.findChildViewById(rootView, id);
			if(stubSmallNotificationView == null) break missingId;

			id = R.id.top_fragment_container;
			FrameLayout topFragmentContainer = ViewBindings.findChildViewById(rootView, id);
			if(topFragmentContainer == null) break missingId;

			id = R.id.video_parent;
			RelativeLayout videoParent = ViewBindings.findChildViewById(rootView, id);
			if(videoParent == null) break missingId;

			id = R.id.view_switcher;
			ViewAnimator viewSwitcher = ViewBindings.findChildViewById(rootView, id);
			if(viewSwitcher == null) break missingId;

			// activityMainView fills both of the first two arguments, so getRoot() and
			// activityMainView return the same object.
			return new ActivityMainBinding(activityMainView, activityMainView,
					activityPlaybackContainer, adContainer, aiCompanionView, aiInfoView,
					backSurface, curtain, keypadContainer, main, playbackAboveContainer,
					playbackBackground, playbackBelowContainer, playbackGuidanceContainer,
					playerAnalyticsView, recentlyWatchedContainer, secondary, stubCountDownView,
					stubScreenSaverView, stubSmallNotificationView, topFragmentContainer,
					videoParent, viewSwitcher);
		}
		// Resolves the numeric ID left by the failing step to its resource name for the exception
		// message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
