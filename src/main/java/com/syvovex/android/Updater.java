/*
 * Checks a remote version record and, if it is newer than App.version, downloads an APK and hands
 * it to the system installer. update() asks App.getJson for the record, stores the APK URL in
 * newAPKFile and offers the download, so it must run before download(). download() shows a
 * progress dialog and starts a worker thread running downloadRunnable, which streams the file to
 * App.path/update.apk. The worker shares progress and intercept with the UI thread and posts
 * DOWN_UPDATE or DOWN_OVER to mHandler, which moves the bar or calls install(). install() starts
 * the installer only when the archive's package name and signatures match the running app.
 */
package com.syvovex.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class Updater {

	private Context mContext;
	/**
	 * Filled from the JSON by update(); downloadRunnable reads newAPKFile, so a download needs a
	 * prior successful update().
	 */
	private int newVersion=0;
	private String newAPKFile="";
	/**
	 * Message codes the worker posts to mHandler: one per chunk read, and one when the stream
	 * ends.
	 */
	private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private Dialog downloadDialog;
    private ProgressBar mProgress;
    /**
     * Percentage written by the worker thread and read by progress() on the handler's thread.
     */
    private int progress;
    private String filepath;
    private String filename;
    private Thread downLoadThread;
    /**
     * Set by the dialog's cancel button and checked by the worker after each written chunk;
     * download() resets it so an earlier cancel does not stop a new run.
     */
    private boolean intercept = false;

    public Updater(Context context){
		mContext = context;
	}
	
	@SuppressLint("HandlerLeak")
	public void update() {
		// The callback reads the response text from the "html" entry of the message data. It does
		// nothing when that text is null or empty.
		App.getJson(App.ver, new Handler() {
			@Override
			public void handleMessage(Message message) {
				String html = message.getData().getString("html");
				if (html != null && html.length() > 0) {
					try {
						JSONObject json = new JSONObject(html);
						// The version arrives as a string. A missing key or a non-integer value
						// lands in the empty catch, and then no dialog appears.
						newVersion = Integer.parseInt(json.getString("version"));
						newAPKFile = json.getString("url");
						// The comparison is strict, so an equal version number gets the no-update
						// dialog.
						if(newVersion>App.version){
							new AlertDialog.Builder(mContext)
								.setTitle("\n检测到新的版本，是否现在更新\n")
								.setIcon(android.R.drawable.ic_menu_help)
								.setPositiveButton("更新", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										download();
									}
								})
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {}
								})
								.create()
								.show();
						}else{
							new AlertDialog.Builder(mContext)
								.setTitle("暂无新版本，谢谢您的关注！")
								.setPositiveButton("确定", null)
								.show();
						}
					} catch (Exception e) {}
				}
			}
		});
	}
	
	public void download() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.pbDownload);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		builder.setView(v);
		// This button only closes the dialog. The worker keeps running and install() still runs
		// when the stream ends.
		builder.setPositiveButton("后台运行", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Stops the loop after the chunk in progress. DOWN_OVER is never posted then, so
				// the partial file is not installed.
				intercept = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		// Paths and the reset flag are set before start(), so the new thread sees them.
		filepath = App.path;
		filename = filepath+"/update.apk";
		intercept = false;
		downLoadThread = new Thread(downloadRunnable);
		downLoadThread.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_UPDATE:
					progress();
					break;
				case DOWN_OVER:
					install();
					break;
				default:
					break;
			}
		}
	};
		
	private Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(newAPKFile);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// The server-reported size is the divisor for the percentage. For 512000 bytes,
				// after 256000 are read, 256000/512000*100 gives 50.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				
				File file = new File(filepath);
				// mkdir() creates only the last directory level of App.path.
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(filename);
				FileOutputStream fos = new FileOutputStream(apkFile);
					
				int count = 0;
				byte buf[] = new byte[1024];
					
				try {
					// Each pass reads up to 1024 bytes and posts an update. A read of zero or less
					// is taken as the end: DOWN_OVER is posted and the loop breaks before writing.
					do {
						int numread = is.read(buf);
						count += numread;
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWN_UPDATE);
						if (numread <= 0) {
							// 下载完成通知安装
							mHandler.sendEmptyMessage(DOWN_OVER);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!intercept);// 点击取消就停止下载.
				} finally {
					fos.close();
					is.close();
					conn.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
		// 进度条
		private void progress() {
			// Uses the field's value when the message is handled, so queued updates may all show
			// the latest percentage.
			mProgress.setProgress(progress);
		}
		// 安装
		private void install() {
			downloadDialog.dismiss();
			File apkFile = new File(filename);
			// The installer launches only for a file that exists and passes the package and
			// signature check.
			if (apkFile.exists() && isSameSignedPackage(apkFile)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);	
				// NEW_TASK is needed because mContext may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://"+apkFile.toString()),"application/vnd.android.package-archive");
				mContext.startActivity(intent);
			}
		}
		// 校验安装包与当前应用的包名和签名一致
		@SuppressWarnings("deprecation")
		private boolean isSameSignedPackage(File apkFile) {
			try {
				PackageManager pm = mContext.getPackageManager();
				PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
				PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
				// True only when both infos load, the package names match, the archive has at
				// least one signature, and both signature arrays are equal element by element in
				// the same order. Any exception, such as the app's own package not being found,
				// yields false.
				return archive != null && installed != null
						&& mContext.getPackageName().equals(archive.packageName)
						&& archive.signatures != null && archive.signatures.length > 0
						&& Arrays.equals(archive.signatures, installed.signatures);
			} catch (Exception e) {
				return false;
			}
		}
}
