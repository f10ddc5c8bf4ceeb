/*
 * Handles a received broadcast by re-registering the notification through main, but only when main
 * reports the reboot preference as set.
 */
package com.gmail.nagamatu.drocap2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
    public BootReceiver()
    {
    }
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
	if (main.getRebootPreference(context))
	    main.registerNotify(context);
    }
}
