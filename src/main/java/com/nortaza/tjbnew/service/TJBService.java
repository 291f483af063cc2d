/*
 * Polls a server for live alarms on the cars whose ids arrive in the start intent, then turns them
 * into broadcasts and a status-bar notification. A self-rescheduling runnable on handler1 sends
 * each query and, every thirty minutes of summed delay, a fresh login that refreshes the stored
 * token. Replies come back through onResponse, which passes alarm data to myHandler; the handler
 * parses the newest alarm, asks for that car's alarm log for the day, and stops repeating the same
 * alarm after three showings. Alarm-log replies fill the static alarmList, and a notification is
 * shown only once that list is set.
 */
package com.nortaza.tjbnew.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nortaza.tjbnew.AlarmResultActivity;
import com.nortaza.tjbnew.R;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.bean.AlarmLastTime;
import com.nortaza.tjbnew.bean.AlarmLogResponse;
import com.nortaza.tjbnew.bean.CarItem;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TJBService extends Service implements Response.Listener<JSONObject>, Response.ErrorListener {
    private static final String TAG = TJBService.class.getSimpleName();
    public static final String EXTRA_DATA = "EXTRA_DATA";  
    
    /**
     * Comma-joined device ids from the "carcodestr" extra; a trailing comma is added when a
     * request is built.
     */
    private String carcodes;//车id
    private String loginusinid;//登录的用户
    public MyBroadcastReceiver mBroadcastReceiver;
    
    /**
     * Newest alarm from the latest poll; its car id and date are kept so the receiver can query
     * the alarm log again later.
     */
    AlarmLastTime alarmLastTime;
    /**
     * firstAlarmid and Alarmid_n track how many polls in a row returned the same alarm id, which
     * is what limits repeats to three.
     */
    private String firstAlarmid="";
    private int Alarmid_n=0;
    private String alarmcarcodes;
    private String alarmtime; 
    public RequestQueue mQueue;
    protected Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Raw "data" text of the last alarm-log reply, broadcast again when the user handles the
     * alarm.
     */
    private String resultStr_send;
    // 通知管理器
  	private NotificationManager mNotificationManager;
  	public PendingIntent contentIntent;
  	/**
  	 * Static, so the parsed alarms and the alarm-car log can be read outside the service instance.
  	 */
  	public static ArrayList<AlarmLastTime> list;// 解析报警信息
  	public static ArrayList<AlarmLogResponse> alarmList;//报警车数据
  	/**
  	 * Milliseconds of polling delay summed since the last login request.
  	 */
  	public double token_timer=0;
  	/**
  	 * Set by the runnable's first run, so a second start command does not post a second polling
  	 * loop.
  	 */
  	public boolean isRunnable=false;
  	/**
  	 * Created on the thread that builds the service, so the polling runnable runs on that thread's
  	 * looper.
  	 */
  	public Handler handler1=new Handler();
    @Override
	public void onCreate() {
		super.onCreate();
		LogUtil.logW(TAG, "TJBService------onCreate()");
		mQueue = TjbApp.requestQueue;
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter dealFilter = new IntentFilter("deal_alarm_car_action");
		// From API 33, a runtime receiver must say whether it is exported; this one only gets the
		// app's own broadcasts.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mBroadcastReceiver, dealFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, dealFilter);
		}
		ConfigTools.getSharedPreferences(this);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.logW(TAG, "TJBService------onStartCommand()");
		// With START_REDELIVER_INTENT, a restarted service gets this same intent again, so the car
		// ids and user come back.
		carcodes = intent.getStringExtra("carcodestr");
		loginusinid = intent.getStringExtra("loginusinid");
		// Polling starts only when there are car ids and no loop is running yet.
		if (!StringUtil.isEmpty(carcodes)&& isRunnable==false) {
			handler1.post(getAlarm_runnable);
		}
		
		return START_REDELIVER_INTENT;
	}
	Runnable getAlarm_runnable=new Runnable() {
		@Override
		public void run() {
			// 将此任务加入到消息队列中 并设置其延时执行时间为30秒 
			handler1.postDelayed(getAlarm_runnable, Constants.QUERY_ALARM_GAP);
			isRunnable=true;
			// A token of "0" (the default) means no login has stored one yet, so no query is sent.
			if(ConfigTools.getConfigValue("token", "0").equalsIgnoreCase("0")){
				return;
			}else{
				HashMap<String, Object> req = new HashMap<String, Object>();
				req.put("func", "QueryDevRealtimeAlarmInfo");
				req.put("dev_id_arr", carcodes+",");
				req.put("token",ConfigTools.getConfigValue("token", "0"));
				if (carcodes.equals("")) {
					;
				} else {
					JSONObject json1 = new JSONObject(req);
					doJsonObjectRequest(Constants.NEW_SERVER_URI, json1);
					LogUtil.logW(TAG, "json1:" + json1.toString());
				}
				// If the gap were 30000 ms, the 60th run would bring the total to 1,800,000 and
				// send the login request, then reset it to 0.
				token_timer +=Constants.QUERY_ALARM_GAP;
				if(token_timer==1000*60*30){
					HashMap<String, Object> req1 = new HashMap<String, Object>();
					req1.put("func", "user_login");
					req1.put("user_name", ConfigTools.getConfigValue("username", ""));
					req1.put("password",ConfigTools.getConfigValue("password", ""));
					req1.put("un_code", ConfigTools.getConfigValue("deviceId",""));
					JSONObject json2 = new JSONObject(req1);
					LogUtil.logW(TAG, "json2:" + json2.optString("func"));
					doJsonObjectRequest(Constants.NEW_SERVER_URI, json2);
					token_timer=0;
				}
			}	
		}
	};
	
@Override
public void onStart(Intent intent, int startId){	
	super.onStart(intent, startId);
	LogUtil.logW(TAG, "TJBService-------onStart()");
	// The intent can be null here, so the extras are read only when it is present.
	if (intent==null) {
		LogUtil.logE(TAG, "intent is  null !!!!");
	}else{
		carcodes = intent.getStringExtra("carcodestr");
		loginusinid = intent.getStringExtra("loginusinid");
		
	}
}
	@Override
	public void onDestroy() {
		LogUtil.logW(TAG, "TJBService------onDestroy");
		super.onDestroy();
		// The receiver is unregistered and the callbacks removed, so the runnable stops
		// rescheduling itself once the service is gone.
		unregisterReceiver(mBroadcastReceiver);
		stopAlarmThread();
	}
	
	public void stopAlarmThread(){
		handler1.removeCallbacks(getAlarm_runnable);
		isRunnable=false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
     * 请求数据方法
     * @param urlString
     * @param json
     */
    private void doJsonObjectRequest(String urlString, JSONObject json) {
    	// The service itself is both listener and error listener, so every reply, whatever its
    	// func, goes to onResponse or onErrorResponse.
    	JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, json, this, this);
     	// One 20-second timeout with zero retries, so a failed poll is simply left to the next
     	// cycle.
     	RetryPolicy retryPolicy = new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    	jsonObjectRequest.setRetryPolicy(retryPolicy);
    	// The tag groups these requests so the shared queue can cancel them by the class name.
    	jsonObjectRequest.setTag(TJBService.class.getSimpleName());
		mQueue.add(jsonObjectRequest);
    }

	@Override
	public void onErrorResponse(VolleyError error) {
		LogUtil.logW(TAG, "VolleyError\u951b\ufffd" + error.toString());
	}

	@Override
	public void onResponse(JSONObject response) {
	LogUtil.logW(TAG, response.toString());
		try {
			Message msg = new Message();
			JSONObject responsejson=response;
			// status_code "0" means success; any other code sends a message with what 0 and a null
			// obj.
			if (String.valueOf(responsejson.get("status_code")).equals("0")) {
				String fun = (String) responsejson.get("func");
				if (fun.equals("QueryDevRealtimeAlarmInfo")) {// 获取报警信号
					msg.what = 1;
					// The raw alarm "data" goes to myHandler as a string, where it is parsed into
					// AlarmLastTime objects.
					msg.obj = responsejson.getString("data");
				} else if (fun.equals("query_dev_alarminfo")) {
					msg.what=1;
					// The "null" literal tells myHandler this was an alarm-log reply, so it only
					// logs and parses nothing.
					msg.obj="null";
					// 获取报警车数据
		        	resultStr_send=responsejson.getString("data");   
        			resultStr_send=resultStr_send.replaceAll("\r\n", "");  
        			Type type = new TypeToken<ArrayList<AlarmLogResponse>>(){}.getType();  
        			ArrayList<AlarmLogResponse> ccList = gson.fromJson(resultStr_send, type);
               	 	// An empty or absent list leaves the last alarmList in place and sends no
               	 	// broadcast.
               	 	if (ccList!=null&&ccList.size()>0) {
               	 		alarmList=ccList;
        				Intent intent = new Intent();  
        				intent.setAction("alarm_car_action");  
        				intent.setPackage(getPackageName());
        				intent.putExtra("ALARM_STRING", resultStr_send);  
        				sendBroadcast(intent);  
               	 	}
				}else if(fun.equals("user_login")){
					// The new token goes both to the static field and to config, where the
					// runnable reads it on the next poll.
					Constants.token_string=String.valueOf(response.get("token"));
					ConfigTools.setConfigValue("token", Constants.token_string);
				}
			} else {
				msg.what = 0;
			}
			// Sending through myHandler moves the parsing and UI work onto the handler's thread,
			// after the network callback has returned.
			myHandler.sendMessage(msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	private Handler myHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			String resultStr = (String) msg.obj;
			StringBuffer sb_information=null;
			if (msg.what == 1) {
				// This matches the "null" literal that onResponse puts in obj for alarm-log
				// replies.
				if (resultStr == "null") {
					LogUtil.logD(TAG, "resultStr is null.");
				} else if ("1".equals(resultStr)) {
					LogUtil.logE(TAG, "Temporarily no alarm message.");
				} else if("0".equals(resultStr)){
					;
				}else {
					Type type = new TypeToken<ArrayList<AlarmLastTime>>() {
					}.getType();
					Gson gson = new Gson();
					list = gson.fromJson(resultStr, type);
					// Only the first entry of the list is shown; the others are kept in the static
					// list.
					alarmLastTime = list.get(0);
					alarmcarcodes=alarmLastTime.getDev_id();
					String time1[]=alarmLastTime.getAlarm_datetime().split(" ");
					// Only the date part before the first space is kept, and sendInfo turns it
					// into a whole-day range.
					alarmtime=time1[0];
					Log.w("\u93b6\u30e8\ue11f\u6dc7\u2103\u4f05+++++++++++++", alarmLastTime.toString());					
					sb_information = new StringBuffer();
					StringBuffer sb_speakString = new StringBuffer();					
					sb_information.append(getResources().getString(R.string.Prompt_text));
					sb_information.append(alarmLastTime.getDev_car_number());
					int geti = -1;
					// 取报警值列表中的最后一个作为报警类型
					try {
						String alarm_values[] = alarmLastTime.getAlarms_values().split(",");
						// For an alarms_values of "3,8", the last value 8 is picked and the
						// overspeed text is added; if it won't parse, geti stays -1, no type text
						// is added, and ALARM_STATE is -1.
						geti = Integer.valueOf(alarm_values[alarm_values.length - 1]);
					} catch (NumberFormatException e) {
						LogUtil.logD(TAG,"===========NumberFormatException");
						e.printStackTrace();
					}
					
					switch (geti) {
					case 0:
						// 断电报警[0]
						sb_information.append(getResources().getString(R.string.Poweroffalarm));
						sb_speakString.append(getResources().getString(R.string.Poweroffalarm));
						break;
					case 1:
						// 停车报警
						sb_information.append(getResources().getString(R.string.Parkingalarm));
						sb_speakString.append(getResources().getString(R.string.Parkingalarm));
						break;

					case 2:
						// 非法闯入[2]
						sb_information.append(getResources().getString(R.string.Illegal_into));
						sb_speakString.append(getResources().getString(R.string.Illegal_into));
						break;
					case 3:
						// 位移报警[3]
						sb_information.append(getResources().getString(R.string.Displacement_alarm));
						sb_speakString.append(getResources().getString(R.string.Displacement_alarm));
						break;
					case 4:
						// 盗警[4]
						sb_information.append(getResources().getString(R.string.Burglar_alarm));
						sb_speakString.append(getResources().getString(R.string.Burglar_alarm));
						break;
					case 5:
						// 禁止进入区域[5]
						sb_information.append(getResources().getString(R.string.Prohibition_entering_the_fence));
						sb_speakString.append(getResources().getString(R.string.Prohibition_entering_the_fence));
						break;
					case 6:
						// 禁止离开区域[6]
						sb_information.append(getResources().getString(R.string.No_exit_fence_alarm));
						sb_speakString.append(getResources().getString(R.string.No_exit_fence_alarm));
						break;
					case 7:
						// 紧急报警（SOS）[7]
						sb_information.append(getResources().getString(R.string.Emergency_alarm));
						sb_speakString.append(getResources().getString(R.string.Emergency_alarm));
						break;
					case 8:
						// 超速报警[8]
						sb_information.append(getResources().getString(R.string.Overspeedalarm));
						sb_speakString.append(getResources().getString(R.string.Overspeedalarm));
						break;
					case 9:
						// 震动报警[9]
						sb_information.append(getResources().getString(R.string.Vibration_alarm));
						sb_speakString.append(getResources().getString(R.string.Vibration_alarm));
						break;
					case 10:
						// 进线报警[10]
						sb_information.append(getResources().getString(R.string.Into_line_alarm));
						sb_speakString.append(getResources().getString(R.string.Into_line_alarm));
						break;
					case 11:
						// 电路报警[11]
						sb_information.append(getResources().getString(R.string.Alarm_circuit));
						sb_speakString.append(getResources().getString(R.string.Alarm_circuit));
						break;
					case 12:
						// 拆除报警[12]
						sb_information.append(getResources().getString(R.string.Alarm_remove));
						sb_speakString.append(getResources().getString(R.string.Alarm_remove));
						break;
					}
					
					Intent intent = new Intent();  
					intent.setAction("alarm_id_action");  
					intent.setPackage(getPackageName());
					intent.putExtra("ALARM_STATE", geti);
    				sb_speakString.append(getResources().getString(R.string.Please_handle_time));

					// The alarm log is asked for on every poll that returns an alarm, even when a
					// repeat is about to be dropped below.
					sendInfo(loginusinid, alarmcarcodes, alarmtime);
					
					// 同一报警连续出现超过3次后不再广播和通知
					if (firstAlarmid.equals("")) { 
						firstAlarmid = alarmLastTime.getAlarm_id();
						Alarmid_n += 1;
					} else {
						if (firstAlarmid.equals(alarmLastTime.getAlarm_id())) {
							Alarmid_n += 1;
							if (Alarmid_n > 3) {
								Alarmid_n = 4;
								return;
							}
						} else {
							Alarmid_n = 1;
							firstAlarmid = alarmLastTime.getAlarm_id();
						}
					}
					
					// The ALARM_STATE intent built above is sent only after the repeat check has
					// passed.
					sendBroadcast(intent);  
					sb_information.append("\n"+getResources().getString(R.string.Alarm_time)+alarmLastTime.getAlarm_datetime());
					LogUtil.logW(TAG, "\u95ab\u6c31\u7161\u93cd\u5fce\u4fca\u93ad\ufffd:\n" + sb_information.toString());
					// alarmList is set only by a non-empty alarm-log reply, so no notification
					// appears before the first one arrives.
					if (alarmList!=null) {
						// 发送通知显示
						sendNotifation(sb_information.toString());
					}
				}
			} else {
				if (resultStr != null) {
					LogUtil.logD(TAG, "BJThread=======error:\n"+resultStr);
				}
			}
		}
	};  
	// 网络请求获取报警车辆数据
	private void sendInfo(String loginid, String carcodes, String time) {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("func", "query_dev_alarminfo");
		// The trailing comma matches the dev_id_arr format used by the polling request.
		req.put("dev_id_arr", carcodes+",");
		req.put("token",ConfigTools.getConfigValue("token", "0"));
		req.put("startime", time+" 00:00:00");
		req.put("endtime", time+" 23:59:59");
		// The request map is built either way, but it is sent only when there is a car id to ask
		// about.
		if (carcodes != null && !carcodes.equals("")) {
			JSONObject json = new JSONObject(req);
			doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
		}
	}
	    
    /**
   	 * 显示通知
   	 * @param info
   	 */
   	private void sendNotifation(String info) {
   		
   		int icon = R.drawable.ic_application;
   		 // From API 21 a different drawable is used as the small icon.
   		 if (Build.VERSION.SDK_INT >= 21) {
   			 icon = R.drawable.dev_car;
        }

   		System.currentTimeMillis();
   		CharSequence contentTitle = getString(R.string.app_name).toString();
   		CharSequence contentText = info;

   		Notification.Builder builder = new Notification.Builder(this);
   		Notification notification = null;

   		Intent notificationIntent = new Intent(this, AlarmResultActivity.class);
   		notificationIntent.putExtra("PushAndAdver", info);
   		// The notification carries the static alarmList, so the activity opens with the alarm-log
   		// data held at that moment.
   		notificationIntent.putExtra("alarm_result", alarmList);

   		// FLAG_UPDATE_CURRENT swaps the extras on the existing pending intent, so the newest text
   		// and list are what the activity gets.
   		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
   		PendingIntent.FLAG_UPDATE_CURRENT);

   		builder.setContentTitle(contentTitle);
   		builder.setContentText(contentText);
   		builder.setSmallIcon(icon);
   		builder.setContentIntent(contentIntent);
   		
           notification = builder.getNotification();
           notification.flags |= Notification.FLAG_AUTO_CANCEL;	//自动删除消息
           notification.defaults |= Notification.DEFAULT_SOUND;	//默认声音
           notification.defaults |= Notification.DEFAULT_VIBRATE; //默认震动
           // Android reads this pattern as alternating off and on times in milliseconds: wait 0,
           // vibrate 100, pause 200, vibrate 300.
           long[] vibrate = {0,100,200,300}; //自定义震动效果，分别是OFF,ON,持续时间的参数设置
           notification.vibrate = vibrate;
  
           // Id 0 is always used, so each alarm replaces the last notification, and the receiver
           // can clear it by the same id.
           mNotificationManager.notify(0,notification);        
           
           Log.w("\u9359\u6226\ufffd\u4f80\ufffd\u6c31\u7161", "--------------------------------------");    		
   	}
   	
		//拼接选择车辆的id，以逗号分隔
		public static String getSelectedCarCodes(List<CarItem> selectedCars) {
			// Ids of cars "a" and "b" become "a,b"; an empty list gives an empty string.
			StringBuilder temStr = new StringBuilder();
			for (CarItem carItem : selectedCars) {
				if (temStr.length() > 0) {
					temStr.append(",").append(carItem.getDev_id());
				} else {
					temStr.append(carItem.getDev_id());
				}
			}
			LogUtil.logD(TAG, "getSelectedCarCodes` temStr is :" + temStr);
			return temStr.toString();
		} 
		
		public class  MyBroadcastReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				// This action is the only one registered in onCreate, and it means the user has
				// dealt with the alarm.
				if(intent.getAction().equals("deal_alarm_car_action")){
					mNotificationManager.cancel(0);
					// Re-queries the alarm log for the last alarm's car and date, then tells
					// listeners with ALARM_STATE -1 and the last log text.
					sendInfo(loginusinid, alarmcarcodes, alarmtime);
					Intent intent2 = new Intent();  
					intent2.setAction("alarm_car_action");  
					intent2.setPackage(getPackageName());
					intent2.putExtra("ALARM_STATE", -1);
					intent2.putExtra("ALARM_STRING", resultStr_send);  
					sendBroadcast(intent2);  	
				}
			}
			
		}
		
}
