/*
 * Hides the waiting image once a page finishes loading. It hands non-http(s) links to other apps
 * through ACTION_VIEW and cancels any load that reports an SSL error.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvera.app.MainActivity;

public class MainWebViewClient extends WebViewClient {
	public MainActivity activity;

	public MainWebViewClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.i("onPageFinished", "new version , url : " + url);
		activity.waitImage.setVisibility(View.GONE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A null url falls back to the WebView's default loading.
		if (url == null) {
			return false;
		}
		try {
			// Only http and https stay in the WebView. Other schemes return true even when no app
			// can handle them, because the exception is caught, so the WebView never tries to
			// render them.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// 证书无效时拒绝加载
		if (handler != null) {
			// Only cancel is called; the handler is never told to proceed past the error.
			handler.cancel();
		}
	}
}
