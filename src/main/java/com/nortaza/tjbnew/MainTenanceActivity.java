/*
 * Edits the maintenance reminder settings (start date, mileage, interval, on/off) of the vehicle
 * in Constants.CAR_ID. On create it loads the stored row from the DEV_SETTINGS_URI content
 * provider into the fields. Confirm validates the fields, then posts a SetDevMaintain JSON
 * request. The values are written to the provider only when the reply has status_code "0". Two
 * sets of fields carry the data: starttime, Bymiles, intervaltime and status follow the UI, and
 * the maintenance* copies are filled in sendInfo and written by saveMainTenance.
 */
package com.nortaza.tjbnew;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 维保设置
 *
 */
public class MainTenanceActivity extends BaseActivity implements View.OnClickListener,
	Response.Listener<JSONObject>, Response.ErrorListener{

	private static final String TAG = MainTenanceActivity.class.getSimpleName();

	public TjbApp app;
	public RequestQueue mQueue;
	private Context mContext;
	private EditText etMaintenanceDistance;
	private EditText etMaintenanceCycle;
	private EditText mEditStart;
	private ImageView mImgSwitch;
	private Button mBtnConfirm;
	/**
	 * "1" means reminder on and "0" off; it is kept in step with isSwitch and the switch image.
	 */
	private String status = "1";
	private String starttime;
	private String Bymiles;
	private String intervaltime;
	public boolean isSwitch = true;

	// 存数据库
	private String maintenanceStart = "";
	/**
	 * These hold the values last loaded or sent; the provider row is built from them, not from the
	 * UI fields.
	 */
	private String maintenanceDistance = "";
	private String maintenanceCycle = "";
	private String maintenanceStatus = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_maintenance);
		initView();
		init();
		setListener();
	}

	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mEditStart = (EditText) findViewById(R.id.edit_start);
		etMaintenanceDistance = (EditText) findViewById(R.id.etMaintenanceDistance);
		etMaintenanceCycle = (EditText) findViewById(R.id.etMaintenanceCycle);
		mImgSwitch = (ImageView) findViewById(R.id.img_switch);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
	}

	private void init() {
		app = ((TjbApp)getApplicationContext());
		mQueue = TjbApp.requestQueue;
		mContext = this;
		ConfigTools.getSharedPreferences(mContext);
		mTxtTitle.setText(getString(R.string.setting_maintenance));
		// Loading happens after the views are bound, since it writes straight into them.
		queryMainTenance();  // 查询维保
	}

	private void setListener() {
		mImgBack.setOnClickListener(this);
		mEditStart.setOnClickListener(this);
		mImgSwitch.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}

	/**
	 * Checks the fields in order and stops at the first failure with its own toast; it returns
	 * true only when every check passes. Mileage must be at least 1, and the interval must be
	 * between 1 and 65534, so "30" passes and "70000" fails.
	 */
	private boolean checkData(){
		boolean isEnabled = false;

		Bymiles = etMaintenanceDistance.getText().toString();//  里程数
		if(StringUtil.isEmpty(Bymiles)){
			ToastUtil.showToast(mContext, R.string.the_maintenance_mileage);
		}else{
			if(Integer.parseInt(Bymiles)<1){
				ToastUtil.showToast(mContext, R.string.the_maintenance_mileage1);
			}else{
				intervaltime = etMaintenanceCycle.getText().toString(); //时间间隔
				if(StringUtil.isEmpty(intervaltime)){
					ToastUtil.showToast(mContext, R.string.fill_in_time_interval);
				}else{
					if(Integer.parseInt(intervaltime)<1 | Integer.parseInt(intervaltime)>65534){
						ToastUtil.showToast(mContext, R.string.fill_in_time_interval1);
					}else{
						starttime = mEditStart.getText().toString(); // 开始时间
						if(StringUtil.isEmpty(starttime)){
							ToastUtil.showToast(mContext, R.string.enter_starting_time);
						}else{
							if(StringUtil.isEmpty(status)){
								ToastUtil.showToast(mContext, R.string.Maintenance_alert_state);
							}else{
								isEnabled = true;
							}
						}
					}
				}
			}
		}

		return isEnabled;
	}

	/**
	 * 查询维保信息
	 */
	private void queryMainTenance() {
		// With no CAR_ID nothing is loaded: the fields stay blank and status keeps its default
		// "1".
		if(Constants.CAR_ID!=null && !"".equals(Constants.CAR_ID)){
			Cursor cursor = getContentResolver().query(Constants.DEV_SETTINGS_URI, null,
					"dev_id=?", new String[]{Constants.CAR_ID}, null);
			// If several rows match, the values of the last row are the ones kept.
			while (cursor != null && cursor.moveToNext()) {
				maintenanceStart = cursor.getString(cursor.getColumnIndex("maintenance_start"));
				maintenanceDistance = cursor.getString(cursor.getColumnIndex("maintenance_distance"));
				maintenanceCycle = cursor.getString(cursor.getColumnIndex("maintenance_cycle"));
				maintenanceStatus = cursor.getString(cursor.getColumnIndex("maintenance_status"));
			}
			if (cursor != null) {
				cursor.close();
			}
			starttime = maintenanceStart;
			Bymiles = maintenanceDistance;
			intervaltime = maintenanceCycle;
			status = maintenanceStatus;

			mEditStart.setText(starttime);
			etMaintenanceDistance.setText(Bymiles);
			etMaintenanceCycle.setText(intervaltime);
			// Any stored value other than "0", null included, is shown as on.
			if ("0".equals(status)) {
				isSwitch = false;
				status = "0";
				mImgSwitch.setImageResource(R.drawable.checkbox_off);
			} else {
				status = "1";
				mImgSwitch.setImageResource(R.drawable.checkbox_on);
				isSwitch = true;
			}
		}
	}

	/**
	 * 修改维保信息
	 */
	private void saveMainTenance() {
		if(Constants.CAR_ID==null || "".equals(Constants.CAR_ID)){
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("dev_id",Constants.CAR_ID);
		cv.put("maintenance_start", maintenanceStart);
		cv.put("maintenance_distance", maintenanceDistance);
		cv.put("maintenance_cycle", maintenanceCycle);
		cv.put("maintenance_status", maintenanceStatus);

		// Tries an update first; if no row matches, it inserts a new row in which every other
		// settings column gets a default, so the new row is complete.
		int row = getContentResolver().update(Constants.DEV_SETTINGS_URI, cv,
				"dev_id=?",
				new String[]{Constants.CAR_ID});

		if(row <= 0){
			// 默认速度
			cv.put("speed_value", "0");
			// 切电锁止
			cv.put("limit_stop_time", "");
			cv.put("limit_stop_stauts","0");
			// 区域设置
			cv.put("limit_driving_start","");
			cv.put("limit_driving_stop","");
			cv.put("limit_driving_status","0");
			// 一键救援
			cv.put("sos_first","");
			cv.put("sos_second","");
			cv.put("sos_third","");
			cv.put("sos_type","0");

			// 三证两费相关
			cv.put("devStrDrivingPerieNextCheckDateTime",
					"");
			cv.put("devStrDrivingPerieInteralTime",
					"");
			cv.put(
					"devStrDrivingLiceenseNextCheckDateTime",
					"");
			cv.put("devStrDrivingLiceenseInteralTime",
					"");
			cv.put("devStrInsuranceNextCheckDateTime",
					"");
			cv.put("devStrInsuranceInteralTime", "");
			cv.put("credential_status", "0");
			// 电子围栏控制
			cv.put("lat", "");
			cv.put("lng", "");
			cv.put("radius", "0");
			cv.put("modeltype", "0");
			getContentResolver().insert(Constants.DEV_SETTINGS_URI, cv);
		}
	}

	private void sendInfo(){
		if (!StringUtil.isEmpty(Constants.CAR_ID)) {
			// Copies the UI values before sending, so a success reply stores exactly what was
			// sent.
			maintenanceStart = starttime;
			maintenanceDistance = Bymiles;
			maintenanceCycle = intervaltime;
			maintenanceStatus = status;
			HashMap<String,Object> queryDateMap = new HashMap<String,Object>();
			queryDateMap.put("func", "SetDevMaintain");
			queryDateMap.put("token", ConfigTools.getConfigValue("token","0"));
			queryDateMap.put("dev_id", Constants.CAR_ID);
			queryDateMap.put("miles", Bymiles);
			queryDateMap.put("intervaltime", intervaltime);
			queryDateMap.put("start_time", starttime);
			queryDateMap.put("status", status);
			JSONObject json = new JSONObject(queryDateMap);
			doJsonObjectRequest(Constants.NEW_SERVER_URI2,json);
		}
	}

	/**
	 * 发送请求
	 */
	private void doJsonObjectRequest(String url, JSONObject json) {
		LogUtil.logE(TAG,"\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30"+json.toString());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, this, this);
		// 20-second timeout and zero retries, so each confirm tap produces one POST at most.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		jsonObjectRequest.setTag(TAG);
		mQueue.add(jsonObjectRequest);
		// The load dialog is closed in both onResponse and onErrorResponse.
		DialogUtil.showLoadDialog(mContext);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_start: //  开始时间
			// An empty field falls back to today in yyyy-MM-dd form, since the picker needs three
			// '-'-separated numbers.
			starttime = mEditStart.getText().toString().trim();
			if (StringUtil.isEmpty(starttime)) {
				starttime = StringUtil.getCurrTime("yyyy-MM-dd");
				mEditStart.setText(starttime);
			}
			// DatePicker months count from 0, so a stored "03" opens as index 2; onDateSet adds 1
			// back and zero-pads, giving month 2, day 5 as "-03-05".
			String[] startDateArr = starttime.split("-");
			DatePickerDialog startDialog = new DatePickerDialog(
					mContext,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view,
								int year, int monthOfYear,
								int dayOfMonth) {
							starttime = year
									+ "-"
									+ String.format("%02d",
											monthOfYear + 1)
									+ "-"
									+ String.format("%02d",
											dayOfMonth);
							mEditStart.setText(starttime);
						}
					}, Integer.valueOf(startDateArr[0]),
					Integer.valueOf(startDateArr[1]) - 1,
					Integer.valueOf(startDateArr[2]));
			startDialog.show();
			break;
		case R.id.btn_confirm:
			// 保存数据
			// 1.先判断
			if(checkData()) {
				sendInfo();
			}
			break;
		case R.id.img_switch:
			// Flips isSwitch, status and the image together; the new state reaches the server only
			// on the next confirm.
			if (isSwitch) {
				isSwitch = false;
				status="0";
				mImgSwitch.setImageResource(R.drawable.checkbox_off);
			} else {
				status="1";
				mImgSwitch.setImageResource(R.drawable.checkbox_on);
				isSwitch = true;
			}
			break;
		case R.id.img_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		ToastUtil.showToast(mContext, R.string.response_send_fail);
		DialogUtil.closeLoadDialog();
	}

	@Override
	public void onResponse(JSONObject response) {
		LogUtil.logE(TAG,"\u93ba\u30e6\u6579\u9359\u509b\u669f"+response.toString());
		DialogUtil.closeLoadDialog();
		LogUtil.logE(TAG, response.toString());
		try {
			// status_code "0" saves the settings locally, "12" reports the device as offline, and
			// any other code reports failure. Replies for a different func only close the dialog.
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			if("SetDevMaintain".equals(fun_str)){
				if("0".equals(status_code)){
					saveMainTenance();
					ToastUtil.showToast(mContext, R.string.response_send_success);
				}else if("12".equals(status_code)){
					ToastUtil.showToast(mContext, R.string.device_offline);
				}else{
					ToastUtil.showToast(mContext, R.string.response_send_fail);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
