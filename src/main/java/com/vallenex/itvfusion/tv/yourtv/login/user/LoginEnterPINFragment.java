package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.regex.Pattern;

/**
 * The following class is an implementation of GuidedStepSupportFragment
 * that enables set account's PIN on Login screen during creation of new account.
 */
public class LoginEnterPINFragment extends LoginInputFragment {

	/**
	 * The following listener is passed on to the PIN confirmation step
	 */
	private OnWizardFinishListener listener;
	private UserAccountObject defaultsUser;

	/**
	 * Creates a new instance of LoginEnterPINFragment.
	 *
	 * @param listener {@link OnWizardFinishListener}
	 * @param userObj  instance of UserAccountObject collecting the wizard data
	 * @return a new instance of LoginEnterPINFragment
	 */
	public static LoginEnterPINFragment newInstance(OnWizardFinishListener listener,
													UserAccountObject userObj) {
		LoginEnterPINFragment fragment = new LoginEnterPINFragment();
		fragment.listener = listener;

		fragment.defaultsUser = userObj;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inputType = getInputType();
		description = getString(R.string.pin_additional_text);

		title = R.string.set_user_pin;
		actionHint = TvUtils.isFireTV(getActivity()) 
				? R.string.generic_lbl_enter_pin 
				: R.string.pin_hint;
		// Set as errorHint, but a rejected value shows the wrong-format message directly.
		errorHint = R.string.error_pin_could_not_be_empty;

		editTextFilters = UserValidator.getPinMaxLengthFilter();
	}

	@Override
	protected long onValueEdited(String input) {
		// Requires one or more digits and nothing else. An empty value fails, and so does "12a4".
		// Length is capped by the filter set in onCreate.
		if (!Pattern.matches("\\d+", input)) {
			showError(R.string.generic_msg_er_wrong_format_pin);
			return 1L;
		}

		// The PIN must be stored before the confirm step, which checks the input against it.
		defaultsUser.setPIN(input);
		
		LoginConfirmPINFragment confirmPINFragment = LoginConfirmPINFragment.newInstance(listener, defaultsUser);
		add(getActivity().getSupportFragmentManager(), confirmPINFragment);

		return 6L;
	}

}
