/*
 * A ValueCallback<String> that discards its value; INSTANCE is the shared instance.
 */
package app.webview;

import android.webkit.ValueCallback;

public final class NoOpCallback implements ValueCallback<String> {
	public final static NoOpCallback INSTANCE = new NoOpCallback();

	@Override
	public final void onReceiveValue(String value) {
	}
}
