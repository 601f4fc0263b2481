/*
 * Tests HttpClient against the test server. updateDeliveryDetails returns true only when it adds
 * scans, and checkValicode returns an image only for a company that asks for a code. An answer
 * that is not JSON changes nothing, and an image whose body arrives after its headers is still
 * read.
 */
package com.dortalix.deliverycoming;

import static com.dortalix.deliverycoming.TestSupport.*;
import static org.junit.Assert.*;

import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.net.HttpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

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
		// The number is sent with its case changed to match the served line, so the scan is added
		// and becomes the latest time and status.
		assertTrue(client.updateDeliveryDetails(d, null));
		assertEquals("已收寄", d.getLatestStatus());
		assertEquals("2026-12-16 10:00:00", d.getLatestTime());
		// The same scan again adds nothing, so false.
		assertFalse(client.updateDeliveryDetails(d, null));
		// No served scan for this number, an empty number, and the code-asking company given the
		// code 0000 all add nothing.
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
		// A missing path answers with something that is not JSON. Both calls must then give false
		// and null without throwing.
		System.setProperty("kuaidi100.url", server.url() + "/missing");
		assertFalse(client.updateDeliveryDetails(delivery("ems", "EA123456789cn"), null));
		assertNull(client.checkValicode(delivery("shentong", "1")));
	}

	@Test
	public void aCodeImageOnlyForACompanyThatAsksForIt() throws Exception {
		assertNotNull(client.checkValicode(delivery("shentong", "1")));
		assertNull(client.checkValicode(delivery("ems", "EA123456789cn")));

		// over a slow network the image follows its headers a moment later
		byte[] png = new URL(server.url() + "/verifyCode?com=shentong").openStream().readAllBytes();
		// Port 0 takes any free port, on the loopback address only.
		ServerSocket slow = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket s = slow.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Requests for /api get a small JSON body; every other request gets the image.
					byte[] body = in.readLine().contains("/api") ? "{\"status\":\"2\"}".getBytes() : png;
					while (!in.readLine().isEmpty());
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
							+ "\r\nConnection: close\r\n\r\n").getBytes());
					s.getOutputStream().flush();
					// The headers are flushed, and the body follows 200 ms later. The client must
					// wait for all Content-Length bytes.
					Thread.sleep(200);
					s.getOutputStream().write(body);
				} catch (Exception e) {
					// Closing slow makes accept throw, which ends the thread.
					return;
				}
			}
		}).start();
		System.setProperty("kuaidi100.url", "http://127.0.0.1:" + slow.getLocalPort());
		assertNotNull(client.checkValicode(delivery("shentong", "1")));
		slow.close();
	}
}
