/*
 * Personal-center screen: rows open the profile, password, company, version and feedback screens,
 * and two rows start network work on the shared Volley queue taken from TjbApp. The update row
 * sends a GET whose plain-text reply holds a version entry; if that entry names a newer version
 * code than the installed one, its first segment is kept in Constants.APK_DOWNLOAD_URL and a
 * dialog offers to download it through DownloadService. The remove row asks for confirmation, then
 * POSTs an account_cancle request; a success reply clears stored config and the app's list and
 * restarts at LoginActivity in a new task. Each request shows the loading dialog once queued, and
 * its listeners close it.
 */
package com.nortaza.tjbnew;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.service.DownloadService;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 个人中心页面
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener,
        Response.Listener<JSONObject>, Response.ErrorListener {
    /**
     * Used both as the log tag and as the tag on queued JSON requests.
     */
    private static final String TAG = PersonalActivity.class.getSimpleName();
    /**
     * Application object, used after a successful account removal to call clearList.
     */
    public TjbApp app;
    private TextView mTxtUsername;
    /**
     * 个人信息
     */
    private TextView mTxtPersonalInfo;
    /**
     * 修改密码
     */
    private TextView mTxtPersonalPassword;
    /**
     * 公司信息
     */
    private TextView mTxtPersonalCompany;
    /**
     * 版本信息
     */
    private TextView mTxtPersonalVersion;
    /**
     * 意见反馈
     */
    private TextView mTxtPersonalOpinion;
    /**
     * 版本更新
     */
    private TextView mTxtPersonalUpdate;
    /**
     * 删除账户
     */
    private TextView mTxtPersonalRemove;
    /**
     * Shared queue from TjbApp; it is set in init, so no request can be sent before init runs.
     */
    public RequestQueue mQueue;
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        // Order matters: init fills views found by initView, and setListener comes last so no
        // click can reach mQueue or mContext before init sets them.
        initView();
        init();
        setListener();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtUsername = (TextView) findViewById(R.id.txt_username);
        mTxtPersonalInfo = (TextView) findViewById(R.id.txt_personal_info);
        mTxtPersonalPassword = (TextView) findViewById(R.id.txt_personal_password);
        mTxtPersonalCompany = (TextView) findViewById(R.id.txt_personal_company);
        mTxtPersonalVersion = (TextView) findViewById(R.id.txt_personal_version);
        mTxtPersonalOpinion = (TextView) findViewById(R.id.txt_personal_opinion);
        mTxtPersonalUpdate = (TextView) findViewById(R.id.txt_personal_update);
        mTxtPersonalRemove = (TextView) findViewById(R.id.txt_personal_remove);
    }

    private void init() {
        app = (TjbApp) this.getApplicationContext();
        mQueue = TjbApp.requestQueue;
        mContext = this;
        mTxtTitle.setText(getString(R.string.center));
        mTxtUsername.setText(Constants.username);
    }

    private void setListener() {
        mImgBack.setOnClickListener(this);
        mTxtPersonalInfo.setOnClickListener(this);
        mTxtPersonalPassword.setOnClickListener(this);
        mTxtPersonalCompany.setOnClickListener(this);
        mTxtPersonalVersion.setOnClickListener(this);
        mTxtPersonalOpinion.setOnClickListener(this);
        mTxtPersonalUpdate.setOnClickListener(this);
        mTxtPersonalRemove.setOnClickListener(this);
    }

    /**
     * Starts DownloadService with the URL in the "url" extra on API 9 and later; on older
     * platforms it opens the URL with an ACTION_VIEW intent instead. Exceptions go to the caller,
     * which catches and prints them.
     */
    private void download(String dl) throws Exception {
        if (Build.VERSION.SDK_INT >= 9) {
            Intent service = new Intent(this, DownloadService.class);
            service.putExtra("url", dl);
            startService(service);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dl));
            startActivity(intent);
        }
    }
    /*
     * 显示更新消息框
     */
    @SuppressLint("InflateParams")
    private void showUpdateVersion() {
        // Inflated without a parent so it can be handed to DialogUtil.showDialog; the children
        // below are then found through this view, not through the activity.
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_message, null);
        final Dialog dialog = DialogUtil.showDialog(this, view);
        TextView mTxtTitle = (TextView) view.findViewById(R.id.txt_title);
        mTxtTitle.setText(getString(R.string.update_title));
        TextView mTxtContent = (TextView) view.findViewById(R.id.txt_content);
        mTxtContent.setText(getString(R.string.update_content));
        TextView mTxtConfirm = (TextView) view.findViewById(R.id.txt_confirm);
        mTxtConfirm.setText(getString(R.string.now_update));
        TextView mTxtCancel = (TextView) view.findViewById(R.id.txt_cancel);
        mTxtCancel.setText(getString(R.string.wait));
        mTxtConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download starts only when the version check has stored a URL; the dialog is
                // dismissed either way, including when download throws.
                if (!Constants.APK_DOWNLOAD_URL.equals(""))
                    try {
                        download(Constants.APK_DOWNLOAD_URL);
                    } catch (Exception e) {

                        e.printStackTrace();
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

    /**
     * 删除账户dialog
     */
    @SuppressLint("InflateParams")
    private void showRemoveDialog() {
        // Same layout as the update dialog, but only the message is set here, so the title and
        // button labels are whatever the layout holds.
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_message, null);
        final Dialog dialog = DialogUtil.showDialog(this, view);
        TextView mTxtContent = (TextView) view.findViewById(R.id.txt_content);
        mTxtContent.setText(getString(R.string.dialog_remove_content));
        TextView mTxtConfirm = (TextView) view.findViewById(R.id.txt_confirm);
        TextView mTxtCancel = (TextView) view.findViewById(R.id.txt_cancel);
        mTxtConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses first, then sends the request, whose loading dialog and reply are
                // handled by doJsonObjectRequest and onResponse.
                dialog.dismiss();
                accountCancle();
            }
        });
        mTxtCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除帐户
     */
    public void accountCancle() {
        // func names the action and is read back from the reply by onResponse to match it; token
        // comes from stored config, or "0" when none is stored.
        HashMap<String, Object> req = new HashMap<String, Object>();
        req.put("func", "account_cancle");
        req.put("token", ConfigTools.getConfigValue("token", "0"));
        JSONObject json = new JSONObject(req);
        doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
    }
    /*
     * 检测版本更新
     */
    private void doJsonStringRequest(String baseurl, String paramsurl) {
        // The URL is a plain concatenation of the base and the parameter string; only the
        // parameter part is logged.
        String url = baseurl + paramsurl;
        LogUtil.logE(TAG, paramsurl);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DialogUtil.closeLoadDialog();
                        LogUtil.logE(TAG, response.toString());
                          // A reply of "0" ends here, after the loading dialog is closed.
                          // Otherwise the reply is split on "#" and its first part on "_": for
                          // "x_7#y" the first part is "x_7" and the code 7 is compared with the
                          // installed version code. With 6 installed, "x_7" becomes
                          // APK_DOWNLOAD_URL and the update dialog opens; with 7 or more, a toast
                          // says the version is current.
                          if (!response.equals("0")) {
                            Constants.version_str = response.toString();
                            String[] version_arr = response.split("#");
                            String[] str_url = version_arr[0].split("_");
                            int versionCode = StringUtil.getVersionCode(mContext);
                            // A first part with no "_" or a non-numeric code throws here and is
                            // only printed, so the user sees neither dialog nor toast.
                            try {
                                if (Integer.parseInt(str_url[1]) > versionCode) {
                                    Constants.APK_DOWNLOAD_URL=version_arr[0];
                                    showUpdateVersion();
                                } else {
                                    ToastUtil.showToast(mContext,
                                            R.string.is_new_version);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, this);
        mQueue.add(stringRequest);
        DialogUtil.showLoadDialog(mContext);
    }
    private void doJsonObjectRequest(String url, JSONObject json) {
        // 请求体中含有token，不写入日志
        LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30" + url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, this, this);
        // 20-second timeout with zero retries, so the POST is sent once and a slow server ends in
        // onErrorResponse rather than in a repeated request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging lets the queue cancel this screen's requests together with cancelAll(TAG).
        jsonObjectRequest.setTag(TAG);
        mQueue.add(jsonObjectRequest);
        DialogUtil.showLoadDialog(mContext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.txt_personal_info:
                Intent intent1 = new Intent(this, PersonalInfoActivity.class);
                startActivity(intent1);
                break;
            case R.id.txt_personal_password:
                Intent intent2 = new Intent(this,
                        PersonalPasswordActivity.class);
                startActivity(intent2);
                break;
            case R.id.txt_personal_company:
                Intent intent3 = new Intent(this,
                        PersonalCompanyActivity.class);
                startActivity(intent3);
                break;
            case R.id.txt_personal_version:
                Intent intent4 = new Intent(this,
                        PersonalVersionActivity.class);
                startActivity(intent4);
                break;
            case R.id.txt_personal_opinion:
                Intent intent5 = new Intent(this,
                        PersonalOpinionActivity.class);
                startActivity(intent5);
                break;
            case R.id.txt_personal_update:
                // The base URL comes from the "VERSION_URI" config value, with a built-in address
                // as fallback, and Constants.Vison_str is appended to it.
                doJsonStringRequest(ConfigTools.getConfigValue("VERSION_URI", "http://203.0.113.10:8066/version/"), Constants.Vison_str);
                break;
            case R.id.txt_personal_remove:
                showRemoveDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Handles failures of both the version check and the account request, showing a toast and
        // closing the loading dialog.
        ToastUtil.showToast(mContext, R.string.response_send_fail);
        DialogUtil.closeLoadDialog();
    }

    @Override
    public void onResponse(JSONObject response) {
        DialogUtil.closeLoadDialog();
        LogUtil.logE(TAG, response.toString());
        try {
            // A reply missing status_code or func throws and is only printed. Only account_cancle
            // replies are acted on, and a non-zero status leaves the user on this screen without a
            // message.
            String status_code = String.valueOf(response.get("status_code"));
            String fun_str = String.valueOf(response.get("func"));
            if ("account_cancle".equals(fun_str)) {
                    if ("0".equals(status_code)) {
                        ConfigTools.setConfigValueClear();
                        app.clearList();
                        Intent intent = new Intent(this, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK makes LoginActivity the root of a fresh task,
                        // so Back cannot return to screens opened before the account was removed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
              }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
}
