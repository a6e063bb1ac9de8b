/*
 * When a broadcast arrives and a network is available, starts TincanService_ to try sending tin
 * can packages. When no network is available, the broadcast is ignored.
 */
package ispring.playerapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ispring.playerapp.tincan.TincanService_;

import utils.NetUtils;

public class NetworkStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Check network presence.
        if (NetUtils.isNetworkAvailable(context)) {
            // Try to send tin can packages.
            TincanService_.intent(context).start();
        }
    }
}
