/*
 * Hands an APK file to the system installer. FileProvider turns the file into a content URI under
 * the package name plus ".fileprovider", and the VIEW intent grants the installer read access to
 * that URI.
 */
package app.file.open;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

// 把下载好的APK交给系统安装器
public class FileOpener {
    public static final String TAG = "FileOpener";

    public static void openFile(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
