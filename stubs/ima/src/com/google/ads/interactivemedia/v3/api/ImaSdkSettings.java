// Stand-in for the IMA SDK's ImaSdkSettings (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/** The loader's settings: the language of the ads' texts. */
public interface ImaSdkSettings {
    String getLanguage();

    void setLanguage(String language);
}
