/*
 * Checks what the splash screen does at launch: after a delay it opens the list and finishes, it
 * warns by toast when there is no active network, and it schedules the update alarms according to
 * do-not-disturb. alarms() and daily() read the shadow AlarmManager, and SettingActivityTest uses
 * them as well. Each test starts from reset() so that singletons from earlier tests don't carry
 * over.
 */
package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dortalix.deliverycoming.data.Configure;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/** The scheduled alarms by the action of the broadcast that each sends. */
	static Map<String, ScheduledAlarm> alarms() {
		Map<String, ScheduledAlarm> alarms = new HashMap<String, ScheduledAlarm>();
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Each alarm is keyed by the action of the intent its PendingIntent wraps; when two
			// alarms share an action, only the later one in the list stays in the map.
			alarms.put(shadowOf(a.operation).getSavedIntent().getAction(), a);
		}
		return alarms;
	}

	@Test
	public void opensTheListAfterTwoSecondsAndFinishes() throws Exception {
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
		// The sleep outlasts the two-second delay by 300 ms, and idling then runs whatever the
		// main looper has due.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DeliveryComingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void warnsWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the no-connection case.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(app().getString(R.string.nerwork_err_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutDoNotDisturbStartsUpdatesNow() {
		Robolectric.buildActivity(SplashActivity.class).setup(); // an earlier launch, with it on
		Configure.getInstance(app()).enableDnd(false);
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Map<String, ScheduledAlarm> alarms = alarms();
		// The second launch, with do-not-disturb off, must leave no CANCLE_ALARM from the first
		// launch. It must also set START_ALARM as a one-shot (interval 0) at or after now.
		assertFalse(alarms.containsKey("CANCLE_ALARM"));
		assertTrue(alarms.get("START_ALARM").triggerAtTime >= before);
		assertEquals(0, alarms.get("START_ALARM").interval);
	}

	/** Asserts that the alarm repeats daily from the next time of that hour, within a day. */
	static void daily(ScheduledAlarm alarm, int hour, long before) {
		// A day is 86,400,000 ms, and the interval must equal it exactly.
		long day = 24 * 60 * 60 * 1000L;
		assertEquals(day, alarm.interval);
		// one already past would fire at once
		assertTrue(alarm.triggerAtTime >= before && alarm.triggerAtTime <= before + day);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// For example, with hour 22 and a launch at 10:15, the trigger falls today at 22:00, which
		// is inside the window.
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
	}

	@Test
	public void withDoNotDisturbStartsUpdatesDailyAtItsEndAndCancelsThemAtItsStart() {
		Configure c = Configure.getInstance(app());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		c.setDndStart(22);
		c.setDndEnd(hour); // today's end has begun, so updates start tomorrow
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, ScheduledAlarm> alarms = alarms();
		daily(alarms.get("START_ALARM"), hour, before);
		daily(alarms.get("CANCLE_ALARM"), 22, before);
		// In this setup the test expects no alarm for the update service itself.
		assertFalse(alarms.containsKey(MessengerService.START_MSG_SERVICE));
	}
}
