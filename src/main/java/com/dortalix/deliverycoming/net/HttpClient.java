/*
 * Fetches parcel tracking data over HTTP and merges it into a DeliveryInfo. Both public methods go
 * through invokeService, which builds the query URL, sends a GET that asks for gzip and reads the
 * body back as text. checkValicode also fetches a verification image through invokeValicode when
 * the response status is 2. host() lets one system property redirect both base URLs, and
 * newInstance hands out one shared object.
 */
package com.dortalix.deliverycoming.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortalix.deliverycoming.modle.DeliveryDetail;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.modle.ParserDeliveryDetail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

	/**
	 * Created by the first newInstance call and returned by every later call.
	 */
	private static HttpClient instance;

	public static HttpClient newInstance() {
		if (instance == null) {
			instance = new HttpClient();
			return instance;
		} else {
			return instance;
		}
	}

	/**
	 * Queries without a code. If status is 2 and an image loads, it queries again and returns a
	 * new image only if status is still 2. Any other status, an empty or unparsable body, or a
	 * failed image load gives null.
	 */
	public Bitmap checkValicode(DeliveryInfo d_info) {
		String result = invokeService(d_info.getCompanyId(),
				d_info.getExpressNu(), null);
		try {
			JSONObject jsonO = new JSONObject(result);
			int status = jsonO.getInt("status");
			if (status == 2) {
				// This bitmap is only tested for null and then dropped; the image returned is
				// fetched in the second round.
				Bitmap bitmap = invokeValicode(d_info.getCompanyId());
				if (bitmap != null) {
					result = invokeService(d_info.getCompanyId(),
							d_info.getExpressNu(), null);
					jsonO = new JSONObject(result);
					status = jsonO.getInt("status");
					if (status == 2) {
						return invokeValicode(d_info.getCompanyId());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param d_info
	 * @param valicode
	 * @return true if at least one new detail was added
	 */
	public boolean updateDeliveryDetails(DeliveryInfo d_info, String valicode) {
		boolean hasNewDetails = false;
		// A missing or empty company or number returns false before any request is made.
		if (d_info == null || d_info.getCompanyId() == null
				|| d_info.getCompanyId().equals("")
				|| d_info.getExpressNu() == null
				|| d_info.getExpressNu().equals("")) {
			return false;
		}

		String result = invokeService(d_info.getCompanyId(),
				d_info.getExpressNu(), valicode);
		// A failed request usually yields "" rather than null, and that fails parsing below, which
		// also returns false.
		if (result == null) {
			return false;
		}
		try {
			ArrayList<DeliveryDetail> list = ParserDeliveryDetail
					.getDeliveryDetails(result);
			DeliveryDetail dd;
			// Entries are offered in reverse list order, while index 0 supplies the latest status
			// below. addDetail returning true marks a detail as new.
			for (int i = list.size() - 1; i >= 0; i--) {
				dd = list.get(i);
				// Each detail is linked to this record's id before it is offered.
				dd.setTrackId(d_info.getId());
				if (d_info.addDetail(dd)) {
					hasNewDetails = true;
				}
			}
			// An empty list leaves hasNewDetails false, so get(0) is never reached on it.
			if (hasNewDetails) {
				d_info.setLatestStatus(list.get(0).getStatus());
				d_info.setLatestTime(list.get(0).getTime());
			}
		} catch (UnsupportedEncodingException e) {
			return false;
		} catch (JSONException e) {
			return false;
		}

		return hasNewDetails;
	}

	/**
	 * Returns null on an explicit zero length, on an I/O error, or when BitmapFactory cannot
	 * decode the stream.
	 */
	private Bitmap invokeValicode(String company) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(host("http://api.kuaidi100.com") + "/verifyCode?id=YOUR_KUAIDI100_KEY&com="
					+ company);
			HttpURLConnection i_conn = (HttpURLConnection) url.openConnection();
			InputStream is = i_conn.getInputStream();
			// An empty body is taken as "no image", which gives null. available() can't tell, as
			// it may be 0 before the bytes arrive.
			if (i_conn.getContentLength() == 0) {
				return null;
			}
			bitmap = BitmapFactory.decodeStream(is);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns "" if the URL cannot be built or the request fails. Otherwise it returns the body
	 * with its line breaks removed, or null if reading fails.
	 */
	private String invokeService(String companyId, String trackNu,
			String valicode) {
		String result = "";
		// EMS numbers: upper-case two-letter prefix, lower-case remainder
		if (companyId.equals("ems")) {
			// For example, "ee123456789cn" becomes "EE123456789cn". Numbers of two characters or
			// fewer are left unchanged.
			if (trackNu.length() > 2) {
				trackNu = (trackNu.substring(0, 2).toUpperCase())
						+ trackNu.substring(2).toLowerCase();
			}
		}
		org.apache.http.client.HttpClient client = new DefaultHttpClient();
		// trackNu is URL-encoded but companyId is inserted as given.
		String url = host("http://www.kuaidi100.com") + "/api?id=YOUR_KUAIDI100_KEY&show=0&muti=1&com="
				+ companyId + "&nu=" + encode(trackNu);
		// A null code adds no valicode parameter at all.
		if (valicode != null) {
			url += ("&valicode=" + encode(valicode));
		}
		HttpGet getMethod;
		try {
			getMethod = new HttpGet(url);
		} catch (Exception e) {
			getMethod = null;
		}
		if (getMethod == null) {
			return result;
		} else {
			getMethod.addHeader("Accept-Encoding", "gzip");
		}
		try {
			final HttpResponse response = client.execute(getMethod);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			Header contentEncoding = entity.getContentEncoding();
			// The server may ignore the gzip request, so the body is decompressed only when the
			// entity says it is gzip.
			if (contentEncoding != null
					&& (contentEncoding.getValue()).contains("gzip")) {
				result = getStringFromZip(is);
			} else {
				result = convertInputStreamToString(is);
			}
			is.close();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The system property kuaidi100.url, such as http://127.0.0.1:8100, points both hosts at
	 * another server (the stand-in in stubs/kuaidi100); without it the host stays as given.
	 */
	private static String host(String host) {
		// Uses the property's value when it is set, otherwise the host passed in.
		return System.getProperty("kuaidi100.url", host);
	}

	private static String encode(String value) {
		try {
			// Java always supports UTF-8, so the fallback to the raw value is not reached in
			// practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Reads with the platform default charset and concatenates lines without separators. A read
	 * error or a close error returns null.
	 */
	private String convertInputStreamToString(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder result = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			try {
				inputStream.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return result == null ? null : result.toString();
	}

	/**
	 * Decodes the decompressed bytes as UTF-8. Exceptions go to the caller's IOException handler.
	 */
	private String getStringFromZip(InputStream is) throws IOException {
		InputStream gzin = new GZIPInputStream(is);
		InputStreamReader isr = new InputStreamReader(gzin, "utf-8");
		BufferedReader br = new BufferedReader(isr);

		StringBuffer sb = new StringBuffer();
		String tempbf;
		while ((tempbf = br.readLine()) != null) {
			sb.append(tempbf);
		}
		isr.close();
		gzin.close();

		return sb.toString();
	}
}
