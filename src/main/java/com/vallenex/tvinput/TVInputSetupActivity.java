/*
 * Setup activity for the TV input; it only inflates the tvinput_setup layout, which holds the
 * setup screen.
 */
package com.vallenex.tvinput;

import android.app.Activity;
import android.os.Bundle;

import ar.com.sensa.player.R;

public class TVInputSetupActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tvinput_setup);
    }
}
