/*
 * Holds one scan record of a delivery: its time, its status text, the id of the owning tracklist
 * row, and its own id, which stays -1 until set. Two records are equal when their track ids and
 * times match, so the status text plays no part.
 */
package com.dortalix.deliverycoming.modle;

public class DeliveryDetail {
	private int mTrackId;
	private String mTime;
	private String mStatus;
	private int id = -1;
	
	public DeliveryDetail() {
		
	}

	public DeliveryDetail(int trackId, String time, String status) {
		mTrackId = trackId;
		mTime = time;
		mStatus = status;
	}
	
	public void setTime(String time) {
		mTime = time;
	}
	
	public String getTime() {
		return mTime;
	}
	
	public void setStatus(String status) {
		mStatus = status;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public void setTrackId(int trackId) {
		mTrackId = trackId;
	}
	
	public int getTrackId() {
		return mTrackId;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		int hash = 17;
		// The time must be set before hashing; a null time throws NullPointerException.
		hash = hash * 31 + mTime.hashCode();
		hash = hash * 31 + mTrackId;
		
		return hash;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		
		if (o instanceof DeliveryDetail) {
			DeliveryDetail dd = (DeliveryDetail)o;
			
			// A record without a time never equals another. A null local time also gives false,
			// since String.equals(null) is false.
			if (dd.getTime() == null) {
				return ret;
			}
			
			ret = (dd.getTrackId() == mTrackId && dd.getTime().equals(mTime));
		}
		
		return ret;
	}
}
