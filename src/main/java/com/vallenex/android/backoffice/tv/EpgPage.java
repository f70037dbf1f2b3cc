package com.vallenex.android.backoffice.tv;

import android.graphics.Rect;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

/** A page of the guide: the programs of a run of channels (one list a channel) from a start time. */
public class EpgPage {
    /** A page together with the area of the guide that it fills. */
    public static class EpgData {
        private Rect mContainer;
        private EpgPage mData;

        public EpgData(Rect container, EpgPage data) {
            set(container, data);
        }

        public void set(Rect container, EpgPage data) {
            mContainer = container;
            mData = data;
        }

        public Rect getContainer() {
            return mContainer;
        }

        public EpgPage getData() {
            return mData;
        }
    }

    private int mStartingChannel;
    private int mChannelSpan;
    private long mStartDateTime;
    private final List<ItvList<TvProgram>> mChannels = new ArrayList<>();

    public EpgPage(int startingChannel, int channelSpan, long startDateTime) {
        reset(startingChannel, channelSpan, startDateTime);
    }

    /** Makes this the page of the channels and time, with no programs yet. */
    public synchronized void reset(int startingChannel, int channelSpan, long startDateTime) {
        mStartingChannel = startingChannel;
        mChannelSpan = channelSpan;
        mStartDateTime = startDateTime;
        mChannels.clear();
        for (int i = 0; i < channelSpan; i++) {
            mChannels.add(new ItvList<>());
        }
    }

    public boolean equalsPage(int startingChannel, int channelSpan, long startDateTime) {
        return mStartingChannel == startingChannel && mChannelSpan == channelSpan && mStartDateTime == startDateTime;
    }

    /** Sets the programs of the page's index-th channel. */
    public synchronized void set(int index, ItvList<TvProgram> programs) {
        mChannels.set(index, programs);
    }

    /**
     * The channels' programs as they are now: a copy, as the recordings' marker goes through it on its own thread
     * while the guide resets the page on the main thread.
     */
    public synchronized List<ItvList<TvProgram>> getChannels() {
        return new ArrayList<>(mChannels);
    }

    /** The programs of the page's index-th channel; none outside the page. */
    public ItvList<TvProgram> getChannelWithIndex(int index) {
        return index >= 0 && index < mChannels.size() ? mChannels.get(index) : new ItvList<>();
    }

    /** The program of the channel whose start time has the hash ({@link ListUtils#getLongHash}), or null. */
    public TvProgram getProgramByTimeHash(int channelIndex, int timeHash) {
        for (TvProgram program : getChannelWithIndex(channelIndex)) {
            if (ListUtils.getLongHash(program.getStartDateTime()) == timeHash) {
                return program;
            }
        }
        return null;
    }
}
