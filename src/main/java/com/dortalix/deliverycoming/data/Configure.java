/*
 * Stores the user's notification and schedule settings in the private preferences file "setting",
 * one key per setting, and each setter commits at once. The preferences and editor are static and
 * are reassigned by every constructor call, while getInstance hands out one lazily created shared
 * object. Getters supply defaults when a key is absent. Some also turn stored indexes into values:
 * an update interval from UPDATE_FREQ, a ringtone URI, or whether the current hour falls in the
 * do-not-disturb window.
 */
package com.dortalix.deliverycoming.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Calendar;

public class Configure {
	
	private Context mContext;
	private static SharedPreferences mPreferences;
	private static SharedPreferences.Editor mEditor;

	public static final int MODE_UNSIGNED_TRACKLIST = 0;
	public static final int MODE_ALL_TRACKLIST= 1;
    /**
     * Update intervals in milliseconds (30 minutes, then 1, 2, 4, 6 and 12 hours), indexed by the
     * stored update_freq value.
     */
    public static final long[] UPDATE_FREQ = new long[]{
                30*60*1000, 
                1*60*60*1000, 
                2*60*60*1000, 
                4*60*60*1000, 
                6*60*60*1000,
                12*60*60*1000
        };
	
	private static Configure mInstance = null;
	
	public Configure(Context con){
		mContext = con;
		
		mPreferences = con.getSharedPreferences("setting", Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
	}
	
	/**
	 * Synchronized so that two threads cannot both see null and build separate instances. The
	 * context from the first call is the one kept.
	 */
	public static synchronized Configure getInstance(Context con){
		if(mInstance == null){
			mInstance = new Configure(con);
		}
		return mInstance;
	}
	
	public void enableSound(boolean enabled) {
		mEditor.putBoolean("sound", enabled);
		mEditor.commit();
	}
	
	public boolean isSoundEnabled() {
		return mPreferences.getBoolean("sound", true);
	}

	public void setSound(int style_index) {   
		mEditor.putInt("sound_type", style_index);
		mEditor.commit();
	}
	public int getSoundIndex() {
		// A value of -1 means no sound has been chosen, and getSoundUri then falls back to the
		// system default.
		return mPreferences.getInt("sound_type", -1);
	}
	
	public Uri getSoundUri() {

		RingtoneManager rm = new RingtoneManager(mContext);
		// The type mask lets the list cover both notification and alarm sounds.
		rm.setType(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);

		int index = getSoundIndex();

		if (index == -1) {
			return RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
		}
		// The stored index is read as a position in this manager's ringtone list.
		return rm.getRingtoneUri(index);
	}
	
	public void enableVebrate(boolean enabled) {
		mEditor.putBoolean("vebrate", enabled);
		mEditor.commit();
	}
	public boolean isVebrateEnabled() {
		return mPreferences.getBoolean("vebrate", true);
	}
	
	public void enableLed(boolean enabled) {
		mEditor.putBoolean("led", enabled);
		mEditor.commit();
	}
	public boolean isLedEnabled() {
		return mPreferences.getBoolean("led", true);
	}
	
	public void setUpdateFreq(int freq_index) {   
		mEditor.putInt("update_freq", freq_index);
		mEditor.commit();
	}
	
	public void setAdPosition(int position_index) {   
		mEditor.putInt("ad_position", position_index);
		mEditor.commit();
	}
	
	public int getUpdateFreqIndex() {
		// The default of 1 selects the one-hour interval.
		return mPreferences.getInt("update_freq", 1);
	}
    
    public int getAdPositionIndex() {
    	return mPreferences.getInt("ad_position", 0);
    }
	
	public long getUpdateFreq() {
		// An index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
		return UPDATE_FREQ[getUpdateFreqIndex()];
	}
    
    public int getAdPostion() {
    	return getAdPositionIndex();
    }
    
    // dnd即Do Not Disturb
    public void enableDnd(boolean enabled) {
        mEditor.putBoolean("dnd_enable", enabled);
        mEditor.commit();
    }
    
    public boolean isDndEnabled() {
        return mPreferences.getBoolean("dnd_enable", true);
    }
    
    public void setDndStart(int dnd_start_hour) {   
        mEditor.putInt("dnd_start", dnd_start_hour);
        mEditor.commit();
    }
    
    public void setDndEnd(int dnd_end_hour) {   
        mEditor.putInt("dnd_end", dnd_end_hour);
        mEditor.commit();
    }
    
    public int getDndStart() {
        return mPreferences.getInt("dnd_start", 21);
    }
    
    public int getDndEnd() {
        return mPreferences.getInt("dnd_end", 9);
    }
    
    public boolean isInDndTime() {
        if(isDndEnabled() == false) {
            return false;
        }
        
        Calendar now = Calendar.getInstance();
        // 24 hour clock
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int start = getDndStart();
        int end = getDndEnd();
        
        // Quiet hours wrap past midnight when start is later than end: with defaults 21 and 9,
        // hours 22–23 and 0–8 count, while 21 and 9 do not. Otherwise they lie between the two.
        if(start > end ? (hour<end || hour>start) : (hour<end && hour>start)) {
            return true;
        } else {
            return false;
        }
    }

	
}
