package ispring.playerapp.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.peltadex.groundy.GroundyManager;
import com.sun.net.httpserver.HttpExchange;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.IContentDownloadManager;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import testutil.TestServer;
import utils.ContentItemUtils;

/** J8 and J9: the two tasks as the app starts and cancels them through the tasks manager. */
@RunWith(RobolectricTestRunner.class)
public class TasksManagerTest {

    /** Holds the response for one path until released. */
    static class HoldingServer extends TestServer {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        volatile String heldPath;

        HoldingServer() throws IOException {
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (exchange.getRequestURI().getPath().equals(heldPath)) {
                requested.countDown();
                try {
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            super.handle(exchange);
        }
    }

    /** Records what an offline-mode listener hears, in order. */
    static class DownloadEvents implements IContentDownloadManager.IEnableOfflineModeListener,
            IContentDownloadManager.IDisableOfflineModeListener {
        final List<Integer> progress = new ArrayList<Integer>();
        final List<String> results = new ArrayList<String>();

        public void onDownloadProgress(int value) {
            assertMainThread();
            progress.add(value);
        }

        public void onDownloadComplete() {
            assertMainThread();
            results.add("complete");
        }

        public void onDownloadFailed() {
            assertMainThread();
            results.add("failed");
        }

        public void onOfflineDisabled() {
            assertMainThread();
            results.add("disabled");
        }
    }

    private HoldingServer m_server;
    private ContentItemDao m_dao;

    @Before
    public void setUp() throws Exception {
        // a device with its external storage mounted (Robolectric reports it removed)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        m_server = new HoldingServer();
        m_dao = PlayerApp.getAppContext().getDbHelper().getContentItemDao();
    }

    @After
    public void tearDown() {
        m_server.released.countDown();
        m_server.stop();
    }

    @Test
    public void thumbnailIsStoredShrunkAndFlagCleared() throws Exception {
        m_server.putCourse("/c/", "g1", "Course", true, png(800, 450));
        ContentItem item = store(m_server.url("/c/"));

        List<Boolean> results = new ArrayList<Boolean>();
        thumbnail(item, results);
        waitFor(nonEmpty(results));
        assertEquals(true, results.get(0));
        File thumb = new File(RuntimeEnvironment.getApplication().getFilesDir(), item.getId() + "/thumb.png");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumb.getPath(), size);
        // mdpi: 200x150 dp are 200x150 px; the aspect ratio is kept
        assertEquals(200, size.outWidth);
        assertTrue(size.outHeight >= 112 && size.outHeight <= 113);
        assertFalse(m_dao.queryForId(item.getId()).isDownloadingThumbnail());
    }

    @Test
    public void missingThumbnailFails() throws Exception {
        ContentItem missing = store(m_server.url("/none/"));
        ContentItem noServer = store("http://127.0.0.1:1/c/");

        List<Boolean> results = new ArrayList<Boolean>();
        thumbnail(missing, results);
        thumbnail(noServer, results);
        waitFor(size(results, 2));
        assertEquals(false, results.get(0));
        assertEquals(false, results.get(1));
        assertFalse(m_dao.queryForId(missing.getId()).isDownloadingThumbnail());
    }

    @Test
    public void offlineModeDownloadsEveryFileWithProgress() throws Exception {
        byte[] thumbBytes = new byte[20000];
        m_server.putCourse("/c/", "g1", "Course", true, thumbBytes);
        m_server.heldPath = "/c/thumb.png";
        ContentItem item = store(m_server.url("/c/"));
        IContentDownloadManager manager = PlayerApp.getAppContext().getContentDownloadManager();

        DownloadEvents first = new DownloadEvents();
        assertTrue(manager.enableContentItemOfflineMode(item, first));
        awaitRequest();
        // coming back to the item while it downloads attaches to the running task
        DownloadEvents second = new DownloadEvents();
        assertTrue(manager.enableContentItemOfflineMode(item, second));
        m_server.released.countDown();
        waitFor(nonEmpty(first.results));
        waitFor(nonEmpty(second.results));

        assertEquals("[complete]", first.results.toString());
        assertEquals("[complete]", second.results.toString());
        assertEquals(100, (int) first.progress.get(first.progress.size() - 1));
        assertEquals(100, (int) second.progress.get(second.progress.size() - 1));
        for (int i = 1; i < first.progress.size(); i++) {
            assertTrue(first.progress.toString(), first.progress.get(i) > first.progress.get(i - 1));
        }
        File dir = downloadDir(item);
        assertArrayEquals(thumbBytes, FileUtils.readFileToByteArray(new File(dir, "thumb.png")));
        assertEquals("<html><body>Course</body></html>", FileUtils.readFileToString(new File(dir, "index.html"), "UTF-8"));
        ContentItem stored = m_dao.queryForId(item.getId());
        assertTrue(stored.isOffline());
        assertFalse(stored.isDownloadingFiles());
    }

    @Test
    public void disablingCancelsRunningAndQueuedDownloads() throws Exception {
        m_server.putCourse("/a/", "ga", "A", true, new byte[20000]);
        m_server.putCourse("/b/", "gb", "B", true, new byte[100]);
        m_server.heldPath = "/a/thumb.png";
        ContentItem running = store(m_server.url("/a/"));
        final ContentItem queued = store(m_server.url("/b/"));
        IContentDownloadManager manager = PlayerApp.getAppContext().getContentDownloadManager();
        DownloadEvents runningEvents = new DownloadEvents();
        DownloadEvents queuedEvents = new DownloadEvents();
        manager.enableContentItemOfflineMode(running, runningEvents);
        awaitRequest();
        assertTrue(new File(downloadDir(running), "index.html").exists());
        manager.enableContentItemOfflineMode(queued, queuedEvents);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return m_dao.queryForId(queued.getId()).isDownloadingFiles();
            }
        });
        idleFor(500);

        // a queued task is dropped at once, while the running one still waits for its file
        manager.disableContentItemOfflineMode(queued, queuedEvents);
        waitFor(nonEmpty(queuedEvents.results));
        manager.disableContentItemOfflineMode(running, runningEvents);
        // release the file only once the running task has been told to quit
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !GroundyManager.attachCallbacks(RuntimeEnvironment.getApplication(), null,
                        DownloadContentItemTask.class, new Object());
            }
        });
        m_server.released.countDown();
        waitFor(nonEmpty(runningEvents.results));
        idleFor(300);

        assertEquals("[disabled]", queuedEvents.results.toString());
        assertEquals("[disabled]", runningEvents.results.toString());
        assertFalse(downloadDir(running).exists());
        for (ContentItem item : new ContentItem[] {running, queued}) {
            ContentItem stored = m_dao.queryForId(item.getId());
            assertFalse(stored.isOffline());
            assertFalse(stored.isDownloadingFiles());
        }
        for (TestServer.Request request : m_server.requests) {
            assertFalse(request.path, request.path.startsWith("/b/"));
        }
    }

    @Test
    public void fileOutsideTheItemFolderFailsTheDownload() throws Exception {
        m_server.put("/c/metainfo.xml", "<presentation guid='g' version='1' availableOffline='1'>"
                + "<info><title>T</title><description>d</description></info>"
                + "<files totalSize='2' index='i' thumbnail='i'><file id='i'>../x.html</file></files></presentation>");
        m_server.put("/x.html", "x");
        ContentItem item = store(m_server.url("/c/"));
        DownloadEvents events = new DownloadEvents();

        PlayerApp.getAppContext().getContentDownloadManager().enableContentItemOfflineMode(item, events);
        waitFor(nonEmpty(events.results));
        assertEquals("[failed]", events.results.toString());
        assertFalse(new File(downloadDir(item).getParentFile(), "x.html").exists());
        ContentItem stored = m_dao.queryForId(item.getId());
        assertFalse(stored.isOffline());
        assertFalse(stored.isDownloadingFiles());
    }

    /** Stored with the fields UriActivity sets for a new item. */
    private ContentItem store(String baseUrl) throws Exception {
        ContentItem item = new ContentItem();
        item.setGuid("g");
        item.setBaseUrl(baseUrl);
        item.setParams("");
        item.setIndexSrc("index.html");
        item.setThumbnailSrc("thumb.png");
        item.setTitle("Course");
        item.setDescription("d");
        item.setOfflineEnabled(true);
        item.setCreationDate(new Date());
        item.setDownloadingThumbnail(true);
        m_dao.create(item);
        return item;
    }

    private static void thumbnail(ContentItem item, final List<Boolean> results) {
        ContentItemUtils.downloadContentItemThumbnail(item, new ITasksManager.IThumbnailTaskListener() {
            public void onComplete(boolean succeeded) {
                assertMainThread();
                results.add(succeeded);
            }
        });
    }

    private static File downloadDir(ContentItem item) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                Integer.toString(item.getId()));
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void awaitRequest() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return m_server.requested.getCount() == 0;
            }
        });
    }

    private static void assertMainThread() {
        assertTrue(Looper.getMainLooper().isCurrentThread());
    }

    private static Callable<Boolean> nonEmpty(List<?> list) {
        return size(list, 1);
    }

    private static Callable<Boolean> size(final List<?> list, final int size) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.size() >= size;
            }
        };
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, so late callbacks would show. */
    private static void idleFor(long millis) throws Exception {
        final long until = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
    }
}
