/*
 * Tests the background update path. START_ALARM and CANCLE_ALARM add and remove the repeating
 * alarm, and one run of MessengerService stores new scans for unsigned deliveries only and posts a
 * notification for the changed delivery. Inside do-not-disturb hours nothing is posted. setUp
 * calls reset(), gives standIn one scan line for tracking number 1 and one for number 2, and keeps
 * the NotificationManager that the tests inspect.
 */
package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.db.DeliveryDb;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		reset();
		standIn("yuantong\t1\t2026-12-15 08:05:00\t北京 已到达", "yuantong\t2\t2026-12-15 09:00:00\t已签收");
		notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Sends the action, idles the main looper so AlarmReceiver runs, and then returns whatever the
	 * alarm manager now holds.
	 */
	private List<ScheduledAlarm> broadcast(String action) {
		app().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void startAlarmRepeatsTheServiceAndCancelAlarmStopsIt() throws Exception {
		Configure.getInstance(app()).setUpdateFreq(2);
		List<ScheduledAlarm> alarms = broadcast("START_ALARM");
		assertEquals(1, alarms.size());
		// setUpdateFreq(2) stores index 2, which getUpdateFreq turns into two hours: 2*60*60*1000
		// = 7,200,000 ms.
		assertEquals(2 * 60 * 60 * 1000L, alarms.get(0).interval);
		// Firing the alarm's PendingIntent must start MessengerService with START_MSG_SERVICE.
		alarms.get(0).operation.send();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(MessengerService.class.getName(), started.getComponent().getClassName());
		assertEquals(MessengerService.START_MSG_SERVICE, started.getAction());
		assertTrue(broadcast("CANCLE_ALARM").isEmpty());
	}

	/** Runs the service once, as the alarm starts it, until the open delivery is updated. */
	private void runService(int open) throws Exception {
		// startCommand(0, 1) passes no flags and start id 1. The result is then awaited with
		// until() rather than read at once.
		Robolectric.buildService(MessengerService.class).create().startCommand(0, 1);
		until(() -> DeliveryDb.getDb(app()).getDelivery(open).getLatestStatus() != null);
	}

	@Test
	public void updatesUnsignedDeliveriesAndNotifiesTheChange() throws Exception {
		// DND is turned off so the outcome does not depend on the hour the test runs at.
		Configure.getInstance(app()).enableDnd(false);
		int open = add("书", "yuantong", "1", 1);
		int signed = add("鞋", "yuantong", "2", 1);
		// The signed delivery must be skipped: its status stays null even though a scan line
		// exists for its number.
		DeliveryDb.getDb(app()).updateSigned(signed, 1);
		runService(open);
		until(() -> shadowOf(notifications).size() > 0);
		assertNull(DeliveryDb.getDb(app()).getDelivery(signed).getLatestStatus());
		assertEquals(1, shadowOf(notifications).size());
		// The notification is looked up by the delivery's id. Its title is track_updated followed
		// by the name, and its text is the latest status.
		Notification n = shadowOf(notifications).getNotification(open);
		assertEquals(app().getString(R.string.track_updated) + "书", shadowOf(n).getContentTitle());
		assertEquals("北京 已到达", shadowOf(n).getContentText());

		// a tap opens the detail; Back there brings the list forward
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		ActivityController<DeliveryDetailActivity> c = Robolectric.buildActivity(DeliveryDetailActivity.class, tap).setup();
		DeliveryDetailActivity detail = c.get();
		assertEquals("书", ((android.widget.TextView) detail.findViewById(R.id.t_title)).getText().toString());
		// Back on the detail screen must bring the list forward with
		// FLAG_ACTIVITY_REORDER_TO_FRONT and finish the detail.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(detail).getNextStartedActivity();
		assertEquals(DeliveryComingActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(detail.isFinishing());
		c.destroy();
	}

	@Test
	public void nothingIsPostedInDoNotDisturbHours() throws Exception {
		// on, and this hour (or the next, should it turn meanwhile) falls inside
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// At hour 14, for example, the window becomes 13 to 15. DND is on by default, so no
		// enableDnd call is needed.
		Configure.getInstance(app()).setDndStart(hour - 1);
		Configure.getInstance(app()).setDndEnd(hour + 1);
		int open = add("书", "yuantong", "1", 1);
		runService(open);
		Thread.sleep(2000); // time enough for the notification to follow the stored scan
		assertEquals(0, shadowOf(notifications).size());
	}
}
