/*
 * Drives the main screen of a vehicle-tracking client. It loads the user's car list from the
 * server and keeps one chosen car. While the screen is visible it polls GPS data for the cars
 * every minute, and it sends the Y1 and Y2 device commands from confirmation dialogs. Every server
 * call is a JSON POST built by doJsonObjectRequest with this activity as both listeners, so
 * onResponse is one dispatcher that branches on the reply's "func" field and treats status_code
 * "2" from any call as a forced logout. The chosen car lives in static Constants fields (CAR_ID,
 * CAR_NUM, Dev_SN) plus carPosition, and is saved under the user name so it survives restarts. A
 * version check runs at the first creation and can offer an APK download.
 */
package com.nortaza.tjbnew;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.bean.CarItem;
import com.nortaza.tjbnew.bean.CarLocationItem;
import com.nortaza.tjbnew.messagequeue.Command;
import com.nortaza.tjbnew.messagequeue.MessageManager;
import com.nortaza.tjbnew.service.DownloadService;
import com.nortaza.tjbnew.service.TJBService;
import com.nortaza.tjbnew.ui.view.SingleSelectionDialog;
import com.nortaza.tjbnew.utils.AppUtil;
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
 * Implements the Volley listeners itself, so JSON replies and the errors of every request,
 * including the version StringRequest, arrive in this class's onResponse and onErrorResponse.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener,Response.Listener<JSONObject>,Response.ErrorListener{
	
	/**
	 * Also used as the Volley request tag, so cancelAll(TAG) in onDestroy reaches the requests
	 * made by doJsonObjectRequest; the version StringRequest is never tagged.
	 */
	private static final String TAG = MainActivity.class.getSimpleName();
	public WifiManager.MulticastLock lock;
	
	public TjbApp app;
	/**
	 * Written only by setDefense, holding the last params value sent ("Y1" or "Y2").
	 */
	public String defense_str = "";

	public Context mContext;
	private LinearLayout mLayoutDuan, mLayoutJie, mLayoutSetting, mLayoutCenter,
			mLayoutLocation;
	private ImageView mImgLocation, mImgDuan, mImgJie, mImgSetting, mImgCenter;
	private TextView mTxtDuan, mTxtJie, mTxtSetting, mTxtCenter;

	/**
	 * Latest car list parsed from a query_car_list reply; it is also handed to app.setList and to
	 * the service start.
	 */
	private List<CarItem> devList;
	private List<CarLocationItem> carLocationList;
	/**
	 * Location entry of the selected car. It stays null until a query_dev_gpsdata reply has an
	 * entry at carPosition, and while null both command dialogs show car_list_null.
	 */
	private CarLocationItem carLocation;
	private final int GET_LOCATION = 1;
	/**
	 * Poll interval: 60*1000 ms, one location query per minute.
	 */
	private int delayMillis = 60*1000;
	private long mExitTime;
	private Dialog exitDialog;
	private Dialog duanDialog;
	private Dialog jieDialog;
	/**
	 * Index of the selected car, used alike in app.getList(), getCarNameArray(), getCarCodeArray()
	 * and carLocationList.
	 */
	private int carPosition = 0;
	private SingleSelectionDialog dialogCarSelect;
 
	public RequestQueue mQueue;
	public Gson gson;
	/**
	 * Built on the main thread, so it uses that looper. Each GET_LOCATION message queries
	 * locations and then queues the next one, forming the poll loop that onResume starts and
	 * onPause and onDestroy stop.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			switch (what) {
			case GET_LOCATION:
				// Before the car list loads the code string may be empty; getLocation then sends
				// nothing, but the loop still reschedules.
				getLocation(app.getCarCodesStr());
				mHandler.sendEmptyMessageDelayed(GET_LOCATION, delayMillis);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initView must run first, because init sets the title-right image and setListener
		// attaches handlers to the views it looks up.
		initView();
		init();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The static CAR_NUM reflects any selection made while this screen was paused, so the
		// title is refreshed on each resume.
		if (!StringUtil.isEmpty(Constants.CAR_NUM)) {
			mTxtTitle.setText(Constants.CAR_NUM);
		} else {
			mTxtTitle.setText(getString(R.string.main_page));
		}
		// The hasMessages check keeps resuming from queuing a second GET_LOCATION; the first query
		// after resume goes out at once.
		if (!mHandler.hasMessages(GET_LOCATION)){
			mHandler.sendEmptyMessage(GET_LOCATION);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while hidden; a request already sent is not cancelled, and its reply still
		// reaches onResponse.
		if(mHandler.hasMessages(GET_LOCATION)){
			mHandler.removeMessages(GET_LOCATION);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null clears every pending message and callback, and cancelAll keeps tagged
		// requests from calling back into a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		mQueue.cancelAll(TAG);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean isSuper = true;
		int keyCode = event.getKeyCode();
		// Any back event other than ACTION_UP (the press and its key repeats) opens the exit
		// dialog and returns true without calling super; the ACTION_UP itself still goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
			showExitDialog();
		} else {
			isSuper = super.dispatchKeyEvent(event);
		}
		return isSuper;
	}

	private void initView() {
		
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mImgTitleRight = (ImageView) findViewById(R.id.img_title_right);

		mLayoutDuan = (LinearLayout) findViewById(R.id.layout_duan);
		mLayoutJie = (LinearLayout) findViewById(R.id.layout_jie);
		mLayoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
		mLayoutCenter = (LinearLayout) findViewById(R.id.layout_center);
		mLayoutLocation = (LinearLayout) findViewById(R.id.layout_location);

		mImgLocation = (ImageView) findViewById(R.id.img_location);
		mImgDuan = (ImageView) findViewById(R.id.img_duan);
		mImgJie = (ImageView) findViewById(R.id.img_jie);
		mImgSetting = (ImageView) findViewById(R.id.img_setting);
		mImgCenter = (ImageView) findViewById(R.id.img_center);
		mTxtDuan = (TextView) findViewById(R.id.txt_duan);
		mTxtJie = (TextView) findViewById(R.id.txt_jie);
		mTxtSetting = (TextView) findViewById(R.id.txt_setting);
		mTxtCenter = (TextView) findViewById(R.id.txt_center);
	}

	private void init() {
		
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		lock = manager.createMulticastLock("test wifi");
		
		
		app = (TjbApp) getApplicationContext();
		mQueue = TjbApp.requestQueue;
		mContext = this;
		ConfigTools.getSharedPreferences(this);

		gson = new GsonBuilder().disableHtmlEscaping().create();

		mImgTitleRight.setImageResource(R.drawable.main_car);
		mImgTitleRight.setVisibility(View.VISIBLE);
		Constants.username = ConfigTools.getConfigValue("username", "");
		// updata_dialog is a static counter, so the version check runs only while it is 0, on the
		// first creation in the process.
		if (Constants.updata_dialog == 0) {
			getNewVison();
			Constants.updata_dialog++;
		}
		// The reply fills devList, the app list and the selected car.
		queryCarList();
	}

	private void setListener() {
		mImgBack.setOnClickListener(this);
		mImgTitleRight.setOnClickListener(this);

		mLayoutLocation.setOnTouchListener(this);
		mImgDuan.setOnClickListener(this);
		mImgJie.setOnClickListener(this);
		mImgSetting.setOnClickListener(this);
		mImgCenter.setOnClickListener(this);
		mTxtDuan.setOnClickListener(this);
		mTxtJie.setOnClickListener(this);
		mTxtSetting.setOnClickListener(this);
		mTxtCenter.setOnClickListener(this);
	}

	/**
	 * Ends the session on the device: stops TJBService, blanks the stored token and login id,
	 * turns off auto-login, empties the app's car list and returns to LoginActivity. Reached from
	 * a successful user_logout and from status_code "2" on any reply.
	 */
	private void exitLogin() {
		stopCustomService();
		ConfigTools.setConfigValue("token", "");
		ConfigTools.setConfigValue("loginusinid", "");
		ConfigTools.setConfigValue("is_auto_login", Boolean.valueOf(false));
		app.clearList();
		Intent intent = new Intent(mContext, LoginActivity.class);
		// With CLEAR_TOP, a LoginActivity already in the task is brought forward and the
		// activities above it are closed, rather than stacking a new login screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void startCustomService(List<CarItem> carItems) {

		// A null list does nothing. The service is started only when the check by class name finds
		// it not running, so later car-list replies do not restart it; it receives the selected
		// car codes and the stored login id ("0" when unset).
		if (carItems != null) {
			boolean isRun = AppUtil.isServiceRunning(this,
					"com.nortaza.tjbnew.service.TJBService");
			if (!isRun) {
				Intent intent = new Intent(mContext, TJBService.class);
				intent.putExtra("carcodestr",
						TJBService.getSelectedCarCodes(carItems));
				intent.putExtra("loginusinid",
						ConfigTools.getConfigValue("loginusinid", "0"));
				startService(intent);
			}
		}
	}

	public void stopCustomService() {
		Intent intent = new Intent(mContext, TJBService.class);
		stopService(intent);
	}

	// 获取版本号
	public int getVersionCode() {
		// Stays 0 if the package lookup throws, which makes any server version above 0 look newer.
		int versionCode = 0;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private void download(String dl) throws Exception {

		// SDK 9 and above pass the URL to DownloadService; older versions open it with an
		// ACTION_VIEW intent.
		if (Build.VERSION.SDK_INT >= 9) {

			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra("url", dl);
			startService(intent);

		} else {

			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(dl));
			startActivity(intent);

		}

	}

	/**
	 * Each call inflates a new dialog_message view and replaces exitDialog. Confirm only sends
	 * user_logout, and the dialog is closed by onResponse when that call succeeds.
	 */
	private void showExitDialog() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_message, null);
		exitDialog = DialogUtil.showDialog(mContext, view);
		TextView mTxtContent = (TextView) view.findViewById(R.id.txt_content);
		mTxtContent.setText(getString(R.string.exit_content));
		TextView mTxtConfirm = (TextView) view.findViewById(R.id.txt_confirm);
		TextView mTxtCancel = (TextView) view.findViewById(R.id.txt_cancel);
		mTxtConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		mTxtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (exitDialog != null && exitDialog.isShowing()) {
					exitDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Confirm sends Y1 only when a location is known for the selected car and its gps_online is
	 * "0"; any other value shows device_offline. The dialog stays open until a SetDevATAAndOil
	 * reply with status "0" closes it.
	 */
	private void showDuanDialog() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_message, null);
		duanDialog = DialogUtil.showDialog(mContext, view);
		TextView mTxtContent = (TextView) view.findViewById(R.id.txt_content);
		mTxtContent.setText(getString(R.string.duan_content));
		TextView mTxtConfirm = (TextView) view.findViewById(R.id.txt_confirm);
		TextView mTxtCancel = (TextView) view.findViewById(R.id.txt_cancel);
		mTxtConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (carLocation == null) {
					ToastUtil.showToast(mContext, R.string.car_list_null);
				} else{
					if ("0".equals(carLocation.getGps_online())) {
						setDefense("Y1");
					}else{
						ToastUtil.showToast(mContext, R.string.device_offline);
					}
				}
			}
		});
		mTxtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (duanDialog != null && duanDialog.isShowing()) {
					duanDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Same flow as the Y1 dialog, but sends Y2 and keeps the dialog in jieDialog.
	 */
	private void showJieDialog() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_message, null);
		jieDialog = DialogUtil.showDialog(mContext, view);
		TextView mTxtContent = (TextView) view.findViewById(R.id.txt_content);
		mTxtContent.setText(getString(R.string.jie_content));
		TextView mTxtConfirm = (TextView) view.findViewById(R.id.txt_confirm);
		TextView mTxtCancel = (TextView) view.findViewById(R.id.txt_cancel);
		mTxtConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (carLocation == null) {
					ToastUtil.showToast(mContext, R.string.car_list_null);
				} else{
					if ("0".equals(carLocation.getGps_online())) {
						setDefense("Y2");
					}else{
						ToastUtil.showToast(mContext, R.string.device_offline);
					}
				}
			}
		});
		mTxtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (jieDialog != null && jieDialog.isShowing()) {
					jieDialog.dismiss();
				}
			}
		});
	}

	private void showCarSelectDialog() {

		try {
			// A null or empty car list shows car_list_null instead. The isShowing check prevents a
			// second dialog while one is open.
			if (app.getList() != null && app.getList().size() != 0) {
				if (dialogCarSelect == null || !dialogCarSelect.isShowing()) {
					dialogCarSelect = new SingleSelectionDialog.Builder(mContext)
							.setTitle(getResources().getString(R.string.select_car))
							.setSingleChoiceItems(app.getCarNameArray(),
									carPosition,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// The arrays and the list share one index, e.g. which
											// = 2 takes the third code, the third name and the
											// third item's Dev_SN together.
											carPosition = which;
											Constants.CAR_ID = app.getCarCodeArray()[carPosition];
											Constants.CAR_NUM = app.getCarNameArray()[carPosition];
											Constants.Dev_SN = app.getList().get(carPosition).getDev_SN();
											mTxtTitle.setText(Constants.CAR_NUM);
											// Saved under the user name key, so the next
											// query_car_list reply restores this car.
											ConfigTools.setConfigValue(
													Constants.username, Constants.CAR_ID);
											// Switches the cached location at once when an entry
											// exists for this index; otherwise carLocation keeps
											// the previous car's entry until the next poll.
											if (carLocationList != null
													&& carLocationList.size() > carPosition) {
												carLocation = carLocationList.get(carPosition);
											}
											if (dialogCarSelect.isShowing())
												dialogCarSelect.dismiss();
										}
									}).create();
					dialogCarSelect.show();
				}
			} else {
				ToastUtil.showToast(mContext, R.string.car_list_null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showDownloadDialog(String content) {
		// Breaks the release notes after each semicolon, e.g. "a;b" shows as "a;" and "b" on two
		// lines.
		String str_message = content.replace(";", ";\n");
		View view = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.dialog_message, null);

		final Dialog dialog = DialogUtil.showDialog(MainActivity.this, view);
		TextView mTxtTitle = (TextView) view.findViewById(R.id.txt_title);
		mTxtTitle.setText(getString(R.string.update_title_alert));
		TextView mTxtContent = (TextView) view.findViewById(R.id.txt_content);
		mTxtContent.setText(str_message);

		TextView mTxtConfirm = (TextView) view.findViewById(R.id.txt_confirm);
		mTxtConfirm.setText(getString(R.string.update_ok));
		TextView mTxtCancel = (TextView) view.findViewById(R.id.txt_cancel);
		mTxtCancel.setText(getString(R.string.update_cancel));
		mTxtConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty APK_DOWNLOAD_URL skips the download but still closes the dialog.
				if (!Constants.APK_DOWNLOAD_URL.equals("")) {
					try {
						download(Constants.APK_DOWNLOAD_URL);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
		});

		mTxtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	public void queryCarList() {

		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "query_car_list");
		// The token defaults to "0" when none is stored. The loading dialog shown below is closed
		// by onResponse or onErrorResponse.
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		JSONObject json = new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json);	
		DialogUtil.showLoadDialog(mContext);
	}
	
	/**
	 * Polling call: it shows no loading dialog, sends nothing for an empty code string and always
	 * passes isFirstRequest "0".
	 */
	private void getLocation(String carid) {
		if(!StringUtil.isEmpty(carid)){
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func", "query_dev_gpsdata");
			req.put("dev_id_arr", carid);
			req.put("token", ConfigTools.getConfigValue("token", "0"));
			req.put("isFirstRequest", "0");
			JSONObject json = new JSONObject(req);
			doJsonObjectRequest(Constants.NEW_SERVER_URI, json);	
		}
	}
	
	/**
	 * The reply is handled in the user_logout branch of onResponse, which closes the exit dialog
	 * and logs out only on status "0".
	 */
	private void exit() {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "user_logout");
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		req.put("logout_type", "0");
		JSONObject json = new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json);	
		DialogUtil.showLoadDialog(mContext);
	}
	
	private void  setDefense(String params){
		// Does nothing when no car is selected. Unlike the other calls, it posts to
		// NEW_SERVER_URI2.
		if (!Constants.CAR_ID.equals("")){
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func", "SetDevATAAndOil");
			req.put("token", ConfigTools.getConfigValue("token", "0"));
			req.put("dev_id", Constants.CAR_ID);
			req.put("params", params);
			defense_str = params;
			JSONObject json = new JSONObject(req);
			doJsonObjectRequest(Constants.NEW_SERVER_URI2, json);	
			DialogUtil.showLoadDialog(mContext);
		}
	}
	 private void doJsonObjectRequest(String url,JSONObject json) { 
	    	// the request body carries the session token, so only the function name is logged
	    	LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30"+json.optString("func"));
	    	JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, this, this);
	    	// A 20-second timeout with zero retries, so a slow request fails once and
	    	// onErrorResponse closes the loading dialog.
	    	jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
	    			1000*20, 0,DefaultRetryPolicy. DEFAULT_BACKOFF_MULT));//设置超时时间
	    	jsonObjectRequest.setTag(TAG);
	    	mQueue.add(jsonObjectRequest);
	  } 
	 
	    public void getNewVison() {
			// Appends Constants.Vison_str to the stored VERSION_URI, or to the built-in default
			// when none is stored, and sends a GET.
			doJsonStringRequest(ConfigTools.getConfigValue("VERSION_URI", "http://203.0.113.10:8066/version/"), Constants.Vison_str);
		}
	    private void doJsonStringRequest(String url,String param) {
	    	url=url+param;
	    	StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// A reply of "0" means there is no update. Otherwise it is read as a url part
					// and notes split at the first '#', with the version between the first and
					// second underscore of the url part. For "app_7_x#fix;ui" and an installed
					// versionCode of 5, str_o[1] is "7", and 7 > 5, so "app_7_x" becomes
					// APK_DOWNLOAD_URL and "fix;ui" is shown.
					if (!"0".equals(response)){
						Constants.version_str = response.toString();
						LogUtil.logE(TAG, response.toString());
						String str_url[] = response.split("#", 2);
						String str_o[] = str_url[0].split("_");
						int versionCode = getVersionCode();
						try {
							if (Integer.parseInt(str_o[1]) > versionCode){
								Constants.APK_DOWNLOAD_URL = str_url[0];
								showDownloadDialog(str_url[1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						}
					}
			},this);
			mQueue.add(stringRequest);
	    }
	@Override
	public void onClick(View v) {
		// The image and the text of each tile share a case, so either one triggers the same
		// action.
		switch (v.getId()) {
		

		case R.id.img_title_right:
			showCarSelectDialog();
			break;

		case R.id.img_setting:
		case R.id.txt_setting:
			Intent intent2 = new Intent(this, SettingActivity.class);
			startActivity(intent2);
			break;

		case R.id.img_duan:
		case R.id.txt_duan:
			showDuanDialog();
			break;

		case R.id.img_jie:
		case R.id.txt_jie:
			showJieDialog();
			break;

		case R.id.img_center:
		case R.id.txt_center:
			Intent intent = new Intent(this, PersonalActivity.class);
			startActivity(intent);
			break;

		case R.id.img_back:
			showExitDialog();
			break;
			
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Pressed look: the clicked icon and background stay until ACTION_UP restores the
			// normal ones.
			mImgLocation.setImageResource(R.drawable.main_location_ic_click);
			mLayoutLocation.setBackgroundResource(R.drawable.main_location_click);
			break;
		case MotionEvent.ACTION_UP:
			mImgLocation.setImageResource(R.drawable.main_location_ic_normal);
			mLayoutLocation.setBackgroundResource(R.drawable.main_location_normal);
			Intent intent = null;
			// -1 means no map type is stored. The stored language, defaulting to
			// Constants.LOCALE_LANGUAGE, then picks LocationActivity for "CN" and
			// LocationGoogleActivity otherwise; 1 forces LocationActivity and any other value the
			// Google one.
			int map_type = ConfigTools.getConfigValue("mapType", -1);
			if (map_type == -1){
				String lang = ConfigTools.getConfigValue("LOCALE_LANGUAGE",Constants.LOCALE_LANGUAGE);
				if (lang.equals("CN")){
					intent = new Intent(mContext, LocationActivity.class);
				}else{
					intent = new Intent(mContext, LocationGoogleActivity.class);
				}
				
			}else if(map_type == 1){
				intent = new Intent(mContext, LocationActivity.class);
			}else{
				intent = new Intent(mContext, LocationGoogleActivity.class);
			}
			startActivity(intent);
			break;
		default:
			break;
		}
		// Returning false leaves the event unconsumed by this listener, so the view's own touch
		// handling still runs.
		return false;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// Only closes the loading dialog; failed polls, logouts and commands show no message.
		DialogUtil.closeLoadDialog();
	}
	
	@Override
	public void onResponse(JSONObject response) {
		LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u9359\u509b\u669f\u951b\ufffd"+response.toString());
		DialogUtil.closeLoadDialog();
    	try {
    		// status_code is read before func, so "2" on any reply logs out whatever request it
    		// answers.
    		String status_code=String.valueOf(response.get("status_code"));
    		if("2".equals(status_code)){
    			exitLogin();
    			return;
    		}
    		String fun_str = String.valueOf(response.get("func"));
    		if("user_logout".equals(fun_str)){
    			if("0".equals(status_code)){
    				if (exitDialog != null && exitDialog.isShowing()) {
    					exitDialog.dismiss();
    				}
    				exitLogin();

    			}else{
    				ToastUtil.showToast(mContext, R.string.exit_fail);
    			}
    			
        	}else if("query_car_list".equals(fun_str)){
        		if("0".equals(status_code)){
            	String data = String.valueOf(response.get("data"));
        		// When data's string form is "null", the selection and the saved car are cleared
        		// and the app list is emptied.
        		if (!"null".equals(data)) {
				Type list = new TypeToken<ArrayList<CarItem>>() {
				}.getType();
				devList = gson.fromJson(data, list);
				if(devList != null && devList.size()>0){
					app.setList(devList);
					startCustomService(devList);
					// Restores the car saved for this user; e.g. a saved id "B" with a list whose
					// ids are A, B matches index 1.
					Constants.CAR_ID = ConfigTools.getConfigValue(Constants.username, "");
					Command cmd = new Command();
					cmd.setCommandId(Constants.MessageIDs.REFRESH_CAR_LIST);
					MessageManager.postMessage(cmd);
					if (!Constants.CAR_ID.equals("")) {
						for (int i = 0; i < devList.size(); i++) {
							if (Constants.CAR_ID.equals(devList.get(i).getDev_id())) {
								Constants.CAR_NUM = devList.get(i).getDev_car_number();
								Constants.Dev_SN = devList.get(i).getDev_SN();
								carPosition = i;
								mTxtTitle.setText(Constants.CAR_NUM);
								// A match returns here, so the save, the title update and the
								// immediate location query further down run only when the first
								// car is chosen as a fallback.
								return;
							}
						}
						// The saved id is not in the list, so the first car is selected.
						Constants.CAR_ID = devList.get(0).getDev_id();
						Constants.CAR_NUM = devList.get(0).getDev_car_number();
						Constants.Dev_SN = devList.get(0).getDev_SN();
						carPosition = 0;
					} else {
						Constants.CAR_ID = devList.get(0).getDev_id();
						Constants.CAR_NUM = devList.get(0).getDev_car_number();
						Constants.Dev_SN = devList.get(0).getDev_SN();
						carPosition = 0;
					}
					ConfigTools.setConfigValue(Constants.username, Constants.CAR_ID);
					mTxtTitle.setText(Constants.CAR_NUM);
					// Queries at once for the fallback car instead of waiting for the next poll.
					mHandler.sendEmptyMessage(GET_LOCATION);
				}				
			} else {
				Constants.CAR_ID = "";
				Constants.CAR_NUM = "";
				Constants.Dev_SN = "0";
				ConfigTools.setConfigValue(Constants.username, "");
				app.clearList();
			}
        	}
        	}else if("query_dev_gpsdata".equals(fun_str)){
        		if("0".equals(status_code)){
                	String data = String.valueOf(response.get("data"));
    				Type list = new TypeToken<ArrayList<CarLocationItem>>() {
    				}.getType();
    				// The entry at carPosition becomes carLocation, which the Y1 and Y2 dialogs
    				// check; a list too short for carPosition leaves the old value.
    				carLocationList = gson.fromJson(data, list);
    				if (carLocationList != null && carLocationList.size() > carPosition) {
    					carLocation = carLocationList.get(carPosition);
    				}
            	}
    		}else if("SetDevATAAndOil".equals(fun_str)){
    			// On success both command dialogs are closed, whichever is open. Status "12" is
    			// reported as device offline, and any other status as a generic failure.
    			if("0".equals(status_code)){
    				ToastUtil.showToast(mContext, R.string.setting_success);
    				if (duanDialog != null && duanDialog.isShowing()) {
    					duanDialog.dismiss();
    				}
    				if (jieDialog != null && jieDialog.isShowing()) {
    					jieDialog.dismiss();
    				}
    			}else if("12".equals(status_code)){
    				ToastUtil.showToast(mContext, R.string.device_offline);
    			}else{
    				ToastUtil.showToast(mContext, R.string.setting_fail);
    			}
    		}
			
		} catch (Exception e) {
			// A missing key or a parse failure ends here silently; the loading dialog was already
			// closed above.
			e.printStackTrace();
		}
	
	}

}
