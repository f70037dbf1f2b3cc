package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * The following class is an implementation of GuidedStepSupportFragment
 * that enables confirm PIN on Login screen during creation of new account.
 */
public class LoginConfirmPINFragment extends LoginInputFragment {

	/**
	 * The following listener is passed on to the avatar selection step
	 */
	private OnWizardFinishListener listener;
	/**
	 * The same wizard object is passed from step to step and changed in place.
	 */
	private UserAccountObject defaultsUser;
	
	/**
	 * Creates a new instance of LoginConfirmPINFragment.
	 *
	 * @param listener {@link OnWizardFinishListener}
	 * @param userObj  instance of UserAccountObject collecting the wizard data
	 * @return a new instance of LoginConfirmPINFragment
	 */
	public static LoginConfirmPINFragment newInstance(OnWizardFinishListener listener,
													  UserAccountObject userObj) {
		LoginConfirmPINFragment fragment = new LoginConfirmPINFragment();
		fragment.listener = listener;
		fragment.defaultsUser = userObj;
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inputType = getInputType();
		description = getString(R.string.pin_additional_text);
		
		title = R.string.profiles_lbl_confirm_user_pin;
		// Fire TV devices get a different hint text.
		actionHint = TvUtils.isFireTV(getActivity()) 
				? R.string.parental_msg_cf_pin_confirm_hint 
				: R.string.pin_hint;
		errorHint = R.string.error_pin_does_not_match;
		
		editTextFilters = UserValidator.getPinMaxLengthFilter();
	}

	@Override
	protected long onValueEdited(String input) {
		// Compared with the PIN the previous step stored on the wizard object. On a match, the
		// avatar step opens wrapped in a guided step fragment.
		if (input.equals(defaultsUser.getPIN())) {
			GuidedStepSupportFragment fragment = AvatarSelectionFragment.newInstanceInGuidedStepFragment(
					listener, defaultsUser);
			add(getActivity().getSupportFragmentManager(), fragment);
			
		} else {
			showError(errorHint);
			return 7L;
		}
	
		return 6L;
	}
}
