package com.vallenex.android;

/** Whether a login moves a user to another customer; a login from the app's own screens moves none. */
public enum UserMigrationType {
    NONE
}
