/*
 * Robolectric tests for the single-URL viewer: each test builds a ViewUrlActivity_ intent from an
 * item stored with ViewContentActivityTest.storedItem and a URL, runs the activity through setup,
 * and idles the main looper. It then checks the WebView's loaded URL, the action bar's title and
 * subtitle, the toolbar menu items and the intents the activity starts. No server runs; BASE is
 * only the stored item's online base URL.
 */
package ispring.playerapp.activity;

import static ispring.playerapp.activity.ViewContentActivityTest.storedItem;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.data.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ViewUrlActivityTest {
    private static final String BASE = "http://127.0.0.1:9/course/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsUrlOpensItInBrowserAndCopiesIt() throws Exception {
        String url = BASE + "docs/page.html";
        ViewUrlActivity_ activity = start(storedItem(BASE, false), url);
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Course", activity.getSupportActionBar().getTitle());
        // The subtitle is the URL relative to the item's base: BASE + "docs/page.html" gives
        // "docs/page.html".
        assertEquals("docs/page.html", activity.getSupportActionBar().getSubtitle());

        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.action_open_in_browser).isVisible());
        // Open in browser starts an ACTION_VIEW intent for the same URL.
        menu.performIdentifierAction(R.id.action_open_in_browser, 0);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());

        // Copy link puts the URL in the primary clip and leaves the screen open.
        menu.performIdentifierAction(R.id.action_copy_link, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineFileUrlIsRelativeToItsFolderAndHasNoBrowserItem() throws Exception {
        ContentItem item = storedItem(BASE, true);
        // The folder ends with "/", so the subtitle below is the path after it.
        String folder = "file://" + PlayerApp.getAppContext().getContentManager().getContentItemExternalDir(item).getAbsolutePath() + "/";
        ViewUrlActivity_ activity = start(item, folder + "docs/a.pdf");
        assertEquals("docs/a.pdf", activity.getSupportActionBar().getSubtitle());
        // A file URL inside the offline folder hides Open in browser but keeps Copy link.
        assertFalse(menu(activity).findItem(R.id.action_open_in_browser).isVisible());
        assertTrue(menu(activity).findItem(R.id.action_copy_link).isVisible());
    }

    @Test
    public void otherSchemeIsHandedToAnotherAppAndScreenCloses() throws Exception {
        // A scheme such as mailto is passed on as ACTION_VIEW, and the viewer finishes instead of
        // loading it.
        ViewUrlActivity_ activity = start(storedItem(BASE, false), "mailto:someone@example.org");
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals(Uri.parse("mailto:someone@example.org"), handed.getData());
        assertTrue(activity.isFinishing());
    }

    private ViewUrlActivity_ start(ContentItem item, String url) {
        Intent intent = ViewUrlActivity_.intent(app).contentItem(item).url(url).get();
        ViewUrlActivity_ activity = Robolectric.buildActivity(ViewUrlActivity_.class, intent).setup().get();
        // Idling runs anything posted during startup before the caller's assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static Menu menu(ViewUrlActivity_ activity) {
        // The menu is read from the Toolbar that serves as the action bar.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }
}
