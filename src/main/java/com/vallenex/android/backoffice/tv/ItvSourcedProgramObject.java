/*
 * Adds a source to a guide asset. The backend may name the source through the mapper's
 * TvProgramUnit.source value, which parse matches against the enum constant names. Otherwise
 * getSource derives it from the program's times on every call, so the derived answer changes as
 * time passes. Only the named source, or its absence, is parcelled, as an ordinal.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * An airing of a content, shown as one of its sources: live now, coming later, or past (catch-up), as its times say
 * at the moment; a source that the backend names (a recording, another service) keeps that name.
 */
public class ItvSourcedProgramObject extends ItvTvAssetObject {
    public enum Source {
        LIVE_TV, FUTURE_LIVE_TV, CATCHUP_TV, RECORDINGS, OWTV
    }

    private Source mSource;

    public ItvSourcedProgramObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        // An empty or unknown value matches no constant and leaves mSource as it was (null after
        // construction), so the time-based rule applies. For example, "RECORDINGS" sets
        // RECORDINGS.
        String source = mapper.valueFor(parser, json, "TvProgramUnit.source", "");
        for (Source s : Source.values()) {
            if (s.name().equals(source)) {
                mSource = s;
            }
        }
    }

    protected ItvSourcedProgramObject(Parcel in) {
        super(in);
        int source = in.readInt();
        // -1 stands for "no named source". Ordinals follow the enum's declaration order, so writer
        // and reader must share that order.
        mSource = source >= 0 ? Source.values()[source] : null;
    }

    public Source getSource() {
        if (mSource != null) {
            return mSource;
        }
        if (isCurrentlyRunning()) {
            return Source.LIVE_TV;
        }
        // When the program is not running, a start after now gives FUTURE_LIVE_TV and any other
        // start gives CATCHUP_TV. For example, a start at 10:00 with now at 09:00 gives
        // FUTURE_LIVE_TV.
        return getStartDateTime() > System.currentTimeMillis() ? Source.FUTURE_LIVE_TV : Source.CATCHUP_TV;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mSource != null ? mSource.ordinal() : -1);
    }

    public static final Parcelable.Creator<ItvSourcedProgramObject> CREATOR = new Parcelable.Creator<ItvSourcedProgramObject>() {
        @Override
        public ItvSourcedProgramObject createFromParcel(Parcel in) {
            return new ItvSourcedProgramObject(in);
        }

        @Override
        public ItvSourcedProgramObject[] newArray(int size) {
            return new ItvSourcedProgramObject[size];
        }
    };
}
