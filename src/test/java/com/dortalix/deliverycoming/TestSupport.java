package com.dortalix.deliverycoming;

import android.app.Application;
import android.os.Looper;

import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.modle.NotificationCenter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import kuaidi100.Kuaidi100Server;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The app keeps singletons in static fields, which outlive a test under Robolectric. */
final class TestSupport {
	static Kuaidi100Server server;
	static File data;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Closes what an earlier test left open and forgets the app's singletons. */
	static void reset() throws Exception {
		DeliveryComingActivity.app_running = false;
		MessengerService.service_running = false;
		DeliveryDb.getDb(app()).close();
		forget(Configure.class, "mInstance");
		forget(NotificationCenter.class, "mNotificatonCenter");
	}

	private static void forget(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Starts the kuaidi100 stand-in over these data lines and points HttpClient at it. */
	static void standIn(String... lines) throws Exception {
		if (server == null) {
			data = File.createTempFile("kuaidi100", ".txt");
			data.deleteOnExit();
			server = new Kuaidi100Server(0, data.toPath());
		}
		write(lines);
		System.setProperty("kuaidi100.url", server.url());
	}

	static void write(String... lines) throws Exception {
		Files.write(data.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	static int add(String name, String comId, String nu, int color) {
		DeliveryInfo d = new DeliveryInfo();
		d.setName(name);
		d.setCompanyId(comId);
		d.setExpressNu(nu);
		d.setColor(color);
		return (int) DeliveryDb.getDb(app()).add(d);
	}

	/** Runs the main looper until cond holds: AsyncTasks and threads post their results there. */
	static void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!cond.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
