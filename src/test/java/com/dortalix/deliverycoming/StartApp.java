package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.db.DeliveryDb;

import java.nio.file.Paths;

import kuaidi100.Kuaidi100Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the README's start command: the kuaidi100 stand-in serves its
 * sample data on loopback, the splash seeds the app's own two sample deliveries and leads to the
 * list after the background service has refreshed them, and what the list shows is printed.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		reset();
		Kuaidi100Server server = new Kuaidi100Server(0, Paths.get("stubs/kuaidi100/sample.txt"));
		System.setProperty("kuaidi100.url", server.url());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.setTestData();
		// what the START_ALARM's alarm starts
		Robolectric.buildService(MessengerService.class).create().startCommand(0, 1);
		until(() -> DeliveryDb.getDb(app()).getDeliveryInTrack(Configure.MODE_UNSIGNED_TRACKLIST).stream()
				.allMatch(d -> d.getLatestStatus() != null));

		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		DeliveryComingActivity list = Robolectric.buildActivity(DeliveryComingActivity.class, next).setup().get();
		ListView lv = list.getListView();
		System.out.println("\n" + list.getTitle() + " (" + lv.getAdapter().getCount() + ")");
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = DeliveryComingActivityTest.row(lv, i);
			System.out.println(String.join(" | ", DeliveryComingActivityTest.text(row, R.id.item_name),
					DeliveryComingActivityTest.text(row, R.id.item_expressCompany),
					DeliveryComingActivityTest.text(row, R.id.item_trackingNumber),
					DeliveryComingActivityTest.text(row, R.id.item_trackingTime),
					DeliveryComingActivityTest.text(row, R.id.item_trackingInfor)));
		}
		server.stop();
	}
}
