package com.vallenex.android.interfaces;

/** The details of a content that the details screen shows. */
public interface VideoDetails extends CommonInfo {
    String getYear();
}
