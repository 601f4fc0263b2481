/*
 * Lists the tracked deliveries through a DeliveryAdapter over the cursor from
 * DeliveryDb.getTrackCursor(). A receiver registered in onCreate for DeliveryBroadcast.ACTION
 * requeries and swaps that cursor, so db.add from the add dialog, or any other write that sends
 * the broadcast, refreshes the list with no call from here. A tap starts DeliveryDetailActivity
 * with the row id as "trackId". The options menu opens either the add dialog or SettingActivity.
 * onDestroy undoes onCreate in reverse: it unregisters, closes the cursor, clears app_running and
 * only then closes the database.
 */
package com.dortalix.deliverycoming;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dortalix.deliverycoming.component.DeliveryAdapter;
import com.dortalix.deliverycoming.component.DeliveryBroadcast;
import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.util.ComCode;

/**
 * The list of every tracked delivery, newest first. It follows the database through
 * DeliveryBroadcast; a tap opens the detail screen, the menu adds a delivery or opens settings.
 */
public class DeliveryComingActivity extends ListActivity {
	/**
	 * Menu item ids, also used by the tests when they click items 1 and 2.
	 */
	private static final int MENU_ADD = 1;
	private static final int MENU_SETTING = 2;

	/**
	 * True from onCreate until onDestroy; DeliveryDb.close() keeps the database open meanwhile.
	 */
	public static boolean app_running = false;

	/**
	 * Shared handle from DeliveryDb.getDb, used by the receiver and the add dialog and closed in
	 * onDestroy.
	 */
	DeliveryDb db;
	/**
	 * The cursor the adapter currently shows; the receiver replaces it on each broadcast.
	 */
	private Cursor mCursor;
	private DeliveryAdapter mAdapter;

	// every write to tracklist sends DeliveryBroadcast.ACTION
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// changeCursor closes the previous cursor, so onDestroy only has to close the latest
			// one.
			mCursor = db.getTrackCursor();
			mAdapter.changeCursor(mCursor);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app_running = true;
		db = DeliveryDb.getDb(this);
		mCursor = db.getTrackCursor();
		mAdapter = new DeliveryAdapter(this, mCursor);
		setListAdapter(mAdapter);
		// Registered after the adapter exists, because onReceive calls mAdapter.
		registerReceiver(mReceiver, new IntentFilter(DeliveryBroadcast.ACTION));
	}

	@Override
	protected void onDestroy() {
		// Unregistered first so that no broadcast can swap in a new cursor once this one is
		// closed.
		unregisterReceiver(mReceiver);
		mCursor.close();
		app_running = false;
		// app_running is already false here, so this close really closes the database.
		db.close();
		super.onDestroy();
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, DeliveryDetailActivity.class);
		// id is the row's _id
		intent.putExtra("trackId", (int) id);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, R.string.menu_add).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_SETTING, 0, R.string.button_setting).setIcon(
				android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only MENU_ADD is checked; every other item id, MENU_SETTING included, opens the settings
		// screen.
		if (item.getItemId() == MENU_ADD) {
			addDeliveryDialog();
		} else {
			startActivity(new Intent(this, SettingActivity.class));
		}
		return true;
	}

	private void addDeliveryDialog() {
		// Inflated with no parent because the view becomes the dialog's content.
		final View view = LayoutInflater.from(this).inflate(R.layout.add_delivery, null);
		final Spinner company = (Spinner) view.findViewById(R.id.add_company);
		// Spinner entries are ComCode.getName(); the chosen name is mapped back to its code when
		// OK is pressed.
		ArrayAdapter<String> companies = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ComCode.getName());
		companies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		company.setAdapter(companies);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_add).setView(view);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Fields are read when OK is pressed, so they hold what the user entered in the
				// dialog.
				String comName = (String) company.getSelectedItem();
				String number = ((EditText) view.findViewById(R.id.add_number)).getText().toString();
				// isTrackExist matches on the company name
				if (db.isTrackExist(comName, number)) {
					Toast.makeText(DeliveryComingActivity.this, R.string.track_exist,
							Toast.LENGTH_SHORT).show();
					// The positive button closes the dialog anyway; returning here just leaves the
					// database untouched.
					return;
				}
				DeliveryInfo delivery = new DeliveryInfo();
				// Both the code derived from the name and the name itself are stored.
				delivery.setCompanyId(ComCode.getCodeByName(comName));
				delivery.setExpComName(comName);
				delivery.setExpressNu(number);
				delivery.setName(((EditText) view.findViewById(R.id.add_name)).getText().toString());
				// Yellow and green map to their colours; any other checked id, including -1 when
				// nothing is checked, gives blue.
				switch (((RadioGroup) view.findViewById(R.id.add_color)).getCheckedRadioButtonId()) {
				case R.id.add_yellow:
					delivery.setColor(DeliveryInfo.COLOR_YELLOW);
					break;
				case R.id.add_green:
					delivery.setColor(DeliveryInfo.COLOR_GREEN);
					break;
				default:
					delivery.setColor(DeliveryInfo.COLOR_BLUE);
					break;
				}
				// add sends DeliveryBroadcast, which brings the list up to date
				db.add(delivery);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.create().show();
	}
}
