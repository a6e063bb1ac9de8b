package ispring.playerapp.tincan;

import static ispring.playerapp.tincan.TincanSenderTest.clearQueue;
import static ispring.playerapp.tincan.TincanSenderTest.closedPorts;
import static ispring.playerapp.tincan.TincanSenderTest.storedBodies;
import static ispring.playerapp.tincan.TincanSenderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.tincan.ITincanSender.SendRequestResult.SendRequestStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowService;

import testutil.TestServer;

@RunWith(RobolectricTestRunner.class)
public class TincanServiceTest {
    private final Application m_app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        clearQueue();
    }

    /** Starts the service as the system would for its start intent. */
    private ShadowService runService() {
        return shadowOf(Robolectric.buildService(TincanService_.class, TincanService_.intent(m_app).get()).create().get());
    }

    private static void waitStopped(final ShadowService service) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isStoppedBySelf();
            }
        });
    }

    @Test
    public void queuedWhileOfflineThenResentOldestFirstUntilFirstPostponed() throws Exception {
        int[] ports = closedPorts(2);
        String lrs = "http://127.0.0.1:" + ports[0];
        String stillDown = "http://127.0.0.1:" + ports[1];
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic dTpw");
        headers.put("X-Experience-API-Version", "1.0.1");
        ITincanSender sender = PlayerApp.getAppContext().getTincanSender();
        TincanRequest[] queued = {
                new TincanRequest(lrs + "/lrs/statements", "POST", headers, "1"),
                new TincanRequest(lrs + "/lrs/missing", "POST", headers, "2"),
                new TincanRequest(lrs + "/lrs/state", "PUT", new HashMap<String, String>(), "3"),
                new TincanRequest(stillDown + "/lrs/statements", "POST", headers, "4"),
                new TincanRequest(lrs + "/lrs/statements", "POST", headers, "5")};
        for (TincanRequest request : queued) {
            assertEquals(SendRequestStatus.REQUEST_WAS_POSTPONED, sender.sendRequest(request).status());
        }

        // the LRS comes back on its port; it holds its answers until the service's start has returned
        final TestServer answers = new TestServer();
        answers.put("/lrs/statements", "[\"id\"]").put("/lrs/state", "");
        final CountDownLatch gate = new CountDownLatch(1);
        HttpServer back = HttpServer.create(new InetSocketAddress("127.0.0.1", ports[0]), 0);
        back.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                answers.handle(exchange);
            }
        });
        back.start();
        try {
            assertNotNull(m_app.getPackageManager().resolveService(TincanService_.intent(m_app).get(), 0));
            ShadowService service = runService();
            // doWork runs off the main thread: create() returned while the first request waits
            assertFalse(service.isStoppedBySelf());
            gate.countDown();
            waitStopped(service);
        } finally {
            back.stop(0);
            answers.stop();
        }

        // sent and failed ones went out oldest first with their stored headers and were deleted
        List<String> got = new ArrayList<String>();
        for (TestServer.Request request : answers.requests) {
            got.add(request.method + " " + request.path + " " + request.body);
        }
        assertEquals(Arrays.asList("POST /lrs/statements 1", "POST /lrs/missing 2", "PUT /lrs/state 3"), got);
        assertEquals(Collections.singletonList("Basic dTpw"), answers.requests.get(0).headers.get("Authorization"));
        assertEquals(Collections.singletonList("1.0.1"),
                answers.requests.get(1).headers.get("X-Experience-API-Version"));
        // it stopped at the first one still postponed and starts again in 60 s
        assertEquals(Arrays.asList("4", "5"), storedBodies());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        ShadowPendingIntent retry = shadowOf(alarm.operation);
        assertTrue(retry.isServiceIntent());
        assertEquals(TincanService_.class.getName(), retry.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void connectivityChangeStartsServiceOnlyWhileNetworkIsUp() throws Exception {
        shadowOf(m_app).clearStartedServices();
        m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TincanService_.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());

        shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(m_app).getNextStartedService());

        // started without a network, the service sends nothing, sets no alarm and stops
        TestServer lrs = new TestServer();
        try {
            PlayerApp.getAppContext().getTincanStorage().storeRequest(
                    new TincanRequest(lrs.url("/lrs/statements"), "POST", new HashMap<String, String>(), "1"));
            waitStopped(runService());
            assertTrue(lrs.requests.isEmpty());
        } finally {
            lrs.stop();
        }
        assertEquals(Collections.singletonList("1"), storedBodies());
        assertNull(shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
