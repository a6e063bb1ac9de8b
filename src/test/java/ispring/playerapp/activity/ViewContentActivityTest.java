/*
 * Robolectric tests for the content viewer: each test stores a ContentItem with storedItem, starts
 * ViewContentActivity_ through start, and then drives the WebView's clients, the action bar and
 * touch input by hand. They check which URL is loaded, which links are handed to ViewUrlActivity_,
 * which file requests get an empty body, and how fullscreen, pinching, rotation and custom views
 * change the layout. Queued main-thread work and animations only run when the test advances the
 * main looper, so start idles it and settle runs it on after each UI change. pinch builds a
 * two-finger gesture from MotionEvents made by touch, and assertViewUrlStarted reads the next
 * started intent from the application's shadow.
 */
package ispring.playerapp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppTestSupport.*;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.data.ContentItem;

import java.io.File;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import testutil.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ViewContentActivityTest {
    private TestServer server;
    /**
     * Set by start and read by the helpers, so start must run before them.
     */
    private ViewContentActivity_ activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadsContentAndHandlesCommandUrlsLinksAndUp() throws Exception {
        // Nothing is put on the server; its URL only serves as the item's online base.
        String base = server.url("/course/");
        start(storedItem(base, false));
        ShadowWebView web = shadowOf(webView);
        // The loaded URL is the base, the index file, the stored params "?a=1" and a "#insideApp"
        // fragment.
        assertEquals(base + "index.html?a=1#insideApp", web.getLastLoadedUrl());
        assertEquals("Course", activity.getSupportActionBar().getTitle());
        WebViewClient client = web.getWebViewClient();
        // Robolectric's WebView doesn't run pages, so the page callbacks are called directly; they
        // only need to complete without error.
        client.onPageStarted(webView, web.getLastLoadedUrl(), null);
        client.onPageFinished(webView, web.getLastLoadedUrl());

        // An openWindow command carries a Base64 JSON array of URLs; returning true means the
        // WebView doesn't navigate, and the URL is opened in the URL viewer instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "bsgmobile://openWindow/1/" + base64("[\"http://example.org/a\"]")));
        assertViewUrlStarted("http://example.org/a");

        // a page beside the index stays here; a link out of the content folder opens the viewer
        assertFalse(client.shouldOverrideUrlLoading(webView, base + "page2.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, base + "sub/page.html"));
        assertViewUrlStarted(base + "sub/page.html");
        // A link to another site is also taken over and handed to the URL viewer.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.org/b.html"));
        assertViewUrlStarted("http://example.org/b.html");

        // The Up button is found in the action bar by its standard content description; clicking
        // it finishes the activity.
        find(activity.findViewById(R.id.action_bar), v -> activity.getString(R.string.abc_action_bar_up_description)
                .equals(v.getContentDescription())).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineItemLoadsFromItsFolderAndFileRequestsOutsideGetEmptyBody() throws Exception {
        ContentItem item = storedItem(server.url("/course/"), true);
        File dir = PlayerApp.getAppContext().getContentManager().getContentItemExternalDir(item);
        // The folder and an empty index.html are created so the offline item has a file to load.
        dir.mkdirs();
        new File(dir, "index.html").createNewFile();
        // A sibling folder whose path starts with the content folder's path, to check that folder
        // membership is not a plain string-prefix test.
        new File(dir.getPath() + "2").mkdirs();
        start(item);
        String folder = "file://" + dir.getAbsolutePath();
        assertEquals(folder + "/index.html?a=1#insideApp", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Null lets the WebView handle the request itself: a file inside the folder and any
        // non-file URL pass.
        assertNull(client.shouldInterceptRequest(webView, folder + "/index.html"));
        assertNull(client.shouldInterceptRequest(webView, "http://example.org/x.js"));
        // Each is a file request outside the folder: an absolute path, an upper-case scheme, a
        // ".." escape and the sibling folder.
        for (String outside : new String[] {"file:///etc/passwd", "FILE:///etc/passwd", folder + "/../x.txt", folder + "2/index.html"}) {
            WebResourceResponse response = client.shouldInterceptRequest(webView, outside);
            assertNotNull(outside, response);
            // A read of -1 straight away means the response body is empty.
            assertEquals(-1, response.getData().read());
        }
    }

    @Test
    public void fullscreenHidesBarUntilPinchOutOrRotation() throws Exception {
        // The controller is kept to deliver a configuration change later.
        ActivityController<ViewContentActivity_> controller = start(storedItem(server.url("/course/"), false));
        View tooltip = activity.findViewById(R.id.scale_out_tooltip);
        fullscreenButton().performClick();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, tooltip.getVisibility());
        // The tooltip's fade animation waits 3000 ms before starting.
        assertEquals(3000, tooltip.getAnimation().getStartOffset()); // scale_out_tooltip_fade
        settle();
        // Once the bar is hidden, no visible Fullscreen item remains, so the helper returns null.
        assertNull(fullscreenButton());

        // while pinching, the bar's snapshot slides in; a small pinch stays in fullscreen
        View snapshot = activity.findViewById(R.id.actionBarView);
        // Span 300 to 250 moves the fingers 50 px closer; the check runs while both fingers are
        // still down.
        pinch(300, 250, () -> {
            assertEquals(View.VISIBLE, snapshot.getVisibility());
            assertTrue(((ViewGroup.MarginLayoutParams) snapshot.getLayoutParams()).topMargin < 0);
        });
        // Releasing the fingers hides the snapshot again.
        assertEquals(View.GONE, snapshot.getVisibility());
        settle();
        assertFalse(activity.getSupportActionBar().isShowing());
        // Span 300 to 200 brings the snapshot fully down (top margin 0), and on release the bar is
        // shown again and the tooltip hidden.
        pinch(300, 200, () -> assertEquals(0, ((ViewGroup.MarginLayoutParams) snapshot.getLayoutParams()).topMargin));
        settle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, tooltip.getVisibility());

        fullscreenButton().performClick();
        assertFalse(activity.getSupportActionBar().isShowing());
        // Rotating to landscape is delivered as a configuration change; assertSame shows the same
        // activity instance handles it, and it leaves fullscreen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        settle();
        assertSame(activity, controller.get());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, tooltip.getVisibility());
    }

    @Test
    public void customViewIsShownAndHidden() throws Exception {
        start(storedItem(server.url("/course/"), false));
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.custom_view_container);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // A one-element array so the lambda can record that the callback ran.
        boolean[] hidden = {false};

        // Showing a custom view puts it in the container and hides both the WebView and the action
        // bar.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));
        assertEquals(View.GONE, webView.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        // Hiding calls the stored callback, empties and hides the container and restores the
        // WebView and the bar.
        chrome.onHideCustomView();
        settle();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    /**
     * Shared with ViewUrlActivityTest: stores an item titled "Course" with params "?a=1" and the
     * given offline flag; its guid is "guid-Course", as assertViewUrlStarted expects.
     */
    static ContentItem storedItem(String base, boolean offline) throws Exception {
        return storeItem("Course", base, i -> {
            i.setParams("?a=1");
            i.setOffline(offline);
        });
    }

    private ActivityController<ViewContentActivity_> start(ContentItem item) {
        // The intent is built with the activity's generated builder, so the item travels as the
        // extra the activity reads.
        Intent intent = ViewContentActivity_.intent(RuntimeEnvironment.getApplication()).contentItem(item).get();
        // setup runs the activity through create, start and resume before anything is checked.
        ActivityController<ViewContentActivity_> controller = Robolectric.buildActivity(ViewContentActivity_.class, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView);
        // Idling runs anything posted during startup before the test's first assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs what the main thread has queued, the action bar's show animation included. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Each call consumes the next started intent, so calls must follow the order in which
     * activities were started.
     */
    private static void assertViewUrlStarted(String url) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewUrlActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra(ViewUrlActivity.EXTRA_URL));
        assertEquals("guid-Course", ((ContentItem) next.getParcelableExtra(ViewUrlActivity.EXTRA_CONTENT_ITEM)).getGuid());
    }

    /** The action bar's Fullscreen button, or null while it is hidden. */
    private View fullscreenButton() {
        // The isShown check makes the search fail while the action bar is hidden; the title match
        // ignores case.
        return find(activity.findViewById(R.id.action_bar), v -> v instanceof TextView && v.isShown()
                && "Fullscreen".equalsIgnoreCase(((TextView) v).getText().toString()));
    }

    /** Two fingers on the WebView, moved from span `from` together to span `to`. */
    private void pinch(int from, int to, Runnable beforeRelease) {
        // All events share one down time so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        // Pointer index 1 is encoded into the action bits so POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        webView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, from));
        webView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, from));
        // Moves go in steps of 10 px from `from` down to `to`; 300 to 250 sends six moves at spans
        // 300, 290, 280, 270, 260 and 250.
        for (int span = from; span >= to; span -= 10) {
            webView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, span));
        }
        // Runs while both fingers are down, so mid-gesture state can be checked.
        beforeRelease.run();
        webView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, to));
        webView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, to));
    }

    private static MotionEvent touch(long downTime, int action, int span) {
        // DOWN and UP carry only the first finger; every other action carries both.
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit either side of x=160; span 300 gives x=10 and x=310, which are 300
            // px apart.
            coords[i].x = 160 + (i == 0 ? -span : span) / 2;
            coords[i].y = 200;
        }
        // The remaining arguments are meta state, button state, x and y precision, device id and
        // edge flags, then a touchscreen source and no flags.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static String base64(String text) {
        // NO_WRAP keeps the encoding on one line so it fits inside the command URL; getBytes uses
        // the platform's default charset.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }
}
