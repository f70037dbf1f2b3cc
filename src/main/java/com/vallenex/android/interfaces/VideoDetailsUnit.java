package com.vallenex.android.interfaces;

/** The user's marks on a content. */
public interface VideoDetailsUnit {
    void setFavorite(boolean favorite);
}
