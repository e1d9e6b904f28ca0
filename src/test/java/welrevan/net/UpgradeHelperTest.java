/*
 * Drives the upgrade check and download flow against an HTTP server on a free local port, whose
 * /update answer is whatever properties text the test sets. check() sets that answer, starts a
 * check and idles the main looper so the result appears, and message() reads the resulting dialog
 * or toast. Accepting an offer queues a request in Robolectric's download manager. Completion
 * broadcasts then lead to an install offer or a failure toast.
 */
package welrevan.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

/** Jobs 16 and 17 against a local server; the app's manifest gives version 1100, "1.100". */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {
    private static final String DOWNLOADS = "com.android.providers.downloads";
    private static final String NEWER = "VersionCode=1101\nVersionName=2.0\nAppUrl=http://127.0.0.1/app/eduease.apk\n";
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity and its own
     * dialogs and started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HttpServer server;
    private String update;
    private String properties;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> {
            // The length is in characters but the body is sent as bytes; they match because every
            // answer here is plain ASCII.
            exchange.sendResponseHeaders(200, properties.length());
            exchange.getResponseBody().write(properties.getBytes());
            exchange.close();
        });
        server.start();
        update = "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
        // The background part of the check runs inline inside start(). Its result reaches the UI
        // only when the main looper is idled, so the dialog read right after start() is still the
        // checking one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = DOWNLOADS;
        // Registers the downloads package with the shadow package manager so its enabled state
        // exists and can be set to disabled in disabledDownloadManagerIsReported.
        shadowOf(activity.getPackageManager()).installPackage(downloads);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Checks with the given answer; returns the dialog shown while checking, if any. */
    private AlertDialog check(String answer, String url, boolean silent) {
        properties = answer;
        ShadowToast.reset();
        new UpgradeHelper(activity, url, silent).start();
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the checking dialog means message() afterwards sees only what the check's
        // result showed. If nothing was shown, message() falls back to the toast, which was reset
        // at 66, and returns null.
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
        return checking;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? ShadowToast.getTextOfLatestToast() : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void checkOffersNewerSaysLatestOrFailed() {
        AlertDialog checking = check(NEWER, update, false);
        assertEquals(activity.getString(R.string.checking_upgrade), shadowOf(checking).getMessage());
        assertEquals(activity.getString(R.string.upgrade_new, "1.100", "2.0"), message());

        String same = "VersionCode=1100\nVersionName=1.100\nAppUrl=x\n";
        check(same, update, false);
        assertEquals(activity.getString(R.string.already_latest, "1.100"), message());
        check(same, update, true);
        assertNull(message());

        // The four failing cases are an unparsable URL, a port with nothing listening, an answer
        // without VersionName, and a non-numeric VersionCode.
        String[][] failures = {{same, "bad:url"}, {same, "http://127.0.0.1:1/update"}, {"VersionCode=1101\nAppUrl=x\n", update},
            {"VersionCode=new\nVersionName=2.0\nAppUrl=x\n", update}};
        for (String[] failure : failures) {
            check(failure[0], failure[1], false);
            // The URL doubles as the assertion message. It tells the cases apart only when their
            // URLs differ.
            assertEquals(failure[1], activity.getString(R.string.check_upgrade_failed), message());
        }
        check(same, "bad:url", true);
        assertNull(message());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void acceptUpgrade() {
        // A silent check still shows the offer when the version is newer, so its positive button
        // can be clicked.
        check(NEWER, update, true);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void disabledDownloadManagerIsReported() {
        activity.getPackageManager().setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        acceptUpgrade();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.upgrade_enable_downloadmanager), message());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + DOWNLOADS, settings.getDataString());
        // After the reset, the message checked at 123 must come from a dialog shown again by the
        // positive click, while the download manager is still disabled.
        ShadowAlertDialog.reset();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.upgrade_enable_downloadmanager), message());
    }

    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadCompletesIntoInstallOrFails() {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        acceptUpgrade();
        // The shadow numbers requests from 0, so the first accepted upgrade is download 0. The
        // test checks only the URI and destination recorded in the request.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("http://127.0.0.1/app/eduease.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/eduease.apk"));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ShadowAlertDialog.reset();
        // Id 1 is not this download's id, so the broadcast is ignored and no dialog appears.
        complete(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        complete(0);
        assertEquals(activity.getString(R.string.upgrade_install), message());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        click(offer, DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://downloads/all_downloads/0", install.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // With activity checking on, starting an intent that no activity resolves throws. Clicking
        // the same offer again then reports an install failure as a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.upgrade_install_fail), ShadowToast.getTextOfLatestToast());

        acceptUpgrade();
        // The second download is id 1; its status was never set to successful, so completion
        // reports a download failure.
        complete(1);
        assertEquals(activity.getString(R.string.upgrade_download_fail), ShadowToast.getTextOfLatestToast());
        acceptUpgrade();
        // The third download, id 2, is removed before its completion arrives, so it is reported as
        // failed too.
        manager.remove(2);
        complete(2);
        assertEquals(activity.getString(R.string.upgrade_download_fail), ShadowToast.getTextOfLatestToast());
    }
}
