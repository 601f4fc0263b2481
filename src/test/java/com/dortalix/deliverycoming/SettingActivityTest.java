/*
 * Drives the settings screen under Robolectric: each test taps a row, answers the dialog it opens,
 * and checks both the stored Configure value and the row's info text. The helpers tap and ok work
 * as a pair: tap returns the dialog that the click showed, and ok confirms it and drains the main
 * looper. The do-not-disturb test reuses the alarm helpers of SplashActivityTest. The ad test
 * follows the setting through to the detail screen.
 */
package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adview.AdViewLayout;
import com.dortalix.deliverycoming.data.Configure;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	SettingActivity a;
	Configure c;

	@Before
	public void setUp() throws Exception {
		// reset runs before the activity is built so that the activity gets fresh singletons
		// rather than ones an earlier test changed. c is fetched afterwards, so it is the
		// Configure instance the activity works on.
		reset();
		a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		c = Configure.getInstance(app());
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private AlertDialog tap(int row) {
		// getLatestAlertDialog assumes the click opened a dialog; for a row without one, it would
		// return whatever dialog was shown last.
		a.findViewById(row).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted to the main looper, so the stored values and the info
		// text are up to date before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsToggleAndStore() {
		// All three rows are asserted off after one click each, so they start enabled. A second
		// click on the LED row turns it back on, which shows that each click flips the stored
		// flag.
		a.findViewById(R.id.setting_noti_sound).performClick();
		a.findViewById(R.id.setting_noti_led).performClick();
		a.findViewById(R.id.setting_noti_vebrate).performClick();
		assertFalse(c.isSoundEnabled());
		assertFalse(c.isLedEnabled());
		assertFalse(c.isVebrateEnabled());
		a.findViewById(R.id.setting_noti_led).performClick();
		assertTrue(c.isLedEnabled());
	}

	@Test
	public void frequencyDialogStoresTheChoice() {
		assertEquals("1小时", text(R.id.setting_update_freq_info));
		AlertDialog dialog = tap(R.id.setting_update_freq);
		// Picking item 3 stores index 3 and changes the row's text from the default index's label
		// to item 3's label.
		shadowOf(dialog).clickOnItem(3);
		ok(dialog);
		assertEquals(3, c.getUpdateFreqIndex());
		assertEquals("4小时", text(R.id.setting_update_freq_info));
		// OK without a tap keeps it
		ok(tap(R.id.setting_update_freq));
		assertEquals(3, c.getUpdateFreqIndex());
	}

	@Test
	public void soundDialogOffersTheDefaultSound() {
		assertEquals(a.getString(R.string.setting_default_sound), text(R.id.setting_sound_type_info));
		AlertDialog dialog = tap(R.id.setting_sound_type);
		assertEquals(a.getString(R.string.setting_default_sound), dialog.getListView().getAdapter().getItem(0));
		// a device can play its sounds; Robolectric's media player needs to be told that it can
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(dialog).clickOnItem(0); // plays the preview
		ok(dialog);
		// Item 0 of the list is the default sound, and it is stored as index -1 rather than 0.
		assertEquals(-1, c.getSoundIndex());
		// a stored sound that the list no longer holds shows as the default
		c.setSound(2);
		// The activity is rebuilt so that the info text is worked out again from the stored index
		// 2.
		a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(a.getString(R.string.setting_default_sound), text(R.id.setting_sound_type_info));
	}

	@Test
	public void doNotDisturbDialogStoresTheHoursAndSchedulesTheAlarms() {
		AlertDialog dialog = tap(R.id.setting_dnd_time);
		((SeekBar) dialog.findViewById(R.id.dnd_start_seek)).setProgress(5);
		((SeekBar) dialog.findViewById(R.id.dnd_end_seek)).setProgress(0);
		// The test sets start progress 5 and end progress 0. The asserts trace these to the 23:00
		// label, a stored start hour of 23 and a stored end hour of 7.
		assertEquals(a.getString(R.string.setting_dnd_start_time) + "23:00",
				((TextView) dialog.findViewById(R.id.setting_start_time)).getText().toString());
		// before bounds the alarm times: each daily alarm must fire no earlier than this instant
		// and within a day of it.
		long before = System.currentTimeMillis();
		ok(dialog);
		assertEquals(23, c.getDndStart());
		assertEquals(7, c.getDndEnd());
		assertEquals(a.getString(R.string.setting_dnd_enable_text) + "23:00 - 7:00", text(R.id.setting_dnd_info));
		// START_ALARM fires daily at the end of the quiet hours (7) and CANCLE_ALARM at their
		// start (23).
		Map<String, ScheduledAlarm> alarms = SplashActivityTest.alarms();
		SplashActivityTest.daily(alarms.get("START_ALARM"), 7, before);
		SplashActivityTest.daily(alarms.get("CANCLE_ALARM"), 23, before);
		// updates run from now on only outside the quiet hours
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertEquals(hour >= 7 && hour < 23, alarms.containsKey(MessengerService.START_MSG_SERVICE));
	}

	@Test
	public void adPositionPicksTheDetailLayout() {
		AlertDialog dialog = tap(R.id.setting_adposition);
		shadowOf(dialog).clickOnItem(1);
		ok(dialog);
		// Choosing item 1 shows a toast and sets the row's text to that item's label.
		assertEquals(a.getString(R.string.change_ad_position), ShadowToast.getTextOfLatestToast());
		assertEquals("底部", text(R.id.setting_adposition_info));
		// A delivery is added so that the detail screen has a trackId to open. With the ad at the
		// bottom, the ad layout must be the last child of its parent and must hold the ad view.
		int id = add("书", "yuantong", "1", 1);
		ActivityController<DeliveryDetailActivity> detail = Robolectric.buildActivity(DeliveryDetailActivity.class,
				new Intent(app(), DeliveryDetailActivity.class).putExtra("trackId", id)).setup();
		ViewGroup ad = detail.get().findViewById(R.id.adLayout);
		ViewGroup root = (ViewGroup) ad.getParent();
		assertSame(ad, root.getChildAt(root.getChildCount() - 1));
		assertTrue(ad.getChildAt(0) instanceof AdViewLayout);
		// The controller is destroyed so the detail activity ends its lifecycle within this test.
		detail.destroy();
	}

	@Test
	public void feedbackAndAbout() {
		a.findViewById(R.id.setting_feedback).performClick();
		// The feedback row only shows this toast; the test expects nothing else from it.
		assertEquals("意见反馈(替身,不会发送)", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.setting_about_us).performClick();
		// The intent the About row started is used as-is to build the About screen, so any extras
		// it carries reach that screen too.
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("版本:1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
	}
}
