/*
 * Robolectric tests of downloading. Each test registers a new user, connects both channels and
 * shares files from mocked external storage. It then drives the search row's download button,
 * DownloadManager directly, or a RemoteDevice served by the test backend, and waits through
 * AndroidHost until the app's database, the downloaded file, the notifications and the backend's
 * download state agree. Files move in 4096-byte blocks, and the block counts and byte ranges below
 * follow that size. The helpers build, in turn, the preconditions the button checks: a shared
 * file, 2 Gb shared, a premium account.
 */
package ru.zenvaro.megashare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaro.megashare.AndroidHost.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.zenvaro.megashare.adapters.DownloadsAdapter;
import ru.zenvaro.megashare.backend.Backend;
import ru.zenvaro.megashare.backend.BackendSeed;
import ru.zenvaro.megashare.backend.RemoteDevice;
import ru.zenvaro.megashare.controllers.activities.Search;
import ru.zenvaro.megashare.controllers.fragments.DownloadsFragment;
import ru.zenvaro.megashare.managers.FileIOHelper;
import ru.zenvaro.megashare.models.global.SimpleSyncFileModel;
import ru.zenvaro.megashare.models.global.SyncFileModel;
import ru.zenvaro.megashare.models.local.DownloadInfo;

/** The download button, the block transfer, serving blocks, the Downloads tab. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends HostedApp {
    /**
     * External storage root, where test files are made before they are shared.
     */
    private File storage;
    /**
     * A login that differs between test instances through identityHashCode, since registration
     * refuses a login that is already taken.
     */
    private String login;

    @Before
    public void loggedInAndConnected() {
        // Marked mounted before launch so the app and the files below can use external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        launchMain();
        login = "dl" + System.identityHashCode(this);
        AccountsTest.registerAndConnect(mainController, login);
        // The downloads folder is there, so no download button shares it 15 s later into
        // another test's app.
        new File(ThisApp.getGlobals().downloadsDir).mkdirs();
    }

    /** A file of this device, shared through the share manager; its id on the service. */
    private String sharedFile(String name, int bytes) throws Exception {
        File file = SharingTest.file(storage, name, bytes);
        ThisApp.getShareManager().updateSharedDataWithNewFiles(Collections.singletonList(file), null);
        // A one-element array so the polling lambda can hand the id out.
        String[] id = new String[1];
        assertTrue(waitFor(() -> {
            // Polls the shared rows returned for "0" until the row with this file's path has a
            // file_id other than "0".
            for (Object item : ThisApp.getDBhelper().getSharedSimpleObjects("0"))
                if (item instanceof SimpleSyncFileModel && ((SimpleSyncFileModel) item).filenameWithPath.equals(file.getAbsolutePath()))
                    id[0] = ((SimpleSyncFileModel) item).file_id;
            return id[0] != null && !id[0].equals("0");
        }, 10000));
        return id[0];
    }

    /** A download (by its id) of a 5000-byte file that this device shares itself, saved as name. */
    private DownloadInfo ownFileDownload(int downloadId, String name) throws Exception {
        // The source file is named with the login so it is unique to this test.
        String fileId = sharedFile(login + "-" + name, 5000);
        DownloadInfo download = new DownloadInfo();
        download.setDownload_id(downloadId);
        download.setFile_id(Integer.parseInt(fileId));
        // The uploader is this device itself, so the app serves the blocks of its own download.
        download.setUploaderDevice_id(Integer.parseInt(ThisApp.getGlobals().dbDevice_id));
        download.setFilename(name);
        download.setFilenameWithPath(ThisApp.getGlobals().downloadsDir + "/" + name);
        // Hash of the source file, which the finished download is checked against.
        download.setMd5HashOfFile(ThisApp.getFileManager().fileToMD5(new File(storage, login + "-" + name), false));
        // Two blocks: 5000 bytes is one full 4096-byte block plus 904 bytes.
        download.setBlocksCount(2);
        return download;
    }

    /** The 2 Gb that a device must have shared before it may download. */
    private void twoGigabytesShared() throws Exception {
        File big = new File(storage, "big.iso");
        // setLength makes a 2147483648-byte file, 2 GiB, without writing any data.
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            out.setLength(2147483648L);
        }
        SyncFileModel row = new SyncFileModel();
        row.filename = big.getName();
        row.filenameWithPath = big.getAbsolutePath();
        row.fileSize_bytes = "2147483648";
        // Only a database row: its size counts toward the sharing minimum, but the file never goes
        // through the share manager.
        ThisApp.getDBhelper().appendNewFileToDB(row);
    }

    /** This device shares a file of that size, has shared the 2 Gb and has a paid account. */
    private void readyToDownloadSharing(String name, int bytes) throws Exception {
        sharedFile(name, bytes);
        twoGigabytesShared();
        Backend.setPremium(login, true);
    }

    private View downloadButton(String name) {
        Search search = SearchTest.openSearch(activity);
        SearchTest.submit(search, R.id.byName_check, name);
        // Exactly one search result is expected for the name.
        SearchTest.results(search, 1);
        return SearchTest.row(search, 0).findViewById(R.id.download_btn);
    }

    private static void tap(View button, String toast) {
        button.performClick();
        // The expected toast doubles as the failure message, so a failing step names itself.
        assertTrue(toast, waitFor(() -> ShadowToast.showedToast(toast), 10000));
    }

    private byte[] downloaded(String name) throws Exception {
        return Files.readAllBytes(new File(ThisApp.getGlobals().downloadsDir, name).toPath());
    }

    @Test
    public void theDownloadButtonChecksLoginSharedMinimumPurchaseConnectionAndDoubles() throws Exception {
        sharedFile(login + ".bin", 5000);
        View button = downloadButton(login + ".bin");
        // First refusal: the file is shared but the 2 Gb is not.
        tap(button, "Share at least 2 Gb to download files.");
        twoGigabytesShared();
        // While the backend holds its answers, the second click gets the please-wait toast instead
        // of sending a second request.
        BackendSeed.answersHeldDuring(() -> {
            button.performClick();
            tap(button, "Please wait for the server's answer.");
        });
        // Once answers flow, the account is refused as not premium and no download row is made.
        assertTrue(waitFor(() -> ShadowToast.showedToast("Downloading this file needs a premium account."), 10000));
        assertTrue(ThisApp.getDBhelper().getDownloads(true).isEmpty());

        // Two no-connection cases follow: the file channel closed by the service, then the offline
        // status.
        ThisApp.getConnectionServiceInstance().closeFTC();
        tap(button, "No connection to the server. Check the connection.");
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        assertTrue(waitFor(() -> !ThisApp.isDTCOpened(), 5000));
        tap(button, "No connection to the server. Check the connection.");
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        // Back online, with the file channel identified before the premium attempt.
        assertTrue(waitFor(() -> ThisApp.isFTCOpened() && ThisApp.getConnectionServiceInstance().ftcChanel.isIdentified, 10000));

        Backend.setPremium(login, true);
        tap(button, "Downloading");
        // One row per download; a later click finds it and refuses a duplicate.
        assertEquals(1, ThisApp.getDBhelper().getDownloads(true).size());
        // the download ends here, so no chain of it runs on into the next test's app
        assertTrue(waitFor(() -> download(0).getComplete() == 1, 20000));
        tap(button, "This file is already in your downloads.");
        ThisApp.getHelpFuncs().logOutUser();
        // After logout the button answers with the logged-out text.
        tap(button, "not logged");
    }

    @Test
    public void aDownloadArrivesBlockByBlockAndIsMarkedComplete() throws Exception {
        String name = login + "-song.mp3";
        // 10000 bytes gives blocks of 4096, 4096 and 1808 bytes, three in all.
        readyToDownloadSharing(name, 10000);
        tap(downloadButton(name), "Downloading");

        assertTrue(waitFor(() -> download(0).getComplete() == 1, 20000));
        assertArrayEquals(Files.readAllBytes(new File(storage, name).toPath()), downloaded(name));
        assertEquals(3, download(0).getDownloadedBlocks());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1001 is the one shown on success.
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(1001) != null, 5000));
        // The backend also records the download as completed.
        assertTrue(waitFor(() -> "completed".equals(BackendSeed.downloadState(download(0).getDownload_id())), 5000));
    }

    @Test
    public void aDownloadWhoseBlockNeverCameIsTakenUpAgainByTheTimers() throws Exception {
        String name = login + "-lost.bin";
        readyToDownloadSharing(name, 6000);
        View button = downloadButton(name);
        // The source is deleted before the click, so this device cannot serve a block and none
        // arrive in the first second.
        assertTrue(new File(storage, name).delete());
        tap(button, "Downloading");
        AndroidHost.run(1000);
        assertEquals(0, download(0).getDownloadedBlocks());

        // The file is made again; the timers retry the stalled download, which must finish within
        // 40 s and match the new file byte for byte.
        SharingTest.file(storage, name, 6000);
        assertTrue(waitFor(() -> download(0).getComplete() == 1, 40000));
        assertArrayEquals(Files.readAllBytes(new File(storage, name).toPath()), downloaded(name));
    }

    @Test
    public void aQueuedDownloadStartsFromTheTimerWhenTheSharingDeviceComesOnline() throws Exception {
        byte[] content = new byte[9000];
        // Bytes repeat every 251, which does not divide 4096, so each of the three blocks differs
        // (block 1 starts with value 80, since 4096 = 16 × 251 + 80) and a misplaced block fails
        // the comparison.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i % 251);
        // 0xfff keeps the offset between 0 and 4095, so the 60000, 70000, 80000 and 90000 bases
        // used in this class never overlap, and the login's hash spreads the ids between tests.
        int remoteId = 70000 + (login.hashCode() & 0xfff);
        // The remote device is registered with the backend as sharing this content but is not
        // connected yet.
        BackendSeed.sharedFileOf(remoteId, login + "-remote.dat", content);
        twoGigabytesShared();
        Backend.setPremium(login, true);
        tap(downloadButton(login + "-remote.dat"), "Downloading");
        AndroidHost.run(500);
        // The download is queued but not started, because the sharing device is offline.
        assertEquals(0, download(0).getDownloadedBlocks());
        assertEquals(0, download(0).getComplete());

        // Once the device connects, a timer has to start the queued download; nothing else in the
        // test triggers it.
        RemoteDevice remote = RemoteDevice.connect(remoteId, content);
        try {
            assertTrue(waitFor(() -> download(0).getComplete() == 1, 45000));
            assertArrayEquals(content, downloaded(login + "-remote.dat"));
        } finally {
            // Closed in finally so the remote socket does not outlive the test.
            remote.closeBlocking();
        }
    }

    @Test
    public void aServerErrorStopsTheChainAndAnMd5MismatchMarksTheDownloadFailed() throws Exception {
        int remoteId = 80000 + (login.hashCode() & 0xfff);
        // A file of a device that never connects, so no block can come.
        int offlineFile = BackendSeed.sharedFileOf(remoteId, login + "-offline.dat", 5000);
        DownloadInfo offline = new DownloadInfo();
        offline.setDownload_id(900001);
        offline.setFile_id(offlineFile);
        offline.setUploaderDevice_id(remoteId);
        offline.setFilename("offline.dat");
        offline.setFilenameWithPath(ThisApp.getGlobals().downloadsDir + "/offline.dat");
        offline.setBlocksCount(2);
        ThisApp.getDownloadManager().createNewDownloadAndStart(offline);
        // downloadingNow is private and is read through reflection to see when the chain has
        // stopped.
        Field downloadingNow = ThisApp.getDownloadManager().getClass().getDeclaredField("downloadingNow");
        downloadingNow.setAccessible(true);
        assertTrue(waitFor(() -> {
            try {
                return !downloadingNow.getBoolean(ThisApp.getDownloadManager());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
        // The stopped download stays incomplete and no file was created.
        assertEquals(0, ThisApp.getDBhelper().getDownloadInfoByDownloadID("900001").getComplete());
        assertFalse(new File(offline.getFilenameWithPath()).exists());

        DownloadInfo wrong = ownFileDownload(900002, "own.txt");
        // The expected hash is replaced, so the finished file cannot match it.
        wrong.setMd5HashOfFile("00000000000000000000000000000000");
        ThisApp.getDownloadManager().createNewDownloadAndStart(wrong);
        // complete 3 marks a failed download, where 1 marks a completed one.
        assertTrue(waitFor(() -> ThisApp.getDBhelper().getDownloadInfoByDownloadID("900002").getComplete() == 3, 10000));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1002, with the error title, reports the failure.
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(1002) != null, 5000));
        assertEquals("MegaSHARE: Error", shadowOf(notifications).getNotification(1002).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aDownloadStartedWhileTheFileChannelIsDownGoesOnOnceItIsBack() throws Exception {
        DownloadInfo back = ownFileDownload(900003, "back.txt");
        // The file channel is closed before the start; the download must wait for the app to
        // reopen it and then finish within 14 s.
        ThisApp.getConnectionServiceInstance().closeFTC();
        ThisApp.getDownloadManager().createNewDownloadAndStart(back);
        assertTrue(waitFor(() -> ThisApp.getDBhelper().getDownloadInfoByDownloadID("900003").getComplete() == 1, 14000));
        assertArrayEquals(Files.readAllBytes(new File(storage, login + "-back.txt").toPath()), downloaded("back.txt"));
    }

    @Test
    public void theSharingDeviceServesTheAskedBlockOfTheFile() throws Exception {
        // 10000 bytes, so block 0 is bytes 0 to 4095 and block 2 is bytes 8192 to 9999.
        String fileId = sharedFile(login + "-served.bin", 10000);
        byte[] file = Files.readAllBytes(new File(storage, login + "-served.bin").toPath());
        int remoteId = 90000 + (login.hashCode() & 0xfff);
        BackendSeed.device(remoteId);
        // This remote device only asks and serves nothing, hence the empty content.
        RemoteDevice remote = RemoteDevice.connect(remoteId, new byte[0]);
        try {
            for (int block : new int[]{0, 2}) {
                JsonObject request = new JsonObject();
                request.addProperty("file_id", Integer.parseInt(fileId));
                request.addProperty("targetDbDevice_id", Integer.parseInt(ThisApp.getGlobals().dbDevice_id));
                request.addProperty("downloaderDbDevice_id", remoteId);
                // downloadedBlocksCount carries the index of the block asked for.
                request.addProperty("downloadedBlocksCount", block);
                JsonObject params = new JsonObject();
                params.add("blockRequest", request);
                JsonObject answer = remote.ask("giveMeFileBlock", params);
                String packed = answer.getAsJsonObject("Data").getAsJsonObject("byteBlock").get("base64Block").getAsString();
                // The block arrives gzipped and base64-encoded: the string is uncompressed first,
                // then the base64 is decoded.
                byte[] bytes = Base64.decode(FileIOHelper.uncompressStringGzip(packed), Base64.NO_WRAP);
                // Worked number: block 2 expects bytes from 8192 up to min(10000, 12288), which is
                // 1808 bytes.
                assertArrayEquals(Arrays.copyOfRange(file, 4096 * block, Math.min(file.length, 4096 * block + 4096)), bytes);
            }
        } finally {
            remote.closeBlocking();
        }
    }

    @Test
    public void theDownloadsTabListsOpensRemovesAndClearsDownloads() throws Exception {
        String name = login + "-photo.jpg";
        readyToDownloadSharing(name, 6000);
        int remoteId = 60000 + (login.hashCode() & 0xfff);
        // A file of a remote device that never connects, so its download stays at 0%.
        BackendSeed.sharedFileOf(remoteId, login + "-later.avi", 20000);
        tap(downloadButton(name), "Downloading");
        assertTrue(waitFor(() -> download(0).getComplete() == 1, 20000));
        // Reset so the second Downloading toast must come from this click.
        ShadowToast.reset();
        tap(downloadButton(login + "-later.avi"), "Downloading");

        View tab = downloadsTab();
        RecyclerView list = tab.findViewById(R.id.itemsList);
        // The first download sits at position 0 and the second at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View photo = list.findViewHolderForAdapterPosition(0).itemView;
        View later = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(name, ((TextView) photo.findViewById(R.id.fileName_txt)).getText().toString());
        assertEquals("100%", ((TextView) photo.findViewById(R.id.percent_txt)).getText().toString());
        assertEquals("Completed", ((TextView) photo.findViewById(R.id.status_txt)).getText().toString());
        assertEquals("0%", ((TextView) later.findViewById(R.id.percent_txt)).getText().toString());
        assertEquals("Downloading", ((TextView) later.findViewById(R.id.status_txt)).getText().toString());

        photo.findViewById(R.id.mainLL).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets a file URI in the downloads folder and a MIME type taken from the
        // extension.
        assertEquals(Uri.fromFile(new File(ThisApp.getGlobals().downloadsDir, name)), viewer.getData());
        assertEquals("image/jpeg", viewer.getType());
        // openFile picks the type from the name, even for a file that does not exist.
        DownloadsAdapter.openFile(activity, new File(ThisApp.getGlobals().downloadsDir, "pack.zip"));
        assertEquals("application/zip", shadowOf(activity).getNextStartedActivity().getType());
        later.findViewById(R.id.mainLL).performClick();
        AndroidHost.run(50);
        // The unfinished download has no file yet, so opening it is refused.
        assertEquals("The file was not found.", ShadowToast.getTextOfLatestToast());

        photo.findViewById(R.id.moreMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu items are fired through the popup's listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.copyMD5));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy MD5 puts the stored hash on the clipboard.
        assertEquals(download(0).getMd5HashOfFile(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.shareMegalink));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        int laterId = download(1).getDownload_id();
        later.findViewById(R.id.moreMenu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.removeDownload));
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1, 10000));
        // Removing also deletes the download on the backend, where its state then reads null.
        assertNull(BackendSeed.downloadState(laterId));
        assertEquals(1, ThisApp.getDBhelper().getDownloads(true).size());

        int photoId = download(0).getDownload_id();
        tab.findViewById(R.id.clearDownloads_btn).performClick();
        // Clear removes everything, both locally and on the backend.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 0 && BackendSeed.downloadState(photoId) == null, 10000));
        assertTrue(ThisApp.getDBhelper().getDownloads(true).isEmpty());

        // the list's refresh timer ends with the screen
        mainController.pause().stop().destroy();
        // updateTimer is a private static field of DownloadsFragment.
        Field refresh = DownloadsFragment.class.getDeclaredField("updateTimer");
        refresh.setAccessible(true);
        try {
            ((Timer) refresh.get(null)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            // Timer.schedule throws IllegalStateException on a cancelled timer, so reaching fail
            // means destroying the screen left the timer running.
            fail("the refresh timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void twoDownloadsRemovedBeforeTheFirstAnswerAreBothRemoved() throws Exception {
        for (int id : new int[]{900011, 900012}) {
            DownloadInfo queued = new DownloadInfo();
            queued.setDownload_id(id);
            queued.setFilename(id + ".bin");
            queued.setFilenameWithPath(ThisApp.getGlobals().downloadsDir + "/" + id + ".bin");
            queued.setBlocksCount(1);
            // createNewDownload only records the download and starts nothing, so no backend answer
            // has come when the removes run.
            ThisApp.getDownloadManager().createNewDownload(queued);
        }
        RecyclerView list = downloadsTab().findViewById(R.id.itemsList);
        assertEquals(2, list.getAdapter().getItemCount());
        // Both removes are fired back to back from the rows' menus without waiting, and both rows
        // must go.
        for (int position = 0; position < 2; position++) {
            list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.moreMenu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.removeDownload));
        }
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 0, 10000));
        assertTrue(ThisApp.getDBhelper().getDownloads(true).isEmpty());
    }

    /** The Downloads tab, pulled to refresh. */
    private View downloadsTab() throws ReflectiveOperationException {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Run so the pager has created the page before it is read.
        AndroidHost.run(100);
        View tab = ThisApp.getGlobals().fragmentPagerAdapter.getPage(1).getView();
        // SwipeRefreshLayout keeps its refresh listener in the private mListener; calling
        // onRefresh on it directly stands in for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.swipe_container))).onRefresh();
        AndroidHost.run(100);
        return tab;
    }

    /**
     * Position in getDownloads(true) order; the tests rely on the first download made coming
     * first.
     */
    private static DownloadInfo download(int position) {
        List<DownloadInfo> downloads = ThisApp.getDBhelper().getDownloads(true);
        return downloads.get(position);
    }
}
