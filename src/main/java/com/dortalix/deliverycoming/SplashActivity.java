package com.dortalix.deliverycoming;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.net.NetworkCheck;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Launch screen. It schedules the do-not-disturb broadcasts, then after SPLASH_TIME (2000 ms)
 * opens DeliveryComingActivity and finishes.
 */
public class SplashActivity extends Activity {
	private final long SPLASH_TIME = 2000;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobclickAgent.setUpdateOnlyWifi(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		MobclickAgent.onError(this);
		startMsgService();
	}
	/**
	 * Seeds two sample deliveries only when getDeliveryInTrack(MODE_ALL_TRACKLIST) returns an
	 * empty list, so calling it again adds no duplicates.
	 */
	protected void setTestData() {
		DeliveryDb db = DeliveryDb.getDb(this);
		if(db.getDeliveryInTrack(Configure.MODE_ALL_TRACKLIST).isEmpty()){
			DeliveryInfo delivery = new DeliveryInfo();
		    delivery.setName("test delivery 1");
			delivery.setExpressNu("1467863290");//圆通速递
			delivery.setCompanyId("yuantong");
			delivery.setExpComName("圆通速递");
		    db.add(delivery); 
		    
		    DeliveryInfo delivery1 = new DeliveryInfo();
		    delivery1.setName("test delivery 2");
			delivery1.setExpressNu("106762869048");//顺丰速递
			delivery1.setCompanyId("shunfeng");
			delivery1.setExpComName("顺丰速递");
			db.add(delivery1);
		}	
	}
	private  AlarmManager mAlarm;
	/**
	 * With do-not-disturb off, START_ALARM is sent once right away and the daily CANCLE_ALARM of an
	 * earlier launch is cancelled. With it on, START_ALARM is set daily at the end of the
	 * do-not-disturb hours and CANCLE_ALARM at their start, each at midnight plus the stored hour,
	 * from tomorrow where today's has passed; START_ALARM due now is sent as a plain broadcast,
	 * since the daily alarm of the same PendingIntent replaces any other.
	 */
	private void startMsgService() {
		mAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent startIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("START_ALARM"), 0);
		PendingIntent cancleIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("CANCLE_ALARM"), 0);
		Configure configuer = Configure.getInstance(this);
		if(configuer.isDndEnabled()){
			Date date = new Date();
			if (date.getHours() > configuer.getDndEnd() && date.getHours() < configuer.getDndStart()) {
				sendBroadcast(new Intent("START_ALARM"));
			}
			// next start
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			long now = System.currentTimeMillis();
			long startTime = date.getTime() + configuer.getDndEnd() * 60 * 60 * 1000;
			long cancleTime = date.getTime() + configuer.getDndStart() * 60 * 60 * 1000;
			mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, startTime < now ? startTime + 24 * 60 * 60 * 1000 : startTime, 
					24 * 60 * 60 * 1000, startIntent);
			mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, cancleTime < now ? cancleTime + 24 * 60 * 60 * 1000 : cancleTime, 
					24 * 60 * 60 * 1000,cancleIntent);
		}else{
			mAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
					startIntent);
			mAlarm.cancel(cancleIntent);
		}
	}
	@Override
	public void onStart(){
		super.onStart();
		if (!NetworkCheck.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.nerwork_err_info, Toast.LENGTH_LONG).show();
		}
		// The Timer runs Task on its own background thread; every onStart creates a new Timer and
		// onStop cancels it. The network toast only warns; navigation goes ahead regardless.
		t = new Timer();
		t.schedule(new Task(), SPLASH_TIME);
	}
	private Timer t;
	@Override
	protected void onStop() {
		super.onStop();
		t.cancel();
	}
	public void showNetworkErrDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this, DeliveryComingActivity.class);
					startActivity(intent);
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					startActivity(new Intent(
							android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					break;
				}

			}
		};
		builder.setTitle(R.string.network_err_title).setIcon(
				android.R.drawable.ic_dialog_info).setPositiveButton(
				R.string.button_setting, listener).setNegativeButton(
				R.string.button_exit, listener).setNeutralButton(
				R.string.button_offline, listener).setMessage(
				R.string.nerwork_err_info).create().show();
	}

	class Task extends TimerTask{

		@Override
		public void run() {
			Intent intent = new Intent();
			intent.setClass(SplashActivity.this, DeliveryComingActivity.class);
			startActivity(intent);
			finish();
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
