/*
 * Shows vehicles on an AMap map in three tabs: a live position view, a live track that grows a red
 * line on each poll, and one day's history drawn as speed-coloured segments. A Handler loop posts
 * GET_LOCATION, whose Volley request returns through onResponse. onResponse then hands the JSON
 * data back to the Handler for initCarLocation or initHistory. Shared fields such as index,
 * carPosition, the marker and polyline options and addressMap link the tabs, so a tab switch can
 * redraw overlays from stored options instead of fetching again. Reverse-geocoded addresses fill
 * addressMap asynchronously and appear in the car marker's custom info window.
 */
package com.nortaza.tjbnew;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocationActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener, Response.Listener<JSONObject>, Response.ErrorListener, AMap.InfoWindowAdapter, GeocodeSearch.OnGeocodeSearchListener {

	/**
	 * TAG is also the Volley request tag, so onDestroy can cancel every request this screen
	 * queued.
	 */
	private static final String TAG = LocationActivity.class.getSimpleName();
	private Context mContext;
	private Gson gson;
	private RequestQueue mQueue;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * app supplies the car list and the parallel car code and name arrays that carPosition
     * indexes.
     */
    private TjbApp app;
    private ImageView mImgMonitor, mImgTrack, mImgHistory;
    private FrameLayout mLayoutMonitor, mLayoutTrack, mLayoutHistory;
    private TextView mTxtMonitor, mTxtTrack, mTxtHistory;
    private TextView mTxtDate, mTxtGetHistory, mTxtCancel;
    private MapView mMapView;
    private AMap aMap;
    private UiSettings uiSettings;
    private AMapLocationClient mLocationClient = null;
	private AMapLocationClientOption mLocationOption = null;
    private GeocodeSearch geocoderSearch = null;
    private CarLocationItem carLocation;
    /**
     * mCarLocation is the selected car's map position; mLocationLatLng is the phone's latest fix,
     * used by the my-location button.
     */
    private LatLng mCarLocation, mLocationLatLng;
    private List<CarLocationItem> carLocationList;
    /**
     * Holds the converted position for each entry of carLocationList at the same index; it stays
     * null until the first successful location response, and the car picker checks for that.
     */
    private LatLng[] carLatLngs;
    private Marker mCarMarker, mLocationMarker, mStartMarker, mEndMarker;
    private MarkerOptions mCarMarkerOptions, mLocationMarkerOptions, mStartOptions, mEndOptions;
    private PolylineOptions mTrackLineOptions;
    /**
     * One two-point segment per history step is kept here, so the history tab can redraw the route
     * without a new request.
     */
    private List<PolylineOptions> mLineOptionsList;
    private Polyline mTrackPolyline;
    private List<Polyline> mPolylineList;
    /**
     * Keeps the online or offline icon while track mode shows the default marker, so monitor mode
     * can put it back.
     */
    private BitmapDescriptor mCarBitmap;
    private View mDialogView;
    private Dialog mDialog;
    private ImageView mImgMap, mImgCar, mImgMy, mImgJia, mImgJian;
    private SingleSelectionDialog dialogCarSelect;
    private LinearLayout mLayoutHistorySelect;
    private ImageView mImgMapNormal, mImgMapSatellite;
    private int firstLevel = 13;
    private final int MONITOR = 1, TRACK = 2, HISTORY = 3;
    /**
     * index starts at 0, which matches no tab, so the first selectedIndex(MONITOR) call from init
     * passes the same-tab check.
     */
    private int index = 0;
    private int mapType = AMap.MAP_TYPE_NORMAL;
    /**
     * Interval strings are sent to the device by sendinfo, and the matching delays below set how
     * often the Handler polls: 30 s in monitor mode and 5 s in track mode.
     */
    private final String Location_Interval = "30";
	private final String Track_Interval = "5";
	private final int GET_LOCATION = 1;
	private final int INIT_LOCATION = 2;
	private final int INIT_HISTORY = 3;
	private final int location_delay = 30000;
	private final int track_delay = 5000;
	/**
	 * carPosition indexes the app's car code and name arrays as well as carLocationList and
	 * carLatLngs, so the code relies on the server returning cars in the same order as the app's
	 * list.
	 */
	private int carPosition = 0;
	private String carcodes;
	/**
	 * Hold the current tab's settings; while curr_delay is 0 the GET_LOCATION message does not
	 * re-post itself.
	 */
	private String currInterval = "";
	private int curr_delay = 0;
	private LinearLayout mLayoutSpeed;
	private View mWindowView;
	private TextView mTxtWindowTitle, mTxtWindowStatus, mTxtWindowSn, mTxtWindowGps, mTxtWindowReceive, mTxtWindowSpeed, mTxtWindowDirection, mTxtWindowAddress;
	/**
	 * Checked before each reverse-geocode query so that coordinates already resolved are not sent
	 * again; values are filled by onRegeocodeSearched.
	 */
	private Map<LatLng, String> addressMap = new HashMap<LatLng,String>();
	private int addressMaxSize = 500;
	/**
	 * Tuning for filterHistory: traceNum points per cluster window, radius in metres around the
	 * window centre, and courseRange in degrees from 0 or 180 for the angle that
	 * GPSUtil.getDegress returns.
	 */
	private int traceNum = 10;
	private int radius = 50;
	private int courseRange = 10;
	private float lineWidth = 10;
	/**
	 * The first time the car is out of view, the camera jumps and zooms to firstLevel; later times
	 * it only pans.
	 */
	private boolean isFirst = true;

	/**
	 * Order matters here. initView must run before init, because init writes the title and date
	 * views. init's selectedIndex(MONITOR) runs while aMap is still null, which works only because
	 * no marker options exist yet on a fresh screen. Any exception during setup shows a toast and
	 * closes the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		app = (TjbApp) getApplication();
		mQueue = TjbApp.requestQueue;
		this.mContext = this;
		try{
			initView();
			init();
			initMapView(savedInstanceState);
			initMyLocation();
			initGeocode();
			setListener();
        }catch(Exception e){
        	ToastUtil.showToast(mContext, R.string.map_initialize_error);
        	finish();
        }
	}

	/**
	 * Restarts phone location and the wake lock. The polling chain starts only when no
	 * GET_LOCATION is queued, because selectedIndex may already have posted one and a second chain
	 * would double the request rate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		
        mLocationClient.startLocation();
        if (wakeLock != null) {
			wakeLock.acquire();
		}
        if (!mHandler.hasMessages(GET_LOCATION)) {
        	mHandler.sendEmptyMessage(GET_LOCATION);
        }
	}

	/**
	 * Stops phone location, releases the wake lock and drops the queued GET_LOCATION, which ends
	 * the polling chain until onResume starts it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		
		mLocationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
        if (wakeLock != null) {
			wakeLock.release();
		}
        if (mHandler.hasMessages(GET_LOCATION)) {
        	mHandler.removeMessages(GET_LOCATION);
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Removing every Handler message and cancelling the tagged requests keeps later polls and
	 * responses from reaching the destroyed map.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		mLocationClient.onDestroy();//销毁定位客户端，同时销毁本地定位服务。
		mHandler.removeCallbacksAndMessages(null);
		mQueue.cancelAll(TAG);
	}

	/**
	 * Binds the screen's views. The info-window layout is inflated once here and reused by
	 * getInfoWindow for every display of the car marker's window.
	 */
	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mLayoutMonitor = (FrameLayout) findViewById(R.id.layout_monitor);
		mLayoutTrack = (FrameLayout) findViewById(R.id.layout_track);
		mLayoutHistory = (FrameLayout) findViewById(R.id.layout_history);
		mTxtMonitor = (TextView) findViewById(R.id.txt_monitor);
		mTxtTrack = (TextView) findViewById(R.id.txt_track);
		mTxtHistory = (TextView) findViewById(R.id.txt_history);
		mImgMonitor = (ImageView) findViewById(R.id.img_monitor);
		mImgTrack = (ImageView) findViewById(R.id.img_track);
		mImgHistory = (ImageView) findViewById(R.id.img_history);
		mTxtDate = (TextView) findViewById(R.id.txt_date);
		mTxtGetHistory = (TextView) findViewById(R.id.txt_get_history);
		mTxtCancel = (TextView) findViewById(R.id.txt_cancel);
		mImgMap = (ImageView) findViewById(R.id.img_map);
		mImgCar = (ImageView) findViewById(R.id.img_car);
		mImgMy = (ImageView) findViewById(R.id.img_my); //定位当前位置
		mImgJia = (ImageView) findViewById(R.id.img_jia);
		mImgJian = (ImageView) findViewById(R.id.img_jian);
		mLayoutHistorySelect = (LinearLayout) findViewById(R.id.layout_history_select);
		mLayoutSpeed = (LinearLayout) findViewById(R.id.layout_speed);
		
		mWindowView = LayoutInflater.from(mContext).inflate(R.layout.window_dev_info, null);
		mTxtWindowTitle = (TextView) mWindowView.findViewById(R.id.txt_window_title);
		mTxtWindowSn = (TextView) mWindowView.findViewById(R.id.txt_window_sn);
		mTxtWindowStatus = (TextView) mWindowView.findViewById(R.id.txt_window_status);
		mTxtWindowGps = (TextView) mWindowView.findViewById(R.id.txt_window_location);
		mTxtWindowReceive = (TextView) mWindowView.findViewById(R.id.txt_window_receive);
		mTxtWindowSpeed = (TextView) mWindowView.findViewById(R.id.txt_window_speed);
		mTxtWindowDirection = (TextView) mWindowView.findViewById(R.id.txt_window_direction);
		mTxtWindowAddress = (TextView) mWindowView.findViewById(R.id.txt_window_address);
	}
	
	/** 地图 */
	private void initMapView(Bundle savedInstanceState){
		// MapView must receive onCreate with the saved state before getMap, and the activity
		// forwards the later lifecycle calls to it. Registering this class as the
		// InfoWindowAdapter routes marker windows through getInfoWindow.
		mMapView = (MapView)findViewById(R.id.map);
		mMapView.onCreate(savedInstanceState);
		aMap = mMapView.getMap();
		uiSettings = aMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);//禁止显示zoom按钮
		uiSettings.setScaleControlsEnabled(true);//显示比例尺
		aMap.setInfoWindowAdapter(this);
		//设置初始缩放级别
		aMap.moveCamera(CameraUpdateFactory.zoomTo(firstLevel));
	}
	
	/** 定位 */
	private void initMyLocation(){
		//初始化定位
		mLocationClient = new AMapLocationClient(mContext);
		//设置定位回调监听
		mLocationClient.setLocationListener(this);
		//初始化定位参数
		mLocationOption = new AMapLocationClientOption();
		//设置定位模式为Hight_Accuracy高精度模式
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//设置定位间隔，单位毫秒
		mLocationOption.setInterval(1000);
		//设置是否返回地址信息
		mLocationOption.setNeedAddress(true);
		//设置是否强制刷新WIFI
		mLocationOption.setWifiScan(false);
		//设置网络请求超时时间
		mLocationOption.setHttpTimeOut(20000);
		//设置是否开启缓存
		mLocationOption.setLocationCacheEnable(false);
		//给定位客户端对象设置定位参数
		mLocationClient.setLocationOption(mLocationOption);
	}
	
	/** 地址 */
	private void initGeocode(){
		//地址监听
		geocoderSearch = new GeocodeSearch(mContext);
		// Results of the queries issued in initCarLocation come back in onRegeocodeSearched.
		geocoderSearch.setOnGeocodeSearchListener(this);
	}
	
	/**
	 * Sets carPosition to the index of Constants.CAR_ID in the car code array; with several
	 * matches the last one wins, and with none it stays 0. carcodes is built only when the app has
	 * cars; otherwise it stays null and getLocation returns early on every poll.
	 */
	private void init(){
		//获取偏好设置SP对象
		ConfigTools.getSharedPreferences(mContext);
		//创建Gson对象，禁止HTML转义
		gson = new GsonBuilder().disableHtmlEscaping().create();
		//获取手机电量管理者
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //保持屏幕常亮（暗屏）
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock");
        // Without reference counting, the single release in onPause frees the lock however many
        // acquires came before it.
        wakeLock.setReferenceCounted(false);
		//设置页面头部信息
		mTxtTitle.setText(getString(R.string.location));
		// The date text starts as today in yyyy-MM-dd form, which showDateDialog and
		// queryTrailInfo both parse.
		mTxtDate.setText(StringUtil.getCurrTime("yyyy-MM-dd"));
		if(app.getList() != null && app.getList().size() > 0){
			for (int i = 0; i < app.getCarCodeArray().length; i++) {
				if(app.getCarCodeArray()[i].equals(Constants.CAR_ID)){
					carPosition = i;
				}
			}
			carcodes = AppCommonTools.getSelectedCarCodes(app.getList());
		}
		//当前位置监控
		selectedIndex(MONITOR);
	}
	
	private void setListener(){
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
	 * Switches tabs. Calling it with the current tab does nothing, so re-tapping a tab neither
	 * resends the interval nor redraws. Every switch hides the history controls and clears all
	 * overlays, then redraws from the stored options.
	 */
	private void selectedIndex(int index){
		if(this.index != index){
			this.index = index;
			mTxtMonitor.setTextColor(getResources().getColor(R.color.white));
			mTxtTrack.setTextColor(getResources().getColor(R.color.white));
			mTxtHistory.setTextColor(getResources().getColor(R.color.white));
			mImgMonitor.setVisibility(View.INVISIBLE);
			mImgTrack.setVisibility(View.INVISIBLE);
			mImgHistory.setVisibility(View.INVISIBLE);
			if(mLayoutHistorySelect.getVisibility() == View.VISIBLE){
				mLayoutHistorySelect.setVisibility(View.INVISIBLE);
			}
			if(mLayoutSpeed.getVisibility() == View.VISIBLE){
				mLayoutSpeed.setVisibility(View.INVISIBLE);
			}
			switch (index) {
			case MONITOR:
				// Monitor and track modes both resend the device interval and restart polling at
				// once. The queued message is removed first, so only one chain runs at the new
				// delay.
				currInterval = Location_Interval;
				curr_delay = location_delay;
				sendinfo(currInterval);
				mHandler.removeMessages(GET_LOCATION);
				mHandler.sendEmptyMessage(GET_LOCATION);
				mTxtMonitor.setTextColor(getResources().getColor(R.color.style_normal));
				mImgMonitor.setVisibility(View.VISIBLE);
				mImgMy.setVisibility(View.VISIBLE);
				clearMarker();
				if(mCarMarkerOptions != null){
					// Restores the status icon kept in mCarBitmap, because track mode swaps the car icon
					// for the default marker.
					mCarMarkerOptions.icon(mCarBitmap);
					mCarMarker = aMap.addMarker(mCarMarkerOptions);
					mCarMarker.showInfoWindow();
				}
				if(mLocationMarkerOptions != null){
					mLocationMarker = aMap.addMarker(mLocationMarkerOptions);
				}
				break;
			case TRACK:
				currInterval = Track_Interval;
				curr_delay = track_delay;
				sendinfo(currInterval);
				mHandler.removeMessages(GET_LOCATION);
				mHandler.sendEmptyMessage(GET_LOCATION);
				mTxtTrack.setTextColor(getResources().getColor(R.color.style_normal));
				mImgTrack.setVisibility(View.VISIBLE);
				mImgMy.setVisibility(View.INVISIBLE);
				clearMarker();
				if(mCarMarkerOptions != null){
					// Saves the status icon before addTrackLine replaces it with the default
					// marker; the track line starts from the car's last known position.
					mCarBitmap = mCarMarkerOptions.getIcon();
					addTrackLine(mCarMarkerOptions.getPosition());
					mCarMarker = aMap.addMarker(mCarMarkerOptions);
					mCarMarker.showInfoWindow();
				}
				break;
			case HISTORY:
				// History mode leaves curr_delay unchanged, so polling continues at the previous
				// tab's rate while initCarLocation skips drawing the car.
				mTxtHistory.setTextColor(getResources().getColor(R.color.style_normal));
				mImgHistory.setVisibility(View.VISIBLE);
				mLayoutHistorySelect.setVisibility(View.VISIBLE);
				mLayoutSpeed.setVisibility(View.VISIBLE);
				mImgMy.setVisibility(View.INVISIBLE);
				
				clearMarker();
				if (mStartOptions != null) {
					mStartMarker = aMap.addMarker(mStartOptions);//添加起点覆盖物
				}
				if (mEndOptions != null) {
					mEndMarker = aMap.addMarker(mEndOptions);//添加终点覆盖物
				}
				//重置轨迹线条 避免重复添加 切换
				if (mLineOptionsList != null) {
					// Each segment is copied from its stored points and colour into new options,
					// and the new Polyline handles replace the list that clearMarker emptied.
					mPolylineList = new ArrayList<Polyline>();
					for (int i = 0; i < mLineOptionsList.size(); i++) {
						PolylineOptions itemOptions = new PolylineOptions().addAll(mLineOptionsList.get(i).getPoints()).width(lineWidth).color(mLineOptionsList.get(i).getColor());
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
	
	/** 地图选择窗口 */
	private void showMapSelect(){
		// Inflates a new dialog view on every call and rebinds the two option images, with mapType
		// deciding which image shows as selected; onClick applies the choice.
		mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_map_select, null);
		mDialog = DialogUtil.showDialog(this, mDialogView);
		ImageView mImgDelete = (ImageView) mDialogView.findViewById(R.id.img_delete);
		mImgMapNormal = (ImageView) mDialogView.findViewById(R.id.img_map_normal);
		mImgMapSatellite = (ImageView) mDialogView.findViewById(R.id.img_map_satellite);
		mImgDelete.setOnClickListener(this);
		mImgMapNormal.setOnClickListener(this);
		mImgMapSatellite.setOnClickListener(this);
		if(mapType == AMap.MAP_TYPE_NORMAL){
			mImgMapNormal.setImageResource(R.drawable.map_normal_click);
			mImgMapSatellite.setImageResource(R.drawable.map_satellite_normal);
		}else if(mapType == AMap.MAP_TYPE_SATELLITE){
			mImgMapNormal.setImageResource(R.drawable.map_normal_normal);
			mImgMapSatellite.setImageResource(R.drawable.map_satellite_click);
		}
	}
	
	/** 车辆选择弹框 */
	private void showCarSelectDialog() {
		// The picker opens only after a location response has filled carLatLngs, and a new dialog
		// is built only when none is showing. Picking a car resends the current interval for it
		// and rebuilds the car marker options with its status icon and any cached address.
		try{
			if (app.getList() != null && app.getList().size() != 0) {
				if (carLatLngs == null) {
					ToastUtil.showToast(mContext, R.string.car_list_load);
				} else {
					if (dialogCarSelect == null || !dialogCarSelect.isShowing()) {
						dialogCarSelect = new SingleSelectionDialog.Builder(mContext)
								.setTitle(getResources().getString(R.string.select_car))
								.setSingleChoiceItems(app.getCarNameArray(), carPosition, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// For example, picking the third name sets carPosition to
										// 2, and the car's data is then read from carLocationList
										// and carLatLngs at index 2.
										carPosition = which;
										carLocation = carLocationList.get(carPosition);
										mCarLocation = carLatLngs[carPosition];
										/**
										切换车辆后发送追踪指令，并更新车辆图标与位置
										 */
										sendinfo(currInterval);
										mCarMarkerOptions = new MarkerOptions();
										mCarMarkerOptions.title("");
										// Gets null when the address for this point has not
										// arrived yet; onRegeocodeSearched fills it in later.
										mCarMarkerOptions.snippet(addressMap.get(mCarLocation));
										String online = carLocationList.get(carPosition).getGps_online();
										if ("0".equals(online)) { //在线
											mCarMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark_on));
										} else { //离线
											mCarMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark_off));
										}
										// Taken before the track-mode default icon below, so
										// monitor mode can restore the status icon.
										mCarBitmap = mCarMarkerOptions.getIcon();
										mCarMarkerOptions.position(mCarLocation);
										
										// In history mode only the stored state changes; nothing
										// is drawn until the user returns to a live tab.
										if (index == HISTORY) {
											/**历史轨迹页面只关闭弹框*/
											if(dialogCarSelect.isShowing()){
												dialogCarSelect.dismiss();
											}
										}else{
											// Switching cars in track mode discards the old car's
											// line, and the next poll starts a fresh one through
											// addTrackLine.
											if (index == TRACK) {
												if (mTrackPolyline != null) {
													mTrackPolyline.remove();
													mTrackPolyline = null;
												}
												/**如果index为实时轨迹页面，则清除原轨迹，并将图标改为默认*/
												mCarMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker());
											}
											
											if (mCarMarker != null) {
												mCarMarker.remove();
												mCarMarker = null;
											}
											mCarMarker = aMap.addMarker(mCarMarkerOptions); //添加车辆覆盖物
											mCarMarker.showInfoWindow();
											// The camera pans only when the car lies outside the
											// visible bounds, so the user's view stays put while
											// the car is already on screen.
											LatLngBounds bounds = aMap.getProjection().getMapBounds(aMap.getCameraPosition().target, aMap.getCameraPosition().zoom);
											if (!bounds.contains(mCarLocation)) { //如果地图范围不包含车辆，则定位车辆
												aMap.animateCamera(CameraUpdateFactory.changeLatLng(mCarLocation));
											}
											if(dialogCarSelect.isShowing()){
												dialogCarSelect.dismiss();
											}
										}
									}
								}).create();
						dialogCarSelect.show();
					}
				}
			} else {
				ToastUtil.showToast(mContext, R.string.car_list_null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/** 时间选择弹框 */
	private void showDateDialog(){
		// Seeds the picker from the date text in yyyy-MM-dd form. Months in the text run from 1,
		// but the picker's run from 0: a text month of 03 opens the picker at 2, and a picked
		// monthOfYear of 2 is written back as 03. Text that fails to parse is caught, and then no
		// picker appears.
		try{
			String[] dateArr = mTxtDate.getText().toString().trim().split("-");
			DatePickerDialog dateDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// 展示选择的时间到界面上
					String date = new StringBuilder().append(year).append("-")
							.append(String.format("%02d", monthOfYear + 1)).append("-")
							.append(String.format("%02d", dayOfMonth)).toString();
					mTxtDate.setText(date);
				}
			}, Integer.valueOf(dateArr[0]), Integer.valueOf(dateArr[1]) - 1, Integer.valueOf(dateArr[2]));
			dateDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the polling loop and carries response data onto the Handler's thread. Each GET_LOCATION
	 * sends one request and schedules the next after curr_delay. A single chain keeps running as
	 * long as callers remove pending messages before they post.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_LOCATION:
				getLocation(carcodes);
				if(curr_delay != 0){
					mHandler.sendEmptyMessageDelayed(GET_LOCATION, curr_delay);
				}
				break;
			case INIT_LOCATION:
				initCarLocation((String) msg.obj);
				break;
			case INIT_HISTORY:
				initHistory((String) msg.obj);
				break;
			}
		};
	};
	
	//初始化车辆位置
	private void initCarLocation(String json){
		// Parses the car list and converts each point whose isGps() is true through
		// GPSUtil.gps84_To_Gcj02. Each result is written back into its item, so the info window
		// reads map coordinates. Points with no cached address get an async reverse-geocode query
		// with radius 200. Then the selected car's marker is rebuilt: history mode stops after
		// updating the options, and track mode first extends the live line.
		try{
			Type type = new TypeToken<ArrayList<CarLocationItem>>() {}.getType();
			carLocationList = new ArrayList<CarLocationItem>();
			carLocationList = gson.fromJson(json, type);
			if (carLocationList != null && carLocationList.size() > 0) {
				carLatLngs = new LatLng[carLocationList.size()];
				for (int i = 0; i < carLocationList.size(); i++) {
					CarLocationItem item = carLocationList.get(i);
					// Server coordinates are used as they are unless the item reports isGps().
					LatLng latlng = new LatLng(item.getGps_lat(), item.getGps_lng());
					if (item.isGps()) {
						double[] gcjArr = GPSUtil.gps84_To_Gcj02(latlng.latitude, latlng.longitude);
						latlng = new LatLng(gcjArr[0], gcjArr[1]);
					}
					carLatLngs[i] = latlng;
					//重新设置经纬度值，便于在InfoWindow中取值
					carLocationList.get(i).setGps_lat(latlng.latitude);
					carLocationList.get(i).setGps_lng(latlng.longitude);
					if (!addressMap.containsKey(latlng)) {
						LatLonPoint point = new LatLonPoint(latlng.latitude, latlng.longitude);
						RegeocodeQuery query = new RegeocodeQuery(point, 200f, GeocodeSearch.AMAP);
						geocoderSearch.getFromLocationAsyn(query);
					}
				}
				// carPosition indexes the fresh list; an index past its end throws, and the catch
				// leaves the map as it was.
				CarLocationItem carItem = carLocationList.get(carPosition);
				if (carItem != null) {
					carLocation = carItem;
					mCarMarkerOptions = new MarkerOptions();
					String online = carItem.getGps_online();
					if ("0".equals(online)) { //在线
						mCarMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark_on));
					} else { //离线
						mCarMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark_off));
					}
					mCarLocation = carLatLngs[carPosition];
					mCarMarkerOptions.position(mCarLocation);
					// Returning here keeps the car marker off the history map while still
					// refreshing carLocation and the options for a later tab switch.
					if(index == HISTORY){
						return;
					}else if(index == TRACK){
						addTrackLine(mCarLocation);
					}
					// The previous marker is removed before the new one is added, so each poll
					// leaves a single car marker.
					if (mCarMarker != null) {
						mCarMarker.remove();
						mCarMarker = null;
					}
					mCarMarkerOptions.title("");
					// While the address is not cached, the snippet stays unset until
					// onRegeocodeSearched fills it.
					if(addressMap.containsKey(mCarLocation)){
						mCarMarkerOptions.snippet(addressMap.get(mCarLocation));
					}
					mCarMarker = aMap.addMarker(mCarMarkerOptions); //添加车辆覆盖物
					mCarMarker.showInfoWindow();
					LatLngBounds bounds = aMap.getProjection().getMapBounds(aMap.getCameraPosition().target, aMap.getCameraPosition().zoom);
					if (!bounds.contains(mCarLocation)) { //如果地图范围不包含车辆，则定位车辆
						if(isFirst){
							aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCarLocation,firstLevel));
							isFirst = false;
						}else{
							aMap.animateCamera(CameraUpdateFactory.changeLatLng(mCarLocation));
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//初始化历史轨迹
	private void initHistory(String json){
		// Clears every overlay and the stored start, end and segment options first, so a failed
		// parse leaves an empty map rather than a mix of old and new trips. The filtered points
		// become a start marker, an end marker and one two-point segment per step, each coloured
		// by the speed of the step's later point.
		try{
			//进行数据插入操作前先清空地图数据
			clearMarker();
			mStartOptions = null;
			mEndOptions = null;
			mPolylineList = new ArrayList<Polyline>();
			
			//轨迹数据返回的List
			mLineOptionsList = new ArrayList<PolylineOptions>();
			
			//获取车辆历史轨迹
			Type type = new TypeToken<ArrayList<TrailResponseModel>>() {}.getType();
			List<TrailResponseModel> historyList = gson.fromJson(json, type);
			//处理数据
			if (historyList != null && historyList.size() > 0) {
				// filterHistory drops points in place and converts the kept coordinates, so every
				// point below is already in map coordinates. If filtering removes all points,
				// nothing is drawn and no toast appears.
				historyList = filterHistory(historyList, true, true,true);
				List<LatLng> points = new ArrayList<LatLng>();
				for (int i = 0; i < historyList.size(); i++) {
					LatLng latlng = new LatLng(historyList.get(i).getGps_lat(), historyList.get(i).getGps_lng());
					points.add(latlng);
					
					// The last-point check comes first, so a trip of a single point gets only the
					// end marker.
					if (i == historyList.size() - 1) {
						//起点与终点处理成Marker，否则是原始点
						mEndOptions = new MarkerOptions();
						mEndOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.history_end));
						mEndOptions.position(latlng);
						mEndMarker = aMap.addMarker(mEndOptions); //添加终点覆盖物
					}else if (i == 0) {
						mStartOptions = new MarkerOptions();
						mStartOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.history_start));
						mStartOptions.position(latlng);
						mStartMarker = aMap.addMarker(mStartOptions); //添加起点覆盖物
					}
					
					if (i != 0) {
						//根据速度渲染颜色 Polyline
						double speed =0;
						try{
							if(!StringUtil.isEmpty(historyList.get(i).getGps_speed())){
								speed = Double.valueOf(historyList.get(i).getGps_speed());
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						int color;
						// Each band includes its upper bound: 30 is green, 45 violet, 75 blue, 110
						// red, and anything above 120 black. A missing or unparsable speed counts
						// as 0 and draws green.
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
						itemOptions.width(lineWidth); //线宽
						itemOptions.color(color); //颜色
						mLineOptionsList.add(itemOptions); //避免重复设置 切换地图时直接插入
						Polyline itemPolyline = aMap.addPolyline(itemOptions); //绘制轨迹线
						mPolylineList.add(itemPolyline);
					}
				}
				if (points.size()>0) {
				// Pans to the start point without changing the zoom.
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(points.get(0)));
				}
			}else {
				ToastUtil.showToast(mContext, R.string.Did_not_information);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 轨迹抽稀操作 
	 * @param historyList 原始历史轨迹
	 * @param filterSpeed 速度为零
	 * @param filterCourse 相同方向轨迹
	 * @param filterRadius 区域内部轨迹点
	 * @return
	 */
	private List<TrailResponseModel> filterHistory(List<TrailResponseModel> historyList,boolean filterSpeed,boolean filterCourse, boolean filterRadius) {
		// Mutates and returns the same list in four passes. After every removal inside a loop, i--
		// makes the element that slid into slot i the next one examined. Points whose
		// gps_effcetSign is "0" are dropped whatever the flags say.
		for(int i=0; i<historyList.size(); i++) {
			if ("0".equals(historyList.get(i).getGps_effcetSign())) {
				historyList.remove(i);
				i--;
			}
		}
		//速度为零轨迹点处理--移除点
		for (int i = 0; i < historyList.size() && filterSpeed; i++) {
			int currendSpeed = -1;
			try{
				currendSpeed = (int) Double.parseDouble(historyList.get(i).getGps_speed());
			}catch(Exception e){
				// An empty or non-numeric speed is not known to be zero, so the point is kept.
			}
			if (currendSpeed == 0) {
				historyList.remove(i);
				i--;
			}else {
				double[] latlngArr = GPSUtil.gps84_To_Gcj02(historyList.get(i).getGps_lat(),historyList.get(i).getGps_lng());
				historyList.get(i).setGps_lat(latlngArr[0]);
				historyList.get(i).setGps_lng(latlngArr[1]);
			}
		}
		//相同方向轨迹点处理--移除点
		for (int i = 2; i < historyList.size() && filterCourse; i++) {
			LatLng latlng1 = new LatLng(historyList.get(i-2).getGps_lat(), historyList.get(i-2).getGps_lng());
			LatLng latlng2 = new LatLng(historyList.get(i-1).getGps_lat(), historyList.get(i-1).getGps_lng());
			LatLng latlng3 = new LatLng(historyList.get(i).getGps_lat(), historyList.get(i).getGps_lng());
			double course = GPSUtil.getDegress(latlng1, latlng2, latlng3);
			if (course <= courseRange || (180 - course) <= courseRange) {
				historyList.remove(i-1);
				i--;
			}
		}
		//区域内部轨迹点处理--保留点
		for (int i = 0; i < historyList.size() - traceNum && filterRadius; i++) {
			List<LatLng> geoCoordinateList = new ArrayList<LatLng>();
			for (int j = i; j < traceNum + i; j++) {
				LatLng latlng = new LatLng(historyList.get(j).getGps_lat(), historyList.get(j).getGps_lng());
				geoCoordinateList.add(latlng);
			}
			LatLng centerLatLng = GPSUtil.GetCenterPointFromListOfCoordinates(geoCoordinateList);
			boolean isInRange = true;
			for (int j = 0; j < geoCoordinateList.size(); j++) {
				float distance = AMapUtils.calculateLineDistance(centerLatLng, geoCoordinateList.get(j));
				if (distance > radius) {
					isInRange = false;
					break;
				}
			}
			if (isInRange) {
				for (int j = 1; j < traceNum; j++) {
					historyList.remove(i+1);
				}
				i--;
			}
		}
		return historyList;
	}
	
	/**添加实时追踪line*/
	private void addTrackLine(LatLng latlng){
		// The first call creates the red line at the given point. Later calls append to its point
		// list and set the list back, so each track-mode poll adds one vertex. It also switches
		// the car options to the default icon.
		if (mTrackPolyline == null) {
			mTrackLineOptions = new PolylineOptions();
			mTrackLineOptions.width(lineWidth).color(getResources().getColor(R.color.line_red));
			mTrackLineOptions.add(latlng);
			mTrackPolyline = aMap.addPolyline(mTrackLineOptions);
		}else {
			List<LatLng> points = mTrackPolyline.getPoints(); //在已有轨迹点后追加新点
			points.add(latlng);
			mTrackPolyline.setPoints(points);
		}
		if(mCarMarkerOptions != null){
			mCarMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker());
		}
	}
	
	/**清空marker*/
	private void clearMarker(){
		// Removes every overlay this screen draws and nulls the handles; the stored options are
		// kept so that tabs can redraw them.
		if(mLocationMarker != null){
			mLocationMarker.remove();
			mLocationMarker = null;
		}
		if(mCarMarker != null){
			mCarMarker.remove();
			mCarMarker = null;
		}
		if(mEndMarker != null){
			mEndMarker.remove();
			mEndMarker = null;
		}
		if(mStartMarker != null){
			mStartMarker.remove();
			mStartMarker = null;
		}
		if(mTrackPolyline != null){
			mTrackPolyline.remove();
			mTrackPolyline = null;
		}
		if(mPolylineList != null){
			for(int i = 0; i < mPolylineList.size(); i++){
				mPolylineList.get(i).remove();
			}
			mPolylineList = null;
		}
	}
	
	/**查询车辆位置*/
	private void getLocation(String carid){
		// Polls all selected cars in one request; with no car codes it sends nothing.
		if(StringUtil.isEmpty(carid)){
			return;
		}
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func",  "query_dev_gpsdata");
		req.put("dev_id_arr", carid);
		req.put("token",  ConfigTools.getConfigValue("token", "0"));
		req.put("isFirstRequest", "0");
		JSONObject json=new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json); // URL地址
	}
	
	/** 发送设备间隔时间*/
	private void sendinfo(String type) {
		// Tells the selected car's device its reporting interval in seconds, returning early when
		// carPosition falls outside the car code array. interval_times is "0" for the monitor
		// interval and "1000" for any other.
		if(app.getCarCodeArray() == null || app.getCarCodeArray().length == 0 || app.getCarCodeArray().length <= carPosition){
			return;
		}
		String selectId = app.getCarCodeArray()[carPosition];
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "DevTrack");
		req.put("dev_id", selectId);
		req.put("token",  ConfigTools.getConfigValue("token", "0"));
		req.put("interval_seconds", type);
		if(Location_Interval.equals(type)){
			req.put("interval_times", "0");
		}else{
			req.put("interval_times", "1000");
		}
		JSONObject json=new JSONObject(req);
		doJsonObjectRequest(Constants.NEW_SERVER_URI2, json); // URL地址
	}
	
	/**查询历史轨迹*/
	private void queryTrailInfo(){
		// Requests one page of up to 10000 points, from the chosen date to the next day. The
		// loading dialog opened here is closed by onResponse for this func or by onErrorResponse.
		try{
			if(app.getList() == null || app.getList().size() == 0){
				ToastUtil.showToast(mContext, R.string.car_list_null);
				return;
			}
			String selectId = app.getCarCodeArray()[carPosition];//dev_id
			String date = mTxtDate.getText().toString();
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("func",  "query_paging_history_trace");
			req.put("dev_id",selectId);
			req.put("token",  ConfigTools.getConfigValue("token", "0"));
			req.put("startime", date);
			req.put("endtime", StringUtil.getNextDate(date, "yyyy-MM-dd"));
			req.put("pageIndex", "1");  //字段说明：页码 1开始
			req.put("pageSize","10000");//字段说明：每页显示条数
			JSONObject json=new JSONObject(req);
			doJsonObjectRequest(Constants.NEW_SERVER_URI,json); // URL地址
			DialogUtil.showLoadDialog(mContext);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//发送服务
	private void doJsonObjectRequest(String address,JSONObject json){
        //只记录接口名，避免把token写入日志
        LogUtil.logE(TAG,"\u9359\u6226\ufffd\u4f7d\ue1ec\u59f9\ufffd"+json.optString("func"));
        // Sends a POST with a 20 s timeout and no retries; the activity is both the listener and
        // the error listener, and the tag lets onDestroy cancel the request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, address, json, this, this);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20*1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //请求超时值（20秒）
        jsonObjectRequest.setTag(TAG);
        mQueue.add(jsonObjectRequest);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_date:
			showDateDialog();
			break;
		case R.id.layout_monitor:
			selectedIndex(MONITOR);
			break;
		case R.id.layout_track:
			selectedIndex(TRACK);
			break;
		case R.id.layout_history:
			selectedIndex(HISTORY);
			break;
		case R.id.txt_get_history:
			queryTrailInfo();
			break;
		// Cancel removes the drawn history and forgets its options, so the history tab shows
		// nothing until a new query.
		case R.id.txt_cancel:
			clearMarker();
			mStartOptions = null;
			mEndOptions = null;
			mLineOptionsList = null;
			break;
		case R.id.img_map:
			showMapSelect();
			break;
		case R.id.img_car:
			showCarSelectDialog();
			break;
		case R.id.img_my:
			if(mLocationLatLng != null){
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(mLocationLatLng));
			}
			break;
		case R.id.img_jia:
			aMap.animateCamera(CameraUpdateFactory.zoomIn());
			break;
		case R.id.img_jian:
			aMap.animateCamera(CameraUpdateFactory.zoomOut());
			break;
		case R.id.img_delete:
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			break;
		case R.id.img_map_normal:
			if(mImgMapNormal != null){
				mImgMapNormal.setImageResource(R.drawable.map_normal_click);
			}
			if(mImgMapSatellite != null){
				mImgMapSatellite.setImageResource(R.drawable.map_satellite_normal);
			}
			// The type changes only while the dialog is open; mapType is remembered so the dialog
			// highlights the current choice the next time it opens.
			if(mDialog != null && mDialog.isShowing()){
				mapType = AMap.MAP_TYPE_NORMAL;
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				mDialog.dismiss();
			}
			break;
		case R.id.img_map_satellite:
			if(mImgMapNormal != null){
				mImgMapNormal.setImageResource(R.drawable.map_normal_normal);
			}
			if(mImgMapSatellite != null){
				mImgMapSatellite.setImageResource(R.drawable.map_satellite_click);
			}
			if(mDialog != null && mDialog.isShowing()){
				mapType = AMap.MAP_TYPE_SATELLITE;
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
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

	/**
	 * Runs on each phone fix. mLocationLatLng is always updated for the my-location button, but
	 * the phone marker is created or moved only in monitor mode. Its options are kept so monitor
	 * mode can redraw the marker after other tabs have cleared it.
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			//可在其中解析amapLocation获取相应内容。
			mLocationLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
			if(index == MONITOR){
				if (mLocationMarker == null) {
					mLocationMarkerOptions = new MarkerOptions();
					mLocationMarkerOptions.position(mLocationLatLng);
					mLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark_person));
					mLocationMarker = aMap.addMarker(mLocationMarkerOptions);
				}else {
					mLocationMarkerOptions.position(mLocationLatLng);
					mLocationMarker.setPosition(mLocationLatLng);
				}
			}
		}else {
			LogUtil.logE("AmapError","location Error, location is null");
		}
	}
	
	/**
	 * Any failed request, including polls and interval sends, shows the failure toast and closes
	 * the loading dialog.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		ToastUtil.showToast(mContext, R.string.response_send_fail);
		DialogUtil.closeLoadDialog();
	}

	/**
	 * Routes each response by the func value echoed back, and only a status_code of "0" passes
	 * data on as a string in a Handler message. Responses for any other func are only logged.
	 */
	@Override
	public void onResponse(JSONObject response) {
		LogUtil.logE(TAG, response.toString());
		try{
			// Both fields are read with get and then String.valueOf, so numeric and string values
			// compare the same way as text.
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			if("query_dev_gpsdata".equals(fun_str)){
				if("0".equals(status_code)){
					String data = response.getString("data");
					Message msg = new Message();
					msg.what = INIT_LOCATION;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			}else if("query_paging_history_trace".equals(fun_str)){
				DialogUtil.closeLoadDialog();
				if("0".equals(status_code)){
					String data = response.getString("data");
					Message msg = new Message();
					msg.what = INIT_HISTORY;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Fills the shared view for the car marker only, matching markers by id. With no car marker,
	 * the id is compared with an empty string, so nothing matches and null is returned. The
	 * address line shows the marker's snippet, which comes from addressMap.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		if(marker.getId().equals(mCarMarker != null ? mCarMarker.getId():"")){
			mTxtWindowSn.setText(app.getCarNameArray()[carPosition]);
			if("0".equals(carLocation.getGps_online())){
				mTxtWindowStatus.setText(getString(R.string.status) + getString(R.string.online));
			}else{
				mTxtWindowStatus.setText(getString(R.string.status) + getString(R.string.offline));
			}
			mTxtWindowGps.setText(carLocation.getGps_datetime());
			mTxtWindowReceive.setText(carLocation.getGps_recvdatetime());
			mTxtWindowSpeed.setText(getString(R.string.speed) + carLocation.getGps_speed() + getString(R.string.speed_unit));
			// Course bands: [315,360) and [0,45) north, [45,135) east, [135,225) south, [225,315)
			// west, so 100 shows east. A value outside 0–360, or none, leaves the previous text.
			double course = -1;
			try{
				course = Double.parseDouble(carLocation.getGps_course());
			}catch(Exception e){
				// An empty or non-numeric course stays outside the bands.
			}
			if((course >= 0.0 && course < 45.0) || (course >= 315.0 && course < 360.0)){
				mTxtWindowDirection.setText(getString(R.string.direction) + getString(R.string.direction_n));
			}
			if(course >= 45.0 && course < 135.0){
				mTxtWindowDirection.setText(getString(R.string.direction) + getString(R.string.direction_e));
			}
			if(course >= 135.0 && course < 225.0){
				mTxtWindowDirection.setText(getString(R.string.direction) + getString(R.string.direction_s));
			}
			if(course >= 225.0 && course < 315.0){
				mTxtWindowDirection.setText(getString(R.string.direction) + getString(R.string.direction_w));
			}
			mTxtWindowAddress.setText(marker.getSnippet());
			return mWindowView;
		}
		return null;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	/**
	 * Only result code 1000 with a formatted address is used. The address is cached under the
	 * query's own point, which equals the coordinate initCarLocation sent. If the car marker sits
	 * at that point, its snippet is updated and its window shown again so the address appears.
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 1000) {
			if(result != null && result.getRegeocodeAddress() != null  && result.getRegeocodeAddress().getFormatAddress() != null) {
				String addressName = result.getRegeocodeAddress().getFormatAddress();
				LogUtil.logE("\u9366\u677f\u6f43\u6d63\u5d87\u7586\u951b\ufffd", addressName);
				LatLng latlng = new LatLng(result.getRegeocodeQuery().getPoint().getLatitude(), result.getRegeocodeQuery().getPoint().getLongitude());
				addressMap.put(latlng, addressName);
				if(mCarMarker != null && mCarMarker.getPosition().equals(latlng)){
					mCarMarkerOptions.snippet(addressMap.get(mCarLocation));
					mCarMarker.setSnippet(addressName);
					mCarMarker.showInfoWindow();
				}
			}
	    }
	}
}
