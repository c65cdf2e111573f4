package com.dorvera.app;

import android.os.Looper;

import b.b.a.a.ChannelData;
import b.d.a.a.SigningBlockReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** How the tests start the app, and the static state they clear. */
final class TestApp {
    /** A launch after the user has agreed on an earlier one. */
    static ActivityController<MainActivity> launchAfterAgreement() {
        // The "firstRun" flag in the "share" preferences is set to false so setup() skips the
        // agreement step. It must be written before onCreate reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("share", 0).edit().putBoolean("firstRun", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle() {
        // Bridge calls post their work to the main looper, so tests run this before checking any
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears the channel values that the readers cache in static fields across tests. */
    static void resetChannels() {
        // Both readers keep their values in static fields that outlive a test. Clearing them makes
        // the next read start again.
        SigningBlockReader.ksChannelRead = false;
        SigningBlockReader.ksChannel = null;
        ChannelData.loaded = false;
        ChannelData.payloads = new String[2];
    }
}
