/*
 * Lists the values of the shell_ratings array as one set of choices, with the profile's current
 * "rating" checked. A click writes the chosen value into the profile's parental data, but only for
 * MOVIE_RATING. It then hands the profile to the listener and closes the guided steps.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnWizardFinishListener;

import org.json.JSONException;

import java.util.List;

/**
 * Picks the highest age rating a profile may watch (its parental data's "rating"); the choice
 * goes to the listener, which saves the profile or goes on with the wizard.
 */
public class RatingsFragment extends CustomGuidedStepFragment {
    private ItvObjectType ratingType;
    private UserAccountObject user;
    private OnWizardFinishListener listener;

    public static RatingsFragment newInstance(ItvObjectType ratingType, UserAccountObject user, OnWizardFinishListener listener) {
        RatingsFragment fragment = new RatingsFragment();
        fragment.ratingType = ratingType;
        fragment.user = user;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.shell_ratings_title), user.getName(), null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // -1 when the profile has no rating, so no choice is checked unless the array holds -1.
        int current = user.getParentalData().optInt("rating", -1);
        // Each value is both the action id and the age shown, and 0 or below reads as for all. For
        // example, 12 becomes id 12 with the age title for 12.
        for (int rating : getResources().getIntArray(R.array.shell_ratings)) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(rating)
                    .title(rating > 0 ? getString(R.string.shell_rating_age, rating) : getString(R.string.shell_rating_all))
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .checked(rating == current)
                    .build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (ratingType == ItvObjectType.MOVIE_RATING) {
            try {
                // The action id is the rating itself, cast back from long.
                user.getParentalData().put("rating", (int) action.getId());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // For any other type nothing is written, but the listener is still told.
        listener.onFinish(user);
        finishGuidedStepSupportFragments();
    }
}
