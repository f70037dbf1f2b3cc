package com.vallenex.itvfusion.tv.yourtv.inactivity;

/**
 * The screen saver that AtvServiceLocator can hold beside the stream saver. This build leaves the
 * screen saver to the system (its daydream), so none is made.
 */
public class ScreenSaver {
}
