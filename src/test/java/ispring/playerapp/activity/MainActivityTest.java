/*
 * Exercises the library screen as the launcher intent resolves it. An empty library hands off to
 * the welcome screen. Stored items appear as grid tiles that can be filtered by drawer categories
 * or by tabs on large screens, narrowed by search, opened by a tap, and selected and deleted in
 * edit mode. Items are saved through storeItem with a thumbnail file whose width is different for
 * each title, and m_thumbWidths maps each title to that width so waitForTiles can tell that every
 * tile shows its own image. Most checks poll with waitFor because loading runs in the background.
 */
package ispring.playerapp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppTestSupport.*;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.*;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;

import java.io.File;
import java.util.*;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import testutil.AppTestSupport;
import testutil.TestServer;

/** The library screen as the launcher starts it, with items stored through the app's DAO. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final IContentManager m_contentManager = PlayerApp.getAppContext().getContentManager();
    /**
     * The expected thumbnail width for each title, filled by store and changed when a test expects
     * a new download.
     */
    private final Map<String, Integer> m_thumbWidths = new HashMap<>();
    private final TestServer m_server;

    public MainActivityTest() throws Exception {
        // JUnit builds a new instance for each test, so every test gets its own server, which
        // stopServer stops.
        m_server = new TestServer();
    }

    @Before
    public void setUp() throws Exception {
        emptyLibrary();
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void emptyLibraryOpensWelcomeScreen() throws Exception {
        MainActivity_ main = startFromLauncher();
        // With no items the library finishes itself and starts the welcome screen.
        waitFor("welcome screen", () -> main.isFinishing());
        Intent welcome = shadowOf(m_app).getNextStartedActivity();
        assertEquals(WelcomeActivity_.class.getName(), welcome.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(WelcomeActivity_.class, welcome).setup().get();
        assertTrue(findText(screen.getWindow().getDecorView(), m_app.getString(R.string.welcome_text)).isShown());
    }

    @Test
    public void tilesDrawerCategoriesSearchAndTap() throws Exception {
        // The widths 41 to 44 differ, so a tile showing another item's image fails the wait.
        ContentItem tapped = store("Plain", false, false, 41);
        store("50% off", true, false, 42);
        store("it's a_b", false, true, 43);
        store("Both", true, true, 44);
        // Plain is pointed at the server's 90-pixel thumbnail, so a fresh download after the tap
        // shows up as a change of width.
        m_server.put("/tap/thumb.png", png(90, 30));
        tapped.setBaseUrl(m_server.url("/tap/"));
        dao().update(tapped);

        MainActivity_ activity = startFromLauncher();
        GridView grid = (GridView) activity.findViewById(R.id.contentGrid);
        waitForTiles(grid, "Plain", "50% off", "it's a_b", "Both");
        // The screen opens on the All category.
        assertEquals("All", activity.getSupportActionBar().getTitle());

        // the drawer toggle opens the category list
        navigationButton(activity).performClick();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        waitFor("drawer", () -> drawerLayout.isDrawerOpen(drawer));
        // The three rows come in this order, and the position clicks below rely on it.
        assertEquals(Arrays.asList("All", "Offline", "Favorites"), texts(drawer));

        // Position 1 is Offline, which holds only the offline items.
        shadowOf(drawer).performItemClick(1);
        waitForTiles(grid, "50% off", "Both");
        assertEquals("Offline", activity.getSupportActionBar().getTitle());
        waitFor("drawer closed", () -> !drawerLayout.isDrawerVisible(drawer));
        // Position 2 is Favorites, which holds only the favorite items.
        shadowOf(drawer).performItemClick(2);
        waitForTiles(grid, "it's a_b", "Both");
        assertEquals("Favorites", activity.getSupportActionBar().getTitle());

        // search as you type, within the category; an empty result shows "nothing found"
        activity.findViewById(R.id.action_search).performClick();
        TextView query = (TextView) find(activity, SearchView.class)
                .findViewById(android.support.v7.appcompat.R.id.search_src_text);
        query.setText("off");
        // No favorite title contains "off", so the grid empties and the empty view shows.
        waitForTiles(grid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
        // Switching to All keeps the query, so only "50% off" matches.
        shadowOf(drawer).performItemClick(0);
        waitForTiles(grid, "50% off");
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list).getVisibility());
        query.setText("");
        // Clearing the query brings back every item in All.
        waitForTiles(grid, "Plain", "50% off", "it's a_b", "Both");

        // a tap opens the content and fetches the item's thumbnail anew into the tile
        shadowOf(grid).performItemClick(0);
        // The tap starts the viewer with the tapped item as a parcelable extra, compared by
        // equality.
        Intent opened = shadowOf(m_app).getNextStartedActivity();
        assertEquals(ViewContentActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals(tapped, opened.getParcelableExtra(ViewContentActivity.EXTRA_CONTENT));
        // Plain's tile must now show the 90-pixel image from the server instead of its 41-pixel
        // file.
        m_thumbWidths.put("Plain", 90);
        waitForTiles(grid, "Plain", "50% off", "it's a_b", "Both");
    }

    /**
     * A large screen replaces the drawer with tabs and shows the app name as the title.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-large")
    public void largeLayoutShowsCategoriesAsTabs() throws Exception {
        store("Plain", false, false, 41);
        store("Offline item", true, false, 42);

        MainActivity_ activity = startFromLauncher();
        GridView grid = (GridView) activity.findViewById(R.id.contentGrid);
        waitForTiles(grid, "Plain", "Offline item");
        assertNull(activity.findViewById(R.id.main_drawer_layout));
        assertEquals("Content Player", activity.getSupportActionBar().getTitle());

        // The Offline tab is tapped through the parent of its label.
        View decor = activity.getWindow().getDecorView();
        ((View) findText(decor, "Offline").getParent()).performClick();
        waitForTiles(grid, "Offline item");
    }

    @Test
    public void editModeSelectionAndDelete() throws Exception {
        // Mounted storage is needed for B's external download folder to be written and then
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentItem a = store("A", false, false, 41);
        ContentItem b = store("B", true, false, 42);
        store("C", false, false, 43);
        // A file in B's external folder lets the test check that deleting an item also removes its
        // downloaded content.
        File downloaded = new File(m_contentManager.getContentItemExternalDir(b), "index.html");
        FileUtils.writeStringToFile(downloaded, "x", "UTF-8");

        MainActivity_ activity = startFromLauncher();
        GridView grid = (GridView) activity.findViewById(R.id.contentGrid);
        waitForTiles(grid, "A", "B", "C");

        // A long press enters edit mode with that tile selected, and the spinner title shows the
        // count.
        grid.getChildAt(0).performLongClick();
        waitForTitle(activity, "1 selected");
        assertChecked(grid, true, false, false);
        // In edit mode a tap toggles a tile: selecting 1 and 2 gives 3, and tapping 2 again drops
        // back to 2.
        shadowOf(grid).performItemClick(1);
        shadowOf(grid).performItemClick(2);
        waitForTitle(activity, "3 selected");
        shadowOf(grid).performItemClick(2);
        waitForTitle(activity, "2 selected");
        assertChecked(grid, true, true, false);

        Spinner selectActions = find(activity, Spinner.class);
        // Going by the counts, spinner position 2 clears the selection and position 1 selects
        // every tile.
        selectActions.setSelection(2);
        waitForTitle(activity, "0 selected");
        assertChecked(grid, false, false, false);
        selectActions.setSelection(1);
        waitForTitle(activity, "3 selected");
        assertChecked(grid, true, true, true);
        shadowOf(grid).performItemClick(2);
        waitForTitle(activity, "2 selected");

        activity.findViewById(R.id.action_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertNotNull(findText(confirm.getWindow().getDecorView(),
                m_app.getString(R.string.confirm_delete_multiple_content_desc)));
        // Confirming removes A and B, leaves C, and resets the count to 0.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTiles(grid, "C");
        waitForTitle(activity, "0 selected");
        assertEquals(1, dao().countOf());
        // Both the internal and the external folder of each deleted item must be gone.
        for (ContentItem deleted : Arrays.asList(a, b)) {
            assertFalse(m_contentManager.getContentItemInternalDir(deleted).exists());
            assertFalse(m_contentManager.getContentItemExternalDir(deleted).exists());
        }

        // back and Up leave edit mode (entered by long press or the Edit item) with nothing selected
        grid.getChildAt(0).performLongClick();
        waitForTitle(activity, "1 selected");
        activity.onBackPressed();
        assertViewMode(activity, grid);
        // The Edit item enters edit mode with nothing selected, unlike a long press.
        activity.findViewById(R.id.action_edit).performClick();
        waitForTitle(activity, "0 selected");
        shadowOf(grid).performItemClick(0);
        waitForTitle(activity, "1 selected");
        navigationButton(activity).performClick();
        assertViewMode(activity, grid);
    }

    // helpers

    private ContentItem store(String title, boolean offline, boolean favorite, int thumbWidth) throws Exception {
        // Each item gets its own base URL with the width in its path; the thumbnail comes from the
        // file written below.
        ContentItem item = storeItem(title, "http://127.0.0.1:1/" + thumbWidth + "/", i -> {
            i.setOffline(offline);
            i.setFavorite(favorite);
        });
        // The thumbnail is written to the path the content manager reads, so tiles can load it
        // from disk.
        FileUtils.writeByteArrayToFile(m_contentManager.getContentItemThumbnailFile(item), png(thumbWidth, 30));
        m_thumbWidths.put(title, thumbWidth);
        return item;
    }

    private MainActivity_ startFromLauncher() throws Exception {
        // The launcher activity is resolved from the manifest rather than named, and the cast
        // fails if it is not MainActivity_.
        Intent intent = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
        String name = m_app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(m_app, name);
        return (MainActivity_) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Waits until the grid shows exactly these titles, each tile with its own thumbnail. */
    private void waitForTiles(GridView grid, String... titles) throws Exception {
        HashSet<String> expected = new HashSet<>(Arrays.asList(titles));
        waitFor("tiles " + expected, () -> {
            HashSet<String> shown = new HashSet<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                String title = ((TextView) tile.findViewById(R.id.title)).getText().toString();
                ImageView thumbnail = (ImageView) tile.findViewById(R.id.thumbnail);
                // A tile counts only once it shows a bitmap of its title's expected width; until
                // then the wait keeps polling.
                if (!(thumbnail.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) thumbnail.getDrawable())
                        .getBitmap().getWidth() != m_thumbWidths.get(title)) {
                    return false;
                }
                shown.add(title);
            }
            // Both the tile count and the set of titles must match, so extra or missing tiles fail
            // the wait, while order is not checked.
            return grid.getChildCount() == titles.length && shown.equals(expected);
        });
    }

    private void waitForTitle(Activity activity, String title) throws Exception {
        waitFor(title, () -> {
            // The edit-mode title is the selected view of a shown Spinner; in view mode no Spinner
            // is found.
            Spinner bar = find(activity, Spinner.class);
            return bar != null && bar.getSelectedView() != null
                    && title.equals(((TextView) bar.getSelectedView()).getText().toString());
        });
    }

    private static void assertChecked(GridView grid, boolean... checked) {
        for (int i = 0; i < checked.length; i++) {
            // Checks the Checkable flag and the state_checked drawable state, so the selection
            // must also show in the tile's drawables.
            View root = grid.getChildAt(i).findViewById(R.id.tile_root);
            assertEquals("tile " + i, checked[i], ((Checkable) root).isChecked());
            assertEquals("tile " + i + " looks checked", checked[i],
                    Arrays.stream(root.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
        }
    }

    private void assertViewMode(Activity activity, GridView grid) throws Exception {
        // View mode means the Edit item is back and no spinner is shown.
        waitFor("view mode", () -> activity.findViewById(R.id.action_edit) != null
                && find(activity, Spinner.class) == null);
        // The all-false array requires every tile to be unchecked.
        assertChecked(grid, new boolean[grid.getChildCount()]);
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.btn_info).getVisibility());
        }
    }

    private static View navigationButton(Activity activity) {
        // An ImageButton inside the toolbar, used as its navigation button for opening the drawer
        // or going Up.
        return AppTestSupport.find(find(activity, Toolbar.class), v -> v instanceof ImageButton);
    }

    /** The first shown view of that type in the screen's window. */
    private static <T extends View> T find(Activity activity, Class<T> type) {
        // Only shown views match, so hidden views of the same type are skipped.
        return type.cast(AppTestSupport.find(activity.getWindow().getDecorView(), v -> type.isInstance(v) && v.isShown()));
    }

    private static TextView findText(View view, String text) {
        return (TextView) AppTestSupport.find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static List<String> texts(ListView list) {
        // Reads the rows that are laid out as children of the list, each of them a TextView.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
