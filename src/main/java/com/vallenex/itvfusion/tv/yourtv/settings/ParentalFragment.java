/*
 * Shows a PIN prompt, titled with the content's title or the generic unlock label. Each entry is
 * checked, on done or Enter, against the session's parental unlock string. A match unlocks the
 * session's parental control, closes the screen and resolves unlockPromise with the content.
 * cancelParentalFragment closes the screen and fails the promise with a
 * ParentallyRestrictedException. A wrong entry leaves the promise pending.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Asks for the master PIN, which unlocks parental control, to watch restricted content or (with no
 * content) only to unlock. The unlock promise gives the content once the PIN matched, and fails
 * when the screen is cancelled.
 */
public class ParentalFragment extends Fragment {
    private static final String ARG_INFO = "args.info";
    private static final String ARG_LINEUP_NAME = "args.lineup_name";

    /**
     * Created along with the fragment. It is settled by a matching PIN or by
     * cancelParentalFragment, and callers subscribe through getUnlockPromise.
     */
    private final Promise<CommonInfo> unlockPromise = Promise.forLater();
    private CommonInfo info;

    public static ParentalFragment newInstance(CommonInfo info) {
        return newInstance(info, null);
    }

    /**
     * lineupName: the channel lineup the content plays in, shown under the title.
     */
    public static ParentalFragment newInstance(CommonInfo info, String lineupName) {
        ParentalFragment fragment = new ParentalFragment();
        // The content is kept in this field, not in the arguments. It is null when the screen only
        // unlocks.
        fragment.info = info;
        Bundle args = new Bundle();
        args.putString(ARG_LINEUP_NAME, lineupName);
        fragment.setArguments(args);
        return fragment;
    }

    public Promise<CommonInfo> getUnlockPromise() {
        return unlockPromise;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parental_fragment, container, false);
        TextView title = view.findViewById(R.id.parental_title);
        title.setText(info != null ? info.getTitle() : getString(R.string.parental_btn_nav_item_unlock));
        TextView message = view.findViewById(R.id.parental_message);
        String lineupName = requireArguments().getString(ARG_LINEUP_NAME);
        // With a lineup name, the name goes on its own line above the PIN message. A null or empty
        // name leaves just the message.
        message.setText(TextUtils.isEmpty(lineupName) ? getString(R.string.parental_msg_unlock_pin_fullscreen)
                : lineupName + "\n" + getString(R.string.parental_msg_unlock_pin_fullscreen));
        EditText pin = view.findViewById(R.id.parental_pin);
        pin.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's done action and a hardware Enter both submit the PIN. Returning true
            // consumes the event.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                checkPin(pin.getText().toString());
                return true;
            }
            return false;
        });
        pin.requestFocus();
        return view;
    }

    private void checkPin(String pin) {
        String masterPin = ItvSession.getInstance().getSessionData().getParentalUnlockString();
        // An empty entry never counts as a match. On a mismatch, the error text shows and the
        // field clears for another try.
        if (TextUtils.isEmpty(pin) || !pin.equals(masterPin)) {
            ((TextView) requireView().findViewById(R.id.parental_error)).setText(R.string.generic_msg_er_wrong_pin);
            ((EditText) requireView().findViewById(R.id.parental_pin)).setText("");
            return;
        }
        ItvSession.getInstance().getParental().unlock();
        close();
        // The promise's value is info itself, so an unlock-only screen resolves with null.
        unlockPromise.resolve(Promise.forValue(info));
    }

    public void cancelParentalFragment() {
        close();
        unlockPromise.resolve(Promise.forError(new ParentallyRestrictedException("parental unlock cancelled")));
    }

    private void close() {
        // In the player the screen is the main fragment of a guidance container, which goes with it.
        Fragment shown = getParentFragment() != null ? getParentFragment() : this;
        // Popping the back stack after the state is saved would throw, so in that case the screen
        // is left in place.
        if (shown.isAdded() && !shown.getParentFragmentManager().isStateSaved()) {
            shown.getParentFragmentManager().popBackStack();
        }
    }
}
