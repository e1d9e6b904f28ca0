/*
 * Runs MainService against a local HTTPS server whose /mob/ handler counts requests and sets
 * cookie_news_num to a chosen value. It then checks the notification posted, the cookie stored, or
 * the service stopping itself, and one test sends the boot broadcast instead. A throwaway
 * keystore, made once per class, feeds both the server's SSLContext and the default
 * HttpsURLConnection socket factory, so the service's ordinary https request to localhost is
 * accepted. Each test starts at most one server and service, which stop tears down, and waits on
 * the poller thread in bounded sleep loops.
 */
package com.welrevan.eduease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** MainReceiver and MainService, started as Android starts them, against a local HTTPS site. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS, as the JDK's HttpsServer uses
public class NotificationTest {
    private static SSLContext sslContext;
    /**
     * Counts hits to /mob/, so a test can show that no request was made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpsServer server;
    private ServiceController<MainService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    /** A throwaway key for localhost, which the server uses and the client trusts. */
    @BeforeClass
    public static void makeKey() throws Exception {
        // A unique name in the temp folder; the file is deleted once loaded, since the key is then
        // held in memory.
        File store = new File(System.getProperty("java.io.tmpdir"), "localhost-" + System.nanoTime() + ".p12");
        // Runs the JDK's keytool and requires exit code 0; the dns:localhost SAN lets hostname
        // checks for localhost pass.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "secret", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keyalg", "RSA").start().waitFor());
        KeyStore keyStore = KeyStore.getInstance(store, "secret".toCharArray());
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Set process-wide, so the service's plain URL connection uses this trust without any
        // change.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    private String serve(String newsNum) throws Exception {
        // Port 0 picks a free port, and the host matches the certificate's name.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/mob/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Set-Cookie", "cookie_news_num=" + newsNum);
            // Length -1 sends headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "localhost:" + server.getAddress().getPort();
    }

    private MainService start(String domain) {
        // create, then startCommand, as the system starts a service.
        service = Robolectric.buildService(MainService.class, new Intent().putExtra("domain", domain)).create().startCommand(0, 1);
        return service.get();
    }

    @After
    public void stop() {
        // Destroying shuts the poller down, so it cannot run into the next test.
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newsPostsNotificationThatOpensMessagePage() throws Exception {
        String domain = serve("3");
        start(domain);
        // Polls for up to 10 seconds, since the notification is posted from the poller thread.
        for (int i = 0; i < 100 && shadowOf(notifications()).size() == 0; i++) {
            Thread.sleep(100);
        }
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity2.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://" + domain + "/mob/user_jump.php?type=1", tap.getStringExtra("url"));
    }

    @Test
    public void noNewsPostsNothing() throws Exception {
        String domain = serve("0");
        String site = "https://" + domain + "/mob/";
        start(domain);
        // The cookie appearing shows the poll has finished; the extra 300 ms gives a late
        // notification time to show up.
        for (int i = 0; i < 100 && CookieManager.getInstance().getCookie(site) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("cookie_news_num=0", CookieManager.getInstance().getCookie(site));
        Thread.sleep(300);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void notificationsOffStopsWithoutRequest() throws Exception {
        // With notifications off the service stops itself, and the server sees zero requests.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("receive_notify", false).apply();
        assertTrue(shadowOf(start(serve("3"))).isStoppedBySelf());
        Thread.sleep(300);
        assertEquals(0, requests.get());
    }

    @Test
    public void bootBroadcastSetsAlarmAndStartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receiver, which sets an alarm and starts MainService.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
