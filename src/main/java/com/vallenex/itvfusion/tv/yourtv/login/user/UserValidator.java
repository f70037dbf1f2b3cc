/*
 * Static helpers for the account wizard. They validate and de-duplicate user names, remove an
 * account by id, and build length filters for PIN input fields. The error constants are string
 * resource ids that callers pass to showError.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.text.InputFilter;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.List;

public class UserValidator {

    public static int ERROR_CONTAINS_SPECIAL_SYMBOLS = R.string.user_name_contains_special_symbols;
    public static int ERROR_USER_ALREADY_EXIST = R.string.profiles_msg_descrp_username_taken;

    /**
     * Requires at least one ASCII letter, digit or space. "John 2" passes, while "a_b", "Zoë" and
     * "" fail. A null name throws.
     */
    public static boolean isValidName(String userName){
        return userName.matches("^[a-zA-Z0-9 ]+$");
    }

    /**
     * Exact, case-sensitive match, so "anna" is unique beside "Anna". An empty list always yields
     * true.
     */
    public static boolean isUniqueName(String change, List<UserAccountObject> collection) {
        for (UserAccountObject acc : collection) {
            if (acc.getName().equals(change)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new list and leaves the input untouched. Entries are matched by accountId equality,
     * and a null input gives an empty list.
     */
    public static List<UserAccountObject> removeFromList(List<UserAccountObject> in, UserAccountObject removed) {
        List<UserAccountObject> target = new ArrayList<>();
        if(in!=null){
            for(UserAccountObject tmp : in){
                if(!tmp.getAccountId().equals(removed.getAccountId())){
                    target.add(tmp);
                }
            }
        }
        return target;
    }

    public static InputFilter[] getPinMaxLengthFilter() {
        // The limit comes from an integer resource read through the application singleton.
        int maxPinLength = AndroidTvApp.getInstance().getResources().getInteger(R.integer.pin_max_length);
        return getMaxLengthFilter(maxPinLength);
    }

    /**
     * Returns a one-element array, the shape expected by LoginInputFragment's editTextFilters.
     */
    public static InputFilter[] getMaxLengthFilter(int length) {
        InputFilter[] maxLengthfilters = new InputFilter[1];
        maxLengthfilters[0] = new InputFilter.LengthFilter(length);
        return maxLengthfilters;
    }

}
