package app.webview;

import android.webkit.ValueCallback;

import app.download.db.ThreadDao;
import com.dorvera.app.MainActivity;

public final class LogoutCallback implements ValueCallback<String> {
	public final static LogoutCallback INSTANCE = new LogoutCallback();

	@Override
	public final void onReceiveValue(String value) {
		ThreadDao threadDao = MainActivity.threadDao;
	}
}
