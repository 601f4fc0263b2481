package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.modle.DeliveryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeliveryDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		reset();
		standIn("yuantong\t1467863290\t2026-12-14 09:12:00\t已收件",
				"yuantong\t1467863290\t2026-12-15 08:05:00\t已到达");
	}

	private ActivityController<DeliveryDetailActivity> open(int id) {
		Intent i = new Intent(app(), DeliveryDetailActivity.class).putExtra("trackId", id);
		return Robolectric.buildActivity(DeliveryDetailActivity.class, i).setup();
	}

	@Test
	public void refreshStoresNewScans() throws Exception {
		int id = add("书", "yuantong", "1467863290", DeliveryInfo.COLOR_BLUE);
		ActivityController<DeliveryDetailActivity> c = open(id);
		DeliveryDetailActivity a = c.get();
		((Button) a.findViewById(R.id.b_refresh)).performClick();
		until(() -> "最新状态:已到达".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		LinearLayout area = a.findViewById(R.id.status_area);
		assertEquals(2, area.getChildCount());
		assertEquals("已到达", ((TextView) area.getChildAt(0).findViewById(R.id.t_status)).getText().toString());
		assertEquals("已到达", DeliveryDb.getDb(app()).getDelivery(id).getLatestStatus());
		c.destroy();
	}
}
