package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;

import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.net.HttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	HttpClient client = HttpClient.newInstance();

	@Before
	public void setUp() throws Exception {
		reset();
		standIn("ems\tEA123456789cn\t2026-12-16 10:00:00\t已收寄", "valicode\tshentong");
	}

	static DeliveryInfo delivery(String com, String nu) {
		DeliveryInfo d = new DeliveryInfo();
		d.setCompanyId(com);
		d.setExpressNu(nu);
		return d;
	}

	@Test
	public void updatesOnlyWithNewScans() {
		// EMS numbers go out with the first two letters upper case, the rest lower
		DeliveryInfo d = delivery("ems", "ea123456789CN");
		assertTrue(client.updateDeliveryDetails(d, null));
		assertEquals("已收寄", d.getLatestStatus());
		assertEquals("2026-12-16 10:00:00", d.getLatestTime());
		assertFalse(client.updateDeliveryDetails(d, null));
		assertFalse(client.updateDeliveryDetails(delivery("ems", "EA1"), null));
		assertFalse(client.updateDeliveryDetails(delivery("ems", ""), null));
		assertFalse(client.updateDeliveryDetails(delivery("shentong", "1"), "0000"));
	}

	@Test
	public void anEmsNumberWrittenAsPrintedGetsItsScan() throws Exception {
		write("ems\tEA99887766CN\t2026-12-11 11:11:00\t南京 已收寄");
		DeliveryInfo d = delivery("ems", "EA99887766CN");
		assertTrue(client.updateDeliveryDetails(d, null));
		assertEquals("南京 已收寄", d.getLatestStatus());
	}

	@Test
	public void anAnswerThatIsNotJsonUpdatesNothing() {
		System.setProperty("kuaidi100.url", server.url() + "/missing");
		assertFalse(client.updateDeliveryDetails(delivery("ems", "EA123456789cn"), null));
		assertNull(client.checkValicode(delivery("shentong", "1")));
	}

	@Test
	public void aCodeImageOnlyForACompanyThatAsksForIt() {
		assertNotNull(client.checkValicode(delivery("shentong", "1")));
		assertNull(client.checkValicode(delivery("ems", "EA123456789cn")));
	}
}
