/*
 * Handles the result of the file chooser launched for a FileChooserChromeClient. It takes the Uri
 * returned in the result Intent, or else the camera capture Uri, and passes it to the waiting web
 * callback. It deletes an unused camera record and then clears the owner's pending state.
 */
package app.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class FileChooserResultCallback implements ActivityResultCallback<ActivityResult> {
	public final FileChooserChromeClient owner;
	
	public FileChooserResultCallback(FileChooserChromeClient owner) {
		this.owner = owner;
	}

	@Override
	public final void onActivityResult(final ActivityResult result) {
		FileChooserChromeClient fileChooser = this.owner;
		Uri[] results = null;
		// Any result code other than RESULT_OK leaves results null, so the web callback receives
		// null and treats the pick as cancelled.
		if (result.getResultCode() == Activity.RESULT_OK) {
			Intent data = result.getData();
			if (data != null && data.getData() != null) {
				// A returned content Uri wins over the camera Uri; the camera Uri is used only
				// when the Intent carries no data.
				results = new Uri[] { result.getData().getData() };
			} else {
				if (fileChooser.cameraImageUri != null) {
					results = new Uri[] { fileChooser.cameraImageUri };
				}
			}
		}
		if (fileChooser.cameraImageUri != null && (results == null || !fileChooser.cameraImageUri.equals(results[0]))) {
			// 未拍照时删除预先插入的空相册记录
			fileChooser.activity.getContentResolver().delete(fileChooser.cameraImageUri, null, null);
		}
		if (fileChooser.filePathCallback != null) {
			fileChooser.filePathCallback.onReceiveValue(results);
		}
		// Both fields are reset even when no callback was waiting, so the next chooser request
		// starts without a stale Uri.
		fileChooser.filePathCallback = null;
		fileChooser.cameraImageUri = null;
	}
}
