/*
 * Lets the user set a parking-duration alarm for the device in Constants.CAR_ID, made of an
 * interval from 1 to 600 and an on/off status. On create, the device's row is read from the
 * DEV_SETTINGS_URI content provider to fill the interval field and the switch image. Confirm
 * validates the interval, copies the pending values into limitStopTime and limitStopStauts, and
 * posts a SetDevStopCarAlarm JSON request on the shared Volley queue. Only a reply with
 * status_code 0 writes those values back to the provider, by updating the device's row or
 * inserting a new row with defaults.
 */
package com.nortaza.tjbnew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置禁停时间
 *
 */
public class JinTingShiJianActivity extends BaseActivity implements
		View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = JinTingShiJianActivity.class
			.getSimpleName();
	private EditText mEditPark;
	private ImageView mImgSwitch;
	private Button mBtnConfirm;
	/**
	 * Holds "1" or "0" in step with isSwitch and is sent as the request's "status" field.
	 */
	private String status = "1";// 状态
	public RequestQueue mQueue;
	private TjbApp app;
	private Context mContext;
	/**
	 * Raw text taken from the interval field by checkData and sent as the request's "time" field.
	 */
	private String delaytime;
	/**
	 * Together with limitStopStauts, these are the stored values: loaded by queryLimitStop,
	 * overwritten by sendInfo, and written by saveLimitStop after a successful reply.
	 */
	private String limitStopTime = "";// 持续停车告警时间
	private String limitStopStauts = "0";// 持续停车告警状态

	private boolean isSwitch = true;// 开关

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jin_ting_shi_jian);

		// initView has to run first because init calls queryLimitStop, which writes into the views
		// found there.
		initView();
		init();
		setListener();
	}

	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mEditPark = (EditText) findViewById(R.id.edit_park);
		mImgSwitch = (ImageView) findViewById(R.id.img_switch);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
	}

	private void init() {
		app = (TjbApp) getApplicationContext();
		
		mQueue = TjbApp.requestQueue;
		mContext = this;
		ConfigTools.getSharedPreferences(this);
		mTxtTitle.setText(getString(R.string.setting_stop));
		queryLimitStop();
	}

	private void setListener() {
		mImgBack.setOnClickListener(this);
		mImgSwitch.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}

	/**
	 * Accepts only an integer from 1 to 600 inclusive: "0" and "601" show Fill_interval1, "600"
	 * passes, and empty text shows Fill_interval.
	 */
	private boolean checkData() {
		boolean isOk = false;
		delaytime = mEditPark.getText().toString();
		if (StringUtil.isEmpty(delaytime)) {
			ToastUtil.showToast(mContext, R.string.Fill_interval);
		} else if (Integer.parseInt(delaytime) > 600
				| Integer.parseInt(delaytime) < 1) {
			ToastUtil.showToast(mContext, R.string.Fill_interval1);
		} else {
			isOk = true;
		}
		return isOk;
	}

	/**
	 * 从本地数据库中读取数据
	 */
	private void queryLimitStop() {
		// With no device id nothing is loaded, and the views keep the contents they have from the
		// layout.
		if (Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)) {
			Cursor cursor = getContentResolver().query(
					Constants.DEV_SETTINGS_URI, null, "dev_id=?",
					new String[] { Constants.CAR_ID }, null);
			// If several rows match, the last one wins; if none match, limitStopTime stays "" and
			// limitStopStauts stays "0", so the field is empty and the switch shows off.
			while (cursor != null && cursor.moveToNext()) {
				limitStopTime = cursor.getString(cursor
						.getColumnIndex("limit_stop_time"));
				limitStopStauts = cursor.getString(cursor
						.getColumnIndex("limit_stop_stauts"));
			}
			if (cursor != null) {
				cursor.close();
			}

			// 显示数据
			delaytime = limitStopTime;
			status = limitStopStauts;
			mEditPark.setText(delaytime);
			// Any value other than "0", including null from the cursor, is normalized to "1" and
			// shows the switch as on.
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
	 * 保存数据到本地数据库内
	 */
	private void saveLimitStop() {
		if (Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)) {
			ContentValues values = new ContentValues();
			values.put("dev_id", Constants.CAR_ID);
			values.put("limit_stop_time", limitStopTime);
			values.put("limit_stop_stauts", limitStopStauts);

			// Update first; a count of 0 means the device has no row yet, so the insert below
			// creates one.
			int row = getContentResolver().update(Constants.DEV_SETTINGS_URI,
					values, "dev_id=?", new String[] { Constants.CAR_ID });

			// Only a new row gets these defaults for the other screens' columns; the update path
			// leaves those columns untouched.
			if (row <= 0) {
				// 插入数据
				values.put("speed_value", "0");
				values.put("limit_driving_start", "");
				values.put("limit_driving_stop", "");
				values.put("limit_driving_status", "0");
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

				getContentResolver().insert(Constants.DEV_SETTINGS_URI, values);
			}
		}
	}

	/**
	 * 发送到服务器
	 */
	private void sendInfo() {
		if (!"".equals(Constants.CAR_ID)) {
			// Copied before the request so that saveLimitStop persists exactly the values that
			// were sent.
			limitStopTime = delaytime;
			limitStopStauts = status;

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", "SetDevStopCarAlarm");
			map.put("token", ConfigTools.getConfigValue("token", "0"));
			map.put("dev_id", Constants.CAR_ID);
			map.put("time", delaytime);
			map.put("status", status);
			JSONObject jsonObject = new JSONObject(map);
			doJsonObjectRequest(Constants.NEW_SERVER_URI2, jsonObject);
		}
	}

	/**
	 * Posts the real object, token included, but logs a copy with the token masked; if the copy
	 * cannot be built, an empty text is logged instead.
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
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, this, this);
		// 设置超时时间
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag lets queued requests from this screen be cancelled together by tag.
		jsonObjectRequest.setTag(TAG);
		mQueue.add(jsonObjectRequest);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;
		case R.id.img_switch:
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
		// Replies for any other func are ignored; a missing status_code or func key throws
		// JSONException, which is caught and printed.
		LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u9359\u509b\u669f\u951b\ufffd" + response.toString());
		DialogUtil.closeLoadDialog();
		try {
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			if ("SetDevStopCarAlarm".equals(fun_str)) {
				if ("0".equals(status_code)) {
					saveLimitStop();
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
