/*
 * Background service that replays stored Tin Can requests, oldest first, and then stops itself.
 * The work runs once per creation, on a background thread through AndroidAnnotations' @Background,
 * and onStartCommand does nothing, so starting an instance that is already running adds no extra
 * pass. If any request is postponed again, an alarm restarts the service a minute later; with no
 * network nothing is sent and no retry is scheduled.
 */
package ispring.playerapp.tincan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import ispring.playerapp.PlayerApp;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;

import utils.NetUtils;

@EService
public class TincanService extends Service {
    /**
     * Интервал между попытками
     */
    public static final int START_INTERVAL = 60000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so the system will not recreate the service if it is killed; retries come
        // from the alarm set in scheduleNextStart.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        doWork();
    }

    @Background
    protected void doWork() {
        final boolean requestsPostponed = sendRequests();
        if (requestsPostponed) {
            scheduleNextStart();
        }
        stopSelf();
    }

    private boolean sendRequests() {
        boolean requestsPostponed = false;
        if (NetUtils.isNetworkAvailable(this)) {
            final ITincanStorage storage = PlayerApp.getAppContext().getTincanStorage();
            final ITincanSender sender = PlayerApp.getAppContext().getTincanSender();
            ITincanSender.SendRequestResult result;
            do {
                final TincanRequest request = storage.getNextStoredRequest();
                if (request == null) {
                    break;
                }
                result = sender.sendPostponedRequest(request);
                // Sent and failed requests are deleted by sendPostponedRequest, which lets the
                // loop move on; the first postponed request ends the pass, because further sends
                // would hit the same unreachable server.
                if (result.status() == ITincanSender.SendRequestResult.SendRequestStatus.REQUEST_WAS_POSTPONED) {
                    requestsPostponed = true;
                    break;
                }
            } while (result != null);
        }
        return requestsPostponed;
    }

    private void scheduleNextStart() {
        // Targets the generated TincanService_ subclass; ELAPSED_REALTIME fires 60000 ms from now
        // and does not wake the device.
        final Intent tincanService = new Intent(this, TincanService_.class);
        final PendingIntent pendingTinCanService = PendingIntent.getService(this, 0, tincanService, 0);
        final AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + START_INTERVAL, pendingTinCanService);
    }
}
