/*
 * Program schedule object for the TV app. It adds an in-memory poster bitmap to the shared program
 * model and leaves JSON and Parcel construction to the parent.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.tv.ItvProgramObject;

import org.json.JSONObject;

public class AndroidTvSchedule extends ItvProgramObject implements Parcelable {

    /**
     * Shared instance built with the no-argument constructor; the field is static but not final.
     */
    public static AndroidTvSchedule NULL = new AndroidTvSchedule();

    public AndroidTvSchedule() {
    }

    public AndroidTvSchedule(ItvJSONParser<?> manager, JSONObject object) {
        super(manager, object);
    }

    protected AndroidTvSchedule(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Parcelable factory that rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<AndroidTvSchedule> CREATOR = new Creator<AndroidTvSchedule>() {
        @Override
        public AndroidTvSchedule createFromParcel(Parcel in) {
            return new AndroidTvSchedule(in);
        }

        @Override
        public AndroidTvSchedule[] newArray(int size) {
            return new AndroidTvSchedule[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private Bitmap poster;

    public Bitmap getPoster() {
        // Returns the field as it is, including null.
        return poster == null ? null : poster;
    }

    public void setPoster(Bitmap poster) {
        this.poster = poster;
    }
}
