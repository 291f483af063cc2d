/*
 * An Android screen shows tracked devices on a Google map in three modes: live monitor, track, and
 * a day's history. A Handler loop posts the query_dev_gpsdata request every curr_delay
 * milliseconds. Volley replies reach onResponse, which hands the data string back through the
 * Handler to initCarLocation (car marker and growing track line) or to initHistory (speed-coloured
 * segments after filterHistory). selectedIndex switches modes, resets the refresh delay, sends the
 * reporting interval with sendinfo, and redraws overlays from saved MarkerOptions and
 * PolylineOptions. The phone's own position and the addresses found by GetAddressTask feed the
 * marker and the info window that getInfoWindow builds.
 */
package com.nortaza.tjbnew;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.bean.CarLocationItem;
import com.nortaza.tjbnew.bean.TrailResponseModel;
import com.nortaza.tjbnew.ui.view.SingleSelectionDialog;
import com.nortaza.tjbnew.utils.AppCommonTools;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.GPSUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, Volley replies and errors, info windows, and
 * location-client callbacks. Every request therefore lands in the same onResponse, which tells
 * replies apart by the "func" field they echo back.
 */
public class LocationGoogleActivity extends BaseActivity implements
		View.OnClickListener, Response.Listener<JSONObject>,
		Response.ErrorListener, GoogleMap.InfoWindowAdapter,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {
	/**
	 * Used as the Volley tag on every request, so onDestroy can cancel all of this screen's
	 * pending requests with one call.
	 */
	private static final String TAG = LocationGoogleActivity.class
			.getSimpleName();
	private TjbApp app;

	/**
	 * Created in init; the wake lock keeps the screen on (dimmed) between onResume and onPause.
	 */
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Initial zoom level, applied once in initMapView.
	 */
	private int firstLevel = 13;

	/**
	 * Mode ids; index starts at 0, which matches none of them, so the first selectedIndex(MONITOR)
	 * call in init passes the "mode changed" check.
	 */
	private final int MONITOR = 1, TRACK = 2, HISTORY = 3;
	private int index = 0;
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;

	/**
	 * Intervals in seconds, sent to the server as interval_seconds by sendinfo; Location_Interval
	 * also selects interval_times "0" there.
	 */
	private final String Location_Interval = "30";
	private final String Track_Interval = "5";

	/**
	 * Handler message codes; the INIT_* messages carry the reply's data string in msg.obj.
	 */
	private final int GET_LOCATION = 1, INIT_LOCATION = 2, INIT_HISTORY = 3;
	/**
	 * Local polling delays in milliseconds matching the intervals above, e.g. 30 * 1000 = 30000 ms
	 * in monitor mode.
	 */
	private final int location_delay = 30 * 1000;
	private final int track_delay = 5 * 1000;

	/**
	 * One index shared by app.getCarCodeArray(), app.getCarNameArray(), carLocationList and
	 * carLatLngs, so those must list devices in the same order.
	 */
	private int carPosition = 0;

	/**
	 * Built in init from app.getList(); while it is null or empty, getLocation sends nothing.
	 */
	private String carcodes;

	/** 自定义消息处理器 */
	private Handler mHandler = new Handler() {
		// Runs on the thread that created the activity, so map objects built from network replies
		// are touched only there.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_LOCATION:
				getLocation(carcodes);
				// Each GET_LOCATION reschedules itself, forming one polling chain; onPause and
				// selectedIndex remove pending copies first so no second chain starts. While
				// curr_delay is 0 the query runs once without repeating.
				if (curr_delay != 0) {
					mHandler.sendEmptyMessageDelayed(GET_LOCATION,
							curr_delay);
				}
				break;
			// 初始化位置信息
			case INIT_LOCATION:
				// The JSON is parsed here rather than in the Volley callback, keeping all map
				// changes in the same message queue as polling.
				initCarLocation((String) msg.obj);
				break;
			// 初始化历史信息
			case INIT_HISTORY:
				initHistory((String) msg.obj);
				break;
			}
		}
	};

	/**
	 * Replaced on each location reply; carLatLngs holds the same devices' positions at the same
	 * indexes, after GPS points are converted to GCJ-02.
	 */
	private List<CarLocationItem> carLocationList;
	/**
	 * Stays null until the first non-empty location reply, and showCarSelectDialog refuses to open
	 * until then.
	 */
	private LatLng[] carLatLngs;
	/** 消息请求队列 */
	private RequestQueue mQueue;
	/** 上下文 */
	private Context mContext;
	/** Json处理 */
	private Gson gson;
	
	/** 当前刷新间隔时间 */
	private String currInterval = "";
	/** 当前刷新延时 */
	private int curr_delay = 0;
	/** 地图 */
	private GoogleMap aMap;
	/** 地图设置 */
	private UiSettings uiSettings;
	/** MapView */
	private MapView mMapView;
	/** 安卓定位客户端 */
	private LocationClient mLocationClient;
	/** 位置请求信息 */
	private LocationRequest mLocationRequest;
	/** 设备marker的设置 */
	private MarkerOptions mCarMarkerOptions;
	/** 设备Marker */
	private Marker mCarMarker;
	/** 我的Marker */
	private Marker mLocationMarker;
	/** 我的MarkerOptions */
	private MarkerOptions mLocationMarkerOptions;
	/** 当前定位的设备信息 */
	private CarLocationItem carLocation;
	/** 地址集合 */
	private Map<LatLng, String> addressMap = new HashMap<LatLng, String>();
	/** 设备图标 */
	private BitmapDescriptor mCarBitmap;

	/** 开始标识 */
	private MarkerOptions mStartOptions;
	/** 结束标识 */
	private MarkerOptions mEndOptions;
	/**
	 * Live history overlays; clearMarker removes and nulls them, while mStartOptions, mEndOptions
	 * and mLineOptionsList survive so HISTORY mode can redraw them.
	 */
	private Marker mStartMarker;
	private Marker mEndMarker;
	/**
	 * Live history segments to remove; mLineOptionsList keeps their points and colours for
	 * redrawing.
	 */
	private List<Polyline> mPolylineList;
	/** 轨迹画线 */
	private List<PolylineOptions> mLineOptionsList;
	/** 动态轨迹画线 */
	private PolylineOptions mTrackLineOptions;
	/**
	 * The live red track line; addTrackLine creates it on first use and appends one point per
	 * location reply.
	 */
	private Polyline mTrackPolyline;
	/** 设备的当前位置 */
	private LatLng mCarLocation;
	/** 我的位置 */
	private LatLng mLocationLatLng;

	/** 监控布局 */
	private FrameLayout mLayoutMonitor;
	/** 轨迹布局 */
	private FrameLayout mLayoutTrack;
	/** 历史布局 */
	private FrameLayout mLayoutHistory;
	/** 监控文本 */
	private TextView mTxtMonitor;
	/** 轨迹文本 */
	private TextView mTxtTrack;
	/** 历史文本 */
	private TextView mTxtHistory;
	/** 监控图片 */
	private ImageView mImgMonitor;
	/** 轨迹图片 */
	private ImageView mImgTrack;
	/** 历史图片 */
	private ImageView mImgHistory;
	/** 日期选择 */
	private TextView mTxtDate;
	/** 获取历史数据 */
	private TextView mTxtGetHistory;
	/** 清除标记 */
	private TextView mTxtCancel;
	/** 地图切换图标 */
	private ImageView mImgMap;
	/** 车辆切换图标 */
	private ImageView mImgCar;
	/** 移动到我的位置图标 */
	private ImageView mImgMy;
	/** 地图放大图标 */
	private ImageView mImgJia;
	/** 地图缩小图标 */
	private ImageView mImgJian;
	/** 历史查询布局 */
	private LinearLayout mLayoutHistorySelect;
	/** 速度布局 */
	private LinearLayout mLayoutSpeed;

	
	// 弹出框选择地图相关
	private Dialog mDialog;
	/**
	 * Recreated on each showMapSelect call; their clicks go to onClick because the listener is
	 * this activity.
	 */
	private View mDialogView;
	private ImageView mImgMapNormal;
	private ImageView mImgMapSatellite;
	// 设备选择弹出框
	private SingleSelectionDialog dialogCarSelect;
	// 设备信息气泡View
	private View mWindowView;
	/**
	 * The info window view is inflated once in initView and refilled by getInfoWindow each time
	 * the car marker's window is shown.
	 */
	private TextView mTxtWindowTitle;
	// 设备编号
	private TextView mTxtWindowSn;
	// 设备状态
	private TextView mTxtWindowStatus;
	// 设备GPS
	private TextView mTxtWindowGps;
	// 设备接收
	private TextView mTxtWindowReceive;
	// 速度
	private TextView mTxtWindowSpeed;
	// 方向
	private TextView mTxtWindowDirection;
	// 地址
	private TextView mTxtWindowAddress;

	
	// 圈参数
	private int traceNum = 10;// 每组点数
	/**
	 * radius is compared with AMapUtils.calculateLineDistance, which measures in metres;
	 * courseRange is in degrees; traceNum is the size of the window the radius filter tests.
	 */
	private int radius = 50;// 点半径范围
	private int courseRange = 10;// 角度范围
	private float lineWidth = 10f;// 画线宽度

	/**
	 * 进入地图
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each step depends on the earlier ones: initView fills the views that init writes to, and
		// initMapView must run before any marker is added.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_google);
		app = (TjbApp) getApplication();
		mQueue = TjbApp.requestQueue;
		mContext = this;
		// 用try去掉初始化各管家导致的闪退
		try {
			// 初始化控件
			initView();
			// 初始化数据
			init();
			// 初始化地图，创建地图，并得到地图信息管家
			initMapView(savedInstanceState);
			// 初始化自己位置Client
			initMyLocation();
			// 设置监听
			setListener();
		} catch (Exception e) {
			// Any exception during setup ends the screen with a toast instead of leaving a
			// half-built map.
			ToastUtil.showToast(mContext, R.string.googlemap_error);
			finish();
		}
	}

	/**
	 * 跳转到其他Activity后，恢复地图状态
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// MapView needs each lifecycle call forwarded or it will not render and will not release
		// resources.
		mMapView.onResume();
		// 连接Google Map
		if (mLocationClient != null) {
			// Connecting leads to onConnected, which asks for one high-accuracy fix.
			mLocationClient.connect();
		}
		// 屏幕常亮
		if(wakeLock!=null){
			// The lock is not reference counted, so acquiring on every resume is undone by the
			// single release in onPause.
			wakeLock.acquire();
		}
		// 发送定时消息，刷新地图
		if (!mHandler.hasMessages(GET_LOCATION)) {
			// The check keeps a second polling chain from starting if one is already queued.
			mHandler.sendEmptyMessage(GET_LOCATION);
		}

	}

	/**
	 * 获取离开时的地图状态
	 * 
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume: location disconnect, wake lock release, and a stop to polling until the
		// screen returns.
		mMapView.onPause();
		// Google Map 断开连接
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		// 屏幕处于休眠
		if (wakeLock != null) {
			wakeLock.release();
		}
		// 移除定时消息，不刷新地图
		if (mHandler.hasMessages(GET_LOCATION)) {
			mHandler.removeMessages(GET_LOCATION);
		}
	}

	/**
	 * 保存地图当前的状态
	 * 
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MapView keeps its own state in the same bundle that onCreate later passes to
		// mMapView.onCreate.
		mMapView.onSaveInstanceState(outState);
		
	}

	/**
	 * 销毁地图，释放资源
	 * 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every message, including INIT_* ones still queued, so no parsing touches the map
		// after it is destroyed.
		mMapView.onDestroy();
		// 移除所有消息，包括消息内的任务，释放资源
		mHandler.removeCallbacksAndMessages(null);
		// 取消请求
		mQueue.cancelAll(TAG);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// 顶部图标，文本
		mImgBack = (ImageView) findViewById(R.id.img_back);
		// Title and back views come from the base activity.
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		// 监控布局，轨迹布局，历史布局
		mLayoutMonitor = (FrameLayout) findViewById(R.id.layout_monitor);
		mLayoutTrack = (FrameLayout) findViewById(R.id.layout_track);
		mLayoutHistory = (FrameLayout) findViewById(R.id.layout_history);
		// 监控文本，轨迹文本，历史文本
		mTxtMonitor = (TextView) findViewById(R.id.txt_monitor);
		mTxtTrack = (TextView) findViewById(R.id.txt_track);
		mTxtHistory = (TextView) findViewById(R.id.txt_history);
		// 监控图片，轨迹图片，历史图片
		mImgMonitor = (ImageView) findViewById(R.id.img_monitor);
		mImgTrack = (ImageView) findViewById(R.id.img_track);
		mImgHistory = (ImageView) findViewById(R.id.img_history);
		// 日期选择
		mTxtDate = (TextView) findViewById(R.id.txt_date);
		// 获取历史，取消
		mTxtGetHistory = (TextView) findViewById(R.id.txt_get_history);
		mTxtCancel = (TextView) findViewById(R.id.txt_cancel);
		// 地图切换，车辆切换，定位到我的位置，放大，缩小
		mImgMap = (ImageView) findViewById(R.id.img_map);
		mImgCar = (ImageView) findViewById(R.id.img_car);
		mImgMy = (ImageView) findViewById(R.id.img_my);
		mImgJia = (ImageView) findViewById(R.id.img_jia);
		mImgJian = (ImageView) findViewById(R.id.img_jian);
		// 历史查询条件，速度
		mLayoutHistorySelect = (LinearLayout) findViewById(R.id.layout_history_select);
		mLayoutSpeed = (LinearLayout) findViewById(R.id.layout_speed);
		// 设备信息
		mWindowView = LayoutInflater.from(mContext).inflate(
				R.layout.window_dev_info, null);
		// These window fields belong to the inflated info-window layout, not to the activity
		// layout, so they are looked up on mWindowView.
		mTxtWindowTitle = (TextView) mWindowView
				.findViewById(R.id.txt_window_title);
		mTxtWindowSn = (TextView) mWindowView.findViewById(R.id.txt_window_sn);
		mTxtWindowStatus = (TextView) mWindowView
				.findViewById(R.id.txt_window_status);
		mTxtWindowGps = (TextView) mWindowView
				.findViewById(R.id.txt_window_location);
		mTxtWindowReceive = (TextView) mWindowView
				.findViewById(R.id.txt_window_receive);
		mTxtWindowSpeed = (TextView) mWindowView
				.findViewById(R.id.txt_window_speed);
		mTxtWindowDirection = (TextView) mWindowView
				.findViewById(R.id.txt_window_direction);
		mTxtWindowAddress = (TextView) mWindowView
				.findViewById(R.id.txt_window_address);
	}

	/**
	 * 初始化地图View
	 * 
	 * @param savedInstanceState
	 */
	private void initMapView(Bundle savedInstanceState) {
		// MapView.onCreate must be called before getMap and the other lifecycle forwards.
		mMapView = (MapView) findViewById(R.id.map);
		// 此方法必须调用
		mMapView.onCreate(savedInstanceState);
		// 初始化地图信息管家
		aMap = mMapView.getMap();
		// A null map means Google Maps is unavailable; the screen is asked to close.
		if (aMap == null) {
			ToastUtil.showToast(mContext, R.string.googlemap_error);
			finish();
		}
		// 得到地图设置信息管家
		uiSettings = aMap.getUiSettings();
		// Zoom is handled by the custom img_jia and img_jian buttons in onClick instead.
		uiSettings.setZoomControlsEnabled(false);// 去掉放大缩小按钮
		// 自定义气泡信息
		aMap.setInfoWindowAdapter(this);
		//设置参数
		aMap.moveCamera(CameraUpdateFactory.zoomTo(firstLevel));
	}

	/**
	 * 初始化谷歌自己位置信息
	 */
	private void initMyLocation() {
		// 地图中自己位置，还有连接信息，各状态回调监听
		mLocationClient = new LocationClient(mContext, this, this);
		// Create the LocationRequest object
		mLocationRequest = new LocationRequest();
		// Use high accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Only need one update
		mLocationRequest.setNumUpdates(1);
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		// 通过Sp拿到用户信息，Json解析，常亮
		ConfigTools.getSharedPreferences(mContext);
		// The Gson instance is used to parse the location and history arrays in replies.
		gson = new GsonBuilder().disableHtmlEscaping().create();
		// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the map is visible.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Lock");
		wakeLock.setReferenceCounted(false);

		// 加载用户信息，初始化设备名称数组，车辆名
		mTxtTitle.setText(getString(R.string.location));
		// The date is stored as yyyy-MM-dd, the format that showDateDialog splits and that
		// queryTrailInfo sends.
		mTxtDate.setText(StringUtil.getCurrTime("yyyy-MM-dd"));
		// Finds the selected device's index; if Constants.CAR_ID matches more than one entry the
		// last one wins, and if it matches none carPosition stays 0.
		if (app.getList() != null && app.getList().size() > 0) {
			for (int i = 0; i < app.getCarCodeArray().length; i++) {
				if (app.getCarCodeArray()[i].equals(Constants.CAR_ID)) {
					carPosition = i;
				}
			}
			carcodes = AppCommonTools.getSelectedCarCodes(app.getList());
		}
		// Runs before initMapView, so aMap is still null here; the MONITOR branch only touches the
		// map when marker options already exist, which they do not yet. The GET_LOCATION it queues
		// is handled after onCreate returns.
		selectedIndex(MONITOR);
	}

	/**
	 * 设置监听方法
	 */
	private void setListener() {
		// Dialog buttons (img_delete, img_map_normal, img_map_satellite) are wired separately in
		// showMapSelect.
		mImgBack.setOnClickListener(this);
		mLayoutMonitor.setOnClickListener(this);
		mLayoutTrack.setOnClickListener(this);
		mLayoutHistory.setOnClickListener(this);
		mTxtDate.setOnClickListener(this);
		mTxtGetHistory.setOnClickListener(this);
		mTxtCancel.setOnClickListener(this);
		mImgMap.setOnClickListener(this);
		mImgCar.setOnClickListener(this);
		mImgMy.setOnClickListener(this);
		mImgJia.setOnClickListener(this);
		mImgJian.setOnClickListener(this);
	}

	/**
	 * 切换标识
	 * 
	 * @param index
	 */
	private void selectedIndex(int index) {
		// Tapping the tab of the mode already shown does nothing.
		if (this.index != index) {
			this.index = index;
			mTxtMonitor.setTextColor(getResources().getColor(R.color.white));
			mTxtTrack.setTextColor(getResources().getColor(R.color.white));
			mTxtHistory.setTextColor(getResources().getColor(R.color.white));
			mImgMonitor.setVisibility(View.INVISIBLE);
			mImgTrack.setVisibility(View.INVISIBLE);
			mImgHistory.setVisibility(View.INVISIBLE);
			// 如果显示了就隐藏
			if (mLayoutHistorySelect.getVisibility() == View.VISIBLE) {
				mLayoutHistorySelect.setVisibility(View.INVISIBLE);
			}
			// 如果显示速度也关闭
			if (mLayoutSpeed.getVisibility() == View.VISIBLE) {
				mLayoutSpeed.setVisibility(View.INVISIBLE);
			}
			// Each case removes every overlay with clearMarker and then redraws only what belongs
			// to the new mode from the saved options.
			switch (index) {
			case MONITOR:
				// Monitor and track tell the server the new interval and restart polling at once
				// at the matching delay.
				currInterval = Location_Interval;
				curr_delay = location_delay;
				sendinfo(currInterval);
				mHandler.removeMessages(GET_LOCATION);
				mHandler.sendEmptyMessage(GET_LOCATION);
				mTxtMonitor
						.setTextColor(getResources().getColor(R.color.style_normal));
				mImgMonitor.setVisibility(View.VISIBLE);
				mImgMy.setVisibility(View.VISIBLE);
				clearMarker();
				if (mCarMarkerOptions != null) {
					// Restores the online/offline icon, because track mode had replaced it with
					// the default marker.
					mCarMarkerOptions.icon(mCarBitmap);
					mCarMarker = aMap.addMarker(mCarMarkerOptions);
					mCarMarker.showInfoWindow();
				}
				if (mLocationMarkerOptions != null) {
					mLocationMarker = aMap.addMarker(mLocationMarkerOptions);
				}
				break;
			case TRACK:
				currInterval = Track_Interval;
				curr_delay = track_delay;
				sendinfo(currInterval);
				mHandler.removeMessages(GET_LOCATION);
				mHandler.sendEmptyMessage(GET_LOCATION);
				mTxtTrack
						.setTextColor(getResources().getColor(R.color.style_normal));
				mImgTrack.setVisibility(View.VISIBLE);
				mImgMy.setVisibility(View.INVISIBLE);
				clearMarker();
				if (mCarMarkerOptions != null) {
					// Saves the current icon before addTrackLine swaps it for the default marker.
					// clearMarker has just removed the track line, so the new line starts at the
					// car's position.
					mCarBitmap = mCarMarkerOptions.getIcon();
					addTrackLine(mCarMarkerOptions.getPosition());
					mCarMarker = aMap.addMarker(mCarMarkerOptions);
					mCarMarker.showInfoWindow();
				}
				break;
			// History leaves curr_delay and the polling chain alone, so location polls continue at
			// the previous mode's rate.
			case HISTORY:
				mTxtHistory
						.setTextColor(getResources().getColor(R.color.style_normal));
				mImgHistory.setVisibility(View.VISIBLE);
				mLayoutHistorySelect.setVisibility(View.VISIBLE);
				mLayoutSpeed.setVisibility(View.VISIBLE);
				mImgMy.setVisibility(View.INVISIBLE);
				clearMarker();
				if (mStartOptions != null) {
					mStartMarker = aMap.addMarker(mStartOptions);
				}
				if (mEndOptions != null) {
					mEndMarker = aMap.addMarker(mEndOptions);
				}
				if (mLineOptionsList != null) {
					mPolylineList = new ArrayList<Polyline>();
					for (int i = 0; i < mLineOptionsList.size(); i++) {
						// New PolylineOptions are built from the saved points and colours, because
						// clearMarker removed the earlier polylines from the map.
						PolylineOptions itemOptions = new PolylineOptions()
								.addAll(mLineOptionsList.get(i).getPoints())
								.width(lineWidth)
								.color(mLineOptionsList.get(i).getColor());
						Polyline itemPolyline = aMap.addPolyline(itemOptions);
						mPolylineList.add(itemPolyline);
					}
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 地图信息选择对话框
	 * 
	 */
	private void showMapSelect() {

		// The dialog is rebuilt on each open, and the current mapType picks which thumbnail is
		// shown as selected.
		mDialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_map_select, null);
		mDialog = DialogUtil.showDialog(this, mDialogView);
		ImageView mImgDelete = (ImageView) mDialogView
				.findViewById(R.id.img_delete);
        mImgMapNormal = (ImageView) mDialogView
				.findViewById(R.id.img_map_normal);
        mImgMapSatellite = (ImageView) mDialogView
				.findViewById(R.id.img_map_satellite);
		mImgDelete.setOnClickListener(this);
		mImgMapNormal.setOnClickListener(this);
		mImgMapSatellite.setOnClickListener(this);

		if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
			mImgMapNormal.setImageResource(R.drawable.map_normal_click);
			mImgMapSatellite.setImageResource(R.drawable.map_satellite_normal);
		} else if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
			mImgMapNormal.setImageResource(R.drawable.map_normal_normal);
			mImgMapSatellite.setImageResource(R.drawable.map_satellite_click);
		}
	}

	/**
	 * 选择车辆对话框
	 */
	private void showCarSelectDialog() {
		// Exceptions from building or showing the dialog are caught and printed.
		try {
			if (app.getList() == null || app.getList().size() == 0) {
				ToastUtil.showToast(mContext, R.string.car_list_null);
				return;
			}
			// Device positions come from the first location reply; until then there is nothing to
			// move to.
			if (carLatLngs == null) {
				ToastUtil.showToast(mContext, R.string.car_list_load);
				return;
			}
			// Prevents stacking a second selection dialog on top of one already showing.
			if (dialogCarSelect != null && dialogCarSelect.isShowing()) {
				return;
			}
			dialogCarSelect = new SingleSelectionDialog.Builder(mContext)
					.setTitle(
							getResources().getString(R.string.select_car))
					.setSingleChoiceItems(app.getCarNameArray(), carPosition,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Choosing a device rebuilds its marker options and sends
									// sendinfo for the newly selected device with the current
									// mode's interval.
									carPosition = which;
									carLocation = carLocationList
											.get(carPosition);
									mCarLocation = carLatLngs[carPosition];
									sendinfo(currInterval);
									mCarMarkerOptions = new MarkerOptions();
									// window
									mCarMarkerOptions.title("");
									mCarMarkerOptions.snippet(addressMap
											.get(mCarLocation));
									// window
									String online = carLocationList.get(
											carPosition).getGps_online();
									// gps_online "0" selects the "on" icon, matching
									// getInfoWindow, which shows "0" as online.
									if ("0".equals(online)) {
										mCarMarkerOptions.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.location_mark_on));
									} else {
										mCarMarkerOptions.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.location_mark_off));
									}
									mCarBitmap = mCarMarkerOptions.getIcon();
									mCarMarkerOptions.position(mCarLocation);
									// In history mode only the options are stored; the marker is
									// drawn when monitor or track is chosen again.
									if (index == HISTORY) {
										if (dialogCarSelect.isShowing()) {
											dialogCarSelect.dismiss();
										}
										return;
									}
									// The previous device's track line is dropped; the next
									// location reply starts a new line through addTrackLine.
									if (index == TRACK) {
										if (mTrackPolyline != null) {
											mTrackPolyline.remove();
											mTrackPolyline = null;
										}
										mCarMarkerOptions
												.icon(BitmapDescriptorFactory
														.defaultMarker());
									}
									if (mCarMarker != null) {
										mCarMarker.remove();
										mCarMarker = null;
									}
									mCarMarker = aMap
											.addMarker(mCarMarkerOptions);
									mCarMarker.showInfoWindow();
									// The camera pans only when the device lies outside the
									// visible region, keeping the user's zoom and view otherwise.
									LatLngBounds bounds = aMap.getProjection()
											.getVisibleRegion().latLngBounds;
									if (!bounds.contains(mCarLocation)) {
										aMap.animateCamera(CameraUpdateFactory
												.newLatLng(mCarLocation));
									}
									if (dialogCarSelect.isShowing()) {
										dialogCarSelect.dismiss();
									}
								}
							}).create();
			dialogCarSelect.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 选择日期Dialog
	 */
	private void showDateDialog() {
		try {
			// DatePickerDialog months start at 0, so the stored month is reduced by 1 here and
			// raised by 1 in onDateSet. Month index 2 becomes "03", and %02d pads the day the same
			// way. Text that does not split into three numbers throws, and the exception is caught
			// and printed.
			String[] dateArr = mTxtDate.getText().toString().trim().split("-");
			DatePickerDialog dateDialog = new DatePickerDialog(mContext,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							String date = new StringBuilder()
									.append(year)
									.append("-")
									.append(String.format("%02d",
											(monthOfYear + 1)))
									.append("-")
									.append(String.format("%02d", dayOfMonth))
									.toString();
							mTxtDate.setText(date);
						}
					}, Integer.valueOf(dateArr[0]),
					Integer.valueOf(dateArr[1]) - 1,
					Integer.valueOf(dateArr[2]));
			dateDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化车辆位置信息
	 * 
	 * @param Json
	 */
	private void initCarLocation(String Json) {
		// Any parsing or indexing failure is caught and printed, leaving the previous marker in
		// place.
		try {
			Type type = new TypeToken<ArrayList<CarLocationItem>>() {
			}.getType();
			carLocationList = new ArrayList<CarLocationItem>();
			carLocationList = gson.fromJson(Json, type);
			// An empty or null array leaves carLatLngs and the markers from the last good reply
			// unchanged.
			if (carLocationList == null || carLocationList.size() <= 0) {
				return;
			}
			carLatLngs = new LatLng[carLocationList.size()];
			for (int i = 0; i < carLocationList.size(); i++) {
				CarLocationItem item = carLocationList.get(i);
				LatLng latlng = new LatLng(item.getGps_lat(), item.getGps_lng());
				// 如果是GPS坐标
				if (item.isGps()) {
					// 转换成GCJ-02坐标
					double[] gcjArr = GPSUtil.gps84_To_Gcj02(latlng.latitude,
							latlng.longitude);
					// GPS (WGS-84) points are converted to GCJ-02 so they line up with the other
					// points drawn on this map, which are converted the same way.
					latlng = new LatLng(gcjArr[0], gcjArr[1]);
				}
				carLatLngs[i] = latlng;
				// The converted coordinates are written back so every later reader of
				// carLocationList sees the converted values.
				carLocationList.get(i).setGps_lat(latlng.latitude);
				carLocationList.get(i).setGps_lng(latlng.longitude);

				// Addresses are cached by exact LatLng; a device that moved even slightly triggers
				// a new reverse-geocode task.
				if (!addressMap.containsKey(latlng)) {
					new GetAddressTask(LocationGoogleActivity.this)
							.execute(latlng);
				}
			}
			// carPosition must be below the reply's size; a shorter reply throws, and the
			// exception is caught below.
			CarLocationItem carItem = carLocationList.get(carPosition);
			if (carItem == null) {
				return;
			}
			carLocation = carItem;
			// 当前位置
			mCarMarkerOptions = new MarkerOptions();
			String online = carItem.getGps_online();
			if ("0".equals(online)) {
				mCarMarkerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_mark_on));
			} else {
				mCarMarkerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_mark_off));
			}
			mCarLocation = carLatLngs[carPosition];
			mCarMarkerOptions.position(mCarLocation);
			// In history mode the options are kept but the live car marker is not drawn.
			if (index == HISTORY) {
				return;
			}
			// In track mode each poll appends the device's newest position to the red line.
			if (index == TRACK) {
				addTrackLine(mCarLocation);
			}
			if (mCarMarker != null) {
				mCarMarker.remove();
				mCarMarker = null;
			}
			mCarMarkerOptions.title("");
			// A cached address fills the snippet now; otherwise GetAddressTask updates the marker
			// when its lookup finishes.
			if (addressMap.containsKey(mCarLocation)) {
				mCarMarkerOptions.snippet(addressMap.get(mCarLocation));
			}
			mCarMarker = aMap.addMarker(mCarMarkerOptions);
			// 首次打开就应该是标注
			mCarMarker.showInfoWindow();
			
			// As in the device dialog, the camera moves only when the car is off screen.
			LatLngBounds bounds = aMap.getProjection().getVisibleRegion().latLngBounds;
			if (!bounds.contains(mCarLocation)) {
			aMap.animateCamera(CameraUpdateFactory.newLatLng(mCarLocation));
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化历史信息
	 * 
	 * @param Json
	 */
	private void initHistory(String Json) {
		try {
			// Loading a history removes every overlay, including the live car marker and track
			// line, and resets the saved history options.
			clearMarker();
			mStartOptions = null;
			mEndOptions = null;
			mPolylineList = new ArrayList<Polyline>();
			mLineOptionsList = new ArrayList<PolylineOptions>();
			Type type = new TypeToken<ArrayList<TrailResponseModel>>() {
			}.getType();
			List<TrailResponseModel> historyList = gson
					.fromJson(Json, type);
			if (historyList != null && historyList.size() > 0) {
				//圈参数
				historyList = filterHistory(historyList, true, true, true);
				List<LatLng> points = new ArrayList<LatLng>();
				for (int i = 0; i < historyList.size(); i++) {
					LatLng latlng = new LatLng(historyList.get(i).getGps_lat(),
							historyList.get(i).getGps_lng());
					points.add(latlng);
					// The last point gets the end marker and the first the start marker. With a
					// single point, i == 0 is also the last index, so only the end marker is
					// drawn.
					if (i == historyList.size() - 1) {
						mEndOptions = new MarkerOptions();
						mEndOptions.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.history_end));
						mEndOptions.position(latlng);
						mEndMarker = aMap.addMarker(mEndOptions);
					} else if (i == 0) {
						mStartOptions = new MarkerOptions();
						mStartOptions.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.history_start));
						mStartOptions.position(latlng);
						mStartMarker = aMap.addMarker(mStartOptions);
					}
					// Segment i joins point i-1 to point i and takes its colour from point i's
					// speed.
					if (i == 0)
						continue;
					// An empty or unparsable speed stays 0 and draws green. A speed of 45 falls in
					// the second band (violet); a speed of 130 is black.
					double speed = 0;
					try {
						if (!StringUtil.isEmpty(historyList.get(i)
								.getGps_speed())) {
							speed = Double.valueOf(historyList.get(i)
									.getGps_speed());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					int color;
					if (speed <= 30) {
						color = getResources().getColor(R.color.line_green);
					} else if (speed <= 60) {
						color = getResources().getColor(R.color.line_violet);
					} else if (speed <= 90) {
						color = getResources().getColor(R.color.line_blue);
					} else if (speed <= 120) {
						color = getResources().getColor(R.color.line_red);
					} else {
						color = getResources().getColor(R.color.line_black);
					}
					PolylineOptions itemOptions = new PolylineOptions();
					itemOptions.add(points.get(i - 1));
					itemOptions.add(points.get(i));
					itemOptions.width(lineWidth);
					itemOptions.color(color);
					mLineOptionsList.add(itemOptions);
					Polyline itemPolyline = aMap.addPolyline(itemOptions);
					mPolylineList.add(itemPolyline);
				}
				// The camera moves to the first point of the filtered track.
				if (points.size() > 0) {
					aMap.animateCamera(CameraUpdateFactory
							.newLatLng(points.get(0)));
				}
			} else {
				ToastUtil.showToast(mContext, R.string.Did_not_information);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 历史轨迹点过滤
	 * 
	 */
	private List<TrailResponseModel> filterHistory(
			List<TrailResponseModel> list, boolean ifRun, boolean ifDistance,
			boolean ifRadius) {
		// 过滤，1.如果没上星则去掉，2.速度为0去掉，3.坐标转化,需要先转换才能得到坐标
		for (int i = 0; i < list.size(); i++) {
			// i is decremented after each removal so the element that shifted into index i is
			// tested too.
			if ("0".equals(list.get(i).getGps_effcetSign())) {
				list.remove(i);
				i--;
			}
		}
		// Points with speed 0 are removed, and every remaining point is converted to GCJ-02 in
		// place. This must run before the direction and radius filters, which read the converted
		// coordinates. A speed that is empty or does not parse as a number is not known to be
		// zero, so that point is kept.
		for (int i = 0; i < list.size(); i++) {
			if (!ifRun) {
				break;
			}
			int currendSpeed = -1;
			try {
				// The cast truncates, so a speed of 0.7 becomes 0 and that point is removed.
				currendSpeed = (int) Double.parseDouble(list.get(i)
						.getGps_speed());
			} catch (Exception e) {
				// kept: the speed is not known
			}
			// 速度过滤
			if (currendSpeed == 0) {
				list.remove(i);
				i--;
			} else {
				double[] latlngArr = GPSUtil.gps84_To_Gcj02(list.get(i)
						.getGps_lat(), list.get(i).getGps_lng());
				// 转换成GCJ-02坐标
				list.get(i).setGps_lat(latlngArr[0]);
				list.get(i).setGps_lng(latlngArr[1]);
			}
		}
		// 方向过滤
		for (int i = 2; i < list.size(); i++) {
			if (!ifDistance) {
				break;
			}
			LatLng latlng1 = new LatLng(list.get(i - 2).getGps_lat(), list
					.get(i - 2).getGps_lng());
			LatLng latlng2 = new LatLng(list.get(i - 1).getGps_lat(), list
					.get(i - 1).getGps_lng());
			LatLng latlng3 = new LatLng(list.get(i).getGps_lat(), list.get(i)
					.getGps_lng());
			double course = GPSUtil.getDegress(latlng1, latlng2, latlng3);
			if (course <= courseRange || (180.0 - course) <= courseRange) {
				list.remove(i - 1);
				i--;
			}
		}
		// 半径过滤：一组点都在中心点半径范围内时只保留第一个
		for (int i = 0; i < list.size() - traceNum; i++) {
			if (!ifRadius) {
				break;
			}
			List<LatLng> geoCoordinateList = new ArrayList<LatLng>();
			for (int j = i; j < traceNum + i; j++) {
				LatLng trailCoordinate = new LatLng(list.get(j).getGps_lat(),
						list.get(j).getGps_lng());
				geoCoordinateList.add(trailCoordinate);
			}
			// The centre and points are converted to the AMap LatLng type because
			// AMapUtils.calculateLineDistance takes that type.
			com.amap.api.maps.model.LatLng centerLatLng = GPSUtil
					.GetCenterPointFromListOfCoordinatesGoogle(geoCoordinateList);
			boolean isInRange = true;
			for (int w = 0; w < geoCoordinateList.size(); w++) {
				com.amap.api.maps.model.LatLng trailLatLng = new com.amap.api.maps.model.LatLng(
						geoCoordinateList.get(w).latitude,
						geoCoordinateList.get(w).longitude);
				float distance = AMapUtils.calculateLineDistance(centerLatLng,
						trailLatLng);
				if (distance > radius) {
					isInRange = false;
					break;
				}
			}
			if (isInRange) {
				for (int k = 1; k < traceNum; k++) {
					// 删除该组中第一个之后的点
					list.remove(i + 1);
				}
				i--;
			}
		}
		return list;
	}

	/**
	 * 添加动态轨迹线
	 * 
	 * @param latlng
	 */
	private void addTrackLine(LatLng latlng) {
		// The first call creates a red line holding only this point. Later calls append to the
		// polyline's point list and write it back with setPoints.
		if (mTrackPolyline == null) {
			mTrackLineOptions = new PolylineOptions();
			mTrackLineOptions.width(lineWidth).color(
					getResources().getColor(R.color.line_red));
			mTrackLineOptions.add(latlng);
			mTrackPolyline = aMap.addPolyline(mTrackLineOptions);
		} else {
			List<LatLng> points = mTrackPolyline.getPoints();
			points.add(latlng);
			mTrackPolyline.setPoints(points);
		}
		// In track mode the car marker switches to the default icon; selectedIndex(MONITOR)
		// restores the saved mCarBitmap.
		if (mCarMarkerOptions != null) {
			mCarMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker());
		}
	}

	/**
	 * 清除Marker
	 */
	private void clearMarker() {
		// Only live map objects are removed; the saved options remain so selectedIndex can redraw
		// them. txt_cancel in onClick also nulls the history options.
		if (mLocationMarker != null) {
			mLocationMarker.remove();
			mLocationMarker = null;
		}
		if (mCarMarker != null) {
			mCarMarker.remove();
			mCarMarker = null;
		}
		if (mEndMarker != null) {
			mEndMarker.remove();
			mEndMarker = null;
		}
		if (mStartMarker != null) {
			mStartMarker.remove();
			mStartMarker = null;
		}
		if (mTrackPolyline != null) {
			mTrackPolyline.remove();
			mTrackPolyline = null;
		}
		if (mPolylineList != null) {
			for (int i = 0; i < mPolylineList.size(); i++) {
				mPolylineList.get(i).remove();
			}
			mPolylineList = null;
		}
	}

	/**
	 * 获取定位信息，发送请求
	 * 
	 * @param carcodes
	 */
	private void getLocation(String carcodes) {
		// Asks for the latest fix of every device in carcodes; the reply returns to onResponse as
		// "query_dev_gpsdata".
		if (StringUtil.isEmpty(carcodes))
			return;
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "query_dev_gpsdata");
		req.put("dev_id_arr", carcodes);
		// When no token is stored, "0" is sent.
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		req.put("isFirstRequest", "0");
		JSONObject json = new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
	}

	/**
	 * Sends the selected device the reporting interval for the current mode, and returns without a
	 * request when carPosition is outside the code array.
	 */
	private void sendinfo(String type) {
		if (app.getCarCodeArray() == null
				|| app.getCarCodeArray().length == 0
				|| app.getCarCodeArray().length <= carPosition)
			return;
		String selectId = app.getCarCodeArray()[carPosition];
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "DevTrack");
		req.put("dev_id", selectId);
		req.put("token", ConfigTools.getConfigValue("token", "0"));
		req.put("interval_seconds", type);
		// Monitor's interval sends interval_times "0"; any other value, here track's, sends
		// "1000".
		if (Location_Interval.equals(type)) {
			req.put("interval_times", "0");
		} else {
			req.put("interval_times", "1000");
		}
		JSONObject json = new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI2, json);
	}

	/**
	 * 获取历史轨迹信息，发送请求
	 * 
	 */
	private void queryTrailInfo() {
		try {
			// carPosition must be a valid index of the code array; an out-of-range index throws
			// and is caught below without a request being sent.
			if (app.getList() == null || app.getList().size() == 0) {
				ToastUtil.showToast(mContext, R.string.car_list_null);
				return;
			}
			String selectId = app.getCarCodeArray()[carPosition];
			String date = mTxtDate.getText().toString();
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func", "query_paging_history_trace");
			req.put("dev_id", selectId);
			req.put("token", ConfigTools.getConfigValue("token", "0"));
			// The query covers the chosen day up to the next date, in one page of up to 10000
			// points. The loading dialog is closed in onResponse when the history reply arrives, or
			// in onErrorResponse when the request fails.
			req.put("startime", date);
			req.put("endtime", StringUtil.getNextDate(date, "yyyy-MM-dd"));
			req.put("pageIndex", "1");
			req.put("pageSize", "10000");
			JSONObject json = new JSONObject(req);
			doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
			// The loading dialog opens after the request is queued; it is closed in onResponse or
			// onErrorResponse.
			DialogUtil.showLoadDialog(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 异步请求接口
	 * 
	 * @param url
	 * @param req
	 */
	private void doJsonObjectRequest(String url, JSONObject req) {
		// 只记录接口名，不记录token
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f7d\ue1ec\u59f9\ufffd" + req.optString("func"));
		// POST with this activity as both the reply and the error listener.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				url, req, this, this);
		// 设置请求超时时间为20秒，不重试
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag lets onDestroy cancel all of this screen's pending requests.
		jsonObjectRequest.setTag(TAG);
		// 加入消息队列
		mQueue.add(jsonObjectRequest);
	}

	@Override
	public void onClick(View v) {
		// Dialog buttons share this switch because showMapSelect sets this activity as their
		// listener.
		switch (v.getId()) {
		case R.id.txt_date:// 需要一个Dialog选择时间
			showDateDialog();
			break;
		case R.id.layout_monitor:// 监控
			selectedIndex(MONITOR);
			break;
		case R.id.layout_track:// 轨迹
			selectedIndex(TRACK);
			break;
		case R.id.layout_history:// 历史
			selectedIndex(HISTORY);
			break;
		case R.id.txt_get_history:// 获取历史轨迹
			queryTrailInfo();
			break;
		// Nulling the saved options as well as the live overlays keeps a later switch to HISTORY
		// from redrawing the cleared track.
		case R.id.txt_cancel:
			clearMarker();
			mStartOptions = null;
			mEndOptions = null;
			mLineOptionsList = null;
			break;
		case R.id.img_map:// 地图切换
			showMapSelect();
			break;
		case R.id.img_car:// 车辆切换
			showCarSelectDialog();
			break;
		case R.id.img_my:// 移动到我的位置
			// The button only works after at least one location fix has arrived.
			if (mLocationLatLng != null)
				aMap.animateCamera(CameraUpdateFactory
						.newLatLng(mLocationLatLng));
			break;
		case R.id.img_jia:
			aMap.animateCamera(CameraUpdateFactory.zoomIn());
			break;
		case R.id.img_jian:
			aMap.animateCamera(CameraUpdateFactory.zoomOut());
			break;
		case R.id.img_delete:// 关闭弹出框
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			break;
		// The thumbnails change on every tap, but the map type changes only while the dialog is
		// showing.
		case R.id.img_map_normal:// 弹出框选择普通模式
			if (mImgMapNormal != null) {
				mImgMapNormal.setImageResource(R.drawable.map_normal_click);
			}
			if (mImgMapSatellite != null) {
				mImgMapSatellite
						.setImageResource(R.drawable.map_satellite_normal);
			}
			if (mDialog != null && mDialog.isShowing()) {
				mapType = GoogleMap.MAP_TYPE_NORMAL;
				aMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mDialog.dismiss();
			}
			break;
		case R.id.img_map_satellite:// 弹出框选择卫星模式
			if (mImgMapNormal != null) {
				mImgMapNormal.setImageResource(R.drawable.map_normal_normal);
			}
			if (mImgMapSatellite != null) {
				mImgMapSatellite
						.setImageResource(R.drawable.map_satellite_click);
			}
			if (mDialog != null && mDialog.isShowing()) {
				mapType = GoogleMap.MAP_TYPE_SATELLITE;
				aMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				mDialog.dismiss();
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
		// Runs for every failed request, including background polls, so the loading dialog is
		// closed even when no history query was pending.
		ToastUtil.showToast(mContext, R.string.response_send_fail);
		DialogUtil.closeLoadDialog();
	}

	@Override
	public void onResponse(JSONObject response) {
		LogUtil.logE(TAG, response.toString());
		try {
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));

			if ("query_dev_gpsdata".equals(fun_str)) { // 最后一次位置
				if ("0".equals(status_code)) {
					String data = response.getString("data");
					Message msg = new Message();
					msg.what = INIT_LOCATION;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			} else if ("query_paging_history_trace".equals(fun_str)) {// 历史轨迹
				// The loading dialog is closed before the status check, so a failed history query
				// also closes it.
				DialogUtil.closeLoadDialog();
				if ("0".equals(status_code)) {
					String data = response.getString("data");
					Message msg = new Message();
					msg.what = INIT_HISTORY;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null here, with getInfoWindow also returning null, makes Google Maps use its
		// default window for markers other than the car.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Only the current car marker gets the custom window; "" is the comparison value when
		// there is no car marker.
		if (marker.getId().equals(mCarMarker != null ? mCarMarker.getId() : "")) {
			// The name comes from the app's name array, while the remaining fields come from
			// carLocation, the entry last chosen in initCarLocation or the device dialog.
			mTxtWindowSn.setText(app.getCarNameArray()[carPosition]);
			if ("0".equals(carLocation.getGps_online())) {
				mTxtWindowStatus.setText(getString(R.string.status)
						+ getString(R.string.online));
			} else {
				mTxtWindowStatus.setText(getString(R.string.status)
						+ getString(R.string.offline));
			}
			mTxtWindowGps.setText(carLocation.getGps_datetime());
			mTxtWindowReceive.setText(carLocation.getGps_recvdatetime());
			mTxtWindowSpeed.setText(getString(R.string.speed)
					+ carLocation.getGps_speed()
					+ getString(R.string.speed_unit));
			// Course is mapped to a compass label: [0,45) and [315,360) give north, [45,135) east,
			// [135,225) south, and [225,315) west. For example, 100 shows east. A value outside 0
			// to 360, or an empty or non-numeric one, leaves the previous label in place.
			double course = -1;
			try {
				course = Double.parseDouble(carLocation.getGps_course());
			} catch (Exception e) {
				// stays outside the bands
			}
			if (course >= 0
					&& course < 45
					|| course >= 315
					&& course < 360) {
				mTxtWindowDirection.setText(getString(R.string.direction)
						+ getString(R.string.direction_n));
			}
			if (course >= 45
					&& course < 135) {
				mTxtWindowDirection.setText(getString(R.string.direction)
						+ getString(R.string.direction_e));
			}
			if (course >= 135
					&& course < 225) {
				mTxtWindowDirection.setText(getString(R.string.direction)
						+ getString(R.string.direction_s));
			}
			if (course >= 225
					&& course < 315) {
				mTxtWindowDirection.setText(getString(R.string.direction)
						+ getString(R.string.direction_w));
			}
			// The snippet holds the reverse-geocoded address, when one has arrived.
			mTxtWindowAddress.setText(marker.getSnippet());
			return mWindowView;
		}else{
		    return null;
		}
	}

	/**
	 * 谷歌定位后，切换地图首次定位
	 */
	@Override
	public void onLocationChanged(Location location) {

		// The phone's fix is converted to GCJ-02 like the device points, so both markers line up
		// on the same map.
		if (location != null) {
			// 转换坐标
			double locLat = location.getLatitude();
			double locLng = location.getLongitude();
			double gcjArr[] = GPSUtil.gps84_To_Gcj02(locLat, locLng);
			mLocationLatLng = new LatLng(gcjArr[0], gcjArr[1]);
			// mLocationLatLng is updated in every mode for the img_my button, but the person
			// marker is drawn only in monitor mode.
			if (index == MONITOR) {
				// The options are kept as well as the marker so selectedIndex(MONITOR) can redraw
				// it after clearMarker.
				if (mLocationMarker == null) {
					mLocationMarkerOptions = new MarkerOptions();
					mLocationMarkerOptions.position(mLocationLatLng);
					mLocationMarkerOptions
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.location_mark_person));
					mLocationMarker = aMap.addMarker(mLocationMarkerOptions);
				} else {
					mLocationMarkerOptions.position(mLocationLatLng);
					mLocationMarker.setPosition(mLocationLatLng);
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * 谷歌连接成功后，自动定位
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// 谷歌连接成功后，自动定位
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	/**
	 * Updates are removed on disconnect, matching the request made in onConnected. A dropped
	 * connection has ended them already, and a client that is no longer connected refuses the call.
	 */
	@Override
	public void onDisconnected() {
		// 不可用时，移除自己位置请求
		if (mLocationClient.isConnected()) {
			// This call needs a connected client, so it runs only while the client is still
			// connected.
			mLocationClient.removeLocationUpdates(this);
		}
	}

	/**
	 * 子线程处理地址问题
	 * 
	 */
	private class GetAddressTask extends AsyncTask<LatLng, Void, String> {

		/**
		 * One task is created per coordinate; loc is set in doInBackground and read back in
		 * onPostExecute.
		 */
		LatLng loc;
		/**
		 * This field shadows the activity's mContext and is used only to build the Geocoder.
		 */
		Context mContext;

		public GetAddressTask(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected void onPostExecute(String address) {
			// Display the results of the lookup.
			if (address != null && !"".equals(address)) {
				LogUtil.logE("\u9366\u677f\u6f43\u6d63\u5d87\u7586\u951b\ufffd", address);
				// The address is cached whether or not the car marker still shows this coordinate.
				addressMap.put(loc, address);
				if (mCarMarker != null) {
					// The marker is updated only if it still sits at the looked-up coordinate; a
					// marker that has since moved keeps its own snippet.
					if (mCarMarker.getPosition().equals(loc)) {
						mCarMarkerOptions.snippet(addressMap.get(mCarLocation));
						mCarMarker.setSnippet(address);
						mCarMarker.showInfoWindow();
					}
				}
			}

		}

		@Override
		protected String doInBackground(LatLng... params) {
			// Create a Geocoder object to retrieve address
			// data for the current location.
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

			// Only the first coordinate passed to execute is looked up.
			loc = params[0];
			List<Address> addresses = null;
			try {
				// Asks the Geocoder for at most one address for the point.
				addresses = geocoder.getFromLocation(loc.latitude,
						loc.longitude, 1);
			} catch (IOException e1) {
				// Catch network or other I/O problems.
				Log.e("LocationSampleActivity",
						"IO Exception in getFromLocation()");
				e1.printStackTrace();
				return ("");
			} catch (IllegalArgumentException e2) {
				// Catch invalid latitude or longitude values.
				String errorString = "Illegal arguments "
						+ Double.toString(loc.latitude) + " , "

						+ Double.toString(loc.longitude)
						+ " passed to address service";

				Log.e("LocationSampleActivity", errorString);
				e2.printStackTrace();
				return ("");
			}
			String addressText = "";
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);

				// 将地址逗号分隔
				if (address.getMaxAddressLineIndex() >= 0) {
					addressText += address.getAddressLine(0);
				}
				if (address.getMaxAddressLineIndex() >= 1) {
					if (!"".equals(addressText)) {
						addressText += ",";
					}
					addressText += address.getAddressLine(1);
				}
				if (address.getMaxAddressLineIndex() >= 2) {
					if (!"".equals(addressText)) {
						addressText += ",";
					}
					addressText += address.getAddressLine(2);
				}
			} else {
				// An empty result is turned into a fixed message, which onPostExecute caches like
				// a real address.
				addressText = "No address found";
			}
			return addressText;

		}
	}
}
