package ispring.playerapp.data;

import static org.junit.Assert.assertEquals;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.ContentCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ormlite.CountableIterator;

/** The library's query: category and title search combined, the search text taken literally. */
@RunWith(RobolectricTestRunner.class)
public class ContentItemDaoImplTest {

    private ContentItemDao m_dao;

    @Before
    public void emptyLibrary() throws Exception {
        // ORMLite's helper is static and outlives a test's application: drop rows left by others
        m_dao = PlayerApp.getAppContext().getDbHelper().getContentItemDao();
        m_dao.deleteBuilder().delete();
        m_dao.clearObjectCache();
    }

    @Test
    public void categoryAndSearchCombine() throws Exception {
        store("Plain one", false, false);
        store("Offline one", true, false);
        store("Favorite one", false, true);
        store("Both two", true, true);

        assertEquals(list("Plain one", "Offline one", "Favorite one", "Both two"), titles(ContentCategory.ALL, null));
        assertEquals(list("Plain one", "Offline one", "Favorite one", "Both two"), titles(ContentCategory.ALL, ""));
        assertEquals(list("Offline one", "Both two"), titles(ContentCategory.OFFLINE, null));
        assertEquals(list("Offline one", "Both two"), titles(ContentCategory.OFFLINE, ""));
        assertEquals(list("Favorite one", "Both two"), titles(ContentCategory.FAVORITES, null));
        assertEquals(list("Plain one", "Offline one", "Favorite one"), titles(ContentCategory.ALL, "one"));
        assertEquals(list("Offline one"), titles(ContentCategory.OFFLINE, "one"));
        assertEquals(list("Favorite one"), titles(ContentCategory.FAVORITES, "ONE"));
        assertEquals(list(), titles(ContentCategory.FAVORITES, "Plain"));
    }

    @Test
    public void searchTakesWildcardsQuoteAndBackslashLiterally() throws Exception {
        for (String title : Arrays.asList("50% off", "50 off", "a_b", "axb", "it's", "its", "c\\d", "cd")) {
            store(title, false, false);
        }

        assertEquals(list("50% off"), titles(ContentCategory.ALL, "%"));
        assertEquals(list("50% off"), titles(ContentCategory.ALL, "0% o"));
        assertEquals(list("a_b"), titles(ContentCategory.ALL, "_"));
        assertEquals(list("a_b"), titles(ContentCategory.ALL, "a_b"));
        assertEquals(list("it's"), titles(ContentCategory.ALL, "'"));
        assertEquals(list("it's"), titles(ContentCategory.ALL, "t's"));
        assertEquals(list("c\\d"), titles(ContentCategory.ALL, "\\"));
        assertEquals(list(), titles(ContentCategory.ALL, "%'_"));
    }

    private void store(String title, boolean offline, boolean favorite) throws Exception {
        ContentItem item = new ContentItem();
        item.setGuid("guid-" + title);
        item.setBaseUrl("http://127.0.0.1:1/" + title.hashCode() + "/");
        item.setIndexSrc("index.html");
        item.setThumbnailSrc("thumb.png");
        item.setTitle(title);
        item.setCreationDate(new Date());
        item.setOffline(offline);
        item.setFavorite(favorite);
        m_dao.create(item);
    }

    /** The titles the query's iterator walks, sorted; its count must match them. */
    private List<String> titles(ContentCategory category, String search) throws Exception {
        CountableIterator<ContentItem> iterator = m_dao.getContentList(category, search);
        List<String> titles = new ArrayList<String>();
        while (iterator.hasNext()) {
            titles.add(iterator.next().getTitle());
        }
        iterator.close();
        assertEquals(titles.size(), iterator.getCount());
        Collections.sort(titles);
        return titles;
    }

    private static List<String> list(String... titles) {
        List<String> list = new ArrayList<String>(Arrays.asList(titles));
        Collections.sort(list);
        return list;
    }
}
