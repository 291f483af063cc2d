/*
 * Gathers shared values: response codes, preference keys, broadcast action and intent extra names,
 * server endpoints, and mutable static fields holding session data such as the user name, token
 * and current car. InitURL fills the two NEW_SERVER_URI fields from stored preferences and falls
 * back to the CN endpoints.
 */
package com.nortaza.tjbnew.utils;

import android.net.Uri;

/**  
 * @fileName Constants.java  
 * 
 */

public class Constants {
	
	public static final int SC_OK = 1;
	public static final int SC_ERROR = 0;
	
	/**
	 * 1000 * 30 = 30000 ms between alarm queries.
	 */
	public static final int QUERY_ALARM_GAP = 1000 * 30; // 查询告警的间隔（毫秒）
	
	/**
	 * This is the same file name that ConfigTools opens in getSharedPreferences.
	 */
	public static final String SHARED_PREFERENCE_NAME = "tjb_share_preference";
	public static final String USER_NAME = "username";
	public static final String PASSWORD = "password";
	public static final String TOKEN = "token";
	public static final String CARCODESSTR = "carcodestr";
	public static final String IS_AUTO_LOGIN = "is_auto_login";
	public static final String LOGINUSINID = "loginusinid";

	// 用来把车辆ID传到告警界面
	public static final String ACTION_ALARM_INT = "alarm_id_action";

	// 告警的记录刷新
	public static final String ACTION_ALARM = "alarm_car_action";
	// 告警处理
	public static final String ACTION_ALARM_DEAL = "deal_alarm_car_action";
	// 用来传告警数据
	public static final String ALARMLOG = "alarm_result";
	// 用来传设备详情
	public static final String DEVDETAIL = "dev_detail";

	public static final String SMS_CODE = "http://203.0.113.10:6379/api/send?"; // 发送短信
	public static final String EMAIL_CODE = "http://sendmail.example/api/sendEmail?";

	public static final String CN_SERVER_URI = "http://api.tjb.example/DomainHandle.ashx?data=";
	public static final String CN_SERVER_URI2 = "http://api.tjb.example/ServerCmdHandle.ashx?data=";
	public static final String EN_SERVER_URI = "http://api.gpstjb.example/DomainHandle.ashx?data=";
	public static final String EN_SERVER_URI2 = "http://api.gpstjb.example/ServerCmdHandle.ashx?data=";
	
	/**
	 * Both fields stay null until InitURL runs.
	 */
	public static  String NEW_SERVER_URI;
	public static  String NEW_SERVER_URI2;
	public static  String username = "" ; //用户名
	public static int updata_dialog = 0;
	public static String deviceId = "";
	public static String CAR_NUM = "";        //车牌号
	public static String CAR_ID = "";       //车ID
	public static String Dev_SN = "0";       //设备序列号
	public static String version_str = ""; //当前版本号
	public static String Vison_str = "TJBNew"; //版本标识
	public static String APK_DOWNLOAD_URL = ""; //下载的url
	
	public static String token_string = ""; //token
	
	public static String car_number = "carnumber"; //carnumber
	
	public static String LOCALE_LANGUAGE = "EN";    //当前系统语言

	public static  final String SERVER_DOWN = "http://203.0.113.20:8066/version/";

	
	/**
	 * ConfigTools.getSharedPreferences(Context) must run first for stored values to be read. If no
	 * file is open, getConfigValue catches the error and each field gets its CN default; if a
	 * value is stored under "NEW_SERVER_URI", that value is used instead.
	 */
	public static void InitURL(){
		NEW_SERVER_URI = ConfigTools.getConfigValue("NEW_SERVER_URI", CN_SERVER_URI);
		NEW_SERVER_URI2 = ConfigTools.getConfigValue("NEW_SERVER_URI2", CN_SERVER_URI2);
	}
	
	
	public static final Uri DEV_SETTINGS_URI = Uri.parse("content://com.nortaza.tjbnew.DevSettingsProvider");
	
	/**
	 * The four codes have distinct values, so they can share one switch.
	 */
	public class MessageIDs{
		public static final int LOGIN_SUCCESS = 10000;
		public static final int LOGIN_FAILED = 10001;
		public static final int REQUEST_CAR_LIST = 1000;
		public static final int REFRESH_CAR_LIST = 104;
	}
}
