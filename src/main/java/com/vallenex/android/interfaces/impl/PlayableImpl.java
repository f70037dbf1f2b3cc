/*
 * Builds a playable's id and stream resources from a backend response, one PlayableResourceImpl
 * per JSON object in the resource array, or restores both from a Parcel; the list's first entry is
 * the default resource.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A playable's id and resources, read from a backend response. */
public class PlayableImpl implements PlayableUnit {
    /** What the players of this build can play. */
    public static final boolean SUPPORT_MULTICAST = true;
    public static final boolean SUPPORT_MULTICAST_PLAYER_LIBRARY = true;
    public static final boolean SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE = false;

    private final String mPlayableId;
    /**
     * getPlayableResources returns this list itself, so its order decides which resource is the
     * default.
     */
    private final List<PlayableResource> mResources = new ArrayList<>();

    public PlayableImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> object, final JSONObject json) {
        mPlayableId = mapper.valueFor(object, json, "PlayableUnit.playable_id", "");
        // A missing array becomes an empty one, which leaves no resources and a null default.
        // Entries that are not objects are skipped because optJSONObject returns null for them, so
        // list indexes need not match the array's.
        JSONArray resources = mapper.valueFor(object, json, "PlayableUnit.multiple_playback_resources", new JSONArray());
        for (int i = 0; i < resources.length(); i++) {
            JSONObject resource = resources.optJSONObject(i);
            if (resource != null) {
                mResources.add(new PlayableResourceImpl(mapper, object, resource));
            }
        }
    }

    protected PlayableImpl(Parcel in) {
        mPlayableId = in.readString();
        // Reads after the id, in the order writeToParcel writes; the class loader lets readList
        // rebuild the PlayableResourceImpl elements that writeList stored.
        in.readList(mResources, PlayableResourceImpl.class.getClassLoader());
    }

    @Override
    public String getPlayableId() {
        return mPlayableId;
    }

    @Override
    public List<PlayableResource> getPlayableResources() {
        return mResources;
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        // Returns null rather than throwing when no usable resource was read, so callers must
        // check.
        return mResources.isEmpty() ? null : mResources.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlayableId);
        dest.writeList(mResources);
    }

    public static final Parcelable.Creator<PlayableImpl> CREATOR = new Parcelable.Creator<PlayableImpl>() {
        @Override
        public PlayableImpl createFromParcel(Parcel in) {
            return new PlayableImpl(in);
        }

        @Override
        public PlayableImpl[] newArray(int size) {
            return new PlayableImpl[size];
        }
    };
}
