/*
 * Drives StartActivity and Activity2 under Robolectric and checks outcomes through shadows: loaded
 * URLs, cookies, preferences, started services and activities, view visibility and dialogs. Most
 * tests call start, which builds a fully set-up Activity2 and captures its web view and the
 * clients it installed. They then feed page events straight into those clients instead of loading
 * real pages. Cookies go through the shared CookieManager, location through a shadowed
 * LocationManager, and share and pay tests install fake packages so the app finds its targets. A
 * few tests wait on background work by sleeping in bounded loops, or reach private fields by
 * reflection.
 */
package com.welrevan.eduease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welrevan.eduease.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Jobs 1 to 15: StartActivity as the launcher starts it, then Activity2, with page events through
 * its own clients and the share dialog through its own buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG compression, as WeChat's thumbnail size check expects
public class Activity2Test {
    /**
     * Base of every expected URL; with a null url the activity loads weixin.php under it, which
     * the cashier test's wait loop relies on.
     */
    private static final String SITE = "https://www.schoolsite.example/mob/";
    private ActivityController<Activity2> controller;
    private Activity2 activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    /**
     * setup() runs the whole creation lifecycle, so the clients are installed before they are
     * read; the other helpers use the fields set here.
     */
    private void start(String url) {
        controller = Robolectric.buildActivity(Activity2.class, new Intent().putExtra("url", url)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The shadow hands back the clients the activity set, so tests call the app's own
        // callbacks.
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Cookies stored for the domain, returned in the order they were set, so whole-string
     * comparisons depend on that order.
     */
    private static String cookies() {
        return CookieManager.getInstance().getCookie(".schoolsite.example");
    }

    /** Grants both location permissions, with a last known location of 30.5, 114.25. */
    private static void allowLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        // Granting alone gives no fix; the passive provider's last known location is what the
        // activity reads, giving a cookie of 30.500000,114.250000.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(30.5);
        location.setLongitude(114.25);
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
    }

    @Test
    public void launcherShowsAgreementAndAgreeOpensStartPage() {
        // Resolving through the manifest checks that StartActivity is the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welrevan.eduease");
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        TextView content = start.findViewById(R.id.agreementContent);
        assertTrue(((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length > 0);
        start.findViewById(R.id.agree).performClick();
        // The default 2 would fail the check, so 1 proves that agreeing wrote the value.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(start).getInt("pre_soft_police", 2));
        assertTrue(start.isFinishing());

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Activity2.class.getName(), next.getComponent().getClassName());
        // Follows the started intent into Activity2 to see which page it loads first.
        WebView webView = Robolectric.buildActivity(Activity2.class, next).setup().get().findViewById(R.id.webView);
        assertEquals("https://www.schoolsite.example/mob/weixin.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void disagreeClosesAndStoresNothing() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.disagree).performClick();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        // Nothing is stored, so a later launch shows the agreement again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(start).contains("pre_soft_police"));
    }

    @Test
    public void laterLaunchGoesStraightToMainScreen() {
        // Stored before the activity is built, since it reads the value when created and finishes
        // at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("pre_soft_police", 1).apply();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        assertEquals(Activity2.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startSetsCookiesAndLoadsIntentUrl() {
        start(SITE + "kmdh.php");
        assertEquals(SITE + "kmdh.php", lastUrl());
        // Without location permission the gps cookie is empty; the whole string is compared, so
        // the order and values of all four cookies matter.
        assertEquals("pre_soft_mobile=1; pre_soft_version=1.100; pre_soft_police=2; pre_soft_gps=", cookies());
    }

    @Test
    public void grantedLocationGoesIntoCookie() {
        allowLocation();
        start(null);
        assertTrue(cookies(), cookies().endsWith("pre_soft_gps=30.500000,114.250000"));
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(31);
        // Only latitude is set on the new fix, so longitude stays 0 and the cookie becomes
        // 31.000000,0.000000.
        activity.onLocationChanged(moved);
        assertTrue(cookies(), cookies().endsWith("pre_soft_gps=31.000000,0.000000"));
    }

    @Test
    public void privacyCookieAsksForLocationAndGrantReadsIt() {
        start(null);
        // A page that sets this cookie makes the activity request both location permissions once
        // the page finishes.
        CookieManager.getInstance().setCookie(".schoolsite.example", "pre_cookie_privacy=1");
        client.onPageFinished(webView, SITE);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // Granted in the shadow before the result arrives, because handling the result reads the
        // last known location.
        allowLocation();
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(cookies(), cookies().contains("pre_soft_gps=30.500000,114.250000"));
    }

    @Test
    public void pageLoadShowsProgressTabBadgeFooterAndNotifications() throws Exception {
        start(null);
        client.onPageStarted(webView, SITE + "kmdh.php", null);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        // The page's JavaScript interface is reached by reflection; showNavigation(false) makes
        // the next finished page hide the footer.
        Object host = shadowOf(webView).getJavascriptInterface("EdueaseHost");
        host.getClass().getMethod("showNavigation", boolean.class).invoke(host, false);
        // The count is set on the page path and the flag on the domain; both are read when the
        // page finishes.
        CookieManager.getInstance().setCookie(SITE, "cookie_news_num=5");
        CookieManager.getInstance().setCookie(".schoolsite.example", "cookie_rcvmsg_flag=1");
        client.onPageFinished(webView, SITE + "kmdh.php");
        assertEquals(View.GONE, visibility(R.id.progressBar));
        assertEquals(View.GONE, visibility(R.id.footer));
        assertEquals(View.VISIBLE, visibility(R.id.messageBadge));
        assertEquals("5", ((TextView) activity.findViewById(R.id.messageBadge)).getText().toString());
        // The default true would hide a missing write; flag 1 turns notifications off and stops
        // MainService without starting it.
        assertFalse(preferences().getBoolean("receive_notify", true));
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals("www.schoolsite.example", preferences().getString("CurDomain", null));
        assertNull(shadowOf(activity).getNextStartedService());

        // Count 0 and flag 0 on a different host turn notifications back on for that host.
        CookieManager.getInstance().setCookie(SITE, "cookie_news_num=0");
        CookieManager.getInstance().setCookie(".schoolsite.example", "cookie_rcvmsg_flag=0");
        client.onPageStarted(webView, "https://m.schoolsite.example/mob/", null);
        client.onPageFinished(webView, "https://m.schoolsite.example/mob/");
        assertEquals(View.VISIBLE, visibility(R.id.footer));
        assertTrue(preferences().getBoolean("receive_notify", false));
        // This page load queues two start requests: the first has no domain extra, and the second
        // carries the new host.
        assertNull(shadowOf(activity).getNextStartedService().getStringExtra("domain"));
        assertEquals("m.schoolsite.example", shadowOf(activity).getNextStartedService().getStringExtra("domain"));

        // A zero count hides the badge.
        client.onPageFinished(webView, SITE);
        assertEquals(View.GONE, visibility(R.id.messageBadge));
        // For each URL exactly one tab is selected, image and text alike, e.g. the /stu/ page
        // selects the fourth tab.
        String[] urls = {SITE, SITE + "kmdh.php", SITE + "student_news.php", "https://www.schoolsite.example/stu/a.php"};
        int[] images = {R.id.imgHome, R.id.imgSubject, R.id.imgMessage, R.id.imgMy};
        int[] texts = {R.id.txtHome, R.id.txtSubject, R.id.txtMessage, R.id.txtMy};
        for (int page = 0; page < urls.length; page++) {
            client.onPageFinished(webView, urls[page]);
            for (int tab = 0; tab < images.length; tab++) {
                assertEquals(urls[page], page == tab, activity.findViewById(images[tab]).isSelected());
                assertEquals(urls[page], page == tab, activity.findViewById(texts[tab]).isSelected());
            }
        }
    }

    @Test
    public void footerTabsLoadTheirPages() {
        start(null);
        int[] tabs = {R.id.home, R.id.subject, R.id.message, R.id.my};
        // Tabs in click order map to user_jump types 3, 4, 1 and 2; the message tab's type=1 page
        // is also the one the notification opens.
        int[] types = {3, 4, 1, 2};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(SITE + "user_jump.php?type=" + types[i], lastUrl());
        }
    }

    @Test
    public void failedPageShowsBundledNotFound() throws Exception {
        start(null);
        // The four-argument error callback sends the web view to the bundled page instead of the
        // failed one.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", SITE);
        assertEquals("file:///android_asset/notfound.html", lastUrl());
        // Opening the asset throws if notfound.html is absent from the assets.
        activity.getAssets().open("notfound.html").close();
    }

    @Test
    public void externLinkOpensChooser() {
        start(null);
        // True keeps the web view from loading it; a chooser starts around a VIEW intent with the
        // extern: prefix removed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "extern:https://other.example/a"));
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());
    }

    private void pressBack() {
        // A full back press, down then up, through the same dispatch path a device key takes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Down at (fromX, 100), up 50 ms later at (toX, toY), with x velocity 1000.
     */
    private boolean fling(float fromX, float toX, float toY) {
        return activity.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0),
                MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, toY, 0), 1000, 0);
    }

    @Test
    public void edgeFlingsAndBackNavigate() {
        start(null);
        shadowOf(webView).pushEntryToHistory(SITE + "weixin.php");
        shadowOf(webView).pushEntryToHistory(SITE + "kmdh.php");
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Refused when starting 100 pixels in, when drifting 200 pixels vertically, and when
        // moving only 35 pixels; a move from 5 to 200 with 10 pixels of drift goes back.
        assertFalse(fling(100, 300, 100));
        assertFalse(fling(5, 200, 300));
        assertFalse(fling(5, 40, 100));
        assertTrue(fling(5, 200, 110));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // The mirror case from the right edge goes forward.
        assertTrue(fling(width - 5, width - 200, 100));
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        // The first press still goes back in the web view; the next shows the two_back_quit toast
        // without finishing, and the one after that finishes.
        pressBack();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        pressBack();
        assertEquals(activity.getString(R.string.two_back_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsPickedFileToPage() {
        start(null);
        Uri[][] picked = new Uri[1][];
        // Records what the page would receive, so a cancel shows up as null.
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        // True claims the request; the activity starts a chooser for a result around a GET_CONTENT
        // intent.
        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://f/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);

        // A cancelled pick hands the callback null rather than leaving it unanswered.
        chrome.onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    /**
     * Simulates rotation through onConfigurationChanged and keeps only the two fullscreen bits,
     * e.g. landscape while video plays leaves FLAG_FULLSCREEN alone.
     */
    private int fullScreenFlags(int orientation) {
        Configuration configuration = new Configuration();
        configuration.orientation = orientation;
        activity.onConfigurationChanged(configuration);
        return activity.getWindow().getAttributes().flags & (LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Test
    public void videoTakesScreenInLandscapeAndGivesItBack() {
        start(null);
        View video = new View(activity);
        // The custom view replaces the web container, goes into the video container, and landscape
        // is requested.
        chrome.onShowCustomView(video, () -> { });
        assertEquals(View.GONE, visibility(R.id.webContainer));
        assertEquals(View.VISIBLE, visibility(R.id.videoContainer));
        assertEquals(activity.findViewById(R.id.videoContainer), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(LayoutParams.FLAG_FULLSCREEN, fullScreenFlags(Configuration.ORIENTATION_LANDSCAPE));

        // Hiding reverses each step: the view is detached, portrait is requested, and the window
        // is forced out of fullscreen.
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, visibility(R.id.webContainer));
        assertEquals(View.GONE, visibility(R.id.videoContainer));
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, fullScreenFlags(Configuration.ORIENTATION_PORTRAIT));
    }

    @Test
    public void newIntentLoadsItsUrl() {
        start(null);
        // A new intent to the running activity loads its url in the same web view.
        controller.newIntent(new Intent().putExtra("url", SITE + "user_jump.php?type=1"));
        assertEquals(SITE + "user_jump.php?type=1", lastUrl());
    }

    /** FileProvider keeps the roots of the first test's files folder; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void install(PackageInfo info, String packageName) {
        // Shadow installs let the app's installed-package checks find these names; a blank
        // PackageInfo is enough for two of the targets.
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** WeChat as its SDK checks it: its signing certificate, and the pay entry it names. */
    private void installWeChat() throws Exception {
        // The SDK's expected signature is read from its own constant, so the fake package passes
        // its signature check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        install(info, "com.tencent.mm");
    }

    private AlertDialog share(String data) {
        // The data after share: is split by pipes into text, page URL and an optional image URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "share:" + data));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent shareTo(int target) {
        // After a target is chosen the dialog closes and the progress bar shows until the activity
        // pauses and resumes, as on returning from the other app.
        AlertDialog dialog = share("Hi|" + SITE + "a.php");
        dialog.findViewById(target).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        controller.pause().resume();
        assertEquals(View.GONE, visibility(R.id.progressBar));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareShowsNoticeForMissingAppAndClosesWithoutTarget() {
        start(null);
        // Without a page URL the dialog dismisses itself once the main looper runs the posted
        // work.
        AlertDialog empty = share("Hi");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(empty.isShowing());
        AlertDialog dialog = share("Hi|" + SITE + "a.php");
        // With nothing installed each target opens a notice and the share dialog stays open; both
        // QQ buttons use the same notice.
        int[] targets = {R.id.shareToWx, R.id.shareToQq, R.id.shareToQzone, R.id.shareToWeibo};
        int[] notices = {R.string.wxNotInstalled, R.string.qqNotInstalled, R.string.qqNotInstalled, R.string.weiboNotInstalled};
        for (int i = 0; i < targets.length; i++) {
            dialog.findViewById(targets[i]).performClick();
            assertEquals(activity.getString(notices[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void shareHandsOverToInstalledAppsAndWaits() throws Exception {
        start(null);
        install(new PackageInfo(), "com.sina.weibo");
        install(new PackageInfo(), "com.tencent.mobileqq");
        installWeChat();
        // The chooser wraps an intent aimed at the installed package, carrying the text and an
        // image URI from the app's FileProvider.
        Intent weibo = shareTo(R.id.shareToWeibo).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.sina.weibo", weibo.getPackage());
        assertEquals("Hi", weibo.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.welrevan.eduease.fileprovider", weibo.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());
        for (int scene = 0; scene < 2; scene++) {
            // The request is rebuilt from the started activity's extras; the two buttons give
            // scenes 0 and 1 with the same page URL.
            SendMessageToWX.Req req = new SendMessageToWX.Req(shareTo(scene == 0 ? R.id.shareToWx : R.id.shareToTimeline).getExtras());
            assertEquals(scene, req.scene);
            assertEquals(SITE + "a.php", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            // The thumbnail decodes to a height of 128 pixels.
            assertEquals(128, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getHeight());
        }
        Intent qq = shareTo(R.id.shareToQq);
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals(SITE + "a.php", qq.getStringExtra("targetUrl"));
        // The local path of SharePic.png is passed to one QQ target and reused as the first image
        // of the other.
        assertTrue(qq.getStringExtra("imageLocalUrl").endsWith("/SharePic.png"));
        assertEquals(qq.getStringExtra("imageLocalUrl"), shareTo(R.id.shareToQzone).getStringArrayListExtra("imageUrl").get(0));
    }

    /**
     * Returns null when the file is not a decodable image.
     */
    private static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void shareDownloadsItsImage() throws Exception {
        start(null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 32 by 16 image, so its width tells a finished download apart from the picture written
        // earlier.
        Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks a free port, which is read back when the image URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SharePic.png");
        // Even with a file: image part, SharePic.png holds a decodable picture half a second
        // later.
        share("Hi|" + SITE + "a.php|file:pom.xml");
        Thread.sleep(500);
        assertNotNull(decode(file));
        share("Hi|" + SITE + "a.php|http://127.0.0.1:" + server.getAddress().getPort() + "/a.png");
        // The download runs off the main thread, so this polls for up to 100 times 100 ms until
        // the width is 32.
        for (int i = 0; i < 100 && decode(file).getWidth() != 32; i++) {
            Thread.sleep(100);
        }
        server.stop(0);
        assertEquals(16, decode(file).getHeight());
    }

    @Test
    public void wxpaySendsPayRequest() throws Exception {
        start(null);
        installWeChat();
        // Query values become PayReq fields, with %3D decoded so package reads Sign=WXPay.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wxpay:pay?appid=wx1&partnerId=p2&prepayId=pp3&package=Sign%3DWXPay&nonceStr=n4&timeStamp=5&sign=s6"));
        PayReq req = new PayReq();
        req.fromBundle(shadowOf(activity).getNextStartedActivity().getExtras());
        assertEquals("wx1 p2 pp3 Sign=WXPay n4 5 s6", String.join(" ", req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
    }

    @Test
    public void weChatPayResultReturnsToPage() throws Exception {
        start(null);
        // Builds the reply the SDK would deliver: a PayResp with errCode -2 in a bundle addressed
        // to the app's pay entry activity.
        PayResp resp = new PayResp();
        resp.errCode = -2;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        installWeChat();
        // Sent from the fake package's context, and after installWeChat, so it appears to come
        // from that package.
        MMessageActV2.send(activity.createPackageContext("com.tencent.mm", 0), args);
        // The entry activity forwards to Activity2; passing that intent to newIntent loads the
        // return page with errCode=-2.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        controller.newIntent(shadowOf(entry).getNextStartedActivity());
        assertEquals(SITE + "wxpay_app_return_url.php?errCode=-2", lastUrl());
    }

    @Test
    public void alipayCashierPaysAndLoadsReturnPage() throws Exception {
        start(null);
        // Intercepting the cashier URL starts the payment in the background.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://mclient.alipay.com/service/rest.htm?req_data=<request_token>t1</request_token>"));
        // Waits up to 10 seconds while the start page is still shown, idling the main looper so
        // the handler's message runs.
        for (int i = 0; i < 100 && lastUrl().endsWith("weixin.php"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the status is checked, and out_trade_no comes back empty with this token.
        assertTrue(lastUrl(), lastUrl().matches(".*/mob/alipay_app_return_url\\.php\\?resultStatus=[1-8]\\d+&out_trade_no=&.*"));
    }

    @Test
    public void alipayResultFieldsAndCancel() throws Exception {
        start(null);
        // The private handler is fed directly, so results need no background payment; what=1
        // carries the result map.
        Field field = Activity2.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(activity);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        // Quoted fields are unwrapped into the return URL as out_trade_no, trade_no, seller_id and
        // charset (from _input_charset), while partner is dropped.
        result.put("result", "partner=\"2088\"&seller_id=\"s@x.example\"&out_trade_no=\"123\"&trade_no=\"456\"&_input_charset=\"utf-8\"");
        handler.handleMessage(Message.obtain(handler, 1, result));
        assertEquals(SITE + "alipay_app_return_url.php?resultStatus=9000&out_trade_no=123&trade_no=456&seller_id=s@x.example&charset=utf-8",
                lastUrl());
        // With status 6001 and a page able to go back, the handler goes back instead of loading a
        // return page.
        result.put("resultStatus", "6001");
        shadowOf(webView).setCanGoBack(true);
        handler.handleMessage(Message.obtain(handler, 1, result));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
