/*
 * Loads global settings through the GetGlobalInfo request. invokeAsq returns false when the
 * request status fails, leaving isPpvDeployed unchanged. On success it sets the flag from a
 * case-insensitive "Y" in row 0 at the PPV column index.
 */
package com.vallenex.android.backoffice.tv

import com.vallenex.android.backoffice.AsqDataCollector

class ItvGlobalInfoObject : AsqDataCollector() {
    private var isPpvDeployed: Boolean = false
    companion object {
        const val TAG = "ItvGlobalInfoObject"
        const val GLOBAL_INFO_ASQ_ID = "GetGlobalInfo"
        /**
         * This is a mutable var, so changing it moves the column that every later invokeAsq reads.
         */
        var ASQ_GBLINFO_PPV_DEPLOYED_INDEX = 26
    }

    suspend fun invokeAsq(): Boolean {
        super.invokeAsqRequest(GLOBAL_INFO_ASQ_ID)
        if (super.isAsqStatus()) {
            isPpvDeployed =
                "Y".equals(super.getItemFromRowData(0, ASQ_GBLINFO_PPV_DEPLOYED_INDEX), true)
        } else {
            return false
        }
        return true
    }
}
