package com.vallenex.itvfusion.tv.yourtv.home;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.PageRow;

import com.vallenex.android.backoffice.UserAccountObject;

/**
 * The navigation row of the current profile: its header shows the user's name and avatar
 * (ProfileHeaderItemPresenter), its page is the settings.
 */
public class ProfilePageRow extends PageRow {
    private final UserAccountObject currentUser;

    public ProfilePageRow(HeaderItem headerItem, UserAccountObject currentUser) {
        super(headerItem);
        this.currentUser = currentUser;
    }

    public UserAccountObject getCurrentUser() {
        return currentUser;
    }
}
