package com.welrevan.eduease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 11: Activity2 as Robolectric runs it, with page events through its own clients. */
@RunWith(RobolectricTestRunner.class)
public class Activity2Test {
    private static final String SITE = "https://www.schoolsite.example/mob/";
    private ActivityController<Activity2> controller;
    private Activity2 activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Activity2.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    private void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), Activity2.class));
    }

    private static String cookies() {
        return CookieManager.getInstance().getCookie(".schoolsite.example");
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private void setLastKnownLocation(Location location) {
        shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
    }

    @Test
    public void startSetsCookiesAndLoadsIntentUrl() {
        start(new Intent(RuntimeEnvironment.getApplication(), Activity2.class).putExtra("url", SITE + "kmdh.php"));
        assertEquals(SITE + "kmdh.php", shadowOf(webView).getLastLoadedUrl());
        assertTrue(cookies(), cookies().matches("pre_soft_mobile=1; pre_soft_version=1.100; pre_soft_police=2; pre_soft_gps="));
    }

    @Test
    public void grantedLocationGoesIntoCookie() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(30.5, 114.25));
        start();
        assertTrue(cookies(), cookies().contains("pre_soft_gps=30.500000,114.250000"));
        activity.onLocationChanged(location(31, 121.5));
        assertTrue(cookies(), cookies().contains("pre_soft_gps=31.000000,121.500000"));
    }

    @Test
    public void privacyCookieAsksForLocationAndGrantReadsIt() {
        start();
        CookieManager.getInstance().setCookie(".schoolsite.example", "pre_cookie_privacy=1");
        client.onPageFinished(webView, SITE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        setLastKnownLocation(location(30.5, 114.25));
        activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(cookies(), cookies().contains("pre_soft_gps=30.500000,114.250000"));
    }

    @Test
    public void pageLoadShowsProgressTabBadgeFooterAndNotifications() throws Exception {
        start();
        client.onPageStarted(webView, SITE + "kmdh.php", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        Object host = shadowOf(webView).getJavascriptInterface("EdueaseHost");
        host.getClass().getMethod("showNavigation", boolean.class).invoke(host, false);
        CookieManager.getInstance().setCookie(SITE, "cookie_news_num=5");
        CookieManager.getInstance().setCookie(".schoolsite.example", "cookie_rcvmsg_flag=1");
        client.onPageFinished(webView, SITE + "kmdh.php");
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals("5", ((android.widget.TextView) activity.findViewById(R.id.messageBadge)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageBadge).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("receive_notify", true));
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals("www.schoolsite.example", PreferenceManager.getDefaultSharedPreferences(activity).getString("CurDomain", null));
        assertNull(shadowOf(activity).getNextStartedService());

        CookieManager.getInstance().setCookie(SITE, "cookie_news_num=0");
        CookieManager.getInstance().setCookie(".schoolsite.example", "cookie_rcvmsg_flag=0");
        client.onPageStarted(webView, "https://m.schoolsite.example/mob/", null);
        client.onPageFinished(webView, "https://m.schoolsite.example/mob/");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("receive_notify", false));
        assertNull(shadowOf(activity).getNextStartedService().getStringExtra("domain"));
        assertEquals("m.schoolsite.example", shadowOf(activity).getNextStartedService().getStringExtra("domain"));
        assertEquals("m.schoolsite.example", PreferenceManager.getDefaultSharedPreferences(activity).getString("CurDomain", null));

        client.onPageFinished(webView, SITE);
        assertEquals(View.GONE, activity.findViewById(R.id.messageBadge).getVisibility());
        String[] urls = {SITE, SITE + "kmdh.php", SITE + "student_news.php", "https://www.schoolsite.example/stu/index.php"};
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
        start();
        int[] tabs = {R.id.home, R.id.subject, R.id.message, R.id.my};
        int[] types = {3, 4, 1, 2};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(SITE + "user_jump.php?type=" + types[i], shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void failedPageShowsBundledNotFound() throws Exception {
        start();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", SITE);
        assertEquals("file:///android_asset/notfound.html", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("notfound.html").close();
    }

    @Test
    public void externLinkOpensChooser() {
        start();
        assertTrue(client.shouldOverrideUrlLoading(webView, "extern:https://other.example/a"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());
        assertEquals(SITE + "weixin.php", shadowOf(webView).getLastLoadedUrl());
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private boolean fling(float fromX, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        return activity.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0),
                MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toY, 0), 1000, 0);
    }

    @Test
    public void edgeFlingsAndBackNavigate() {
        start();
        shadowOf(webView).pushEntryToHistory(SITE + "weixin.php");
        shadowOf(webView).pushEntryToHistory(SITE + "kmdh.php");
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertFalse(fling(100, 300, 100));
        assertFalse(fling(5, 200, 300));
        assertFalse(fling(5, 40, 100));
        assertTrue(fling(5, 200, 110));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(fling(width - 5, width - 200, 100));
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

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
        start();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), picked[0][0]);

        chrome.onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void videoTakesScreenInLandscapeAndGivesItBack() {
        start();
        View video = new View(activity);
        chrome.onShowCustomView(video, () -> { });
        assertEquals(View.GONE, activity.findViewById(R.id.webContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoContainer).getVisibility());
        assertEquals(activity.findViewById(R.id.videoContainer), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videoContainer).getVisibility());
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(landscape);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
    }

    @Test
    public void newIntentLoadsItsUrl() {
        start();
        controller.newIntent(new Intent(activity, Activity2.class).putExtra("url", SITE + "user_jump.php?type=1"));
        assertEquals(SITE + "user_jump.php?type=1", shadowOf(webView).getLastLoadedUrl());
    }
}
