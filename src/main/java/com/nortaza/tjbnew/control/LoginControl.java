/*
 * Sends a login request as a JSON POST through the app-wide Volley queue and turns the server's
 * reply into a Command posted on MessageManager. login builds the body from the user name, the
 * password and a stored device id. doJsonObjectRequest queues it with this object as both the
 * success and the error listener, so the same instance receives the reply. A zero status also
 * saves the returned token in Constants and in the shared preferences.
 */
package com.nortaza.tjbnew.control;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.nortaza.tjbnew.R;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.messagequeue.Command;
import com.nortaza.tjbnew.messagequeue.MessageManager;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handles its own Volley callbacks and reports the outcome through MessageManager: command
 * LOGIN_SUCCESS on success, LOGIN_FAILED with a message text on failure.
 */
public class LoginControl implements Response.ErrorListener, Response.Listener<JSONObject> {

    public TjbApp app;
    public RequestQueue mQueue;
    public Context mContext;
    private String psw;

    private String userName;
    private static final String TAG = LoginControl.class.getSimpleName();
    private Gson gson;

    public LoginControl(Context context) {
        mContext = context;
        app = (TjbApp) mContext.getApplicationContext();
        mQueue = TjbApp.requestQueue;
        // Runs before any ConfigTools.getConfigValue or setConfigValue call made by this class.
        ConfigTools.getSharedPreferences(mContext);
    }

    public void login(String username, String password) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("func", "user_login");
        map.put("user_name", username);
        map.put("password", password);
        // The device id comes from the stored config and is an empty string if it was never saved.
        map.put("un_code", ConfigTools.getConfigValue("deviceId", ""));
        JSONObject json = new JSONObject(map);
        doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
    }

    private void doJsonObjectRequest(String url, JSONObject json) {
        // The request body carries the password, so only the URL is logged
        LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f7d\ue1ec\u59f9\u50a6\u7d30" + url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.POST, url, json, this, this);
        // 20000 ms timeout and 0 retries, so the POST is sent once; a timeout or network failure
        // ends in onErrorResponse.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Every login request carries the same tag, the simple class name "LoginControl".
        jsonObjectRequest.setTag(LoginControl.class.getSimpleName());
        mQueue.add(jsonObjectRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtil.logE(TAG, "JSONObject error..." + error.toString());
        ToastUtil.showToast(mContext, R.string.Login_toast2);
        Command cmd = new Command();
        cmd.setCommandId(Constants.MessageIDs.LOGIN_FAILED);
        // The toast text is also passed as command data, so the receiver can show the same
        // message.
        cmd.setCommandData(mContext.getString(R.string.Login_toast2));
        MessageManager.postMessage(cmd);
    }

    @Override
    public void onResponse(JSONObject response) {
        LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u93c1\u7248\u5d41\u951b\ufffd" + response.toString());
        Command cmd = new Command();
        try {
            // String.valueOf lets a numeric 0 and a string "0" from the server match the same
            // branch.
            String status_code = String.valueOf(response.get("status_code"));
            // Example: {"status_code":0,"token":"abc"} gives LOGIN_SUCCESS and stores "abc";
            // status 1 shows Login_toast1; any other value, such as 2, shows Login_toast2.
            if (status_code.equals("0")) {
                cmd.setCommandId(Constants.MessageIDs.LOGIN_SUCCESS);
                Constants.token_string = String.valueOf(response.get("token"));
                ConfigTools.setConfigValue("token", Constants.token_string);
            } else if(status_code.equals("1")){
                ToastUtil.showToast(mContext, R.string.Login_toast1);
                cmd.setCommandId(Constants.MessageIDs.LOGIN_FAILED);
                cmd.setCommandData(mContext.getString(R.string.Login_toast1));
            }else {
                ToastUtil.showToast(mContext, R.string.Login_toast2);
                cmd.setCommandId(Constants.MessageIDs.LOGIN_FAILED);
                cmd.setCommandData(mContext.getString(R.string.Login_toast2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits after the try block, so one Command is posted for each reply that reaches this
        // method.
        MessageManager.postMessage(cmd);
    }
}
