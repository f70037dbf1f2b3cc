/*
 * Launch screen that behaves like AssistedLoginLaunchFragment and differs only in its TAG value.
 */
package com.vallenex.itvfusion.tv.yourtv.assistedlogin;

public class CustomAssistedLoginLaunchFragment extends AssistedLoginLaunchFragment {
    public static final String TAG = "CustomAssistedLoginLaunchFragment";
}
