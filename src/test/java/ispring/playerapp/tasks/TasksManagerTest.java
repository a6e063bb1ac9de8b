/*
 * Exercises the offline download and thumbnail tasks against a local TestServer, using items
 * stored as new entries whose thumbnail is still pending. Results arrive through callbacks that
 * assert they run on the main looper, and waitFor spins that looper until they have fired. The
 * checks cover the stored thumbnail's scaled size, download progress, clearing of the downloading
 * flags, cancelling a running and a queued download, and rejecting a file path that leaves the
 * item's folder.
 */
package ispring.playerapp.tasks;

import static org.junit.Assert.*;
import static testutil.AppTestSupport.*;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.telly.groundy.GroundyManager;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.IContentDownloadManager;
import ispring.playerapp.data.ContentItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import testutil.TestServer;
import utils.ContentItemUtils;

/** Offline download and thumbnail: the two tasks as the app starts and cancels them through the tasks manager. */
@RunWith(RobolectricTestRunner.class)
public class TasksManagerTest {

    /** Records what an offline-mode listener hears, in order. */
    static class DownloadEvents implements IContentDownloadManager.IEnableOfflineModeListener,
            IContentDownloadManager.IDisableOfflineModeListener {
        /**
         * Every progress value in arrival order; the download test requires them to rise strictly
         * and end at 100.
         */
        List<Integer> progress = new ArrayList<>();
        /**
         * One entry per final callback ("complete", "failed" or "disabled"), and every test
         * expects exactly one.
         */
        List<String> results = new ArrayList<>();

        public void onDownloadProgress(int value) {
            assertMainThread();
            progress.add(value);
        }

        /**
         * Shared by the three final callbacks, so each must also arrive on the main thread.
         */
        void heard(String result) {
            assertMainThread();
            results.add(result);
        }

        public void onDownloadComplete() {
            heard("complete");
        }

        public void onDownloadFailed() {
            heard("failed");
        }

        public void onOfflineDisabled() {
            heard("disabled");
        }
    }

    private TestServer m_server;
    private final IContentDownloadManager m_manager = PlayerApp.getAppContext().getContentDownloadManager();

    @Before
    public void setUp() throws Exception {
        // a device with its external storage mounted (Robolectric reports it removed)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh server per test, stopped in tearDown.
        m_server = new TestServer();
    }

    @After
    public void tearDown() {
        m_server.stop();
    }

    @Test
    public void thumbnailIsStoredShrunkAndFlagCleared() throws Exception {
        // An 800x450 PNG is served as the course's thumbnail.
        m_server.putCourse("/c/", "g1", "Course", true, png(800, 450));
        ContentItem item = store(m_server.url("/c/"));

        List<Boolean> results = new ArrayList<>();
        thumbnail(item, results);
        waitFor("thumbnail task", () -> !results.isEmpty());
        assertEquals(true, results.get(0));
        // The thumbnail is kept in internal storage under the item's id, unlike the offline copy,
        // which goes to external storage.
        File thumb = new File(RuntimeEnvironment.getApplication().getFilesDir(), item.getId() + "/thumb.png");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the dimensions are read; no pixels are decoded.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumb.getPath(), size);
        // mdpi: 200x150 dp are 200x150 px; the aspect ratio is kept
        assertEquals(200, size.outWidth);
        // 800x450 scaled to a width of 200 gives 450 * 200 / 800 = 112.5, so rounding either way
        // is accepted.
        assertTrue(size.outHeight >= 112 && size.outHeight <= 113);
        // Read back from the DAO: the flag that store() set must be cleared in the stored row.
        assertFalse(dao().queryForId(item.getId()).isDownloadingThumbnail());
    }

    @Test
    public void missingThumbnailFails() throws Exception {
        // Nothing is served under /none/, and nothing listens on port 1, so both tasks must report
        // failure.
        ContentItem missing = store(m_server.url("/none/"));
        ContentItem noServer = store("http://127.0.0.1:1/c/");

        List<Boolean> results = new ArrayList<>();
        thumbnail(missing, results);
        thumbnail(noServer, results);
        waitFor("both thumbnail tasks", () -> results.size() == 2);
        assertEquals(false, results.get(0));
        assertEquals(false, results.get(1));
        // Even a failed task clears the pending-thumbnail flag.
        assertFalse(dao().queryForId(missing.getId()).isDownloadingThumbnail());
    }

    @Test
    public void offlineModeDownloadsEveryFileWithProgress() throws Exception {
        // All-zero bytes, not a real image: the offline copy must keep them byte for byte.
        byte[] thumbBytes = new byte[20000];
        m_server.putCourse("/c/", "g1", "Course", true, thumbBytes);
        ContentItem item = store(m_server.url("/c/"));

        DownloadEvents events = new DownloadEvents();
        assertTrue(m_manager.enableContentItemOfflineMode(item, events));
        waitFor("download", () -> !events.results.isEmpty());

        assertEquals("[complete]", events.results.toString());
        // The last value must be 100, and the loop below requires each value to exceed the one
        // before it, so no value repeats.
        assertEquals(100, (int) events.progress.get(events.progress.size() - 1));
        for (int i = 1; i < events.progress.size(); i++) {
            assertTrue(events.progress.toString(), events.progress.get(i) > events.progress.get(i - 1));
        }
        // The offline copy is in external storage's Downloads dir, in a folder named by the item's
        // numeric id.
        File dir = downloadDir(item);
        assertArrayEquals(thumbBytes, FileUtils.readFileToByteArray(new File(dir, "thumb.png")));
        assertEquals("<html><body>Course</body></html>", FileUtils.readFileToString(new File(dir, "index.html"), "UTF-8"));
        assertFalse(dao().queryForId(item.getId()).isDownloadingFiles());
    }

    @Test
    public void disablingCancelsRunningAndQueuedDownloads() throws Exception {
        m_server.putCourse("/a/", "ga", "A", true, new byte[20000]);
        m_server.putCourse("/b/", "gb", "B", true, new byte[100]);
        // Requests for /a/thumb.png stay unanswered until release(), so download A stays running
        // on that file.
        m_server.hold("/a/thumb.png");
        ContentItem running = store(m_server.url("/a/"));
        ContentItem queued = store(m_server.url("/b/"));
        DownloadEvents runningEvents = new DownloadEvents();
        DownloadEvents queuedEvents = new DownloadEvents();
        m_manager.enableContentItemOfflineMode(running, runningEvents);
        // heldRequest reaching 0 means A has begun fetching its held thumbnail.
        waitFor("held request", () -> m_server.heldRequest.getCount() == 0);
        // what a restart after a kill would take as complete: nothing unfinished has the file's name
        assertFalse(new File(downloadDir(running), "thumb.png").exists());
        m_manager.enableContentItemOfflineMode(queued, queuedEvents);
        // B waits behind A, but its stored row already shows it as downloading.
        waitFor("queued", () -> dao().queryForId(queued.getId()).isDownloadingFiles());
        // Lets time pass so that B, had it started, would have requested files under /b/, which
        // the final loop rules out.
        idleFor(500);

        // a queued task is dropped at once, while the running one still waits for its file
        m_manager.disableContentItemOfflineMode(queued, queuedEvents);
        waitFor("queued task dropped", () -> !queuedEvents.results.isEmpty());
        m_manager.disableContentItemOfflineMode(running, runningEvents);
        // release the file only once the running task has been told to quit
        waitFor("running task quitting", () -> !GroundyManager.attachCallbacks(RuntimeEnvironment.getApplication(),
                null, DownloadContentItemTask.class, new Object()));
        m_server.release();
        waitFor("running task stopped", () -> !runningEvents.results.isEmpty());
        // Extra looper time so a late second callback would be recorded and break the exactly-one
        // checks.
        idleFor(300);

        assertEquals("[disabled]", queuedEvents.results.toString());
        assertEquals("[disabled]", runningEvents.results.toString());
        ContentItem stored = dao().queryForId(queued.getId());
        assertFalse(stored.isOffline());
        assertFalse(stored.isDownloadingFiles());
        // The queued task was dropped before it fetched anything under /b/.
        for (TestServer.Request request : m_server.requests) {
            assertFalse(request.path, request.path.startsWith("/b/"));
        }
    }

    @Test
    public void fileOutsideTheItemFolderFailsTheDownload() throws Exception {
        // The one file, ../x.html, lies in the parent of the item's folder, and both the index and
        // the thumbnail point to it.
        m_server.put("/c/metainfo.xml", "<presentation guid='g' version='1' availableOffline='1'>"
                + "<info><title>T</title><description>d</description></info>"
                + "<files totalSize='2' index='i' thumbnail='i'><file id='i'>../x.html</file></files></presentation>");
        // Served, so the failure comes from the path itself and not from an unanswered request.
        m_server.put("/x.html", "x");
        ContentItem item = store(m_server.url("/c/"));
        DownloadEvents events = new DownloadEvents();

        m_manager.enableContentItemOfflineMode(item, events);
        waitFor("download", () -> !events.results.isEmpty());
        assertEquals("[failed]", events.results.toString());
        // The parent of the item's folder is where ../x.html would have been written.
        assertFalse(new File(downloadDir(item).getParentFile(), "x.html").exists());
        ContentItem stored = dao().queryForId(item.getId());
        assertFalse(stored.isOffline());
        assertFalse(stored.isDownloadingFiles());
    }

    /** Stored as UriActivity leaves a new item: its thumbnail still to download. */
    private static ContentItem store(String baseUrl) throws Exception {
        return storeItem("Course", baseUrl, i -> i.setDownloadingThumbnail(true));
    }

    private static void thumbnail(ContentItem item, List<Boolean> results) {
        // Records whether the task succeeded, checking that the callback runs on the main looper.
        ContentItemUtils.downloadContentItemThumbnail(item, succeeded -> {
            assertMainThread();
            results.add(succeeded);
        });
    }

    private static File downloadDir(ContentItem item) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                Integer.toString(item.getId()));
    }

    private static void assertMainThread() {
        assertTrue(Looper.getMainLooper().isCurrentThread());
    }
}
