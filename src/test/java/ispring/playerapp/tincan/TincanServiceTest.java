/*
 * Checks TincanService_, which resends queued Tin Can requests, and the connectivity broadcast
 * that starts it. Requests are first postponed by ITincanSender against closed ports, then a
 * TestServer opens on one of those ports. The service sends the queue oldest first, deletes what
 * was sent or failed, stops at the first request still postponed and sets a 60 s alarm to run
 * again. A second test checks that the broadcast starts the service only with an active network,
 * and that the service does nothing without one.
 */
package ispring.playerapp.tincan;

import static ispring.playerapp.tincan.TincanSenderTest.clearQueue;
import static ispring.playerapp.tincan.TincanSenderTest.closedPorts;
import static ispring.playerapp.tincan.TincanSenderTest.storedBodies;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppTestSupport.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.tincan.ITincanSender.SendRequestResult.SendRequestStatus;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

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
        // Only the service's create step is run here, and sending starts from it.
        return shadowOf(Robolectric.buildService(TincanService_.class, TincanService_.intent(m_app).get()).create().get());
    }

    /** Waits with the clock kept still, so the retry alarm's time can be checked exactly. */
    private static void waitStopped(ShadowService service) throws Exception {
        waitFor("service stopped", 0, service::isStoppedBySelf);
    }

    @Test
    public void queuedWhileOfflineThenResentOldestFirstUntilFirstPostponed() throws Exception {
        // ports[0] later comes back as the LRS; ports[1] stays closed for the whole test.
        int[] ports = closedPorts(2);
        String lrs = "http://127.0.0.1:" + ports[0];
        String stillDown = "http://127.0.0.1:" + ports[1];
        Map<String, String> headers = new HashMap<>();
        // This header is stored with the requests and must go out again when they are resent.
        headers.put("Authorization", "Basic dTpw");
        ITincanSender sender = PlayerApp.getAppContext().getTincanSender();
        // Expected on resend: 1 is sent, 2 fails (/lrs/missing is not served), 3 is sent, 4 is
        // still postponed because its port stays closed, and 5 is never tried because the service
        // stops at 4.
        TincanRequest[] queued = {
                new TincanRequest(lrs + "/lrs/statements", "POST", headers, "1"),
                new TincanRequest(lrs + "/lrs/missing", "POST", headers, "2"),
                new TincanRequest(lrs + "/lrs/state", "PUT", new HashMap<>(), "3"),
                new TincanRequest(stillDown + "/lrs/statements", "POST", headers, "4"),
                new TincanRequest(lrs + "/lrs/statements", "POST", headers, "5")};
        for (TincanRequest request : queued) {
            // Nothing listens yet, so all five are queued in this order.
            assertEquals(SendRequestStatus.REQUEST_WAS_POSTPONED, sender.sendRequest(request).status());
        }

        // the LRS comes back on its port; it holds its first answer until the service's start has returned
        TestServer answers = new TestServer(ports[0]).put("/lrs/statements", "[\"id\"]").put("/lrs/state", "");
        answers.hold("/lrs/statements");
        try {
            // The service's intent must resolve, so the service has to be declared for the app.
            assertNotNull(m_app.getPackageManager().resolveService(TincanService_.intent(m_app).get(), 0));
            ShadowService service = runService();
            // doWork runs off the main thread: create() returned while the first request waits
            assertFalse(service.isStoppedBySelf());
            answers.release();
            waitStopped(service);
        } finally {
            answers.stop();
        }

        // sent and failed ones went out oldest first with their stored headers and were deleted
        List<String> got = new ArrayList<>();
        for (TestServer.Request request : answers.requests) {
            got.add(request.method + " " + request.path + " " + request.body);
        }
        // Request 4 and later ones never reached this server.
        assertEquals(Arrays.asList("POST /lrs/statements 1", "POST /lrs/missing 2", "PUT /lrs/state 3"), got);
        assertEquals(Collections.singletonList("Basic dTpw"), answers.requests.get(0).headers.get("Authorization"));
        // it stopped at the first one still postponed and starts again in 60 s
        assertEquals(Arrays.asList("4", "5"), storedBodies());
        // The clock stayed still during waitStopped, so the trigger must be exactly now plus 60000
        // ms on the elapsed-realtime clock.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        ShadowPendingIntent retry = shadowOf(alarm.operation);
        // The alarm's operation starts this same service.
        assertTrue(retry.isServiceIntent());
        assertEquals(TincanService_.class.getName(), retry.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void connectivityChangeStartsServiceOnlyWhileNetworkIsUp() throws Exception {
        // Clears earlier starts, so the next check sees only this broadcast's.
        shadowOf(m_app).clearStartedServices();
        m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the broadcast is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric reports an active network by default, so the service is started.
        assertEquals(TincanService_.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());

        // No active network now.
        shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(m_app).getNextStartedService());

        // started without a network, the service sends nothing, sets no alarm and stops
        TestServer lrs = new TestServer();
        try {
            // Stored straight into the queue with a reachable URL, so only the missing network
            // stops it going out.
            PlayerApp.getAppContext().getTincanStorage().storeRequest(
                    new TincanRequest(lrs.url("/lrs/statements"), "POST", new HashMap<>(), "1"));
            waitStopped(runService());
            assertTrue(lrs.requests.isEmpty());
        } finally {
            lrs.stop();
        }
        assertEquals(Collections.singletonList("1"), storedBodies());
        // Without a network there is nothing to retry for, so no alarm is set.
        assertNull(shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
