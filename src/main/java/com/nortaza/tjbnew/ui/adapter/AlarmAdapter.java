/*
 * Feeds a list of AlarmLogResponse records into a list view, one row per record showing the alarm
 * text, start time and status. getView reuses row views through the inner ViewHolder kept as the
 * view tag. Rows whose status equals the Untreated string get a background and a DealListener that
 * passes the record to the activity's deal dialog.
 */
package com.nortaza.tjbnew.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortaza.tjbnew.AlarmResultActivity;
import com.nortaza.tjbnew.R;
import com.nortaza.tjbnew.bean.AlarmLogResponse;
import com.nortaza.tjbnew.utils.StringUtil;

import java.util.List;

public class AlarmAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<AlarmLogResponse> mList;
	private Context context;

	public AlarmAdapter(Context context, List<AlarmLogResponse> dataList) {
		this.context = context;
		this.mList = dataList;
		this.inflater = LayoutInflater.from(context);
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
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_alarm_item, null);
			mHolder.tvAlarmMessage = (TextView) convertView.findViewById(R.id.tvAlarmMessage);
			mHolder.tvStartTime = (TextView) convertView.findViewById(R.id.tvStartTime);

			mHolder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		AlarmLogResponse info = mList.get(position);
		if(info != null){
			// Only the last comma-separated value picks the alarm text: for "3,7" the array is
			// ["3","7"] and id becomes 7. A non-numeric last piece makes Integer.valueOf throw
			// NumberFormatException.
			String[] alarm_arry = info.getAlarms_values().split(",");
			int id = Integer.valueOf(alarm_arry[alarm_arry.length-1]);
			
			mHolder.tvAlarmMessage.setText(StringUtil.getAlarmString(id, context));
			mHolder.tvStartTime.setText(info.getAlarm_strdatetime());
			mHolder.tvStatus.setText(info.getAlarm_status());
		}
		
		if(context.getString(R.string.Untreated).equals(info.getAlarm_status())){
			mHolder.tvStatus.setBackgroundResource(R.drawable.btn_s);
			mHolder.tvStatus.setOnClickListener(new DealListener(info));
		}else {
			// A recycled row may still carry the background and listener of an untreated row, so
			// both are reset here.
			mHolder.tvStatus.setBackgroundResource(0);
			mHolder.tvStatus.setOnClickListener(null);
		}

		return convertView;
	}

	public class DealListener implements View.OnClickListener {

		private AlarmLogResponse info;

		public DealListener(AlarmLogResponse info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			((AlarmResultActivity) context).showDealDialog(info);
		}
	}

	class ViewHolder {
		TextView tvAlarmMessage;
		TextView tvStartTime;
		TextView tvStatus;
	}

}
