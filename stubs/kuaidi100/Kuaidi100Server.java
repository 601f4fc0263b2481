/*
 * Stand-in for the kuaidi100 web API, which can't be reached here: a small HTTP server on loopback,
 * on the JDK alone. HttpClient reaches it when the system property kuaidi100.url names it.
 *
 *   GET /api?id=..&show=0&muti=1&com=C&nu=N[&valicode=V]
 *       {"status":"1","data":[{"time":..,"context":..},..]} newest first, {"status":"0"} when
 *       there is no scan, {"status":"2"} for a company that asks for a code, unless V is the
 *       last code issued for C. Gzipped when the request accepts gzip.
 *   GET /verifyCode?id=..&com=C
 *       a new random four-digit code for C, as a PNG of its digits.
 *
 * The data file is read again at each query. A line each, tab-separated:
 *   C  N  time  text      a scan of number N of company C; N matches whatever the case
 *                         of its letters, as the real API takes it
 *   valicode  C           company C asks for a verification code
 *
 * Run: java stubs/kuaidi100/Kuaidi100Server.java PORT DATAFILE
 */
package kuaidi100;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class Kuaidi100Server {
	private final ServerSocket server;
	private final Path data;
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Random random = new Random();

	/** Port 0 takes a free port. */
	public Kuaidi100Server(int port, Path data) throws IOException {
		this.data = data;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** The base address for the kuaidi100.url property. */
	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		Kuaidi100Server s = new Kuaidi100Server(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("kuaidi100 stand-in at " + s.url() + ", data " + args[1]);
		Thread.sleep(Long.MAX_VALUE); // serves until killed
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
					StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			boolean gzip = false;
			for (String header; (header = in.readLine()) != null && !header.isEmpty();) {
				String h = header.toLowerCase();
				gzip |= h.startsWith("accept-encoding:") && h.contains("gzip");
			}
			URI uri = URI.create(request[1]);
			Map<String, String> query = query(uri.getRawQuery());
			String status = "200 OK";
			String type;
			byte[] body;
			if (uri.getPath().equals("/api")) {
				type = "application/json;charset=UTF-8";
				body = api(query.get("com"), query.get("nu"), query.get("valicode"))
						.getBytes(StandardCharsets.UTF_8);
				if (gzip) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
						z.write(body);
					}
					body = zipped.toByteArray();
				}
			} else if (uri.getPath().equals("/verifyCode")) {
				type = "image/png";
				gzip = false;
				body = verifyCode(query.get("com"));
			} else {
				status = "404 Not Found";
				type = "text/plain";
				gzip = false;
				body = new byte[0];
			}
			// headers and body in one write, so the body is there as soon as the headers are
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
					+ body.length + (gzip ? "\r\nContent-Encoding: gzip" : "")
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			s.getOutputStream().write(out.toByteArray());
			s.getOutputStream().flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String api(String com, String nu, String valicode) throws IOException {
		List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
		if (lines.contains("valicode\t" + com)
				&& (valicode == null || !valicode.equals(codes.get(com)))) {
			return "{\"status\":\"2\"}";
		}
		List<String[]> scans = new ArrayList<String[]>();
		for (String line : lines) {
			String[] f = line.split("\t");
			if (f.length == 4 && f[0].equals(com) && f[1].equalsIgnoreCase(nu)) {
				scans.add(f);
			}
		}
		if (scans.isEmpty()) {
			return "{\"status\":\"0\"}";
		}
		scans.sort(Comparator.comparing((String[] f) -> f[2]).reversed());
		StringBuilder json = new StringBuilder("{\"status\":\"1\",\"data\":[");
		for (int i = 0; i < scans.size(); i++) {
			json.append(i == 0 ? "" : ",").append("{\"time\":").append(quote(scans.get(i)[2]))
					.append(",\"context\":").append(quote(scans.get(i)[3])).append('}');
		}
		return json.append("]}").toString();
	}

	private byte[] verifyCode(String com) throws IOException {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(com, code);
		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
		g.drawString(code, 16, 22);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
