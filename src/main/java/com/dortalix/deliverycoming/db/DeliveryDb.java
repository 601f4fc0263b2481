/*
 * Maps tracked deliveries between DeliveryInfo and DeliveryDetail objects and the track-list and
 * details tables reached through DeliveryDbAdapter. One lazily created instance is shared, and
 * most methods synchronize on it so that reads and writes do not interleave. A track row holds the
 * latest time and status, while its history lives in detail rows keyed by track id. Detail objects
 * with an id of zero or less count as not yet stored. close releases the database only when
 * neither the activity nor the service reports that it is running.
 */
package com.dortalix.deliverycoming.db;

import android.content.Context;
import android.database.Cursor;

import com.dortalix.deliverycoming.DeliveryComingActivity;
import com.dortalix.deliverycoming.MessengerService;
import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.modle.DeliveryDetail;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.modle.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class DeliveryDb {
	private DeliveryDbAdapter mDeliveryDbAdapter;
	private Context mContext;
	private static DeliveryDb mDeliveryDb = null;

	private DeliveryDb(Context con) {
		mDeliveryDbAdapter = DeliveryDbAdapter.getDatabaseAdapter(con);
		mContext = con;
	}

	/**
	 * Synchronized creation. After close clears the field, the next call builds a fresh instance
	 * and fetches the adapter again.
	 */
	public static synchronized DeliveryDb getDb(Context con) {
		if (mDeliveryDb == null) {
			mDeliveryDb = new DeliveryDb(con);
		}
		return mDeliveryDb;
	}
	
	public void close(){
		if(DeliveryComingActivity.app_running == false
				&& MessengerService.service_running == false){
			// Exceptions from closing are swallowed, and if close throws, the singleton field
			// stays set.
			try{
				mDeliveryDbAdapter.close();
				mDeliveryDb = null;
			}catch(Exception e){}
		}
	}

	/**
	 * signed is stored as 1 or 0. getDetail() must not be null here, because its size is read
	 * directly.
	 */
	public synchronized long add(DeliveryInfo delivery) {
		long trackId = mDeliveryDbAdapter.addToTrackList(delivery.getExpressNu(),
				delivery.getCompanyId(), delivery.getExpComName(), 
				delivery.getLatestTime(), delivery.getLatestStatus(), 
				delivery.getColor(), delivery.getName(), delivery.isSigned() ? 1:0);
		ArrayList<DeliveryDetail> details = delivery.getDetail();
		// Walks the list from its end, so the last element is inserted first. Each inserted detail
		// receives its new row id, which marks it as stored.
		for(int i=details.size()-1; i>=0; i--) {
			DeliveryDetail dd = details.get(i);
			if(dd.getId() <= 0) {
				dd.setId(mDeliveryDbAdapter.addToDetails((int)trackId, dd.getTime(), dd.getStatus()));
			}
		}
		return trackId;
	}

	public synchronized boolean update(DeliveryInfo d_info) {
		List<DeliveryDetail> tmp_details = d_info.getDetail();
		boolean needUpdate = false;
		// Same walk as in add, but for an existing track. With ids 5, 0, 0, the two zero-id
		// entries are inserted and needUpdate becomes true.
		for(int i=tmp_details.size()-1; i>=0; i--) {
			DeliveryDetail dd = tmp_details.get(i);
			if(dd.getId() <= 0) {
				needUpdate = true;
				dd.setId(mDeliveryDbAdapter.addToDetails(d_info.getId(), dd.getTime(), dd.getStatus()));
			}
		}
    	// The track's latest time and status are rewritten only when new detail rows were added,
    	// and the return value reports whether that happened.
    	if(needUpdate) {
    		mDeliveryDbAdapter.updateDeliveryStatus(d_info.getId(), d_info.getLatestTime(), d_info.getLatestStatus());
    	}
		return needUpdate;
	}
	
	public synchronized boolean updateSigned(int trackId, int signed) {
		return mDeliveryDbAdapter.updateDeliverySigned(trackId, signed);
	}

	public synchronized void delete(int trackId) {
		// Details are removed first, then the track row, then any notification for that track id.
		mDeliveryDbAdapter.deleteFromDetails(trackId);
		mDeliveryDbAdapter.deleteFromTrackList(trackId);
		NotificationCenter.getNotificationCenter(mContext).removeNotification(trackId);
	}
	
	public synchronized ArrayList<DeliveryInfo> getDeliveryInTrack(int mode) {
		ArrayList<DeliveryInfo> deliveryList = new ArrayList<DeliveryInfo>();
		DeliveryInfo deliveryItem = null;
		
		Cursor cursor = mDeliveryDbAdapter.fetchAllTrackListItem(mode);
		// No rows gives an empty list, unlike getDetails, which returns null.
		if (cursor.getCount() == 0) {
			cursor.close();
			return deliveryList;
		}
		cursor.moveToFirst();
		do {
			deliveryItem = new DeliveryInfo();
			deliveryItem.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));					//int
			deliveryItem.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));			//String
			deliveryItem.setExpressNu(cursor.getString(cursor.getColumnIndexOrThrow("exp_nu")));		//String
			deliveryItem.setColor(cursor.getInt(cursor.getColumnIndexOrThrow("color")));						//int
			deliveryItem.setCompanyId(cursor.getString(cursor.getColumnIndexOrThrow("exp_com_id")));			//String
			deliveryItem.setExpComName(cursor.getString(cursor.getColumnIndexOrThrow("exp_com_name")));			//String
			deliveryItem.setLatestTime(cursor.getString(cursor.getColumnIndexOrThrow("latest_time")));		//String
			deliveryItem.setLatestStatus(cursor.getString(cursor.getColumnIndexOrThrow("latest_status")));		//String
			// Any stored value other than 1 reads as unsigned.
			deliveryItem.setSigned(cursor.getInt(cursor.getColumnIndexOrThrow("signed"))==1);							//int
			// Each track runs its own details query, so a track with no history gets a null detail
			// list.
			deliveryItem.setDetail(getDetails(deliveryItem.getId()));
			deliveryList.add(deliveryItem);
		} while (cursor.moveToNext());
		cursor.close();

		return deliveryList;
	}

	public synchronized DeliveryInfo getDelivery(int trackId) {
		DeliveryInfo delivery = new DeliveryInfo();

		delivery.setId(trackId);
		Cursor cursor = mDeliveryDbAdapter.fetchTrackListItem(trackId);
		if (cursor.getCount() == 0) {
			cursor.close();
			// An unknown track id yields null rather than an empty object.
			return null;
		}
		cursor.moveToFirst();

		delivery.setName(cursor.getString(cursor
				.getColumnIndexOrThrow("name")));
		delivery.setExpressNu(cursor.getString(cursor
				.getColumnIndexOrThrow("exp_nu")));
		delivery.setColor(cursor.getInt(cursor
				.getColumnIndexOrThrow("color")));
		delivery.setCompanyId(cursor.getString(cursor
				.getColumnIndexOrThrow("exp_com_id")));
		delivery.setExpComName(cursor.getString(cursor
				.getColumnIndexOrThrow("exp_com_name")));
		delivery.setLatestTime(cursor.getString(cursor
				.getColumnIndexOrThrow("latest_time")));
		delivery.setLatestStatus(cursor.getString(cursor
				.getColumnIndexOrThrow("latest_status")));
		delivery.setSigned(cursor.getInt(cursor
				.getColumnIndexOrThrow("signed"))==1);
		delivery.setDetail(getDetails(trackId));

		cursor.close();

		return delivery;
	}

	/**
	 * Not synchronized itself. When called from getDelivery or getDeliveryInTrack, it runs under
	 * their lock.
	 */
	public ArrayList<DeliveryDetail> getDetails(int trackId) {
		ArrayList<DeliveryDetail> Details = new ArrayList<DeliveryDetail>();
		DeliveryDetail deliveryDetail = null;
		Cursor cursor = mDeliveryDbAdapter.fetchDetails(trackId);
		// Zero rows returns null, not an empty list, so callers that pass the result on to add or
		// update must check it.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		do {
			deliveryDetail = new DeliveryDetail();
			deliveryDetail.setId(cursor.getInt(cursor
					.getColumnIndexOrThrow("_id")));
			deliveryDetail.setTrackId(cursor.getInt(cursor
					.getColumnIndexOrThrow("track_id")));
			deliveryDetail.setTime(cursor.getString(cursor
					.getColumnIndexOrThrow("time")));
			deliveryDetail.setStatus(cursor.getString(cursor
					.getColumnIndexOrThrow("status")));
			Details.add(deliveryDetail);
		} while (cursor.moveToNext());
		cursor.close();
		return Details;
	}

	public synchronized String getLatestUpdateTime(int trackId) {
		return mDeliveryDbAdapter.fetchLatestUpdateTime(trackId);
	}

	/**
	 * The caller receives the open cursor and is responsible for closing it.
	 */
	public synchronized Cursor getTrackCursor() {
		return mDeliveryDbAdapter.fetchAllTrackListItem(Configure.MODE_ALL_TRACKLIST);
	}

	/**
	 * Always reports true, because the adapter's outcome is not passed back.
	 */
	public boolean updateDeliveryInfo(DeliveryInfo info, long trackID) {
		mDeliveryDbAdapter.updateDeliveryInfo(info, trackID);
		return true;
	}

	public boolean isTrackExist(String comName, String nu) {
		return mDeliveryDbAdapter.isTrackExist(comName, nu);
	}
}
