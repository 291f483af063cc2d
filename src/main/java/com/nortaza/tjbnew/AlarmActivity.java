/*
 * Lets the user choose a start and end date, both defaulting to today, then POSTs a
 * query_dev_alarminfo request through the app's shared Volley queue and opens AlarmResultActivity
 * with the parsed list when the reply is successful and non-empty. Dates live as "yyyy-MM-dd"
 * strings in startTime and endTime; the pickers parse them back to seed their initial date, and
 * sendInfo widens them to whole-day bounds. The activity is both success and error listener, and
 * the loading dialog shown when the request is queued is closed in either callback.
 */
package com.nortaza.tjbnew;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 报警信息查询的时间条件设置界面
 * 
 */
public class AlarmActivity extends BaseActivity implements View.OnClickListener,Response.Listener<JSONObject>,Response.ErrorListener{
	/**
	 * Also used as the request tag in the Volley queue.
	 */
	private static final String TAG = AlarmActivity.class.getSimpleName();
	private Context mContext;
	public RequestQueue mQueue;
	public TjbApp app;
	private EditText mEditStart,mEditEnd;
	private Button mBtnConfirm;
	private Calendar calendar;
	private Gson gson;
	/**
	 * Always kept in "yyyy-MM-dd" form, because onClick splits them on "-" into year, month and
	 * day.
	 */
	private String startTime,endTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		
		initView();
		init();
		setListener();
		
	}
	
	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mEditStart = (EditText) findViewById(R.id.edit_start);
		mEditEnd = (EditText) findViewById(R.id.edit_end);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
	}

	private void init(){
		app=(TjbApp) getApplicationContext();
		mQueue=TjbApp.requestQueue;
		mContext = this;
		
		// Used only to parse the reply's data array into AlarmLogResponse objects.
		gson = new GsonBuilder().disableHtmlEscaping().create();
		
		mTxtTitle.setText(getString(R.string.setting_alarm));
		
		startTime = getCurrDate();
		mEditStart.setText(startTime);
		endTime = startTime;
		mEditEnd.setText(endTime);
	}
	
	private void setListener(){
		mImgBack.setOnClickListener(this);
		mEditStart.setOnClickListener(this);
		mEditEnd.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}

	/***
	 * 获取当前日期
	 * 
	 * @return 日期
	 */
	private String getCurrDate() {
		// Calendar.MONTH is zero-based, hence +1; month index 2 and day 5 become "03" and "05" via
		// the zero padding.
		calendar = Calendar.getInstance();
		String currDate = calendar.get(Calendar.YEAR) + "-"
				+ String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-"
				+ String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		return currDate;
	}
	
	private void sendInfo(){
		// The token falls back to "0" when none is stored; the bounds become start date 00:00:00
		// and end date 23:59:00, so picking the same day for both covers that day up to 23:59.
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "query_dev_alarminfo");
		req.put("dev_id_arr", Constants. CAR_ID);
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		req.put("startime",startTime+" 00:00:00");
		req.put("endtime", endTime+" 23:59:00");
		JSONObject json = new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
	}

	private void doJsonObjectRequest(String url,JSONObject json) {
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f7d\ue1ec\u59f9\ufffd"+json.toString());
		
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, this, this);
		// 20000 ms timeout with zero retries, so a slow server yields one error callback, not
		// repeated sends.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		jsonObjectRequest.setTag(TAG);
		mQueue.add(jsonObjectRequest);
		// Closed again in onErrorResponse or onResponse.
		DialogUtil.showLoadDialog(mContext);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_start:
			// Months are shifted to the picker's zero-based form here and shifted back with +1 and
			// zero padding in onDateSet, keeping the stored string format stable.
			String[] startDateArr = startTime.split("-");
			DatePickerDialog startDialog = new DatePickerDialog(mContext,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							startTime = year + "-"
									+ String.format("%02d", monthOfYear + 1)
									+ "-"
									+ String.format("%02d", dayOfMonth);
							mEditStart.setText(startTime);
						}
					}, Integer.valueOf(startDateArr[0]), Integer.valueOf(startDateArr[1])-1,
					Integer.valueOf(startDateArr[2]));
			startDialog.show();
			break;
		case R.id.edit_end:
			// Same round trip as the start date, applied to endTime and the end field.
			String[] endDateArr = endTime.split("-");
			DatePickerDialog endDialog = new DatePickerDialog(mContext,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							endTime = year + "-"
									+ String.format("%02d", monthOfYear + 1)
									+ "-"
									+ String.format("%02d", dayOfMonth);
							mEditEnd.setText(endTime);
						}
					}, Integer.valueOf(endDateArr[0]), Integer.valueOf(endDateArr[1])-1,
					Integer.valueOf(endDateArr[2]));
			endDialog.show();
			break;
		case R.id.btn_confirm:
			
			sendInfo();
			break;
		case R.id.img_back:
			finish();
			break;
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// Network failure or timeout: shows a send-failure toast and removes the loading dialog.
		ToastUtil.showToast(mContext, R.string.response_send_fail);
		DialogUtil.closeLoadDialog();
	}
	
	@Override
	public void onResponse(JSONObject response) {
		DialogUtil.closeLoadDialog();
		LogUtil.logE(TAG, response.toString());
		try {
			// get throws if status_code or func is missing, which lands in the catch below; only a
			// query_dev_alarminfo reply with status_code "0" is acted on.
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			if ("query_dev_alarminfo".equals(fun_str)) {
				if("0".equals(status_code)){
					String data = response.getString("data");
					Type type = new TypeToken<ArrayList<AlarmLogResponse>>() {
					}.getType();
					// Parses the data string into an ArrayList, which is passed to the result
					// screen under the "alarm_result" extra; an empty or null list shows a
					// no-information toast instead.
					ArrayList<AlarmLogResponse> ccList = gson.fromJson(data, type);
					if(ccList != null && ccList.size() > 0){
						Intent intent = new Intent(mContext, AlarmResultActivity.class);
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						intent.putExtra("alarm_result", ccList);
						startActivity(intent);
					}else{//若条件下无报警信息返回，则提示用户
						ToastUtil.showToast(mContext, R.string.Did_not_information);
					}
				}
			}
		} catch (Exception e) {
			// Parse errors are only printed; the dialog was already closed at the top of this
			// method.
			e.printStackTrace();
		}
	}

}
