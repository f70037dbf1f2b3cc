/*
 * Inflates an avatar and a name view into itself and forwards its focus changes and clicks to the
 * Callbacks set on it. setData fills both views, either from an account or from a ready text and
 * drawable resource.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

/** The entry above the navigation that shows the current user (avatar and name) and opens the profile. */
public class ProfileMenuView extends LinearLayout {

    public interface Callbacks {
        void onSelectionChanged(boolean isSelected);

        void onClicked();
    }

    private final ImageView avatar;
    private final TextView name;
    private Callbacks callbacks;

    public ProfileMenuView(Context context) {
        this(context, null);
    }

    public ProfileMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(true);
        setClickable(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.spacing8);
        setPadding(padding, padding / 2, padding, padding / 2);
        LayoutInflater.from(context).inflate(R.layout.profile_menu_view, this, true);
        avatar = findViewById(R.id.profile_menu_avatar);
        name = findViewById(R.id.profile_menu_name);
        // Both listeners read callbacks when the event happens, so setCallbacks may come after
        // construction; without callbacks, focus and clicks are ignored.
        setOnFocusChangeListener((v, hasFocus) -> {
            if (callbacks != null) {
                callbacks.onSelectionChanged(hasFocus);
            }
        });
        setOnClickListener(v -> {
            if (callbacks != null) {
                callbacks.onClicked();
            }
        });
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setData(UserAccountObject account) {
        // A null account leaves the avatar and name as they were.
        if (account == null) {
            return;
        }
        // LoginUtils maps the avatar address to a drawable resource id, using its AVATARS_PROFILE
        // set.
        setData(account.getName(), LoginUtils.getImageResource(account.getUrlUserAvatar(), LoginUtils.AVATARS_PROFILE));
    }

    public void setData(String text, int avatarRes) {
        name.setText(text);
        avatar.setImageResource(avatarRes);
    }

    /**
     * Exposes the name view itself, so callers can style or change it directly.
     */
    public TextView getTextView() {
        return name;
    }
}
