/*
 * Tests rules that need no screen: parsing scans from JSON, addDetail's order and refusal of
 * repeats, the do-not-disturb window, the update-frequency index, company code and name lookup,
 * and file type by ending. The DND test changes the JVM default time zone, so tearDown restores
 * the zone saved when the test object was made.
 */
package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;

import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.modle.DeliveryDetail;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.modle.ParserDeliveryDetail;
import com.dortalix.deliverycoming.util.ComCode;
import com.dortalix.deliverycoming.util.CommonMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void parsesScansInTheirOrder() throws Exception {
		// Status 1 yields the data array in its order, and an entry with no context gets a null
		// status. Status 0 yields an empty list, and text that is not JSON throws JSONException.
		ArrayList<DeliveryDetail> list = ParserDeliveryDetail.getDeliveryDetails(
				"{\"status\":\"1\",\"data\":[{\"time\":\"t2\",\"context\":\"到达\"},{\"time\":\"t1\"}]}");
		assertEquals(2, list.size());
		assertEquals("t2", list.get(0).getTime());
		assertEquals("到达", list.get(0).getStatus());
		assertNull(list.get(1).getStatus());
		assertTrue(ParserDeliveryDetail.getDeliveryDetails("{\"status\":\"0\"}").isEmpty());
		try {
			ParserDeliveryDetail.getDeliveryDetails("<html>");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void addDetailPutsTheNewestFirstAndRefusesRepeats() {
		DeliveryInfo d = new DeliveryInfo();
		assertTrue(d.addDetail(new DeliveryDetail(1, "t1", "a")));
		assertTrue(d.addDetail(new DeliveryDetail(1, "t2", "b")));
		// same track and time is the same scan, whatever its text
		assertFalse(d.addDetail(new DeliveryDetail(1, "t1", "c")));
		// A null detail is refused too.
		assertFalse(d.addDetail(null));
		assertEquals("t2", d.getDetail().get(0).getTime());
		assertEquals(2, d.getDetail().size());
	}

	/** Moves the default time zone so that the local hour now is hour. */
	private static void atHour(int hour) {
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The result lies in -12..11. To get hour 22 when UTC is 14: (22-14+36)%24-12 = 20-12 = 8,
		// so GMT+08:00 and 14+8 = 22. The +36 keeps the operand of % positive.
		int offset = (hour - utc + 36) % 24 - 12;
		// %+03d gives a sign and two digits, for example +08 or -05.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	@Test
	public void doNotDisturbSpansMidnight() {
		Configure c = Configure.getInstance(app());
		// defaults: on, 21 to 9; the hours themselves are outside
		int[] inside = { 22, 23, 0, 8 };
		int[] outside = { 21, 9, 12 };
		for (int h : inside) {
			atHour(h);
			assertTrue("hour " + h, c.isInDndTime());
		}
		for (int h : outside) {
			atHour(h);
			assertFalse("hour " + h, c.isInDndTime());
		}
		// a window within one day
		c.setDndStart(1);
		c.setDndEnd(6);
		atHour(12);
		assertFalse(c.isInDndTime());
		atHour(3);
		assertTrue(c.isInDndTime());
		c.enableDnd(false);
		assertFalse(c.isInDndTime());
	}

	@Test
	public void updateFrequencyFollowsTheStoredIndex() {
		Configure c = Configure.getInstance(app());
		// The default index gives one hour, index 0 gives 30 minutes and index 5 gives 12 hours.
		assertEquals(60 * 60 * 1000L, c.getUpdateFreq());
		c.setUpdateFreq(0);
		assertEquals(30 * 60 * 1000L, c.getUpdateFreq());
		c.setUpdateFreq(5);
		assertEquals(12 * 60 * 60 * 1000L, c.getUpdateFreq());
	}

	@Test
	public void companyCodesAndNamesMatch() {
		assertEquals("yuantong", ComCode.getCodeByName("圆通速递"));
		assertEquals("EMS特快专递(e邮宝)", ComCode.getNameByCode("ems"));
		// An unknown name or code gives an empty string. The code and name arrays must be the same
		// length.
		assertEquals("", ComCode.getCodeByName("顺丰速递"));
		assertEquals("", ComCode.getNameByCode("nobody"));
		assertEquals(ComCode.getCode().length, ComCode.getName().length);
	}

	@Test
	public void fileTypeByEnding() {
		assertEquals("jpeg", CommonMethod.getFileType(new File("a.jpg")));
		assertEquals("x-png", CommonMethod.getFileType(new File("b.PNG")));
		assertEquals("gif", CommonMethod.getFileType(new File("c.gif")));
		// .jpg and .PNG are recognised, but the mixed-case .Jpg gives an empty string.
		assertEquals("", CommonMethod.getFileType(new File("d.Jpg")));
	}
}
