/*
 * Shows the settings screen and writes each change straight to Configure, then calls initSetting
 * to redraw the summary lines from the stored values. registerControls runs once from onCreate. It
 * loads the label arrays and views, fills them, and wires one click listener. That listener flips
 * and saves a check box, opens one of four dialogs (update frequency, sound, do-not-disturb hours,
 * ad position), opens feedback or starts AboutActivity. Each dialog keeps its pending choice in a
 * field or in its own widgets and saves it only on OK. Saving with do-not-disturb enabled
 * reschedules the START_ALARM and CANCLE_ALARM broadcasts through AlarmManager.
 */
package com.dortalix.deliverycoming;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.dortalix.deliverycoming.data.Configure;

import java.util.Date;

public class SettingActivity extends Activity {
	/**
	 * Lowest hour the start slider can stand for: progress p means hour p + 18, so progress 4 is
	 * 22:00.
	 */
	private final int DND_START_TIME_MIN = 18;
	/**
	 * Lowest hour the end slider can stand for: progress p means hour p + 7, so progress 0 is
	 * 7:00.
	 */
	private final int DND_END_TIME_MIN = 7;

	TextView dndInfoText;
	TextView soundInfoText;
	TextView adPostionInfoText;
	TextView updateInfoText;

	/**
	 * Pending choices of the list dialogs: item taps overwrite them and only the OK button saves
	 * them.
	 */
	int updateFreqIndex;
	int soundIndex;
	int adPostionIndex;
	/**
	 * Filled by registerControls and read by initSetting to turn stored indexes into summary text.
	 */
	String[] updateSrtArray;
	String[] adpostionArray;
	String[] soundTypeArray;

	CheckBox ledCheck;
	CheckBox soundCheck;
	CheckBox vebrateCheck;

	/**
	 * Its cursor rows back soundTypeArray slots 1 and up, and getRingtone(position) takes those
	 * same row numbers.
	 */
	RingtoneManager mRingtontManager;
	/**
	 * Sound being previewed in the sound dialog; OK, cancel or dismissal sets it to null when they
	 * stop one still playing.
	 */
	Ringtone mRingtone;
	Configure mConfigure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once and shown after each ad position save, so repeated saves reuse the same
		// Toast.
		toast = Toast.makeText(SettingActivity.this,
				R.string.change_ad_position, Toast.LENGTH_SHORT);
		setContentView(R.layout.setting);
		((ImageView) findViewById(R.id.dnd_more_img))
				.setImageResource(android.R.drawable.ic_menu_more);
		((ImageView) findViewById(R.id.update_fre_img))
				.setImageResource(android.R.drawable.ic_menu_more);
		((ImageView) findViewById(R.id.sound_type_img))
				.setImageResource(android.R.drawable.ic_menu_more);
		((ImageView) findViewById(R.id.adposition_img))
				.setImageResource(android.R.drawable.ic_menu_more);
		// Must follow setContentView, since it looks up views of R.layout.setting.
		registerControls();

	}

	/**
	 * Requires registerControls() to have filled the arrays and view fields first. The sound list
	 * is offset by one because slot 0 holds the default sound label. Stored index -1 maps to slot
	 * 0, and stored 2 maps to slot 3. A stored sound that the list no longer holds shows slot 0,
	 * as in the sound dialog.
	 */
	private void initSetting() {
		ledCheck.setChecked(mConfigure.isLedEnabled());
		soundCheck.setChecked(mConfigure.isSoundEnabled());
		vebrateCheck.setChecked(mConfigure.isVebrateEnabled());

		updateInfoText.setText(updateSrtArray[mConfigure.getUpdateFreqIndex()]);
		soundInfoText.setText(soundTypeArray[storedSoundSlot()]);
		adPostionInfoText
				.setText(adpostionArray[mConfigure.getAdPositionIndex()]);
		if (mConfigure.isDndEnabled()) {
			String dndEndable = getResources().getString(
					R.string.setting_dnd_enable_text);
			// Hours are not zero-padded: start 22 and end 7 read as the enable label followed by
			// "22:00 - 7:00".
			dndInfoText.setText(dndEndable + mConfigure.getDndStart() + ":00"
					+ " - " + mConfigure.getDndEnd() + ":00");
		} else {
			dndInfoText.setText(R.string.setting_dnd_disable_text);
		}
	}

	public void registerControls() {
		mConfigure = Configure.getInstance(this);
		mRingtontManager = new RingtoneManager(this);
		updateSrtArray = getResources().getStringArray(
				R.array.setting_update_freq_array);
		adpostionArray = getResources().getStringArray(
				R.array.setting_adposition_array);
		// Must run after mRingtontManager is created, because it reads that manager's cursor.
		soundTypeArray = getSoundTypeArray();
		ledCheck = (CheckBox) findViewById(R.id.setting_led_check);
		soundCheck = (CheckBox) findViewById(R.id.setting_sound_check);
		vebrateCheck = (CheckBox) findViewById(R.id.setting_vebrate_check);
		soundInfoText = (TextView) findViewById(R.id.setting_sound_type_info);
		adPostionInfoText = (TextView) findViewById(R.id.setting_adposition_info);
		dndInfoText = (TextView) findViewById(R.id.setting_dnd_info);
		updateInfoText = (TextView) findViewById(R.id.setting_update_freq_info);

		// Needs every array and view assigned above before it can index or set them.
		initSetting();
		// One listener serves every row and branches on the clicked view's id.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.setting_update_freq:
					updateFreqDialog();
					break;
				case R.id.setting_noti_sound:
					// Tapping the row toggles its check box and then saves the new state; LED and
					// vibration rows work the same way.
					soundCheck.setChecked(!soundCheck.isChecked());
					mConfigure.enableSound(soundCheck.isChecked());
					break;
				case R.id.setting_sound_type:
					soundTypeDialog();
					break;
				case R.id.setting_noti_led:
					ledCheck.setChecked(!ledCheck.isChecked());
					mConfigure.enableLed(ledCheck.isChecked());
					break;
				case R.id.setting_noti_vebrate:
					vebrateCheck.setChecked(!vebrateCheck.isChecked());
					mConfigure.enableVebrate(vebrateCheck.isChecked());
					break;
				case R.id.setting_dnd_time:
					dndTimeDialog();
					break;
				case R.id.setting_adposition:
					updateAdPositionDialog();
					break;
				case R.id.setting_feedback:
					UMFeedbackService.openUmengFeedbackSDK(SettingActivity.this);
					break;
				case R.id.setting_about_us:
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, AboutActivity.class);
					startActivity(intent);
					break;
				}

			}
		};
		// Each id attached here has a case in the switch above; an id without a case would click
		// and do nothing.
		findViewById(R.id.setting_about_us).setOnClickListener(listener);
		findViewById(R.id.setting_dnd_time).setOnClickListener(listener);
		findViewById(R.id.setting_update_freq).setOnClickListener(listener);
		findViewById(R.id.setting_noti_sound).setOnClickListener(listener);
		findViewById(R.id.setting_noti_led).setOnClickListener(listener);
		findViewById(R.id.setting_noti_vebrate).setOnClickListener(listener);
		findViewById(R.id.setting_sound_type).setOnClickListener(listener);
		findViewById(R.id.setting_feedback).setOnClickListener(listener);
		findViewById(R.id.setting_adposition).setOnClickListener(listener);
	}

	/**
	 * Works on the dialog's own widgets, so nothing reaches Configure until OK.
	 */
	private void dndTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_dnd_time);
		LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.setting_dnd, null);
		final CheckBox dndCheckBox = (CheckBox) ll
				.findViewById(R.id.setting_dnd_check);
		final TextView startText = (TextView) ll
				.findViewById(R.id.setting_start_time);
		final TextView endText = (TextView) ll
				.findViewById(R.id.setting_end_time);
		final SeekBar startSeek = (SeekBar) ll.findViewById(R.id.dnd_start_seek);
		final SeekBar endSeek = (SeekBar) ll.findViewById(R.id.dnd_end_seek);

		// Stored hours become slider positions: start 22 gives progress 4, end 7 gives progress 0.
		startSeek.setProgress(mConfigure.getDndStart() - DND_START_TIME_MIN);
		endSeek.setProgress(mConfigure.getDndEnd() - DND_END_TIME_MIN);
		dndCheckBox.setChecked(mConfigure.isDndEnabled());

		final String startStr = getResources().getString(
				R.string.setting_dnd_start_time);
		final String endStr = getResources().getString(
				R.string.setting_dnd_end_time);
		
		startText.setText(startStr + (startSeek.getProgress() + DND_START_TIME_MIN)
				+ ":00");
		endText.setText(endStr + (endSeek.getProgress() + DND_END_TIME_MIN)
				+ ":00");
		
		// Sliders and labels are greyed out while the box is unchecked, both when the dialog opens
		// and on each toggle below.
		boolean isDndEnabled = dndCheckBox.isChecked();
		startSeek.setEnabled(isDndEnabled);
		startText.setEnabled(isDndEnabled);
		endSeek.setEnabled(isDndEnabled);
		endText.setEnabled(isDndEnabled);

		dndCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				boolean isDndEnabled = dndCheckBox.isChecked();
				startSeek.setEnabled(isDndEnabled);
				startText.setEnabled(isDndEnabled);
				endSeek.setEnabled(isDndEnabled);
				endText.setEnabled(isDndEnabled);
			}
		});
		startSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Redraws the label while dragging; the hour is saved only by OK.
				startText.setText(startStr + (progress + DND_START_TIME_MIN)+ ":00");
			}
		});

		endSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				endText.setText(endStr + (progress + DND_END_TIME_MIN) + ":00");
			}
		});
		
		builder.setPositiveButton(R.string.setting_button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Hours are saved even with do-not-disturb switched off, so the dialog
						// shows them again next time.
						mConfigure.enableDnd(dndCheckBox.isChecked());
						mConfigure.setDndStart(startSeek.getProgress() + DND_START_TIME_MIN);
						mConfigure.setDndEnd(endSeek.getProgress() + DND_END_TIME_MIN);
						// Alarms are rescheduled only when do-not-disturb ends up enabled.
						if (mConfigure.isDndEnabled()) {
							startMsgService();
						}
						initSetting();
					}
				});
		// Cancel has no listener, so slider moves and check changes are simply dropped.
		builder.setNegativeButton(R.string.setting_button_cancel, null);
		builder.setView(ll);
		builder.create().show();
	}

	private void updateFreqDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_update_freq);
		int index = mConfigure.getUpdateFreqIndex();
		// OK without a tap keeps the stored choice
		updateFreqIndex = index;
		builder.setSingleChoiceItems(R.array.setting_update_freq_array, index,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateFreqIndex = which;
					}

				});
		builder.setPositiveButton(R.string.setting_button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The saved index picks the label from setting_update_freq_array on the
						// next initSetting.
						mConfigure.setUpdateFreq(updateFreqIndex);
						initSetting();
					}
				});
		builder.setNegativeButton(R.string.setting_button_cancel, null);
		builder.create().show();
	}

	Toast toast;
	private void updateAdPositionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_adposition);
		int index = mConfigure.getAdPositionIndex();
		// Starts at the stored position; each tap overwrites it and OK saves the last one tapped.
		adPostionIndex = index;
		builder.setSingleChoiceItems(R.array.setting_adposition_array, index,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						adPostionIndex = which;
					}
				});
		builder.setPositiveButton(R.string.setting_button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mConfigure.setAdPosition(adPostionIndex);
						// Shown after the new position is stored and before the summary is
						// redrawn.
						toast.show();
						initSetting();
					}
				});
		builder.setNegativeButton(R.string.setting_button_cancel, null);
		builder.create().show();
	}

	/**
	 * Slot 0 holds the default-sound text and slot i + 1 the title of cursor row i, so five sounds
	 * give an array of six.
	 */
	private String[] getSoundTypeArray() {
		// notification and alarm sounds
		mRingtontManager.setType(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
		Cursor cur = mRingtontManager.getCursor();
		// One extra slot for the default entry; an empty cursor leaves an array with only that
		// label.
		String[] str = new String[cur.getCount() + 1];
		str[0] = getResources().getString(R.string.setting_default_sound);
		int i = 1;
		if (cur.moveToFirst()) {
			do {
				str[i] = cur.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				i++;
			} while (cur.moveToNext());
		}
		// The manager reads this same cursor in getRingtone(position), so it is only deactivated.
		cur.deactivate();
		return str;
	}

	/**
	 * The list slot of the stored sound, for the summary and the sound dialog.
	 */
	private int storedSoundSlot() {
		// Stored index -1 means the default sound, hence the +1. If the stored sound no longer
		// exists in the current list, it falls back to the default entry.
		int index = mConfigure.getSoundIndex() + 1;
		if (index > soundTypeArray.length - 1)
			index = 0;
		return index;
	}

	private void soundTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_sound_type);
		// Highlights the stored sound and seeds soundIndex from it, so OK without a tap saves the
		// same value.
		int index = storedSoundSlot();
		soundIndex = index - 1;
		builder.setSingleChoiceItems(soundTypeArray, index,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Turns the list slot back into the stored index: slot 0 becomes -1
						// (default), slot 3 becomes cursor row 2.
						soundIndex = which - 1;
						// Stops the previous preview so that one sound at most plays at a time.
						if (mRingtone != null && mRingtone.isPlaying()) {
							mRingtone.stop();
						}
						if (soundIndex == -1) {
							// Slot 0 has no cursor row, so it plays the default sound URI instead.
							mRingtone = RingtoneManager.getRingtone(
									SettingActivity.this, RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION
													| RingtoneManager.TYPE_ALARM));
						} else {
							mRingtone = mRingtontManager
									.getRingtone(soundIndex);
						}
						mRingtone.play();

					}
				});
		builder.setPositiveButton(R.string.setting_button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves -1 for the default or the cursor row of the chosen sound.
						mConfigure.setSound(soundIndex);
						// The same stop runs on cancel and on dismissal, so the preview does not
						// outlive the dialog.
						if (mRingtone != null && mRingtone.isPlaying()) {
							mRingtone.stop();
							mRingtone = null;
						}
						initSetting();

					}
				});
		builder.setNegativeButton(R.string.setting_button_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mRingtone != null && mRingtone.isPlaying()) {
							mRingtone.stop();
							mRingtone = null;
						}
					}

				});
		// Back or a tap outside closes the dialog without pressing a button, so the preview is
		// stopped here as well.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mRingtone != null && mRingtone.isPlaying()) {
					mRingtone.stop();
					mRingtone = null;
				}
			}
		});
		builder.create().show();
	}

	// Push Service
	private AlarmManager mAlarm;

	/**
	 * Schedules daily START_ALARM at the end of the do-not-disturb hours and CANCLE_ALARM at their
	 * start. Both PendingIntents use request code 0 but differ by action, so they stay separate.
	 * Scheduling one again replaces its earlier alarm instead of adding another, so what is due now
	 * is sent as a plain broadcast.
	 */
	private void startMsgService() {
		mAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent startIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("START_ALARM"), 0);
		PendingIntent cancleIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("CANCLE_ALARM"), 0);
		// cancle today
		Date date = new Date();
		// CANCLE_ALARM goes out first, then START_ALARM only if the current hour lies in [end,
		// start). With hours 22 to 7, at 9:00 both are sent and at 23:00 only the first.
		sendBroadcast(new Intent("CANCLE_ALARM"));
		if (date.getHours() >= mConfigure.getDndEnd() && date.getHours() < mConfigure.getDndStart()) {
			sendBroadcast(new Intent("START_ALARM"));
		}
		// next start
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		// The trigger is midnight today in local time plus the hour offset. For example, hour 22
		// gives midnight + 79,200,000 ms. A trigger time already past would fire at once, so it
		// moves to tomorrow; it then repeats every 86,400,000 ms (24 h). For hours up to 23 the
		// product stays within int range (82,800,000).
		long now = System.currentTimeMillis();
		long startTime = date.getTime() + mConfigure.getDndEnd() * 60 * 60 * 1000;
		long cancleTime = date.getTime() + mConfigure.getDndStart() * 60 * 60 * 1000;
		// With end 7 at 9:30, today's 7:00 is past, so START_ALARM first fires tomorrow at 7:00,
		// while CANCLE_ALARM at 22:00 is still ahead and fires today.
		mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, startTime < now ? startTime
				+ 24 * 60 * 60 * 1000 : startTime, 24 * 60 * 60 * 1000, startIntent);
		mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, cancleTime < now ? cancleTime
				+ 24 * 60 * 60 * 1000 : cancleTime, 24 * 60 * 60 * 1000, cancleIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause, so each visible period of the screen is
		// reported as one resume-pause pair.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
