/*
 * Shows a status-bar notice for a tracked delivery unless Configure reports the do-not-disturb
 * window, applying the user's LED, vibration and sound settings. One shared instance, created with
 * the context given on the first request, holds the system NotificationManager. The tracklist id
 * doubles as the notification id, so a newer notice for the same delivery replaces the older one,
 * and removeNotification with that id clears it. Tapping the notice opens DeliveryDetailActivity
 * with the track id.
 */
package com.dortalix.deliverycoming.modle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortalix.deliverycoming.DeliveryDetailActivity;
import com.dortalix.deliverycoming.R;
import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.util.Logger;

/**
 * 通知中心
 *
 */
public class NotificationCenter {
	private Context mContext;
	private Configure mConfigure;
	private static NotificationCenter mNotificatonCenter;
	private NotificationManager mManager;
	
	private NotificationCenter(Context con) {
		mContext = con;
		mManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mConfigure = Configure.getInstance(con);
	}
	
	public static synchronized NotificationCenter getNotificationCenter(Context con) {
		if(null == mNotificatonCenter) {
			mNotificatonCenter = new NotificationCenter(con);
		}
		return mNotificatonCenter;
	}
	
	public void showNotification(String title, String content, int trackId)
	{
		long currTimes = System.currentTimeMillis(); // 保持通知第一次弹出时间为当前时间
		
		// Inside the do-not-disturb window, the call returns without showing or queueing anything.
		if (!mConfigure.isInDndTime()) {
			Notification mNotification = new Notification();
			// 设置通知显示的时间
			mNotification.when = currTimes;
			// 点击后自动清除
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;

			// 通知图标
			mNotification.icon = R.drawable.icon;

			// 不使用默认声音
			mNotification.defaults &= ~Notification.DEFAULT_SOUND;
			//设置为Led

			if (mConfigure.isLedEnabled()) {
				mNotification.defaults |= Notification.DEFAULT_LIGHTS;
			} else {
				mNotification.defaults &= ~Notification.DEFAULT_LIGHTS;
			}

			if (mConfigure.isVebrateEnabled()) {
				mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			} else {
				mNotification.defaults &= ~Notification.DEFAULT_VIBRATE;
			}


			// Sound comes only from this configured URI, since the default sound was cleared
			// above.
			if (mConfigure.isSoundEnabled()) {
				mNotification.sound = mConfigure.getSoundUri();
			}
			
			// 点击通知条后响应的Pending
			Intent mIntent = new Intent(mContext, DeliveryDetailActivity.class);
			mIntent.putExtra("trackId", trackId);
			mIntent.putExtra("ACTIVITY_NAME_KEY", "notification");
			
			// Every PendingIntent here uses request code 0 and the same target. Without a unique
			// action, FLAG_UPDATE_CURRENT would overwrite the trackId extra of notices already
			// shown, and tapping an older notice would open the newest delivery.
			mIntent.setAction(String.valueOf(System.currentTimeMillis()));

			PendingIntent pIntent = PendingIntent.getActivity(mContext, 0,
					mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mNotification.setLatestEventInfo(mContext, title, content, pIntent);

			// 通知显示
			mManager.notify(trackId, mNotification);			
		}
	}
	
	public void removeAllNotification() {
		mManager.cancelAll();
	}
	
	public void removeNotification(int id) {
		Logger.d("***", "cancel " + id);
		mManager.cancel(id);
	}

}
