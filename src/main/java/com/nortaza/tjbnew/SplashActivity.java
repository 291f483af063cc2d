/*
 * Shows the splash screen for at least three seconds while it tries a silent login with saved
 * credentials. It then opens the main screen if the login succeeds, or the login screen otherwise.
 * On API 23 and above, init runs only after the permission callback reports the multi-permission
 * request code; below that, onCreate calls it directly. init records the start time, prepares
 * config, locale and URLs, registers a locale-change receiver and then calls autoLogin. The Volley
 * login result becomes a Message whose obj is LOGIN_SUCCESS or LOGIN_ERROR, and mHandler stores it
 * in type and schedules goToMainActivity, which reads type to choose the next screen.
 */
package com.nortaza.tjbnew;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.control.LoginControl;
import com.nortaza.tjbnew.utils.AppUtil;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.PermissionUtils;
import com.nortaza.tjbnew.utils.StringUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity  implements Response.Listener<JSONObject>, Response.ErrorListener {
    /**
     * Minimum splash display time in milliseconds, counted from mStartTime as set in init.
     */
    private static final int SHOW_TIME_MIN = 3000;// 启动页最低展示时间
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Login outcome read by goToMainActivity; it stays empty when no login is attempted, which
     * routes to the login screen.
     */
    private String type = "";

    /**
     * Message.what value used by both Volley callbacks to ask mHandler to schedule navigation.
     */
    private final int START_ACTIVIRY = 1;

    private final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
    private final String LOGIN_ERROR = "LOGIN_ERROR";

    private Gson gson;



    private String username;
    private String password;
    private boolean isAutoLogin = false;

    private long mStartTime;

    public Context mContext;

    public MyBroadcastReceiver mBroadcastReceiver;


    public RequestQueue mQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Build.VERSION.SDK_INT >= 23) {
            PermissionUtils.requestMultiPermissions(SplashActivity.this, mPermissionGrant);
        } else {
            init();
        }
    }

    public void init() {
        // Taken before any setup, so the three-second minimum also covers config loading and the
        // login round trip.
        mStartTime = System.currentTimeMillis();
        mQueue = TjbApp.requestQueue;
        mContext = this;

        gson = new GsonBuilder().disableHtmlEscaping().create();
        ConfigTools.getSharedPreferences(mContext);

        AppUtil.initLocal(mContext);
        Constants.InitURL();
        mBroadcastReceiver = new MyBroadcastReceiver();
        // Registered here and unregistered in onDestroy; the null check there covers the case
        // where init never ran because the grant callback did not fire.
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        autoLogin();
    }

    @Override
    protected void onDestroy() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        // Cancels the login request by the same tag set in doJsonObjectRequest, so its callbacks
        // do not fire after the activity is gone.
        TjbApp.requestQueue.cancelAll(LoginControl.class.getSimpleName());
        // Drops any pending goToMainActivity so it cannot start another screen after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                // 系统语言更改
                Intent new_intent = new Intent(mContext, SplashActivity.class);
                // Restarts this splash screen in a fresh task, then kills the whole process so
                // every component reloads under the new locale.
                new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(new_intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_ACTIVIRY:
                    type = (String) msg.obj;
                    // Example: a reply after 1200 ms posts goToMainActivity with an 1800 ms delay,
                    // while a reply after 3500 ms posts it at once.
                    long loadingTime = System.currentTimeMillis() - mStartTime;
                    if (loadingTime < SHOW_TIME_MIN) {
                        mHandler.postDelayed(goToMainActivity, SHOW_TIME_MIN
                                - loadingTime);
                    } else {
                        mHandler.post(goToMainActivity);
                    }
                    break;
            }
        }
    };

    /**
     * 跳转到...
     */
    Runnable goToMainActivity = new Runnable() {

        @Override
        public void run() {
            Intent intent;
            // Only LOGIN_SUCCESS opens MainActivity; LOGIN_ERROR or an empty type clears the
            // auto-login flag, so the next launch skips the silent login.
            if (LOGIN_SUCCESS.equals(type)) {
                ConfigTools.setConfigValue("is_auto_login", true);

                intent = new Intent(SplashActivity.this, MainActivity.class);
            } else {
                ConfigTools.setConfigValue("is_auto_login", false);

                intent = new Intent(SplashActivity.this, LoginActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

    };

    /**
     * 自动登录
     */
    private void autoLogin() {

        username = ConfigTools.getConfigValue("username", "");
        password = ConfigTools.getConfigValue("password", "");
        isAutoLogin = ConfigTools.getConfigValue("is_auto_login", false);

        // A silent login needs both saved credentials and the auto-login flag that an earlier
        // successful login set.
        if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)&& isAutoLogin) {
            login();
        } else {
            // With no login attempted, type is still empty, so the delayed goToMainActivity opens
            // the login screen once the rest of the minimum time has passed.
            long loadingTime = System.currentTimeMillis() - mStartTime;
            if (loadingTime < SHOW_TIME_MIN) {
                mHandler.postDelayed(goToMainActivity, SHOW_TIME_MIN - loadingTime);
            }
        }
    }


    /**
     * 登录
     */
    private void login() {
        HashMap<String, Object> req = new HashMap<String, Object>();

        req.put("func", "user_login");
        req.put("user_name", username); // user_name
        req.put("password", password);
        // Device identifier from config, falling back to "1" when none is stored.
        req.put("un_code", ConfigTools.getConfigValue("deviceId", "1"));


        JSONObject json = new JSONObject(req);
        doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
    }


    // do http request
    private void doJsonObjectRequest(String url, JSONObject json) {
        LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f7d\ue1ec\u59f9\u50a6\u7d30");
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url, json, this, this);
        // 20-second timeout and zero retries, so a failed login reaches onErrorResponse after one
        // attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(LoginControl.class.getSimpleName());
        mQueue.add(jsonObjectRequest);

    }

    @Override
    public void onErrorResponse(VolleyError error) {

        Message msg = new Message();
        msg.what = START_ACTIVIRY;
        msg.obj = LOGIN_ERROR;
        mHandler.sendMessage(msg);

    }


    @Override
    public void onResponse(JSONObject response) {

        Message msg = new Message();
        msg.what = START_ACTIVIRY;
        try {
            // String.valueOf accepts the code as either a JSON number or a string, so 0 and "0"
            // both count as success; a missing key throws and is treated as an error.
            final String status_code = String.valueOf(response.get("status_code"));
            if ("0".equals(status_code)) {
                // The token is kept in Constants for this run and saved to config for later
                // launches.
                Constants.token_string = String.valueOf(response.get("token"));
                ConfigTools.setConfigValue("token", Constants.token_string);
                msg.obj = LOGIN_SUCCESS;
            } else {
                msg.obj = LOGIN_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg.obj = LOGIN_ERROR;
        }
        mHandler.sendMessage(msg);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    /**
     * Only CODE_MULTI_PERMISSION triggers init; other request codes are ignored.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            Log.e(TAG,"待测M"+"requestCode:"+requestCode);
            switch (requestCode) {
                case PermissionUtils.CODE_MULTI_PERMISSION:
                    init();
                    break;
                default:
                    break;
            }
        }
    };
}
