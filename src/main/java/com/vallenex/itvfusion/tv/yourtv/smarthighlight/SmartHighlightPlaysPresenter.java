package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;

/** A card of the "Plays" row: a clip of one play of the game. */
public class SmartHighlightPlaysPresenter extends SmartHighlightPresenter {
    public SmartHighlightPlaysPresenter(Context context, Fragment fragment, ItvSmartHighlightData data) {
        super(context, fragment);
        setParentData(data);
    }

    @Override
    protected float getCardScale() {
        return 1f;
    }
}
