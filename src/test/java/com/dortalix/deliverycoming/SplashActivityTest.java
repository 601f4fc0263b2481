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
			alarms.put(shadowOf(a.operation).getSavedIntent().getAction(), a);
		}
		return alarms;
	}

	@Test
	public void opensTheListAfterTwoSecondsAndFinishes() throws Exception {
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DeliveryComingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void warnsWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(app().getString(R.string.nerwork_err_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutDoNotDisturbStartsUpdatesNow() {
		Configure.getInstance(app()).enableDnd(false);
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Map<String, ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		assertTrue(alarms.get("START_ALARM").triggerAtTime >= before);
		assertEquals(0, alarms.get("START_ALARM").interval);
	}

	@Test
	public void withDoNotDisturbStartsUpdatesDailyAtItsEndAndCancelsThemAtItsStart() {
		Configure c = Configure.getInstance(app());
		c.setDndStart(22);
		c.setDndEnd(8);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		long day = 24 * 60 * 60 * 1000L;
		Map<String, ScheduledAlarm> alarms = alarms();
		assertEquals(day, alarms.get("START_ALARM").interval);
		assertEquals(day, alarms.get("CANCLE_ALARM").interval);
		// within the second the code and the test read the clock
		long start = midnight.getTimeInMillis() + 8 * 60 * 60 * 1000L;
		assertEquals(start, alarms.get("START_ALARM").triggerAtTime, 1000);
		assertEquals(start + 14 * 60 * 60 * 1000L, alarms.get("CANCLE_ALARM").triggerAtTime, 1000);
	}
}
