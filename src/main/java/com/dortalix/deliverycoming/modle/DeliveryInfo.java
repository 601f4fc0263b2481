/*
 * Models one tracked delivery: waybill number, company id and name, a user-given name, latest time
 * and status, a color code, a signed flag and a list of scan records. It can be filled from a
 * tracklist cursor by the column names that DeliveryDbAdapter defines.
 * DeliveryDbAdapter.updateDeliveryInfo writes it back. Each record added through addDetail goes to
 * the front of the list, and records equal to one already held are skipped.
 */
package com.dortalix.deliverycoming.modle;

import android.database.Cursor;

import com.dortalix.deliverycoming.db.DeliveryDbAdapter;

import java.util.ArrayList;

// 每一单的具体细节信息
public class DeliveryInfo {
	
	/**
	 * Codes stored in the tracklist color column.
	 */
	public static final int COLOR_BLUE = 1;
	public static final int COLOR_YELLOW = 2;
	public static final int COLOR_GREEN = 3;
	
	public static final String ITEM_BG_COLOR_BLUE = "#C2DBD5";
	public static final String ITEM_BG_COLOR_PINK = "#F9CFCE";
	public static final String ITEM_BG_COLOR_YELLOW = "#FBF6C1";
	public static final String ITEM_BG_COLOR_BROWN = "#A47F58";
	public static final String ITEM_BG_COLOR_SIGNED = "#545454";
	public static final String ITEM_BG_COLOR_GREEN = "#AEB73E";
	
	private String mExpressNu;// 快递单号
	private String mExpComId;// 公司ID
	private String mExpComName;// 公司名称
	private String mLatestTime;
	private String mLatestStatus;
	private String mName;
	private int mColor;
	private boolean mSigned = false;
	/**
	 * The cursor constructor does not fill this, so it stays 0 unless setId is called.
	 */
	private int id;
	private ArrayList<DeliveryDetail> mDetail = new ArrayList<DeliveryDetail>();
	
	
	public DeliveryInfo() {
		
	}
	
	/**
	 * Reads the row at position at. A null cursor or an out-of-range position leaves every field
	 * at its default. A missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
	 * Only a signed value of exactly 1 counts as signed.
	 */
	public DeliveryInfo(Cursor tracklist, int at) {
		if (tracklist == null) {
			return;
		}
		
		if (!tracklist.moveToPosition(at)) {
			return;
		}
		
		// 快递名称或用户备注
		setName(tracklist.getString(tracklist.getColumnIndexOrThrow(DeliveryDbAdapter.KEY_NAME)));
		// 快递单号
		setExpressNu(tracklist.getString(tracklist.getColumnIndexOrThrow(DeliveryDbAdapter.KEY_EXP_NU)));
		// 快递公司名称
		setExpComName(tracklist.getString(tracklist.getColumnIndexOrThrow(DeliveryDbAdapter.KEY_COM_NAME)));
		// 选择哪个颜色
		setColor(tracklist.getInt(tracklist.getColumnIndexOrThrow(DeliveryDbAdapter.KEY_COLOR)));		
		// 快递公司Id
		setCompanyId(tracklist.getString(tracklist.getColumnIndexOrThrow(DeliveryDbAdapter.KEY_COM_ID)));
		// 最新更新时间
		setLatestTime(tracklist.getString(tracklist.getColumnIndexOrThrow(DeliveryDbAdapter.KEY_LATESTTIME)));
		// 最新状态
		setLatestStatus(tracklist.getString(tracklist.getColumnIndexOrThrow(DeliveryDbAdapter.KEY_LATESTSTATUS)));
		// 是否已经签收
		setSigned(tracklist.getInt(tracklist.getColumnIndexOrThrow(DeliveryDbAdapter.KEY_SIGNED)) == 1);
	}
	
	
	public void setExpressNu(String expressNu) {
		mExpressNu = expressNu;
	}

	public String getExpressNu() {
		return mExpressNu;
	}

	public void setCompanyId(String companyId) {
		this.mExpComId = companyId;
	}

	public String getCompanyId() {
		return mExpComId;
	}
	
	public void setExpComName(String expComName) {
		mExpComName = expComName;
	}
	
	public String getExpComName() {
		return mExpComName;
	}
	
	public void setLatestTime(String latestTime) {
		this.mLatestTime = latestTime;
	}
	
	public String getLatestTime() {
		return mLatestTime;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setLatestStatus(String latestStatus) {
		mLatestStatus = latestStatus;
	}
	
	public String getLatestStatus() {
		return mLatestStatus;
	}
	
	public void setSigned(boolean signed) {
		mSigned = signed;
	}
	
	public boolean isSigned() {
		return mSigned;
	}
	
	public int getColor() {
		return mColor;
	}
	
	public void setColor(int color) {
		mColor = color;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Keeps the given list itself, so later changes by the caller show here. A null argument
	 * empties the current list in place, so a list passed in earlier is emptied as well.
	 */
	public void setDetail(ArrayList<DeliveryDetail> detail) {
		if (detail != null) {
			mDetail = detail;
		} else {
			mDetail.clear();
		}
	}
	
	public boolean addDetail(DeliveryDetail detail) {
		boolean ret = false;
		
		if (detail == null) {
			return ret;
		}
		
		// contains relies on DeliveryDetail.equals. A record with the same track id and time as
		// one held is rejected even if its status differs, and a record with a null time is never
		// seen as a duplicate.
		if (!mDetail.contains(detail)) {
			mDetail.add(0, detail);
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Returns the live list rather than a copy.
	 */
	public ArrayList<DeliveryDetail> getDetail() {
		return mDetail;
	}
}
