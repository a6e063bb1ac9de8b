/*
 * Robolectric tests of the item info drawer on a large screen. Before each test a TestServer is
 * started and the library is emptied; items are then stored against that server, MainActivity_ is
 * opened, and a tile's info button is tapped. info looks up the fragment in the content_info slot,
 * and openInfo polls until it is the info fragment with its right-hand drawer open and the grid
 * still shown. The test then checks the drawer's contents and its favourite and delete buttons,
 * and that choosing another category or deleting the item closes it.
 */
package ispring.playerapp.activity.main;

import static ispring.playerapp.activity.InfoScreens.*;
import static org.junit.Assert.*;
import static testutil.AppTestSupport.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.rallator.bsplay.R;

import ispring.playerapp.activity.MainActivity_;
import ispring.playerapp.data.ContentItem;

import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testutil.TestServer;

/** The large screen's item info, a right-hand drawer beside the library grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ContentItemInfoFragmentTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // An empty library means the titles and rows seen later come only from items stored in the
        // test.
        emptyLibrary();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Fragment info(MainActivity_ main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_info);
    }

    /** Taps the tile's info button and waits for the drawer to be open beside the grid. */
    private static View openInfo(MainActivity_ main, String title) throws Exception {
        tile(main, title).findViewById(R.id.btn_info).performClick();
        // The click's effects arrive asynchronously, so both the fragment type and the open drawer
        // are polled for.
        waitFor("drawer open", () -> info(main) instanceof ContentItemInfoFragment_ && ((DrawerLayout) info(main).getView()
                .findViewById(R.id.content_item_info_drawer_layout)).isDrawerOpen(Gravity.RIGHT));
        // The drawer opens beside the grid, not in place of it.
        assertTrue(main.findViewById(R.id.contentGrid).isShown());
        return info(main).getView();
    }

    @Test
    public void drawerShowsItemFavoriteListsUnderFavoritesTabAndDeleteClosesDrawer() throws Exception {
        // The last argument decides whether the offline row shows: visible for Alpha, gone for
        // Beta, as the checks below confirm.
        ContentItem stored = store(server, "/a/", "Alpha", true);
        store(server, "/b/", "Beta", false);
        MainActivity_ main = openLibrary(2).get();

        View panel = openInfo(main, "Beta");
        assertEquals(View.GONE, panel.findViewById(R.id.offline_checkbox_row).getVisibility());
        // the open drawer is bound to the other item
        panel = openInfo(main, "Alpha");
        assertEquals("Alpha", ((TextView) panel.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.offline_checkbox_row).getVisibility());
        idleFor(200); // the rebind's queued openDrawer runs before a tab closes the drawer
        panel.findViewById(R.id.favorite_button).performClick();
        // column reads the stored value, and the favourite flag becomes 1.
        waitFor("favourite saved", () -> column(stored.getId(), "favorite") == 1);

        // another category closes the drawer
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
        waitFor("drawer closed, Favorites listed", () -> info(main) == null && titles(main).equals(Arrays.asList("Alpha")));

        panel = openInfo(main, "Alpha");
        panel.findViewById(R.id.delete_button).performClick();
        // Delete asks for confirmation first; the positive button confirms it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("drawer closed, Favorites empty", () -> info(main) == null && titles(main).isEmpty()
                && main.findViewById(R.id.empty_list).isShown());
        // After the delete, column reports -1 for the item's id.
        assertEquals(-1, column(stored.getId(), "favorite"));
    }
}
