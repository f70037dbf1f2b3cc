/*
 * Runs the TV app's main browse screen: a Leanback side menu of header rows built from the
 * configured navigation, and a content area whose fragment is chosen by the selected row. loadData
 * and refresh wait for the session's home promise, then turn each NavItem into a Row in
 * mRowsAdapter, either appending rows directly or diffing them in. The header-selection listener
 * set in onResume skips rows that cannot be clicked and calls the superclass's private
 * onRowSelected through reflection, which leads to PageRowFragmentFactory building the content
 * fragment. Launch-intent URIs are handled after a short delay by handleLaunchIntent and
 * openContent. The fields activeRowId, lastSelectedHeaderId, markedActiveView and
 * lastFocusedCustomViewInMenu are shared across focus, selection and highlight code.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.HeadersSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.DividerRow;
import androidx.leanback.widget.FocusHighlightHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.BackNavigation;
import com.vallenex.itvfusion.tv.yourtv.ClickableRow;
import com.vallenex.itvfusion.tv.yourtv.GoFullscreenRow;
import com.vallenex.itvfusion.tv.yourtv.NoResultsFragment;
import com.vallenex.itvfusion.tv.yourtv.ParentalRow;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.StripeOnItemViewClickListener;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.detailed.PurchasePageFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.fullscreen.FullscreenPurchasePageFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.account_settings.AccountSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.setting.SettingFragment;
import com.vallenex.itvfusion.tv.yourtv.topten.TopTenFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;
import com.vallenex.itvfusion.tv.yourtv.widget.BrowseFragmentCustomBrowseFrameLayout;
import com.vallenex.itvfusion.tv.yourtv.widget.ProfileMenuView;

import java.util.Objects;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends BrowseSupportFragment implements Refreshable, BackNavigation {

	/**
	 * Serves as both the log tag and the fragment-manager tag that getHomeFragment looks up.
	 */
	public static final String TAG = "HomeFragment";
	/**
	 * Direction codes for getAdjacentRow: DOWN steps to index +1, and any other value, including
	 * UP, steps to index -1.
	 */
	private static final int MENU_NAVIGATING_DOWN = 0;
	private static final int MENU_NAVIGATING_UP = 1;

	/**
	 * Fixed header ids for rows that do not get their id from hashing a NavItem id, as addRow and
	 * the factory do for every other row.
	 */
	private static final long HEADER_FULLSCREEN = 500;
	private static final long HEADER_PARENTAL = 600;
	private static final long HEADER_SETTINGS = 700;
	/**
	 * Deep-link URI that openContent treats as a settings request; handleLaunchIntent leaves the
	 * activity intent in place when this exact string was handled.
	 */
	public static final String CONTENT_SETTINGS_QUICK = "content://settings/quick";

	/**
	 * Rows of these classes carry no NavItem, so the diff callback counts two rows as the same
	 * item when both are instances of one of these classes.
	 */
	private static final Class[] SINGLETON_ROW_CLASSES = new Class[] {
			DividerRow.class,
			GoFullscreenRow.class,
			ParentalRow.class,
	};

	/**
	 * Sentinel values for activeRowId: PROFILE means the profile menu view is the active entry,
	 * and NONE means no header has been made active yet.
	 */
	private static final int ACTIVE_ID_PROFILE = -2;
	private static final int ACTIVE_ID_NONE = -1;

	/**
	 * Holds the session promise subscriptions made by this fragment; onDestroyView drops them.
	 */
	private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
	/**
	 * Header rows. The adapter is created in loadData and kept across view recreation, so
	 * onViewCreated only loads data when it is still null.
	 */
	private ArrayObjectAdapter mRowsAdapter;
	/**
	 * Set on every arrival of the home promise; many methods dereference it and so need data to
	 * have loaded first.
	 */
	private ManagerHolder managers;

	/**
	 * Reflective handle to BrowseSupportFragment's private onRowSelected(int); it stays null if
	 * the lookup fails, and the header listener then catches the failed invoke.
	 */
	private Method onRowSelectedMethod;
	private ColorStateList headerItemTextColorNormal;

	/**
	 * The parental row currently in the menu, or null; onUserUpdated uses null to decide whether a
	 * new one must be inserted.
	 */
	private ParentalRow parentalRow;
	/**
	 * Created in onCreate; its lastCreatedFragment backs refresh and the fragment getters.
	 */
	private PageRowFragmentFactory mPageRowFactory;
	private ActionListener listener;

	/**
	 * Defaults to true; onCreate overrides it from the optional "nav_gradient" bool resource.
	 */
	private boolean hasGradientMask = true;
	private boolean hasGradientBackground;
	/**
	 * Set in onCreate and read by onCreateHeadersSupportFragment to choose the custom headers
	 * fragment.
	 */
	private boolean isCustomDrawer;
	private ProfilePageRow mProfilePageRow;

	/**
	 * Attached to the GoFullscreenRow only while the activity reports playback, through
	 * setGoFullscreenRowEnabled.
	 */
	private final View.OnClickListener goFullscreenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((SingleActivity) requireActivity()).bringPlaybackToFront();
		}
	};
	/**
	 * True while the profile menu view reports itself selected; markActiveHeaderItem reads it.
	 */
	private boolean profileMenuIsSelected;
	/**
	 * Id of the header whose content is shown, or one of the sentinels; markActiveHeaderItem draws
	 * it as activated.
	 */
	private long activeRowId = ACTIVE_ID_NONE;
	/**
	 * View currently set to activated, so the next markActiveHeaderItem pass can clear it.
	 */
	private View markedActiveView;
	/**
	 * Id of the last header routed to onRowSelected; it is used to detect the direction of travel,
	 * for analytics and for highlighting.
	 */
	private long lastSelectedHeaderId;
	private ProfileMenuView profileMenuView;
	/**
	 * While non-null, header selection events are ignored and this view receives focus when the
	 * menu opens.
	 */
	private View lastFocusedCustomViewInMenu;

	private final boolean SIMULATE_FRAGMENT_RECREATION = false;
	private boolean simulatedFragmentWasCreated;

	/**
	 * Runs delayed, so it checks isAdded before touching the activity.
	 */
	private final Runnable handleLaunchIntentRunnable = () -> {
		if (isAdded()) {
			handleLaunchIntent();
		}
	};

	public HomeFragment() {
		simulatedFragmentWasCreated = false;
	}

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	/**
	 * Computes the drawer flags before the view exists, because onCreateHeadersSupportFragment
	 * reads isCustomDrawer when the headers fragment is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ItvLog.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// getIdentifier returns 0 when the resource is absent, which keeps the default mask of
		// true.
		int identifier = getResources().getIdentifier("nav_gradient", "bool", requireContext().getPackageName());
		if (identifier != 0) {
			hasGradientMask = getResources().getBoolean(identifier);
		}

		// A background gradient is used only when all three color resources exist.
		hasGradientBackground =
				getResources().getIdentifier("nav_gradient_top", "color", requireContext().getPackageName()) != 0 &&
						getResources().getIdentifier("nav_gradient_middle", "color", requireContext().getPackageName()) != 0 &&
						getResources().getIdentifier("nav_gradient_bottom", "color", requireContext().getPackageName()) != 0;

		// A custom drawer is used when the mask is off or a gradient background exists; for
		// example, nav_gradient=false with no colors gives true.
		isCustomDrawer = !hasGradientMask || hasGradientBackground;

		// Looks up the private superclass method once; setAccessible allows it to be called later
		// from the header listener.
		try {
			onRowSelectedMethod = BrowseSupportFragment.class.getDeclaredMethod("onRowSelected", int.class);
			onRowSelectedMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
			ItvLog.e(TAG, "Can't access super.onRowSelected() method");
		}

		enableMainFragmentScaling(getResources().getBoolean(R.bool.row_scaling_enabled));

		setupUi();

		// When no listener is set, the host activity is used if it implements ActionListener; the
		// factory passes it on to the EPG, purchase and top-ten pages.
		if (listener == null && getActivity() instanceof ActionListener) {
			listener = (ActionListener) getActivity();
		}

		// One factory serves both row types, so lastCreatedFragment follows whichever page was
		// opened last.
		mPageRowFactory = new PageRowFragmentFactory(listener);
		getMainFragmentRegistry().registerFragment(PageRow.class, mPageRowFactory);
		getMainFragmentRegistry().registerFragment(ProfilePageRow.class, mPageRowFactory);

		setBrowseTransitionListener(new BrowseTransitionListener() {
			@Override
			public void onHeadersTransitionStart(boolean withHeaders) {
				Fragment currentFragment = getCurrentMainFragment();
				if (currentFragment != null) {
					// The title is shown only when the menu is closed and the content is not a
					// purchase page.
					boolean show = !(currentFragment instanceof PurchasePageFragment
							|| currentFragment instanceof FullscreenPurchasePageFragment);
					((BadgeTitleView) getTitleView()).showTitle(show && !withHeaders);
					if (currentFragment instanceof HeaderFragmentListener) {
						((HeaderFragmentListener) currentFragment).onHeaderFragmentTransitionStart(withHeaders);
					}
					// Entering account settings with the menu closed reports the "Account" screen.
					if (currentFragment instanceof AccountSettingsFragment && !withHeaders) {
						AnalyticsEventListenerImpl.screenPresented("Account");
					}
				}
			}

			@Override
			public void onHeadersTransitionStop(boolean withHeaders) {
				super.onHeadersTransitionStop(withHeaders);

				// Opening the menu reports "NavPanel". Closing it reports only when the last
				// header matches a non-CUSTOM_APP NavItem, under the header name or "EPG"; for
				// example, closing on the EPG row reports "EPG", while a custom app row leaves
				// reportScreenId false.
				reportScreenId = withHeaders;
				screenName = "NavPanel";

				if (!withHeaders) {
					int headerPosition = getHeaderPosition(lastSelectedHeaderId);
					if (mRowsAdapter != null && headerPosition >= 0 && headerPosition < mRowsAdapter.size()) {
						Row row = (Row) mRowsAdapter.get(headerPosition);
						HeaderItem headerItem = row.getHeaderItem();
						long headerId = headerItem.getId();
						screenName = headerItem.getName();

						// Header ids are the hashCode of NavItem ids, as made in addRow, so
						// matching is done by hashing again.
						for (NavItem item : managers.configManager.getNavigation()) {
							if (item.id.hashCode() == headerId) {
								if (item.contentType != Stripe.ContentType.CUSTOM_APP) {
									reportScreenId = true;
									if (item.contentType == Stripe.ContentType.EPG) {
										screenName = "EPG";
									}
									break;
								}
							}
						}
					}
				}

				reportScreenName();
			}
		});

		// Assumes the host is a SingleActivity.
		SingleActivity activity = (SingleActivity)getActivity();
		activity.showPushNotificationIfNeeded();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Adds header presenters: ProfilePageRow gets its own presenter, and ClickableRow and Row
		// get the icon presenter. ClassPresenterSelector looks up superclasses, so other Row
		// subclasses fall back to the Row entry.
		PresenterSelector presenterSelector = getHeadersSupportFragment().getPresenterSelector();
		if (presenterSelector instanceof ClassPresenterSelector) {
			ClassPresenterSelector classPresenterSelector = (ClassPresenterSelector) presenterSelector;
			classPresenterSelector.addClassPresenter(ClickableRow.class, new IconHeaderItemPresenter(getActivity()));
			classPresenterSelector.addClassPresenter(ProfilePageRow.class, new ProfileHeaderItemPresenter());
			classPresenterSelector.addClassPresenter(Row.class, new IconHeaderItemPresenter(getActivity()));
		}

		// Sets up focus highlight on header items with scaling disabled.
		FocusHighlightHelper.setupHeaderItemFocusHighlight(getHeadersSupportFragment().getBridgeAdapter(), false);

		if (mRowsAdapter == null) {
			loadData();
		}

		// Posted so the header views found by id exist before they are set up.
		view.post(() -> initHeaderFragmentCustomViews(view));

		BrowseFragmentCustomBrowseFrameLayout framRoot = view.findViewById(R.id.browse_frame);
		// Going down in the content while the menu is closed must not land focus on menu views, so
		// that target is refused by returning null.
		framRoot.setCallbacks(new BrowseFragmentCustomBrowseFrameLayout.Callbacks() {
			@Override
			public View verifyFocusSearch(View focused, int direction, View next) {
				if (direction == View.FOCUS_DOWN) {
					if ((next instanceof ProfileMenuView || next instanceof RowHeaderView)
							&& !isShowingHeaders()) {
						ItvLog.v(TAG, "Prevent 'ProfileMenuView' from receiving focus, when menu closed and user navigating down in main fragment");
						return null;
					}
				}
				return next;
			}
		});

	}

	@Override
	protected boolean dispatchHeaderClick(Row row) {
		if (getVodStorefrontFragment() != null) {
			return getVodStorefrontFragment().checkForActionOnClick(row);
		}
		return false;
	}

	@Nullable
	@Override
	public HeadersSupportFragment onCreateHeadersSupportFragment() {
		return isCustomDrawer ? new CustomHeaderFragment() : super.onCreateHeadersSupportFragment();
	}

	/**
	 * Applies the optional gradient and brand logo, then wires the profile menu view and vertical
	 * focus movement between it and the header list.
	 */
	private void initHeaderFragmentCustomViews(View rootView) {
		if (hasGradientBackground) {
			View headerWrapper = rootView.findViewById(R.id.browse_headers_wrapper);
			GradientDrawable drawable = UIUtils.createVerticalGradient(requireActivity(), R.color.fastlane_background,
					"nav_solid_color", "nav_gradient_top", "nav_gradient_middle", "nav_gradient_bottom");
			if (headerWrapper != null) {
				headerWrapper.setBackground(drawable);
			}

			// The logo is replaced only when a "custom_brand_logo" drawable exists.
			int identifier = getResources().getIdentifier("custom_brand_logo", "drawable", requireContext().getPackageName());
			if (identifier != 0) {
				ImageView ivLandscape = rootView.findViewById(R.id.iv_header_logo);
				if (ivLandscape != null) {
					Drawable image = ResourcesCompat.getDrawable(getResources(), identifier, null);
					ivLandscape.setImageDrawable(image);
				}
			}
		}

		profileMenuView = rootView.findViewById(R.id.profile_menu_view);

		if (profileMenuView != null) {
			profileMenuView.setCallbacks(new ProfileMenuView.Callbacks() {
				@Override
				public void onSelectionChanged(boolean isSelected) {
					// Selecting the profile view makes it the active entry and the focus target
					// when the menu reopens; the grid relayout refreshes how the header rows are
					// drawn.
					if (isSelected) {
						lastFocusedCustomViewInMenu = profileMenuView;
						profileMenuIsSelected = true;
						activeRowId = ACTIVE_ID_PROFILE;
						markActiveHeaderItem();
						if (getHeadersSupportFragment() != null && getHeadersSupportFragment().getVerticalGridView() != null) {
							getHeadersSupportFragment().getVerticalGridView().requestLayout();
						}
					} else {
						profileMenuIsSelected = false;
					}
					// Signed-in users get account settings opened on selection, unless it is
					// already the content.
					if (isSelected && !(getCurrentMainFragment() instanceof AccountSettingsFragment) &&
							managers.sessionData != null && !managers.sessionData.isAnonymousLogin()) {
						setCustomMainFragment(new AccountSettingsFragment(), getString(R.string.account_lbl_page_heading));
					}
				}

				@Override
				public void onClicked() {
					// Anonymous users are sent to the sign-in screen; otherwise the menu closes
					// and focus moves into the content.
					if (managers.sessionData.isAnonymousLogin()) {
						((SingleActivity) getActivity()).showAnonymousLoginFragment(android.R.id.content);
					} else {
						startHeadersTransition(false);
					}
				}
			});
		}

		// It can run before managers arrives, so loadData calls it again on arrival.
		updateProfileMenuView();

		BrowseFrameLayout frame = rootView.findViewById(R.id.browse_headers_root);

		if (frame != null) {
			// Only up and down are handled here; returning null for other directions leaves focus
			// search to the frame's default.
			frame.setOnFocusSearchListener((focused, direction) -> {
				if (direction != View.FOCUS_DOWN && direction != View.FOCUS_UP) {
					return null;
				}

				View nextFocus = FocusFinder.getInstance().findNextFocus(frame, focused, direction);

				// Moving from the profile view back into the header list selects the last
				// selectable row by scanning back from the end. For example, with 5 rows where row
				// 4 is a divider, position 5 gives -1 and position 4 gives row 3.
				if (nextFocus instanceof RowHeaderView) {
					clearLastFocusedCustomViewInMenu();

					int count = mRowsAdapter.size();
					if (mRowsAdapter != null && count > 0) {
						int position = count;
						int nextRow;
						do {
							nextRow = getAdjacentRow(position--, MENU_NAVIGATING_UP);
						} while(nextRow == -1);
						setSelectedPosition(nextRow, false);
					}
				}
				return nextFocus;
			});

			frame.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
				@Override
				public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
					// Opening the menu restores focus to the remembered custom view when there is
					// one.
					View targetView = getCustomViewToFocusOnShowHeader();
					if (targetView != null) {
						return targetView.requestFocus();
					}
					return false;
				}
				@Override
				public void onRequestChildFocus(View child, View focused) {}
			});
		}
	}

	private void clearLastFocusedCustomViewInMenu() {
		lastFocusedCustomViewInMenu = null;
	}

	/**
	 * If a custom menu view holds focus while the menu shows, focus goes back to the header list
	 * before the selection changes.
	 */
	private void clearLastFocusedCustomViewInMenuAndTryFocusToMenu() {
		if (isShowingHeaders()) {
			// side menu custom view was focused
			// need to clear focus from here by giving focus back into side menu
			// before changing selection in main content
			if (lastFocusedCustomViewInMenu != null && lastFocusedCustomViewInMenu.isFocused()) {
				clearLastFocusedCustomViewInMenu();
				getHeadersSupportFragment().getView().requestFocus();
				return;
			}
		}

		clearLastFocusedCustomViewInMenu();
	}

	@Override
	public void setSelectedPosition(int position, boolean smooth) {
		// Selection changes are dropped once the fragment state has been saved.
		if (isStateSaved()) {
			return;
		}

		clearLastFocusedCustomViewInMenuAndTryFocusToMenu();
		super.setSelectedPosition(position, smooth);
	}

	@Override
	public void setSelectedPosition(int position, boolean smooth, Presenter.ViewHolderTask rowHolderTask) {
		clearLastFocusedCustomViewInMenuAndTryFocusToMenu();
		super.setSelectedPosition(position, smooth, rowHolderTask);
	}

	@Override
	public void setCustomMainFragment(Fragment fragment, CharSequence title) {
		if (mPageRowFactory != null) {
			mPageRowFactory.resetLastCreatedFragmentRowId();
		}
		super.setCustomMainFragment(fragment, title);
	}

	@Override
	public View getCustomViewToFocusOnShowHeader() {
		if (lastFocusedCustomViewInMenu != null) {
			return lastFocusedCustomViewInMenu;
		}
		return super.getCustomViewToFocusOnShowHeader();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Keeps the selected header vertically centered (50% window offset), with alignment
		// applied at both edges.
		VerticalGridView verticalGridView = getHeadersSupportFragment().getVerticalGridView();

		if (verticalGridView != null) {
			verticalGridView.setItemAlignmentOffset(0);
			verticalGridView.setItemAlignmentOffsetPercent(-1f);
			verticalGridView.setWindowAlignmentOffset(0);
			verticalGridView.setWindowAlignmentOffsetPercent(50f);
			verticalGridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
		}
	}

	/**
	 * Removing before posting means repeated calls within 500 ms produce only one run.
	 */
	private void handleLaunchIntentDelayed() {
		getView().removeCallbacks(handleLaunchIntentRunnable);
		getView().postDelayed(handleLaunchIntentRunnable, 500);
	}

	@Override
	public void onResume() {
		super.onResume();
		ItvLog.d(TAG, "onResume()");

		// Tells the activity whether the home view held focus on resume.
		if (getActivity() instanceof SingleActivity) {
			final View view = getView();
			if (view != null) {
				((SingleActivity) getActivity()).onHomeResumed(view.hasFocus());
			}
		}

		// Runs only once rows exist; before that, the loadData arrival schedules it.
		if (mRowsAdapter != null && getView() != null) {
			handleLaunchIntentDelayed();
		}

		AnalyticsEventListenerImpl.screenPresented("NavPanel");

		// The listener is set again on each resume.
		getHeadersSupportFragment().setOnHeaderViewSelectedListener((itemViewHolder, item) -> {
			final int selectedPosition = getHeadersSupportFragment().getSelectedPosition();
			if (item == null) {
				return;
			}

			// Selection events are ignored while a custom menu view is remembered as focused.
			if (lastFocusedCustomViewInMenu != null) {
				ItvLog.d(TAG, "onHeaderSelected() lastFocusedCustomViewInMenu=" + lastFocusedCustomViewInMenu);
				return;
			}

			ItvLog.d(TAG, "onHeaderSelected() position: " + selectedPosition + ", row class: " + item.getClass().getSimpleName());

			final long headerId = item.getHeaderItem().getId();
			final int currentHeaderPosition = getHeaderPosition(headerId);

			// A fullscreen row with no listener is skipped in the direction of travel. For
			// example, moving from position 3 to a disabled row at 4 selects the next selectable
			// row below; if there is none going down, focus moves to the profile view.
			if (item instanceof GoFullscreenRow && ((GoFullscreenRow) item).getOnClickListener() == null) {
				int navigationDirection = currentHeaderPosition > getHeaderPosition(lastSelectedHeaderId) ? MENU_NAVIGATING_DOWN : MENU_NAVIGATING_UP;
				final int nextRow = getAdjacentRow(currentHeaderPosition, navigationDirection);
				if (nextRow != -1) {
					// Posted so the new selection is applied after this callback returns.
					itemViewHolder.view.post(() -> getHeadersSupportFragment().setSelectedPosition(nextRow, true));
				} else if (navigationDirection == MENU_NAVIGATING_DOWN && profileMenuView != null) {
					focusToProfileMenuView();
				}
				return;
			}

			// Calls the superclass's private row-selection logic with the header fragment's
			// position.
			try {
				onRowSelectedMethod.invoke(HomeFragment.this, selectedPosition);
			} catch (Exception e) {
				// super.onRowSelected() is not reachable
				ItvLog.e(TAG, "onRowSelected() failed for position: " + selectedPosition, e);
			}
			lastSelectedHeaderId = headerId;
		});
	}

	/**
	 * Steps one position in the given direction, clamped to the list bounds, and recurses past
	 * dividers and ClickableRows with no listener. It returns -1 when such a skippable row sits at
	 * either end. For example, with 6 rows, going down from 2 where 3 is a divider returns 4.
	 */
	private int getAdjacentRow(int currentHeaderPosition, int navigationDirection) {
		int dir = (navigationDirection == MENU_NAVIGATING_DOWN) ? 1 : -1;

		final int nextRowPos = Math.max(0, Math.min(currentHeaderPosition + dir, mRowsAdapter.size() - 1));

		Row row = (Row) mRowsAdapter.get(nextRowPos);
		if (row instanceof ClickableRow && ((ClickableRow)row).getOnClickListener() == null
				|| row instanceof DividerRow) {
			return nextRowPos != 0 && nextRowPos != mRowsAdapter.size() - 1
					? getAdjacentRow(nextRowPos, navigationDirection) : -1;
		}
		return nextRowPos;
	}

	@Override
	public void onPause() {
		ItvLog.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		ItvLog.d(TAG, "onDestroyView()");
		// Cancels any pending launch-intent run before the view goes away.
		getView().removeCallbacks(handleLaunchIntentRunnable);
		hopes.drop();
		cleanupParentalRow();
		super.onDestroyView();
	}

	private void setupUi() {
		// Enables the header menu, and back closes the content to show the headers.
		setHeadersState(HEADERS_ENABLED);
		setHeadersTransitionOnBackEnabled(true);

		SearchOrbView.Colors colors = new SearchOrbView.Colors(
				getColor(R.color.search_normal),
				getColor(R.color.selected_background),
				getColor(android.R.color.black));
		setSearchAffordanceColors(colors);

		showTitle(TitleViewAdapter.FULL_VIEW_VISIBLE);

		headerItemTextColorNormal = ContextCompat.getColorStateList(requireActivity(), R.color.header_item_text_selector);

		// Paired with startEntranceTransition in the loadData arrival.
		prepareEntranceTransition();
	}

	private int getColor(int colorResId) {
		return ResourcesCompat.getColor(getResources(), colorResId, null);
	}

	private void loadData() {
		// The adapter is set before the promise arrives so rows can be appended straight into it.
		setAdapter(mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter()));

		hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
			@Override
			protected void onArrival(ManagerHolder value) {
				ItvLog.d(TAG, "onArrival() (mRowsAdapter: " + mRowsAdapter);
				managers = value;
				// Rows go straight into the adapter; the order home selection, profile update,
				// entrance transition, launch intent needs the rows to exist.
				createRows(value, mRowsAdapter::add);
				selectHome();

				updateProfileMenuView();

				startEntranceTransition();

				handleLaunchIntentDelayed();
			}

			@Override
			protected void onError(Exception error) {
				ItvLog.d(TAG, "Won't resume  because of error", error);
			}
		});
	}

	private void updateProfileMenuView() {
		// Does nothing until managers has arrived.
		if (profileMenuView != null && managers != null) {
			if (managers.sessionData.isAnonymousLogin()) {
				profileMenuView.setData(getString(R.string.anlogin_btn_sign_in),
						R.drawable.log_in_avatar_00);
			} else {
				profileMenuView.setData(managers.sessionData.getCurrentAccount());
			}
		}
	}

	@Override
	public void startHeadersTransitionInternal(boolean withHeaders) {
		Fragment currentFragment = getCurrentMainFragment();
		boolean transitAnyway =
				(currentFragment instanceof PurchasePageFragment || currentFragment instanceof FullscreenPurchasePageFragment)
						&& isShowingHeaders() && !currentFragment.isResumed() && currentFragment.isAdded();
		super.startHeadersTransitionInternal(transitAnyway || withHeaders);
	}

	private void createRows(ManagerHolder managers, Functions.Consumer<Row> consumer) {
		for (NavItem item : managers.configManager.getNavigation()) {
			addRow(item, consumer);
		}
		// On first load the rows are already in the adapter here; in updateNavigation they are not
		// yet, which is why it repeats this call after setItems.
		setGoFullscreenRowEnabled(((SingleActivity) getActivity()).hasPlayback());
	}

	private void updateNavigation() {
		hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
			@Override
			protected void onArrival(ManagerHolder value) {
				updateNavigation(value);
			}

			@Override
			protected void onError(Exception error) {
				ItvLog.d(TAG, "updateNavigation() failed  because of error", error);
			}
		});
	}

	/**
	 * Rebuilds all rows into a list and diffs them into the adapter, so unchanged rows keep their
	 * place.
	 */
	private void updateNavigation(ManagerHolder holder) {
		ItvLog.d(TAG, "updateNavigation() with size: " + holder.configManager.getNavigation().size());
		managers = holder;

		List<Row> newRows = new ArrayList<>();

		createRows(holder, newRows::add);

		mRowsAdapter.setItems(newRows, getDiffCallback());
		setGoFullscreenRowEnabled(((SingleActivity) getActivity()).hasPlayback());
	}

	@NonNull
	private DiffCallback getDiffCallback() {
		// parental rows are always reported as changed
		return new DiffCallback() {
			// Returns null for rows whose header is not an IconHeaderItem.
			private NavItem getNavItem(Object object) {
				HeaderItem headerItem = ((Row) object).getHeaderItem();
				return headerItem instanceof IconHeaderItem ?
						((IconHeaderItem) headerItem).getNavItem() :
						null;
			}

			private boolean areSingletons(Object object1, Object object2) {
				for (Class singletonClass : SINGLETON_ROW_CLASSES) {
					if (singletonClass.isInstance(object1) && singletonClass.isInstance(object2)) {
						return true;
					}
				}
				return false;
			}

			// Rows with NavItems match by NavItem id; otherwise they match only when both share a
			// singleton class, for example two DividerRows.
			@Override
			public boolean areItemsTheSame(Object object1, Object object2) {
				NavItem navItem1 = getNavItem(object1);
				NavItem navItem2 = getNavItem(object2);
				return navItem1 != null && navItem2 != null ?
						navItem1.id.equals(navItem2.id) :
						areSingletons(object1, object2);
			}

			@Override
			public boolean areContentsTheSame(Object object1, Object object2) {
				return (Functions.equals(getNavItem(object1), getNavItem(object2)) ||
						areSingletons(object1, object2)) &&
						!(object2 instanceof ParentalRow);
			}
		};
	}

	/**
	 * Selection order: the home header first, otherwise the EPG header, otherwise position 0 when
	 * the SEARCH lookup returns anything but 0; with none of these the default is position 1.
	 */
	public void selectHome() {
		int position = 1;
		long homeId = SharedUtils.getHeaderId(managers, true, false, Stripe.ContentType.UNKNOWN);
		if(homeId == -1) {
			long epgId = SharedUtils.getHeaderId(managers, false, false, Stripe.ContentType.EPG);
			if (epgId != -1) {
				position = getHeaderPosition(epgId);
			} else {
				// select first item in case there is no home
				if (SharedUtils.getHeaderId(managers, false, false, Stripe.ContentType.SEARCH) != 0) {
					position = 0;
				}
			}
		} else {
			position = getHeaderPosition(homeId);
		}

		setSelectedPosition(position, false);
	}

	public void selectEPG() {
		selectHeader(false, false, Stripe.ContentType.EPG);
	}

	/**
	 * Waits for managers, then selects the header found by the lookup. A non-home header also
	 * closes the menu, keeping focus in the browse container once.
	 */
	public void selectHeader(final boolean home, final boolean isVod, final Stripe.ContentType type) {
		hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
			@Override
			protected void onArrival(ManagerHolder value) {
				managers = value;
				long headerId = SharedUtils.getHeaderId(managers, home, isVod, type);

				int position = getHeaderPosition(headerId);

				if (position >= 0) {
					if (!home){
						setKeepBrowseContainerFocussedOnce(true);
						startHeadersTransition(false);
					}
					setSelectedPosition(position, false);
				}
			}

			@Override
			protected void onError(Exception error) {
				ItvLog.d(TAG, "selectHeader() failed because of error", error);
			}
		});
	}

	/**
	 * Handles only stripes whose button targetType is 3. A target page that is in the menu is
	 * selected; otherwise it is fetched and shown either as a purchase page or in the storefront.
	 */
	public void selectHeaderByPageId(final Stripe stripe, final String alternativeStripeTitle) {
		if (stripe.button.targetType != 3) {
			return;
		}

		final String pageId = stripe.button.targetObjectId;
		NavItem matchingNavItem = managers.configManager.getNavItemByPageId(pageId);
		int headerPosition = getHeaderPosition(matchingNavItem != null ?  matchingNavItem.id.hashCode() : -1);

		if (headerPosition >= 0) {
			setSelectedPosition(headerPosition, false);
		} else {
			managers.configManager.promisePage(pageId)
					.subscribe(new Promise.UICallback<NavigationPage>(this) {
						@Override
						protected void onArrival(NavigationPage result) {
							if (result != null) {
								if (result.purchasePageItem != null) {
									Fragment fragment = createPurchaseFragment(result);
									((SingleActivity) getActivity()).presentFragment(fragment, fragment.getClass().getSimpleName());
								} else if ((result.getStripes() != null) &&
										(result.getStripes().size() > 0)) {
									// The alternative title replaces the stripe title when it is
									// not empty.
									if (!TextUtils.isEmpty(alternativeStripeTitle)) {
										getVodStorefrontFragment().openPage(result, alternativeStripeTitle, 2);
									} else {
										getVodStorefrontFragment().openPage(result, stripe.getTitle(), 2);
									}
								}
							}
						}

						@Override
						protected void onError(Exception error) {
							ItvLog.e(TAG, "selectHeaderByPageId() failed to open page: " + pageId, error);
						}
					});
		}
	}

	private void addProfileRow(long headerId, int headerTitleResId) {
		IconHeaderItem headerItem = new IconHeaderItem(headerId, getString(headerTitleResId));
		mProfilePageRow = new ProfilePageRow(headerItem, managers.sessionData.getCurrentAccount());
		mRowsAdapter.add(mProfilePageRow);
	}


	@Override
	public void refresh() {
		updateNavigation();
		if (mPageRowFactory.lastCreatedFragment instanceof Refreshable &&
				mPageRowFactory.lastCreatedFragment.getView() != null) {
			ItvLog.d(TAG, "refresh()");
			((Refreshable) mPageRowFactory.lastCreatedFragment).refresh();
		}
	}

	/**
	 * Returns the row at once and adds its click listener later, when the app list arrives. The
	 * row is removed when no matching app is found or the app fails the region, device-type or
	 * service checks.
	 */
	private Row createCustomAppMenuRow(final HeaderItem headerItem) {
		final ClickableRow[] row = {new ClickableRow(headerItem)};
		Promise<List<CommonInfo>> promise = ItvSession.getInstance().getSessionData().getAppListPromise();
		promise.subscribe(new Promise.UICallback<List<CommonInfo>>(getActivity()) {
			@Override
			protected void onArrival(List<CommonInfo> result) {
				// The index is looked up on arrival; a row no longer in the adapter gives -1, and
				// then nothing is changed.
				int rowPosition = mRowsAdapter.indexOf(row[0]);
				Pair<AppLibraryItem, AppLibraryItem.AppEvents> pair =
						getNavigationAppItem(managers.configManager.getNavigation(), headerItem, result);

				if (pair != null) {
					final AppLibraryItem appLibraryItem = pair.first;
					final AppLibraryItem.AppEvents appEvents = pair.second;
					if (appLibraryItem != null
							&& AppLibraryItem.hasRegionMatch(appLibraryItem)
							&& AppLibraryItem.hasDeviceTypeMatch(appLibraryItem)
							&& AppLibraryItem.hasServiceMatch(appLibraryItem)) {
						row[0].setClickListener(view -> {
							String deeplink = AppLibraryItem.constructLinkWithParams(appLibraryItem, appEvents);
							TvUtils.startApplication(getActivity(), deeplink);
						});
						// Rebinds the row so its header picks up the new listener.
						if (rowPosition > -1 && rowPosition < mRowsAdapter.size()) {
							// refresh row to pick up the click listener
							mRowsAdapter.notifyArrayItemRangeChanged(rowPosition, 1);
						}
					} else {
						// remove row
						if (rowPosition > -1 && rowPosition < mRowsAdapter.size()) {
							mRowsAdapter.removeItems(rowPosition, 1);
						}
					}
				} else {
					// remove row
					if (rowPosition > -1 && rowPosition < mRowsAdapter.size()) {
						mRowsAdapter.removeItems(rowPosition, 1);
					}
				}

			}

			@Override
			protected void onError(Exception error) {
				ItvLog.e(TAG, "Error with getAppListPromise");
			}
		});
		return row[0];
	}

	/**
	 * Finds the appId of the CUSTOM_APP nav item whose hashed id equals the header id, with the
	 * last match winning, then returns the first library app with that id together with its
	 * nav-panel event, or null.
	 */
	private Pair<AppLibraryItem, AppLibraryItem.AppEvents> getNavigationAppItem(List<NavItem> navigation,
																				final HeaderItem headerItem,
																				List<CommonInfo> appsLibraryList) {

		long itemId = headerItem.getId();
		String appId = "";
		final List<NavItem> navigationRows = managers.configManager.getNavigation();
		for (NavItem item : navigationRows) {
			if (item.id.hashCode() == itemId) {
				if (item.contentType == Stripe.ContentType.CUSTOM_APP) {
					appId = item.appId;
				}
			}
		}

		for (CommonInfo app : appsLibraryList) {
			// Assumes every entry in the app list is an AppLibraryItem.
			AppLibraryItem appLibraryItem = (AppLibraryItem) app;
			if (appLibraryItem.getId().equals(appId)) {
				AppLibraryItem.AppEvents appEvents =
						AppLibraryItem.findEventByAppItem(AppLibraryItem.AppEvents.Source.NavPanelItem,
						appLibraryItem);
				return new Pair<>(appLibraryItem, appEvents);
			}
		}
		return null;
	}

	private Row createClickabeRow(HeaderItem headerItem, View.OnClickListener listener) {
		ClickableRow row = new ClickableRow(headerItem);
		row.setClickListener(listener);
		return row;
	}

	/**
	 * Returns null when parental control is disabled, and addRow then adds nothing.
	 */
	private ParentalRow createParentalLockRow(ParentalControlManager manager) {
		if (manager.isDisabled()) {
			return null;
		}

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A locked state starts the unlock flow. Otherwise any pending lock check is
				// cancelled, the manager is locked, and refresh rebuilds the rows; parental rows
				// always diff as changed, so the row is redrawn.
				if (manager.isLocked()) {
					((SingleActivity) getActivity()).unlockParental(null);
				} else {
					AndroidTvApp.cancelLockParentalCheck();
					manager.lock(1);
					refresh();
				}
			}
		};

		IconHeaderItem headerItem = new IconHeaderItem(HEADER_PARENTAL,
				getString(R.string.parental_btn_nav_item_unlock), R.drawable.ic_parental_white);
		ParentalRow row = new ParentalRow(headerItem);
		row.setClickListener(clickListener);
		return row;
	}

	/**
	 * Maps each NavItem content type to a row type. Most rows use the NavItem id's hashCode as
	 * header id, while the fullscreen row uses the fixed id and its own title.
	 */
	private void addRow(final NavItem item, Functions.Consumer<Row> consumer) {
		final long headerId = item.id.hashCode();
		final String label = item.getTitle();
		IconHeaderItem headerItem = new IconHeaderItem(headerId, label, item);
		Row row = null;
		switch (item.contentType) {
			case DIVIDER:
				row = new DividerRow();
				break;
			case CUSTOM_APP:
				row = createCustomAppMenuRow(headerItem);
				break;
			case SEARCH:
				row = createClickabeRow(headerItem, view -> TvUtils.startSearch(getActivity()));
				break;
			case PARENTAL:
				// Forgets the old parental row before the new one is assigned.
				cleanupParentalRow();
				row = parentalRow = createParentalLockRow(managers.parental);
				break;
			case FULLSCREEN:
				headerItem = new IconHeaderItem(HEADER_FULLSCREEN, getString(R.string.playback_opt_nav_item_fullscreen),
						R.drawable.ic_goto_fullscreen_selector);
				row = new GoFullscreenRow(headerItem);
				break;
			case APPS_MENU:
				row = createClickabeRow(headerItem, view -> TvUtils.openAppsMenu(getActivity()));
				break;
			case PLAYBACK_CONTROL:
			case CONTENT_DETAILS:
				// Clicks act on the first stripe of the item's page, and only when that page has
				// stripes.
				row = createClickabeRow(headerItem, view -> {
					if (item.getPage() != null && item.getPage().getStripes() != null && item.getPage().getStripes().size() > 0) {
						Stripe stripe = item.getPage().getStripes().get(0);
						handleMenuRowClick(stripe);
					}
				});
				break;
			default:
				row = new PageRow(headerItem);
				break;
		}

		if (row != null) {
			consumer.accept(row);
		}
	}

	/**
	 * Loads the stripe's items and runs the stripe click handling on the first one; an empty
	 * result shows the no-results screen instead.
	 */
	private void handleMenuRowClick(Stripe stripe) {
		ItvLog.d(TAG, "handleMenuRowClick, stripe=" + stripe);
		stripe.getPagingPromise().subscribe(new Promise.UICallback<List<?>>(this) {
			@Override
			protected void onArrival(List<?> value) {
				ItvLog.d(TAG, "handleMenuRowClick, onArrival() value=" + value);
				SingleActivity activity = (SingleActivity) getActivity();
				if (activity != null && value != null && value.size() > 0) {
					Object item = value.get(0);
					new StripeOnItemViewClickListener(activity) {
						@Override
						public Stripe getStripe(Object o, RowPresenter.ViewHolder rowViewHolder, Row row) {
							return stripe;
						}

						@Override
						public ManagerHolder getManagerHolder() {
							return managers;
						}

						@Override
						public ContentSelectedObject getContentSelectedObject(Row row, Object item, RowPresenter.ViewHolder itemViewHolder) {
							return null;
						}

						@Override
						public void willClick(Object o) { }
					}.onItemClicked(null, item, null, null);
				} else if (activity != null) {
					activity.presentFragment(NoResultsFragment.newInstance(), "NoResultsFragment");
				}
			}

			@Override
			protected void onError(Exception error) {
				ItvLog.d(TAG, "handleMenuRowClick, onError() cause", error);
			}
		});
	}

	/**
	 * Needs SingleActivity to be active, an intent with data, and the top fragments closed. It
	 * then waits for managers, skips while AI onboarding shows, and passes the URI to openContent.
	 */
	private void handleLaunchIntent() {
		if (!AndroidTvApp.getInstance().isSingleActivityActive()) {
			return;
		}

		final SingleActivity activity = (SingleActivity) getActivity();

		if (activity == null) {
			return;
		}

		final Intent intent = activity.getIntent();
		if (intent != null && intent.getData() != null) {
			final String uriString = intent.getDataString();
			if (activity.tryCloseTopFragments() && uriString != null) {
				hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
					@Override
					protected void onArrival(ManagerHolder value) {
						if (activity.isShowingAiOnboarding()) {
							return;
						}

						boolean handled = openContent(uriString);

						if (handled) {
							// A handled URI clears the activity intent, except the quick-settings
							// URI; unhandled URIs go to the activity's key-code handling.
							if (!(CONTENT_SETTINGS_QUICK.equals(uriString))) {
								activity.setIntent(new Intent());
							}
						} else {
							activity.handleIntentWithKeyCode(intent);
						}
					}

					@Override
					protected void onError(Exception error) {
						ItvLog.d(TAG, "handleLaunchIntent() failed because of error", error);
					}
				});
			}
		}
	}

	public boolean openContent(String uriString) {
		SingleActivity activity = (SingleActivity) getActivity();
		if (activity == null) {
			return false;
		}

		String itemPath = uriString.replaceAll(".*://", "");
		final boolean moveToHeaders = "content/home".equals(itemPath);
		long headerId = -1;
		switch (itemPath) {
			case "content/settings":
			case "settings/quick":
				navigateToProfileSettings();
				return true;
			case "content/livetv":
				activity.handleGuideKeyPress();
				return true;
			case "content/vod":
				headerId = SharedUtils.getHeaderId(managers, false, true, Stripe.ContentType.VOD);
				break;
			case "content/recordings":
				headerId = SharedUtils.getHeaderId(managers, false, false, Stripe.ContentType.RECORDINGS);
				break;
			case "content/home":
				headerId = SharedUtils.getHeaderId(managers, true, false, Stripe.ContentType.UNKNOWN);
				break;
			default:
				ItvLog.w(TAG, "Can't handle intent data: " + itemPath);
				break;
		}

		// Any other path keeps headerId at -1, which leaves position at -1.
		int position = -1;
		if (headerId != -1) {
			position = getHeaderPosition(headerId);
		}
		// Of the other links, only those that resolve to a header position count as handled.
		boolean handled = position != -1;
		// Returns to home, shows the navigation, and selects the target header only when it is not
		// already selected.
		if (handled) {
			activity.popBackstackToHome();
			activity.showNavigation();

			if (getSelectedPosition() != position) {
				setSelectedPosition(position, false);
			}

			//noinspection ConstantConditions
			getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					getView().getViewTreeObserver().removeOnPreDrawListener(this);

					getView().postDelayed(() -> {
						if (isAdded()) {
							startHeadersTransition(moveToHeaders);
						}
					}, 300);

					return false;
				}
			});
		}

		return handled;
	}

	/**
	 * Does nothing without a profile view. Otherwise it returns to home, then after 300 ms opens
	 * the menu and focuses the profile view.
	 */
	private void navigateToProfileSettings() {
		if (profileMenuView != null) {
			SingleActivity activity = (SingleActivity) getActivity();
			activity.popBackstackToHome();
			activity.showNavigation();
			getView().postDelayed(() -> {
				if (isAdded()) {
					startHeadersTransition(true);
					focusToProfileMenuView();
				}
			}, 300);
		}
	}

	private void focusToProfileMenuView() {
		if (profileMenuView != null) {
			// Posted so the focus request runs after pending layout; afterwards focus is requested
			// on the fragment in android.R.id.content.
			profileMenuView.post(() -> {
				profileMenuView.requestFocus();
				selectContentFragment();
			});
		}
	}

	/**
	 * Searches from the end for an IconHeaderItem with the id. A row that is null makes
	 * requireNonNull throw, which is caught and leads to null.
	 */
	private IconHeaderItem getHeaderItemById(long headerId) {
		try {
			int i = mRowsAdapter.size() - 1;
			for (; i >= 0; --i) {
				HeaderItem headerItem = ((Row) Objects.requireNonNull(mRowsAdapter.get(i))).getHeaderItem();
				if (headerItem != null && headerItem.getId() == headerId && headerItem instanceof IconHeaderItem) {
					return (IconHeaderItem) headerItem;
				}
			}
		} catch (NullPointerException e) {
			ItvLog.w(TAG, "NullPointerException at getHeaderItemById: " + headerId);
		}
		return null;
	}

	/**
	 * Searches from the end, so when ids repeat the last row wins. Rows with no header item, such
	 * as dividers, are skipped, and -1 means not found.
	 */
	private int getHeaderPosition(long headerId) {
		for (int i = mRowsAdapter.size() - 1; i >= 0; --i) {
			HeaderItem headerItem = ((Row) mRowsAdapter.get(i)).getHeaderItem();
			if (headerItem != null && headerItem.getId() == headerId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Starts SingleActivity with the content URI as its intent data.
	 */
	public static void openContent(Context context, String content){
		Intent intent = new Intent(context, SingleActivity.class);
		intent.setData(Uri.parse(content));
		context.startActivity(intent);
	}

	/**
	 * Finds the first GoFullscreenRow and sets or clears its listener. Disabling it while it is
	 * selected moves the selection one row up (direction 1), unless account settings is the
	 * content.
	 */
	public void setGoFullscreenRowEnabled(boolean enabled){
		if (mRowsAdapter == null) {
			return;
		}

		int index = -1;
		for (int i = 0; i < mRowsAdapter.size(); ++i) {
			if (mRowsAdapter.get(i) instanceof GoFullscreenRow) {
				index = i;
				break;
			}
		}

		GoFullscreenRow goFulscreenBtn = index >= 0 ? (GoFullscreenRow) mRowsAdapter.get(index) : null;
		if (goFulscreenBtn != null){
			if(enabled)
				goFulscreenBtn.setClickListener(goFullscreenListener);
			else {
				goFulscreenBtn.setClickListener(null);
				int rowPosition = getHeaderPosition(goFulscreenBtn.getId());
				if (getHeadersSupportFragment().getSelectedPosition() == rowPosition &&
						!(getCurrentMainFragment() instanceof AccountSettingsFragment)) {
					setSelectedPosition(getAdjacentRow(rowPosition, 1), true);
				}
			}

			//update this row
			mRowsAdapter.notifyItemRangeChanged(index, 1);
		}
	}

	/**
	 * The purchase item's template picks fullscreen or detailed.
	 */
	Fragment createPurchaseFragment(NavigationPage page) {
		if (page.purchasePageItem.isFullscreenTemplate()) {
			return FullscreenPurchasePageFragment.newInstance(page.purchasePageItem);
		} else {
			return PurchasePageFragment.newInstance(listener, page.getStripes(), page.purchasePageItem);
		}
	}

	/**
	 * Returns null unless the factory's last page is an EPG fragment.
	 */
	public EpgFragment getEpgFragment() {
		return mPageRowFactory.lastCreatedFragment instanceof EpgFragment ? (EpgFragment) mPageRowFactory.lastCreatedFragment : null;
	}

	public VodStorefrontFragment getVodStorefrontFragment() {
		return mPageRowFactory.lastCreatedFragment instanceof VodStorefrontFragment ? (VodStorefrontFragment) mPageRowFactory.lastCreatedFragment : null;
	}

	/**
	 * Returns the last page if it is either kind of purchase page, else null.
	 */
	public Fragment getPurchasePageFragment() {
		PurchasePageFragment purchasePageFragment = mPageRowFactory.lastCreatedFragment instanceof PurchasePageFragment ?
				(PurchasePageFragment) mPageRowFactory.lastCreatedFragment : null;
		return purchasePageFragment == null ?
				(mPageRowFactory.lastCreatedFragment instanceof FullscreenPurchasePageFragment ? (FullscreenPurchasePageFragment) mPageRowFactory.lastCreatedFragment : null) :
				purchasePageFragment;
	}

	/**
	 * A parental row is present only for signed-in users with parental control enabled; a new row
	 * goes before the last row, for example at index 7 of 8.
	 */
	public void onUserUpdated() {
		if (!managers.parental.isDisabled() && !managers.sessionData.isAnonymousLogin()) {
			if (parentalRow == null) {
				parentalRow = createParentalLockRow(managers.parental);
				mRowsAdapter.add(mRowsAdapter.size() - 1, parentalRow);
			}
		} else {
			if (parentalRow != null) {
				mRowsAdapter.remove(parentalRow);
				cleanupParentalRow();
			}
		}
		updateProfileMenuView();
	}

	public static HomeFragment getHomeFragment(FragmentManager fragmentManager){
		return (HomeFragment) fragmentManager.findFragmentByTag(TAG);
	}

	private void cleanupParentalRow() {
		parentalRow = null;
	}

	/**
	 *  Invalidates the PPV stripes of the current storefront page, if one is shown.
	 */
	public void invalidatePpvStripes() {
		if (mPageRowFactory.lastCreatedFragment == null || !(mPageRowFactory.lastCreatedFragment instanceof VodStorefrontFragment)) {
			return;
		}
		VodStorefrontFragment vodFragment = (VodStorefrontFragment) mPageRowFactory.lastCreatedFragment;

		if (vodFragment != null) {
			vodFragment.invalidatePpvStripes();
		}
	}

	@Override
	public boolean handleBackKey() {
		Fragment currentMainFragment = getCurrentMainFragment();
		return currentMainFragment instanceof  BackNavigation ? ((BackNavigation) currentMainFragment).handleBackKey() : false;
	}

	/**
	 * Requests focus on the view of the fragment in the activity's content container, when both
	 * exist.
	 */
	private void selectContentFragment() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		final Fragment fragment = activity
				.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);

		if (fragment != null) {
			final View view = fragment.getView();
			if (view != null) {
				view.requestFocus();
			}
		}
	}

	/**
	 * Builds content pages for PageRow and ProfilePageRow. It returns null when the same row id as
	 * the last page is asked for again, and throws when no page can be built.
	 */
	private class PageRowFragmentFactory extends BrowseSupportFragment.FragmentFactory {
		private final ActionListener listener;
		private long lastCreatedFragmentRowId;
		Fragment lastCreatedFragment;

		PageRowFragmentFactory(ActionListener listener) {
			this.listener = listener;
		}

		public void resetLastCreatedFragmentRowId() {
			this.lastCreatedFragmentRowId = 0;
		}

		@Override
		public Fragment createFragment(Object rowObj) {
			final Row row = (Row) rowObj;

			HeaderItem headerItem = row.getHeaderItem();
			long rowId = headerItem.getId();
			ItvLog.d(TAG, String.format(Locale.US, "createFragment() Selected row (name: %s) (id: %d)!", headerItem.getName(), rowId));
			if (lastCreatedFragmentRowId == rowId) {
				return null;
			}

			boolean matchedNavItem = false;
			NavItem matchedItem = null;
			Fragment page = null;

			// The settings header id wins and skips the NavItem lookup, so matchedItem stays null.
			if (HEADER_SETTINGS == rowId) {
				page = new SettingFragment();
			}
			if (page == null) {
				for (NavItem navItem : managers.configManager.getNavigation()) {
					if (navItem.id.hashCode() == rowId) {
						matchedNavItem = true;
						matchedItem = navItem;
						break;
					}
				}
			}

			boolean hasPage = false;
			// A matched item with no case below and no page leaves page null, which triggers the
			// exception.
			if (matchedItem != null) {
				hasPage = matchedItem.getPage() != null;
				if (matchedItem.contentType == Stripe.ContentType.EPG) {
					page = EpgFragment.newInstance(listener);

				} else if (matchedItem.contentType == Stripe.ContentType.RECORDINGS &&
						matchedItem.getPage() == null) {
					// Recordings without a configured page get stripes built from the recordings
					// categories.
					page = VodStorefrontFragment.newInstance(requireActivity(),
							Stripe.buildStripes(requireActivity(),
									managers.recordings_v3.getCategoriesList(),
									true,
									true, 20, true),
							null,
							matchedItem.getTitle(),
							3,
							SharedUtils.getNoRecordingsMessage(requireContext()));
				} else if (matchedItem.contentType == Stripe.ContentType.PURCHASE_PAGE) {
						page = createPurchaseFragment(matchedItem.getPage());
				} else if (matchedItem.contentType == Stripe.ContentType.SETTINGS) {
					page = new SettingFragment();
				} else if (matchedItem.contentType == Stripe.ContentType.TOP10) {
					List<Stripe> stripes = new ArrayList<>();
					if (matchedItem.getPage() != null && matchedItem.getPage().getStripes() != null) {
						stripes.addAll(matchedItem.getPage().getStripes());
					}
					page = TopTenFragment.newInstance(managers, listener, stripes);
				} else if (matchedItem.getPage() != null) {
					//it is on-demand view
					int mode = 2;
					String emptyStripesTitle = "";
					if (matchedItem.isHome) {
						mode = 1;
					}
					else if (matchedItem.contentType == Stripe.ContentType.RECORDINGS) {
						mode = 3;
						emptyStripesTitle = SharedUtils.getNoRecordingsMessage(requireContext());
					}

					// fragment recreation simulation
					simulatedFragmentWasCreated = true;
					page = VodStorefrontFragment.newInstance(requireActivity(), matchedItem.getPage().getStripes(),
							matchedItem.getPage().id, matchedItem.getTitle(), mode, emptyStripesTitle);
				}
			}
			if (page == null) {
				throw new IllegalArgumentException(String.format(Locale.US,
								"Can't create fragment for row (name: %s) (id: %d) (matchedNavItem: %s) (contentType: %s) (hasPage: %s)! "
										+ "Navigation size (items: %s)",
						row.getHeaderItem().getName(),
						rowId,
						matchedNavItem,
						matchedItem != null ? matchedItem.contentType.getType() : null,
						hasPage,
						managers.configManager.getNavigation().size()
				));
			} else if(page != lastCreatedFragment) {
				// Records the page, its row id and the title for the getters and for the next
				// repeat check.
				setTitle(headerItem.getName());
				lastCreatedFragment = page;
				this.lastCreatedFragmentRowId = rowId;
				ItvLog.d(TAG, "createFragment() RowId: %d", lastCreatedFragmentRowId);
			}
			return page;
		}
	}

	/**
	 * Reports only when the last transition marked the screen as reportable.
	 */
	public void reportScreenName() {
		if (reportScreenId) {
			AnalyticsEventListenerImpl.screenPresented(screenName);
		}
	}

	private String screenName;
	private boolean reportScreenId;

	@Override
	protected void setSelection(int position, boolean smooth) {
		super.setSelection(position, smooth);
		if (position < 0 || position >= mRowsAdapter.size()) return;
		Row row = (Row) mRowsAdapter.get(position);
		if (row != null && row.getHeaderItem() instanceof IconHeaderItem) {
			final IconHeaderItem rowHeaderItem = (IconHeaderItem) row.getHeaderItem();
			ItvLog.d(TAG, "setSelection, position: %d, rowId: %d, fragmentId: %d", position,
					rowHeaderItem.getId(), mPageRowFactory.lastCreatedFragmentRowId);
			if (rowHeaderItem.getId() == mPageRowFactory.lastCreatedFragmentRowId) {
				activeRowId = rowHeaderItem.getId();
			}
			markActiveHeaderItem();
		}
	}

	/**
	 * Returns the header view of a laid-out row as the first child of its holder, or null when the
	 * holder is not bound.
	 */
	private RowHeaderView getHeaderItemByPosition(int position) {
		VerticalGridView verticalGridView = getHeadersSupportFragment().getVerticalGridView();
		if (verticalGridView != null) {
			RecyclerView.ViewHolder holder = verticalGridView.findViewHolderForAdapterPosition(position);
			if (holder != null && holder.itemView instanceof ViewGroup) {
				View view = ((ViewGroup) holder.itemView).getChildAt(0);
				if (view instanceof RowHeaderView) {
					return (RowHeaderView) view;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the profile sentinel while the profile view is active, otherwise the last selected
	 * header id.
	 */
	private long getSelectedHeaderId() {
		if (activeRowId == ACTIVE_ID_PROFILE) {
			return ACTIVE_ID_PROFILE;
		} else {
			return lastSelectedHeaderId;
		}
	}

	/**
	 * Posted so it runs after layout. It clears the previous highlight, then activates the active
	 * entry when it differs from the last selected header, or when the profile is active but not
	 * selected. For example, lastSelected=A with active=B highlights B's header view.
	 */
	private void markActiveHeaderItem() {
		if (getView() == null) {
			return;
		}
		getView().post(() -> {
			if (markedActiveView != null) {
				ItvLog.d(TAG, "unmark last active header item view");
				markedActiveView.setActivated(false);
				if (markedActiveView instanceof ProfileMenuView) {
					((ProfileMenuView)markedActiveView).getTextView().setActivated(false);
				} else if (markedActiveView instanceof TextView) {
					markedActiveView.setActivated(false);
				}
				markedActiveView = null;
			}

			if (lastSelectedHeaderId != activeRowId || (activeRowId == ACTIVE_ID_PROFILE && !profileMenuIsSelected)) {
				ItvLog.d(TAG, "markActiveHeaderItem, lastSelectedHeaderId: %d, activeRowId: %d", lastSelectedHeaderId, activeRowId);

				if (activeRowId == ACTIVE_ID_PROFILE) {
					markedActiveView = profileMenuView;
					markedActiveView.setActivated(true);
				} else {
					int position = getHeaderPosition(activeRowId);
					// The active row is no longer in the adapter, so nothing is marked.
					if (position < 0) {
						return;
					}
					final RowHeaderView view = getHeaderItemByPosition(position);
					if (view != null) {
						markedActiveView = view;
						markedActiveView.setActivated(true);
					}
				}
			}
		});


	}

	/**
	 * Returns the name set by the last menu transition, or null before the first one.
	 */
	public String getSelectedItemName() {
		return screenName;
	}
}
