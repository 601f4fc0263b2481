package com.dortalix.deliverycoming.modle;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserDeliveryDetail {
	private static String TIME = "time";
	private static String CONTEXT = "context";
	private static String DATA = "data";

	/**
	 * Without a "data" key the list is empty. Malformed JSON, or an array element that is not an
	 * object, throws JSONException.
	 */
	public static ArrayList<DeliveryDetail> getDeliveryDetails(String result) throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject(result);
	
	
		String key = DATA;
		ArrayList<DeliveryDetail> deliveryDetails = new ArrayList<DeliveryDetail>();

		if (jsonObject.has(key)) {
			JSONArray jsondatas = jsonObject.getJSONArray(key);

			// 每一个元素都是一条物流记录的JSONObject
			for (int i = 0; i < jsondatas.length(); i++) {
				deliveryDetails.add(getDeliveryDetail(jsondatas.getJSONObject(i)));
			}
		}

		return deliveryDetails;
	}
	
	/**
	 * Keys that are absent leave time or status null. A detail with a null time equals no other
	 * detail.
	 */
	public static DeliveryDetail getDeliveryDetail(JSONObject jsonDeliveryDetail) throws JSONException, UnsupportedEncodingException {
	
		DeliveryDetail data = new DeliveryDetail();
		String key = TIME;
		if (jsonDeliveryDetail.has(key)) {
			String time = jsonDeliveryDetail.getString(key);

			data.setTime(time);
		}

		key = CONTEXT;

		if (jsonDeliveryDetail.has(key)) {
			String status = jsonDeliveryDetail.getString(key);
			data.setStatus(status);
		}

		return data;
	}
	
}
