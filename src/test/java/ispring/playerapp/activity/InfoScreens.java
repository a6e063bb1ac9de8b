package ispring.playerapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppTestSupport.*;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.data.ContentItem;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testutil.TestServer;

/** Shared steps of the screen tests: open links, store items by link, open the library, read its tiles. */
public final class InfoScreens {

    private InfoScreens() {
    }

    /** Delivers the link to the activity the manifest maps for the VIEW intent; returns the screens it starts. */
    static List<Intent> openLink(String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(UriActivity_.class.getName(), info.activityInfo.name);
        intent.setClassName(app, info.activityInfo.name);
        UriActivity_ activity = Robolectric.buildActivity(UriActivity_.class, intent).setup().get();
        waitFor("link handled", activity::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    /** Serves a course (40x30 thumbnail) under dir, opens its link and waits for the stored item and thumbnail. */
    public static ContentItem store(TestServer server, String dir, String title, boolean offline) throws Exception {
        server.putCourse(dir, "guid-" + title, title, offline, png(40, 30));
        String baseUrl = server.url(dir);
        openLink("bsgmobile://" + server.hostPort() + dir);
        waitFor("thumbnail stored", () -> !dao().getContentItemWithUrl(baseUrl).isDownloadingThumbnail());
        return dao().getContentItemWithUrl(baseUrl);
    }

    /** A column of the item's stored row, read past the DAO's object cache; -1 without the row. */
    public static long column(int id, String column) {
        Cursor cursor = PlayerApp.getAppContext().getDbHelper().getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM content WHERE _id = ?", new String[] {Integer.toString(id)});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** Starts the launcher screen and waits for its tiles. */
    public static ActivityController<MainActivity_> openLibrary(int tiles) throws Exception {
        ActivityController<MainActivity_> library = Robolectric.buildActivity(MainActivity_.class).setup();
        waitFor(tiles + " tiles", () -> grid(library.get()).getChildCount() == tiles);
        return library;
    }

    static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.contentGrid);
    }

    public static View tile(MainActivity main, String title) {
        GridView grid = grid(main);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.title)).getText().toString().equals(title)) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** The titles of the tiles shown, in order. */
    public static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        GridView grid = grid(main);
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Waits until the view shows a loaded bitmap of that width. */
    public static void waitForBitmap(String what, ImageView view, int width) throws Exception {
        waitFor(what + " bitmap " + width, () -> {
            Drawable drawable = view.getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
        });
    }
}
