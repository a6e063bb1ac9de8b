/*
 * Drives the item info screen end to end. Each test serves courses from a local TestServer, stores
 * them through the link flow, opens the library, taps a tile's info button and builds the
 * requested activity by hand. Tests then check favorites, deletion, thumbnail refresh, offline
 * download with its progress dialog, cancelling and refusals, reading the UI, the rows through
 * column, and the download folders. Held server requests keep background tasks in flight so the
 * test can act mid-task, and waitFor polls rather than assuming work is done. The library
 * controller lives in a field so back can restart it after the info screen closes.
 */
package ispring.playerapp.activity;

import static ispring.playerapp.activity.InfoScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppTestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.dialogs.ProgressDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Set;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import testutil.TestServer;

/** The phone's item info screen, opened from a library tile's info button. */
@RunWith(RobolectricTestRunner.class)
public class ContentInfoActivityTest {

    /**
     * Created anew for each test and stopped in tearDown; hold and release on a path pause that
     * request so a task stays in progress.
     */
    private TestServer server;
    /**
     * Set by library(); openInfo stops it and back restarts it, so library() must run before
     * either of them.
     */
    private ActivityController<MainActivity_> library;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Robolectric starts with external storage removed, and the offline download folders need
        // it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        emptyLibrary();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the library, waits for exactly that many tiles, and keeps the controller for openInfo
     * and back.
     */
    private MainActivity_ library(int tiles) throws Exception {
        library = openLibrary(tiles);
        return library.get();
    }

    /** Taps the tile's info button and starts the screen it asks for, as the system would. */
    private ActivityController<ContentInfoActivity_> openInfo(MainActivity_ main, String title) throws Exception {
        tile(main, title).findViewById(R.id.btn_info).performClick();
        // The tap only records the start intent; the test checks its target and then builds the
        // activity itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentInfoActivity_.class.getName(), intent.getComponent().getClassName());
        // Stops the library as a covering screen would, which back later undoes with restart and
        // resume.
        library.pause().stop();
        ActivityController<ContentInfoActivity_> info = Robolectric.buildActivity(ContentInfoActivity_.class, intent).setup();
        // The title is filled in asynchronously, so the screen counts as ready once it is not
        // empty.
        waitFor("info screen", () -> text(info.get(), R.id.title).length() > 0);
        return info;
    }

    /** Back from the info screen to the library, which refreshes on resume. */
    private void back(ActivityController<ContentInfoActivity_> info) throws Exception {
        info.get().onBackPressed();
        // The info screen's life cycle is ended before the library restarts, and the library's
        // restart and resume trigger its refresh.
        info.pause().stop().destroy();
        library.restart().resume();
        // the list that onStop emptied is back (or found empty) before the test goes on
        MainActivity_ main = library.get();
        // Both outcomes are accepted because the selected category may legitimately end up with no
        // items.
        waitFor("library refreshed", () -> grid(main).getAdapter().getCount() > 0
                || main.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
    }

    private void showCategory(MainActivity_ main, int position) {
        // Positions follow the drawer order All, Offline, Favorites, so the tests use 1 for
        // Offline and 2 for Favorites.
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, position);
    }

    private static CompoundButton offlineBox(ActivityController<ContentInfoActivity_> info) {
        return (CompoundButton) info.get().findViewById(R.id.offline_checkbox);
    }

    private static CharSequence text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static ProgressDialog showingProgress() {
        // Null unless the latest dialog is a ProgressDialog that is still showing, so callers can
        // wait for it to appear or disappear.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing() ? (ProgressDialog) dialog : null;
    }

    private static int percent() {
        // A label such as "37%" yields 37; a progress dialog must be showing, otherwise
        // showingProgress returns null and this throws.
        String text = ((TextView) showingProgress().findViewById(R.id.progress_percent)).getText().toString();
        return Integer.parseInt(text.replace("%", ""));
    }

    private static File downloadDir(ContentItem item) {
        // This is the folder the offline download writes to; tests check that it is gone after
        // offline is turned off or cancelled.
        return PlayerApp.getAppContext().getContentManager().getContentItemExternalDir(item);
    }

    @Test
    public void showsItemSavesFavoriteListedUnderFavoritesAndDeletesAfterConfirmation() throws Exception {
        // A second item lets the Favorites filter be seen to exclude Beta.
        ContentItem stored = store(server, "/a/", "Alpha", false);
        store(server, "/b/", "Beta", false);
        MainActivity_ main = library(2);

        ActivityController<ContentInfoActivity_> info = openInfo(main, "Alpha");
        // a rotation keeps the one restored fragment
        info.recreate();
        assertEquals(1, info.get().getSupportFragmentManager().getFragments().size());
        assertEquals("Alpha", text(info.get(), R.id.title).toString());
        // The screen must print the creation date in the "MMM d yyyy, HH:mm" pattern in the
        // default locale and zone.
        assertEquals(new SimpleDateFormat("MMM d yyyy, HH:mm").format(stored.getCreationDate()),
                text(info.get(), R.id.creation_date).toString());
        // Items served without offline support hide the whole offline row.
        assertEquals(View.GONE, info.get().findViewById(R.id.offline_checkbox_row).getVisibility());
        // Width 40 is the thumbnail store() served, so the stored image has been loaded.
        waitForBitmap("info thumbnail", (ImageView) info.get().findViewById(R.id.thumbnail), 40);

        CompoundButton favorite = (CompoundButton) info.get().findViewById(R.id.favorite_button);
        assertEquals("Add to favorites", favorite.getText().toString());
        favorite.performClick();
        assertEquals("Remove from favorites", favorite.getText().toString());
        // The flag is written off the main thread, so the row is polled until it reads 1.
        waitFor("favourite saved", () -> column(stored.getId(), "favorite") == 1);
        back(info);
        showCategory(main, 2);
        // Only Alpha was marked as a favorite, so Favorites must list it alone.
        waitFor("listed under Favorites", () -> titles(main).equals(Arrays.asList("Alpha")));

        info = openInfo(main, "Alpha");
        assertTrue(((CompoundButton) info.get().findViewById(R.id.favorite_button)).isChecked());

        info.get().findViewById(R.id.delete_button).performClick();
        // The confirmation is the latest dialog, and its positive button starts the delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete \"Alpha\"?", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ContentInfoActivity_ screen = info.get();
        // The screen finishes itself once the delete has gone through.
        waitFor("screen closed", screen::isFinishing);
        // One row (Beta) remains; Alpha's favorite column reads -1 because column returns that for
        // a missing row, and Alpha's internal folder is gone.
        assertEquals(1, dao().countOf());
        assertEquals(-1, column(stored.getId(), "favorite"));
        assertFalse(PlayerApp.getAppContext().getContentManager().getContentItemInternalDir(stored).exists());

        back(info);
        // Favorites is now empty, so the empty-list view shows instead of tiles.
        waitFor("Favorites empty", () -> main.findViewById(R.id.empty_list).isShown() && titles(main).isEmpty());
    }

    @Test
    public void thumbnailTapOpensContentAndTileAndInfoShowTheNewThumbnail() throws Exception {
        ContentItem stored = store(server, "/b/", "Beta", false);
        MainActivity_ main = library(1);
        // Waits for the 40-pixel image before the server's copy is replaced.
        waitForBitmap("tile", (ImageView) tile(main, "Beta").findViewById(R.id.thumbnail), 40);

        ActivityController<ContentInfoActivity_> info = openInfo(main, "Beta");
        ImageView thumbnail = (ImageView) info.get().findViewById(R.id.thumbnail);
        waitForBitmap("info", thumbnail, 40);

        // An 80-pixel replacement means that a width of 80 later proves a fresh download rather
        // than the stored file.
        server.put("/b/thumb.png", png(80, 60));
        // The tap both opens the viewer for this item and, as the later waits show, fetches the
        // thumbnail again.
        thumbnail.performClick();
        Intent content = shadowOf(info.get()).getNextStartedActivity();
        assertEquals(ViewContentActivity_.class.getName(), content.getComponent().getClassName());
        assertEquals(stored.getId(), ((ContentItem) content.getParcelableExtra(ViewContentActivity.EXTRA_CONTENT)).getId());
        waitForBitmap("info after new download", thumbnail, 80);

        back(info);
        waitFor("library back", () -> titles(main).equals(Arrays.asList("Beta")));
        // The library tile must also pick up the newly downloaded 80-pixel image after the return.
        waitForBitmap("tile after new download", (ImageView) tile(main, "Beta").findViewById(R.id.thumbnail), 80);
    }

    @Test
    public void thumbnailOrDeleteFinishingAfterTheScreenClosedIsStillSaved() throws Exception {
        store(server, "/b/", "Beta", false);
        ContentItem gamma = store(server, "/c/", "Gamma", false);
        // The held path keeps the thumbnail download that the tap starts unanswered until release.
        server.hold("/b/thumb.png");
        ActivityController<ContentInfoActivity_> info = openInfo(library(2), "Beta");
        // The request count before the tap; after release exactly one more request must have been
        // answered.
        int requests = server.requests.size();
        info.get().findViewById(R.id.thumbnail).performClick();
        // Waits until the held request reaches the server, so the screen closes while the download
        // is under way.
        waitFor("thumbnail requested", () -> server.heldRequest.getCount() == 0);
        // Leaves the screen while the request is still held, so the download's result arrives
        // after the screen is gone.
        back(info);
        server.release();
        waitFor("thumbnail request answered", () -> server.requests.size() == requests + 1);
        idleFor(300);

        // the delete waits for the item's thumbnail task, which the hold keeps running
        server.hold("/c/thumb.png");
        // Reuses the library that back restarted instead of building a new one.
        info = openInfo(library.get(), "Gamma");
        info.get().findViewById(R.id.thumbnail).performClick();
        info.get().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(info);
        server.release();
        // state reads -1 only once Gamma's row no longer exists, so the delete finished after the
        // screen had closed.
        waitFor("deleted", () -> column(gamma.getId(), "state") == -1);
    }

    @Test
    public void offlineDownloadShowsProgressAgainOnReturnThenListsUnderOfflineAndOpensFromFolder() throws Exception {
        ContentItem stored = store(server, "/o/", "Omega", true);
        store(server, "/p/", "Pi", true);
        MainActivity_ main = library(2);
        ActivityController<ContentInfoActivity_> info = openInfo(main, "Omega");
        // Offline-capable items show the offline row, unticked until the item is downloaded.
        assertEquals(View.VISIBLE, info.get().findViewById(R.id.offline_checkbox_row).getVisibility());
        CompoundButton offline = offlineBox(info);
        assertFalse(offline.isChecked());

        // With the thumbnail held, the download stops partway, so the percent stays between 0 and
        // 100.
        server.hold("/o/thumb.png");
        offline.performClick();
        waitFor("progress in percent", () -> showingProgress() != null && percent() > 0 && percent() < 100);

        info.pause().stop();
        // Stopping the screen takes the progress dialog down, and resuming must bring it back
        // while the download goes on.
        assertSame(null, showingProgress());
        info.restart().resume();
        waitFor("progress shown again", () -> showingProgress() != null);

        server.release();
        // Finished means the dialog is gone and the row's offline flag is 1.
        waitFor("download finished", () -> showingProgress() == null && column(stored.getId(), "offline") == 1);
        assertTrue(offline.isChecked());

        info.get().findViewById(R.id.thumbnail).performClick();
        Intent content = shadowOf(info.get()).getNextStartedActivity();
        ViewContentActivity_ viewer = Robolectric.buildActivity(ViewContentActivity_.class, content).setup().get();
        // With the item downloaded, the viewer loads index.html from the external download folder
        // with the #insideApp fragment.
        assertEquals("file://" + downloadDir(stored).getAbsolutePath() + "/index.html#insideApp",
                shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());

        back(info);
        showCategory(main, 1);
        // Only Omega was downloaded, so the Offline category lists it alone.
        waitFor("listed under Offline", () -> titles(main).equals(Arrays.asList("Omega")));

        info = openInfo(main, "Omega");
        offline = offlineBox(info);
        assertTrue(offline.isChecked());
        // Unticking clears the offline flag and removes the downloaded folder.
        offline.performClick();
        waitFor("offline files deleted", () -> column(stored.getId(), "offline") == 0 && !downloadDir(stored).exists());
        back(info);
        waitFor("Offline empty", () -> main.findViewById(R.id.empty_list).isShown() && titles(main).isEmpty());
    }

    @Test
    public void cancelStopsDownloadDeletesFilesAndRefusesEnableWhileCancelIsPending() throws Exception {
        ContentItem stored = store(server, "/c/", "Gamma", true);
        ActivityController<ContentInfoActivity_> info = openInfo(library(1), "Gamma");
        CompoundButton offline = offlineBox(info);

        // The held request keeps the download running, so the cancel can be observed while it is
        // still pending.
        server.hold("/c/thumb.png");
        offline.performClick();
        waitFor("download under way", () -> showingProgress() != null && percent() > 0);
        ProgressDialog progress = showingProgress();
        // The dialog's negative button cancels the download.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the task hangs on its held request, so the cancel stays pending until release
        Field field = PlayerApp.getAppContext().getContentDownloadManager().getClass().getSuperclass()
                .getDeclaredField("m_cancellingTasks");
        // The set of item ids being cancelled is private to the manager's superclass and is read
        // by reflection, so renaming that field breaks this test.
        field.setAccessible(true);
        Set<?> cancelling = (Set<?>) field.get(PlayerApp.getAppContext().getContentDownloadManager());
        // While the cancel is pending, the id is in the set and the box is unticked.
        waitFor("cancel pending", () -> cancelling.contains(stored.getId()) && !offline.isChecked());
        // Ticking again during a pending cancel is refused: the box springs back and no progress
        // dialog shows.
        offline.performClick();
        waitFor("second enable refused", () -> !offline.isChecked());
        assertFalse(progress.isShowing());

        server.release();
        // After release the cancel completes: the set empties, state returns to 0 and the download
        // folder is removed.
        waitFor("download stopped and files deleted", () -> cancelling.isEmpty()
                && column(stored.getId(), "state") == 0 && !downloadDir(stored).exists());
        assertEquals(0, column(stored.getId(), "offline"));
    }

    @Test
    public void enableRefusedWithoutNetworkOrWritableStorage() throws Exception {
        ContentItem stored = store(server, "/r/", "Rho", true);
        ActivityController<ContentInfoActivity_> info = openInfo(library(1), "Rho");
        CompoundButton offline = offlineBox(info);
        // Neither refused attempt may send a request; this count is checked at the end.
        int requests = server.requests.size();

        ConnectivityManager cm = (ConnectivityManager) info.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Without an active network, ticking shows a "No network" alert and the box is unticked
        // again.
        shadowOf(cm).setActiveNetworkInfo(null);
        offline.performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("No network", ((TextView) alert.findViewById(R.id.title)).getText().toString());
        waitFor("box unticked", () -> !offline.isChecked());
        // The network is restored so that the next attempt fails only on storage.
        shadowOf(cm).setActiveNetworkInfo(network);

        // Read-only storage is refused with a toast instead of an alert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        offline.performClick();
        waitFor("toast and box unticked", () -> !offline.isChecked()
                && "External storage is not writable".equals(ShadowToast.getTextOfLatestToast()));

        // state 0 and an unchanged request count show that neither attempt started a download.
        assertEquals(0, column(stored.getId(), "state"));
        assertEquals(requests, server.requests.size());
    }
}
