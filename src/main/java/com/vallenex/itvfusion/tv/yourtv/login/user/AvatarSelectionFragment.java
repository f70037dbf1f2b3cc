/*
 * Lists every local avatar in one horizontal row and applies the chosen one to a user account. In
 * the creation wizard, when a listener was given, the choice goes into the wizard's user object
 * and the flow either opens the ratings step or finishes the wizard. Without a listener the
 * account is updated on the server behind a progress bar, and the fragment pops the back stack
 * whether the update succeeds or fails. onResume focuses the row and scrolls to the avatar chosen
 * earlier or to the user's stored one.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.RatingsFragment;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The class is used to select an avatar during create/edit user.
 */
public class AvatarSelectionFragment extends BrandedSupportFragment implements Promise.Hopeful {

	public static final String TAG = "AvatarSelectionFragment";

	private OnWizardFinishListener onWizardFinishListener;
	private UserAccountObject currentUser;

	private ProgressBarManager progressBarManager = new ProgressBarManager();

	/**
	 * Listener and user are set as plain fields, not stored in arguments.
	 */
	public static AvatarSelectionFragment newInstance(OnWizardFinishListener onWizardFinishListener,
														 UserAccountObject currentUser) {
		AvatarSelectionFragment fragment = new AvatarSelectionFragment();
		fragment.onWizardFinishListener = onWizardFinishListener;
		fragment.currentUser = currentUser;
		return fragment;
	}

	/**
	 * Wraps the fragment in a CustomGuidedStepFragment so it can be pushed onto the guided-step
	 * stack like the PIN steps.
	 */
	public static GuidedStepSupportFragment newInstanceInGuidedStepFragment(
			OnWizardFinishListener onWizardFinishListener,
			final UserAccountObject user) {
		AvatarSelectionFragment fragment = newInstance(onWizardFinishListener, user);
		CustomGuidedStepFragment guidedStepFragment =
				new CustomGuidedStepFragment();
		guidedStepFragment.setCustomMainFragmentInst(
				fragment, AvatarSelectionFragment.TAG);
		return guidedStepFragment;
	}

	private BrowseFrameLayout avatarView;
	private String selectedAvatarId;
	private ListRowPresenter avatarRowPresenter;
	private Presenter.ViewHolder viewHolder;

	/**
	 * Empty until onCreateView fills it, so getSelectionPosition returns 0 before then.
	 */
	private List<String> avatarsList = Collections.emptyList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ConstraintLayout root = (ConstraintLayout) inflater.inflate(
				R.layout.avatar_selection_layout, container, false);

		installTitleView(inflater, root, savedInstanceState);
		final BadgeTitleView titleView = (BadgeTitleView) getTitleView();
		titleView.showTitle(true);

		setTitle(getString(R.string.profiles_lbl_avatars_page_title));
		setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));

		// Load all local avatars
		avatarsList = new ArrayList<>(LoginUtils.AVATARS.keySet());

		avatarView = root.findViewById(R.id.accounts_view);
		// The row is sized to its content and capped at the screen width; see getLayoutParams.
		avatarView.setLayoutParams(getLayoutParams(root, avatarsList.size()));

		avatarRowPresenter = new ListRowPresenter(3,false);
		avatarRowPresenter.setShadowEnabled(false);
		avatarRowPresenter.setSelectEffectEnabled(true);

		// No rows fragment hosts this row, so its view holder is created and bound by hand and its
		// view is added to avatarView below.
		viewHolder = avatarRowPresenter.onCreateViewHolder(avatarView);

		CustomObjectAdapter objectAdapter =
				new CustomObjectAdapter(new AvatarPresenter());
		objectAdapter.replaceAll(avatarsList);
		ListRow accountsListRow = new ListRow(null, objectAdapter);

		avatarRowPresenter.onBindViewHolder(viewHolder, accountsListRow);
		// The clicked item is the avatar id string bound by AvatarPresenter.
		avatarRowPresenter.getRowViewHolder(viewHolder)
				.setOnItemViewClickedListener(new OnItemViewClickedListener() {
					@Override
					public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
											  RowPresenter.ViewHolder rowViewHolder, Row row) {

						avatarSelected((String) item);
					}
				});

		avatarView.addView(viewHolder.view);

		// Every focus search that reaches this frame returns the view that already has focus, so
		// such moves keep focus where it is.
		avatarView.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
			@Override
			public View onFocusSearch(View focused, int direction) {
				return focused;
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus is requested before scrolling, so the row is focused when it moves to the
		// remembered avatar.
		avatarView.requestFocus();
		((ListRowPresenter.ViewHolder) avatarRowPresenter.getRowViewHolder(viewHolder))
				.getGridView().scrollToPosition(getSelectionPosition());
	}

	private ConstraintLayout.LayoutParams getLayoutParams(ConstraintLayout root, int itemCount) {
		int gridMargin = (int)getResources().getDimension(R.dimen.lb_browse_item_horizontal_spacing);
		int itemWidth = (int)getResources().getDimension(R.dimen.avatar_choose_card_width);
		int gridOffsetX = (int)getResources().getDimension(R.dimen.lb_browse_padding_start);

		// Example: 3 items 200 wide, 10 spacing and 50 start padding give 3*200 + 2*10 + 2*50 =
		// 720. The max() keeps the spacing at 0 when there are no items.
		int width = itemCount * itemWidth + Math.max(0, itemCount - 1) * gridMargin + 2 * gridOffsetX;
		// A row as wide as the screen or wider falls back to MATCH_PARENT and scrolls instead.
		if (width >= LayoutUtils.getScreenWidth()) {
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		ConstraintLayout.LayoutParams layoutParams =
				new ConstraintLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Constraining all four sides to the root centers the row both ways.
		layoutParams.bottomToBottom = root.getId();
		layoutParams.topToTop = root.getId();
		layoutParams.leftToLeft = root.getId();
		layoutParams.rightToRight = root.getId();
		return layoutParams;
	}

	/**
	 * Called when the user chooses an avatar.
	 */
	private void avatarSelected(String avatarId) {
		selectedAvatarId = avatarId;
		// A listener means wizard mode, where nothing is sent to the server here.
		if (onWizardFinishListener != null) {
			currentUser.setUrlUserAvatar(avatarId);
			if (onWizardFinishListener.shouldShowRatingsScreens()) {
				GuidedStepSupportFragment.add(getActivity().getSupportFragmentManager(),
						RatingsFragment.newInstance(ItvObjectType.MOVIE_RATING, currentUser, onWizardFinishListener));
			} else {
				onWizardFinishListener.onFinish(currentUser);
				// Closes the whole guided-step sequence after the listener has taken the finished
				// user.
				GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(
						getActivity().getSupportFragmentManager()).finishGuidedStepSupportFragments();
			}
		} else {
			// Edit mode: the server update runs behind the progress bar.
			progressBarManager.show();
			currentUser.setUrlUserAvatar(avatarId);
			ItvSession itvSession = ItvSession.getInstance();
			itvSession.getUsers().updateAccount(itvSession.getSessionData(), currentUser, true)
					.subscribe(new Promise.UICallback<UserAccountFullInfo>(this) {
						@Override
						protected void onArrival(UserAccountFullInfo result) {
							progressBarManager.hide();
							getActivity().getSupportFragmentManager().popBackStack();
						}

						@Override
						protected void onError(Exception error) {
							progressBarManager.hide();
							ErrorActivity.showError(getActivity(), R.string.error_account_info_update);
							// The error screen is shown and the fragment is then popped, so a
							// failed update also leaves the screen.
							getActivity().getSupportFragmentManager().popBackStack();
						}
					});
		}
	}

	private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

	@Override
	public <T, P extends Promise<T>> P hope(P promise) {
		return hopes.hold(promise);
	}

	/**
	 * Example: if the list is [a, b, c] and b was clicked, this returns 1. Otherwise, in edit
	 * mode, it returns the position of the user's stored avatar, and 0 if nothing matches.
	 */
	private int getSelectionPosition() {
		if (selectedAvatarId != null) {
			int index = avatarsList.indexOf(selectedAvatarId);
			if (index >= 0) {
				return index;
			}
		}
		// The stored avatar is looked up only when no listener is set, meaning the account is
		// being edited.
		if (currentUser != null && onWizardFinishListener == null) {
			for (int i = 0; i < avatarsList.size(); i++) {
				// equals() is called on the list entry, so a null stored avatar simply matches
				// nothing.
				if (avatarsList.get(i).equals(currentUser.getUrlUserAvatar())) {
					return i;
				}
			}
		}
		return 0;
	}

}
