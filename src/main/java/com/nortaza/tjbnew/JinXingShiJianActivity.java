/*
 * Lets the user set a no-driving period for the device in Constants.CAR_ID, made of a start time,
 * an end time and an on/off status. On create, the device's row in the DEV_SETTINGS_URI content
 * provider fills both time fields and the switch. When a stored time is empty, the defaults 00:00
 * and 23:59 are used. Tapping a time field opens a 24-hour TimePickerDialog seeded from the
 * current "HH:mm" text, and the picked time is written back in the same format. Confirm checks
 * that both fields are non-empty, copies the pending values into the driving fields, shows a
 * loading dialog and posts a SetDevForbiddingAlarm request. A reply with status_code 0 persists
 * the values by updating the device's row or inserting a new one with defaults.
 */
package com.nortaza.tjbnew;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置禁行时间
 * 
 */
public class JinXingShiJianActivity extends BaseActivity implements
		View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
	private static final String TAG = JinXingShiJianActivity.class
			.getSimpleName();
	public TjbApp app;
	private ImageView mImgSwitch;
	private Button mBtnConfirm;
	private Context mContext;
	private EditText mEditStart;
	private EditText mEditEnd;
	/**
	 * Fallbacks used both when the stored times are empty and when a picker opens with empty text.
	 */
	private final String defStart = "00:00";
	private final String defEnd = "23:59";
	private String startTime = defStart;
	private String endTime = defEnd;
	private String status = "1";
	/**
	 * Toggled by the switch image; status holds the matching "1" or "0" that is sent.
	 */
	public boolean isSwitch = true;
	public RequestQueue mQueue;

	/**
	 * The stored values: loaded by queryLimitDriving, overwritten by sendInfo before posting, and
	 * written by saveLimitDriving after a successful reply.
	 */
	private String drivingStart = "";// 禁行开始
	private String drivingStop = "";// 禁行结束
	private String drivingStatus = "0";// 禁行状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jin_xing_shi_jian);

		// initView has to run first because init calls queryLimitDriving, which fills the views
		// found there.
		initView();
		init();
		setListener();
	}

	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mEditStart = (EditText) findViewById(R.id.edit_start);
		mEditEnd = (EditText) findViewById(R.id.edit_end);
		mImgSwitch = (ImageView) findViewById(R.id.img_switch);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
	}

	private void init() {
		app = (TjbApp) getApplicationContext();
		mQueue = TjbApp.requestQueue;
		mContext = this;
		mTxtTitle.setText(getString(R.string.setting_driving));
		queryLimitDriving();
	}

	private void setListener() {
		mImgBack.setOnClickListener(this);
		mEditStart.setOnClickListener(this);
		mEditEnd.setOnClickListener(this);
		mImgSwitch.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}

	/**
	 * Only emptiness is checked, for the start time first and then the end time; each field shows
	 * its own toast.
	 */
	private boolean checkData() {
		boolean isOk = false;
		startTime = mEditStart.getText().toString();
		if (StringUtil.isEmpty(startTime)) {
			ToastUtil.showToast(mContext, R.string.enter_starting_time);
		} else {
			endTime = mEditEnd.getText().toString();
			if (StringUtil.isEmpty(endTime)) {
				ToastUtil.showToast(mContext, R.string.enter_end_time);
			} else {
				isOk = true;
			}
		}
		return isOk;
	}

	/**
	 * 从本地数据库中读取数据
	 */
	private void queryLimitDriving() {
		if (Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)) {
			Cursor cursor = getContentResolver().query(
					Constants.DEV_SETTINGS_URI, null, "dev_id=?",
					new String[] { Constants.CAR_ID }, null);
			// If several rows match, the last one wins; if none match, the fields keep "", "" and
			// "0".
			while (cursor != null && cursor.moveToNext()) {
				drivingStart = cursor.getString(cursor
						.getColumnIndex("limit_driving_start"));
				drivingStop = cursor.getString(cursor
						.getColumnIndex("limit_driving_stop"));
				drivingStatus = cursor.getString(cursor
						.getColumnIndex("limit_driving_status"));
			}
			if (cursor != null) {
				cursor.close();
			}

			// 显示数据
			if (!StringUtil.isEmpty(drivingStart)) {
				startTime = drivingStart;
			}
			if (!StringUtil.isEmpty(drivingStop)) {
				endTime = drivingStop;
			}
			status = drivingStatus;
			mEditStart.setText(startTime);
			mEditEnd.setText(endTime);
			// A status other than "0" or "1", such as null from the cursor, leaves isSwitch and
			// the image as they were, while status keeps the stored value.
			if ("0".equals(status)) {
				isSwitch = false;
				mImgSwitch.setImageResource(R.drawable.checkbox_off);
			} else if ("1".equals(status)) {
				mImgSwitch.setImageResource(R.drawable.checkbox_on);
				isSwitch = true;
			}

		}
	}

	/**
	 * 保存数据到本地数据库内
	 */
	private void saveLimitDriving() {
		if (Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)) {
			ContentValues values = new ContentValues();
			values.put("dev_id", Constants.CAR_ID);
			values.put("limit_driving_start", drivingStart); // 禁行开始
			values.put("limit_driving_stop", drivingStop);
			values.put("limit_driving_status", drivingStatus);

			// Update first; a count of 0 means the device has no row yet, so the insert below
			// creates one.
			int row = getContentResolver().update(Constants.DEV_SETTINGS_URI,
					values, "dev_id=?", new String[] { Constants.CAR_ID });

			// Only a new row gets these defaults for the columns other screens use; an update
			// changes just the three driving columns.
			if (row <= 0) {
				// 插入数据
				values.put("speed_value", "0"); // 超速
				values.put("limit_stop_time", ""); // 持续停车告警
				values.put("limit_stop_stauts", "0");
				values.put("sos_first", "");
				values.put("sos_second", "");
				values.put("sos_third", "");
				values.put("sos_type", "0");
				values.put("devStrDrivingPerieNextCheckDateTime", "");
				values.put("devStrDrivingPerieInteralTime", "");
				values.put("devStrDrivingLiceenseNextCheckDateTime", "");
				values.put("devStrDrivingLiceenseInteralTime", "");
				values.put("devStrInsuranceNextCheckDateTime", "");
				values.put("devStrInsuranceInteralTime", "");
				values.put("credential_status", "0");
				values.put("maintenance_start", "");
				values.put("maintenance_distance", "");
				values.put("maintenance_cycle", "");
				values.put("maintenance_status", "0");
				// 电子围栏数据
				values.put("lat", "");
				values.put("lng", "");
				values.put("radius", "0");
				values.put("modeltype", "0");

				getContentResolver()
						.insert(Constants.DEV_SETTINGS_URI, values);
			}
		}
	}

	/**
	 * 发送到服务器
	 */
	private void sendInfo() {
		if (!"".equals(Constants.CAR_ID)) {
			// Copied before the request so that saveLimitDriving persists exactly what was sent.
			drivingStart = startTime;
			drivingStop = endTime;
			drivingStatus = status;

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", "SetDevForbiddingAlarm");
			map.put("token", ConfigTools.getConfigValue("token", "0"));
			map.put("dev_id", Constants.CAR_ID);
			map.put("end_time", endTime);
			map.put("start_time", startTime);
			map.put("status", status);
			JSONObject jsonObject = new JSONObject(map);
			doJsonObjectRequest(Constants.NEW_SERVER_URI2, jsonObject);
		}
	}

	/**
	 * The posted object keeps the real token while only a masked copy is logged; if the copy
	 * fails, an empty text is logged.
	 */
	private void doJsonObjectRequest(String url, JSONObject jsonObject) {
		// 日志中隐藏 token
		String logText = jsonObject.toString();
		try {
			JSONObject logJson = new JSONObject(logText);
			logJson.put("token", "***");
			logText = logJson.toString();
		} catch (JSONException e) {
			logText = "";
		}
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30" + logText);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObject, this, this);
		// 设置超时时间
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		jsonObjectRequest.setTag(TAG);
		mQueue.add(jsonObjectRequest);
		// Shown after the request is queued; both onResponse and onErrorResponse close it.
		DialogUtil.showLoadDialog(mContext);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;
		case R.id.edit_start:
			if (StringUtil.isEmpty(startTime)) {
				startTime = defStart;
			}
			// Seeds the picker from the "HH:mm" text: "07:30" splits into hour 7 and minute 30.
			String[] startArr = startTime.split(":");
			final TimePickerDialog startDialog = new TimePickerDialog(
					mContext,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							// Pads both parts to two digits, so hour 7 and minute 5 give "07:05",
							// which the split above parses back when the picker is opened again.
							startTime = new StringBuilder()
									.append(String.format("%02d", hourOfDay))
									.append(":")
									.append(String.format("%02d", minute))
									.toString();
							mEditStart.setText(startTime);
						}
					}, Integer.valueOf(startArr[0]),
					Integer.valueOf(startArr[1]), true);
			startDialog.show();
			break;
		case R.id.edit_end:
			if (StringUtil.isEmpty(endTime)) {
				endTime = defEnd;
			}
			// Same parsing as for the start time, using the 23:59 default when the end text is
			// empty.
			String[] endArr = endTime.split(":");
			final TimePickerDialog endDialog = new TimePickerDialog(
					mContext,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							endTime = new StringBuilder()
									.append(String.format("%02d", hourOfDay))
									.append(":")
									.append(String.format("%02d", minute))
									.toString();
							mEditEnd.setText(endTime);
						}
					}, Integer.valueOf(endArr[0]), Integer.valueOf(endArr[1]),
					true);
			endDialog.show();
			break;
		case R.id.img_switch:
			// Flips the switch and keeps status and the image in step with isSwitch.
			if (isSwitch) {
				isSwitch = false;
				status = "0";
				mImgSwitch.setImageResource(R.drawable.checkbox_off);
			} else {
				status = "1";
				mImgSwitch.setImageResource(R.drawable.checkbox_on);
				isSwitch = true;
			}
			break;
		case R.id.btn_confirm: // 提交
			if (checkData()) {
				sendInfo();
			}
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
		// Replies for any other func are ignored; a missing key throws JSONException, which is
		// caught and printed, and the loading dialog is already closed before parsing starts.
		LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u9359\u509b\u669f" + response.toString());
		DialogUtil.closeLoadDialog();
		LogUtil.logE(TAG,response.toString());
		try {
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			if ("SetDevForbiddingAlarm".equals(fun_str)) {
				// Status code 0 persists the sent values and reports success, 12 reports the
				// device as offline, and any other code reports a failed send.
				if ("0".equals(status_code)) {
					saveLimitDriving();
					ToastUtil.showToast(mContext, R.string.response_send_success);
				} else if ("12".equals(status_code)) {
					ToastUtil.showToast(mContext, R.string.device_offline);
				} else {
					ToastUtil.showToast(mContext, R.string.response_send_fail);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
