/*
 * Feeds a list of CarItem devices into a list view, showing each device's serial number and car
 * number with a delete area on every row. Rows reuse views through the inner ViewHolder kept as
 * the view tag. A tap on a row's delete area passes that row's Dev_SN to the OnDeleteClick
 * callback registered with setOnDeleteClick.
 */
package com.nortaza.tjbnew.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaza.tjbnew.R;
import com.nortaza.tjbnew.bean.CarItem;

import java.util.List;

public class DevListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<CarItem> mList;
	private Context context;
	private OnDeleteClick onDeleteClick;

	public DevListAdapter(Context context, List<CarItem> carList) {
		this.context = context;
		this.mList = carList;
		this.inflater  = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder ;
		if(convertView == null){
			mHolder = new ViewHolder();
			// With attachToRoot false, the row takes layout params from the list without being
			// added to it here; the list adds it itself.
			convertView =  inflater.inflate(R.layout.adapter_carlist, parent, false);
			mHolder.mTxtTitle = (TextView) convertView.findViewById(R.id.txt_title);
			mHolder.mTxtType = (TextView) convertView.findViewById(R.id.txt_type);
			mHolder.mTxtDate = (TextView) convertView.findViewById(R.id.txt_date);
			mHolder.mTxtImei = (TextView) convertView.findViewById(R.id.txt_imei);
			mHolder.mLayoutDelete = (LinearLayout) convertView.findViewById(R.id.layout_delete);
			
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// rebind on every call so recycled rows delete their current item
		mHolder.mLayoutDelete.setOnClickListener(new OnDeleteClickListener(mList.get(position).getDev_SN()));
		
		mHolder.mTxtImei.setText(mList.get(position).getDev_SN());
		mHolder.mTxtTitle.setText(mList.get(position).getDev_car_number());
		
		return convertView;
	}
	
	public void setOnDeleteClick(OnDeleteClick onDeleteClick){
		this.onDeleteClick = onDeleteClick;
	}
	
	/**
	 * Implemented by the owner to act on a delete tap; the argument is the tapped row's Dev_SN
	 * value.
	 */
	public interface OnDeleteClick{
		void OnClickListenerDelete(String imei);
	}
	
	class OnDeleteClickListener implements View.OnClickListener{
		private String imei;
		
		public OnDeleteClickListener(String imei) {
			this.imei = imei;
		}

		@Override
		public void onClick(View v) {
			// The callback field is read at click time, so one set after the rows were drawn still
			// applies; while it is unset a tap throws NullPointerException.
			onDeleteClick.OnClickListenerDelete(imei);
		}
		
	}

	class ViewHolder {
		TextView mTxtTitle;
		TextView mTxtType;
		TextView mTxtDate;
		TextView mTxtImei;
		LinearLayout mLayoutDelete;
	}

}
