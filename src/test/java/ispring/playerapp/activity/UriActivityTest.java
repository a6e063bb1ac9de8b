package ispring.playerapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testutil.TestServer;

@RunWith(RobolectricTestRunner.class)
public class UriActivityTest {
    private Application app;
    private TestServer server;
    private byte[] thumb;
    private ContentItemDao dao;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        thumb = Files.readAllBytes(Paths.get("stubs/course/thumb.png"));
        dao = PlayerApp.getAppContext().getDbHelper().getContentItemDao();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkStoresItemDownloadsThumbnailAndOpensContentOverLibrary() throws Exception {
        server.putCourse("/course/", "g1", "Course one", true, thumb);
        long before = System.currentTimeMillis();

        List<Intent> started = open("bsgmobile://" + server.hostPort() + "/course/?lang=en");

        ContentItem item = dao.getContentItemWithUrl(server.url("/course/"));
        assertEquals("g1", item.getGuid());
        assertEquals("Course one", item.getTitle());
        assertEquals("d", item.getDescription());
        assertEquals("index.html", item.getIndexSrc());
        assertEquals("thumb.png", item.getThumbnailSrc());
        assertTrue(item.isOfflineEnabled());
        assertEquals("?lang=en", item.getParams());
        assertTrue(item.getCreationDate().getTime() >= before - 1000);
        assertEquals("/course/metainfo.xml", server.requests.get(0).path);

        // the content on top, the library under it
        assertEquals(2, started.size());
        assertEquals(ViewContentActivity_.class.getName(), started.get(0).getComponent().getClassName());
        ContentItem shown = started.get(0).getParcelableExtra(ViewContentActivity.EXTRA_CONTENT);
        assertEquals(item.getId(), shown.getId());
        assertEquals("?lang=en", shown.getParams());
        assertEquals(MainActivity_.class.getName(), started.get(1).getComponent().getClassName());

        java.io.File thumbFile = PlayerApp.getAppContext().getContentManager().getContentItemThumbnailFile(item);
        waitFor(() -> thumbFile.exists() && thumbFile.length() > 0);
        assertEquals("/course/thumb.png", server.requests.get(1).path);
    }

    @Test
    public void sameLinkUpdatesParamsAndAnotherGuidReplacesItem() throws Exception {
        server.putCourse("/course/", "g1", "Course one", false, thumb);
        String link = "bsgmobile://" + server.hostPort() + "/course/";
        String base = server.url("/course/");

        open(link);
        ContentItem first = dao.getContentItemWithUrl(base);
        assertEquals("", first.getParams());
        // the thumbnail task writes its own copy of the item back when done
        waitFor(() -> !dao.getContentItemWithUrl(base).isDownloadingThumbnail());

        List<Intent> started = open(link + "?page=2");
        assertEquals(1, dao.queryForEq(ContentItem.COLUMN_BASE_URL, base).size());
        ContentItem updated = dao.getContentItemWithUrl(base);
        assertEquals(first.getId(), updated.getId());
        assertEquals("?page=2", updated.getParams());
        assertEquals("?page=2", ((ContentItem) started.get(0).getParcelableExtra(ViewContentActivity.EXTRA_CONTENT)).getParams());

        server.putCourse("/course/", "g2", "Course two", false, thumb);
        open(link);
        waitFor(() -> dao.queryForId(first.getId()) == null);
        List<ContentItem> rows = dao.queryForEq(ContentItem.COLUMN_BASE_URL, base);
        assertEquals(1, rows.size());
        assertEquals("g2", rows.get(0).getGuid());
        assertEquals("Course two", rows.get(0).getTitle());
    }

    @Test
    public void noServerOrRejectedXmlShowsToastAndOpensLibrary() throws Exception {
        TestServer gone = new TestServer();
        String deadLink = "bsgmobile://" + gone.hostPort() + "/course/";
        gone.stop();
        server.put("/bad/metainfo.xml", "<presentation guid='g'><info><title>t</title></info></presentation>");

        for (String link : new String[] {deadLink, "bsgmobile://" + server.hostPort() + "/bad/"}) {
            ShadowToast.reset();
            List<Intent> started = open(link);
            assertEquals(app.getString(R.string.err_loading_metainfo), ShadowToast.getTextOfLatestToast());
            assertEquals(1, started.size());
            assertEquals(MainActivity_.class.getName(), started.get(0).getComponent().getClassName());
        }
        assertNull(dao.getContentItemWithUrl(server.url("/bad/")));
    }

    /**
     * Delivers the link as the system would (the activity the manifest maps for the VIEW intent)
     * and returns the screens it starts, newest first.
     */
    private List<Intent> open(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(UriActivity_.class.getName(), info.activityInfo.name);
        intent.setClassName(app, info.activityInfo.name);
        final UriActivity_ activity = Robolectric.buildActivity(UriActivity_.class, intent).setup().get();
        waitFor(activity::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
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
}
