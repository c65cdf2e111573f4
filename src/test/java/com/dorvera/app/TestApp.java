package com.dorvera.app;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** How the tests start the app, and the static state they clear. */
final class TestApp {
    /** A launch after the user has agreed on an earlier one. */
    static ActivityController<MainActivity> launchAfterAgreement() {
        RuntimeEnvironment.getApplication().getSharedPreferences("share", 0).edit().putBoolean("firstRun", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears the channel values that the readers cache in static fields across tests. */
    static void resetChannels() {
        b.d.a.a.a_2.a_4 = false;
        b.d.a.a.a_2.b_4 = null;
        b.b.a.a.a_2.b_4 = false;
        b.b.a.a.a_2.a_4 = new String[2];
    }
}
