package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvScreenRemoteKey;

/** Performs the remote-control keys that a companion device sends. */
public interface RemoteKeyEmulator {
    void emulateKey(ItvScreenRemoteKey key);
}
