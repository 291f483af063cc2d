/*
 * Runs the login screen. It fills the form from stored config, checks the input, and passes the
 * credentials to LoginControl. The outcome comes back through a MessageClient that is registered
 * with MessageManager in init and removed in onDestroy. On success it stores the auto-login flag,
 * username and password, then opens MainActivity; on failure it shows the returned text. While the
 * static Constants.updata_dialog counter is 0, it also asks the server for version info over
 * Volley, and a higher version code raises a dialog whose confirm button starts DownloadService
 * with the URL kept in Constants.APK_DOWNLOAD_URL.
 */
package com.nortaza.tjbnew;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.control.LoginControl;
import com.nortaza.tjbnew.messagequeue.Command;
import com.nortaza.tjbnew.messagequeue.MessageClient;
import com.nortaza.tjbnew.messagequeue.MessageManager;
import com.nortaza.tjbnew.service.DownloadService;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.Locale;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		Response.ErrorListener{
	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Receives the login result commands posted after LoginControl.login, so it must stay
	 * registered for as long as the activity waits on a result.
	 */
	private LoginMessageClient client = new LoginMessageClient(MessageClient.UICLIENT);
	
	public RequestQueue mQueue;
	private EditText mEditUsername;
	private EditText mEditPassword;
	private Button mBtnLogin;
	private TextView mTxtRegister;
	private TextView mTxtForget;
	public Context mContext;
	private ImageView mImgSetting;
	private ProgressDialog progressDialog;
	private Gson gson;
	private Locale curLocale;

	class LoginMessageClient extends MessageClient {

		public LoginMessageClient(int type) {
			super(type);
		}

		/**
		 * Dismisses the progress dialog for any command before checking its ID, consumes
		 * LOGIN_SUCCESS and LOGIN_FAILED with COMMAND_SUCESS, and returns COMMAND_CONTINUE for
		 * every other ID.
		 */
		@Override
		public int postMessage(Command cmd) {
			int commandID = cmd.getCommandId();
			Object commandData = cmd.getCommandData();
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			switch (commandID) {
			case Constants.MessageIDs.LOGIN_SUCCESS: // 登录成功
				ConfigTools.setConfigValue("is_auto_login", true);
				// Reads the fields again untrimmed, so the saved username and password can differ
				// in whitespace from the trimmed values sent in clickLogin.
				Constants.username = mEditUsername.getText().toString();
				saveAccountPsw(mEditUsername.getText().toString(), mEditPassword.getText().toString());
				Intent it = new Intent(mContext, MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP together with finish() keeps this activity from staying
				// under MainActivity.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				finish();
				return MessageManager.COMMAND_SUCESS;
			case Constants.MessageIDs.LOGIN_FAILED: // 登录失败
				ConfigTools.setConfigValue("is_auto_login", false);
				// commandData is shown through toString, so a failure command must carry non-null
				// data.
				ToastUtil.showToast(mContext,commandData.toString());
				return MessageManager.COMMAND_SUCESS;
			}
			return MessageManager.COMMAND_CONTINUE;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		init();
		setListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageManager.removeClient(client);
	}

	private void initView() {
		mEditUsername = (EditText) findViewById(R.id.edit_username);
		mEditPassword = (EditText) findViewById(R.id.edit_password);
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mTxtRegister = (TextView) findViewById(R.id.txt_register);
		mTxtForget = (TextView) findViewById(R.id.txt_forget);
		mImgSetting = (ImageView) findViewById(R.id.img_setting);
	}

	private void init() {
		mQueue = TjbApp.requestQueue;
		mContext = this;
		// Registered before any click listener is set, so no login result can arrive without a
		// receiver.
		MessageManager.registerClient(client);
		//GSON
		gson = new GsonBuilder().disableHtmlEscaping().create();
		//SharedPreferences
		ConfigTools.getSharedPreferences(this);
		// 读取用户名和密码
		mEditUsername.setText(ConfigTools.getConfigValue("username", ""));
		mEditPassword.setText(ConfigTools.getConfigValue("password", ""));
		// 先判断是否需要更新
		if(Constants.updata_dialog==0){
		getNewVison(); // 每执行一次，升级弹窗数量加一
		Constants.updata_dialog+=1;
		}
		//deviceId
		Constants.deviceId = ConfigTools.getConfigValue("deviceId", "");
		// A missing deviceId is replaced by "1" and written back, so later reads find a non-empty
		// value.
		if (Constants.deviceId.equals(""))
		{
			Constants.deviceId = "1";
			ConfigTools.setConfigValue("deviceId", Constants.deviceId);
		}
		LogUtil.logE(TAG,"deviceId:"+ Constants.deviceId);
	}

	private void setListener() {
		mBtnLogin.setOnClickListener(this);
		mTxtRegister.setOnClickListener(this);
		mTxtForget.setOnClickListener(this);
		mImgSetting.setOnClickListener(this);
	}

	/**
	 * 点击登陆
	 */
	private void clickLogin() {
		String username = mEditUsername.getText().toString().trim();
		String password = mEditPassword.getText().toString().trim();
		if (StringUtil.isEmpty(username)) {
			ToastUtil.showToast(mContext, R.string.enter_username);
		} else {
			if (StringUtil.isEmpty(password)) {
				ToastUtil.showToast(mContext, R.string.enter_password);
			} else {
				// The length is checked after trimming, so " abc12 " counts as 5 characters and is
				// rejected.
				if (password.length() < 6) {
					ToastUtil.showToast(mContext, R.string.register_toast_str3);
				} else {
					// The dialog stays up until postMessage dismisses it when a login result
					// arrives.
					progressDialog = ProgressDialog
							.show(this, getResources().getString(R.string.wating_text),
									getResources().getString(R.string.logining_str),
									false);
					LoginControl lc = new LoginControl(this);
					lc.login(username, password);
				}
			}
		}
	}



	/**
	 * 记住用户密码
	 *
	 * @param psw
	 */
	private void saveAccountPsw(String account, String psw) {
		ConfigTools.setConfigValue("username", account);
		ConfigTools.setConfigValue("password", psw);
	}

	// 获取最新版本
	public void getNewVison() {
		// The base address comes from the VERSION_URI config key, with a fallback, and
		// Constants.Vison_str is appended as the path.
		doJsonStringRequest(ConfigTools.getConfigValue("VERSION_URI", "http://203.0.113.10:8066/version/"), Constants.Vison_str);
	}

	// 获取系统版本号
	public int getVersionCode() {
		// Stays 0 if the package lookup throws, so any server version code of 1 or more then
		// counts as newer.
		int versionCode = 0;

		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	// 下载升级包
	private void download(String dl) throws Exception {
		// Builds at SDK 9 and above download through DownloadService; older ones hand the URL to
		// whatever app handles ACTION_VIEW.
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			Intent it = new Intent(this, DownloadService.class);
			it.putExtra("url", dl);
			startService(it);
		} else {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(dl));
			startActivity(it);
		}
	}

	/**
	 * 对话框
	 *
	 * @param message
	 *            对话框内容
	 */
	protected void showDownloadDialog(String message) {
		/**
		 * 自定义dialog样式
		 */
		String str_message = message.replace(";", ";\n");

		final View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_message, null);
		final Dialog dialog = DialogUtil.showDialog(this, view);
		// 标题
		final TextView mTxtTitle = (TextView) view.findViewById(R.id.txt_title);
		mTxtTitle.setText(getString(R.string.update_title_alert));
		// 内容
		final TextView mTxtContent = (TextView) view
				.findViewById(R.id.txt_content);
		// str_message has a newline after each ';', so "fix A;fix B" is shown as two lines.
		mTxtContent.setText(str_message);

		// 确定按钮
		TextView mTxtConfirm = (TextView) view.findViewById(R.id.txt_confirm);
		mTxtConfirm.setText(getString(R.string.update_ok));
		// 取消按钮
		TextView mTxtCancel = (TextView) view.findViewById(R.id.txt_cancel);
		mTxtCancel.setText(getString(R.string.update_cancel));

		mTxtConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With no stored URL, confirm only closes the dialog.
				if (!Constants.APK_DOWNLOAD_URL.equals("")) {
					try {

						download(Constants.APK_DOWNLOAD_URL);
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
				dialog.dismiss();

			}
		});

		mTxtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	// 解析新版信息
	private void doJsonStringRequest(String SERVER_URI, String str) {
		// The path is appended to the base as-is, so the base must end with its own separator.
		String json_url = SERVER_URI + str;
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				json_url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A body of exactly "0" means no update; nothing else is done.
						if ("0".equals(response)) {//最新版本

						} else {
							Constants.version_str = response.toString();
							LogUtil.logE(TAG, response.toString());
							// The body is split at the first '#': the part before it is the
							// download URL, whose second '_'-separated token is the version code,
							// and the rest is the dialog text. For "A_12_B#note" with versionCode
							// 10, 12 > 10 stores "A_12_B" and shows "note". A body missing '#' or
							// '_', or with a non-numeric token, throws inside the try and only
							// logs a stack trace.
							String[] version_arr = response.split("#", 2);
							String[] str_url = version_arr[0].split("_");
							// 获取当前app版本号
							int versionCode = getVersionCode();
							try {
								if(Integer.parseInt(str_url[1]) > versionCode){//有新版本
									Constants.APK_DOWNLOAD_URL = version_arr[0]; //将版本信息赋值
									showDownloadDialog(version_arr[1]); //弹框
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, this);
		// Uses the shared TjbApp.requestQueue taken in init, so init must run before this.
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		// Only the login button stays on this screen; the other views open their own activities on
		// top.
		switch (v.getId()) {
		case R.id.btn_login:
			clickLogin();
			break;
		case R.id.txt_register:
			Intent itReg = new Intent(mContext, RegisterActivity.class);
			startActivity(itReg);
			break;
		case R.id.img_setting:
			Intent itSett = new Intent(mContext, UserSettingActivity.class);
			startActivity(itSett);
			break;
		case R.id.txt_forget:
			Intent itForget = new Intent(mContext, ForgetPwdActivity.class);
			startActivity(itForget);
			break;

		default:
			break;
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

}
