/*
 * Tests DeliveryDb and DeliveryDbAdapter against the database file: storing a delivery with its
 * scans, updating only with new scans, deleting scans along with the delivery, lookups by number
 * and company, rebuilding a version-1 file, and leaving signed deliveries out. setUp calls reset()
 * and takes the shared handle from DeliveryDb.getDb.
 */
package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.db.DeliveryDbAdapter;
import com.dortalix.deliverycoming.modle.DeliveryDetail;
import com.dortalix.deliverycoming.modle.DeliveryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeliveryDbTest {
	DeliveryDb db;

	@Before
	public void setUp() throws Exception {
		reset();
		db = DeliveryDb.getDb(app());
	}

	@Test
	public void storesADeliveryWithItsScansNewestFirst() {
		DeliveryInfo d = new DeliveryInfo();
		d.setName("书");
		d.setCompanyId("yuantong");
		d.setExpComName("圆通速递");
		d.setExpressNu("1467863290");
		d.setColor(DeliveryInfo.COLOR_GREEN);
		// Scans are added oldest first. addDetail puts each newer one at the head, so t2 reads
		// back at index 0.
		d.addDetail(new DeliveryDetail(0, "t1", "已收件"));
		d.addDetail(new DeliveryDetail(0, "t2", "已到达"));
		d.setLatestTime("t2");
		// add returns the new row id as a long.
		int id = (int) db.add(d);

		DeliveryInfo read = db.getDelivery(id);
		assertEquals("书", read.getName());
		assertEquals("圆通速递", read.getExpComName());
		assertEquals(DeliveryInfo.COLOR_GREEN, read.getColor());
		assertFalse(read.isSigned());
		assertEquals("t2", read.getDetail().get(0).getTime());
		assertEquals("t1", read.getDetail().get(1).getTime());
		assertEquals("t2", db.getLatestUpdateTime(id));
		// An id with no row gives null, and a delivery with no scans gives null details rather
		// than an empty list.
		assertNull(db.getDelivery(id + 1));
		assertNull(db.getDetails(add("空", "shunfeng", "1", 1)));
	}

	@Test
	public void updateStoresOnlyNewScans() {
		int id = add("书", "yuantong", "1467863290", 1);
		DeliveryInfo d = db.getDelivery(id);
		// update returns true only when it stores something new. It is false with no scans, and
		// false again once the same scan is already stored.
		assertFalse(db.update(d));
		d.addDetail(new DeliveryDetail(id, "t1", "已收件"));
		d.setLatestTime("t1");
		d.setLatestStatus("已收件");
		assertTrue(db.update(d));
		assertFalse(db.update(d));
		assertEquals("已收件", db.getDelivery(id).getLatestStatus());
		assertEquals(1, db.getDetails(id).size());
	}

	@Test
	public void deleteTakesTheScansToo() {
		int id = add("书", "yuantong", "1467863290", 1);
		DeliveryInfo d = db.getDelivery(id);
		d.addDetail(new DeliveryDetail(id, "t1", "已收件"));
		db.update(d);
		db.delete(id);
		assertNull(db.getDelivery(id));
		assertNull(db.getDetails(id));
	}

	@Test
	public void findsDeliveriesByNumberAndCompany() {
		int id = add("书", "yuantong", "1467863290", 1);
		DeliveryInfo d = db.getDelivery(id);
		d.setExpComName("圆通速递");
		d.setName("新书");
		// updateDeliveryInfo rewrites the info of the row with the given id and reports true.
		assertTrue(db.updateDeliveryInfo(d, id));
		assertEquals("新书", db.getDelivery(id).getName());
		// isTrackExist matches the company name, the adapter's lookups its code
		assertTrue(db.isTrackExist("圆通速递", "1467863290"));
		assertFalse(db.isTrackExist("顺丰速运", "1467863290"));
		DeliveryDbAdapter adapter = DeliveryDbAdapter.getDatabaseAdapter(app());
		// fetchTrackId returns -1 when no row matches both the number and the code.
		assertEquals(id, adapter.fetchTrackId("1467863290", "yuantong"));
		assertEquals(-1, adapter.fetchTrackId("1467863290", "shunfeng"));
		assertTrue(adapter.isDeliveryInTrack("1467863290", "yuantong"));
		assertFalse(adapter.isDeliveryInTrack("2", "yuantong"));
	}

	@Test
	public void anOlderDatabaseIsMadeAgainOnOpen() {
		// The handle is closed and the file deleted so the next open finds the version-1 file with
		// the old tables.
		db.close();
		app().deleteDatabase("DeliveryTrack.db");
		SQLiteDatabase old = app().openOrCreateDatabase("DeliveryTrack.db", 0, null);
		old.execSQL("create table tracklist(_id integer primary key autoincrement, exp_nu TEXT)");
		old.execSQL("create table detail(_id integer primary key autoincrement, track_id integer)");
		old.setVersion(1);
		old.close();
		// add must work on that file, so opening it has to make the tables again with the current
		// columns.
		int id = add("书", "yuantong", "1", 1);
		assertEquals("书", DeliveryDb.getDb(app()).getDelivery(id).getName());
	}

	@Test
	public void unsignedModeLeavesSignedDeliveriesOut() {
		int signed = add("旧", "yuantong", "1", 1);
		int open = add("新", "yuantong", "2", 1);
		db.updateSigned(signed, 1);
		// MODE_UNSIGNED_TRACKLIST leaves the signed delivery out; MODE_ALL_TRACKLIST returns both.
		assertEquals(1, db.getDeliveryInTrack(Configure.MODE_UNSIGNED_TRACKLIST).size());
		assertEquals(open, db.getDeliveryInTrack(Configure.MODE_UNSIGNED_TRACKLIST).get(0).getId());
		assertEquals(2, db.getDeliveryInTrack(Configure.MODE_ALL_TRACKLIST).size());
		assertTrue(db.getDelivery(signed).isSigned());
	}
}
