/*
 * Exercises the Search activity reached from the home tab's button, against files seeded into the
 * backend. Static helpers, which other test classes also call, open Search from the intent main
 * starts, submit a query in a chosen mode, wait for the adapter to hold an exact row count and
 * bind a row by scrolling to it. Paging is driven by binding the last row of a page: a full page
 * of 30 asks for the next, a short page or an error answer sets noMoreItems, and nothing is asked
 * while disconnected. Row menus are driven through the shadow popup's listener, and their results
 * are read from the clipboard and from started intents.
 */
package ru.zenvaro.megashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaro.megashare.AndroidHost.waitFor;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.zenvaro.megashare.adapters.FoundedFilesAdapterRecycler;
import ru.zenvaro.megashare.backend.BackendSeed;
import ru.zenvaro.megashare.controllers.activities.Search;
import ru.zenvaro.megashare.models.input.FoundedFile;

/** The Search screen, its modes, paging and the row menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends HostedApp {

    /**
     * Every test starts with main launched, so mainController and activity are set before any
     * helper uses them.
     */
    @Before
    public void startApp() {
        launchMain();
    }

    /** The search button of the home tab. */
    private Search openSearch() {
        return openSearch(activity);
    }

    /**
     * Robolectric only records the started intent, so the Search activity is built from it by
     * hand.
     */
    static Search openSearch(main activity) {
        activity.findViewById(R.id.findFiles_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Search.class, intent).setup().get();
    }

    /**
     * Waits until an adapter exists and holds exactly count rows, then fails the test if that
     * never happens; count 0 still needs a non-null adapter.
     */
    static FoundedFilesAdapterRecycler results(Search search, int count) {
        RecyclerView list = search.findViewById(R.id.listView);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count, 10000));
        return (FoundedFilesAdapterRecycler) list.getAdapter();
    }

    /**
     * Each answer installs a new adapter, so waiting for an instance other than before tells that
     * the answer arrived; the wait is not asserted, so a submit that changes nothing just returns
     * after 10 s and the following results call fails instead.
     */
    static void submit(Search search, int checkBox, String query) {
        RecyclerView.Adapter before = ((RecyclerView) search.findViewById(R.id.listView)).getAdapter();
        // Clicking a mode checkbox selects it; the later assertions show that checking byDesc
        // unchecks byName.
        search.findViewById(checkBox).performClick();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(query, true);
        waitFor(() -> ((RecyclerView) search.findViewById(R.id.listView)).getAdapter() != before, 10000);
    }

    static View row(Search search, int position) {
        RecyclerView list = search.findViewById(R.id.listView);
        // The holder exists only once the row is laid out, so the scroll is followed by a short
        // run; binding it is what triggers the paging checks.
        list.scrollToPosition(position);
        AndroidHost.run(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A user of this login searches by name for "login-", which that many shared files match. */
    private Search searchAmongSharedFiles(String login, int files) {
        AccountsTest.registerAndConnect(mainController, login);
        // Two-digit numbering keeps names in order, e.g. pavel-00.bin to pavel-44.bin, which is
        // what lets the paging tests expect the file at index i to end in i.
        for (int i = 0; i < files; i++) BackendSeed.sharedFile(String.format("%s-%02d.bin", login, i), 4096);
        Search search = openSearch();
        submit(search, R.id.byName_check, login + "-");
        return search;
    }

    @Test
    public void loggedOutTheExampleListIsShownAndASubmitSaysNotLogged() {
        // Seeded before Search opens so the list shown while logged out already includes it.
        BackendSeed.sharedFile("example.iso", 1048576);
        Search search = openSearch();
        RecyclerView list = search.findViewById(R.id.listView);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
        assertTrue(((FoundedFilesAdapterRecycler) list.getAdapter()).values.stream().anyMatch(f -> f.getFilename().equals("example.iso")));

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("example", true);
        AndroidHost.run(50);
        assertEquals("not logged", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedInFilesAreFoundByNameDescriptionMegalinkAndMd5() {
        AccountsTest.registerAndConnect(mainController, "olga");
        // The song is shared from this user's own device with 2 likes and 1 dislike; the film is
        // seeded with sharedFile.
        BackendSeed.votes(BackendSeed.sharedFileOf(Integer.parseInt(ThisApp.getGlobals().dbDevice_id), "olga-song.mp3", 3145728), 2, 1);
        BackendSeed.sharedFile("olga-film.mkv", 1048576);
        Search search = openSearch();
        RecyclerView list = search.findViewById(R.id.listView);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2, 10000));

        submit(search, R.id.byName_check, "olga-");
        FoundedFilesAdapterRecycler found = results(search, 2);
        FoundedFile song = found.values.get(0);
        View row = row(search, 0);
        assertEquals("olga-song.mp3", ((TextView) row.findViewById(R.id.fileName_txt)).getText().toString());
        // 3145728 bytes is 3 × 1024², shown with one decimal as "3.0 Mb"; in gigabytes it rounds
        // to "0.0 Gb".
        assertEquals("3.0 Mb [0.0 Gb]", ((TextView) row.findViewById(R.id.fileSize_txt)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.likesCount_txt)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.dislikesCount_txt)).getText().toString());
        // Both status strips of the first row carry the same color, while the second row's dtc
        // strip carries another.
        assertEquals(0xFF00BFA5, ((ColorDrawable) row.findViewById(R.id.dtcStatus_ll).getBackground()).getColor());
        assertEquals(0xFF00BFA5, ((ColorDrawable) row.findViewById(R.id.ftcStatus_ll).getBackground()).getColor());
        assertEquals(0xFFD50000, ((ColorDrawable) row(search, 1).findViewById(R.id.dtcStatus_ll).getBackground()).getColor());

        // Neither seeded file matches "olga" in the description mode, so the query yields an empty
        // list.
        submit(search, R.id.byDesc_check, "olga");
        results(search, 0);
        assertTrue(((CheckBox) search.findViewById(R.id.byDesc_check)).isChecked());
        assertTrue(!((CheckBox) search.findViewById(R.id.byName_check)).isChecked());
        // The song's megalink and MD5, read from the first name search, must each find that one
        // file again.
        submit(search, R.id.byMegalink_check, song.getMegalink());
        assertEquals("olga-song.mp3", results(search, 1).values.get(0).getFilename());
        submit(search, R.id.byMd5_check, song.getMd5HashOfFile());
        assertEquals("olga-song.mp3", results(search, 1).values.get(0).getFilename());
    }

    @Test
    public void aFullPageAsksForTheNextWhenItsLastRowShowsAndAShortPageStops() {
        // 45 files at 30 per page give a full first page and a short second one of 15.
        Search search = searchAmongSharedFiles("pavel", 45);
        FoundedFilesAdapterRecycler adapter = results(search, 30);
        assertEquals(false, adapter.noMoreItems);

        // Row 29 is the last row of the full page, so binding it requests the next page.
        row(search, 29);
        assertTrue(waitFor(() -> adapter.getItemCount() == 45, 10000));
        assertEquals("pavel-44.bin", adapter.values.get(44).getFilename());
        assertTrue(adapter.noMoreItems);
        // After the short page noMoreItems is set, so binding the last row asks nothing more; the
        // count stays 45 after the wait.
        row(search, 44);
        AndroidHost.run(500);
        assertEquals(45, adapter.getItemCount());
        // itemsWatched holds 30, the row count at which the single next-page request was sent.
        assertEquals(30, adapter.itemsWatched);
    }

    @Test
    public void aPageIsAskedOnceAndOnlyWhileConnectedAndAnErrorAnswerEndsThePaging() {
        // 75 files give pages of 30, 30 and 15, so a second page is always full and could ask for
        // a third.
        Search search = searchAmongSharedFiles("petr", 75);
        FoundedFilesAdapterRecycler adapter = results(search, 30);

        // This menu item toggles the connection; with DTC closed, binding the last row must send
        // no request, which itemsWatched still at 0 shows.
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        assertTrue(waitFor(() -> !ThisApp.isDTCOpened(), 5000));
        row(search, 29);
        assertEquals(0, adapter.itemsWatched);
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        // Requests need the main channel identified, not merely the DTC open, so the wait checks
        // both.
        assertTrue(waitFor(() -> ThisApp.isDTCOpened() && ThisApp.getConnectionServiceInstance().mainChanel.isIdentified, 10000));

        RecyclerView.ViewHolder last = ((RecyclerView) search.findViewById(R.id.listView)).findViewHolderForAdapterPosition(29);
        RecyclerView.Adapter rows = adapter;
        // The same holder is bound twice on purpose: only one page may follow, so the count stays
        // 60 rather than 90 after the extra run.
        rows.bindViewHolder(last, 29);
        rows.bindViewHolder(last, 29);
        assertTrue(waitFor(() -> adapter.getItemCount() == 60, 10000));
        AndroidHost.run(300);
        assertEquals(60, adapter.getItemCount());
        assertEquals("petr-59.bin", adapter.values.get(59).getFilename());
        assertEquals(30, adapter.itemsWatched);

        String device = ThisApp.getGlobals().dbDevice_id;
        // A device id unknown to the backend makes the page answer an error, which must set
        // noMoreItems and keep the 60 rows; the real id is put back afterwards for the remaining
        // steps.
        ThisApp.getGlobals().dbDevice_id = "99999";
        row(search, 59);
        assertTrue(waitFor(() -> adapter.noMoreItems, 10000));
        ThisApp.getGlobals().dbDevice_id = device;
        assertEquals(60, adapter.getItemCount());
    }

    @Test
    public void theRowMenuCopiesAndSharesTheMd5AndTheMegalink() {
        AccountsTest.registerAndConnect(mainController, "rita");
        BackendSeed.sharedFile("rita-book.pdf", 2048);
        Search search = openSearch();
        submit(search, R.id.byName_check, "rita-");
        FoundedFile book = results(search, 1).values.get(0);

        // The three arrays are paired by index: pass 0 checks the MD5 items, pass 1 the megalink
        // items.
        String[] expected = {book.getMd5HashOfFile(), book.getMegalink()};
        int[] copy = {R.id.copyMD5, R.id.copyMegalink};
        int[] share = {R.id.shareMD5, R.id.shareMegalink};
        ClipboardManager clipboard = (ClipboardManager) search.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 0; i < 2; i++) {
            // The popup is opened again each pass and the latest one is taken, so each pass works
            // on a fresh menu.
            row(search, 0).findViewById(R.id.moreMenu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The listener is called directly with the menu item, as a tap on it would.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(copy[i]));
            AndroidHost.run(50);
            assertEquals(expected[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Copied to the clipboard.", ShadowToast.getTextOfLatestToast());

            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(share[i]));
            // Sharing starts a chooser wrapping another intent, whose text is the fixed prefix
            // followed by the value.
            Intent chooser = shadowOf(search).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Download with MegaSHARE: " + expected[i],
                    ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void withoutAConnectionTheSearchAsksToCheckIt() {
        AccountsTest.registerAndConnect(mainController, "semen");
        // The connection is switched off before Search opens, so its first request finds no
        // connection and shows the toast.
        shadowOf(activity).clickMenuItem(R.id.setStatus_mItem);
        assertTrue(waitFor(() -> !ThisApp.isDTCOpened(), 5000));
        openSearch();
        AndroidHost.run(50);
        assertEquals("No connection to the server. Check the connection.", ShadowToast.getTextOfLatestToast());
    }
}
