package ispring.playerapp.tincan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppTestSupport.*;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.activity.ViewContentActivity_;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.TincanRequestModel;
import ispring.playerapp.tincan.ITincanSender.SendRequestResult;
import ispring.playerapp.tincan.ITincanSender.SendRequestResult.SendRequestStatus;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;

import testutil.TestServer;

@RunWith(RobolectricTestRunner.class)
public class TincanSenderTest {
    private TestServer m_lrs;

    @Before
    public void setUp() throws Exception {
        m_lrs = new TestServer();
        clearQueue();
    }

    @After
    public void stopServer() {
        m_lrs.stop();
    }

    /** Ports on 127.0.0.1 with nothing listening (taken together, so they differ). */
    static int[] closedPorts(int count) throws Exception {
        ServerSocket[] sockets = new ServerSocket[count];
        int[] ports = new int[count];
        for (int i = 0; i < count; i++) {
            // Port 0 lets the OS pick a free port on the loopback address.
            sockets[i] = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            ports[i] = sockets[i].getLocalPort();
        }
        for (ServerSocket socket : sockets) {
            socket.close();
        }
        return ports;
    }

    /** The database outlives a test's application: each test starts with an empty queue. */
    static void clearQueue() throws Exception {
        PlayerApp.getAppContext().getDbHelper().getTincanRequestDao().deleteBuilder().delete();
    }

    /** Bodies of the rows in tincan_request, oldest first. */
    static List<String> storedBodies() throws Exception {
        List<String> bodies = new ArrayList<>();
        for (TincanRequestModel model : PlayerApp.getAppContext().getDbHelper().getTincanRequestDao()
                .queryBuilder().orderBy(TincanRequestModel.COLUMN_ID, true).query()) {
            bodies.add(model.getPostData());
        }
        return bodies;
    }

    private static String command(String id, String method, String url, String body) throws Exception {
        // The request the page would send: url, method, two headers, and the body as a string.
        JSONObject request = new JSONObject().put("url", url).put("method", method)
                .put("headers", new JSONObject().put("Content-Type", "application/json")
                        .put("X-Experience-API-Version", "1.0.1"))
                .put("postData", body);
        // As the page sends it, the request object travels as a string inside a one-element JSON
        // array, then as Base64 (java.util's encoder here).
        String data = new JSONArray().put(request.toString()).toString();
        return "bsgmobile://tincanRequest/" + id + "/"
                + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String answered(ShadowWebView webView, String id) throws Exception {
        // Polls until the last JavaScript run in the page contains this id as the first argument
        // of a call.
        waitFor("answer " + id, () -> {
            String js = webView.getLastEvaluatedJavascript();
            return js != null && js.contains("('" + id + "'");
        });
        return webView.getLastEvaluatedJavascript();
    }

    @Test
    public void contentScreenCommandSendsRequestAndAnswersPage() throws Exception {
        m_lrs.put("/lrs/statements", "[\"s1\"]");
        ContentItem item = storeItem("Course", m_lrs.url("/course/"), i -> {
        });
        // Builds the content screen for this item and runs it through setup, so its WebView and
        // client exist.
        ViewContentActivity_ activity = Robolectric.buildActivity(ViewContentActivity_.class,
                ViewContentActivity_.intent(RuntimeEnvironment.getApplication()).contentItem(item).get()).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();

        // sent: method, headers and body reach the LRS, its answer goes back to the page
        assertTrue(client.shouldOverrideUrlLoading(webView,
                command("7", "POST", m_lrs.url("/lrs/statements"), "{\"verb\":\"attempted\"}")));
        // The LRS body ["s1"] comes back with its quotes escaped inside the JavaScript string
        // argument.
        assertEquals("javascript: Tincan.MobileHttpTransport.onRequestComplete('7', true, '[\\\"s1\\\"]')",
                answered(shadow, "7"));
        TestServer.Request got = m_lrs.requests.get(0);
        assertEquals("POST /lrs/statements", got.method + " " + got.path);
        assertEquals(Collections.singletonList("1.0.1"), got.headers.get("X-Experience-API-Version"));
        assertEquals(Collections.singletonList("application/json"), got.headers.get("Content-Type"));
        assertEquals("{\"verb\":\"attempted\"}", got.body);

        // postponed: no server listening, the request is stored and the page hears success
        String dead = "http://127.0.0.1:" + closedPorts(1)[0] + "/lrs/state";
        // The port from closedPorts refuses the connection.
        client.shouldOverrideUrlLoading(webView, command("8", "PUT", dead, "{\"n\":8}"));
        assertEquals("javascript: Tincan.MobileHttpTransport.onRequestComplete('8', true, '')", answered(shadow, "8"));

        // failed after the body went out (answered 404): reported failed, not stored, unlike the postponed one
        client.shouldOverrideUrlLoading(webView, command("9", "POST", m_lrs.url("/lrs/missing"), "{\"n\":9}"));
        // The 404 makes the page hear false.
        assertEquals("javascript: Tincan.MobileHttpTransport.onRequestComplete('9', false, '')", answered(shadow, "9"));
        // Index 1, because the postponed PUT never reached this server.
        assertEquals("{\"n\":9}", m_lrs.requests.get(1).body);
        // Only the postponed PUT is queued.
        assertEquals(Collections.singletonList("{\"n\":8}"), storedBodies());
    }

    @Test
    public void getNotFoundIsSentEmptyAndPutReplacesStoredPutsToItsUrl() throws Exception {
        ITincanSender sender = PlayerApp.getAppContext().getTincanSender();
        Map<String, String> headers = new HashMap<>();
        // A GET answered 404 still counts as sent, returning an empty body and the status code.
        SendRequestResult get = sender.sendRequest(new TincanRequest(m_lrs.url("/lrs/state"), "GET", headers, null));
        assertEquals(SendRequestStatus.REQUEST_WAS_SENT, get.status());
        assertEquals("", get.response());
        assertEquals(404, get.responseCode());

        String dead = "http://127.0.0.1:" + closedPorts(1)[0] + "/lrs/state";
        // a GET is never queued
        assertEquals(SendRequestStatus.REQUEST_FAILED,
                sender.sendRequest(new TincanRequest(dead, "GET", headers, null)).status());
        SendRequestResult put = sender.sendRequest(new TincanRequest(dead, "PUT", headers, "1"));
        // A postponed result carries no response body and a code of 0.
        assertEquals(SendRequestStatus.REQUEST_WAS_POSTPONED, put.status());
        assertNull(put.response());
        assertEquals(0, put.responseCode());
        sender.sendRequest(new TincanRequest(dead, "POST", headers, "2"));
        // The query string makes this URL differ from dead.
        sender.sendRequest(new TincanRequest(dead + "?id=b", "PUT", headers, "3"));
        // The queue held PUT 1, POST 2 and PUT 3 to dead?id=b; this PUT to dead removes 1 and is
        // added last, giving 2, 3, 4.
        sender.sendRequest(new TincanRequest(dead, "PUT", headers, "4"));
        // the newer PUT dropped the older one to the same URL; the POST and the other URL's PUT stay
        assertEquals(Arrays.asList("2", "3", "4"), storedBodies());
    }
}
