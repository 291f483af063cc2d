/*
 * Lets the user pick an over-speed alarm threshold from a fixed list for the device in
 * Constants.CAR_ID and send it to the server. speed_types holds the localized labels and
 * speed_values the matching km/h strings, paired by position, and index marks the entry the dialog
 * preselects. On creation the stored threshold is read from the device-settings provider. The
 * dialog sets selectSpeed, confirm posts it as a SetDevAlarmSpeed request, and only a success
 * reply writes it back to the provider.
 */
package com.nortaza.tjbnew;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import com.nortaza.tjbnew.ui.view.SingleSelectionDialog;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 超速设置
 */
public class SpeedActivity extends BaseActivity implements View.OnClickListener,
		Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = SpeedActivity.class.getSimpleName();

	private EditText mEditSpeed;
	private Button mBtnConfirm;

	private Context mContext;

	/**
	 * The value confirm sends; set on load from the stored value and by the dialog from
	 * speed_values.
	 */
	private String selectSpeed = ""; // 界面选中的速度
	/**
	 * Copied from selectSpeed just before sending, so saveSpeedValue stores the value the server
	 * confirmed.
	 */
	private String speedValue = "0"; // 设置中的速度  0表示取消报警
	/**
	 * Stays 0 when the stored value is not in speed_values, and the dialog then preselects the
	 * first entry.
	 */
	private int index = 0; //当前选中的序号

	// 速度选择弹窗
	private SingleSelectionDialog dialogSpeedSelect;
	/**
	 * Filled in init from string resources on each creation; position i labels speed_values[i], so
	 * both arrays must keep the same length and order.
	 */
	private static String[] speed_types;
	/**
	 * Position 0, "0", pairs with the speed_types1 label that querySpeedValue shows by default.
	 */
	private static String[] speed_values = {"0", "40", "60", "80", "100", "120", "140", "160"};

	public TjbApp app;
	public RequestQueue mQueue; // 请求队列

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed);
		initView();
		init();
		setListener();
	}

	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back); // 返回   
		mTxtTitle = (TextView) findViewById(R.id.txt_title); // 标题
		mEditSpeed = (EditText) findViewById(R.id.edit_speed); // 速度选择
		mBtnConfirm = (Button)findViewById(R.id.btn_confirm);
	}

	/**
	 * 初始化 
	 */
	private void init() {
		app=(TjbApp) getApplicationContext();
		mQueue = TjbApp.requestQueue;
		mContext = this;
		ConfigTools.getSharedPreferences(this);
		mTxtTitle.setText(getString(R.string.setting_speed));
		speed_types = new String[]{getResources().getString(R.string.speed_types1),getResources().getString(R.string.speed_types2),getResources().getString(R.string.speed_types3),
				getResources().getString(R.string.speed_types4), getResources().getString(R.string.speed_types5),getResources().getString(R.string.speed_types6),
				getResources().getString(R.string.speed_types7), getResources().getString(R.string.speed_types8)};
		querySpeedValue();
	}

	/**
	 * 设置监听事件
	 */
	private void setListener() {
		mImgBack.setOnClickListener(this);
		mEditSpeed.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}
	
	/**
	 * 显示速度选择对话框 
	 */
	public void showSpeedSelectDialog(){
		dialogSpeedSelect = new SingleSelectionDialog.Builder(mContext)
				.setTitle(getResources().getString(R.string.select_speed))
				.setSingleChoiceItems(speed_types, index,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Example: which = 3 sets index 3, selectSpeed "80" and the fourth
								// label; nothing is sent until confirm.
								index = which;
								selectSpeed = speed_values[which];
								mEditSpeed.setText(speed_types[which]);
								dialogSpeedSelect.dismiss();
							}
						}).create();
		dialogSpeedSelect.show();
	}
	
	
	/**
	 * 查看速度设置信息
	 */
	private void querySpeedValue() {
		// This label stays when no device id is set, when no row exists, or when the stored value
		// is "0".
		mEditSpeed.setText(getResources().getString(R.string.speed_types1));
		if(Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)){			
			Cursor cursor = getContentResolver().query(Constants.DEV_SETTINGS_URI, null, "dev_id=?", new String[]{Constants.CAR_ID}, null);
			// With several matching rows the last one wins; with none, speedValue keeps "0".
			while(cursor != null && cursor.moveToNext()){
				speedValue = cursor.getString(cursor.getColumnIndex("speed_value"));
			}
			if (cursor != null) {
				cursor.close();
			}
			selectSpeed = speedValue;
			if(!selectSpeed.equals("0")){
				// A stored "80" shows the speed-limit text followed by "80km/h" instead of a list
				// label.
				mEditSpeed.setText(getResources().getString(R.string.Speed_limit_string) + selectSpeed + "km/h");
			}
			// There is no break, but the eight values are distinct, so at most one position
			// matches.
			for(int i = 0;i<speed_values.length;i++){
				if(speed_values[i].equals(selectSpeed)){
					index = i;
				}
			}
		}
	}

	/**
	 * 保存速度设置信息
	 */
	private void saveSpeedValue() {
		// Called only after the server accepted the request.
		if(Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)){
			ContentValues values = new ContentValues();
			values.put("dev_id", Constants.CAR_ID);
			values.put("speed_value", speedValue);
			int row = getContentResolver().update(Constants.DEV_SETTINGS_URI, values, "dev_id=?", new String[]{Constants.CAR_ID});
			// No row for this device yet, so a complete row is inserted with this speed and empty
			// or "0" defaults for the other columns, including the SOS columns that SOSActivity
			// reads.
			if(row <= 0){
				values.put("limit_stop_time", "");
				values.put("limit_stop_stauts", "0");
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
				values.put("lat", "");
				values.put("lng", "");
				values.put("radius", "0");
				values.put("modeltype", "0");
				getContentResolver().insert(Constants.DEV_SETTINGS_URI, values);
			}
		}
	}

	/**
	 * 向服务器发送超速设置信息
	 */
	private void sendInfo() {
		if(!"".equals(Constants.CAR_ID)){
			// If the user never opened the dialog, the value loaded by querySpeedValue is sent
			// again unchanged.
			speedValue = selectSpeed;
			 
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func", "SetDevAlarmSpeed");
			req.put("token", ConfigTools.getConfigValue("token", "0"));
			req.put("dev_id", Constants.CAR_ID);
			req.put("alarm_speed", selectSpeed);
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
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30" + maskToken(json));
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, json, this, this);
		// 20000 ms timeout and zero retries, so a slow server gives a single onErrorResponse.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		jsonObjectRequest.setTag(TAG);
		mQueue.add(jsonObjectRequest);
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
		case R.id.edit_speed: //速度选择
			showSpeedSelectDialog();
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
			// String.valueOf matches both a numeric 0 and "0"; a missing key throws, and the catch
			// below swallows it after the dialog is already closed.
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			// Replies for other func values are ignored; code 0 saves the speed, 12 reports the
			// device offline, and anything else reports a send failure.
			if("SetDevAlarmSpeed".equals(fun_str)){
				if("0".equals(status_code)){
					saveSpeedValue();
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
