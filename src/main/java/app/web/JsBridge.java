/*
 * Exposes methods to page JavaScript so a web page can open URLs, copy text, show or hide the game
 * view, drive APK downloads and query each app's install state. WebView calls these methods on a
 * background thread. For that reason, the methods that touch views or start activities post their
 * work to the activity's handler. getAppInstallInfo records each status it reports in
 * installStatus, and startDownload reads that map to choose between launching, installing, pausing
 * or downloading.
 */
package app.web;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.download.model.FileInfo;
import app.download.model.ThreadInfo;
import app.file.open.FileOpener;
import app.permission.ui.PermissionSettingsDialog;
import app.webview.ActivityContext;
import com.dorvera.app.MainActivity;
import com.dorvera.app.download.DownloadService;

import java.io.File;
import java.util.List;

public class JsBridge {
	public MainActivity activity;

	public JsBridge(MainActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void openUrl(final String url) {
		Log.d("DORVERA", "准备打开地址: " + url);
		// WebView.loadUrl must run on the thread that owns the WebView, hence the post instead of
		// a direct call.
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.payWebView.loadUrl(url);
			}
		});
	}

	@JavascriptInterface
	public void copyString(final String str) {
		Log.d("DORVERA", "复制内容到剪贴板: " + str);
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("Label", str);
		cm.setPrimaryClip(clipData);
	}

	@JavascriptInterface
	public void playGame(final String gameUrl, final String hookUrl) {
		Log.d("GAME-BOX", "playGame, game url: " + gameUrl + ", hook url: " + hookUrl);
		// Building and showing the game view is left to LoadGameTask on the main thread.
		activity.handler.post(new LoadGameTask(this, gameUrl, hookUrl));
	}

	@JavascriptInterface
	public void exitGame() {
		Log.d("GAME-BOX", "exitGame ");
		activity.handler.post(new HideWebViewTask(this));
	}

	@JavascriptInterface
	public void startDownload(final String url) {
		Log.d("DORVERA", "开始下载: " + url);
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.isInvalidValue(url)) {
					Toast.makeText(activity, "下载链接不能为空，请联系客服", Toast.LENGTH_SHORT).show();
					return;
				}
				// 按网页对该下载地址最近一次查询到的状态处理
				int status = activity.installStatus.getOrDefault(url, 0);
				if (status == 1) {
					try {
						PackageManager packageManager = activity.getPackageManager();
						// Any failure here, such as a package removed since the last query, is
						// shown as not installed, and the page is asked to refresh its app info.
						Intent intent = packageManager.getLaunchIntentForPackage(activity.installedPackages.get(url));
						activity.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(activity, "app未安装，请下载后重新安装", Toast.LENGTH_SHORT).show();
						activity.gameWebView.evaluateJavascript("javascript:refreshAppInfo()", null);
					}

				} else if (status == 2) {
					// 已下载，打开安装
					String[] split = url.split("/");
					// The file name is the last path segment of the url, query string included, so
					// ".../a.apk?v=2" gives "a.apk?v=2". It is appended directly to downloadDir.
					String fileName = split[split.length - 1];
					final String fileRealPath = activity.downloadDir + fileName;
					FileOpener.openFile(activity, new File(fileRealPath));

				} else {
					// 验证是否是当前正在下载的任务，如果是，则暂停下载
					if (activity.downloadProgress.get(url) != null) {
						// 暂停下载
						activity.downloadProgress.remove(url);
						// 通知DownloadService暂停下载
						Intent stopIntent = new Intent(activity, DownloadService.class);
						// The stop intent carries no url or fileInfo.
						stopIntent.setAction("ACTION_STOP");
						activity.startService(stopIntent);
					} else {
						// 是否有权限下载
						if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// 无权限，弹出权限设置对话框
							ActivityContext permissionListener = new ActivityContext(activity);
							PermissionSettingsDialog dialog = new PermissionSettingsDialog();
							dialog.listener = permissionListener;
							dialog.show(activity.activityRef.activity.getFragmentManager(), "StorageJumpPermission");
						} else {
							// 通知DownloadService下载
							Intent startIntent = new Intent(activity, DownloadService.class);
							startIntent.setAction("ACTION_START");
							// 准备文件名
							String[] split = url.split("/");
							String fileName = split[split.length - 1];
							FileInfo fileInfo = new FileInfo(0, url, fileName, 0L, 0, activity.downloadDir);
							startIntent.putExtra("fileInfo", fileInfo);
							activity.startService(startIntent);
						}
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void startIntent(final String url) {
		Log.d("DORVERA", "准备打开意图: " + url);
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Any URI scheme is handed to the system, and a failure to resolve it is
					// reported by a toast.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					Log.e(activity.logTag, "startActivity异常:" + e.getMessage());
					Toast.makeText(activity, "无法打开目标app，请确认app是否已经安装", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@JavascriptInterface
	public String getAppInstallInfo(final String appPackageName, final String downloadUrl) {
		Log.d("DORVERA", "getAppInstallInfo, packageName: " + appPackageName + " url: " + downloadUrl);
		// 0 未下载, 1 已安装, 2 已下载, 3 下载中(value为进度), 4 暂停中(value为进度)
		String value = "";
		String result = null;
		if (!activity.isInvalidValue(downloadUrl)) {
			String[] split = downloadUrl.split("/");
			String fileName = split[split.length - 1];
			String fileRealPath = activity.downloadDir + fileName;
			File file = new File(fileRealPath);
			// 赋初始值
			int status = 0;
			// 是否已经安装
			if (!activity.isInvalidValue(appPackageName)) {
				// Scans the full list of installed applications. A match also deletes any leftover
				// APK for this url.
				List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(0);
				for (ApplicationInfo packageInfo : packages) {
					Log.e("NAME", packageInfo.packageName);
					if (packageInfo.packageName.equals(appPackageName)) {
						status = 1;
						activity.installedPackages.put(downloadUrl, appPackageName);
						// 已安装，删除安装包
						if (file.exists()) {
							if (file.delete()) {
								Log.d(FileOpener.TAG, "APK file deleted successfully.");
							} else {
								Log.d(FileOpener.TAG, "Failed to delete APK file.");
							}
						}
						result = "{\"status\": " + status + ", \"data\": \"" + value + "\"}";
						break;
					}
				}
			}
			if (result == null) {
				// 数据库中是否有下载记录
				List<ThreadInfo> threads = MainActivity.threadDao.loadThreads(downloadUrl);
				if (threads.size() > 0) {
					ThreadInfo threadInfo = threads.get(0);
					// Percent is finished / end * 100, truncated; finished 2500 and end 10000 give
					// "25". An end of 0 gives NaN or infinity, which the int cast turns into 0 or
					// Integer.MAX_VALUE.
					value = "" + (int)(threadInfo.finished/(float)threadInfo.end*100);
					// A saved thread record takes precedence over an existing file, so a partly
					// written file reports paused, not downloaded.
					status = 4;
					result = "{\"status\": " + status + ", \"data\": \"" + value + "\"}";
				} else if (file.exists()) {
					// 是否已经下载
					Log.i(activity.logTag, "已下载文件： " + fileName);
					status = 2;
					result = "{\"status\": " + status + ", \"data\": \"" + value + "\"}";
				} else if (activity.downloadProgress.containsKey(downloadUrl)) {
					// 是否正在下载
					value = "" + activity.downloadProgress.get(downloadUrl);
					status = 3;
					result = "{\"status\": " + status + ", \"data\": \"" + value + "\"}";
				}
			}
			// Stored even when 0, which overwrites any earlier state for this url.
			activity.installStatus.put(downloadUrl, status);
		}
		if (result == null) {
			// 未下载（下载链接为空时也是）
			result = "{\"status\": 0, \"data\": \"" + value + "\"}";
		}
		Log.d("DORVERA", "getAppInstallInfo result: " + result);
		return result;
	}

}
