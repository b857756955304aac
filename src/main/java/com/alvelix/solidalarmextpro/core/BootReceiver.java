package com.alvelix.solidalarmextpro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts {@link BootService} when the device boots.
 */
public class BootReceiver extends BroadcastReceiver {
	/**
	 * Starts the boot service
	 */
	@Override
	public void onReceive(Context ctx, Intent arg1) {
		// The service starts on any broadcast routed here; the intent's action is not checked.
		Intent intent = new Intent(ctx,BootService.class);
		ctx.startService(intent);
	}

}
