/*
 * Sends an action-only broadcast carrying ACTION, with no extras or target component, to any
 * receiver registered for that action.
 */
package com.dortalix.deliverycoming.component;

import android.content.Context;
import android.content.Intent;

public class DeliveryBroadcast {
	public static final String ACTION = "com.dortalix.deliverycoming";
	public void sendBroadcast(Context context) {
		Intent intent = new Intent();  
	    intent.setAction(ACTION);  
	    context.sendBroadcast(intent);
	}

}
