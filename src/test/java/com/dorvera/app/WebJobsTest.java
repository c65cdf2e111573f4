/*
 * Robolectric tests of the web side of MainActivity, each starting from a launch where the
 * agreement was already accepted. Most tests drive the page-facing bridge or the WebViewClients of
 * the game, pay and play views, then check the intents, toasts, clipboard, visibility or
 * JavaScript the activity produced. Most bridge calls are followed by an idle of the main looper
 * before any check. One test serves real HTTP responses from a local server so the play view's
 * request interceptor runs end to end.
 */
package com.dorvera.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.web.JsBridge;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    JsBridge bridge;

    @Before
    public void launchAfterTheAgreement() {
        controller = TestApp.launchAfterAgreement();
        activity = controller.get();
        // The bridge is the object the activity registered as androidJs on the game view; the
        // tests call it the way the page would.
        bridge = (JsBridge) shadowOf(activity.gameWebView).getJavascriptInterface("androidJs");
    }

    /**
     * Pops the next activity the app started and requires an ACTION_VIEW; it throws if nothing was
     * started, so each call consumes exactly one launch.
     */
    Intent nextView() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /**
     * A minimal main-frame GET with no headers, enough to feed shouldInterceptRequest a URL.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void theMainClientHidesTheWaitViewAndHandsOtherSchemesOn() {
        // On the game view's own client, a finished page hides the wait image, a non-web scheme is
        // handed to another app and reported as handled (true), and an https link stays in the
        // view (false).
        WebViewClient client = shadowOf(activity.gameWebView).getWebViewClient();
        client.onPageFinished(activity.gameWebView, activity.gameWebView.getUrl());
        assertEquals(View.GONE, activity.waitImage.getVisibility());

        assertTrue(client.shouldOverrideUrlLoading(activity.gameWebView, "tel:10086"));
        assertEquals("tel:10086", nextView().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(activity.gameWebView, "https://game.example/#/home/me"));

        boolean[] cancelled = { false };
        // Only cancel is overridden and the error is null, so the flag shows the client cancels
        // without looking at the error.
        client.onReceivedSslError(activity.gameWebView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void payLinksAndIntentsGoToOtherAppsOrSayNoneIsInstalled() {
        bridge.openUrl("https://pay.example/order/1");
        // Idles the main looper so any work the bridge posted there has run before the checks.
        TestApp.idle();
        assertEquals("https://pay.example/order/1", shadowOf(activity.payWebView).getLastLoadedUrl());
        WebViewClient pay = shadowOf(activity.payWebView).getWebViewClient();
        assertTrue(pay.shouldOverrideUrlLoading(activity.payWebView, "weixin://wap/pay?id=1"));
        assertEquals("weixin://wap/pay?id=1", nextView().getDataString());
        bridge.startIntent("mqqapi://card/show");
        TestApp.idle();
        assertEquals("mqqapi://card/show", nextView().getDataString());

        // From here Robolectric throws for intents that no installed activity resolves, so both
        // the pay link and the bridge intent take the failure path and show the not-installed
        // toast; the override still returns true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(pay.shouldOverrideUrlLoading(activity.payWebView, "alipays://platformapi/startapp"));
        assertEquals("无法打开目标app，请确认app是否已经安装", ShadowToast.getTextOfLatestToast());
        // Clears the toast so the next assertion can only pass on a toast raised by the bridge
        // call itself.
        ShadowToast.reset();
        bridge.startIntent("weixin://dl/business");
        TestApp.idle();
        assertEquals("无法打开目标app，请确认app是否已经安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyStringFillsTheClipboard() {
        bridge.copyString("GIFT-2026");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2026", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void playGameShowsTheGameWithSpeedControlsInjectedAndExitGameHidesIt() throws Exception {
        // Port 0 picks a free port, which is read back below to build the game URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] logo = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff };
        server.createContext("/game/", exchange -> {
            boolean image = exchange.getRequestURI().getPath().endsWith(".png");
            // Pages come GBK-encoded and gzip-compressed while images come raw, so the interceptor
            // must undo both the compression and the charset for pages and leave images alone.
            exchange.getResponseHeaders().add("Content-Type", image ? "image/png" : "text/html; charset=GBK");
            if (!image) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // A length of 0 streams a body of unknown length; closing the GZIP stream in the try
            // writes its trailer, without which the page could not be decompressed.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = image ? exchange.getResponseBody() : new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(image ? logo : "<html><body><p>游戏</p></body></html>".getBytes("GBK"));
            }
        });
        server.start();
        try {
            String game = "http://127.0.0.1:" + server.getAddress().getPort() + "/game/play?id=9";
            bridge.playGame(game, "/game/play");
            TestApp.idle();
            assertEquals(View.VISIBLE, activity.playWebView.getVisibility());
            // The URL already has a query, so the expected load is the given URL with an _t
            // parameter added after an ampersand.
            assertTrue(shadowOf(activity.playWebView).getLastLoadedUrl().startsWith(game + "&_t="));

            WebViewClient inject = shadowOf(activity.playWebView).getWebViewClient();
            WebResourceResponse response = inject.shouldInterceptRequest(activity.playWebView, get(game));
            // Reading the result as UTF-8 and matching the Chinese text shows the GBK page was
            // re-encoded; the injected markup starts right after the original content and its
            // script closes before the body does.
            String page = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.startsWith("<html><body><p>游戏</p><div id=\"jsqImg\""));
            assertTrue(page, page.contains("id='jsq_dialog'") && page.endsWith("</script></body></html>\n"));
            // The image path must come back with its MIME type and exactly the bytes the server
            // sent.
            WebResourceResponse image = inject.shouldInterceptRequest(activity.playWebView, get(game.replace("?id=9", "/logo.png")));
            assertEquals("image/png", image.getMimeType());
            assertArrayEquals(logo, image.getData().readAllBytes());
            assertFalse(inject.shouldOverrideUrlLoading(activity.playWebView, "https://game.example/#/news/1"));
            // Null means the view fetches the request itself, as it does for a host other than the
            // game's.
            assertNull(inject.shouldInterceptRequest(activity.playWebView, get("https://cdn.example/app.js")));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }

        bridge.exitGame();
        TestApp.idle();
        assertEquals(View.GONE, activity.playWebView.getVisibility());
    }

    @Test
    public void backAsksTheGameToLogOutStepsPageHistoryOrWarnsBeforeExit() {
        // With no page loaded, the first back only warns with a toast and keeps the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());

        // A #/game/ route makes back step the page history through JavaScript.
        activity.gameWebView.loadUrl("https://game.example/#/game/7");
        activity.onBackPressed();
        assertEquals("javascript:history.back()", shadowOf(activity.gameWebView).getLastEvaluatedJavascript());

        bridge.playGame("https://play.example/g?id=1", "/none");
        TestApp.idle();
        // While the play view is shown, back goes to it first and asks the game to log out.
        activity.onBackPressed();
        assertEquals("javascript:confirmLogout()", shadowOf(activity.playWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void anAppPageRefreshesOnResumeAndGrantedPackageAccessReloads() {
        activity.gameWebView.loadUrl("https://game.example/#/app/3");
        // Pausing and then resuming on an #/app/ route makes the activity call refreshAppInfo in
        // the page.
        controller.pause().resume();
        assertEquals("javascript:refreshAppInfo()", shadowOf(activity.gameWebView).getLastEvaluatedJavascript());

        // A granted package-query permission reloads the game view exactly once.
        activity.onRequestPermissionsResult(7, new String[] { "android.permission.QUERY_ALL_PACKAGES" },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, shadowOf(activity.gameWebView).getReloadInvocations());
    }

    @Test
    public void theFileChooserHandsThePickedImageOrNothingToThePage() {
        Uri[][] received = new Uri[1][];
        Uri image = Uri.parse("content://media/external/images/media/5");

        // The params are null, so the activity builds its own image chooser; the lambda keeps
        // whatever the page would receive.
        activity.chromeClient.onShowFileChooser(activity.gameWebView, value -> received[0] = value, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The result goes back against the chooser intent itself; OK with a data URI becomes a
        // one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] { image }, received[0]);

        activity.chromeClient.onShowFileChooser(activity.gameWebView, value -> received[0] = value, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // received still held the image from the first round, so null here shows the cancelled
        // chooser called the new callback with null rather than leaving it uncalled.
        assertNull(received[0]);
    }
}
