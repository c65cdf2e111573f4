/*
 * A ValueCallback<String> that ignores its value, shared through the single INSTANCE.
 */
package app.webview;

import android.webkit.ValueCallback;

public final class LogoutCallback implements ValueCallback<String> {
	public final static LogoutCallback INSTANCE = new LogoutCallback();

	@Override
	public final void onReceiveValue(String value) {
	}
}
