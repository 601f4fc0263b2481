/*
 * Renders each row of a delivery list from a database cursor. getView does the work itself: it
 * positions the shared cursor, reuses or inflates a row view with a cached ViewHolder, builds a
 * DeliveryInfo for that position, and sets the signed marker, background colours, name, company,
 * tracking number and latest status. The overridden newView and bindView are not on getView's
 * path.
 */
package com.dortalix.deliverycoming.component;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortalix.deliverycoming.R;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.util.Logger;

public class DeliveryAdapter extends CursorAdapter{

	private LayoutInflater mInflater;
	
	// 内部类
	class ViewHolder {
		private ImageView item_signed;
		private LinearLayout bg_title;
		private LinearLayout bg_content;
		private TextView item_name;
		private TextView item_expressCompany;
		private TextView item_trackingNumber;
		private TextView item_trackingTime;
		private TextView item_trackingInfor;
	}
	
	/**
	 * Passing true asks CursorAdapter to requery the cursor automatically when its data changes.
	 * The inflater is fetched once here and reused for every new row.
	 */
	public DeliveryAdapter(Context context, Cursor c) {
		super(context, c, true);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		Cursor cursor = getCursor();

		// If the position lies outside the cursor, the recycled view comes back unchanged with no
		// data bound, and it may be null.
		if (cursor.moveToPosition(position) == false) {
			return v;
		}
		
		// Only freshly inflated rows look up their child views. The holder is stored as the view's
		// tag, so recycled rows skip findViewById.
		if (v == null) {
			v = mInflater.inflate(R.layout.delivery_item, null);

			holder = new ViewHolder();
			holder.item_signed 			= (ImageView)v.findViewById(R.id.item_signed);
			holder.bg_title 			= (LinearLayout)v.findViewById(R.id.bg_title);
			holder.bg_content 			= (LinearLayout)v.findViewById(R.id.bg_content);
			holder.item_name 			= (TextView)v.findViewById(R.id.item_name);
			holder.item_expressCompany 	= (TextView)v.findViewById(R.id.item_expressCompany);
			holder.item_trackingNumber 	= (TextView)v.findViewById(R.id.item_trackingNumber);
			holder.item_trackingTime 	= (TextView)v.findViewById(R.id.item_trackingTime);
			holder.item_trackingInfor 	= (TextView)v.findViewById(R.id.item_trackingInfor);
			v.setTag(holder);   
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// Built from the same cursor that was just moved to position.
		DeliveryInfo delivery = new DeliveryInfo(getCursor(), position);
		
		Logger.d("DeliveryComing","name="+delivery.getName());
		
		// Signed rows show the marker and a fixed grey pair of backgrounds. Every branch sets both
		// backgrounds, because a recycled view keeps whatever the previous row left on it.
		if(delivery.isSigned() == true){
			holder.item_signed.setVisibility(View.VISIBLE);
			// the layout's grey, also on a view recycled from a coloured row
			holder.bg_title.setBackgroundColor(0xFFDDDDDD);
			holder.bg_content.setBackgroundColor(0xFFEEEEEE);
		}else{
			holder.item_signed.setVisibility(View.GONE);
			
			int color_id = delivery.getColor();

			// Any other colour falls back to blue.
			switch (color_id) {
				case DeliveryInfo.COLOR_BLUE:holder.bg_title.setBackgroundResource(R.drawable.bg_title_blue);
						holder.bg_content.setBackgroundResource(R.drawable.bg_content_blue);
						break;
				case DeliveryInfo.COLOR_YELLOW:holder.bg_title.setBackgroundResource(R.drawable.bg_title_yellow);
						holder.bg_content.setBackgroundResource(R.drawable.bg_content_yellow);
						break;
				case DeliveryInfo.COLOR_GREEN:holder.bg_title.setBackgroundResource(R.drawable.bg_title_green);
						holder.bg_content.setBackgroundResource(R.drawable.bg_content_green);
						break;
				default:holder.bg_title.setBackgroundResource(R.drawable.bg_title_blue);
						holder.bg_content.setBackgroundResource(R.drawable.bg_content_blue);
						break;
			}
		}
				
		holder.item_name.setText(delivery.getName());
		holder.item_expressCompany.setText(delivery.getExpComName());
		holder.item_trackingNumber.setText(delivery.getExpressNu());
		
		// Only the time is tested here. When it is set, the status is expected to be non-null too,
		// since replaceAll is called on it directly.
		if (delivery.getLatestTime() == null) {
			holder.item_trackingTime.setText(R.string.delivery_msg_noStatus);
			holder.item_trackingInfor.setText(R.string.delivery_msg_noStatus);
		} else {
			holder.item_trackingTime.setText(delivery.getLatestTime());
			// 将字符串中的两个空格以上替换为一个
			holder.item_trackingInfor.setText(delivery.getLatestStatus().replaceAll(" {2,}", " "));
		}
		return v;
	}
}
