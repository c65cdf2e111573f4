package b.b.a.a;

import android.content.Context;
import android.util.Log;

import app.channel.Constants;

import java.io.File;

// 读取安装包中的两份渠道数据：[0] 签名块中的，[1] ZIP注释中的
public class a_2 {
    public static String[] a_4 = new String[2];
    public static boolean b_4;

    public static void a(Context context) {
        try {
            File apk = new File(context.getApplicationInfo().sourceDir);
            a_4[0] = b.d.a.a.a_2.k(apk);
            a_4[1] = b.e.a.a.b_2.a(apk);
        } catch (Exception e) {
            Log.w(Constants.logTag, "reading the channel data failed", e);
        }
    }
}
