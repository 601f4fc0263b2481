/*
 * Turns a JSON tracking response into scan records. Each element of the top-level data array
 * becomes a DeliveryDetail, with its time field as the time and its context field as the status.
 * Records keep the array order and carry track id 0. A response without data gives an empty list,
 * while malformed JSON or a non-object element throws JSONException.
 */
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

	public static ArrayList<DeliveryDetail> getDeliveryDetails(String result) throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject(result);
	
	
		ArrayList<DeliveryDetail> deliveryDetails = new ArrayList<DeliveryDetail>();

		if (jsonObject.has(DATA)) {
			JSONArray jsondatas = jsonObject.getJSONArray(DATA);

			// 每一个元素都是一条物流记录的JSONObject
			for (int i = 0; i < jsondatas.length(); i++) {
				deliveryDetails.add(getDeliveryDetail(jsondatas.getJSONObject(i)));
			}
		}

		return deliveryDetails;
	}
	
	/**
	 * A missing time or context leaves that field null. A record without a time never equals
	 * another, so DeliveryInfo.addDetail never rejects it as a duplicate.
	 */
	public static DeliveryDetail getDeliveryDetail(JSONObject jsonDeliveryDetail) throws JSONException, UnsupportedEncodingException {
	
		DeliveryDetail data = new DeliveryDetail();
		if (jsonDeliveryDetail.has(TIME)) {
			data.setTime(jsonDeliveryDetail.getString(TIME));
		}

		if (jsonDeliveryDetail.has(CONTEXT)) {
			data.setStatus(jsonDeliveryDetail.getString(CONTEXT));
		}

		return data;
	}
	
}
