/*
 * Sends payment and messaging app schemes to external apps and leaves every other URL to the
 * default WebViewClient behaviour.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorvera.app.MainActivity;

public class PayWebViewClient extends WebViewClient {
	public MainActivity activity;

	public PayWebViewClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("DORVERA", "webview开始执行,url:" + url);
		//自定义URL Scheme, intent打开
		if (url.startsWith("weixin:") || url.startsWith("alipay") || url.startsWith("mqq")) {
			Log.d("DORVERA", "自定义打开意图");
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(activity, "无法打开目标app，请确认app是否已经安装", Toast.LENGTH_SHORT).show();
				Log.d("DORVERA", "自定义打开意图异常："+ e.getMessage());
				e.printStackTrace();
			}
			// Returns true even when the launch fails, so the WebView never tries to load a scheme
			// it cannot render.
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
