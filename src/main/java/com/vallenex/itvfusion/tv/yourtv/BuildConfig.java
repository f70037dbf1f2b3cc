package com.vallenex.itvfusion.tv.yourtv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.acmetv.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "acme_tvVisualon";
  public static final int VERSION_CODE = 10423076;
  public static final String VERSION_NAME = "3.4.4-19072_db96385c08";
  // Field from version definitions
  public static final String M11_SDK_VERSION = "2.7.1";
  public static final String PLAYER_VERSION = "VO 3.40-B117634/release";
  // Fields from product flavor: branding
  public static final String DEVICE_STB_MODEL = "";
  public static final String ANDROID_TV_DEVICE_TYPE = "stationary";
  public static final String FLAVOR_branding = "acme_tv";
  // Fields from product flavor: player
  public static final String FLAVOR_player = "visualon";
  public static final String PUSH_NOTIFICATIONS_ON_BACKGROUND_POLICY = "show_on_next_launch";
}
