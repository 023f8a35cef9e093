/*
 * Checks a version file on the service, downloads the APK it names and hands that file to the
 * system installer. checkUpdate must first find a higher versionCode before downloadPackage,
 * because only that path sets apkUrl; otherwise the download reports failure. Both run on new
 * threads and post every callback through a main-looper Handler. update then opens the same file
 * the download wrote, in external app storage, or in internal storage when there is none.
 */
package com.calvavex.aajizhang.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calvavex.aajizhang.constant.Data;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：检查 Data.SEVICE_URL + "update/version.json"，下载并安装 APK。
 * 所有回调都在主线程执行。
 */
public class UpdateManager {
	private static final String VERSION_URL = Data.SEVICE_URL + "update/version.json";
	private static final String APK_NAME = "aajizhang.apk";
	private static final int TIMEOUT = 5000;

	private final Context context;
	private final UpdateCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * volatile because the check thread writes it and the download thread reads it.
	 */
	private volatile String apkUrl;

	public interface UpdateCallback {
		void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);

		void downloadProgressChanged(int progress);

		void downloadCompleted(Boolean sucess, CharSequence errorMsg);

		void downloadCanceled();
	}

	public UpdateManager(Context context, UpdateCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void checkUpdate() {
		new Thread(new Runnable() {
			public void run() {
				boolean hasUpdate = false;
				String info = "";
				try {
					// Any failure, whether network, JSON, or a missing versionCode or apkUrl,
					// reports no update with empty info.
					JSONObject json = new JSONObject(get(VERSION_URL));
					int installed = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionCode;
					// Only a strictly higher versionCode counts; an equal one means no update.
					if (json.getInt("versionCode") > installed) {
						// A later check that finds no update leaves the URL from an earlier
						// successful check in place.
						apkUrl = json.getString("apkUrl");
						info = json.optString("updateInfo", "");
						hasUpdate = true;
					}
				} catch (Exception e) {
					hasUpdate = false;
					info = "";
				}
				final boolean result = hasUpdate;
				final String updateInfo = info;
				handler.post(new Runnable() {
					public void run() {
						callback.checkUpdateCompleted(result, updateInfo);
					}
				});
			}
		}).start();
	}

	public void downloadPackage() {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					if (apkUrl == null || apkUrl.length() == 0)
						throw new IllegalStateException("no update package");
					conn = open(apkUrl);
					// The length is -1 when unknown; then no intermediate progress is posted, only
					// 0 and 100.
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apkFile());
					try {
						byte[] buf = new byte[8192];
						long done = 0;
						// Remembering the last percent posts one callback per percent step rather
						// than one per 8 KB buffer; e.g. a 1,000,000-byte file reaches 1% after
						// 10,000 bytes.
						int last = -1;
						int len;
						progress(0);
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
							done += len;
							if (total > 0) {
								// done is a long, so done * 100 cannot overflow for large files;
								// min caps the value at 100 if more bytes arrive than were
								// announced.
								int percent = (int) Math.min(100, done * 100 / total);
								if (percent != last) {
									last = percent;
									progress(percent);
								}
							}
						}
					} finally {
						out.close();
						// Both streams are closed before completion is posted, so the file is
						// fully written when downloadCompleted(true) runs.
						in.close();
					}
					progress(100);
					completed(true, "");
				} catch (Exception e) {
					String msg = e.getMessage();
					// An exception without a message falls back to toString, so the callback gets
					// a non-null text.
					completed(false, msg == null ? e.toString() : msg);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}

	public void update() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Points at the path the download wrote, as a file: URI; a failure to start the
			// installer is swallowed.
			intent.setDataAndType(Uri.fromFile(apkFile()), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	private File apkFile() {
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		return new File(dir, APK_NAME);
	}

	private void progress(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				callback.downloadProgressChanged(percent);
			}
		});
	}

	private void completed(final boolean success, final String msg) {
		handler.post(new Runnable() {
			public void run() {
				callback.downloadCompleted(success, msg);
			}
		});
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * A plain GET that reuses HttpPoster.read, which closes the stream before the connection is
	 * disconnected.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection conn = open(url);
		try {
			return HttpPoster.read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
