package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;

/** A card of the "Players" row: a player's clips, a small card. */
public class SmartHighlightPlayersPresenter extends SmartHighlightPresenter {
    public SmartHighlightPlayersPresenter(Context context, Fragment fragment, ItvSmartHighlightData data) {
        super(context, fragment);
        setParentData(data);
    }

    @Override
    protected float getCardScale() {
        return 0.75f;
    }
}
