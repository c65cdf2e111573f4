package app.webview;

import android.webkit.ValueCallback;

import app.download.db.ThreadDao;
import com.dorvera.app.MainActivity;

public final class NoOpCallback implements ValueCallback<String> {
	public final static NoOpCallback INSTANCE = new NoOpCallback();

	@Override
	public final void onReceiveValue(String value) {
		ThreadDao threadDao = MainActivity.threadDao;
	}
}
