package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** Steps the tests share: waiting, the app's DAO, stored items, images, views. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Waits moving the clock 50 ms a round, which Picasso's batches and animations need. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        waitFor(what, 50, done);
    }

    /**
     * Runs the main looper, moving the clock by stepMillis (0 keeps it still) and drawing resumed
     * screens (drawers slide only on frames), until done; fails after 10 s.
     */
    public static void waitFor(String what, long stepMillis, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                screen.getWindow().getDecorView().draw(new Canvas());
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, so late callbacks would show. */
    public static void idleFor(long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() > until);
    }

    public static ContentItemDao dao() throws SQLException {
        return PlayerApp.getAppContext().getDbHelper().getContentItemDao();
    }

    /** The database helper outlives a test's application: each test starts with an empty library. */
    public static void emptyLibrary() throws SQLException {
        dao().deleteBuilder().delete();
        dao().clearObjectCache();
    }

    /** Stores an item through the app's DAO, with the fields `more` sets. */
    public static ContentItem storeItem(String title, String baseUrl, Consumer<ContentItem> more) throws SQLException {
        ContentItem item = new ContentItem();
        item.setGuid("guid-" + title);
        item.setTitle(title);
        item.setBaseUrl(baseUrl);
        item.setIndexSrc("index.html");
        item.setThumbnailSrc("thumb.png");
        item.setCreationDate(new Date());
        more.accept(item);
        dao().create(item);
        return item;
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The first view in the tree (the root first) that matches, or null. */
    public static View find(View view, Predicate<View> match) {
        for (int i = 0; !match.test(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return match.test(view) ? view : null;
    }
}
