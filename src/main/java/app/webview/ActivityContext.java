package app.webview;

import app.permission.ui.PermissionListener;
import com.dorvera.app.MainActivity;

/**
 * A permission listener bound to the main activity
 */
public class ActivityContext extends PermissionListener {
	public final MainActivity activity;

	/**
	 * Handed to PermissionSettingsDialog as its listener by JsBridge.startDownload.
	 */
	public ActivityContext(final MainActivity activity) {
		this.activity = activity;
	}
}
