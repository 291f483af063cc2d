/*
 * Shows the bound devices in a list and lets the user add a device by typed or scanned IMEI,
 * delete one, or open its details. Each action builds a JSON request with a "func" name and the
 * saved token and posts it through the shared Volley queue; this activity receives every reply in
 * onResponse, which branches on the "func" field the server sends back. A successful list query
 * updates the app's cached list and the global current-car values in Constants, then posts a
 * REFRESH_CAR_LIST message. Add and delete replies dismiss the open dialog and query the list
 * again.
 */
package com.nortaza.tjbnew;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.mining.app.zxing.view.MipcaActivityCapture;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.bean.CarItem;
import com.nortaza.tjbnew.bean.DevDetail;
import com.nortaza.tjbnew.messagequeue.Command;
import com.nortaza.tjbnew.messagequeue.MessageManager;
import com.nortaza.tjbnew.ui.adapter.DevListAdapter;
import com.nortaza.tjbnew.ui.view.XEditText;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 设备列表
 * 
 */
public class DevListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		Response.Listener<JSONObject>, Response.ErrorListener {
	private final static String TAG = DevListActivity.class.getSimpleName();
	private View addDialogView;
	private XEditText xeditImei;
	private View deleteDialogView;
	private Dialog mDialog;
	/**
	 * IMEI of the device being added or deleted, kept so the binding and unbinding replies, which
	 * arrive later in onResponse, know which device they refer to.
	 */
	private String selectImei = "";
	private ListView mLvCarList;
	private List<CarItem> carList;
	private DevListAdapter mAdapter;
	/**
	 * Starts false, so the first resume shows the cached list without a request; set on every
	 * pause, so any later return to this screen reloads the list once.
	 */
	private boolean isQueryCar = false;
	public Context mContext;
	public TjbApp app;
	public RequestQueue mQueue;
	private Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carlist);
		initView();
		init();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isQueryCar) {
			queryCarList();
			isQueryCar = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isQueryCar = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one the scan icon in the add dialog uses to start the capture
		// screen.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				// 二维码/条码扫描
				String content = data.getStringExtra("result");
				// The scan result only fills the IMEI field while the add dialog is still open;
				// numeric content is accepted, anything else shows a failure toast.
				if (mDialog != null && mDialog.isShowing()) {
					if (StringUtil.isNumber(content)) {
						xeditImei.setText(content);
					} else {
						ToastUtil.showToast(mContext, R.string.inputfail);
					}
				}
			}
		}
	}

	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtTitleRight = (TextView) findViewById(R.id.txt_title_right);
		mLvCarList = (ListView) findViewById(R.id.lv_carlist);
	}

	private void init() {
		app = (TjbApp) getApplicationContext();
		mQueue = TjbApp.requestQueue;
		mContext = this;
		gson = new GsonBuilder().disableHtmlEscaping().create();
		mTxtTitle.setText(getString(R.string.setting_dev));
		mTxtTitleRight.setText(getString(R.string.add_dev));
		mTxtTitleRight.setVisibility(View.VISIBLE);
		// Starts from the list cached in the application; if it is null no adapter is set and the
		// list stays empty.
		carList = app.getList();
		if (carList != null) {
			setAdapter();
		}
	}

	private void setListener() {
		mImgBack.setOnClickListener(this);
		mTxtTitleRight.setOnClickListener(this);
		mLvCarList.setOnItemClickListener(this);
	}

	private void setAdapter() {
		// A new adapter is built on every call, so each call picks up whatever list carList holds
		// at that moment.
		mAdapter = new DevListAdapter(mContext, carList);
		mLvCarList.setAdapter(mAdapter);
		mAdapter.setOnDeleteClick(new DevListAdapter.OnDeleteClick() {

			@Override
			public void OnClickListenerDelete(String imei) {
				selectImei = imei;
				showDeleteDialog(imei);
			}
		});
	}

	// 删除设备弹窗
	private void showDeleteDialog(final String imei) {
		// mDialog holds whichever dialog is showing, add or delete, so opening one first closes
		// the other.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// An empty IMEI opens no dialog, so there is nothing to confirm.
		if (!StringUtil.isEmpty(imei)) {
			deleteDialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_message, null);
			mDialog = DialogUtil.showDialog(this, deleteDialogView);
			TextView mTxtContent = (TextView) deleteDialogView.findViewById(R.id.txt_content);
			mTxtContent.setText(getString(R.string.delete_dev_content));
			TextView mTxtConfirm = (TextView) deleteDialogView.findViewById(R.id.txt_confirm);
			TextView mTxtCancel = (TextView) deleteDialogView.findViewById(R.id.txt_cancel);
			// 确定删除
			mTxtConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteDev(imei);
				}
			});
			// 取消删除
			mTxtCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
			});
		}

	}

	// 添加设备弹窗
	private void showAddDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		addDialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_dev, null);
		mDialog = DialogUtil.showDialog(this, addDialogView);
		xeditImei = (XEditText) addDialogView.findViewById(R.id.xedit_imei);
		xeditImei.setDrawableRightListener(new XEditText.DrawableRightListener() {

			@Override
			public void onDrawableRightClick(View view) {
				// 识别二维码
				Intent scanIntent = new Intent(getApplicationContext(), MipcaActivityCapture.class);
				startActivityForResult(scanIntent, 1);
			}
		});
		Button mBtnAdd = (Button) addDialogView.findViewById(R.id.btn_add);
		mBtnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The trimmed text is stored before the request so the binding reply can query
				// details for the same IMEI; an empty value sends nothing.
				selectImei = xeditImei.getText().toString().trim();
				addDevice(selectImei);
			}
		});
	}

	// 查询车辆列表
	private void queryCarList() {
		// 请求参数
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "query_car_list");
		// The token comes from saved config, with "0" sent when none is stored.
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		JSONObject json = new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json, false);
	}

	// 查询设备信息
	private void queryDevDetail(String imei) {
		if (!StringUtil.isEmpty(imei)) {
			// 请求参数
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func", "query_dev_details");
			req.put("token", ConfigTools.getConfigValue("token", "0"));
			// The device is identified by IMEI here, with dev_id sent as "0".
			req.put("dev_id", "0");
			req.put("IMEI", imei);
			JSONObject json = new JSONObject(req);
			// true shows the loading dialog for user actions; the list query in queryCarList
			// passes false and runs without it.
			doJsonObjectRequest(Constants.NEW_SERVER_URI, json, true);
		}
	}

	// 添加设备
	private void addDevice(String imei) {
		if (!StringUtil.isEmpty(imei)) {
			// 请求参数
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func", "binding_device");
			req.put("token", ConfigTools.getConfigValue("token", "0"));
			req.put("IMEI", imei);
			JSONObject json = new JSONObject(req);
			doJsonObjectRequest(Constants.NEW_SERVER_URI, json, true);
		}
	}

	// 删除设备
	private void deleteDev(String imei) {
		if (!StringUtil.isEmpty(imei)) {
			// 请求参数
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func", "unBinding_device");
			req.put("token", ConfigTools.getConfigValue("token", "0"));
			req.put("IMEI", imei);
			JSONObject json = new JSONObject(req);
			doJsonObjectRequest(Constants.NEW_SERVER_URI, json, true);
		}
	}

	// 请求
	private void doJsonObjectRequest(String url, JSONObject json, boolean isShow) {
		// 只记录接口名, 不记录 token
		LogUtil.logE(TAG, "\u7487\u950b\u7730\u9359\u509b\u669f\u951b\ufffd" + json.optString("func"));
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, this, this);
		// 20-second timeout with zero retries, so each request goes out once and a timeout goes
		// straight to onErrorResponse.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag marks every request from this screen so they can be found in the queue as a
		// group.
		jsonObjectRequest.setTag(TAG);
		mQueue.add(jsonObjectRequest);
		if (isShow) {
			DialogUtil.showLoadDialog(mContext);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.txt_title_right:
			showAddDialog();
			break;

		default:
			break;
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Any network or server error gives the same toast and closes the loading dialog if one is
		// showing.
		ToastUtil.showToast(mContext, R.string.response_send_fail);
		DialogUtil.closeLoadDialog();
	}

	@Override
	public void onResponse(JSONObject response) {
		// Closed first for every reply, including list queries that opened no loader.
		DialogUtil.closeLoadDialog();
		LogUtil.logE(TAG, "\u6769\u65bf\u6d16\u9359\u509b\u669f\u951b\ufffd" + response.toString());
		try {
			// get throws when "func" or "status_code" is missing; the catch at the end swallows
			// it, so such a reply changes nothing.
			String fun_str = String.valueOf(response.get("func"));
			String status_code = String.valueOf(response.get("status_code"));
			if ("query_car_list".equals(fun_str)) {
				if ("0".equals(status_code)) {
					String data = String.valueOf(response.get("data"));
					// A JSON null in "data" turns into the string "null" through String.valueOf,
					// which is how an account with no cars is detected here.
					if (!"null".equals(data)) {
						Type type = new TypeToken<ArrayList<CarItem>>() {
						}.getType();
						carList = gson.fromJson(data, type);
						// An empty array keeps the old adapter and current-car values unchanged.
						if (carList != null && carList.size() > 0) {
							app.setList(carList);
							setAdapter();
							// The last chosen car id is read from config under the username key.
							// Example: saved id "B" and the list holds ids A, B, C; the loop
							// matches index 1, copies that car's number and SN, and returns.
							Constants.CAR_ID = ConfigTools.getConfigValue(Constants.username, "");
							// 发送消息
							Command cmd = new Command();
							cmd.setCommandId(Constants.MessageIDs.REFRESH_CAR_LIST);
							MessageManager.postMessage(cmd);
							if (!Constants.CAR_ID.equals("")) {
								for (int i = 0; i < carList.size(); i++) {
									if (Constants.CAR_ID.equals(carList.get(i).getDev_id())) {
										Constants.CAR_NUM = carList.get(i).getDev_car_number();
										Constants.Dev_SN = carList.get(i).getDev_SN();
										// Returning here skips the save below, since the stored id
										// already matches the chosen car.
										return;
									}
								}
								// The saved id is no longer in the list, so the first car becomes
								// current.
								Constants.CAR_ID = carList.get(0).getDev_id();
								Constants.CAR_NUM = carList.get(0).getDev_car_number();
								Constants.Dev_SN = carList.get(0).getDev_SN();
							} else {
								Constants.CAR_ID = carList.get(0).getDev_id();
								Constants.CAR_NUM = carList.get(0).getDev_car_number();
								Constants.Dev_SN = carList.get(0).getDev_SN();
							}
							// Saves the chosen id so the next list query starts from the same car.
							ConfigTools.setConfigValue(Constants.username, Constants.CAR_ID);
						}
					} else {
						// No cars: clear the current car, set Dev_SN to "0", clear the saved id,
						// empty the cached list and show the empty list.
						Constants.CAR_ID = "";
						Constants.CAR_NUM = "";
						Constants.Dev_SN = "0";
						ConfigTools.setConfigValue(Constants.username, "");
						app.clearList();
						setAdapter();
					}
				}
			} else if ("query_dev_details".equals(fun_str)) {
				if ("0".equals(status_code)) {
					String data = String.valueOf(response.get("data"));
					if (!data.equals("null")) {
						Type type = new TypeToken<ArrayList<DevDetail>>() {
						}.getType();
						List<DevDetail> devList = gson.fromJson(data, type);
						// Only the first entry is opened; an empty array throws here and the catch
						// below ends the handler with no screen opened.
						DevDetail item = devList.get(0);
						Intent devInfoIntent = new Intent(this, DevInfoActivity.class);
						devInfoIntent.putExtra("dev_detail", item);
						startActivity(devInfoIntent);
					}
				}
			} else if ("binding_device".equals(fun_str)) {
				if ("0".equals(status_code)) {
					// After a successful bind, the detail screen for the new IMEI and a fresh list
					// are both requested, and the add dialog is closed in between.
					queryDevDetail(selectImei);
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					queryCarList();
				} else {
					ToastUtil.showToast(mContext, R.string.add_fail);
				}
			} else if ("unBinding_device".equals(fun_str)) {
				if ("0".equals(status_code)) {
					// Entries whose SN equals the deleted IMEI are dropped locally so the list
					// updates before the reloaded list arrives from queryCarList.
					for (int i = 0; i < carList.size(); i++) {
						if (selectImei.equals(carList.get(i).getDev_SN())) {
							carList.remove(i);
						}
					}
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					ToastUtil.showToast(mContext, R.string.delete_success);
					// mAdapter exists here because deletion can only start from the adapter's
					// delete callback.
					mAdapter.notifyDataSetChanged();
					queryCarList();
				} else {
					ToastUtil.showToast(mContext, R.string.delete_fail);
				}
			}
		} catch (Exception e) {
			// Any parsing or lookup failure ends up here and only prints a stack trace; the user
			// sees no toast.
			e.printStackTrace();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes carList, the same list the current adapter was built from, and the
		// item's SN is sent as the IMEI.
		queryDevDetail(carList.get(position).getDev_SN());
	}
}
