package com.vallenex.android.offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * Content downloaded to the device, as the download list keeps it: the content's own data and the
 * file it plays from, which playback uses instead of the content's resource.
 */
public class OfflineAssetObject extends ItvCommonObject {
    private String mDownloadedFilePath = "";

    public OfflineAssetObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected OfflineAssetObject(Parcel in) {
        super(in);
        mDownloadedFilePath = in.readString();
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        mDownloadedFilePath = json.optString("downloadedFilePath", "");
    }

    /** The downloaded file, which playback falls back to for offline content. */
    public String getDownloadedFilePathFallback() {
        return mDownloadedFilePath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mDownloadedFilePath);
    }

    public static final Parcelable.Creator<OfflineAssetObject> CREATOR = new Parcelable.Creator<OfflineAssetObject>() {
        @Override
        public OfflineAssetObject createFromParcel(Parcel in) {
            return new OfflineAssetObject(in);
        }

        @Override
        public OfflineAssetObject[] newArray(int size) {
            return new OfflineAssetObject[size];
        }
    };
}
