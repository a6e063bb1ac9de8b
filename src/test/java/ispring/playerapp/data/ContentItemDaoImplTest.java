/*
 * Runs ContentItemDao.getContentList over items stored through the app's DAO, emptying the library
 * before each test. Each case compares sorted title lists, so the order the query returns rows in
 * does not matter. The titles helper also checks that the iterator's count equals the number of
 * rows it actually walked.
 */
package ispring.playerapp.data;

import static org.junit.Assert.assertEquals;
import static testutil.AppTestSupport.*;

import ispring.playerapp.content.ContentCategory;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ormlite.CountableIterator;

/** The library's query: category and title search combined, the search text taken literally. */
@RunWith(RobolectricTestRunner.class)
public class ContentItemDaoImplTest {

    @Before
    public void setUp() throws Exception {
        emptyLibrary();
    }

    @Test
    public void categoryAndSearchCombine() throws Exception {
        // Four items cover every combination of the offline and favorite flags, and every title
        // but the last contains "one".
        store("Plain one", false, false);
        store("Offline one", true, false);
        store("Favorite one", false, true);
        store("Both two", true, true);

        assertEquals(list("Plain one", "Offline one", "Favorite one", "Both two"), titles(ContentCategory.ALL, null));
        assertEquals(list("Offline one", "Both two"), titles(ContentCategory.OFFLINE, null));
        assertEquals(list("Favorite one", "Both two"), titles(ContentCategory.FAVORITES, null));
        assertEquals(list("Plain one", "Offline one", "Favorite one"), titles(ContentCategory.ALL, "one"));
        assertEquals(list("Offline one"), titles(ContentCategory.OFFLINE, "one"));
        // Search ignores case: "ONE" still finds "Favorite one".
        assertEquals(list("Favorite one"), titles(ContentCategory.FAVORITES, "ONE"));
        // "Plain one" matches the text but is not a favorite, so the combined filter leaves
        // nothing.
        assertEquals(list(), titles(ContentCategory.FAVORITES, "Plain"));
    }

    @Test
    public void searchTakesWildcardsQuoteAndBackslashLiterally() throws Exception {
        // Each title with a special character is paired with one that the character would match if
        // it acted as a wildcard or escape: % against "50 off", _ against "axb", the quote against
        // "its", the backslash against "cd".
        for (String title : Arrays.asList("50% off", "50 off", "a_b", "axb", "it's", "its", "c\\d", "cd")) {
            store(title, false, false);
        }

        assertEquals(list("50% off"), titles(ContentCategory.ALL, "%"));
        assertEquals(list("a_b"), titles(ContentCategory.ALL, "_"));
        assertEquals(list("it's"), titles(ContentCategory.ALL, "'"));
        assertEquals(list("c\\d"), titles(ContentCategory.ALL, "\\"));
        // No title contains these three characters in this order, so nothing matches.
        assertEquals(list(), titles(ContentCategory.ALL, "%'_"));
    }

    private static void store(String title, boolean offline, boolean favorite) throws Exception {
        // Each title gets its own base URL, derived from the title's hash.
        storeItem(title, "http://127.0.0.1:1/" + title.hashCode() + "/", i -> {
            i.setOffline(offline);
            i.setFavorite(favorite);
        });
    }

    /** The titles the query's iterator walks, sorted; its count must match them. */
    private List<String> titles(ContentCategory category, String search) throws Exception {
        CountableIterator<ContentItem> iterator = dao().getContentList(category, search);
        List<String> titles = new ArrayList<>();
        while (iterator.hasNext()) {
            titles.add(iterator.next().getTitle());
        }
        iterator.close();
        // The count must equal the rows walked, for example 2 for the OFFLINE category with no
        // search.
        assertEquals(titles.size(), iterator.getCount());
        Collections.sort(titles);
        return titles;
    }

    /**
     * Sorted the same way as titles(), so assertEquals compares contents regardless of query
     * order.
     */
    private static List<String> list(String... titles) {
        List<String> list = new ArrayList<>(Arrays.asList(titles));
        Collections.sort(list);
        return list;
    }
}
