/*
 * Holds two tokens, one for AI and one for sport, set once at construction and read through
 * getters.
 */
package com.vallenex.android.backoffice.ai.models;

public class AuthenticationInfo {

    private String mAiToken;
    private String mSportToken;

    public AuthenticationInfo(String aiToken, String sportToken) {
        mAiToken = aiToken;
        mSportToken = sportToken;
    }

    public String getAiToken(){
        return mAiToken;
    }

    public String getSportToken(){
        return mSportToken;
    }
}
