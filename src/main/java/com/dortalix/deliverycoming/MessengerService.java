/*
 * Background service that refreshes every unsigned tracked delivery from the network and posts a
 * notification for each one whose stored data changed. Each start request runs checkNewTrack on a
 * new thread, and the method is synchronized, so passes from overlapping starts run one after
 * another. The static service_running flag is true from onCreate until onDestroy.
 */
package com.dortalix.deliverycoming;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.modle.NotificationCenter;
import com.dortalix.deliverycoming.net.HttpClient;
import com.dortalix.deliverycoming.util.Logger;

import java.util.ArrayList;

public class MessengerService extends Service {

    private static String LOG_TAG = "MessengerService";
    public static String  START_MSG_SERVICE = "START_MSG_SERVICE";
    public static boolean service_running = false;
    @Override
    public void onCreate() {
        service_running = true;
        Logger.d(LOG_TAG, "onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.d(LOG_TAG, "onStart");
        super.onStart(intent, startId);
        // Each start runs a full pass on a new thread, keeping HTTP and database work off the main
        // thread; a pass waits for the one before it to end.
        new Thread(new Runnable() {
            public void run() {
                checkNewTrack();
            }
        }).start();
    }

    private synchronized void checkNewTrack() {
        Logger.d(LOG_TAG,"checkNewTrack");
        DeliveryDb deliveryDb = DeliveryDb.getDb(getApplicationContext());
        // Only deliveries listed as unsigned are polled; signed ones are skipped.
        ArrayList<DeliveryInfo> deliveryInfos = deliveryDb.getDeliveryInTrack(Configure.MODE_UNSIGNED_TRACKLIST);
        for (DeliveryInfo deliveryInfo : deliveryInfos) {
            HttpClient.newInstance().updateDeliveryDetails(deliveryInfo, null);
            // Whether a notification is posted depends on what deliveryDb.update returns, not on
            // the network call's result.
            boolean updated = deliveryDb.update(deliveryInfo);
            if (updated) {
                Logger.d("***","service " + deliveryInfo.getId());
                NotificationCenter nc = NotificationCenter.getNotificationCenter(getApplicationContext());
                // The title is the track_updated text followed by the delivery name, the body is
                // the latest status, and the delivery id is the key DeliveryDetailActivity passes
                // to removeNotification.
                nc.showNotification(getText(R.string.track_updated)+deliveryInfo.getName(), deliveryInfo.getLatestStatus(), deliveryInfo.getId());
            }
        }

    }

    @Override
    public void onDestroy() {
        service_running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
