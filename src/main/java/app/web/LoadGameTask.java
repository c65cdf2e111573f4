/*
 * Shows the game WebView on the main thread. On first use it looks up and configures the view.
 * Every run then installs a fresh InjectWebViewClient for the hook URL and loads the game URL with
 * a timestamp parameter. It also clears the translucent status bar and sets logoutPending.
 * HideWebViewTask reverses the visibility, status bar and flag changes.
 */
package app.web;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorvera.app.MainActivity;
import com.dorvera.app.R;

public final class LoadGameTask implements Runnable {
	public final JsBridge bridge;
	public final String gameUrl;
	public final String hookUrl;

	public LoadGameTask(final JsBridge bridge, final String gameUrl, final String hookUrl) {
		this.bridge = bridge;
		this.gameUrl = gameUrl;
		this.hookUrl = hookUrl;
	}

	@Override
	public final void run() {
		final MainActivity activity = this.bridge.activity;
		// Configuration runs once; later runs reuse the same view, settings and bridge, because
		// playWebView stays set.
		if (activity.playWebView == null) {
			// 初始化
			activity.playWebView = activity.findViewById(R.id.webview_game);
			WebSettings settings = activity.playWebView.getSettings();
			settings.setUseWideViewPort(true);
			settings.setJavaScriptEnabled(true); // 启用JS脚本
			settings.setDomStorageEnabled(true);
			settings.setAllowFileAccess(true);
			settings.setAllowContentAccess(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(false);
			settings.setLoadWithOverviewMode(true);
			settings.setBuiltInZoomControls(true);

			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);

			// 添加JS接口
			activity.playWebView.addJavascriptInterface(new JsBridge(activity), "androidJs");
			activity.playWebView.setDrawingCacheEnabled(true);
			activity.playWebView.setWebChromeClient(activity.chromeClient);
			activity.playWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
			// Remote debugging is switched on only in debuggable builds; this static setting
			// applies to every WebView in the process.
			if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		// 显示
		activity.playWebView.setVisibility(View.VISIBLE);
		// 设置WebViewClient
		activity.playWebView.setWebViewClient(new InjectWebViewClient(activity, hookUrl));
		// 设置防止WebView 缓存
		String cacheAvoidUrl = gameUrl + "&_t=" + System.currentTimeMillis();
		activity.playWebView.loadUrl(cacheAvoidUrl);
		// 游戏页面显示时取消透明状态栏
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		activity.logoutPending = true;
	}
}
