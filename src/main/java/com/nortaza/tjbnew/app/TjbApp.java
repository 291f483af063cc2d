/*
 * Application object that sets up process-wide services when the app starts and holds state shared
 * across screens. onCreate builds the Volley request queue, fills the status-description array,
 * makes sure the storage folder exists, records today's date string, initializes Google Maps, and
 * then installs itself as the default handler for uncaught exceptions. The car list passed to
 * setList is the source for the name array, the code array and the joined code string; clearList
 * resets all four together. A static list records activities in the order they were added, so the
 * last entry is taken as the current screen. After an uncaught exception, the handler relaunches
 * the launch activity, finishes the tracked activities and kills the process.
 */
package com.nortaza.tjbnew.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.MapsInitializer;
import com.nortaza.tjbnew.R;
import com.nortaza.tjbnew.bean.CarItem;
import com.nortaza.tjbnew.utils.AppCommonTools;
import com.nortaza.tjbnew.utils.AppUtil;
import com.nortaza.tjbnew.utils.VolleyTool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TjbApp extends Application implements Thread.UncaughtExceptionHandler {

	private final String TAG = TjbApp.class.getSimpleName();
	private static Context mContext;
	public static TjbApp instance;
	public static String curdata; // 当前时间
	public static String downUrl; // 下载地址
	public static String downTitle; // 下载的文件名
	public static String downSaveFileName; // 下载保存路径
	public static boolean isofflinelogin = false;// 是否离线登陆成功
	public final static String savePath = Environment.getExternalStorageDirectory() + "/SuLianWangg";
	public static String[] zt_strings;//存储 设备状态值对应 状态描述
	
	public static RequestQueue requestQueue;//Volley请求队列

	@Override
	public void onCreate() {
		// Only logs whether the device reports Bluetooth LE, on API 18 and above; nothing else
		// depends on it.
		if (Build.VERSION.SDK_INT >= 18) {
			Log.d(TAG,
					"onCreate(), LE support = "
							+ getPackageManager().hasSystemFeature(
									PackageManager.FEATURE_BLUETOOTH_LE));
		}
		super.onCreate();
		// The queue is static so code without a Context can enqueue Volley requests.
		requestQueue = Volley.newRequestQueue(this);
		// The system-created object is stored here, so getInstance returns it rather than building
		// a new one.
		instance = this;
		// Array position is what links a status value to its text, so inserting or reordering
		// entries shifts every later mapping; Light_close appears at both index 7 and index 12.
		zt_strings = new String[] {
				getResources().getString(R.string.Door_open),
				getResources().getString(R.string.Window_open),
				getResources().getString(R.string.Non_fortification_state),
				getResources().getString(R.string.Vehicle_ignition_success),
				getResources().getString(R.string.Open_trunk),
				getResources().getString(R.string.Light_on),
				getResources().getString(R.string.Vehicle_unlock_success),
				getResources().getString(R.string.Light_close),
				getResources().getString(R.string.Window_close),
				getResources().getString(R.string.Fortified_state),
				getResources().getString(R.string.Vehicle_extinction_success),
				getResources().getString(R.string.Close_trunk),
				getResources().getString(R.string.Light_close),
				getResources().getString(R.string.Vehicle_lock_success) };
		createfile();
		// curdata is computed once per process start and keeps that day's value until getcurTime
		// is called again.
		getcurTime();
		MapsInitializer.initialize(this);
		setmContext(this);
		// Installed last because uncaughtException relies on mContext, which the previous line
		// sets.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void createfile() {
		File file = new File(savePath);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * Formats the current time as slash-separated year/month/day in the device's default time zone
	 * and stores it in the static curdata.
	 */
	public static void getcurTime() {
		Date dt = new java.util.Date();
		SimpleDateFormat matter1 = new java.text.SimpleDateFormat("yyyy/MM/dd");
		curdata = matter1.format(dt);
	}

	/**
	 * Returns the same shared alist on every call, cleared and refilled, so a list kept from an
	 * earlier call changes as well; width is at index 0 and height at index 1.
	 */
	public ArrayList<Integer> getWindowDisplay(Activity activity) {

		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）

		int height = metric.heightPixels; // 屏幕高度（像素）

		alist.clear();
		alist.add(width);
		alist.add(height);
		return alist;
	}

	// 定义个弹出窗口的LayoutParams
	public WindowManager.LayoutParams getMywmParams() {
		return wmParams;
	}

	
	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	public String getBindCarnum() {
		return bindCarnum;
	}

	public void setBindCarnum(String bindCarnum) {
		this.bindCarnum = bindCarnum;
	}



	public String getCarCodesStr() {
		return carCodesStr;
	}

	public void setCarCodesStr(String carCodesStr) {
		this.carCodesStr = carCodesStr;
	}

	public String[] getCarNameArray() {
		return carNameArray;
	}

	public void setCarNameArray(String[] carNameArray) {
		this.carNameArray = carNameArray;
	}

	public String[] getCarCodeArray() {
		return carCodeArray;
	}

	public void setCarCodeArray(String[] carCodeArray) {
		this.carCodeArray = carCodeArray;
	}

	public String getControlTarget() {
		return controlTarget;
	}

	public void setControlTarget(String controlTarget) {
		this.controlTarget = controlTarget;
	}

	public List<CarItem> getList() {
		return list;
	}

	/**
	 * The derived arrays and carCodesStr are rebuilt only for a non-empty list; a null or empty
	 * list replaces list but keeps the old arrays. For example, two cars give two-element arrays
	 * with CR and LF stripped from each car number and device id.
	 */
	public void setList(List<CarItem> list) {
		this.list = list;
		if (list != null && list.size() > 0) {
			carNameArray = new String[list.size()];
			carCodeArray = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				carNameArray[i] = list.get(i).getDev_car_number().replaceAll("\r|\n", "");
				carCodeArray[i] = list.get(i).getDev_id().replaceAll("\r|\n", "");
			}
			this.setCarCodesStr(AppCommonTools.getSelectedCarCodes(list));
		}
	}
	
	/**
	 * Clears the list and everything derived from it, so the index getters below throw until
	 * setList is given a non-empty list again.
	 */
	public void clearList() {
		this.list = null;
		this.carNameArray = null;
		this.carCodeArray = null;
		this.carCodesStr = null;
	}

	/**
	 * witch must be between 0 and the length of the last non-empty list minus 1, otherwise the
	 * array access throws.
	 */
	public String getSelectedCarCode(int witch) {
		return carCodeArray[witch];
	}

	public String getSelectedCarName(int witch) {
		return carNameArray[witch];
	}

	private String[] carNameArray;
	private String[] carCodeArray;
	private String bindCarnum;//绑定传感器的车
	private boolean isDownload;
	public String controlTarget; // 控制目标;
	private ArrayList<Integer> alist = new ArrayList<Integer>();
	// 用户登录信息;
	private String accountType;
	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		TjbApp.mContext = mContext;
	}

	// 车辆列表
	private List<CarItem> list;
	private String carCodesStr;// 所有车辆code 拼接成字符串;从车辆列表中取得

	private final List<Activity> activityList = new LinkedList<Activity>();
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

	/**
	 * Static and kept in insertion order: index 0 is the oldest screen and the last index is the
	 * current one.
	 */
	private static final List<Activity> ACTIVITIES = new LinkedList<Activity>();

	/**
	 * Returns the object set in onCreate, or constructs a TjbApp if onCreate has not yet run.
	 */
	public static TjbApp getInstance() {
		if (null == instance) {
			instance = new TjbApp();
		}
		return instance;
	}

	/**
	 * 添加activity
	 */
	public static void addActivity(Activity activity) {
		// The contains check stops the same activity from being recorded twice.
		if (!ACTIVITIES.contains(activity)) {
			ACTIVITIES.add(activity);
		}
	}

	/**
	 * 删除activity
	 */
	public static void removeActivity(Activity activity) {
		if (ACTIVITIES.contains(activity)) {
			ACTIVITIES.remove(activity);
		}
	}

	/**
	 * 返回TOP2Activity
	 * 
	 * @return Activity
	 */
	public static Activity getTop2Activity() {
		// Returns the entry just below the top, or null when fewer than two activities are
		// tracked.
		return (ACTIVITIES.size() >= 2) ? ACTIVITIES.get(ACTIVITIES.size() - 2) : null;
	}

	/**
	 * 结束除栈顶外的所有之前的acitity
	 */
	public static void finishNoTopActivity() {
		// Removes and finishes from the oldest end until one entry is left, so the top activity
		// stays both tracked and running.
		if (AppUtil.isValidate(ACTIVITIES)) {
			while (ACTIVITIES.size() > 1) {
				Activity activity = ACTIVITIES.get(0);
				ACTIVITIES.remove(activity);
				if (null != activity && !activity.isFinishing()) {
					activity.finish();
				}
			}

		}
	}

	/**
	 * 结束所有activity, 关闭app
	 */
	public static void finishAllActivity() {
		// Each pass removes index 0 before finishing it, so the loop makes progress even when the
		// activity is already finishing.
		while (AppUtil.isValidate(ACTIVITIES)) {
			Activity activity = ACTIVITIES.get(0);
			ACTIVITIES.remove(activity);
			if (null != activity && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 返回当前activity
	 * 
	 * @return Activity
	 */
	public static Activity getCurrentActivity() {
		return AppUtil.isValidate(ACTIVITIES) ? ACTIVITIES.get(ACTIVITIES.size() - 1) : null;
	}

	public static int getStackActivitiesNum() {
		return ACTIVITIES.size();
	}

	public void exit() {
		finishAllActivity();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	@Override
	public void onTerminate() {
		// Releases the shared Volley tool before the framework tears the application down.
		VolleyTool.getInstance(this).release();
		super.onTerminate();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Intent i = getBaseContext()
				.getPackageManager()
				.getLaunchIntentForPackage(
						getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(i);
		getInstance().exit();
		android.os.Process.killProcess(android.os.Process.myPid());
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Activity.ACTIVITY_SERVICE);
		am.killBackgroundProcesses("com.nortaza.tjbnew");
	}

}
