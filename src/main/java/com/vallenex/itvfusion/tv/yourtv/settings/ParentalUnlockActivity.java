package com.vallenex.itvfusion.tv.yourtv.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;

/**
 * Asks the PIN for the TV input (which has no screen of its own) and unlocks parental control;
 * the input tries the channel again when it is tuned next.
 */
public class ParentalUnlockActivity extends FragmentActivity {

    /**
     * Started from a service, so in a new task.
     */
    public static Intent getUnlockIntent(Context context) {
        return new Intent(context, ParentalUnlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParentalFragment fragment = ParentalFragment.newInstance(null);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        fragment.getUnlockPromise().subscribe(new Promise.UICallback<CommonInfo>(this) {
            @Override
            protected void onArrival(CommonInfo value) {
                finish();
            }

            @Override
            protected void onError(Exception error) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
