/*
 * Hides the game WebView, restores the translucent status bar that LoadGameTask clears, and resets
 * logoutPending; it does nothing if the game view was never created.
 */
package app.web;

import android.view.View;
import android.view.WindowManager;

import com.dorvera.app.MainActivity;

public final class HideWebViewTask implements Runnable {
	public final JsBridge bridge;

	public HideWebViewTask(final JsBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public final void run() {
		final MainActivity activity = this.bridge.activity;
		if (activity.playWebView != null) {
			activity.playWebView.setVisibility(View.GONE);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			activity.logoutPending = false;
		}
	}
}
