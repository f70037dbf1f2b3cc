package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.text.TextUtils;

import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;

import java.util.List;

/**
 * The following class is an implementation of GuidedStepSupportFragment
 * that checks the master pin before creating a new account or editing an existing one.
 */
public class LoginCheckMasterPINFragment extends LoginInputFragment {

	/**
	 * The following listener is passed on to the account creation wizard
	 */
	private OnWizardFinishListener listener;
	
	/* master pin*/
	private String masterPin;
	/* PIN of the selected account */
	private String accountPin;
	
	/* current selected user (used only in editing step) */
	private UserAccountObject selectedAccount;
	/* all users */
	private List<UserAccountObject> accountsList;
	/* object collecting the wizard data of the new user */
	private UserAccountObject defaultsUser;
	
	/* indicates edit mode or not */
	private boolean isEditMode;

	/**
	 * Creates a new instance of LoginCheckMasterPINFragment.
	 *
	 * @param masterPin current master pin
	 * @param user current user account (only used in edit workflow)
	 * @param listener {@link OnWizardFinishListener}
	 * @param accountsList all users that are available on Login screen or in Parental controls
	 * @param userObj instance of UserAccountObject collecting the wizard data
	 * @return a new instance of LoginCheckMasterPINFragment
	 */
	public static LoginCheckMasterPINFragment newInstance(String masterPin, UserAccountObject user,
												   OnWizardFinishListener listener,
												   List<UserAccountObject> accountsList,
												   UserAccountObject userObj) {
		LoginCheckMasterPINFragment fragment = new LoginCheckMasterPINFragment();
		fragment.listener = listener;
		fragment.accountsList = accountsList;
		
		fragment.selectedAccount = user;
		fragment.masterPin = masterPin;
		fragment.defaultsUser = userObj;
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Edit mode depends only on the selected account having a non-empty PIN. An account
		// without a PIN gets the "PIN required" title but goes down the create path.
		accountPin = selectedAccount !=  null ? selectedAccount.getPIN() : null;	
		isEditMode = !TextUtils.isEmpty(accountPin);
		
		inputType = getInputType();
		description = getString(R.string.pin_additional_text);
		
		title = selectedAccount != null ? R.string.generic_lbl_pin_required
				: R.string.profiles_btn_create_user;

		// A non-primary account in edit mode may also be unlocked with its own PIN. Otherwise only
		// the master PIN is accepted.
		if (isEditMode && selectedAccount != null && !selectedAccount.isPrimaryAcc()) {
			actionHint = R.string.parental_lbl_enter_master_or_user_pin;
		} else {
			actionHint = R.string.generic_lbl_enter_master_pin;
		}
			
		errorHint = R.string.generic_msg_er_wrong_pin;
		
		editTextFilters = UserValidator.getPinMaxLengthFilter();

		AnalyticsEventListenerImpl.screenPresented("PINMaster");
	}

	@Override
	protected long onValueEdited(String input) {
		// The master PIN is always accepted. The account PIN is accepted only in edit mode. A
		// wrong PIN shows the error and no step is added.
		if (!(input.equals(masterPin) || (isEditMode && input.equals(accountPin)))) {
			showError(errorHint);
			return 7L;
		} 
		
		// Edit mode opens the profile settings. Create mode starts the wizard at the username step
		// with the shared wizard object.
		CustomGuidedStepFragment fragment = isEditMode 
				?  ProfileSettingsFragment.newInstance(selectedAccount, masterPin, accountsList)
				: LoginEnterUsernameFragment.newInstance(listener, accountsList, defaultsUser);
		add(getActivity().getSupportFragmentManager(), fragment);
		
		return 6L;
	}
	
}
