/*
 * Tests the delivery list screen: row order and content, a tap on a row, the settings menu item,
 * and adding through the menu dialog, including refusal of a duplicate. Rows are built straight
 * from the list's adapter. text and row are static so that DeliveryDetailActivityTest can reuse
 * them.
 */
package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.modle.DeliveryDetail;
import com.dortalix.deliverycoming.modle.DeliveryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeliveryComingActivityTest {
	DeliveryComingActivity list;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		// getView with a null convertView inflates a fresh row for that position.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void showsEveryDeliveryNewestFirst() {
		// The older delivery gets a scan, a latest time and status, and is marked signed, so its
		// row shows every field; the newer one stays bare.
		int old = add("书", "yuantong", "1467863290", DeliveryInfo.COLOR_BLUE);
		DeliveryDb db = DeliveryDb.getDb(app());
		DeliveryInfo d = db.getDelivery(old);
		d.addDetail(new DeliveryDetail(old, "2026-12-15 08:05", "北京   已到达"));
		d.setLatestTime("2026-12-15 08:05");
		d.setLatestStatus("北京   已到达");
		db.update(d);
		db.updateSigned(old, 1);
		add("鞋", "shunfeng", "106762869048", DeliveryInfo.COLOR_GREEN);

		ListView lv = Robolectric.buildActivity(DeliveryComingActivity.class).setup().get().getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// Newest first: the second delivery added is at position 0.
		View top = row(lv, 0);
		assertEquals("鞋", text(top, R.id.item_name));
		assertEquals("106762869048", text(top, R.id.item_trackingNumber));
		// A delivery with no status shows the delivery_msg_noStatus text and hides the signed
		// marker.
		assertEquals(app().getString(R.string.delivery_msg_noStatus), text(top, R.id.item_trackingInfor));
		assertEquals(View.GONE, top.findViewById(R.id.item_signed).getVisibility());
		View signed = row(lv, 1);
		assertEquals("2026-12-15 08:05", text(signed, R.id.item_trackingTime));
		// The status was stored with three spaces between its words; the row is expected to show a
		// single space.
		assertEquals("北京 已到达", text(signed, R.id.item_trackingInfor));
		assertEquals(View.VISIBLE, signed.findViewById(R.id.item_signed).getVisibility());
	}

	@Test
	public void aTapOpensTheDetailOfThatDelivery() {
		add("书", "yuantong", "1", 1);
		int second = add("鞋", "yuantong", "2", 1);
		DeliveryComingActivity a = Robolectric.buildActivity(DeliveryComingActivity.class).setup().get();
		// Position 0 is the newer delivery, so its id must be the trackId sent to the detail
		// screen.
		shadowOf(a.getListView()).performItemClick(0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DeliveryDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(second, next.getIntExtra("trackId", -1));
		// clickMenuItem(2) is MENU_SETTING.
		assertTrue(shadowOf(a).clickMenuItem(2));
		assertEquals(SettingActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private void addThroughTheMenu(DeliveryComingActivity a, String number) {
		shadowOf(a).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.add_company)).setSelection(3); // 圆通速递
		((EditText) dialog.findViewById(R.id.add_number)).setText(number);
		((EditText) dialog.findViewById(R.id.add_name)).setText("书");
		((RadioButton) dialog.findViewById(R.id.add_yellow)).setChecked(true);
		// OK runs the dialog listener. Idling lets DeliveryBroadcast reach the list's receiver
		// before the tests read the count.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addsADeliveryOnceAndTheListShowsIt() {
		DeliveryComingActivity a = Robolectric.buildActivity(DeliveryComingActivity.class).setup().get();
		addThroughTheMenu(a, "1467863290");
		ListView lv = a.getListView();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("圆通速递", text(row(lv, 0), R.id.item_expressCompany));
		DeliveryInfo stored = DeliveryDb.getDb(app()).getDelivery((int) lv.getAdapter().getItemId(0));
		// The stored company id is the code mapped from the spinner's name, and the yellow button
		// gives COLOR_YELLOW.
		assertEquals("yuantong", stored.getCompanyId());
		assertEquals(DeliveryInfo.COLOR_YELLOW, stored.getColor());

		// The same company and number again: isTrackExist matches, a track_exist toast is shown
		// and the count stays 1.
		addThroughTheMenu(a, "1467863290");
		assertEquals(app().getString(R.string.track_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, lv.getAdapter().getCount());
	}
}
