package ispring.playerapp.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import ispring.playerapp.tincan.TincanRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandUrlHandlerTest {
    private final List<Object> calls = new ArrayList<Object>();
    private final CommandUrlHandler handler = new CommandUrlHandler(new ICommandProcessor() {
        @Override
        public void openUrl(String url) {
            calls.add(url);
        }

        @Override
        public void sendTincanRequest(String commandId, TincanRequest request) {
            calls.add(commandId);
            calls.add(request);
        }
    });

    private static String command(String name, String arg) {
        return "bsgmobile://" + name + "/5/" + Base64.encodeToString(new JSONArray().put(arg).toString().getBytes(), Base64.DEFAULT);
    }

    @Test
    public void decodesCommands() {
        assertFalse(handler.isCommandUrl("http://127.0.0.1/page.html"));
        handler.handleCommandUrl(command("openWindow", "http://example.org/a b?x=1&y=/2"));
        handler.handleCommandUrl(command("tincanRequest",
                "{\"url\":\"http://lrs/s?id=1\",\"method\":\"GET\",\"headers\":{\"A\":\"b\"},\"postData\":null}"));
        // known but unhandled, and unknown commands do nothing
        handler.handleCommandUrl(command("addResizeListeners", ""));
        handler.handleCommandUrl(command("other", ""));

        assertEquals(3, calls.size());
        assertEquals("http://example.org/a b?x=1&y=/2", calls.get(0));
        assertEquals("5", calls.get(1));
        TincanRequest request = (TincanRequest) calls.get(2);
        assertEquals("http://lrs/s?id=1", request.url);
        assertEquals("GET", request.method);
        assertEquals("{A=b}", request.headers.toString());
        assertNull(request.postData);
    }

    @Test
    public void rejectsMalformedCommandUrls() {
        String[] bad = {"http://example.org/", "bsgmobile://openWindow", "bsgmobile://openWindow/1",
                "bsgmobile://openWindow/1/" + Base64.encodeToString("{}".getBytes(), Base64.DEFAULT),
                command("tincanRequest", "{\"url\":\"http://lrs/\"}")};
        for (String url : bad) {
            try {
                handler.handleCommandUrl(url);
                fail(url);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertTrue(calls.isEmpty());
    }
}
