/*
 * Takes camera-button broadcasts and hands them to DrocapService. Copies the service re-broadcasts
 * carry FLAG_FROM_BACKGROUND and pass through, so each event makes one hop.
 */
package com.gmail.nagamatu.drocap2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ButtonReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
	if ((intent.getFlags() & Intent.FLAG_FROM_BACKGROUND) == 0) { // original event, not the one re-broadcast by DrocapService
	    abortBroadcast();

	    Intent i = new Intent(context, DrocapService.class);
	    i.addCategory(DrocapService.CATEGORY_KEY_EVENT);
	    i.putExtras(intent);

	    context.startService(i);
	}
    }
}
