/*
 * Read-only carrier of analytics inputs, built in one of two shapes.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayableCopy;

/**
 * Each constructor fills only its own fields; the rest stay null, or zero for playMode, so a
 * reader must know which shape it was given.
 */
public class AnalyticsBundle
{
    private int playMode;
    private PlayableCopy playable;
    private CommonInfo subObject;

    private String applicationName, applicationLink;

    /**
     * Third-party app shape: playable and subObject stay null and playMode stays 0.
     */
    public AnalyticsBundle(String applicationName, String applicationLink)
    {
        this.applicationName = applicationName;
        this.applicationLink = applicationLink;
    }

    /**
     * Playback shape: applicationName and applicationLink stay null.
     */
    public AnalyticsBundle(PlayableCopy playable, CommonInfo subObject, int playMode)
    {
        this.playable = playable;
        this.subObject = subObject;
        this.playMode = playMode;
    }

    public PlayableCopy getPlayable()
    {
        return playable;
    }

    public CommonInfo getSubObject()
    {
        return subObject;
    }

    public int getPlayMode()
    {
        return playMode;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public String getApplicationLink()
    {
        return applicationLink;
    }
}
