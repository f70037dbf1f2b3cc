package com.vallenex.android.multiscreen;

import android.os.Build;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;

/** This device, a stationary Android TV screen: its id is the one the backend gave the session's device. */
public class ItvAndroidStationaryDevice extends ItvScreenDevice {
    public ItvAndroidStationaryDevice() {
        this("stationary");
    }

    protected ItvAndroidStationaryDevice(String type) {
        super(null, type, Build.MODEL);
    }

    @Override
    public String getIdentifier() {
        ItvSession session = ItvSession.getInstance();
        SessionDataManager data = session != null ? session.getSessionData() : null;
        return data != null ? data.getDeviceId() : null;
    }
}
