/*
 * Checks the first-launch agreement flow: the dialog on a fresh install, what agreeing stores and
 * loads, the permission requests that follow, the quiet second launch and the agreement link.
 * agreeOnFreshLaunch builds and resumes the activity, taps agree on the latest dialog and confirms
 * the dialog closed. Channel state is reset before each test, so the URL carries the default
 * channel values.
 */
package com.dorvera.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.widget.TextView;

import app.web.LinkSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void noChannelRead() {
        TestApp.resetChannels();
    }

    static MainActivity agreeOnFreshLaunch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        return activity;
    }

    @Test
    public void agreeingStoresTheChoiceLoadsTheGameAndAsksForPermissions() {
        MainActivity activity = agreeOnFreshLaunch();

        // Agreeing writes firstRun as false into the "share" preferences, and the second-launch
        // test relies on that stored choice.
        assertFalse(activity.getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("firstRun", true));
        String url = shadowOf(activity.gameWebView).getLastLoadedUrl();
        // With no channel data the URL carries channelId 1 and an empty thirdChannel; udid may be
        // any 36-character id of hex digits and dashes.
        assertTrue(url, url.matches("https://game\\.example/#/index\\?device=robolectric&systemVersion=Android_15"
                + "&udid=[0-9a-f-]{36}&sdkVersion=2\\.0&from=android_box&channelId=1&thirdChannel=&version=1\\.0"));

        ShadowActivity.PermissionsRequest phone = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, phone.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, phone.requestedPermissions);
        // The storage request, code 100, is made only after the phone request, code 101, gets an
        // answer, here a denial.
        activity.onRequestPermissionsResult(101, phone.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, storage.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storage.requestedPermissions);
    }

    @Test
    public void aSecondLaunchShowsNoDialogAndKeepsTheUdid() {
        String first = shadowOf(agreeOnFreshLaunch().gameWebView).getLastLoadedUrl();
        // Clears recorded dialogs so getLatestDialog below is null unless the second launch shows
        // one.
        ShadowDialog.reset();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(ShadowDialog.getLatestDialog());
        // The same URL means the udid from the first launch was kept, and no permission request is
        // repeated.
        assertEquals(first, shadowOf(again.gameWebView).getLastLoadedUrl());
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void tappingTheAgreementLinkOpensTheAgreementPageAndClosingBeforeAgreeingIsClean() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alert_message);
        Spanned text = (Spanned) message.getText();
        LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
        // The first link span covers exactly the agreement title.
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        links[0].onClick(message);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game.portal.example/static/rule/agreement.html", opened.getDataString());
        // Pausing, stopping and destroying the activity while the dialog is still open and never
        // agreed to must finish without an exception.
        controller.pause().stop().destroy();
    }
}
