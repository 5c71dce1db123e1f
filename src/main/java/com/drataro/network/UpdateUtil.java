/*
 * Checks the server for a newer app version and can download and install an APK through the system
 * DownloadManager. checkNew posts a NEWVISION request with the user id and a fixed version string.
 * It routes the parsed CheckNew to one of the three abstract callbacks that a subclass supplies.
 * download enqueues the file, stores its ID and registers receiver. Each completion broadcast then
 * makes queryDownloadStatus look up that stored download, and on success or failure the receiver
 * is unregistered.
 */
package com.drataro.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.drataro.activities.MainActivity;
import com.drataro.result.CheckNew;

public abstract class UpdateUtil {

	public abstract void needToUpdate(CheckNew result);

	public abstract void noNeedToUpdate();

	public abstract void requestFailed();

	private Context context;
	private DownloadManager downloadManager;
	/**
	 * Holds the ID returned by enqueue. queryDownloadStatus filters by it, so any completion
	 * broadcast checks this download rather than the one named in the intent, whose ID is only
	 * logged.
	 */
	private long updateId;
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("intent", "" + intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
			UpdateUtil.this.queryDownloadStatus();
		}
	};

	public UpdateUtil(Context context) {
		this.context = context;
	}

	private Context getApplicationContext() {
		return this.context;
	}

	public void checkNew() {
		NetworkUtil nu = new NetworkUtil(getApplicationContext(), NetworkUtil.NEWVISION);
		nu.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {

			@Override
			public void onNetworkResult(int type, Object res) {

				if (type == NetworkUtil.NEWVISION) {
					String result = (String) res;
					try {
						CheckNew r = NetworkUtil.parseByGson(result,CheckNew.class);
						// Only code 1 means an update is offered. Any other code goes to
						// noNeedToUpdate, and malformed JSON goes to requestFailed.
						if (r.code == 1) {
							needToUpdate(r);
						} else {
							noNeedToUpdate();
						}
					}
					catch (JsonSyntaxException e) {
						e.printStackTrace();
						requestFailed();
					}

				}

			}
		});
		nu.addParamsItem("id", MainActivity.id + "");
		nu.addParamsItem("version", "1.6.1");
		nu.setShowToast(false);
		nu.sendMessage();
	}

	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(updateId);
		Cursor c = downloadManager.query(query);
		if (c.moveToFirst()) {
			int status = c.getInt(c
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			// PAUSED and PENDING have no break, so they fall through to RUNNING's break and log
			// each later label too. In these cases the receiver stays registered for the next
			// broadcast.
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				// 正在下载，不做任何事情
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_FAILED:
				Log.v("down", "STATUS_FAILED");
				// 清除已下载的内容
				downloadManager.remove(updateId);
				context.unregisterReceiver(receiver);
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v("down", "下载完成");
				Toast.makeText(getApplicationContext(), "下载成功", Toast.LENGTH_SHORT).show();
				Uri uri = downloadManager.getUriForDownloadedFile(updateId);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setDataAndType(uri, "application/vnd.android.package-archive");

				// FLAG_ACTIVITY_NEW_TASK lets the installer start from a context that may not be
				// an Activity. The intent opens the downloaded file's URI as an APK.
				context.startActivity(installIntent);
				// 下载完成安装APK
				context.unregisterReceiver(receiver);
				break;
			}
		}
		c.close();
	}

	public void download(String url, String fn) {
		// Any exception here is only printed. If enqueue throws, the receiver is never registered,
		// so no status query runs.
		try {
			downloadManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// 设置状态栏中显示的通知信息
			request.setTitle("华年版本更新");
			// 设置下载的路径
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
			// 使该下载的媒体在通知栏显示
			request.setShowRunningNotification(true);
			// 设定下载的媒体在系统下载管理界面可见
			request.setVisibleInDownloadsUi(true);
			// 下载中及完成后都显示通知
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setMimeType("application/vnd.android.package-archive");
			// 将下载请求加入下载队列，返回一个下载ID
			updateId = downloadManager.enqueue(request);
			// 注册广播接收者，监听下载状态
			context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
