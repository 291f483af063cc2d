/*
 * Drives a sign-up screen: the user enters a phone number, a password twice and a code sent by
 * SMS, plus an email when the stored locale is "EN", and the account is posted to a server. A code
 * request is a GET string request. On success it stores the code, its issue time and the
 * requesting phone in ConfigTools, then starts a once-a-second countdown on whichever code button
 * onResume chose. Username checks and registration are JSON POST requests that share this class as
 * listener, and onResponse dispatches on the "func" field the server echoes back. registerClick
 * checks the form against the stored code before anything is sent.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
		Response.Listener<JSONObject>, Response.ErrorListener {

	/**
	 * Used both as the log tag and as the Volley tag on every JSON request.
	 */
	private static final String TAG = RegisterActivity.class.getSimpleName();

	public TjbApp app;

	/** 请求队列 **/
	public RequestQueue mQueue;

	/** 手机号码 **/
	private EditText mEditPhone;
	/** 密码 **/
	private EditText mEditPassword;
	/** 确认密码 **/
	private EditText mEditRepassword;

	/** 邮箱 **/
	private EditText mEditEmail;

	/** 验证码 **/
	private EditText mEditVerification;

	/** 注册 **/
	private Button mBtnRegister;

	private LinearLayout mLayoutEmail;
	private LinearLayout mLayoutVerification;

	/** 获取验证码 **/
	private TextView mTxtGetVerification;

	/** 获取验证码 **/
	private TextView mTxtGetEmail;

	/**
	 * Null while no countdown runs: startTimer creates it and stopTimer clears it, so a non-null
	 * timer means the code button is disabled.
	 */
	private Timer timer;

	// 倒计时起始秒数
	private final int defaultTime = 61;

	// 当前显示秒数
	private int timeSize = 61;
	// 倒计时结束秒数
	private int maxTime = 0;

	public Context mContext;

	/**
	 * Last code returned by the server; registerClick compares against the ConfigTools "mes_code"
	 * copy instead.
	 */
	public String code = "";

	/**
	 * The code button in use (email or SMS), picked in onResume; startTimer, stopTimer and the
	 * handler relabel and enable only this view.
	 */
	private TextView mTextView;
	/**
	 * Set by checkEmail on focus loss, by a click on the email button and by the
	 * slw_resetpassword_check response; in EN mode registerClick refuses to submit unless it is
	 * true.
	 */
	private boolean isEmail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		app = (TjbApp) getApplicationContext();
		mQueue = TjbApp.requestQueue;
		mContext = this;
		// initView must run first because init and setListener dereference the views it looks up.
		initView();
		init();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored locale switches between email codes ("EN") and SMS codes, and registerClick
		// and onFocusChange repeat the same test.
		if (ConfigTools.getConfigValue("LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE).equals("EN")) {
			mLayoutEmail.setVisibility(View.VISIBLE);
			mTxtGetVerification.setVisibility(View.GONE);
			mTextView = mTxtGetEmail;
		} else {
			mLayoutEmail.setVisibility(View.GONE);
			mTxtGetVerification.setVisibility(View.VISIBLE);
			mTextView = mTxtGetVerification;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
	}

	private void initView() {
		// mImgBack and mTxtTitle are fields inherited from BaseActivity.
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mEditPhone = (EditText) findViewById(R.id.edit_phone);
		mEditPassword = (EditText) findViewById(R.id.edit_password);
		mEditRepassword = (EditText) findViewById(R.id.edit_repassword);
		mEditEmail = (EditText) findViewById(R.id.edit_email);
		mEditVerification = (EditText) findViewById(R.id.edit_verification);
		mLayoutEmail = (LinearLayout) findViewById(R.id.layout_email);
		mLayoutVerification = (LinearLayout) findViewById(R.id.layout_verification);
		mTxtGetEmail = (TextView) findViewById(R.id.txt_get_email);
		mTxtGetVerification = (TextView) findViewById(R.id.txt_get_verification);
		mBtnRegister = (Button) findViewById(R.id.btn_register);
	}

	private void init() {
		// Runs in onCreate, before onResume and the click handlers read ConfigTools values.
		ConfigTools.getSharedPreferences(this);
		mTxtTitle.setText(getString(R.string.register));
		mEditPassword.setTypeface(Typeface.SANS_SERIF);
		mEditRepassword.setTypeface(Typeface.SANS_SERIF);
	}

	private void setListener() {
		mImgBack.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		mTxtGetEmail.setOnClickListener(this);
		mTxtGetVerification.setOnClickListener(this);
		mEditPhone.setOnFocusChangeListener(this);
		mEditRepassword.setOnFocusChangeListener(this);
		mEditEmail.setOnFocusChangeListener(this);
	}

	/** 开启计时器 **/
	private void startTimer() {
		// Only creating a new timer resets the count and disables the button.
		if (timer == null) {
			timer = new Timer();
			timeSize = defaultTime;
			mTextView.setEnabled(false);
		}
		// The task runs on the timer's own thread, so it only posts a message; mHandler then
		// updates the view on the thread that created the activity.
		timer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(what_verification);
			}
		}, 0, 1000);
	}

	/** 停止计时器 **/
	private void stopTimer() {
		// Does nothing when no countdown runs, so onDestroy can call it unconditionally.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			timeSize = defaultTime;
			mTextView.setEnabled(true);
			mTextView.setText(getString(R.string.get_verification));
		}
	}

	private void checkEmail() {
		String email = mEditEmail.getText().toString().trim();
		if (!StringUtil.isEmail(email)) {
			isEmail = false;
			ToastUtil.showToast(this, R.string.register_toast_str2);
		} else {
			isEmail = true;
		}
	}

	// 注册
	private void registerClick() {
		String phone = mEditPhone.getText().toString().trim();
		String password = mEditPassword.getText().toString().trim();
		String repassword = mEditRepassword.getText().toString().trim();
		String editCode = mEditVerification.getText().toString().trim();
		// In EN mode a valid email must already have been confirmed through isEmail; the other
		// checks are skipped until then.
		if (ConfigTools.getConfigValue("LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE).equals("EN")) {
			if (!isEmail) {
				// 邮箱检查不正确
				ToastUtil.showToast(mContext, R.string.register_toast_str2);
				return;
			}
		}
		// 为空判断
		if (StringUtil.isEmpty(phone)) {
			ToastUtil.showToast(mContext, R.string.phone_null);
		} else if (StringUtil.isEmpty(password) || StringUtil.isEmpty(repassword)) {
			ToastUtil.showToast(mContext, R.string.password_null);
		} else if (password.length() < 6) {
			ToastUtil.showToast(mContext, R.string.register_toast_str3);
		} else if (!password.equals(repassword)) {// 密码不相同
			ToastUtil.showToast(mContext, R.string.register_toast_str1);
		} else if (StringUtil.isEmpty(editCode)) {// 验证码为空
			ToastUtil.showToast(mContext, R.string.register_toast_str4);
		}
		// 验证码有效判断 ,和手机号有效判断
		else {

			// The stored code defaults to the text "null" when no code was ever received.
			final String msgcode = ConfigTools.getConfigValue("mes_code", "null");
			if (!editCode.equals(msgcode)) {// 验证码不正确
				ToastUtil.showToast(mContext, R.string.register_toast_str5);
			} else if (StringUtil.getTime(ConfigTools.getConfigValue(msgcode, "2016-01-10 12:12:12"),
					StringUtil.getCurrTime()) > 5 * 60 * 1000) {
				ToastUtil.showToast(mContext, R.string.register_toast_str6);
			} else if (!ConfigTools.getConfigValue("mes_code:" + msgcode, "").equals("")
					&& ConfigTools.getConfigValue("mes_code:" + msgcode, "").equals(phone)) {
				register(get_JSONObject(phone, password, editCode));
			} else {
				// 跟之前获取验证码的手机号码不同
				ToastUtil.showToast(mContext, R.string.register_toast_str10);
			}
		}
	}

	// 检查用户是否存在
	private void checkUsername(String userName) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("func", "check_username");
		params.put("username", userName);
		JSONObject json = new JSONObject(params);
		// No loading dialog here because this fires silently on focus loss.
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json, false);
	}

	// 获取验证码
	private void getMsgCode(String userPhone) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("func", "get_msg_code");
		params.put("userPhone", userPhone);
		JSONObject json = new JSONObject(params);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json, true);
	}

	// 注册
	private void register(JSONArray array) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("func", "register");
		params.put("data", array);
		JSONObject json = new JSONObject(params);
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json, true);
	}

	// 邮箱修改密码
	public void resetPasswordCheck(String username, String email) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("func", "slw_resetpassword_check");
		params.put("username", username);
		params.put("email", email);
		JSONObject json = new JSONObject(params);
		Log.e(TAG, "SLW_resetpassword_check:" + json.toString());
		doJsonObjectRequest(Constants.NEW_SERVER_URI, json, true);
	}

	// 包装成json
	public JSONArray get_JSONObject(String userName, String userPw, String smsCode) {
		JSONArray arr = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			arr = new JSONArray();
			obj = new JSONObject();
			obj.put("userName", userName);
			obj.put("password", userPw);
			obj.put("userPhone", "");
			obj.put("userAddress", "");
			obj.put("userIntroduce", "");
			obj.put("sms_code", smsCode);
			obj.put("userEmail", mEditEmail.getText().toString());
			arr.put(obj);
		} catch (Exception e) {
			arr = null;
		}
		return arr;
	}

	/**
	 * Every JSON POST goes through here: a 20000 ms timeout with zero retries, and replies and
	 * errors both come back to this activity's onResponse and onErrorResponse, which close the
	 * loading dialog.
	 */
	private void doJsonObjectRequest(String url, JSONObject json, boolean isShowLoad) {
		// 只记录接口名，请求体可能含有密码
		LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30" + json.optString("func"));
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, this, this);
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		request.setTag(TAG);
		mQueue.add(request);
		if (isShowLoad) {
			DialogUtil.showLoadDialog(mContext);
		}
	}

	/**
	 * 短信发送
	 * 
	 * @param url
	 */
	private void doJsonStringRequest(final String url, final String param) {
		// The query parameter is appended directly to the URL, so callers must encode it
		// themselves, as the email path does with Uri.encode.
		String newurl = url + param;
		LogUtil.logE(TAG, "url:" + newurl.toString());

		StringRequest stringRequest = new StringRequest(Request.Method.GET, newurl,

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DialogUtil.closeLoadDialog();
						try {
							JSONObject jo = new JSONObject(response);

							// Server code "0" means a code was issued; any other value, or
							// unparsable JSON, shows the failure toast.
							if (String.valueOf(jo.get("code")).equals("0")) {
								String phone = mEditPhone.getText().toString().trim();
								code = String.valueOf(jo.get("mes_code"));
								// Three keys link the code to its time and phone: code to issue
								// time, "mes_code" to code, and "mes_code:"+code to phone.
								// registerClick reads all three.
								ConfigTools.setConfigValue(code, StringUtil.getCurrTime());
								ConfigTools.setConfigValue("mes_code", code);
								ConfigTools.setConfigValue("mes_code:" + code, phone);
								if (ConfigTools.getConfigValue("LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE)
										.equals("EN")) {
									ToastUtil.showToast(mContext, R.string.register_toast_str8);
								} else {
									ToastUtil.showToast(mContext, R.string.code_success_string);
								}
								startTimer();
							} else {
								ToastUtil.showToast(mContext, R.string.code_fail_string);
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.showToast(mContext, R.string.code_fail_string);
						}

					}
				}, this);
		// Failures of this request go to the shared onErrorResponse, which also closes the dialog
		// shown below.
		mQueue.add(stringRequest);
		DialogUtil.showLoadDialog(mContext);
	}

	@Override
	public void onClick(View v) {
		String phone;
		String email;
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_register:
			registerClick();
			break;
		// The email path checks email syntax and a non-empty phone but not the phone's format,
		// unlike the SMS path.
		case R.id.txt_get_email:
			email = mEditEmail.getText().toString().trim();
			if (!StringUtil.isEmail(email)) {
				isEmail = false;
				ToastUtil.showToast(mContext, R.string.register_toast_str2);
				return;
			}
			phone = mEditPhone.getText().toString().trim();
			if (StringUtil.isEmpty(phone)) {
				ToastUtil.showToast(mContext, R.string.phone_null);
				return;
			}
			doJsonStringRequest(
					ConfigTools.getConfigValue("REGISTER_EMAIL_URI", "http://mail.example/api/sendEmail?"),
					"email=" + Uri.encode(email));
			break;
		case R.id.txt_get_verification:
			phone = mEditPhone.getText().toString().trim();
			if (StringUtil.isEmpty(phone)) {
				ToastUtil.showToast(mContext, R.string.phone_null);
				return;
			} else if (!StringUtil.isPhoneNumberValid(phone)) {
				ToastUtil.showToast(mContext, R.string.register_toast_str9);
				return;
			}

			// platform=1 is sent with every SMS request; the phone has already passed
			// isPhoneNumberValid.
			doJsonStringRequest(ConfigTools.getConfigValue("SMS_CODE_URI", Constants.SMS_CODE), "phone=" + phone + "&platform=1");
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Checks run only when a field loses focus.
		if (hasFocus == false) {
			String phone;
			String pwd;
			String repwd;
			switch (v.getId()) {
			case R.id.edit_phone:
				phone = mEditPhone.getText().toString().trim();
				// In EN mode any non-empty phone is checked against the server; otherwise it must
				// first be a valid phone number.
				if (ConfigTools.getConfigValue("LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE).equals("EN")) {
					if (!StringUtil.isEmpty(phone)) {
						checkUsername(phone);
					}
				} else {
					if (StringUtil.isPhoneNumberValid(phone)) {
						checkUsername(phone);
					}
				}

				break;
			case R.id.edit_email:
				checkEmail();
				break;
			case R.id.edit_repassword:
				pwd = mEditPassword.getText().toString().trim();
				repwd = mEditRepassword.getText().toString().trim();
				// A mismatch only warns; registerClick repeats the comparison before submitting.
				if (!pwd.equals(repwd)) {
					ToastUtil.showToast(mContext, R.string.register_toast_str1);
				}
				break;
			}

		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Shared by the JSON and string requests, so it must close the dialog either may have
		// opened.
		DialogUtil.closeLoadDialog();
		ToastUtil.showToast(this, R.string.response_send_fail);
	}

	@Override
	public void onResponse(JSONObject response) {
		LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u9359\u509b\u669f\u951b\ufffd" + response.toString());
		DialogUtil.closeLoadDialog();
		try {
			// A reply without status_code or func throws here and is only printed, with no toast.
			String status_code = String.valueOf(response.get("status_code"));
			String fun_str = String.valueOf(response.get("func"));
			if ("check_username".equals(fun_str)) {
				// For check_username, any status other than "0" shows a warning but leaves the
				// form usable.
				if (!"0".equals(status_code)) {
					ToastUtil.showToast(mContext, R.string.register_toast_str7);
				}
			} else if ("register".equals(fun_str)) {
				if ("0".equals(status_code)) {
					ToastUtil.showToast(mContext, R.string.register_suc_string);
					// A successful registration closes the screen.
					finish();
				} else {
					ToastUtil.showToast(mContext, R.string.register_fail_string);
				}
			} else if (fun_str.equals("slw_resetpassword_check")) {
				// 邮箱判断返回
				if (status_code.equals("0")) {
					isEmail = true;
					doJsonStringRequest(
							ConfigTools.getConfigValue("REGISTER_EMAIL_URI", "http://mail.example/api/sendEmail?"),
							"email=" + Uri.encode(mEditEmail.getText().toString().trim()));
				} else {
					isEmail = false;
					ToastUtil.showToast(mContext, R.string.register_toast_str11);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starting from 61, each tick decrements before display, so the label shows 60 down to 0. On
	 * the 62nd tick timeSize becomes -1, falls below maxTime 0, and stopTimer restores the
	 * original label.
	 */
	private final int what_verification = 1;
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case what_verification:
				timeSize--;
				mTextView.setText(String.valueOf(timeSize) + getString(R.string.s));
				if (timeSize < maxTime) {
					stopTimer();
				}
				break;
			}
		}
	};
}
