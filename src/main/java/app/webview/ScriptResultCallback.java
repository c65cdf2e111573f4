/*
 * A ValueCallback<String> whose handler ignores the result; use the shared INSTANCE.
 */
package app.webview;

import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback<String> {
	public final static ScriptResultCallback INSTANCE = new ScriptResultCallback();

	@Override
	public final void onReceiveValue(String value) {
	}
}
