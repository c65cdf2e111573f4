package app.webview;

import android.webkit.ValueCallback;

import app.download.db.ThreadDao;
import com.dorvera.app.MainActivity;

public final class ScriptResultCallback implements ValueCallback<String> {
	public final static ScriptResultCallback INSTANCE = new ScriptResultCallback();

	@Override
	public final void onReceiveValue(String value) {
		ThreadDao threadDao = MainActivity.threadDao;
	}
}
