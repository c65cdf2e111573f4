/*
 * Launches the activity once, prints the agreement dialog's title and button labels, taps the
 * agree button and prints the URL the game view loads next. It asserts nothing and is run by hand.
 */
package com.dorvera.app;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a fresh install would, agrees, and prints the game URL: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.title)).getText());
        Button ok = dialog.findViewById(R.id.btn_ok);
        Button cancel = dialog.findViewById(R.id.btn_cancel);
        System.out.println("Buttons: " + cancel.getText() + " | " + ok.getText());
        // The agree tap is what makes the game view load the URL printed next.
        ok.performClick();
        System.out.println("Tapped " + ok.getText() + "; game URL: " + shadowOf(activity.gameWebView).getLastLoadedUrl());
    }
}
