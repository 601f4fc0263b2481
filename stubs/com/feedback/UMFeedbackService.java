/*
 * Stand-in for the feedback SDK that the settings screen calls (com.feedback), which no registry
 * serves. It only shows that feedback was asked for; nothing is sent.
 */
package com.feedback;

import android.content.Context;
import android.widget.Toast;

public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
		Toast.makeText(context, "意见反馈(替身,不会发送)", Toast.LENGTH_SHORT).show();
	}
}
