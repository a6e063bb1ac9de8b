package ispring.playerapp.activity;

import static ispring.playerapp.activity.InfoScreens.openLink;
import static org.junit.Assert.*;
import static testutil.AppTestSupport.*;

import android.app.Application;
import android.content.Intent;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.data.ContentItem;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testutil.TestServer;

@RunWith(RobolectricTestRunner.class)
public class UriActivityTest {
    /**
     * Used only to read the expected error text from string resources.
     */
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkStoresItemDownloadsThumbnailAndOpensContentOverLibrary() throws Exception {
        server.putCourse("/course/", "g1", "Course one", true, png(40, 30));
        // Taken before the link is opened, so the stored creation date must not be earlier; one
        // second of slack allows for clock granularity.
        long before = System.currentTimeMillis();

        // For this link the stored base URL is server.url("/course/") with no query, and
        // "?lang=en" is kept separately as the params.
        List<Intent> started = openLink("bsgmobile://" + server.hostPort() + "/course/?lang=en");

        // The lookup is by base URL alone, so the query string never takes part in finding the
        // row.
        ContentItem item = dao().getContentItemWithUrl(server.url("/course/"));
        assertEquals("g1", item.getGuid());
        assertEquals("Course one", item.getTitle());
        assertEquals("d", item.getDescription());
        assertEquals("index.html", item.getIndexSrc());
        assertEquals("thumb.png", item.getThumbnailSrc());
        assertTrue(item.isOfflineEnabled());
        assertEquals("?lang=en", item.getParams());
        assertTrue(item.getCreationDate().getTime() >= before - 1000);
        // The first request must be metainfo.xml under the link's path, which is where the stored
        // guid, title, description and file names come from.
        assertEquals("/course/metainfo.xml", server.requests.get(0).path);

        // the content on top, the library under it
        assertEquals(2, started.size());
        assertEquals(ViewContentActivity_.class.getName(), started.get(0).getComponent().getClassName());
        // The extra carries the stored item, same id, together with the params from this link.
        ContentItem shown = started.get(0).getParcelableExtra(ViewContentActivity.EXTRA_CONTENT);
        assertEquals(item.getId(), shown.getId());
        assertEquals("?lang=en", shown.getParams());
        assertEquals(MainActivity_.class.getName(), started.get(1).getComponent().getClassName());

        java.io.File thumbFile = PlayerApp.getAppContext().getContentManager().getContentItemThumbnailFile(item);
        // The thumbnail is fetched in the background, so the file is polled for instead of
        // asserted at once.
        waitFor("thumbnail file", () -> thumbFile.exists() && thumbFile.length() > 0);
        // The second request is the thumbnail, resolved as the course path plus the item's
        // thumbnailSrc.
        assertEquals("/course/thumb.png", server.requests.get(1).path);
    }

    @Test
    public void sameLinkUpdatesParamsAndAnotherGuidReplacesItem() throws Exception {
        server.putCourse("/course/", "g1", "Course one", false, png(40, 30));
        String link = "bsgmobile://" + server.hostPort() + "/course/";
        String base = server.url("/course/");

        openLink(link);
        ContentItem first = dao().getContentItemWithUrl(base);
        // A link without a query stores an empty string, not null, as params.
        assertEquals("", first.getParams());
        // the thumbnail task writes its own copy of the item back when done
        waitFor("thumbnail task done", () -> !dao().getContentItemWithUrl(base).isDownloadingThumbnail());

        // The same base URL with a new query updates the existing row: one row, the same id, the
        // new params.
        List<Intent> started = openLink(link + "?page=2");
        assertEquals(1, dao().queryForEq(ContentItem.COLUMN_BASE_URL, base).size());
        ContentItem updated = dao().getContentItemWithUrl(base);
        assertEquals(first.getId(), updated.getId());
        assertEquals("?page=2", updated.getParams());
        assertEquals("?page=2", ((ContentItem) started.get(0).getParcelableExtra(ViewContentActivity.EXTRA_CONTENT)).getParams());

        // The same path now serves a different guid.
        server.putCourse("/course/", "g2", "Course two", false, png(40, 30));
        openLink(link);
        // The replacement is asynchronous, so the old row's removal by id is polled for.
        waitFor("old item replaced", () -> dao().queryForId(first.getId()) == null);
        List<ContentItem> rows = dao().queryForEq(ContentItem.COLUMN_BASE_URL, base);
        // Exactly one row remains under the base URL, and it carries the new guid and title.
        assertEquals(1, rows.size());
        assertEquals("g2", rows.get(0).getGuid());
        assertEquals("Course two", rows.get(0).getTitle());
    }

    @Test
    public void noServerOrRejectedXmlShowsToastAndOpensLibrary() throws Exception {
        TestServer gone = new TestServer();
        // The link is built while the server runs and the server is then stopped, so the port has
        // nothing listening.
        String deadLink = "bsgmobile://" + gone.hostPort() + "/course/";
        gone.stop();
        // A metainfo.xml carrying only a guid and a title, which the app rejects.
        server.put("/bad/metainfo.xml", "<presentation guid='g'><info><title>t</title></info></presentation>");

        // An unreachable server and rejected XML must end the same way: an error toast and the
        // library alone.
        for (String link : new String[] {deadLink, "bsgmobile://" + server.hostPort() + "/bad/"}) {
            // Reset so the latest toast can only come from this iteration.
            ShadowToast.reset();
            List<Intent> started = openLink(link);
            assertEquals(app.getString(R.string.err_loading_metainfo), ShadowToast.getTextOfLatestToast());
            assertEquals(1, started.size());
            assertEquals(MainActivity_.class.getName(), started.get(0).getComponent().getClassName());
        }
        // The rejected metainfo leaves no stored item behind.
        assertNull(dao().getContentItemWithUrl(server.url("/bad/")));
    }
}
