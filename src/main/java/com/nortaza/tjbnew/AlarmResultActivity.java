/*
 * Shows a list of alarm log entries passed in through the intent and lets the user mark one or all
 * untreated alarms as processed, each with a typed remark, by POSTing JSON to the server. init
 * collects the untreated alarm ids, rewrites each entry's type and status into display text, and
 * binds the list; the dialog confirm listeners then build requests that all go through
 * doJsonObjectRequest. Every server reply arrives in the single onResponse, which branches on the
 * echoed "func" value. A successful deal triggers sendInfo to re-query the same device and day
 * range and a broadcast, and the query reply replaces allist, alarmid_arr and the adapter together
 * so that list positions and ids stay in step.
 */
package com.nortaza.tjbnew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.bean.AlarmLogResponse;
import com.nortaza.tjbnew.ui.adapter.AlarmAdapter;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.EntityFactory;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AlarmResultActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener
    ,Response.Listener<JSONObject>,Response.ErrorListener{

	/**
	 * Taken from TjbApp.requestQueue in init, so this screen's requests go on that queue and no
	 * queue is created here.
	 */
	public RequestQueue mQueue;
	private static final String TAG = AlarmResultActivity.class.getSimpleName();
	private Context mContext;
	private ListView mLvMethod;
	private ArrayList<AlarmLogResponse> allist;
	private AlertDialog adialog,alldialog;
	private EditText view;
	private AlarmAdapter adapter;
	private Gson gson;
	/**
	 * Device id and start and end days of the originally passed list; set only in init when the
	 * list is non-empty, and reused by every re-query after a successful deal.
	 */
	private String alarmcarcodes,alarmtime,endtime;
	/**
	 * Comma-terminated ids of untreated alarms, sent as alarm_id_arr by the deal-all request.
	 */
	public String alarmid_arr = "";
	public static String AlarmType[];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list);
		initView();
		init();
		setListener();
	}
	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtTitleRight = (TextView) findViewById(R.id.txt_title_right);
		mLvMethod = (ListView) findViewById(R.id.lv_method);
	}
	private void init() {
		mQueue = TjbApp.requestQueue;
		mContext = this;
		// This Gson instance is only used for fromJson in onResponse; the HTML escaping setting
		// affects only serialization.
		gson = new GsonBuilder().disableHtmlEscaping().create();
		ConfigTools.getSharedPreferences(this);

		mTxtTitle.setText(getString(R.string.alarm_record_list));
		mTxtTitleRight.setText(getString(R.string.eeal_with_all));
		mTxtTitleRight.setVisibility(View.VISIBLE);
		allist = (ArrayList<AlarmLogResponse>) getIntent().getSerializableExtra("alarm_result");
		// Positions must match the numeric codes in alarms_values. For example, code "8" selects
		// the Overspeedalarm text. There are 13 entries, so codes run from 0 to 12.
		AlarmType = new String[] {
				getResources().getString(R.string.Poweroffalarm),

				getResources().getString(R.string.Parkingalarm),
				getResources().getString(R.string.Illegal_into),

				getResources().getString(R.string.Displacement_alarm),
				getResources().getString(R.string.Burglar_alarm),

				getResources().getString(R.string.Prohibition_entering_the_fence),
				getResources().getString(R.string.No_exit_fence_alarm), 
				getResources().getString(R.string.Emergency_alarm),

				getResources().getString(R.string.Overspeedalarm),
				getResources().getString(R.string.Vibration_alarm),
				getResources().getString(R.string.Into_line_alarm),

				getResources().getString(R.string.Alarm_circuit),
				getResources().getString(R.string.Alarm_remove) };
		// An empty or missing list leaves the screen with no adapter and no item listener, and
		// leaves the device and time fields null.
		if (allist==null||allist.size()<=0) {
			
		}
		else{
			// Must run before resolveAlarmMessage, because it tests the raw status "0", which
			// resolveAlarmMessage then overwrites with display text.
			getAlarmidList(allist);
			alarmcarcodes = allist.get(0).getDev_id();
			// Keeps the text before the first space, the day part of the timestamp, so the
			// re-query covers the first entry's day through the last entry's day.
			alarmtime = allist.get(0).getAlarm_strdatetime().split(" ")[0];
			endtime = allist.get(allist.size()-1).getAlarm_strdatetime().split(" ")[0];
			resolveAlarmMessage(allist);
			adapter = new AlarmAdapter(this,allist);
			mLvMethod.setAdapter(adapter);
			mLvMethod.setOnItemClickListener(this);
		}
		
	}
	private void setListener() {
		mImgBack.setOnClickListener(this);
		mTxtTitleRight.setOnClickListener(this);
	}
	/**
	 * Appends and never clears, so callers reset alarmid_arr before a rebuild. For example, ids 5
	 * and 9 with status "0" give "5,9,".
	 */
	public void getAlarmidList(List<AlarmLogResponse> list){
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getAlarm_status().equals("0")) {
				alarmid_arr = alarmid_arr+list.get(i).getAlarm_id()+",";
			}	
		}
	}
	/**
	 * Turns the numeric alarms_values into the matching AlarmType text. A non-numeric value is
	 * caught and leaves alarm_introduce unchanged. The status becomes the Untreated text for "0"
	 * and the processed text for any other value.
	 */
	private void resolveAlarmMessage(List<AlarmLogResponse> list) {
		if (null != list && list.size() > 0) {
			for (AlarmLogResponse item : list) {
				String alarmtypnum = item.getAlarms_values();
				if (!StringUtil.isEmpty(alarmtypnum)) {
					try {
						int typenum = Integer.valueOf(alarmtypnum);
						item.setAlarm_introduce(AlarmType[typenum]);
					} catch (NumberFormatException e) {
					} catch (NullPointerException e) {
					}
				}
				if (item.getAlarm_status().equals("0")) {
					item.setAlarm_status(getResources().getString(R.string.Untreated));
				}
				else{
					item.setAlarm_status(getResources().getString(R.string.Has_been_processed));
				}
			}
		}
	}
	/**
	 * Each call creates a fresh EditText with id edit_password, which DealAlarmListener looks up
	 * through adialog to read the remark.
	 */
	public void showDealDialog(Object obj){
		AlarmLogResponse alarm=(AlarmLogResponse) obj;
		view = new EditText(this);  
		view.setId(R.id.edit_password); 
		adialog = new AlertDialog.Builder(this)  
				.setTitle(alarm.getDev_car_number())
				.setIcon(android.R.drawable.ic_dialog_info)  
				.setView(view)  
				.setPositiveButton(getResources().getString(R.string.confirm), new DealAlarmListener(alarm.getAlarm_id()))   
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();  	
	}
	private Dialog resultDialog;
	/**
	 * The dialog is built once and reused. Later calls find the inflated root by its id inside the
	 * dialog and refill it from the new entry.
	 */
	private void showResultDialog(Object obj) {
		if (resultDialog == null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.alarm_log_dialog,
					(ViewGroup) findViewById(R.id.result_dialog));
			resultDialog = new AlertDialog.Builder(mContext).setView(layout)
					.create();
			EntityFactory.setObject2UI((ViewGroup) layout, obj, this);

		} else {
			View layout = resultDialog.findViewById(R.id.result_dialog);
			EntityFactory.setObject2UI((ViewGroup) layout, obj, this);
		}

		resultDialog.show();
	}
	/**
	 * Same pattern as showDealDialog, but the EditText gets id edit_park and DealAllAlarmListener
	 * reads it through alldialog.
	 */
	public void showDealAllDialog(){
		view = new EditText(this);  
		view.setId(R.id.edit_park); 
		alldialog = new AlertDialog.Builder(mContext)  
				.setTitle(getResources().getString(R.string.Deal_with_all_alarm)) 
				.setIcon(android.R.drawable.ic_dialog_info)  
				.setView(view)  
				.setPositiveButton(getResources().getString(R.string.confirm), new DealAllAlarmListener())   
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();  	
	}
	/**
	 * Compares against the display text set by resolveAlarmMessage, not the raw "0". Returns true
	 * when no alarm is untreated, including for an empty or missing list.
	 */
	public boolean CheckAlarmStatus(){
		if (allist == null) {
			return true;
		}
		for (AlarmLogResponse alarm : allist) {
			if (alarm.getAlarm_status().equals(getResources().getString(R.string.Untreated))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * When no token is stored, "0" is sent as the token. The server's reply is handled in
	 * onResponse under "deal_alarminfo".
	 */
	public void dealAlarm(String alarmID,String mark){
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "deal_alarminfo");
		req.put("alarm_id", alarmID);
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		req.put("alarm_remark", mark);

		JSONObject json = new JSONObject(req);

		doJsonObjectRequest(Constants.NEW_SERVER_URI, json);

	}
	/**
	 * alarmID_arr is the comma-terminated list built by getAlarmidList.
	 */
	public void dealAllAlarm(String alarmID_arr,String alarmMark){
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "deal_all_alarminfo");
		req.put("alarm_id_arr", alarmID_arr);
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		req.put("alarm_remark", alarmMark);
		JSONObject json = new JSONObject(req);

		doJsonObjectRequest(Constants.NEW_SERVER_URI, json);

	}
	/**
	 * Holds the id of the alarm the dialog was opened for, so the confirm click acts on that
	 * alarm.
	 */
	private class DealAlarmListener implements DialogInterface.OnClickListener{
		private String alarmId;

		DealAlarmListener( String alarmID){
			alarmId = alarmID;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText etmark = (EditText) adialog.findViewById(R.id.edit_password);
			String mark = etmark.getText().toString();
			Log.e(TAG, "mark:"+mark);
			dealAlarm(alarmId,mark);
		}

	}
	private class DealAllAlarmListener implements DialogInterface.OnClickListener{

		DealAllAlarmListener(){
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText etmark = (EditText) alldialog.findViewById(R.id.edit_park);
			String mark = etmark.getText().toString();
			// Sends the id list current at click time, which may have been rebuilt by a query
			// reply since the dialog opened.
			dealAllAlarm(alarmid_arr, mark);
		}

	}
	/**
	 * A trailing comma is added to the single device id so it matches the list format, and the two
	 * days are widened to whole-day bounds from 00:00:00 to 23:59:59.
	 */
	private void sendInfo(String carcode,String time,String endtime){
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "query_dev_alarminfo");
		req.put("dev_id_arr", carcode+",");
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		req.put("startime", time+" 00:00:00");//开始时间
		req.put("endtime", endtime+" 23:59:59");//结束时间
		JSONObject json = new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
	}
	private void doJsonObjectRequest(String uri, JSONObject json) {
		// keep the session token out of the log
		String logged = json.toString();
		if (json.has("token")) {
			// JSONObject.quote yields the token as it appears in the JSON text, quotes included,
			// so only that string value is masked. For example, token abc turns "abc" into "***".
			logged = logged.replace(JSONObject.quote(json.optString("token")), "\"***\"");
		}
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30"+logged);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, uri, json, this, this);
		// 20000 ms timeout with 0 retries, so a slow server gives one error callback instead of a
		// repeated POST.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		request.setTag(TAG);
		mQueue.add(request);
		// The loading dialog opened here is closed in onResponse or onErrorResponse, whichever
		// arrives.
		DialogUtil.showLoadDialog(mContext);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.txt_title_right:
			// The deal-all dialog opens only when at least one entry still shows the Untreated
			// text; otherwise a toast says there is nothing to do.
			if (!CheckAlarmStatus()) {
				showDealAllDialog();
			}else {
				ToastUtil.showToast(mContext, R.string.no_need_to_deal);
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes allist, which a query reply replaces together with the adapter so both
		// match.
		showResultDialog(allist.get(position));

	}
	@Override
	public void onErrorResponse(VolleyError error) {
		ToastUtil.showToast(mContext, R.string.response_send_fail);
		DialogUtil.closeLoadDialog();
	}
	@Override
	public void onResponse(JSONObject json) {
		// Closed first so it goes away even when parsing below throws.
		DialogUtil.closeLoadDialog();
		LogUtil.logE(TAG, "\u6769\u65bf\u6d16\u9359\u509b\u669f\u951b\ufffd"+json.toString());
		try {
			String fun = json.getString("func");
			String status_code = json.getString("status_code");
			if ("deal_alarminfo".equals(fun)) {
				if ("0".equals(status_code)) {
					Log.e(TAG, "alarmcarcodes:"+alarmcarcodes);
					ToastUtil.showToast(mContext, R.string.Deal_with_success);
					// Re-queries so the list shows the new statuses, then broadcasts the
					// deal_alarm_car_action action.
					sendInfo(alarmcarcodes, alarmtime, endtime);
					Intent intent = new Intent();
					intent.setAction("deal_alarm_car_action");
					sendBroadcast(intent);	
				}
				else {
					ToastUtil.showToast(mContext, R.string.Dealing_with_failure);
				}
			}
			else if ("deal_all_alarminfo".equals(fun)) {
				if ("0".equals(status_code)) {
					ToastUtil.showToast(mContext, R.string.Deal_with_success);
					sendInfo(alarmcarcodes, alarmtime, endtime);
					Intent intent = new Intent();
					intent.setAction("deal_alarm_car_action");
					sendBroadcast(intent);	
				}
				else {
					ToastUtil.showToast(mContext, R.string.Dealing_with_failure);
				}
			}
			else if ("query_dev_alarminfo".equals(fun)) {
				if ("0".equals(status_code)) {
					String liststr = json.getString("data");
					Type type = new TypeToken<ArrayList<AlarmLogResponse>>(){}.getType();
					ArrayList<AlarmLogResponse> ccList = gson.fromJson(liststr, type);
					// allist is replaced even when the result is null or empty, so
					// CheckAlarmStatus then reports nothing to deal.
					allist = ccList;
					if (ccList==null||ccList.size()<=0) {
						ToastUtil.showToast(mContext, R.string.Did_not_information);
						mLvMethod.setAdapter(null);
					}
					else{
						// Reset before the rebuild because getAlarmidList only appends.
						alarmid_arr = "";
						getAlarmidList(ccList);
						resolveAlarmMessage(ccList);
						adapter = new AlarmAdapter(this,ccList);
						mLvMethod.setAdapter(adapter);
						mLvMethod.setOnItemClickListener(this);
					}
				}else {
					ToastUtil.showToast(mContext, R.string.Query_failure);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
