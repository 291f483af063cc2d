/*
 * Runs the password-reset screen, which verifies a code and then posts a new password. In phone
 * mode the user requests a code by SMS. In email mode, used when the stored language is "EN", a
 * POST checks the username and email, and success chains a GET for an emailed code. Each
 * successful code reply stores the code, its issue time and the phone number in ConfigTools and
 * starts a one-second countdown on the active request button. On submit, clickRegister checks the
 * form against those stored values, then posts reset_password; onResponse routes replies by their
 * "func" field.
 */
package com.nortaza.tjbnew;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is its own click listener and the listener for every JSON POST reply and every
 * request error.
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener,Response.Listener<JSONObject>,Response.ErrorListener{

    private static final String TAG = ForgetPwdActivity.class.getSimpleName();

    /**
     * Set in init: the application object, the app-wide Volley queue and this activity as the
     * toast and dialog context.
     */
    public TjbApp app;
    public RequestQueue mQueue;
    public Context mContext;

    private EditText mEditPhone;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditRepassword;
    private EditText mEditVerification;
    private Button mBtnRegister;
    private TextView mTxtGetVerification;
    private TextView mTxtGetEmail;
    private LinearLayout mLayoutEmail;

    // 获取验证码后text显示的类
    private TextView mTextView;
    // 获取验证码后60s按钮不可点击
    private Timer timer;
    /**
     * Starting at 61 means the first tick, fired at once, shows 60; with maxTime 0 the label
     * counts 60 down to 0, and on the tick reaching -1 stopTimer restores the label, about 61
     * seconds after the request.
     */
    private final int defaultTime = 61;
    private int timeSize = defaultTime;//倒计时剩余秒数
    private int maxTime = 0;//倒计时低于该值时停止，才能再次点击获取验证码
    /**
     * Last code received from a successful code reply; clickRegister reads the persisted copy
     * rather than this field.
     */
    private String code = "";
    /**
     * Set true only by a successful slw_resetpassword_check reply and false by a bad email or a
     * failed check; email mode refuses to submit while it is false.
     */
    private boolean isEmail = false;//是否通过验证

    private final int what_verification = 0x01;

    /**
     * Built on the main thread in a field initializer, so the Timer thread's messages update the
     * label on the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case what_verification:
                timeSize--;
                mTextView.setText(timeSize + getString(R.string.s));
                if (timeSize < maxTime) {
                    stopTimer();
                }
                break;

            default:
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and picks which request button the countdown drives, so mTextView
        // is set before any tap can reach startTimer or stopTimer.
        if(ConfigTools.getConfigValue("LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE).equals("EN")) {   
            mLayoutEmail.setVisibility(View.VISIBLE);
            mTxtGetVerification.setVisibility(View.GONE);
            mTextView = mTxtGetEmail;
        }else {
            mLayoutEmail.setVisibility(View.GONE);
            mTxtGetVerification.setVisibility(View.VISIBLE);
            mTextView = mTxtGetVerification;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so no tick touches the views after the activity is gone.
        stopTimer();
    }

    private void initView() {
        mImgBack = (ImageView)findViewById(R.id.img_back);
        mTxtTitle = (TextView)findViewById(R.id.txt_title);
        mEditPhone = (EditText)findViewById(R.id.edit_phone);
        mEditEmail = (EditText)findViewById(R.id.edit_email);
        mEditPassword = (EditText)findViewById(R.id.edit_password);
        mEditRepassword = (EditText)findViewById(R.id.edit_repassword);
        mEditVerification = (EditText)findViewById(R.id.edit_verification);
        mBtnRegister = (Button)findViewById(R.id.btn_register);
        mTxtGetVerification = (TextView)findViewById(R.id.txt_get_verification);
        mTxtGetEmail = (TextView)findViewById(R.id.txt_get_email);
        mLayoutEmail = (LinearLayout)findViewById(R.id.layout_email);
    }

    private void init() {
        app = (TjbApp)getApplicationContext();
        mQueue = TjbApp.requestQueue;
        mContext = this;
        ConfigTools.getSharedPreferences(this);
        mTxtTitle.setText(getString(R.string.find_pwd));
        mEditPassword.setTypeface(Typeface.SANS_SERIF);
        mEditRepassword.setTypeface(Typeface.SANS_SERIF);
    }

    private void setListener() {
        mImgBack.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mTxtGetVerification.setOnClickListener(this);
        mTxtGetEmail.setOnClickListener(this);
    }

    /**  
     * 开始倒计时，期间按钮不可点击
     */
    private void startTimer() {
        // A fresh Timer and a reset count are made only when none exists; stopTimer nulls the
        // field because a cancelled Timer cannot schedule again.
        if (timer == null) {
            timer = new Timer();
            timeSize = defaultTime;
            mTextView.setEnabled(false);
        }

        // No initial delay and a 1000 ms period, so the first decrement happens immediately.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(what_verification);
            }
        }, 0, 1000);

    }

    /**
     * 停止倒计时并恢复按钮
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // Clearing the field lets the next startTimer create a new Timer.
            timer = null;
            timeSize = defaultTime;
            mTextView.setEnabled(true);
            mTextView.setText(getString(R.string.get_verification));
        }
    }

    private void clickRegister() {
        String phone = mEditPhone.getText().toString().trim();
        String password = mEditPassword.getText().toString().trim();
        String repassword = mEditRepassword.getText().toString().trim();
        String editCode = mEditVerification.getText().toString().trim();

        // Checks run in order and only the first failing one shows its toast; in email mode the
        // email check must have passed before anything else is looked at.
        if(ConfigTools.getConfigValue("LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE).equals("EN") && !isEmail) {
            ToastUtil.showToast(mContext, R.string.register_toast_str2);
        }else if (StringUtil.isEmpty(phone)) {
            ToastUtil.showToast(mContext, R.string.phone_null);
        }else if (StringUtil.isEmpty(password) || StringUtil.isEmpty(repassword)){
            ToastUtil.showToast(mContext, R.string.password_null);
        }else if (password.length() < 6){
            ToastUtil.showToast(mContext, R.string.register_toast_str3);
        }else if (!password.equals(repassword)){
            ToastUtil.showToast(mContext, R.string.register_toast_str1);
        }else if (StringUtil.isEmpty(editCode)){
            ToastUtil.showToast(mContext, R.string.register_toast_str4);
        }else {

            // Code saved by the last successful code reply in doJsonStringRequest.
            String msgcode = ConfigTools.getConfigValue("mes_code", "null");

            if(!editCode.equals(msgcode)){
                ToastUtil.showToast(mContext, R.string.register_toast_str5);
            }else if(StringUtil.getTime(ConfigTools.getConfigValue(msgcode, "2016-01-10 12:12:12"), StringUtil.getCurrTime())> (5*60*1000)){//超过5分钟失效
                ToastUtil.showToast(mContext, R.string.register_toast_str6);
            }else if (!ConfigTools.getConfigValue("mes_code:"+msgcode, "").equals("") && ConfigTools.getConfigValue("mes_code:"+msgcode, "").equals(phone)){

                resetPassword(phone, password, editCode);
            }else{
                ToastUtil.showToast(mContext, R.string.register_toast_str10);
            }
        }
    }

    /**
     * Sent as a JSON POST; the reply is handled in the reset_password branch of onResponse.
     */
    public void resetPassword(String username, String password ,String smscode) {

        HashMap<String, Object> req = new HashMap<String, Object>();

        req.put("func", "reset_password");
        req.put("username", username);
        req.put("new_password", password);
        req.put("sms_code", smscode);
        JSONObject json = new JSONObject(req);

        Log.e(TAG, "Reset_password:"+username);
        doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
    }

    /**
     * First step of email mode: a successful reply to this check makes onResponse request the
     * emailed code.
     */
    public void resetPasswordCheck(String username, String email) {

        HashMap<String, Object> req = new HashMap<String, Object>();

        req.put("func", "slw_resetpassword_check");
        req.put("username", username);
        req.put("email", email);
        JSONObject json = new JSONObject(req);

        Log.e(TAG, "SLW_resetpassword_check:"+json.toString());

        doJsonObjectRequest(Constants.NEW_SERVER_URI, json);

    }

    private void doJsonObjectRequest(String url, JSONObject json) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, this, this);
        // 20000 ms timeout and 0 retries, so a failed POST reaches onErrorResponse once.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(TAG);

        mQueue.add(jsonObjectRequest);
        // The loading dialog shown here is closed in onResponse or onErrorResponse.
        DialogUtil.showLoadDialog(mContext);
    }

    /**
     * Sends a GET to url with param appended as is, e.g. "phone=...&platform=1" for SMS codes; the
     * url must already end where the query string begins. Errors go to this activity's
     * onErrorResponse.
     */
    private void doJsonStringRequest(String url, String param) {
        String str = url + param;
        LogUtil.logE(TAG, "url:" + str.toString());
        StringRequest stringRequest = new StringRequest(Request.Method.GET,str, 
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logE(TAG, "onResponse:" + response.toString());
                DialogUtil.closeLoadDialog();
                try {
                    JSONObject jo = new JSONObject(response);
                    // A "code" of "0" means the code was sent; anything else, or a reply that
                    // fails to parse, shows the failure toast.
                    if(String.valueOf(jo.get("code")).equals("0")){

                        // The phone is read when the reply arrives, so the number stored below is
                        // whatever the field holds then.
                        String phone = mEditPhone.getText().toString().trim();

                        code = String.valueOf(jo.get("mes_code"));

                        // Three entries: code to issue time, "mes_code" to code, and
                        // "mes_code:"+code to phone, all read back by clickRegister.
                        ConfigTools.setConfigValue(code, StringUtil.getCurrTime());
                        ConfigTools.setConfigValue("mes_code", code);
                        ConfigTools.setConfigValue("mes_code:"+code, phone);

                        if(ConfigTools.getConfigValue("LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE).equals("EN")) {
                            ToastUtil.showToast(mContext, R.string.register_toast_str8);                           
                        }else {
                            ToastUtil.showToast(mContext, R.string.code_success_string);
                        }
                        // The countdown starts only after a successful send.
                        startTimer();//倒计时


                    }else{
                        ToastUtil.showToast(mContext, R.string.code_fail_string);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(mContext, R.string.code_fail_string);
                }
            }

        }, this);
        mQueue.add(stringRequest);
        DialogUtil.showLoadDialog(mContext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_back:
            finish();
            break;
        case R.id.txt_get_email:
            String email = mEditEmail.getText().toString().trim();
            if(StringUtil.isEmail(email)){
                String username = mEditPhone.getText().toString().trim();
                // With an empty username nothing is sent and no toast is shown.
                if(!StringUtil.isEmpty(username))
                    resetPasswordCheck(username, email);
            }else{
                isEmail = false;
                ToastUtil.showToast(mContext, R.string.register_toast_str2);
            }
            break;

        case R.id.txt_get_verification:

            String phone = mEditPhone.getText().toString().trim();

            if (StringUtil.isEmpty(phone)){
                ToastUtil.showToast(mContext, R.string.phone_null);
            }else if(!StringUtil.isPhoneNumberValid(phone)){
                ToastUtil.showToast(mContext, R.string.register_toast_str9);
            }else{
                // The SMS code address comes from config when set, else from the built-in
                // constant.
                doJsonStringRequest(ConfigTools.getConfigValue("SMS_CODE_URI", Constants.SMS_CODE), "phone="+phone+"&platform=1");
            }
            break;

        case R.id.btn_register:
            clickRegister();
            break;

        default:
            break;
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DialogUtil.closeLoadDialog();
        ToastUtil.showToast(mContext, R.string.response_send_fail);
    }

    @Override
    public void onResponse(JSONObject response) {
        LogUtil.logE(TAG, "onResponse:" + response.toString());
        DialogUtil.closeLoadDialog();
        try {
            // A missing "status_code" or "func" throws; the catch below only logs it, and the
            // dialog is already closed.
            String status_code = String.valueOf(response.get("status_code"));
            String fun_str = String.valueOf(response.get("func"));

            if(fun_str.equals("reset_password")){
                if (status_code.equals("0")) {
                    ToastUtil.showToast(mContext, R.string.forgetpwd_suc_string);
                    // Success closes the screen; failure leaves the form so the user can retry.
                    finish();
                }else{
                    ToastUtil.showToast(mContext, R.string.forgetpwd_fail_string);
                }
            }else if(fun_str.equals("slw_resetpassword_check")){
                if (status_code.equals("0")) {

                    // Set before the code request, so a successful check allows submit even if the
                    // emailed code request then fails.
                    isEmail = true;

                    // The email is URI-encoded because it is placed directly in the GET query
                    // string.
                    doJsonStringRequest(ConfigTools.getConfigValue("EMAIL_CODE_URI", Constants.EMAIL_CODE), "email=" + Uri.encode(mEditEmail.getText().toString().trim()));

                }else{
                    isEmail = false;
                    ToastUtil.showToast(mContext, R.string.register_toast_str11);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
