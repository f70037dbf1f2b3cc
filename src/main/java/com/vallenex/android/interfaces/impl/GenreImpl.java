/*
 * Copies a GenreUnit's genres into a list of its own, so they can be written to a Parcel and
 * restored from it as a plain string list.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.GenreUnit;

import java.util.ArrayList;
import java.util.List;

/** A parcelable copy of a content's genres. */
public class GenreImpl implements GenreUnit, Parcelable {
    private final List<String> mGenres;

    /**
     * A null unit yields an empty list, and because the list is copied, later changes to the
     * source list do not show here.
     */
    public GenreImpl(GenreUnit unit) {
        mGenres = unit != null ? new ArrayList<>(unit.getGenres()) : new ArrayList<>();
    }

    protected GenreImpl(Parcel in) {
        mGenres = in.createStringArrayList();
    }

    @Override
    public List<String> getGenres() {
        // Returns the held list itself, not a copy.
        return mGenres;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mGenres);
    }

    public static final Creator<GenreImpl> CREATOR = new Creator<GenreImpl>() {
        @Override
        public GenreImpl createFromParcel(Parcel in) {
            return new GenreImpl(in);
        }

        @Override
        public GenreImpl[] newArray(int size) {
            return new GenreImpl[size];
        }
    };
}
