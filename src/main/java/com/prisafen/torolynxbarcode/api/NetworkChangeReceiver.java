/*
 * Forwards every broadcast it receives to WebService's connectivity handler without inspecting the
 * intent.
 */
package com.prisafen.torolynxbarcode.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        WebService.getInstance().onConnectivityChanged();
    }

}
