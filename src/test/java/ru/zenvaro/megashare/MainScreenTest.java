/*
 * Drives the main activity under Robolectric against AndroidHost's backend, whose info answers a
 * test can change through info before it builds the activity. Most tests call AndroidHost.start,
 * build main with setup, then poll with waitFor, because totals, dialogs, toasts and finishing
 * arrive asynchronously. The last test instead uses AndroidHost.launch and
 * AccountsTest.registerAndConnect so that a connection service is already running. The @After hook
 * drops the settings override, so each test starts from the stub defaults.
 */
package ru.zenvaro.megashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaro.megashare.AndroidHost.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import ru.zenvaro.megashare.backend.Backend;
import ru.zenvaro.megashare.backend.BackendSeed;
import ru.zenvaro.megashare.utils.services.ConnectionService;

/** Start and main screen, and the info server's answers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HostedApp {

    /**
     * Runs even when a test fails, so one test's info override never reaches the next.
     */
    @After
    public void defaultInfo() {
        System.clearProperty("backend.settings");
    }

    /**
     * Writes the stub defaults followed by the given lines into a fresh temp file and points
     * backend.settings at it; a test calls it before the activity whose requests should see the
     * changed values.
     */
    private static void info(String changes) throws IOException {
        File settings = File.createTempFile("info", ".properties");
        // The path is relative to the working directory, so the tests must run from the module
        // root where stubs/ lies.
        String defaults = new String(Files.readAllBytes(new File("stubs/info.properties").toPath()));
        Files.write(settings.toPath(), (defaults + changes).getBytes());
        System.setProperty("backend.settings", settings.getPath());
    }

    @Test
    public void startShowsTheTabsAndTheTotalSizeSharedOnTheService() {
        AndroidHost.start();
        // Seeded before the activity is built so the first total-size answer already counts it:
        // 1610612736 bytes is 1.5 × 1024³, shown with two decimals as "1.50 Gb".
        BackendSeed.sharedFile("film.mkv", 1610612736L);
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);

        assertEquals("MegaSHARE", activity.getSupportActionBar().getTitle());
        assertEquals("not logged", activity.getSupportActionBar().getSubtitle());
        String[] titles = {"Home", "Downloads", "Uploads", "Shared data", "Devices", "Profile"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        TextView totalSize = activity.findViewById(R.id.totalSize_txt);
        // The text stays empty until the size answer arrives, so an empty field means "not yet",
        // not zero.
        assertTrue(waitFor(() -> totalSize.getText().length() > 0, 10000));
        assertEquals("1.50 Gb", totalSize.getText().toString());
    }

    @Test
    public void missingPermissionsAreAskedForAndAGrantAllowsSharing() {
        AndroidHost.start();
        main activity = Robolectric.buildActivity(main.class).setup().get();
        // setup alone brings up this dialog, since a fresh Robolectric application holds none of
        // the asked permissions.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(ThisApp.getGlobals().canDownloadAndShare);

        // The positive button starts the runtime permission request; run(100) lets the posted work
        // reach the shadow before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(100);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // A new int[] holds PERMISSION_GRANTED (0) everywhere, so filling from index 1 with
        // PERMISSION_DENIED leaves only the phone permission granted, e.g. three asked give {0,
        // -1, -1}; sharing must stay off in that case.
        int[] phoneOnly = new int[asked.length];
        Arrays.fill(phoneOnly, 1, asked.length, PackageManager.PERMISSION_DENIED);
        // The shadow grant keeps checkSelfPermission in line with the result array passed by hand.
        shadowOf(activity.getApplication()).grantPermissions(asked[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, phoneOnly);
        assertFalse(ThisApp.getGlobals().canDownloadAndShare);

        // All zeros, so every asked permission counts as granted.
        int[] granted = new int[asked.length];
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);

        assertTrue(ThisApp.getGlobals().canDownloadAndShare);
        assertEquals(PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        assertEquals("Good!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherLatestVersionAsksToUpdateAndNoClosesTheApp() throws IOException {
        AndroidHost.start();
        info("ms_latestVersionAndroid=2.0.0\nmegaShare_changes=Faster downloads\n");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        // The permission dialog can be the latest one first, so the test polls until the latest
        // dialog has a negative button reading "NO", which marks the update prompt.
        assertTrue(waitFor(() -> "NO".contentEquals(((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).getText()), 10000));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertFalse(activity.isFinishing());

        // The negative button must finish the activity; finishing is polled because it may happen
        // after the click returns.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(activity::isFinishing, 1000));
        assertEquals("Не-е-е, так не пойдёт!\nНадо обновиться!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSwitchedOffProjectClosesEveryActivityAndMaintenanceIsShown() throws IOException {
        AndroidHost.start();
        // With the project switched off and server work flagged, both toasts are expected;
        // showedToast searches the whole toast history, so their order is not checked.
        info("megaShare_isON=0\nmegaShare_worksOnServer=1\n");
        main activity = Robolectric.buildActivity(main.class).setup().get();

        assertTrue(waitFor(activity::isFinishing, 10000));
        assertTrue(ShadowToast.showedToast("Maintenance on the server."));
        assertTrue(ShadowToast.showedToast("The project is closed."));
    }

    @Test
    public void anUnreachableInfoServerClosesTheApp() throws Exception {
        AndroidHost.start();
        // Stopping the backend before the activity is built makes its start-up request fail; the
        // finally block restarts it because the backend is started only once per class and later
        // tests need it.
        Backend.stop();
        try {
            main activity = Robolectric.buildActivity(main.class).setup().get();
            assertTrue(waitFor(activity::isFinishing, 10000));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка определения сервера"));
        } finally {
            Backend.start();
        }
    }

    @Test
    public void aNewApiServerRestartsTheRunningConnectionService() throws IOException {
        ActivityController<main> controller = AndroidHost.launch();
        AccountsTest.registerAndConnect(controller, "nina");
        // The instance is kept so the wait below can prove a new service replaced it, rather than
        // the old one staying open.
        ConnectionService before = ThisApp.getConnectionServiceInstance();

        // Changed only after connecting, so the pause and resume must pick up the new server on a
        // second info request.
        info("API-server=127.0.0.1\n");
        controller.pause().resume();
        // The wait needs both a different instance and an open FTC, so a service that was stopped
        // but never restarted fails.
        assertTrue(waitFor(() -> ThisApp.getConnectionServiceInstance() != before && ThisApp.isFTCOpened(), 15000));
        // The expected URL puts the new host together with port 9001 and the socket path.
        assertEquals("http://127.0.0.1:9001/share-service/socket", ThisApp.getGlobals().socketServiceURL);
    }
}
