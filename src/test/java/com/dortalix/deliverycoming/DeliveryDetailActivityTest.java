/*
 * Tests the delivery detail screen, opened with a trackId extra as the list does. It covers
 * showing the stored delivery, refresh storing new scans with the list following, typing in a code
 * a company asks for, sign and unsign, delete, and sharing by SMS or mail. setUp calls reset(),
 * gives standIn one scan and adds a matching delivery. tearDown destroys the controller, so every
 * test must call open() at least once.
 */
package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.net.HttpClient;

import java.lang.reflect.Field;
import java.util.Map;

import kuaidi100.Kuaidi100Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeliveryDetailActivityTest {
	/**
	 * Two scans for the same number, T2 the later one. Fields are tab-separated: company, number,
	 * time and status.
	 */
	static final String T1 = "yuantong\t1467863290\t2026-12-14 09:12:00\t上海 已收件";
	static final String T2 = "yuantong\t1467863290\t2026-12-15 08:05:00\t北京 已到达";
	ActivityController<DeliveryDetailActivity> controller;
	DeliveryDetailActivity a;
	int id;

	@Before
	public void setUp() throws Exception {
		reset();
		standIn(T1);
		id = add("书", "yuantong", "1467863290", DeliveryInfo.COLOR_YELLOW);
	}

	@After
	public void tearDown() {
		controller.destroy(); // ends the arrow's blinking
	}

	/** Opens the detail screen as the list does on a tap. */
	private void open() {
		Intent i = new Intent(app(), DeliveryDetailActivity.class).putExtra("trackId", id);
		controller = Robolectric.buildActivity(DeliveryDetailActivity.class, i).setup();
		a = controller.get();
	}

	/** Stores what the stand-in has now, as a refresh does. */
	private void fetch() {
		// A refresh without a code (null), stored through update just as the screen would store
		// it.
		DeliveryInfo d = DeliveryDb.getDb(app()).getDelivery(id);
		HttpClient.newInstance().updateDeliveryDetails(d, null);
		DeliveryDb.getDb(app()).update(d);
	}

	private void refresh(String toast) throws Exception {
		// Resetting first makes until() wait for this refresh's toast, not one left over from
		// earlier.
		ShadowToast.reset();
		a.findViewById(R.id.b_refresh).performClick();
		until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private String status(int row) {
		LinearLayout area = a.findViewById(R.id.status_area);
		return ((TextView) area.getChildAt(row).findViewById(R.id.t_status)).getText().toString();
	}

	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshStoresNewScansAndTheListFollows() throws Exception {
		fetch();
		// The list is built before the refresh so that its receiver can show the new status.
		ListView list = Robolectric.buildActivity(DeliveryComingActivity.class).setup().get().getListView();
		open();
		assertEquals("书", ((TextView) a.findViewById(R.id.t_title)).getText().toString());
		assertEquals("快递单号:1467863290", ((TextView) a.findViewById(R.id.delivery_number)).getText().toString());
		assertEquals(R.drawable.bg_yellow,
				shadowOf(a.findViewById(R.id.detail_content).getBackground()).getCreatedFromResId());
		// status_area holds one row per stored scan, and only T1 is stored so far.
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.status_area)).getChildCount());

		// After write the server answers with both scans, so the refresh must store T2 and name it
		// in its toast.
		write(T1, T2);
		refresh("最新状态:北京 已到达");
		assertEquals("北京 已到达", status(0));
		assertEquals("上海 已收件", status(1));
		assertEquals(2, DeliveryDb.getDb(app()).getDetails(id).size());
		assertEquals("北京 已到达", DeliveryComingActivityTest.text(DeliveryComingActivityTest.row(list, 0),
				R.id.item_trackingInfor));

		// A second refresh finds nothing new and shows noupdate.
		refresh(a.getString(R.string.noupdate));
	}

	@Test
	public void aCompanyThatAsksForACodeGetsItTypedIn() throws Exception {
		// The second line makes that company ask for a code, as HttpClientTest also relies on.
		write("shentong\t668012345678\t2026-12-16 13:00:00\t杭州 已收件", "valicode\tshentong");
		id = add("茶", "shentong", "668012345678", DeliveryInfo.COLOR_BLUE);
		open();
		a.findViewById(R.id.b_refresh).performClick();
		// the progress dialog first, then the one with the code
		until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The code dialog's custom view is a LinearLayout holding the code image first and the
		// input field second.
		LinearLayout view = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		assertNotNull(((BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable()).getBitmap());
		// The expected code is read by reflection from the server's private codes map, keyed by
		// company code.
		Field codes = Kuaidi100Server.class.getDeclaredField("codes");
		codes.setAccessible(true);
		((EditText) view.getChildAt(1)).setText(((Map<?, ?>) codes.get(server)).get("shentong").toString());
		// OK sends the typed code with the query, which must then store the scan.
		ok();
		until(() -> "最新状态:杭州 已收件".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("杭州 已收件", status(0));
		assertEquals("杭州 已收件", DeliveryDb.getDb(app()).getDelivery(id).getLatestStatus());
	}

	@Test
	public void signHidesRefreshAndUnsignBringsItBack() {
		open();
		View refresh = a.findViewById(R.id.b_refresh);
		// img_sign toggles. The first confirmed click signs and hides refresh; the second unsigns
		// and shows it again.
		a.findViewById(R.id.img_sign).performClick();
		ok();
		assertEquals(View.GONE, refresh.getVisibility());
		assertTrue(DeliveryDb.getDb(app()).getDelivery(id).isSigned());
		a.findViewById(R.id.img_sign).performClick();
		ok();
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertFalse(DeliveryDb.getDb(app()).getDelivery(id).isSigned());
	}

	private RoboMenuItem menu(int index) {
		// onCreateOptionsMenu fills a fresh RoboMenu so items can be picked by position: 0 is
		// delete, 1 is share.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return (RoboMenuItem) menu.getItem(index);
	}

	@Test
	public void deleteTakesTheDeliveryAndItsScans() {
		fetch();
		open();
		menu(0).click();
		ok();
		// Confirming delete finishes the screen and removes both the row and its scans.
		assertTrue(a.isFinishing());
		assertNull(DeliveryDb.getDb(app()).getDelivery(id));
		assertNull(DeliveryDb.getDb(app()).getDetails(id));
	}

	@Test
	public void sharesByMessageOrMailOnlyWithAStatus() throws Exception {
		open();
		// With no stored status, share only shows t_share_noinfo. The controller is destroyed so
		// that open() can build a new one.
		menu(1).click();
		assertEquals(a.getString(R.string.t_share_noinfo), ShadowToast.getTextOfLatestToast());
		controller.destroy();

		write(T1, T2);
		fetch();
		open();
		menu(1).click();
		// OK on the choice dialog with its default choice starts an SMS intent: the name, a
		// newline, then the latest status.
		ok();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("书\n北京 已到达", sms.getStringExtra("sms_body"));
		menu(1).click();
		// Item 1 picks mail. The body lists each scan's status newest first, each followed by a
		// newline.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ok();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals("mailto:", mail.getDataString());
		assertEquals("书", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("北京 已到达\n上海 已收件\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
