/*
 * Checks a remote properties file for a newer build of the app, asks the user to confirm,
 * downloads the package through the system DownloadManager and offers to open it for installation.
 * start() runs an AsyncTask that fetches and parses the file off the main thread, then compares
 * the advertised VersionCode with the installed versionCode on the main thread. Confirming calls
 * download(), which first checks whether the download provider package is disabled, then registers
 * a DownloadCompleteReceiver and enqueues the request, keeping its id in mDownloadId. The receiver
 * reacts only to that id, unregisters itself and reads the download's status to offer installation
 * or report failure.
 */
package welrevan.net;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import welrevan.util.WelrevanLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class UpgradeHelper {

	private Context mContext;

	/**
	 * Address of a properties file with VersionCode, VersionName and AppUrl keys; the one-argument
	 * constructor leaves it null.
	 */
	private String mUpgradeServerUrl;

	/**
	 * When true, the progress dialog, the "already latest" dialog and the failure toast are
	 * skipped; the offer to update is still shown.
	 */
	private boolean mSilence;

	/**
	 * Id returned by enqueue; the receiver ignores completion broadcasts whose id differs from it.
	 */
	private long mDownloadId;

	public UpgradeHelper(Context context) {
		mContext = context;
		mSilence = false;
	}

	public UpgradeHelper(Context context, String url, boolean silence) {
		mContext = context;
		mUpgradeServerUrl = url;
		mSilence = silence;
	}

	/**
	 * AsyncTask work has to be started from the main thread, so start() must be called there.
	 */
	public void start() {
		new AsyncTask<String, Integer, Integer>() {
			// These fields are written in doInBackground and read in onPostExecute; AsyncTask
			// makes the background results visible to the main thread.
			ProgressDialog mProgress;
			String mApkUrl;
			int mVersionCode;
			String mVersionName;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (!mSilence) {
					mProgress = new ProgressDialog(mContext);
					mProgress
							.setMessage(mContext.getResources().getString(R.string.checking_upgrade));
					mProgress.show();
				}
			}

			// 0 ok, 1 bad url, 2 read error, 3 incomplete properties, 4 bad version code
			@Override
			protected Integer doInBackground(String... params) {
				// Starts at 0 and is overwritten only by the failure branches below.
				int result = 0;
				InputStream is = null;
				try {
					URL u = new URL(mUpgradeServerUrl);
					is = u.openStream();
					Properties property = new Properties();
					property.load(is);
					// Properties.load parses key=value lines; a missing key yields null, which
					// sends the check to code 3.
					String code = property.getProperty("VersionCode");
					String name = property.getProperty("VersionName");
					String url = property.getProperty("AppUrl");
					if (code != null && name != null && url != null) {
						// Parsed before name and URL are stored, so a non-numeric code ends with
						// code 4 and leaves all three fields unset.
						mVersionCode = Integer.parseInt(code);
						mVersionName = name;
						mApkUrl = url.trim();
					} else {
						result = 3;
					}
				} catch (MalformedURLException e) {
					result = 1;
					e.printStackTrace();
				} catch (IOException e) {
					result = 2;
					e.printStackTrace();
				} catch (NumberFormatException e) {
					result = 4;
					e.printStackTrace();
				} finally {
					// Closing in finally releases the stream on every outcome; a failed close is
					// only logged and does not change the result.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// mProgress stays null in silent mode.
				if (mProgress != null) {
					mProgress.dismiss();
				}
				if (result == 0) {
					try {
						PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
						if (packageInfo != null) {
							// The update is offered only for a strictly higher code: server 12
							// over installed 11 offers it, while 11 over 11 shows "already
							// latest".
							if (mVersionCode > packageInfo.versionCode) {
								// The upgrade_new format receives the installed version name first
								// and the new one second.
								new AlertDialog.Builder(mContext)
								.setTitle(R.string.upgrade_title)
								.setMessage(
										String.format(mContext.getResources().getString(R.string.upgrade_new), packageInfo.versionName, mVersionName))
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												download(mApkUrl);
											}
										}).setNegativeButton(android.R.string.cancel, null).show();
							} else {
								if (!mSilence) {
									new AlertDialog.Builder(mContext)
									.setTitle(R.string.upgrade_title)
									.setMessage(String.format(mContext.getResources().getString(R.string.already_latest), packageInfo.versionName))
									.setPositiveButton(android.R.string.ok, null).show();
								}
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					// Every nonzero result code produces the same toast.
					if (!mSilence) {
						Toast.makeText(mContext, R.string.check_upgrade_failed, Toast.LENGTH_SHORT).show();
					}
				}

				super.onPostExecute(result);
			}
		}.execute();
	}

	private void download(final String apkurl) {
		PackageManager pm = mContext.getPackageManager();
		// A default or enabled state passes; only the three disabled states below stop the
		// download.
		int enabled = pm.getApplicationEnabledSetting("com.android.providers.downloads");
		if (enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
				|| enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
			AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.upgrade_title)
					.setMessage(R.string.upgrade_enable_downloadmanager)
					.setPositiveButton(R.string.strcontinue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Continue calls download() again, so the state is checked anew and
							// the dialog reappears if the provider is still disabled.
							download(apkurl);
						}
					})
					.setNeutralButton(R.string.goto_enable, null)
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			// getButton returns the button only once the dialog is shown. Setting the listener
			// here replaces the default one, so opening settings does not dismiss the dialog and
			// the user can come back and press Continue.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button neutralButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
					neutralButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mContext.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.android.providers.downloads")));
						}
					});
				}
			});
			dialog.show();
			return;
		}

		// The receiver is registered before enqueueing so that a completion broadcast cannot
		// arrive unobserved; each call registers a new receiver.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		mContext.registerReceiver(new DownloadCompleteReceiver(), filter);

		Uri uri = Uri.parse(apkurl);
		// The file name comes from the URL's last path segment, e.g. ".../app-1.2.apk" is saved as
		// "app-1.2.apk" in the public Downloads folder.
		String apkfile = uri.getLastPathSegment();
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkfile);
		final DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		mDownloadId = dm.enqueue(request);
	}

	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra reads as id 0.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (downloadId == mDownloadId) {
				// Unregistering on the first match means later broadcasts reach this receiver no
				// more.
				mContext.unregisterReceiver(this);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(mDownloadId);
				DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				Cursor cursor = downloadManager.query(query);
				if (cursor != null) {
					// Filtering by one id yields at most one row; no row is logged with the count.
					if (cursor.moveToNext()) {
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						final String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						// Success needs both a successful status and a local URI.
						if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
							new AlertDialog.Builder(mContext)
							.setTitle(R.string.upgrade_title)
							.setMessage(R.string.upgrade_install)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// The MIME type is derived from the local file's extension
										// so that the view intent can resolve to an installer.
										String extension = MimeTypeMap.getFileExtensionFromUrl(localUri);
										String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
										Intent intent = new Intent(Intent.ACTION_VIEW);
										// The content URI from DownloadManager and the read grant
										// let the receiving activity open the file.
										intent.setDataAndType(downloadManager.getUriForDownloadedFile(downloadId), mimeType);
										intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										mContext.startActivity(intent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
										Toast.makeText(mContext, R.string.upgrade_install_fail, Toast.LENGTH_SHORT).show();
									}
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
						} else {
							// Reason and source URI are logged along with the status to help
							// diagnose the failure.
							int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
							String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
							WelrevanLog.e("Download fail: status %d/%d, %s/%s", status, reason, uri, localUri);
							Toast.makeText(mContext, R.string.upgrade_download_fail, Toast.LENGTH_SHORT).show();
						}
					} else {
						WelrevanLog.e("Download fail: count %d", cursor.getCount());
						Toast.makeText(mContext, R.string.upgrade_download_fail, Toast.LENGTH_SHORT).show();
					}
					cursor.close();
				} else {
					WelrevanLog.e("Download fail: cursor is null");
					Toast.makeText(mContext, R.string.upgrade_download_fail, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
