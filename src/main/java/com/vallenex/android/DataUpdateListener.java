package com.vallenex.android;

import com.vallenex.android.interfaces.CommonInfo;

/** Told on the UI thread when a data manager has new data (item: what changed, or null for all) or failed. */
public interface DataUpdateListener {
    void onDataManagerUpdate(AbsDataManager mgr, CommonInfo item, Exception error);
}
