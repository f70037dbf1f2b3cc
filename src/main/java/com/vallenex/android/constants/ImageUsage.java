package com.vallenex.android.constants;

/** What an image is requested for: channel logo, details poster, or short description picture. */
public enum ImageUsage {
    CH_LOGO, DETAILS, S_DESC
}
