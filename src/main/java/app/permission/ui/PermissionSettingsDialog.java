/*
 * Shows an alert explaining that storage permission is needed. The positive button opens this
 * app's page in the system settings, and the negative button only dismisses the alert.
 */
package app.permission.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

// 提示下载需要存储权限，并可跳转到本应用的系统设置页
public class PermissionSettingsDialog extends DialogFragment {
    public PermissionListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("需要存储权限")
                .setMessage("下载游戏需要存储权限，请在设置中为本应用开启存储权限后重试。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // The package: URI, built from the activity's own package name, selects which
                    // app's details page opens; getActivity is called when the button is clicked.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
