/*
 * Drives the Shared data tab the way a user would and checks the result in three places: the app's
 * database, the backend's search, and the tab's counters. Each test starts from the @Before
 * method, which logs in a fresh account and opens tab index 3. The test then writes real files
 * into the external storage folder and shares them through the picker or through the share manager
 * directly. It waits for the database or backend to settle with waitFor, because the sync runs
 * outside the test thread. It reads the share manager's private work lists by reflection to check
 * what was queued.
 */
package ru.zenvaro.megashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaro.megashare.AndroidHost.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ru.zenvaro.megashare.backend.Backend;
import ru.zenvaro.megashare.backend.BackendSeed;
import ru.zenvaro.megashare.models.global.SimpleSyncDirModel;
import ru.zenvaro.megashare.models.global.SyncDirModel;
import ru.zenvaro.megashare.models.global.SyncFileModel;

/** The Shared data tab, the picker, syncSharedData, clear and the auto sync. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest extends HostedApp {
    private View tab;
    /**
     * External storage folder that the tests fill with files; the picker and the share manager
     * read from it.
     */
    private File storage;

    /**
     * The storage state is set to mounted before getExternalStorageDirectory is called and before
     * the app starts. The read permission is granted so the picker can list folders. The user name
     * includes System.identityHashCode(this), so each test instance registers a different account.
     */
    @Before
    public void loggedInOnTheSharedDataTab() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        launchMain();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AccountsTest.registerAndConnect(mainController, "user" + System.identityHashCode(this));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        AndroidHost.run(100);
        tab = ThisApp.getGlobals().fragmentPagerAdapter.getPage(3).getView();
    }

    /**
     * Creates the folder chain if needed, then writes exactly `bytes` bytes. Byte i is the low 8
     * bits of i * 31 + name.hashCode(), so two files of the same size but different names get
     * different content and therefore different hashes.
     */
    static File file(File dir, String name, int bytes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            byte[] content = new byte[bytes];
            for (int i = 0; i < bytes; i++) content[i] = (byte) (i * 31 + name.hashCode());
            out.write(content);
        }
        return file;
    }

    /**
     * Current text of a TextView on the tab, as a String; the counters are compared as text, e.g.
     * "3".
     */
    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /**
     * No swipe gesture is simulated: the layout's private mListener is read by reflection and its
     * onRefresh is called directly. If the support library renames that field, getDeclaredField
     * throws NoSuchFieldException.
     */
    private void pullToRefresh() throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.swipe_container))).onRefresh();
    }

    /** "Share", then in the picker: taps on ">folder/" (enters it), long taps on folders, taps on files, OK. */
    private void shareWithThePicker(String... names) {
        // Share opens the picker as a DialogFragment.
        tab.findViewById(R.id.share_btn).performClick();
        AndroidHost.run(100);
        // Takes the first DialogFragment among the support fragments; if none is showing,
        // findFirst().get() throws NoSuchElementException.
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof DialogFragment).findFirst().get()).getDialog();
        // The picker's list is found by android.R.id.list, so it must carry that id.
        ListView list = picker.findViewById(android.R.id.list);
        // Names are handled in order and each one acts on the list as it is at that moment. For
        // example, ">Songs/" taps Songs and the list then shows its content, so the next name
        // "song.mp3" is looked up inside Songs.
        for (String name : names) {
            String shown = name.replace(">", "");
            int i = 0;
            while (!list.getAdapter().getItem(i).equals(shown)) i++;
            // The search above needs an exact label match and runs past the end with an index
            // error if the name is absent. Here a leading ">" means a tap (enter the folder), a
            // trailing "/" means a long tap (select the folder), and anything else is a tap
            // (select the file).
            if (name.startsWith(">")) list.performItemClick(null, i, i);
            else if (name.endsWith("/")) list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            else list.performItemClick(null, i, i);
        }
        // OK hands the current selection to the app.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(100);
    }

    /**
     * Sharing counts as finished when the top-level shared objects (parent "0") number exactly
     * `count` and none still has "0" as its own dir_id or file_id. Any object that is not a
     * SimpleSyncDirModel is cast to the file model.
     */
    private static boolean allTopLevelIdsSet(int count) {
        List<Object> top = ThisApp.getDBhelper().getSharedSimpleObjects("0");
        return top.size() == count && top.stream().noneMatch(o -> o instanceof SimpleSyncDirModel
                ? ((SimpleSyncDirModel) o).dir_id.equals("0") : ((ru.zenvaro.megashare.models.global.SimpleSyncFileModel) o).file_id.equals("0"));
    }

    /**
     * Reads a private field of the share manager by name. The cast to T is unchecked, so a wrong
     * type shows up only where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws ReflectiveOperationException {
        Field field = ThisApp.getShareManager().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(ThisApp.getShareManager());
    }

    /**
     * Three files are written: Music/a.bin at 2097152 bytes, Music/sub/b.bin at 1048576 and
     * notes.txt at 524288. Music is picked as a folder, so sub and b.bin come along with it.
     */
    @Test
    public void sharingAFolderAndAFileWithThePickerStoresAndSendsThem() throws Exception {
        assertEquals("0", text(R.id.sharedFilesCount_txt));
        File music = new File(storage, "Music");
        file(music, "a.bin", 2097152);
        file(new File(music, "sub"), "b.bin", 1048576);
        file(storage, "notes.txt", 524288);

        shareWithThePicker("Music/", "notes.txt");
        // Two top-level items, Music and notes.txt, must get ids.
        assertTrue(waitFor(() -> allTopLevelIdsSet(2), 20000));
        assertTrue(BackendSeed.searchNames("").containsAll(Arrays.asList("a.bin", "b.bin", "notes.txt")));

        // Dirs count 2 (Music and sub), files count 3. The total is 3670016 bytes = 3.5 × 1048576,
        // which shows as "3.50 Mb", and 3.5 / 1024 rounds to "0.00 Gb".
        pullToRefresh();
        assertEquals("2", text(R.id.sharedDirsCount_txt));
        assertEquals("3", text(R.id.sharedFilesCount_txt));
        assertEquals("3.50 Mb (0.00 Gb)", text(R.id.totalSize_txt));
    }

    @Test
    public void aFileAlreadySharedGoesAsNotSyncAndAFileInASharedFolderGetsItsIds() throws Exception {
        // Docs and two.txt are shared first; docsId is the id the database assigned to Docs.
        File docs = new File(storage, "Docs");
        file(docs, "one.txt", 5000);
        file(storage, "two.txt", 3000);
        shareWithThePicker("Docs/", "two.txt");
        assertTrue(waitFor(() -> allTopLevelIdsSet(2), 20000));
        String docsId = ThisApp.getDBhelper().areDirExistInDB(docs.getAbsolutePath());

        // three.txt appears in the already shared Docs folder after the first share. The list
        // passed next mixes it with two.txt, which is already shared.
        file(docs, "three.txt", 100);
        ThisApp.getShareManager().updateSharedDataWithNewFiles(
                Arrays.asList(new File(storage, "two.txt"), new File(docs, "three.txt")), null);
        // The queued list follows the order of the argument: two.txt first as "notSync", three.txt
        // second as "new". Docs is top level, so it is both the parent and the first parent of
        // three.txt.
        List<SyncFileModel> sent = field("arrayOfFilesForSync");
        assertEquals("notSync", sent.get(0).syncType);
        assertEquals("new", sent.get(1).syncType);
        assertEquals(docsId, sent.get(1).parentDir_id);
        assertEquals(docsId, sent.get(1).firstParentDir_id);
        // After the queue is sent, the tab counts one.txt, two.txt and three.txt.
        AndroidHost.run(500);
        pullToRefresh();
        assertEquals("3", text(R.id.sharedFilesCount_txt));
    }

    @Test
    public void aShareNotSentWhileOfflineIsSentInFullByTheNextOne() throws Exception {
        // mkdirs must return true, so Empty must not exist yet.
        File late = file(storage, "late.txt", 700);
        File empty = new File(storage, "Empty");
        assertTrue(empty.mkdirs());
        // The status menu item turns the connection off here and back on below; each time the test
        // waits for the channel state rather than assuming it.
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        assertTrue(waitFor(() -> !ThisApp.isDTCOpened(), 5000));
        // This share happens while offline.
        ThisApp.getShareManager().updateSharedDataWithNewFiles(Arrays.asList(late, empty), null);
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        assertTrue(waitFor(() -> ThisApp.isDTCOpened() && ThisApp.getConnectionServiceInstance().mainChanel.isIdentified, 10000));

        // The same pair is shared again once connected. Both come out as "new", so the offline
        // attempt left nothing recorded as shared.
        ThisApp.getShareManager().updateSharedDataWithNewFiles(Arrays.asList(late, empty), null);
        List<SyncFileModel> files = field("arrayOfFilesForSync");
        assertEquals("new", files.get(0).syncType);
        List<SyncDirModel> dirs = field("arrayOfDirsForSync");
        assertEquals("new", dirs.get(0).syncType);
        // Expected hash of a folder with no files.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", dirs.get(0).md5HashOfDir);
        assertTrue(waitFor(() -> allTopLevelIdsSet(2), 10000));
        assertTrue(BackendSeed.searchNames("late").contains("late.txt"));

        // a file that cannot be read (its link's target is gone) counts as absent in the folder's hash
        Files.createSymbolicLink(new File(empty, "gone.txt").toPath(), new File(storage, "removed.txt").toPath());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ThisApp.getFileManager().dirToMD5(empty, true));
    }

    @Test
    public void withoutAConnectionSharingOffersToConnect() throws Exception {
        // Backend.start is in finally so a timeout in the wait still leaves the backend running
        // for the assertions below.
        Backend.stop();
        try {
            assertTrue(waitFor(() -> !ThisApp.isDTCOpened(), 5000));
        } finally {
            Backend.start();
        }
        // The app has not reconnected yet, so Share shows an offer dialog instead of the picker.
        tab.findViewById(R.id.share_btn).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining only shows a toast.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidHost.run(100);
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());

        // Accepting starts a connection; the user must press Share again once it is up.
        tab.findViewById(R.id.share_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(100);
        assertEquals("Connecting… Repeat the action once connected.", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(ThisApp::isDTCOpened, 5000));
    }

    @Test
    public void clearEmptiesTheServiceAndTheLocalTablesAndTheOtherButtonsAreComingSoon() throws Exception {
        // Songs is entered with a tap, not selected, and only song.mp3 inside it is picked, so
        // exactly one top-level item is expected.
        file(new File(storage, "Songs"), "song.mp3", 1000);
        shareWithThePicker(">Songs/", "song.mp3");
        assertTrue(waitFor(() -> allTopLevelIdsSet(1), 20000));

        // Clear must empty both the backend (no search hit for "song") and the local tables (count
        // 0 after refresh).
        tab.findViewById(R.id.clearShare_btn).performClick();
        assertTrue(waitFor(() -> "Shared files cleared.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(BackendSeed.searchNames("song").isEmpty());
        pullToRefresh();
        assertEquals("0", text(R.id.sharedFilesCount_txt));

        for (int button : new int[]{R.id.setAllPublic_btn, R.id.setAllPrivate_btn, R.id.showInBrowser_btn}) {
            // The toast is reset before each click, so each assertion can only pass on that
            // button's own toast.
            ShadowToast.reset();
            tab.findViewById(button).performClick();
            AndroidHost.run(50);
            assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theAutoSyncSendsNewAndVanishedFiles() throws Exception {
        // Photos holds old.jpg and the nested trip/day1/x.jpg; Gone holds only g.txt. Both folders
        // are shared.
        File photos = new File(storage, "Photos");
        File old = file(photos, "old.jpg", 4000);
        File deep = new File(new File(photos, "trip"), "day1");
        file(deep, "x.jpg", 10);
        File gone = new File(storage, "Gone");
        file(gone, "g.txt", 10);
        shareWithThePicker("Photos/", "Gone/");
        assertTrue(waitFor(() -> allTopLevelIdsSet(2), 20000));

        // After the share: old.jpg, x.jpg, day1, trip and the whole of Gone are deleted from disk,
        // and new.jpg is added to Photos.
        assertTrue(old.delete());
        assertTrue(new File(deep, "x.jpg").delete() && deep.delete() && deep.getParentFile().delete());
        assertTrue(new File(gone, "g.txt").delete() && gone.delete());
        file(photos, "new.jpg", 4000);
        // The auto sync must notice both the addition and the deletions without another share
        // call.
        ThisApp.getShareManager().startAutoSyncTimer();
        assertTrue(waitFor(() -> BackendSeed.searchNames("").contains("new.jpg")
                && !BackendSeed.searchNames("").contains("old.jpg"), 25000));
        // Folders queued for removal come deepest first: day1, then trip, then Gone.
        List<SimpleSyncDirModel> removedDirs = field("arrayOfDirsForRemove");
        assertEquals(deep.getAbsolutePath(), removedDirs.get(0).dirnameWithPath);
        assertEquals(deep.getParentFile().getAbsolutePath(), removedDirs.get(1).dirnameWithPath);
        // The first file queued for removal must lose its path in the database; an empty result
        // means the record is gone.
        assertTrue(waitFor(() -> ThisApp.getDBhelper().getFullPathOfFileByID(
                ((ru.zenvaro.megashare.models.global.SimpleSyncFileModel) field0("arrayOfFilesForRemove")).file_id).isEmpty(), 5000));
        assertFalse(BackendSeed.searchNames("").contains("x.jpg"));
        // areDirExistInDB gives "-1" for a folder the database no longer has.
        assertEquals("-1", ThisApp.getDBhelper().areDirExistInDB(deep.getAbsolutePath()));
        assertEquals(gone.getAbsolutePath(), removedDirs.get(2).dirnameWithPath);
        assertTrue(waitFor(() -> "-1".equals(ThisApp.getDBhelper().areDirExistInDB(gone.getAbsolutePath())), 5000));
    }

    /**
     * Same as field, but returns the list's first element and wraps the checked exception, so the
     * call can sit inside the waitFor lambda.
     */
    private static Object field0(String name) {
        try {
            return ((List<?>) field(name)).get(0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
