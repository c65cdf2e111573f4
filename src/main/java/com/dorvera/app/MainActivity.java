/*
 * Shows a game store web page in a WebView and feeds it device data, channel ids and download
 * progress. onCreate reads a first-run flag: when it is set, a FirstRunDialog is shown, and
 * otherwise loadGameUrl runs at once. loadGameUrl gathers the device model, OS version, a
 * persisted udid and channel ids from the APK and from ChannelData, builds the page URL,
 * configures the game and pay WebViews and registers the download receiver. Traffic goes both
 * ways: JsBridge is exposed to the page as androidJs, and the activity calls page functions such
 * as refreshProcess, refreshAppInfo, history.back and confirmLogout. gameWebView is assigned only
 * in loadGameUrl, and back handling, destroy and resume check for that.
 */
package com.dorvera.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;

import app.channel.ChannelInfo;
import app.channel.Constants;
import app.device.DeviceHolder;
import app.device.DeviceInfo;
import app.download.db.ThreadDao;
import app.permission.ui.ActivityRef;
import app.util.DeviceIdUtils;
import app.web.FileChooserChromeClient;
import app.web.FirstRunDialog;
import app.web.JsBridge;
import app.web.MainWebViewClient;
import app.web.PayWebViewClient;
import b.b.a.a.ChannelData;
import b.d.a.a.SigningBlockReader;
import b.e.a.a.CommentChannelReader;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {

    /**
     * playWebView is never assigned in this class; here it is only asked to confirm logout on back
     * and destroyed in onDestroy when non-null.
     */
    public WebView playWebView, gameWebView, payWebView;
    /**
     * Read from the "share" preferences in onCreate; it also gates the permission requests in
     * loadGameUrl and onRequestPermissionsResult.
     */
    public boolean firstRun;
    public boolean logoutPending;
    public Handler handler = new Handler();

    public String gameUrl;
    /**
     * Static and replaced on every onCreate, so it holds the ThreadDao made with the most recent
     * activity instance.
     */
    public static ThreadDao threadDao;
    public String logTag = MainActivity.class.getSimpleName();

    /**
     * Set in onCreate under the app's external files directory; the value ends with a slash.
     */
    public String downloadDir;  // 文件下载目录
    public FileChooserChromeClient chromeClient;

    public LinearLayout waitImage;

    public ActivityRef activityRef;
    //存储下载状态，键为下载地址，值为下载进度
    public Map<String, Integer> downloadProgress = new ConcurrentHashMap<>();
    //网页最近查询到的各应用状态与已安装应用的包名，键为下载地址
    public Map<String, Integer> installStatus = new ConcurrentHashMap<>();
    public Map<String, String> installedPackages = new ConcurrentHashMap<>();
    /**
     * Receives "ACTION_UPDATE" broadcasts with the finished percentage and the download url, and
     * forwards progress to the game page; one marked "failed" ends that download's state instead.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                // A missing "finished" extra reads as 0; the failure check below runs before any
                // progress is stored.
                int finished = intent.getIntExtra("finished", 0);
                String url = intent.getStringExtra("url");
                if (intent.getBooleanExtra("failed", false)) {
                    // 下载出错：移除下载状态，提示用户，并让网页重新查询（已保存的进度显示为暂停）
                    downloadProgress.remove(url);
                    Toast.makeText(MainActivity.this, "下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    // gameWebView is set here because the receiver is only registered in
                    // loadGameUrl after gameWebView is assigned.
                    gameWebView.evaluateJavascript("javascript:refreshAppInfo()", null);
                    return;
                }
                // 更新下载进度
                downloadProgress.put(url, finished);
                Log.i(logTag, "下载进度：" + finished);
                // 调用网页的refreshProcess刷新进度
                gameWebView.evaluateJavascript("javascript:refreshProcess(" + finished + ")", value -> {
                });
                // 下载完成后，移除下载状态
                if (finished == 100) {
                    downloadProgress.remove(url);
                }
            }

        }
    };
    /**
     * Starts at 0, so the first back press always falls in the toast branch.
     */
    public long lastBackPressTime = 0L;

    @Override
    public void onBackPressed() {
        // While a game is shown (a logout confirmation is pending), back goes to the game page and nothing else
        // runs.
        if (logoutPending) {
            // 等待确认退出时，调用网页的确认退出方法。
            playWebView.evaluateJavascript("javascript:confirmLogout()", value -> {
            });
            return;
        }

        if (gameWebView != null) {
            String url = gameWebView.getUrl();
            // A URL like .../#/home/trade counts as a home tab and goes on to the exit check;
            // .../#/app/12 does not, so the page goes back one entry instead.
            boolean homeTab = url.contains("/index") || url.contains("/home/gameList")
                    || url.contains("/home/trade") || url.contains("/home/me");
            if (!homeTab) {
                // 不在首页各标签页时，返回网页的上一页。
                gameWebView.evaluateJavascript("javascript:history.back()", value -> {
                });
                return;
            }
        }

        // Two presses within 2000 ms exit the process, e.g. presses at t=10000 and t=11500 exit;
        // at t=10000 and t=12500 the second only shows the toast again. The time is recorded only
        // when the toast is shown.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.layout_main);
        waitImage = findViewById(R.id.webview_wait_img);
        // Created here because loadGameUrl attaches it to the game WebView.
        chromeClient = new FileChooserChromeClient(this, this);
        // 设置下载目录
        downloadDir = getExternalFilesDir(null).getAbsolutePath() + "/gamebox/downloads/";
        activityRef = new ActivityRef(this);

        // Recreated with this activity as context on every onCreate.
        threadDao = new ThreadDao(this);
        // 判断是否首次启动，如果不是就直接加载窗口了
        SharedPreferences prefs = getSharedPreferences("share", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install takes the dialog path; this class only reads the
        // flag.
        firstRun = prefs.getBoolean("firstRun", true);
        // On first run the page is not loaded here and gameWebView stays unset, which
        // onBackPressed and onDestroy check for.
        if(firstRun){
            // 首次运行时先显示对话框
            new FirstRunDialog(MainActivity.this).show();
        } else {
            // 加载游戏页面
            loadGameUrl();
        }

        // 状态栏使用浅色模式（深色图标）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Builds the game URL and sets up both WebViews; it needs setContentView to have run, since it
     * looks views up by id. It writes channelId, sdkVersion and udid back into the shared
     * DeviceHolder.deviceInfo.
     */
    public void loadGameUrl() {
        DeviceInfo deviceInfo = DeviceHolder.deviceInfo;
        String device = deviceInfo.model;
        String systemVersion = deviceInfo.osVersion;
        // Spaces are replaced because the value goes into the URL unescaped, e.g. "13 beta"
        // becomes "13_beta"; the model gets no such treatment.
        systemVersion = systemVersion.replace(" ", "_");
        String udid;

        // 从APK中读取渠道信息
        String sourceDir;
        // A throw or a null ApplicationInfo leaves sourceDir null, which skips the signing-block
        // lookup and leads to the default channel.
        try {
            ApplicationInfo applicationInfo = getApplicationInfo();
            if (applicationInfo != null) {
                sourceDir = applicationInfo.sourceDir;
            } else {
                sourceDir = null;
            }
        } catch (Throwable e) {
            sourceDir = null;
        }
        ChannelInfo channelInfo = null;
        if (!TextUtils.isEmpty(sourceDir)) {
            Map<String, String> channelMap;
            try {
                // The result is null or a flat JSON object; each key becomes a string entry, e.g.
                // {"channel":"42"} yields channel "42".
                String raw = SigningBlockReader.readChannel(new File(sourceDir));
                if (raw != null) {
                    JSONObject rawJson = new JSONObject(raw);
                    Iterator rawKeys = rawJson.keys();
                    HashMap<String, String> parsed = new HashMap<>();
                    while (rawKeys.hasNext()) {
                        String key = rawKeys.next().toString();
                        parsed.put(key, rawJson.getString(key));
                    }
                    channelMap = parsed;
                } else {
                    channelMap = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                channelMap = null;
            }
            if (channelMap != null) {
                // With no "channel" key this is null, yet a ChannelInfo is still built, so the
                // default below is not used.
                String channel = channelMap.get("channel");
                channelMap.remove("channel");
                channelInfo = new ChannelInfo(channel, channelMap);
            }
        }
        String channelId;
        // Channel "1" is used when the APK path is empty, the reader returns null or the JSON does
        // not parse.
        if(channelInfo == null){
            Log.i(Constants.logTag, "channelInfo is null, return default channel 1");
            channelId = "1";
        } else {
            Log.i(Constants.logTag, "return channel value: " + channelInfo.channel);
            channelId = channelInfo.channel;
        }
        deviceInfo.channelId = channelId;

        // 生成并保存设备唯一标识
        synchronized (DeviceIdUtils.class) {
            SharedPreferences uuidPrefs = getSharedPreferences("device_uuid_info", Context.MODE_PRIVATE);
            // A stored uuid is reused across launches; a new one is made only when none is stored.
            udid = uuidPrefs.getString("uuid", "");
            if (TextUtils.isEmpty(udid)) {
                String randomId = UUID.randomUUID().toString();
                String separator = File.separator;
                // nameUUIDFromBytes returns a name-based (MD5, version 3) UUID over a random UUID
                // joined with device, brand, model and manufacturer; the random part keeps two
                // identical devices from getting the same value.
                udid = UUID.nameUUIDFromBytes((randomId + separator + Build.DEVICE + separator + Build.BRAND
                        + separator + Build.MODEL + separator + Build.MANUFACTURER)
                        .getBytes(Charset.defaultCharset())).toString();
                if (TextUtils.isEmpty(udid)) {
                    udid = UUID.randomUUID().toString();
                }
                // apply() writes to disk asynchronously, but later reads of these preferences
                // already see the new value.
                uuidPrefs.edit().putString("uuid", udid).apply();
            }
        }

        String sdkVersion = "2.0";
        // The fixed "2.0" is stored on deviceInfo and also sent in the URL.
        deviceInfo.sdkVersion = sdkVersion;
        deviceInfo.udid = udid;

        // 读取一次ks渠道号并缓存
        if (!SigningBlockReader.ksChannelRead) {
            // The flag is set before the read, so a failing read is not retried in this process;
            // ksChannel then stays null and becomes "" below.
            SigningBlockReader.ksChannelRead = true;
            try {
                String apkPath = getApplicationInfo().sourceDir;
                SigningBlockReader.ksChannel = CommentChannelReader.readChannel(new File(apkPath));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        String ksChannel = SigningBlockReader.ksChannel;
        if (ksChannel == null) {
            ksChannel = "";
        }

        // ChannelData is loaded once per process through its static loaded flag.
        if (!ChannelData.loaded) {
            ChannelData.load(this);
            ChannelData.loaded = true;
        }
        String value="";
        Map<String,String> map = null;
        // Entry 0 is preferred; entry 1 is used only when entry 0 is null or empty.
        if (!TextUtils.isEmpty(ChannelData.payloads[0])) {
            value = ChannelData.payloads[0];
        } else if (!TextUtils.isEmpty(ChannelData.payloads[1])) {
            value = ChannelData.payloads[1];
        }
        // The payload is parsed as a flat JSON object into string entries; any exception leaves
        // map null and dyChannel "".
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                Iterator it = jsonObject.keys();

                Map<String, String> parsedMap = new HashMap<>();

                while (it.hasNext()) {
                    String key = it.next().toString();
                    String v = jsonObject.getString(key);
                    parsedMap.put(key,v);

                }
                map = parsedMap;

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        String dyChannel = "";
        if (map != null && map.size() > 0) {
            // get returns null when "hume_channel_id" is absent; the check below turns null or
            // empty into "".
            dyChannel = map.get("hume_channel_id");
        }
        if(TextUtils.isEmpty(dyChannel)){
            dyChannel = "";
        }

        Log.i(logTag,"本地渠道：" + channelId + " ks渠道：" + ksChannel + " dy渠道： " + dyChannel);
        String thirdChannel = "";
        // dyChannel wins when non-empty, otherwise ksChannel, which may be ""; e.g. dy "" and ks
        // "k1" give thirdChannel=k1.
        if(!TextUtils.isEmpty(dyChannel)){
            thirdChannel = dyChannel;
        }else{
            thirdChannel = ksChannel;
        }
        // Values are joined without URL encoding, and the query sits inside the "#" fragment, so
        // the page's script reads it rather than the server.
        gameUrl = "https://game.example/#/index?" +
                "device=" + device + "&" +
                "systemVersion=" + systemVersion + "&" +
                "udid=" + udid + "&" +
                "sdkVersion=" + sdkVersion + "&" +
                "from=android_box&" +
                "channelId=" + channelId + "&" +
                "thirdChannel=" + thirdChannel + "&" +
                "version=" + "1.0";
        Log.i(logTag,"游戏页面URL：" + gameUrl);

        gameWebView = findViewById(R.id.webview);
        // Settings are applied before loadUrl so the first load already runs with JavaScript and
        // DOM storage on.
        WebSettings gameWebSettings = gameWebView.getSettings();
        gameWebSettings.setUseWideViewPort(true);   // 自适应屏幕
        gameWebSettings.setJavaScriptEnabled(true);
        gameWebSettings.setDomStorageEnabled(true);
        gameWebSettings.setAllowFileAccess(true);   // 网页内访问本地文件
        gameWebSettings.setAllowContentAccess(true);    // js内访问内容提供者数据
        gameWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        gameWebSettings.setLoadWithOverviewMode(true);  // 是否加载缩小版的Page
        gameWebSettings.setBuiltInZoomControls(true);   // 支持缩放
        gameWebSettings.setAllowFileAccessFromFileURLs(false);   // 不允许file协议页面访问其他文件
        gameWebSettings.setAllowUniversalAccessFromFileURLs(false);

        gameWebView.loadUrl(gameUrl);
        // Add JS interface
        gameWebView.addJavascriptInterface(new JsBridge(this), "androidJs");
        gameWebView.setDrawingCacheEnabled(true);
        gameWebView.setWebViewClient(new MainWebViewClient(this));
        gameWebView.setWebChromeClient(chromeClient);
        //设置webview滚动效果
        gameWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        ApplicationInfo appinfo = getApplicationInfo();
        // Remote WebView debugging is switched on only for debuggable builds.
        if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // 开启调试Webview功能
            WebView.setWebContentsDebuggingEnabled(true);
        }
        payWebView = findViewById(R.id.webview_pay);
        // The pay view gets JavaScript and DOM storage but none of the game view's file, zoom or
        // viewport settings, and no JS bridge.
        WebSettings payWebSettings = payWebView.getSettings();
        payWebSettings.setJavaScriptEnabled(true);
        payWebSettings.setDomStorageEnabled(true);
        payWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        payWebView.setDrawingCacheEnabled(true);

        payWebView.setWebViewClient(new PayWebViewClient(this));

        // 注册下载进度的广播接收者
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        // Registered here; onDestroy unregisters it only when this method ran (gameWebView is set).
        registerReceiver(downloadReceiver, filter);

        // Starts a permission chain: request 101 asks for READ_PHONE_STATE, and its result asks
        // for WRITE_EXTERNAL_STORAGE as request 100.
        if (firstRun) {
            // 首次运行时申请读取手机状态权限
            String[] permissions = { Manifest.permission.READ_PHONE_STATE };
            ActivityCompat.requestPermissions(this, permissions, 101);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each WebView is destroyed only if it was created.
        if (gameWebView != null) {
            gameWebView.destroy();
        }
        if (payWebView != null) {
            payWebView.destroy();
        }
        if (playWebView != null) {
            playWebView.destroy();
        }
        // Before the first-run agreement loadGameUrl never ran, so there is no receiver to unregister.
        if (gameWebView != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 101 moves on to the storage request whether or not phone state was granted.
        // Every other code, including 100, reaches default, which reloads the page only when
        // QUERY_ALL_PACKAGES is in the result and granted. An empty permissions array does
        // nothing.
        switch (requestCode) {
            case 101:
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (firstRun) {
                            // 接着申请写存储权限
                            String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                            ActivityCompat.requestPermissions(this, storagePermissions, 100);
                        }
                    }
                }
                break;
            default:
                for (int i = 0; i < permissions.length; i++) {
                    if(!permissions[i].equals("android.permission.QUERY_ALL_PACKAGES")) {
                        continue;
                    }
                    int grantResult = grantResults[i];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // 获得权限后刷新游戏页面
                        gameWebView.reload();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag,"onResume执行了");

        // On every resume the current URL is checked; under /app/ the page re-queries app install
        // state.
        if (gameWebView != null && gameWebView.getUrl().contains("/app/")){
            // 在应用页面时刷新应用程序信息
            gameWebView.evaluateJavascript("javascript:refreshAppInfo()", null);
        }
    }

    /**
     * True for null, "", and the texts JavaScript gives for null and undefined.
     */
    public final boolean isInvalidValue(String s) {
        return s == null || "".equals(s) || "null".equals(s)
                || "undefined".equals(s);
    }

}
