/*
 * Checks a remote version file, offers an update, downloads the APK on a background thread and
 * hands it to the system installer. checkUpdate fills verCode, verName, apkUrl, apkFileName,
 * forceUpdate and updateInfo, then returns a message string. showUpdateDialog reads updateInfo and
 * forceUpdate; its confirm path opens the progress dialog, which starts ApkDownloadThread. That
 * thread posts progress and completion to progressHandler, whose message 2 runs installApk with
 * the savePath and apkFileName the thread used. checkUpdate makes blocking network calls, so on
 * Android it has to run off the main thread.
 */
package com.brarario.android_notarization.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.activity.AbstractActivity;
import com.brarario.android_notarization.util.CrashApplication;
import com.brarario.android_notarization.util.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {

	private Activity activity;
	private String apkUrl;
	private int verCode;
	private String verName;
	private boolean hasUpdate;
	private boolean forceUpdate = false; // 是否强制更新
	private ProgressDialog progressDialog;
	private int progress;
	private String updateInfo;

	private String savePath;
	private String apkFileName;
	/**
	 * The no-argument Handler constructor ties it to the Looper of the thread that constructs
	 * AppUpdater, so messages from the download thread are handled there: 1 pushes the progress
	 * field into the dialog, 2 installs the APK.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.setProgress(progress);
				break;
			case 2:
				installApk();
				break;
			}
		}
	};

	private boolean cancelDownload = false;

	public AppUpdater(Activity activity) {
		this.activity = activity;
	}

	/** 开始下载apk安装包 */
	private void startDownloadThread() {
		new ApkDownloadThread().start();
	}

	/** 获取应用当前的版本号 */
	private int getVersionCode(Context c) {
		// Stays 0 when the package lookup fails, so any server verCode above 0 then counts as an
		// update.
		int versionCode = 0;
		try {
			versionCode = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error("getVersionCode(Context context) NameNotFoundException ="
					+ LogUtil.getStackTrace(e));
		}
		return versionCode;
	}

	/** 安装APK文件 */
	private void installApk() {
		File apkfile = new File(savePath, apkFileName);
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断安卓版本，根据不同版本做不同操作
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//读取授权
			uri = FileProvider.getUriForFile(activity, "com.brarario.android_notarization.fileProvider", apkfile);//获取apk文件路径
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			uri = Uri.parse("file://" + apkfile.toString());
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

	private boolean checkVersion() throws JSONException {
		hasUpdate = false;
		int versionCode = getVersionCode(activity);
		LogUtil.debug("isUpdate.url:" + activity.getString(R.string.checkurl));
		String content = NetworkUtil.readUrl(activity.getString(R.string.checkurl));
		JSONObject jsonObject = new JSONObject(content);
		// A missing or mistyped field makes the getter throw JSONException, which checkUpdate
		// catches and turns into the server-exception message.
		verCode = jsonObject.getInt("verCode");
		verName = jsonObject.getString("verName");
		apkUrl = jsonObject.getString("apkUrl");
		String appName = jsonObject.getString("appName");
		// appName becomes the file name under savePath, so an invalid value aborts the check with
		// a JSONException before it is stored.
		if (!isPlainFileName(appName)) {
			throw new JSONException("appName: " + appName);
		}
		apkFileName = appName;
		forceUpdate = jsonObject.getBoolean("force"); // 是否强制更新
		updateInfo = jsonObject.getString("updateInfo"); // 更新提示信息
		// Strictly greater: with 5 installed, server 6 is an update and server 5 is not.
		if (verCode > versionCode) {
			hasUpdate = true;
		}
		return hasUpdate;
	}

	/** 文件名只能是单个文件名，不能包含目录 */
	private static boolean isPlainFileName(String name) {
		// For example "app.apk" passes, while "", "..", "dir/app.apk" and a name containing a
		// backslash are rejected.
		return name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0;
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.soft_updating);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.show();
		// Sizes the window from the display: on 1080x1920 it becomes 864 wide and 960 high, 80%
		// opaque, centred, with nothing dimmed behind it.
		Point outSize = new Point();
		Display display = activity.getWindow().getWindowManager()
				.getDefaultDisplay();
		display.getSize(outSize);
		int screenWidth = outSize.x;
		int screenHeight = outSize.y;
		// 设置背景色半透明
		WindowManager.LayoutParams params = progressDialog.getWindow()
				.getAttributes();
		params.alpha = 0.8f;
		params.height = screenHeight / 2;
		params.gravity = Gravity.CENTER;
		params.width = screenWidth * 4 / 5;
		params.dimAmount = 0.0f;
		progressDialog.getWindow().setAttributes(params);

		// Started only after the dialog exists, because the thread's progress messages and its
		// final dismiss use progressDialog.
		startDownloadThread();
	}

	/** 检测版本更新 */
	public String checkUpdate() {
		// An empty string means the activity is finishing and nothing was checked.
		if (activity.isFinishing()) {
			return "";
		}
		boolean isUpdate = false;
		String serverException = null; // 服务器异常
		boolean netOK = NetworkUtil.isNetworkAvailable(activity);
		boolean serverOK = false;
		try {
			// A failed reachability probe is logged and treated as a bad server rather than
			// propagated.
			serverOK = NetworkUtil
					.checkUrl(activity.getString(R.string.checkurl));
		} catch (Exception e) {
			LogUtil.error("checkUpdate--->checkURL--->Exception:"
					+ LogUtil.getStackTrace(e));
		}
		// Both checks passing runs the version check; network up with the server down gives the
		// bad-server message; network down gives the bad-network message whatever the server
		// result.
		if (netOK && serverOK) { // 网络和服务器正常
			try {
				isUpdate = checkVersion();
				if (isUpdate) {
					serverException = activity
							.getString(R.string.soft_update_info1)
							+ verName
							+ activity.getString(R.string.soft_update_info2);
				} else {
					serverException = activity
							.getString(R.string.soft_update_no);
				}
			} catch (Exception e) {
				serverException = activity
						.getString(R.string.soft_update_serverException);
				LogUtil.error("checkUpdate--->isUpdate--->Exception:"
						+ LogUtil.getStackTrace(e));
			}
		} else if (netOK && !serverOK) {
			serverException = activity
					.getString(R.string.soft_update_badServer);
		} else if (!netOK && serverOK || !netOK && !serverOK) {
			serverException = activity
					.getString(R.string.soft_update_badNetWork);
		}
		// Runs after every outcome, including errors, with whatever apkFileName the check left.
		deleteOldApk();
		return serverException;
	}

	public void deleteOldApk() {
		// Resets savePath to the resource path; the download thread later replaces it with its own
		// directory.
		savePath = activity.getString(R.string.savePath);
		File apkFile = new File(savePath + apkFileName);
		LogUtil.debug("apk路径："+savePath + apkFileName);
		if (apkFile.exists()) {
			apkFile.delete();
		}
	}

	public void showUpdateDialog(CharSequence serverException) {
		if (activity.isFinishing()) {
			return;
		}
		// The serverException argument is not displayed; the body text comes from updateInfo set
		// by checkVersion.
		SweetAlertDialog pDialog = new SweetAlertDialog(activity);
		pDialog.setCancelable(false);
		pDialog.setTitleText("软件升级");
		pDialog.showCancelButton(true);
		pDialog.setContentText(updateInfo);
		pDialog.setConfirmText("立即更新");
		pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.dismissWithAnimation();
				showProgressDialog();
			}
		});
		pDialog.setCancelText("关        闭");
		pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.dismissWithAnimation();
				// On a forced update, closing finishes every stacked activity and exits the
				// process; otherwise today's day of the month is stored under "day".
				if (forceUpdate) {
					for (Activity activity : AbstractActivity.activityStack) {
						if (null != activity) {
							activity.finish();
						}
					}
					System.exit(0);
				} else {
		            PreferenceHelper.getInstance(activity).putInt("day",Calendar.getInstance().get(Calendar.DATE));
				}
			}

		});

		pDialog.show();
	}

	/** 下载apk安装包线程 */
	private class ApkDownloadThread extends Thread {

		@Override
		public void run() {
			try {
				// Nothing is downloaded unless external storage is mounted; the dialog is still
				// dismissed at the end.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// installApk reads this same savePath, so the file is installed from the
					// directory it was written to.
					savePath = CrashApplication.wisdomStudyDir;
					URL url = new URL(apkUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					InputStream ins = conn.getInputStream();
					File file = new File(savePath);
					if (!file.exists()) {
						// mkdir creates only the last level of the path.
						file.mkdir();
					}
					File apkFile = new File(savePath, apkFileName);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					do {
						int numRead = ins.read(buf);
						count += numRead;
						// Percentage of bytes read against Content-Length, e.g. 512000 of 1024000
						// gives 50.
						progress = (int) (((float) count / length) * 100);
						progressHandler.sendEmptyMessage(1);// 更新进度
						// read returns -1 at end of stream, which sends the install message and
						// stores false under "isupdate" before leaving the loop.
						if (numRead <= 0) {
							progressHandler.sendEmptyMessage(2);// 下载完成后安装新版本
							PreferenceHelper.getInstance(activity).putBoolean("isupdate",false);
							break;
						}
						fos.write(buf, 0, numRead);
					} while (!cancelDownload);
					fos.close();
					ins.close();
				}
			} catch (MalformedURLException e) {
				LogUtil.error("downloadApkThread.MalformedURLException:"
						+ LogUtil.getStackTrace(e));
			} catch (IOException e) {
				LogUtil.error("downloadApkThread.IOException:"
						+ LogUtil.getStackTrace(e));
			}
			// Reached after success, after a logged I/O error, and when the download was skipped.
			progressDialog.dismiss();
		}
	}
}
