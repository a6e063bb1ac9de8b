package ispring.playerapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.activity.main.ContentItemInfoFragment;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import testutil.TestServer;

/** The library screen as the launcher starts it, with items stored through the app's DAO. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final IContentManager m_contentManager = PlayerApp.getAppContext().getContentManager();
    private final Map<String, Integer> m_thumbWidths = new HashMap<String, Integer>();
    private final TestServer m_server;
    private ContentItemDao m_dao;
    private Activity m_screen;

    public MainActivityTest() throws Exception {
        m_server = new TestServer();
    }

    @Before
    public void emptyLibrary() throws Exception {
        // ORMLite's helper is static and outlives a test's application: drop rows left by others
        m_dao = PlayerApp.getAppContext().getDbHelper().getContentItemDao();
        m_dao.deleteBuilder().delete();
        m_dao.clearObjectCache();
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void emptyLibraryOpensWelcomeScreen() throws Exception {
        final MainActivity_ main = startFromLauncher();
        waitFor("welcome screen", () -> main.isFinishing());
        Intent welcome = shadowOf(m_app).getNextStartedActivity();
        assertEquals(WelcomeActivity_.class.getName(), welcome.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(WelcomeActivity_.class, welcome).setup().get();
        assertTrue(findText(screen.getWindow().getDecorView(), m_app.getString(R.string.welcome_text)).isShown());
    }

    @Test
    public void tilesDrawerCategoriesSearchAndTap() throws Exception {
        ContentItem tapped = store("Plain", false, false, 41);
        store("50% off", true, false, 42);
        store("it's a_b", false, true, 43);
        store("Both", true, true, 44);
        m_server.put("/tap/thumb.png", png(90));
        tapped.setBaseUrl(m_server.url("/tap/"));
        m_dao.update(tapped);

        MainActivity_ activity = startFromLauncher();
        GridView grid = (GridView) activity.findViewById(R.id.contentGrid);
        waitForTiles(grid, "Plain", "50% off", "it's a_b", "Both");
        assertEquals("All", activity.getSupportActionBar().getTitle());

        // the drawer toggle opens the category list
        navigationButton(activity).performClick();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        waitFor("drawer", () -> drawerLayout.isDrawerOpen(drawer));
        assertEquals(Arrays.asList("All", "Offline", "Favorites"), texts(drawer));

        shadowOf(drawer).performItemClick(1);
        waitForTiles(grid, "50% off", "Both");
        assertEquals("Offline", activity.getSupportActionBar().getTitle());
        waitFor("drawer closed", () -> !drawerLayout.isDrawerVisible(drawer));
        shadowOf(drawer).performItemClick(2);
        waitForTiles(grid, "it's a_b", "Both");
        assertEquals("Favorites", activity.getSupportActionBar().getTitle());

        // search as you type, within the category; an empty result shows "nothing found"
        activity.findViewById(R.id.action_search).performClick();
        TextView query = (TextView) find(activity.getWindow().getDecorView(), SearchView.class)
                .findViewById(android.support.v7.appcompat.R.id.search_src_text);
        query.setText("_");
        waitForTiles(grid, "it's a_b");
        query.setText("off");
        waitForTiles(grid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
        shadowOf(drawer).performItemClick(0);
        waitForTiles(grid, "50% off");
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list).getVisibility());
        query.setText("");
        waitForTiles(grid, "Plain", "50% off", "it's a_b", "Both");

        // a tap opens the content and fetches the item's thumbnail anew into the tile
        shadowOf(grid).performItemClick(0);
        Intent opened = shadowOf(m_app).getNextStartedActivity();
        assertEquals(ViewContentActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals(tapped, opened.getParcelableExtra(ViewContentActivity.EXTRA_CONTENT));
        m_thumbWidths.put("Plain", 90);
        waitForTiles(grid, "Plain", "50% off", "it's a_b", "Both");
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large")
    public void largeLayoutTabsAndInfoDrawer() throws Exception {
        store("Plain", false, false, 41);
        ContentItem offline = store("Offline item", true, false, 42);

        MainActivity_ activity = startFromLauncher();
        GridView grid = (GridView) activity.findViewById(R.id.contentGrid);
        waitForTiles(grid, "Plain", "Offline item");
        assertNull(activity.findViewById(R.id.main_drawer_layout));
        assertEquals("Content Player", activity.getSupportActionBar().getTitle());

        View decor = activity.getWindow().getDecorView();
        ((View) findText(decor, "Offline").getParent()).performClick();
        waitForTiles(grid, "Offline item");
        ((View) findText(decor, "Favorites").getParent()).performClick();
        waitForTiles(grid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
        ((View) findText(decor, "All").getParent()).performClick();
        waitForTiles(grid, "Plain", "Offline item");

        grid.getChildAt(1).findViewById(R.id.btn_info).performClick();
        final int[] panel = new int[2];
        waitFor("info drawer beside the list", () -> {
            ContentItemInfoFragment info = (ContentItemInfoFragment)
                    activity.getSupportFragmentManager().findFragmentById(R.id.content_info);
            if (info == null || info.getView() == null || !info.getView().findViewById(R.id.title).isShown()) {
                return false;
            }
            info.getView().findViewById(R.id.title).getLocationOnScreen(panel);
            return panel[0] > decor.getWidth() / 2 && offline.getTitle().equals(
                    ((TextView) info.getView().findViewById(R.id.title)).getText().toString());
        });
        assertTrue(grid.isShown());
    }

    @Test
    public void editModeSelectionAndDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentItem a = store("A", false, false, 41);
        ContentItem b = store("B", true, false, 42);
        store("C", false, false, 43);
        File downloaded = new File(m_contentManager.getContentItemExternalDir(b), "index.html");
        FileUtils.writeStringToFile(downloaded, "x", "UTF-8");

        MainActivity_ activity = startFromLauncher();
        GridView grid = (GridView) activity.findViewById(R.id.contentGrid);
        waitForTiles(grid, "A", "B", "C");

        grid.getChildAt(0).performLongClick();
        waitForTitle(activity, "1 selected");
        assertChecked(grid, true, false, false);
        shadowOf(grid).performItemClick(1);
        shadowOf(grid).performItemClick(2);
        waitForTitle(activity, "3 selected");
        shadowOf(grid).performItemClick(2);
        waitForTitle(activity, "2 selected");
        assertChecked(grid, true, true, false);

        Spinner selectActions = find(activity.getWindow().getDecorView(), Spinner.class);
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
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTiles(grid, "C");
        waitForTitle(activity, "0 selected");
        assertEquals(1, m_dao.countOf());
        for (ContentItem deleted : Arrays.asList(a, b)) {
            assertFalse(m_contentManager.getContentItemInternalDir(deleted).exists());
            assertFalse(m_contentManager.getContentItemExternalDir(deleted).exists());
        }

        // back and Up leave edit mode (entered by long press or the Edit item) with nothing selected
        grid.getChildAt(0).performLongClick();
        waitForTitle(activity, "1 selected");
        activity.onBackPressed();
        assertViewMode(activity, grid);
        activity.findViewById(R.id.action_edit).performClick();
        waitForTitle(activity, "0 selected");
        shadowOf(grid).performItemClick(0);
        waitForTitle(activity, "1 selected");
        navigationButton(activity).performClick();
        assertViewMode(activity, grid);
    }

    // helpers

    private ContentItem store(String title, boolean offline, boolean favorite, int thumbWidth) throws Exception {
        ContentItem item = new ContentItem();
        item.setGuid("guid-" + title);
        item.setBaseUrl("http://127.0.0.1:1/" + thumbWidth + "/");
        item.setIndexSrc("index.html");
        item.setThumbnailSrc("thumb.png");
        item.setTitle(title);
        item.setCreationDate(new Date());
        item.setOffline(offline);
        item.setFavorite(favorite);
        m_dao.create(item);
        FileUtils.writeByteArrayToFile(m_contentManager.getContentItemThumbnailFile(item), png(thumbWidth));
        m_thumbWidths.put(title, thumbWidth);
        return item;
    }

    private static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private MainActivity_ startFromLauncher() throws Exception {
        Intent intent = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
        String name = m_app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(m_app, name);
        m_screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        return (MainActivity_) m_screen;
    }

    /** Waits until the grid shows exactly these titles, each tile with its own thumbnail. */
    private void waitForTiles(final GridView grid, String... titles) throws Exception {
        final HashSet<String> expected = new HashSet<String>(Arrays.asList(titles));
        waitFor("tiles " + expected, () -> {
            HashSet<String> shown = new HashSet<String>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                String title = ((TextView) tile.findViewById(R.id.title)).getText().toString();
                ImageView thumbnail = (ImageView) tile.findViewById(R.id.thumbnail);
                if (!(thumbnail.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) thumbnail.getDrawable())
                        .getBitmap().getWidth() != m_thumbWidths.get(title)) {
                    return false;
                }
                shown.add(title);
            }
            return grid.getChildCount() == titles.length && shown.equals(expected);
        });
    }

    private void waitForTitle(final Activity activity, final String title) throws Exception {
        waitFor(title, () -> {
            Spinner bar = find(activity.getWindow().getDecorView(), Spinner.class);
            return bar != null && bar.getSelectedView() != null
                    && title.equals(((TextView) bar.getSelectedView()).getText().toString());
        });
    }

    private static void assertChecked(GridView grid, boolean... checked) {
        for (int i = 0; i < checked.length; i++) {
            View root = grid.getChildAt(i).findViewById(R.id.tile_root);
            assertEquals("tile " + i, checked[i], ((Checkable) root).isChecked());
            assertEquals("tile " + i + " looks checked", checked[i],
                    Arrays.stream(root.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
        }
    }

    private void assertViewMode(Activity activity, GridView grid) throws Exception {
        waitFor("view mode", () -> activity.findViewById(R.id.action_edit) != null
                && find(activity.getWindow().getDecorView(), Spinner.class) == null);
        assertChecked(grid, new boolean[grid.getChildCount()]);
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.btn_info).getVisibility());
        }
    }

    private static View navigationButton(Activity activity) {
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // lets frames (layout) and posted work run, and background threads progress
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (m_screen != null) {
                // legacy graphics draws no frames: drawing the window runs scroll animations (drawers)
                m_screen.getWindow().getDecorView().draw(new Canvas());
            }
            Thread.sleep(10);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
