/*
 * Starts or stops the periodic background update. On START_ALARM it sets a repeating RTC_WAKEUP
 * alarm that fires now and then every Configure.getUpdateFreq() milliseconds, starting
 * MessengerService with START_MSG_SERVICE; any other action cancels that alarm.
 */
package com.dortalix.deliverycoming.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortalix.deliverycoming.MessengerService;
import com.dortalix.deliverycoming.data.Configure;

/**
 * START_ALARM sets a repeating alarm, from now and every Configure.getUpdateFreq(), that starts
 * MessengerService; CANCLE_ALARM cancels it.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent service = new Intent(context, MessengerService.class);
		service.setAction(MessengerService.START_MSG_SERVICE);
		// Both branches build the same request code, intent and flags, so the PendingIntent given
		// to cancel matches the one the alarm was set with.
		PendingIntent serviceIntent = PendingIntent.getService(context, 0, service, 0);
		if ("START_ALARM".equals(intent.getAction())) {
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
					Configure.getInstance(context).getUpdateFreq(), serviceIntent);
		} else {
			alarm.cancel(serviceIntent);
		}
	}
}
