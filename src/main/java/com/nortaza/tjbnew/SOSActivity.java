/*
 * Lets the user edit three SOS contact numbers and an on/off switch for the device whose id is in
 * Constants.CAR_ID. On creation the stored values are read from the device-settings content
 * provider into the fields and views, and querySosSettings and onClick keep the switch image and
 * the status/isSwitch pair in step. Confirm copies the edit texts into the sosSettings fields and
 * posts a SendDevSOS JSON request through the shared Volley queue. Only a status code 0 reply
 * writes those fields back to the provider, so a rejected send leaves the stored row as it was.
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
 * SOS
 */
public class SOSActivity extends BaseActivity implements View.OnClickListener,
		Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = SOSActivity.class.getSimpleName();

	private ImageView mImgSwitch;
	private EditText mEditSos1;
	private EditText mEditSos2;
	private EditText mEditSos3;
	private Button mBtnConfirm;

	private Context mContext;

	/**
	 * Sent to the server as "type". It is overwritten on load from the stored sos_type, so this
	 * initial "1" only lasts while no device id is set.
	 */
	private String status = "1"; // 开关状态 1开  0 关
	private boolean isSwitch = true; // 开关状态 true开  false 关

	private String sosSettings1 = "";
	private String sosSettings2 = "";
	private String sosSettings3 = "";
	/**
	 * Defaults to "0", so when no stored row exists for the device the switch loads as off.
	 */
	private String sos_type = "0"; //sos开关状态 1开 0 关

	public TjbApp app;
	public RequestQueue mQueue; // 请求队列

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sos);
		initView();
		// Must run after initView, because it sets the title, edit texts and switch image found
		// there.
		init();
		setListener();
	}

	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back); // 返回   
		mTxtTitle = (TextView) findViewById(R.id.txt_title); // 标题
		mEditSos1 = (EditText) findViewById(R.id.edit_sos1); // 紧急联系人号码
		mEditSos2 = (EditText) findViewById(R.id.edit_sos2); // 紧急联系人号码
		mEditSos3 = (EditText) findViewById(R.id.edit_sos3); // 紧急联系人号码
		mImgSwitch = (ImageView) findViewById(R.id.img_switch); // 开关
		mBtnConfirm = (Button)findViewById(R.id.btn_confirm);
	}

	/**
	 * 初始化 
	 */
	private void init() {
		app=(TjbApp) getApplicationContext();
		mQueue = TjbApp.requestQueue;
		mContext = this;
		mTxtTitle.setText(getString(R.string.setting_sos));
		querySosSettings();
	}

	/**
	 * 设置监听事件
	 */
	private void setListener() {
		mImgBack.setOnClickListener(this);
		mImgSwitch.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}
	
	/**
	 * 查看SOS设置信息
	 */
	private void querySosSettings() {
		if(Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)){
			
			Cursor cursor = getContentResolver().query(Constants.DEV_SETTINGS_URI, null, "dev_id=?", new String[]{Constants.CAR_ID}, null);
			// If several rows match the device id, the last row's values win; with no rows the
			// fields keep their initial "" and "0".
			while(cursor != null && cursor.moveToNext()){
				sosSettings1= cursor.getString(cursor.getColumnIndex("sos_first"));
				sosSettings2= cursor.getString(cursor.getColumnIndex("sos_second"));
				sosSettings3= cursor.getString(cursor.getColumnIndex("sos_third"));
				sos_type = cursor.getString(cursor.getColumnIndex("sos_type"));
			}
			if (cursor != null) {
				cursor.close();
			}
			
			mEditSos1.setText(sosSettings1);
			mEditSos2.setText(sosSettings2);
			mEditSos3.setText(sosSettings3);
			
			// Any stored value other than "0", including null, becomes "1" and shows the switch
			// on; for example a stored "2" is treated as on.
			status = sos_type;
			if ("0".equals(status)) { // 0关闭
				isSwitch = false;
				status = "0";
				mImgSwitch.setImageResource(R.drawable.checkbox_off);
			} else {
				status = "1";
				mImgSwitch.setImageResource(R.drawable.checkbox_on);//1开
				isSwitch = true;
			}
		}
	}

	/**
	 * 保存SOS设置信息
	 */
	private void saveSosSettings() {
		// Runs only after the server accepted the request, and writes the values that sendInfo
		// copied into the fields.
		if(!StringUtil.isEmpty(Constants.CAR_ID)){			
			ContentValues values = new ContentValues();
			values.put("dev_id", Constants.CAR_ID);
			values.put("sos_first", sosSettings1);
			values.put("sos_second", sosSettings2);
			values.put("sos_third", sosSettings3);
			values.put("sos_type", sos_type);
			// Updates the existing row first; update returns the number of changed rows.
			int row = getContentResolver().update(Constants.DEV_SETTINGS_URI, values, "dev_id=?", new String[]{Constants.CAR_ID});
			// No row for this device yet, so a full row is inserted: the SOS columns keep the
			// values above and every other setting gets an empty or "0" default, the same column
			// set SpeedActivity writes when it creates the row.
			if(row <= 0){
				values.put("speed_value", "0");
				values.put("limit_stop_time", "");
				values.put("limit_stop_stauts", "0");
				values.put("limit_driving_start", "");
				values.put("limit_driving_stop", "");
				values.put("limit_driving_status", "0");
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
				values.put("lat", "");
				values.put("lng", "");
				values.put("radius", "0");
				values.put("modeltype", "0");
				getContentResolver().insert(Constants.DEV_SETTINGS_URI, values);
			}
		}
	}

	/**
	 * 向服务器发送sos设置信息
	 */
	private void sendInfo() {
		if(!StringUtil.isEmpty(Constants.CAR_ID) ){
			// The fields change before the request is sent; if the server rejects it, they differ
			// from the stored row until the next load.
			sosSettings1 = mEditSos1.getText().toString().trim();
			sosSettings2 = mEditSos2.getText().toString().trim();
			sosSettings3 = mEditSos3.getText().toString().trim();
			sos_type = status;

			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func", "SendDevSOS");
			// Token comes from the saved config, or "0" when none is stored.
			req.put("token", ConfigTools.getConfigValue("token", "0"));
			req.put("dev_id", Constants.CAR_ID);
			req.put("first_sim", sosSettings1);
			req.put("second_sim", sosSettings2);
			req.put("third_sim", sosSettings3);
			req.put("type", status);
			JSONObject json = new JSONObject(req);

			doJsonObjectRequest(Constants.NEW_SERVER_URI2, json);
		}
	}
	
	/**
	 * 发送请求
	 * 
	 * @param url
	 * @param json
	 */
	private void doJsonObjectRequest(String url, JSONObject json) {
		// Logs the request body with its token masked by maskToken.
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30" + maskToken(json));
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, json, this, this);
		// 20000 ms timeout and zero retries, so a slow server gives one onErrorResponse after 20 s
		// instead of a repeated POST.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag lets this screen's queued requests be cancelled together with
		// RequestQueue.cancelAll(TAG).
		jsonObjectRequest.setTag(TAG);
		mQueue.add(jsonObjectRequest);
		// The loading dialog is closed in both onResponse and onErrorResponse.
		DialogUtil.showLoadDialog(mContext);
	}

	/**
	 * 日志输出时隐藏token
	 */
	private static String maskToken(JSONObject json) {
		try {
			JSONObject copy = new JSONObject(json.toString());
			if (copy.has("token")) {
				copy.put("token", "***");
			}
			return copy.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.img_switch://sos开关
			// Flips both the string sent to the server and the boolean that decides the next flip;
			// nothing is stored until confirm succeeds.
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
		case R.id.btn_confirm: //提交
			sendInfo();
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
		LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u9359\u509b\u669f" + response.toString());
		DialogUtil.closeLoadDialog();
		LogUtil.logE(TAG, response.toString());
		try {
			// String.valueOf lets the code arrive as a number or a string, so 0 and "0" both
			// match; a missing key makes get throw, which the catch below swallows after the
			// dialog is already closed.
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			// Replies for any other func are ignored.
			if("SendDevSOS".equals(fun_str)){
				if("0".equals(status_code)){
					saveSosSettings();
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
