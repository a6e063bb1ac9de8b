package ispring.playerapp.js;

import static org.junit.Assert.*;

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
    private final List<Object> calls = new ArrayList<>();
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
    public void decodesNullBodyAndIgnoresOtherCommands() {
        assertFalse(handler.isCommandUrl("http://127.0.0.1/page.html"));
        handler.handleCommandUrl(command("tincanRequest",
                "{\"url\":\"http://lrs/s\",\"method\":\"GET\",\"headers\":{},\"postData\":null}"));
        // known but unhandled, and unknown commands do nothing
        handler.handleCommandUrl(command("addResizeListeners", ""));
        handler.handleCommandUrl(command("other", ""));

        // Only the tincanRequest command recorded anything: entry 0 is its id "5", entry 1 the
        // request.
        assertEquals(2, calls.size());
        // A JSON null postData decodes to a Java null, not to the text "null".
        assertNull(((TincanRequest) calls.get(1)).postData);
    }

    @Test
    public void rejectsMalformedCommandUrls() {
        // The cases are a wrong scheme, no id, no payload, a payload that is not a JSON array, and
        // a tincanRequest whose JSON has a url but no method or headers.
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
