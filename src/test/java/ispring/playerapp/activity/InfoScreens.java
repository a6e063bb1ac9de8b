package ispring.playerapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallator.bsplay.R;
import com.sun.net.httpserver.HttpExchange;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testutil.TestServer;

/** Shared steps of the info screen tests: store items by link, open the library, wait. */
public final class InfoScreens {

    /** A TestServer that can hold back one path until released. */
    public static class GatedServer extends TestServer {
        private volatile String m_heldPath;
        private final CountDownLatch m_gate = new CountDownLatch(1);

        public GatedServer() throws IOException {
        }

        public void hold(String path) {
            m_heldPath = path;
        }

        public void release() {
            m_gate.countDown();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (exchange.getRequestURI().getPath().equals(m_heldPath)) {
                try {
                    m_gate.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            super.handle(exchange);
        }

        @Override
        public void stop() {
            release();
            super.stop();
        }
    }

    private InfoScreens() {
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Runs the main looper (moving the clock, which Picasso's batching needs) until cond holds. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    public static ContentItemDao dao() throws Exception {
        return PlayerApp.getAppContext().getDbHelper().getContentItemDao();
    }

    /** Opens bsgmobile://host/dir as the system would and waits until the item and its thumbnail are stored. */
    public static ContentItem store(TestServer server, String dir) throws Exception {
        final String baseUrl = server.url(dir);
        Robolectric.buildActivity(UriActivity_.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("bsgmobile://" + server.hostPort() + dir))).setup();
        waitFor("item stored", () -> {
            ContentItem item = dao().getContentItemWithUrl(baseUrl);
            return item != null && !item.isDownloadingThumbnail();
        });
        drainStartedActivities();
        return dao().getContentItemWithUrl(baseUrl);
    }

    public static void drainStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The database helper outlives a test's application here, so each test starts and leaves an empty library. */
    public static void emptyLibrary() {
        PlayerApp.getAppContext().getDbHelper().getWritableDatabase().execSQL("DELETE FROM content");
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
        final ActivityController<MainActivity_> library = Robolectric.buildActivity(MainActivity_.class).setup();
        waitFor(tiles + " tiles", () -> grid(library.get()).getChildCount() == tiles);
        return library;
    }

    private static GridView grid(MainActivity main) {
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
        List<String> titles = new ArrayList<String>();
        GridView grid = grid(main);
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Waits until the view shows a loaded bitmap of that width. */
    public static void waitForBitmap(String what, final ImageView view, final int width) throws Exception {
        waitFor(what + " bitmap " + width, () -> {
            Drawable drawable = view.getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
        });
    }
}
