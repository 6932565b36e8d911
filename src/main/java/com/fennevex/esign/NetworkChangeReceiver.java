/*
 * Updates the shared Common.isNetworkConnected flag from a fresh ConnectionManager check on every
 * broadcast it receives.
 */
package com.fennevex.esign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Common.isNetworkConnected = new ConnectionManager(context).isConnectingToInternet();
    }
}
