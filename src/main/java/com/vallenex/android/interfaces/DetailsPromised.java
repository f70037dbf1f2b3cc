package com.vallenex.android.interfaces;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.utils.async.Promise;

/** Content whose full details arrive through a promise. */
public interface DetailsPromised {
    Promise<VideoDetails> getDetailsPromise(ManagerHolder managers);
}
