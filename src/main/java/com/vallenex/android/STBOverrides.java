package com.vallenex.android;

/**
 * The app's resources as the device build overrides them: a set-top box build puts its own value in place of an
 * id (the application's matchResourceId, which STBOverridesImpl maps on the set-top box model).
 */
public interface STBOverrides {
    static boolean getBoolean(int resId) {
        ItvFusionApp app = ItvFusionApp.getInstance();
        return app.getResources().getBoolean(app.matchResourceId(resId));
    }

    static String getString(int resId) {
        ItvFusionApp app = ItvFusionApp.getInstance();
        return app.getResources().getString(app.matchResourceId(resId));
    }
}
