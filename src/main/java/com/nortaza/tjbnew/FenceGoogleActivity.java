/*
 * Lets the user place a circular geofence for the current vehicle on a Google map, pick its radius
 * and alarm mode, and send or clear it on the server. On creation it requests the vehicle's latest
 * position and loads any fence stored in the local settings provider, asking the server instead
 * when none is stored. Volley replies reach onResponse, which dispatches on "func"; location and
 * fence data go through mHandler to getLatLng and getFence, which convert with
 * GPSUtil.gps84_To_Gcj02 before drawing. Map taps, buttons and the seek bar update fenceCenter,
 * radius and modeltype through initCircle, and setDevCircleFence converts back with
 * gcj02_To_Gps84, sends, and persists via saveCircle once the server answers.
 */
package com.nortaza.tjbnew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.bean.CarLocationItem;
import com.nortaza.tjbnew.bean.FenceModel;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.GPSUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 设置电子围栏
 * 
 */

public class FenceGoogleActivity extends BaseActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		Response.Listener<JSONObject>, Response.ErrorListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerClickListener {

	/**
	 * Also used as the tag on every Volley request, so onDestroy can cancel all of them at once.
	 */
	private static final String TAG = FenceGoogleActivity.class.getSimpleName();
	private Context mContext;
	public RequestQueue mQueue;
	private MapView mMapView;
	private GoogleMap aMap;
	private UiSettings mUiSettings;
	/**
	 * Fence center in map (converted) coordinates; null means there is nothing to draw or send,
	 * and it is cleared after a successful delete.
	 */
	private LatLng fenceCenter;

	private List<CarLocationItem> locationList;
	private List<FenceModel> fenceList;
	private Gson gson;
	private LatLng carLatlnt;
	/**
	 * Vehicle marker; each location reply removes it and adds a new one.
	 */
	private Marker marker;

	private RelativeLayout mLayoutMap;
	private ImageView mImgMapJia, mImgMapJian, mImgSwitchOut, mImgSwitchIn,
			mImgSwitchOutin, mImgWeiJia, mImgWeiJian;
	private SeekBar mSeekWeilan;
	private TextView mTxtCurrWei;
	private Button mBtnConfirm, mBtnClose;

	private Circle circle;
	/**
	 * Zoom used only the first time the camera is moved to a fence or to the car.
	 */
	private int FirstLevel = 13;// 首次地图显示级别

	/**
	 * Seek bar progress p maps to radius p + minRadius, so progress 0..1800 gives 200..2000 m; for
	 * example progress 300 gives 500 m.
	 */
	private int maxRadius = 2000;// 最大可设置的距离
	private int minRadius = 200;// 最小可设置的距离
	private int radius;
	/**
	 * Step in metres for the plus and minus radius buttons.
	 */
	private int number = 100;// Seekbar每次加减幅度
	/**
	 * Alarm mode sent to the server: 1, 2 or 3 from the three switch images; 0 leaves all three
	 * unchecked.
	 */
	private int modeltype = 0;
	private int isSetOrDelete = 0; // 判断是否正在发送命令。0：未发送命令，1：正在发送设置围栏，2：正在发送删除围栏

	/**
	 * cwType values sent with SendDevCircleFence, which are a separate set from the Message codes
	 * below.
	 */
	private final int CLEAN_FENCE = 0x00;
	private final int SET_CIRCLE = 0x01;

	/**
	 * Message.what codes handled by mHandler.
	 */
	private final int GPS_LOCATION = 0x01;
	private final int GET_FENCE = 0x02;
	private final int SEND_FENCE = 0x03;

	private final String RESP_SUCCESS = "success";
	private final String RESP_ERROR = "error";

	/**
	 * Fence values as strings in uncorrected coordinates, mirroring the local settings row: filled
	 * by queryCircle, overwritten by setDevCircleFence and written by saveCircle.
	 */
	private String dbLat = "", dbLng = "";
	private String dbRadius = "0", dbModeltype = "0";
	/**
	 * Becomes true once a fence has been drawn; afterwards location replies no longer move the
	 * camera to the car and initCircle keeps the current zoom.
	 */
	private boolean isFence = false;// 当前围栏是否已经设置过，

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before init, which writes to the title and seek bar, and initMapView
		// before init so aMap exists when queryCircle draws a stored fence synchronously.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fence_google);
		initView();
		initMapView(savedInstanceState);
		init();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView needs each lifecycle call forwarded to it.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Drops queued location and fence messages and in-flight requests, so no handler or
		// callback touches the map after destroy.
		mHandler.removeCallbacksAndMessages(null);
		mQueue.cancelAll(TAG);
	}

	private void initView() {
		// mImgBack and mTxtTitle are fields of BaseActivity.
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);

		mLayoutMap = (RelativeLayout) findViewById(R.id.layout_map);
		mImgMapJia = (ImageView) findViewById(R.id.img_map_jia);
		mImgMapJian = (ImageView) findViewById(R.id.img_map_jian);
		mImgSwitchOut = (ImageView) findViewById(R.id.img_switch_out);
		mImgSwitchIn = (ImageView) findViewById(R.id.img_switch_in);
		mImgSwitchOutin = (ImageView) findViewById(R.id.img_switch_outin);
		mImgWeiJia = (ImageView) findViewById(R.id.img_wei_jia);
		mImgWeiJian = (ImageView) findViewById(R.id.img_wei_jian);
		mSeekWeilan = (SeekBar) findViewById(R.id.seek_weilan);
		mTxtCurrWei = (TextView) findViewById(R.id.txt_curr_wei);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnClose = (Button) findViewById(R.id.btn_close);

	}

	private void initMapView(Bundle savedInstanceState) {
		mMapView = (MapView) findViewById(R.id.map);
		// MapView.onCreate has to be called before getMap; a null map means maps cannot be shown
		// here, so the screen closes.
		mMapView.onCreate(savedInstanceState);
		
		aMap = mMapView.getMap();
		if (aMap == null) {
			ToastUtil.showToast(this, R.string.googlemap_error);
			finish();
			return;
		}		
		mUiSettings = aMap.getUiSettings();// 是否缩放控件
		mUiSettings.setZoomControlsEnabled(false);
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerClickListener(this);
	}

	private void init() {
		mTxtTitle.setText(getString(R.string.setting_fence));
		mQueue = TjbApp.requestQueue;
		mContext = this;
		gson = new GsonBuilder().disableHtmlEscaping().create();
		ConfigTools.getSharedPreferences(this);// 获取共享首选项文件
		// Progress range covers only the difference, so progress 0 stands for minRadius.
		mSeekWeilan.setMax(maxRadius - minRadius);
		radius = minRadius;

		// Both requests start together and their replies can come in either order; isFence decides
		// which one controls the camera.
		getLoction();
		queryCircle();
	}

	private void setListener() {
		mImgBack.setOnClickListener(this);

		mImgMapJia.setOnClickListener(this);
		mImgMapJian.setOnClickListener(this);
		mImgSwitchOut.setOnClickListener(this);
		mImgSwitchIn.setOnClickListener(this);
		mImgSwitchOutin.setOnClickListener(this);
		mImgWeiJia.setOnClickListener(this);
		mImgWeiJian.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		mBtnClose.setOnClickListener(this);
		mSeekWeilan.setOnSeekBarChangeListener(this);

	}

	/**
	 * Unchecks all three switches and then checks the one matching modeltype; any other value
	 * leaves all unchecked.
	 */
	private void initBanned() {
		mImgSwitchOut.setImageResource(R.drawable.checkbox_off);
		mImgSwitchIn.setImageResource(R.drawable.checkbox_off);
		mImgSwitchOutin.setImageResource(R.drawable.checkbox_off);
		if (modeltype == 1) {
			mImgSwitchOut.setImageResource(R.drawable.checkbox_on);
		} else if (modeltype == 2) {
			mImgSwitchIn.setImageResource(R.drawable.checkbox_on);
		} else if (modeltype == 3) {
			mImgSwitchOutin.setImageResource(R.drawable.checkbox_on);
		}
	}

	/**
	 * 当前车辆的位置信息
	 * 
	 */
	private void getLatLng(String result) {
		// Parses the "data" array and uses only its first entry; an empty or null list leaves the
		// map as it was.
		Type listType = new TypeToken<ArrayList<CarLocationItem>>() {
		}.getType();
		locationList = gson.fromJson(result, listType);

		if (locationList != null && locationList.size() > 0) {
			LatLng latlng = new LatLng(locationList.get(0).getGps_lat(),
					locationList.get(0).getGps_lng());
			double[] gcjArr = GPSUtil.gps84_To_Gcj02(latlng.latitude,
					latlng.longitude);
			carLatlnt = new LatLng(gcjArr[0], gcjArr[1]);
			
			if (marker != null) {
				marker.remove();
				marker = null;
			}
			
			// The camera follows the car only while no fence is shown, so a drawn fence keeps the
			// focus.
			if (aMap != null && !isFence) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(carLatlnt,
						FirstLevel));
			}
			
			MarkerOptions option = new MarkerOptions();
			option.position(carLatlnt);
			
			String carStatus = locationList.get(0).getGps_online(locationList.get(0)
					.getdev_id(), locationList.get(0).getGps_datetime(),
					locationList.get(0).getGps_recvdatetime(), locationList.get(0).getGps_effcetSign());
			// A status of "0" from getGps_online selects the location_mark_on icon; any other
			// value selects location_mark_off.
			if ("0".equals(carStatus)) {
				option.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_mark_on));
			} else {
				option.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_mark_off));
			}
			if (aMap != null) {
				marker = aMap.addMarker(option);
			}
		}
	}

	/**
	 * 获取围栏信息
	 */
	private void getFence(String result) {
		// Only the first fence is used; lat, lng, modeltype and radius arrive as strings and are
		// parsed here.
		Type listType = new TypeToken<ArrayList<FenceModel>>() {
		}.getType();
		fenceList = gson.fromJson(result, listType);

		if (fenceList != null && fenceList.size() > 0) {
			LatLng latlng = new LatLng(
					Double.valueOf(fenceList.get(0).getLat()),
					Double.valueOf(fenceList.get(0).getLng()));
			double[] gcjArr = GPSUtil.gps84_To_Gcj02(latlng.latitude,
					latlng.longitude);
			fenceCenter = new LatLng(gcjArr[0], gcjArr[1]);
			modeltype = Integer.valueOf(fenceList.get(0).getModeltype());

			initBanned();
			// Passes the server radius to the circle; the radius field catches up through
			// setProgress, which fires onProgressChanged when the progress value changes.
			initCircle(Integer.valueOf(fenceList.get(0).getRadius()));
		}

	}

	private void initCircle(int radius) {
		initCircle(null, radius);
	}

	/**
	 * 绘制圆圈
	 * 
	 */
	private void initCircle(LatLng center, int radius) {
		if (aMap != null) {

			if (center != null) {
				fenceCenter = center;
			}

			if (fenceCenter != null) {
				mTxtCurrWei.setText(getString(R.string.range) + radius
						+ getString(R.string.m));
				mSeekWeilan.setProgress(radius - minRadius);

				if (!isFence) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fenceCenter,
							FirstLevel));
					isFence = true;
				} else {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fenceCenter, aMap
							.getCameraPosition().zoom));
				}

				// The circle is created once and then moved and resized, so only one fence circle
				// is ever on the map.
				if (circle == null) {
					CircleOptions circleOptions = new CircleOptions()
							.center(fenceCenter).radius(radius);
					// Translucent fill with zero stroke width, so no outline is drawn.
					circleOptions.fillColor(Color.parseColor("#4DC1282D"))
							.strokeColor(Color.parseColor("#4DC1282D"))
							.strokeWidth(0.0f);
					circle = aMap.addCircle(circleOptions);
				} else {

					circle.setCenter(fenceCenter);
					circle.setRadius(radius);
				}

				mLayoutMap.getRight();
				mLayoutMap.getBottom();
			}

		}

	}

	/**
	 * 查询数据库对应车辆的围栏信息
	 */
	private void queryCircle() {
		// Without a selected vehicle there is nothing to look up or request.
		if (null == Constants.CAR_ID || "".equals(Constants.CAR_ID)) {
			return;
		}
		Cursor cursor = getContentResolver().query(Constants.DEV_SETTINGS_URI,
				null, "dev_id=?", new String[] { Constants.CAR_ID }, null);
		// If several rows match, the last one's values win.
		while (cursor != null && cursor.moveToNext()) {
			dbLat = cursor.getString(cursor.getColumnIndex("lat"));
			dbLng = cursor.getString(cursor.getColumnIndex("lng"));
			dbRadius = cursor.getString(cursor.getColumnIndex("radius"));
			dbModeltype = cursor.getString(cursor.getColumnIndex("modeltype"));
		}
		if (cursor != null) {
			cursor.close();
		}

		// Stored coordinates are in the uncorrected form that was sent, so they are converted
		// again before drawing; a missing row or empty lat/lng falls back to the server query.
		if (!StringUtil.isEmpty(dbLat) && !StringUtil.isEmpty(dbLng)) {
			LatLng latlng = new LatLng(Double.valueOf(dbLat),
					Double.valueOf(dbLng));
			double[] gcjArr = GPSUtil.gps84_To_Gcj02(latlng.latitude,
					latlng.longitude);
			fenceCenter = new LatLng(gcjArr[0], gcjArr[1]);
			radius = Integer.valueOf(dbRadius);
			modeltype = Integer.valueOf(dbModeltype);
			initBanned();
			initCircle(radius);
		} else {
			getDevCircleFence();
		}
	}

	/**
	 * 本地数据库保存围栏信息
	 */
	private void saveCircle() {
		// Writes the current db* strings for the vehicle row; after a delete these are empty
		// lat/lng with radius and modeltype "0".
		if (null == Constants.CAR_ID || "".equals(Constants.CAR_ID)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("dev_id", Constants.CAR_ID);
		values.put("lat", dbLat);
		values.put("lng", dbLng);
		values.put("radius", dbRadius);
		values.put("modeltype", dbModeltype);
		int row = getContentResolver().update(Constants.DEV_SETTINGS_URI,
				values, "dev_id=?",
				new String[] { Constants.CAR_ID });
		// No row was updated, so a new row is inserted with default values for the other settings
		// columns.
		if (row <= 0) {
			values.put("speed_value", "0");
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
			getContentResolver().insert(Constants.DEV_SETTINGS_URI, values);
		}
	}

	/**
	 * 获取车辆最近一次位置数据
	 * 
	 */
	public void getLoction() {
		// Requests the latest location; the reply is handled in onResponse under
		// "query_dev_gpsdata". A missing token is sent as "0".
		if (!StringUtil.isEmpty(Constants.CAR_ID)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", "query_dev_gpsdata");
			map.put("dev_id_arr", Constants.CAR_ID);
			map.put("token", ConfigTools.getConfigValue("token", "0"));
			JSONObject object = new JSONObject(map);

			doJsonObjectRequest(Constants.NEW_SERVER_URI, object);
		}

	}

	/**
	 * 获取当前车辆的围栏信息
	 * 
	 */
	private void getDevCircleFence() {
		// Asks the server for the stored fence; the reply is drawn through GET_FENCE.
		if (!StringUtil.isEmpty(Constants.CAR_ID)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", "GetDevCircleFence");
			map.put("token", ConfigTools.getConfigValue("token", "0"));
			map.put("dev_id", Constants.CAR_ID);
			JSONObject object = new JSONObject(map);

			doJsonObjectRequest(Constants.NEW_SERVER_URI, object);
		}

	}

	/**
	 * Sends either a set (SET_CIRCLE) or a clear (CLEAN_FENCE) for the current center, radius and
	 * mode; a clear still sends the current center and radius.
	 */
	private void setDevCircleFence(int cwType) {
		if (fenceCenter == null) {
			ToastUtil.showToast(mContext, R.string.fence_center);
			return;
		}

		// Only one send may be in progress at a time; the flag is reset to 0 when a
		// SendDevCircleFence reply arrives or a request fails.
		if (isSetOrDelete != 0) {
			if (isSetOrDelete == 1) {
				ToastUtil.showToast(mContext, R.string.send_wei_wait);
				return;
			}
			if (isSetOrDelete == 2) {
				ToastUtil.showToast(mContext, R.string.close_wei_wait);
				return;
			}
			return;
		}

		double[] gpsArr = null;
		if (fenceCenter != null) {
			// Converts the map center back to the uncorrected form the server and database use.
			gpsArr = GPSUtil.gcj02_To_Gps84(fenceCenter.latitude, fenceCenter.longitude);
		} else {
			return;
		}

		// 清除围栏时,重置本地数据库
		if (cwType == SET_CIRCLE) {
			// These fields are written to the database by saveCircle only after the server accepts
			// them.
			dbLat = "" + gpsArr[0];
			dbLng = "" + gpsArr[1];
			dbRadius = "" + radius;
			dbModeltype = "" + modeltype;
		} else {
			dbLat = "";
			dbLng = "";
			dbRadius = "0";
			dbModeltype = "0";
		}

		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", "SendDevCircleFence");
			map.put("token", ConfigTools.getConfigValue("token", "0"));
			map.put("dev_id", Constants.CAR_ID);
			map.put("modeltype", modeltype);
			map.put("cwType", cwType);
			map.put("radius", radius);
			map.put("lat", gpsArr[0]);
			map.put("lng", gpsArr[1]);

			// The busy flag is set just before the request, so onResponse can tell a set reply
			// from a clear reply.
			if (!Constants.CAR_ID.equals("")) {

				if (cwType == SET_CIRCLE) {
					isSetOrDelete = 1;
				} else if (cwType == CLEAN_FENCE) {
					isSetOrDelete = 2;
				}

				JSONObject object = new JSONObject(map);
				Log.e(TAG, object.toString());

				doJsonObjectRequest(Constants.NEW_SERVER_URI2, object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts with a 20000 ms timeout and no retries, with this activity as both listeners, and
	 * shows a loading dialog that onResponse or onErrorResponse closes.
	 */
	private void doJsonObjectRequest(String url, JSONObject object) {
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30" + object.toString());
		JsonObjectRequest mJsonRequest = new JsonObjectRequest(Request.Method.POST,
				url, object, this, this);
		mJsonRequest.setRetryPolicy(new DefaultRetryPolicy(
					20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		mJsonRequest.setTag(TAG);
		mQueue.add(mJsonRequest);
		DialogUtil.showLoadDialog(mContext);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;

		case R.id.img_map_jia:// 放大
			if (aMap != null) {
				aMap.animateCamera(CameraUpdateFactory.zoomIn());
			}
			break;
		case R.id.img_map_jian:// 缩小
			if (aMap != null) {
				aMap.animateCamera(CameraUpdateFactory.zoomOut());
			}
			break;

		// The mode switches change only local state; nothing is sent until confirm.
		case R.id.img_switch_out:
			modeltype = 1;
			initBanned();
			break;
		case R.id.img_switch_in:
			modeltype = 2;
			initBanned();
			break;
		case R.id.img_switch_outin:// 进出报警
			modeltype = 3;
			initBanned();
			break;

		// The buttons only move the seek bar, and onProgressChanged redraws. For example, 1950 +
		// 100 = 2050 is capped to 2000, giving progress 1800.
		case R.id.img_wei_jia:// 扩大半径
			radius = radius + number;
			if (radius > maxRadius) {
				radius = maxRadius;
			}
			mSeekWeilan.setProgress(radius - minRadius);
			break;
		case R.id.img_wei_jian:// 缩小半径
			radius = radius - number;
			if (radius < minRadius) {
				radius = minRadius;
			}
			mSeekWeilan.setProgress(radius - minRadius);
			break;
		case R.id.btn_confirm:// 确认
			setDevCircleFence(SET_CIRCLE);
			break;
		case R.id.btn_close:// 清除围栏
			setDevCircleFence(CLEAN_FENCE);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Runs for user drags and for setProgress calls alike, keeping radius and the circle in step
	 * with the bar.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// 获取的seekbar值加上最小值就所需的距离
		radius = progress + minRadius;
		// 清除地图上的圆圈，重新绘制相应距离的圆圈
		initCircle(radius);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		ToastUtil.showToast(mContext, R.string.response_send_fail);
		DialogUtil.closeLoadDialog();
		isSetOrDelete = 0;
	}

	@Override
	public void onResponse(JSONObject response) {
		LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u9359\u509b\u669f" + response.toString());
		DialogUtil.closeLoadDialog();
		LogUtil.logE(TAG, response.toString());
		try {
			// Responses are told apart by the "func" field; each branch handles only status_code
			// "0", except that any SendDevCircleFence reply clears the busy flag.
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));

			if ("query_dev_gpsdata".equals(fun_str)) {
				// 最后一次位置信息，查询到画小车子
				if ("0".equals(status_code)) {
					Message msg = new Message();
					msg.what = GPS_LOCATION;
					msg.obj = response.getString("data");
					mHandler.sendMessage(msg);
				}
			} else if ("GetDevCircleFence".equals(fun_str)) {
				// 获取到数据，进行画圆
				if ("0".equals(status_code)) {
					Message msg = new Message();
					msg.what = GET_FENCE;
					msg.obj = response.getString("data");
					mHandler.sendMessage(msg);
				}
			} else if ("SendDevCircleFence".equals(fun_str) && !"0".equals(status_code)) {
				// A rejected send clears the busy flag without saving, so the local row keeps its
				// previous values.
				isSetOrDelete = 0;
			} else if ("SendDevCircleFence".equals(fun_str)) {
				if (isSetOrDelete == 1) {
					ToastUtil
							.showToast(
									mContext,
									getResources().getString(
											R.string.method_fence)
											+ getString(R.string.response_send_success)
											+ "!");
				} else if (isSetOrDelete == 2) {
					ToastUtil.showToast(mContext, getResources().getString(
							R.string.method_fence_close)
							+ getResources().getString(
									R.string.response_send_success)
							+ "!");
					// A confirmed clear removes the circle and center, so the next map tap starts
					// a new fence.
					if (circle != null) {
						circle.remove();
						circle = null;
					}
					fenceCenter = null;
				}
				isSetOrDelete = 0;
				// Persists the db* values prepared in setDevCircleFence; after a clear they are
				// empty, so the next visit asks the server again.
				saveCircle();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Created during construction on the main thread, so messages are handled there, where map and
	 * view updates happen.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;
			String result = "";
			// A null payload becomes an empty string, which both cases skip.
			if (msg.obj != null) {
				result = msg.obj.toString();
			}

			switch (what) {
			case GPS_LOCATION:
				if (!StringUtil.isEmpty(result)) {
					getLatLng(result);
				}
				break;
			case GET_FENCE:
				if (!StringUtil.isEmpty(result)) {
					getFence(result);
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onMapClick(LatLng location) {
		initCircle(location, radius);
	}

	@Override
	public boolean onMarkerClick(Marker clickMarker) {
		if (clickMarker.getId().equals(marker.getId())) {
			initCircle(marker.getPosition(), radius);
		}
		
		return false;
	}

}
