/*
 * Reads both channel values from the installed APK file into the static payloads array: slot 0
 * from the signing block and slot 1 from the ZIP comment trailer.
 */
package b.b.a.a;

import android.content.Context;
import android.util.Log;

import app.channel.Constants;
import b.d.a.a.SigningBlockReader;
import b.e.a.a.CommentChannelReader;

import java.io.File;

// 读取安装包中的两份渠道数据：[0] 签名块中的，[1] ZIP注释中的
public class ChannelData {
    public static String[] payloads = new String[2];
    public static boolean loaded;

    public static void load(Context context) {
        try {
            File apk = new File(context.getApplicationInfo().sourceDir);
            // If the comment reader throws, slot 0 keeps its new value and slot 1 keeps its
            // previous one; the exception is only logged.
            payloads[0] = SigningBlockReader.readChannel(apk);
            payloads[1] = CommentChannelReader.readChannel(apk);
        } catch (Exception e) {
            Log.w(Constants.logTag, "reading the channel data failed", e);
        }
    }
}
