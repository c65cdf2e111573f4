/*
 * Handles a web page's file input by offering a chooser that combines picking an image from the
 * gallery with taking a photo. When the page asks, it keeps the page's callback, creates a
 * MediaStore entry where the camera will save its picture, and launches the chooser through the
 * launcher registered at construction. FileChooserResultCallback receives this instance, whose
 * public fields hold the callback and the camera URI.
 */
package app.web;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dorvera.app.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

// WebChromeClient 需要做对应的处理
public class FileChooserChromeClient extends WebChromeClient {
    public MainActivity activity;
    public ActivityResultLauncher<Intent> launcher;
    public ValueCallback<Uri[]> filePathCallback;
    public Uri cameraImageUri;
    public FileChooserChromeClient(Context context,MainActivity activity) {
        this.activity = activity;
        // registerForActivityResult must run before the activity reaches STARTED, so this object
        // has to be built while the activity is being created.
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FileChooserResultCallback(this));
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Kept for the result callback; returning true below means the WebView waits for that
        // callback to be invoked.
        this.filePathCallback = filePathCallback;
        // 创建一个用于拍照的Intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 确保设备上有可以处理Intent的应用
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // 在相册中创建一条记录来保存拍摄后的图片
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileName = "IMG_"+ timeStamp + ".jpg";
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // RELATIVE_PATH is honoured from Android 10 on. cameraImageUri is not cleared when no
            // camera app exists, so it then keeps any earlier value.
            cameraImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // 将其添加到Intent中作为输出位置
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        }

        // 从相册选择图片的Intent
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // 创建 intent
        Intent chooserIntent = Intent.createChooser(pickIntent, "选择从哪里获取图片");

        // 将相册选择和相机拍摄合并到一个 Intent 里
        Intent[] initialIntents = new Intent[]{intent};
        // The camera intent is always added as an extra choice, even when no camera app resolved
        // it and it carries no output location.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,initialIntents);
        launcher.launch(chooserIntent, null);
        return true;
    }

    /**
     * Only defers to the default handling.
     */
    public void onProgressChanged(WebView view,int newProgress) {
        super.onProgressChanged(view,newProgress);
    }

}
