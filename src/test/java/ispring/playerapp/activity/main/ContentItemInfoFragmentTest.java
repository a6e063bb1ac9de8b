package ispring.playerapp.activity.main;

import static ispring.playerapp.activity.InfoScreens.column;
import static ispring.playerapp.activity.InfoScreens.dao;
import static ispring.playerapp.activity.InfoScreens.openLibrary;
import static ispring.playerapp.activity.InfoScreens.png;
import static ispring.playerapp.activity.InfoScreens.store;
import static ispring.playerapp.activity.InfoScreens.tile;
import static ispring.playerapp.activity.InfoScreens.titles;
import static ispring.playerapp.activity.InfoScreens.waitFor;
import static ispring.playerapp.activity.InfoScreens.waitForBitmap;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallator.bsplay.R;

import ispring.playerapp.activity.InfoScreens;
import ispring.playerapp.activity.MainActivity_;
import ispring.playerapp.data.ContentItem;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The large screen's item info, a right-hand drawer beside the library grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ContentItemInfoFragmentTest {

    private InfoScreens.GatedServer server;

    @Before
    public void setUp() throws Exception {
        server = new InfoScreens.GatedServer();
        InfoScreens.emptyLibrary();
    }

    @After
    public void tearDown() {
        server.stop();
        InfoScreens.emptyLibrary();
    }

    private static Fragment info(MainActivity_ main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_info);
    }

    /** Draws a frame: the host draws none by itself, and the drawer slides on frames. */
    private static boolean frame(MainActivity_ main) {
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Taps the tile's info button and waits for the drawer to be open. */
    private static View openInfo(final MainActivity_ main, String title) throws Exception {
        tile(main, title).findViewById(R.id.btn_info).performClick();
        waitFor("drawer open", () -> frame(main) && info(main) instanceof ContentItemInfoFragment_ && ((DrawerLayout) info(main).getView()
                .findViewById(R.id.content_item_info_drawer_layout)).isDrawerOpen(Gravity.RIGHT));
        return info(main).getView();
    }

    @Test
    public void drawerShowsItemFavoriteListsUnderFavoritesTabAndDeleteClosesDrawer() throws Exception {
        server.putCourse("/a/", "ga", "Alpha", true, png(40, 30));
        server.putCourse("/b/", "gb", "Beta", false, png(40, 30));
        final ContentItem stored = store(server, "/a/");
        store(server, "/b/");
        final MainActivity_ main = openLibrary(2).get();

        View panel = openInfo(main, "Alpha");
        assertEquals("Alpha", ((TextView) panel.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.offline_checkbox_row).getVisibility());
        waitForBitmap("info", (ImageView) panel.findViewById(R.id.thumbnail), 40);
        CompoundButton favorite = (CompoundButton) panel.findViewById(R.id.favorite_button);
        favorite.performClick();
        assertEquals("Remove from favorites", favorite.getText().toString());
        waitFor("favourite saved", () -> column(stored.getId(), "favorite") == 1);

        // another category closes the drawer
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
        waitFor("drawer closed, Favorites listed", () -> frame(main) && info(main) == null
                && titles(main).equals(Arrays.asList("Alpha")));

        panel = openInfo(main, "Alpha");
        panel.findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("drawer closed, Favorites empty", () -> frame(main) && info(main) == null && titles(main).isEmpty()
                && main.findViewById(R.id.empty_list).isShown());
        assertEquals(1, dao().countOf());
        assertEquals(-1, column(stored.getId(), "favorite"));
    }
}
