/*
 * Lets the user place and size a circular geofence around a vehicle on an AMap map, then send it
 * to a server. On creation it requests the car's latest GPS position and loads the stored fence
 * from a local content provider. When no stored coordinates exist, it asks the server for the
 * fence instead. Volley replies arrive in onResponse, which routes location and fence data through
 * mHandler to parsers that draw the car marker and the circle. Map taps, marker taps, the seek bar
 * and the +/- buttons all feed initCircle. Sending uses isSetOrDelete to allow one request at a
 * time, and the cached db* values are stored locally only after a successful reply.
 */
package com.nortaza.tjbnew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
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

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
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
 * The activity is its own click, seek-bar, Volley and map listener, so every callback reads and
 * writes the same fields below.
 */
public class FenceActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Response.Listener<JSONObject>, Response.ErrorListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener {
	
	private static final String TAG = FenceActivity.class.getSimpleName();
	
	// 初始化视图控件
	private ImageView mImgMapJia;
	private ImageView mImgMapJian;
	private ImageView mImgSwitchOut; // 篱栏外开关
	private ImageView mImgSwitchIn; // 篱栏内开关
	private ImageView mImgSwitchOutin; // 篱栏内外开关
	private ImageView mImgWeiJia;
	private ImageView mImgWeiJian;
	private SeekBar mSeekWeilan;
	private TextView mTxtCurrWei;
	private Button mBtnConfirm; // 发送电子围栏
	private Button mBtnClose; // 关闭电子围栏
	private MapView mMapView;
	private AMap aMap;
	private UiSettings mUiSettings;
	private RelativeLayout mLayoutMap;

	private int FirstLevel = 13; // 地图第一次显示的级别值
	private int maxRadius = 2000; 	// 地图显示电子围栏最大值为 2000 米
	private int minRadius = 200;	// 地图显示电子围栏最小值为 200 米
	private int number = 100;	// 每次 100 米
	private int modeltype = 0; 	// 进出报警 0：不检测  1：出围栏报警  2：进围栏报警  3：进出围栏报警
	/**
	 * Acts as the in-flight guard for setDevCircleFence: any non-zero value makes further confirm
	 * or close taps only show a wait toast.
	 */
	private int isSetOrDelete = 0; // 0:什么也不干 1:设置电子围栏  2:解除电子围栏设置
	
	private LatLng carLatlnt; // 车辆位置经纬度
	private LatLng fenceCenter; // 电子围栏中心点
	private int radius; // 电子围栏内径
	private Marker marker; // 车辆覆盖物
	private Circle circle; // 圆
	/**
	 * Becomes true the first time initCircle centres on a fence. From then on, getLatLng no longer
	 * moves the camera to the car, and initCircle keeps the user's current zoom.
	 */
	private boolean isFence; // 是否已设置电子围栏
	
	/**
	 * These values are the cwType codes sent to the server and the argument of setDevCircleFence.
	 */
	private final int CLEAN_FENCE = 0; // 清除电子围栏
	private final int SET_CIRCLE = 1; // 设置电子围栏
	
	/**
	 * Message codes for mHandler; they share no namespace with the cwType constants, so
	 * GPS_LOCATION and SET_CIRCLE both being 1 is harmless.
	 */
	private final int GPS_LOCATION = 1; // 获取车辆最新位置
	private final int GET_FENCE = 2; // 查询围栏
	@SuppressWarnings("unused")
	private final int SEND_FENCE = 3; // 发送电子围栏
	
	private Gson gson;
	private Context mContext;
	// 获取的位置集合
	private List<CarLocationItem> locationList;
	// 查询围栏的集合
	private List<FenceModel> fenceList;
	
	private final String RESP_SUCCESS = "success";
	private final String RESP_ERROR = "error";
	
	// 数据库
	private String dbLat = "";
	private String dbLng = "";
	private String dbRadius = "0";
	private String dbModeltype = "0";
	
	/** 请求队列 */
    public RequestQueue mQueue;
    
	/**
	 * Receives data strings posted by onResponse and hands them to the matching parser. A missing
	 * or empty payload is ignored, so the parsers only ever see non-empty JSON text.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			int code = msg.what;
			String result = "";
			if(null != msg.obj) {
				result = msg.obj.toString();
			}
			
			switch (code) {
			case GPS_LOCATION:
				if(!StringUtil.isEmpty(result)) {
					getLatLng(result);
				}
				break;
			case GET_FENCE:
				if(!StringUtil.isEmpty(result)) {
					getFence(result);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Order matters: init needs the views and aMap to exist because it may draw a stored fence at
	 * once, and listeners are attached last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fence);
		initView();
		initMapView(savedInstanceState);
		init();
		setListener();
	}
	
	/**
	 * 方法必须重写
	 */ 
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Drops pending parser messages and cancels every request tagged TAG, so no reply reaches
		// a destroyed map.
		mHandler.removeCallbacksAndMessages(null);
		mQueue.cancelAll(TAG);
	}

	private void initView() {
		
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
		// The MapView must receive onCreate with the saved state before getMap is used.
		mMapView.onCreate(savedInstanceState);
		aMap = mMapView.getMap();
		mUiSettings = aMap.getUiSettings();
		// 设置是否显示缩放控件
		mUiSettings.setZoomControlsEnabled(false);
	}

	private void init() {

		mTxtTitle.setText(getString(R.string.setting_fence));
		// Requests go through the application-wide queue, so onDestroy cancels them by tag rather
		// than stopping the queue.
		mQueue = TjbApp.requestQueue;
		mContext = this;
		gson = new GsonBuilder().disableHtmlEscaping().create();
		// Must run before any getConfigValue call, because the request builders read the token
		// from these preferences.
		ConfigTools.getSharedPreferences(this);

		// The seek bar runs from 0 to 1800, and progress p means a radius of 200 + p metres; for
		// example, progress 300 gives 500 m.
		mSeekWeilan.setMax(maxRadius - minRadius);
		// The radius starts at the minimum until a stored or server fence replaces it.
		radius = minRadius;
		// 获取车辆位置
		getLoction();
		// 查询本地围栏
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
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerClickListener(this);
	}
	
	/**
	 * 初始化开关
	 */
	private void initBanned() {
		
		// 关闭所有开关
		mImgSwitchOut.setImageResource(R.drawable.checkbox_off);
		mImgSwitchIn.setImageResource(R.drawable.checkbox_off);
		mImgSwitchOutin.setImageResource(R.drawable.checkbox_off);

		// 打开其中一个
		// 篱栏外开关
		if (modeltype == 1) {
			mImgSwitchOut.setImageResource(R.drawable.checkbox_on);
		}
		// 篱栏内开关
		else if (modeltype == 2) {
			mImgSwitchIn.setImageResource(R.drawable.checkbox_on);
		}
		// 篱栏内外开关
		else if (modeltype == 3) {
			mImgSwitchOutin.setImageResource(R.drawable.checkbox_on);
		}
	}
	
	/**
	 * 获取位置回调
	 * @param result 
	 */
	private void getLatLng(String result) {
		
		// Parses a JSON array of locations and uses only its first entry; its WGS-84 coordinates
		// are converted to GCJ-02 before they are drawn.
		Type type = new TypeToken<ArrayList<CarLocationItem>>() {
		}.getType();
		locationList = gson.fromJson(result, type);
		if(null != locationList && locationList.size() > 0) {

			LatLng latlng = new LatLng(locationList.get(0).getGps_lat(), locationList.get(0).getGps_lng());
			double[] gcjArr = GPSUtil.gps84_To_Gcj02(latlng.latitude, latlng.longitude);
			carLatlnt = new LatLng(gcjArr[0], gcjArr[1]);
			
			// 清除车辆覆盖物
			if(marker != null) {
				marker.remove();
				marker = null;
			}
			
			// 移动地图
			if(!isFence) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(carLatlnt, FirstLevel));
			}
			// 在地图上标记位置
			MarkerOptions option = new MarkerOptions();
			option.position(carLatlnt);
			
			// A status of "0" selects the on icon; any other value selects the off icon.
			String carStatus = locationList.get(0).getGps_online(locationList.get(0).getdev_id(), locationList.get(0).getGps_datetime(), locationList.get(0).getGps_recvdatetime(), locationList.get(0).getGps_effcetSign());
			// 设置图标
			if("0".equals(carStatus)) {
				option.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark_on));
			}
			else {
				option.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark_off));
			}
			marker = aMap.addMarker(option);
		}
	}
	
	/**
	 * 解析返回的电子围栏
	 * @param result
	 */
	private void getFence(String result) {

		// Uses the first fence in the array. Its lat, lng, radius and modeltype are parsed from
		// text and converted from WGS-84 to GCJ-02 before drawing.
		Type type = new TypeToken<ArrayList<FenceModel>>() {
		}.getType();
		fenceList = gson.fromJson(result, type);
		
		if(null != fenceList && fenceList.size() > 0) {
			
			LatLng latlng = new LatLng(Double.valueOf(fenceList.get(0).getLat()), Double.valueOf(fenceList.get(0).getLng()));
			// WGS-84 转 GCJ-02
			double[] array = GPSUtil.gps84_To_Gcj02(latlng.latitude, latlng.longitude);
			
			fenceCenter = new LatLng(array[0], array[1]);
			
			modeltype = Integer.valueOf(fenceList.get(0).getModeltype());
			// 初始化开关状态
			initBanned();
			// 绘制电子围栏
			initCircle(Integer.valueOf(fenceList.get(0).getRadius()));
		}
	}

	/**
	 * 绘制圆(电子围栏)
	 * @param radius 半径(米)
	 */
	private void initCircle(int radius) {
		
		initCircle(null, radius);
	}
	
	/**
	 * 绘制圆(电子围栏)
	 * @param carlatlnt 圆中心点
	 * @param radius 半径(米)
	 */
	private void initCircle(LatLng carlatlnt, int radius) {
		
		if(null != carlatlnt) {
			 fenceCenter = carlatlnt;
		}
		// 围栏中心点不为空
		if(fenceCenter != null) {

			// 设置围栏范围
			mTxtCurrWei.setText(getString(R.string.range)+radius+getString(R.string.m));
			mSeekWeilan.setProgress(radius - minRadius);
			
			// 移动地图
			if(!isFence) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fenceCenter, FirstLevel));
				isFence = true;
			}
			else {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fenceCenter, aMap.getCameraPosition().zoom));
			}
			
			if(circle == null) {
				
				// Fill and stroke share one translucent colour, and stroke width 0 leaves only the
				// filled disc.
				CircleOptions circleOptions = new CircleOptions().center(fenceCenter).radius(radius);
				// 设置圆区域填充颜色
				circleOptions.fillColor(Color.parseColor("#4DC1282D")).strokeColor(Color.parseColor("#4DC1282D"))
				             .strokeWidth(0);
				circle = aMap.addCircle(circleOptions);
			}
			else {
				circle.setCenter(fenceCenter);
				circle.setRadius(radius);
			}
			
			// 圆覆盖到地图边缘时缩小一级
			int width = mLayoutMap.getRight();
			int height = mLayoutMap.getBottom();
			LatLng topLatLng = aMap.getProjection().fromScreenLocation(new Point(width / 2, 0));
			LatLng bottomLatLng = aMap.getProjection().fromScreenLocation(new Point(width / 2, height));
			LatLng leftLatLng = aMap.getProjection().fromScreenLocation(new Point(0, height / 2));
			LatLng rightLatLng = aMap.getProjection().fromScreenLocation(new Point(width, height / 2));
			Log.e("initCircle", "top:"+circle.contains(topLatLng)+"  bottom:"+circle.contains(bottomLatLng)+"  left:"+circle.contains(leftLatLng)+"  right:"+circle.contains(rightLatLng));
			if(circle.contains(topLatLng) || circle.contains(bottomLatLng) ||
					circle.contains(leftLatLng) || circle.contains(rightLatLng)) {
				aMap.moveCamera(CameraUpdateFactory.zoomOut());
			}
		}
	}
	
	/**
	 * 清除圆
	 */
	private void cleanCircle() {
		
		// The centre is cleared only together with an existing circle. After that, a map or marker
		// tap is needed before another fence can be sent.
		if(circle != null) {
			circle.remove();
			circle = null;
			fenceCenter = null;
		}		
	}
	
	/**
	 * 查询本地数据，绘制电子围栏
	 */
	private void queryCircle() {
		
		// 查询出车辆中心点和围栏半径
		if(Constants.CAR_ID != null && !Constants.CAR_ID.equals("")) {
			Cursor cursor = getContentResolver().query(Constants.DEV_SETTINGS_URI, null, "dev_id=?", new String[] {Constants.CAR_ID}, null);			
			while (cursor != null && cursor.moveToNext()) {
				
				dbLat = cursor.getString(cursor.getColumnIndex("lat"));
				dbLng = cursor.getString(cursor.getColumnIndex("lng"));
				dbRadius = cursor.getString(cursor.getColumnIndex("radius"));
				dbModeltype = cursor.getString(cursor.getColumnIndex("modeltype"));
			}
			if(cursor != null) {
				cursor.close();
			}
			
			// Empty stored coordinates mean no local fence, which triggers the server query
			// instead of drawing.
			if(!StringUtil.isEmpty(dbLat) && !StringUtil.isEmpty(dbLng)) {
				// Stored coordinates are WGS-84, just as setDevCircleFence caches them.
				LatLng latlng = new LatLng(Double.valueOf(dbLat), Double.valueOf(dbLng));
				// WGS-84 转 GCJ-02
				double[] array = GPSUtil.gps84_To_Gcj02(latlng.latitude, latlng.longitude);
				
				fenceCenter = new LatLng(array[0], array[1]);
				radius = Integer.valueOf(dbRadius);
				modeltype = Integer.valueOf(dbModeltype);
				// 初始化开关状态
				initBanned();
				// 绘制电子围栏
				initCircle(radius);
			}
			else {
				// GetDevCircleFence
				getDevCircleFence();
			}
		}
	}
	
	/**
	 * 保存电子围栏信息
	 */
	private void saveCircle() {
		
		// 先保存到本地数据库
		if(Constants.CAR_ID != null && !Constants.CAR_ID.equals("")) {
			
			ContentValues values = new ContentValues();
			values.put("dev_id", Constants.CAR_ID);
			values.put("lat", dbLat);
			values.put("lng", dbLng);
			values.put("radius", dbRadius);
			values.put("modeltype", dbModeltype);
			
			// Updates first. When no row matched, it inserts one and fills the other setting
			// columns with defaults so the new row is complete.
			int updateCount = getContentResolver().update(Constants.DEV_SETTINGS_URI, values, "dev_id=?", new String[]{Constants.CAR_ID});
			
			if(updateCount <= 0) {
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
	}
	
	/**
	 * 获取车辆位置
	 */
	public void getLoction() {
		
		// Posts a location query for the current car. The token falls back to "0" when no token is
		// saved, and the reply is handled in onResponse under "query_dev_gpsdata".
		if(!StringUtil.isEmpty(Constants.CAR_ID)) {
			 
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", "query_dev_gpsdata");
			map.put("dev_id_arr", Constants.CAR_ID);
			map.put("token", ConfigTools.getConfigValue("token", "0"));
			
			JSONObject jsonObject = new JSONObject(map);
			doJsonObjectRequest(Constants.NEW_SERVER_URI, jsonObject);
		}	
	}
	
	/**
    * 获取车辆围栏
    */
	private void getDevCircleFence() {
		
		// Asks the server for the car's fence; the reply returns to onResponse under
		// "GetDevCircleFence".
		if(!StringUtil.isEmpty(Constants.CAR_ID)) {
				 
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", "GetDevCircleFence");
			map.put("token", ConfigTools.getConfigValue("token", "0"));
			map.put("dev_id", Constants.CAR_ID);

			JSONObject jsonObject = new JSONObject(map);
			doJsonObjectRequest(Constants.NEW_SERVER_URI, jsonObject);
		}	
	}
	
    /**
    * 发送车辆围栏信息
     * @param cwType = 1 发送, cwType = 0 删除
     */
	private void setDevCircleFence(int cwType) {

		if(fenceCenter == null) {
			ToastUtil.showToast(mContext, R.string.fence_center);
		} 
		else if(isSetOrDelete == 0) {

			/* 保存围栏 */
			double[] array = GPSUtil.gcj02_To_Gps84(fenceCenter.latitude, fenceCenter.longitude);
			
			// 发送电子围栏
			if(cwType == SET_CIRCLE) {
				
				// Cached before the request and persisted by saveCircle once the server accepts it.
				dbLat = array[0] + "";
				dbLng = array[1] + "";
				dbRadius = radius + "";
				dbModeltype = modeltype + "";				
			} 
			// 取消电子围栏
			else {
				
				dbLat = "";
				dbLng = "";
				dbRadius = "0";
				dbModeltype = "0";
			}
			
			try {
				 
				HashMap<String, Object> map = new HashMap<String, Object>();
				
				/* 设置电子围栏 */
				map.put("func", "SendDevCircleFence");
				map.put("token", ConfigTools.getConfigValue("token", "0"));
				map.put("dev_id", Constants.CAR_ID);
				map.put("modeltype", modeltype);
				map.put("cwType", cwType); //发送电子围栏 cwType = 1; 取消电子围栏 cwType = 0
				map.put("radius", radius); // 电子围栏半径
				map.put("lat", array[0]); 
				map.put("lng", array[1]);
				
				// Only a non-empty car id sends the request and raises the guard; fence sends go
				// to NEW_SERVER_URI2, while queries use NEW_SERVER_URI.
				if (!Constants.CAR_ID.equals("")) {
					
					if(cwType == SET_CIRCLE) {
						// Blocks further sends until a SendDevCircleFence response or a failed request
						// resets it to 0.
						isSetOrDelete = 1;
					}
					else if(cwType == CLEAN_FENCE) {
						isSetOrDelete = 2;
					}
					
					JSONObject jsonObject = new JSONObject(map);
					Log.e(TAG, jsonObject.toString());
					doJsonObjectRequest(Constants.NEW_SERVER_URI2, jsonObject);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(isSetOrDelete == 1) {
			ToastUtil.showToast(mContext, R.string.send_wei_wait);
		}
		else if(isSetOrDelete == 2) {
			ToastUtil.showToast(mContext, R.string.close_wei_wait);
		}
	}
	
	/**
	 * JsonObjectRequest提交数据
	 * @param json
	 */
	private void doJsonObjectRequest(String url, JSONObject json) {
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30"+json.toString());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST, url, json, this, this);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		jsonObjectRequest.setTag(TAG);
		mQueue.add(jsonObjectRequest);
		DialogUtil.showLoadDialog(mContext);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_map_jia:
			aMap.animateCamera(CameraUpdateFactory.zoomIn());
			break;
		case R.id.img_map_jian:
			aMap.animateCamera(CameraUpdateFactory.zoomOut());
			break;
		case R.id.img_switch_out:
			modeltype = 1;
			initBanned();
			break;
		case R.id.img_switch_in:
			modeltype = 2;
			initBanned();
			break;
		case R.id.img_switch_outin:
			modeltype = 3;
			initBanned();
			break;
		case R.id.img_wei_jian:
			// Steps the radius by 100 m and clamps it to 200..2000; for example, 250 minus 100
			// gives 150, which becomes 200. Changing the progress triggers onProgressChanged,
			// which redraws the fence.
			radius -= number;
			if(radius < minRadius) {
				radius = minRadius;
			}
			mSeekWeilan.setProgress(radius - minRadius);
			break;
		case R.id.img_wei_jia:
			radius += number;
			if(radius > maxRadius) 
				radius = maxRadius;
			
			mSeekWeilan.setProgress(radius - minRadius);
			break;
		case R.id.btn_confirm:
			setDevCircleFence(SET_CIRCLE);
			break;
		case R.id.btn_close:
			setDevCircleFence(CLEAN_FENCE);
			break;
		case R.id.img_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// 半径变化时计算出车辆中心点和半径，进而显示电子围栏
		radius = minRadius + progress;
		initCircle(radius);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		
		// Fires for any failed request, including location and fence queries, and always clears
		// the send guard.
		ToastUtil.showToast(mContext, R.string.response_send_fail);
		DialogUtil.closeLoadDialog();
		isSetOrDelete = 0;
	}

	@Override
	public void onResponse(JSONObject response) {
		
		LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u9359\u509b\u669f"+response.toString());
		DialogUtil.closeLoadDialog();
		LogUtil.logE(TAG, response.toString());
		try {
			// Replies are told apart by the echoed func value, and status_code "0" means success.
			// A missing key throws, and the catch below skips the rest.
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			
			/* 解析车辆最新位置 */
			if("query_dev_gpsdata".equals(fun_str)) {
				if("0".equals(status_code)) {
					Message msg = new Message();
					msg.what = GPS_LOCATION;
					msg.obj = response.getString("data");
					mHandler.sendMessage(msg);
				}
			}
			/* 解析围栏信息 */
			else if("GetDevCircleFence".equals(fun_str)) {
				if("0".equals(status_code)) {
					Message msg = new Message();
					msg.what = GET_FENCE;
					msg.obj = response.getString("data");
					mHandler.sendMessage(msg);
				}
			}
			/* 解析设置围栏返回信息 */
			else if("SendDevCircleFence".equals(fun_str)) {
				if("0".equals(status_code)) {
					// 1，发送电子围栏
					if(isSetOrDelete == 1) {
						ToastUtil.showToast(mContext, getResources().getString(R.string.method_fence)+getString(R.string.response_send_success));
					}
					// 2，关闭电子围栏
					else if(isSetOrDelete == 2) {
						ToastUtil.showToast(mContext, getResources().getString(R.string.method_fence_close)+getResources().getString(R.string.response_send_success));
						cleanCircle();
					}
					// 保存电子围栏设置到本地
					saveCircle();
				}
				// Reset after any SendDevCircleFence reply, whatever its status; the cached values
				// are saved locally only when the server has taken them.
				isSetOrDelete = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMapClick(LatLng latlng) {
		
		// A map tap moves the fence centre to the tapped point and keeps the current radius.
		initCircle(latlng, radius);
	}

	@Override
	public boolean onMarkerClick(Marker clickMarker) {
		
		// Tapping the car marker centres the fence on the car. It returns false so the map's
		// default marker handling still runs.
		if(clickMarker.getId().equals(marker.getId())) {
			initCircle(marker.getPosition(), radius);
		}
		return false;
	}
}
