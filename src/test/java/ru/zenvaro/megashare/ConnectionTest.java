/*
 * Robolectric tests of the app's connection service. Each test starts from a launched main,
 * registers a user through the AccountsTest helpers, then stops the backend or the service or uses
 * the status menu. It then waits through AndroidHost until the channels, the foreground
 * notification and the stored preferences reach the expected state. Tests that stop the backend
 * restart it in a finally block so later tests find it running. RebootedApp seeds the preferences
 * of a logged-in user for the boot test.
 */
package ru.zenvaro.megashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaro.megashare.AndroidHost.waitFor;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.neovisionaries.ws.client.WebSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.zenvaro.megashare.backend.Backend;
import ru.zenvaro.megashare.backend.BackendSeed;
import ru.zenvaro.megashare.utils.recievers.BootReciever;
import ru.zenvaro.megashare.utils.services.ConnectionService;

/** The connection service, its two channels, the status menu, and boot. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends HostedApp {

    @Before
    public void startApp() {
        launchMain();
    }

    /**
     * Text of the current service's last foreground notification; it throws a NullPointerException
     * while no service runs.
     */
    private static String notification() {
        Notification notification = shadowOf(ThisApp.getConnectionServiceInstance()).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aLoggedInAppOpensAndIdentifiesBothChannelsAndShowsOnline() {
        AccountsTest.registerAndConnect(mainController, "dina");
        assertTrue(ThisApp.isDTCOpened());
        assertTrue(ThisApp.getConnectionServiceInstance().mainChanel.isIdentified);
        assertEquals("Online", notification());
    }

    @Test
    public void aServiceStoppedByTheSystemClosesItsChannelsAndResumeStartsANewOne() {
        AccountsTest.registerAndConnect(mainController, "yulia");
        ConnectionService old = ThisApp.getConnectionServiceInstance();
        // The sockets are taken before the stop, because the service reference is gone afterwards.
        WebSocket data = old.mainChanel.webSocket;
        WebSocket files = old.ftcChanel.webSocket;
        activity.stopService(new Intent(activity, ConnectionService.class));
        assertTrue(waitFor(() -> !data.isOpen() && !files.isOpen(), 5000));
        // The app clears its static service reference once the service is destroyed.
        assertNull(ThisApp.getConnectionServiceInstance());

        // Pausing and resuming main starts the service again; assertNotSame proves it is a new
        // instance.
        mainController.pause().resume();
        assertTrue(waitFor(() -> ThisApp.isFTCOpened() && ThisApp.getConnectionServiceInstance().mainChanel.isIdentified, 10000));
        assertNotSame(old, ThisApp.getConnectionServiceInstance());
    }

    @Test
    public void theStatusMenuGoesOfflineAndOnlineAgain() {
        AccountsTest.registerAndConnect(mainController, "egor");
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        AndroidHost.run(100);
        assertEquals("Offline", ShadowToast.getTextOfLatestToast());
        assertFalse(ThisApp.isDTCOpened());
        // The default is true, so a false here was written by the menu.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("beOnline", true));
        // The data channel is closed at once; the file channel follows within 5 s.
        assertTrue(waitFor(() -> !ThisApp.isFTCOpened(), 5000));
        assertTrue(notification().startsWith("Offline"));

        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        AndroidHost.run(100);
        assertEquals("Online", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(ThisApp::isFTCOpened, 10000));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("beOnline", false));
    }

    @Test
    public void channelsDroppedByTheServiceAreReportedClosedAndComeBack() throws Exception {
        AccountsTest.registerAndConnect(mainController, "fedor");
        // Stopping the backend drops both channels from the server side.
        Backend.stop();
        try {
            assertTrue(waitFor(() -> !ThisApp.isDTCOpened() && !ThisApp.isFTCOpened()
                    && "Offline: connection lost".equals(notification()), 5000));
        } finally {
            // Restarted in finally so a failed wait does not leave later tests without a backend.
            Backend.start();
        }
        // Reconnecting is left to the app; the wait allows 30 s for it.
        assertTrue(waitFor(() -> ThisApp.isFTCOpened()
                && ThisApp.getConnectionServiceInstance().mainChanel.isIdentified, 30000));
        assertEquals("Online", notification());
    }

    @Test
    public void aServiceThatCannotBeReachedShowsAConnectionError() throws Exception {
        AccountsTest.registerAndConnect(mainController, "galina");
        Backend.stop();
        try {
            // Two clicks, going offline and then online with the backend down, so a new connect
            // attempt fails instead of an open channel being lost.
            shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
            shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
            assertTrue(waitFor(() -> "Offline: connection error".equals(notification()), 5000));
            assertFalse(ThisApp.isDTCOpened());
        } finally {
            Backend.start();
        }
    }

    @Test
    public void anIdentifyAnswerOtherThanOkIsSentAgain() {
        AccountsTest.registerAndConnect(mainController, "ivan");
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        // Between the two clicks the device id is changed to one the backend has not been seeded
        // with, so the identify request on reconnect is not answered with success.
        ThisApp.getGlobals().dbDevice_id = "9999";
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        assertTrue(waitFor(ThisApp::isDTCOpened, 10000));
        AndroidHost.run(300);
        // The data channel opens but stays unidentified.
        assertFalse(ThisApp.getConnectionServiceInstance().mainChanel.isIdentified);
        // The re-sends logged under the MegaShare tag stay at three or fewer in this time, so
        // retries are spaced out rather than sent in a tight loop.
        assertTrue(ShadowLog.getLogsForTag("MegaShare").stream()
                .filter(log -> log.msg.contains("Попытка идентифицировать сокет КПД")).count() <= 3);

        // Seeding the device lets the next re-send succeed.
        BackendSeed.device(9999);
        assertTrue(waitFor(() -> ThisApp.getConnectionServiceInstance().mainChanel.isIdentified, 5000));
    }

    @Test
    public void aChangedDeviceIdIsSentToTheService() throws Exception {
        AccountsTest.registerAndConnect(mainController, "kira");
        // The backend's stored unique id for this device, taken before the new telephony id
        // exists.
        String before = BackendSeed.uniqueDeviceID(ThisApp.getGlobals().dbDevice_id);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Permission and telephony id are set so the app can read a device id it has not reported
        // before.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        // the first report finds the service down, so the next start sends the new id again
        Backend.stop();
        try {
            // Building a new main activity is what makes the app report the device id here.
            Robolectric.buildActivity(main.class).setup();
            AndroidHost.run(2000);
        } finally {
            Backend.start();
        }
        Robolectric.buildActivity(main.class).setup();
        // The backend's value must end with a comma and the new id, and the app's device_id must
        // be the earlier value with the new id appended.
        assertTrue(waitFor(() -> BackendSeed.uniqueDeviceID(ThisApp.getGlobals().dbDevice_id).endsWith(",356938035643809")
                && ThisApp.getGlobals().device_id.equals(before + "356938035643809"), 10000));
    }

    /** The app as a new process starts it after a boot: a login saved by an earlier run. */
    public static class RebootedApp extends ThisApp {
        @Override
        public void onCreate() {
            // Preferences are written before super.onCreate so the app starts already holding a
            // logged-in user; commit, unlike apply, has written them when it returns.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("user_are_logged", "1").putString("login", "lev")
                    .putString("user_id", "7000").putString("db_device_id", "7001")
                    .putString("service_ip", "localhost")
                    .putString("service_url", "http://localhost/share-service")
                    .putString("socket_service_url", "http://localhost:9001/share-service/socket")
                    .putString("socket_service_url_ftc", "http://localhost:9002/share-service/socket-ftc")
                    .commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = RebootedApp.class)
    public void afterBootTheAppOfALoggedInUserConnects() {
        // Seeds the backend with the device id stored in the preferences above, so identification
        // can succeed.
        BackendSeed.device(7001);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(boot, 0);
        // BootReciever must be the first receiver of BOOT_COMPLETED in the manifest.
        assertEquals(BootReciever.class.getName(), receivers.get(0).activityInfo.name);

        // The broadcast has to bring the file channel up with no login done through the UI.
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        assertTrue(waitFor(ThisApp::isFTCOpened, 10000));
        assertEquals("lev", ThisApp.getGlobals().login);
    }
}
