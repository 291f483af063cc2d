/*
 * Changes the signed-in user's password: the three entries are checked on the device, and only
 * input that passes is posted to the server. clickConfirm copies the trimmed text into
 * oldPassword, newPassword and rePassword, and sendInfo later reads those fields to build the
 * modify_password body, so they carry state from one call to the next. doJsonObjectRequest queues
 * a POST on the shared Volley queue and shows a loading dialog. onResponse and onErrorResponse
 * close that dialog and toast the outcome.
 */
package com.nortaza.tjbnew;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class PersonalPasswordActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    private static final String TAG = PersonalPasswordActivity.class
            .getSimpleName();
    private EditText mEditOldPassword; // 旧密码输入
    private EditText mEditNewPassword; // 新密码输入
    private EditText mEditRePassword;  // 确认密码输入
    private Button mBtnConfirm;        // 确认按钮

    public RequestQueue mQueue;
    private Context mContext;

    /**
     * These hold the values read on the last confirm tap and stay empty until the first one.
     */
    private String oldPassword="";
    private String newPassword="";
    private String rePassword="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_password);

        // initView must come first, since init sets the title on mTxtTitle and setListener uses
        // the views it looks up.
        initView();
        init();
        setListener();
    }


    private void initView(){
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mEditOldPassword = (EditText) findViewById(R.id.edit_old_password);
        mEditNewPassword = (EditText) findViewById(R.id.edit_new_password);
        mEditRePassword = (EditText) findViewById(R.id.edit_re_password);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void init(){
        mQueue = TjbApp.requestQueue;
        mContext = this;
        ConfigTools.getSharedPreferences(mContext);
        mTxtTitle.setText(getString(R.string.personal_password));
    }

    private void setListener(){
        mImgBack.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    private void clickConfirm(){
        oldPassword = mEditOldPassword.getText().toString().trim();
        newPassword = mEditNewPassword.getText().toString().trim();
        rePassword = mEditRePassword.getText().toString().trim();
        // The checks run in order and stop at the first failure, so each tap shows at most one
        // toast. For example, old "abcdef" with new "abc12" passes the empty and "000000" checks
        // and stops at the length check, because 5 < 6.
        if (StringUtil.isEmpty(oldPassword)||StringUtil.isEmpty(newPassword)||StringUtil.isEmpty(rePassword)){
            ToastUtil.showToast(mContext, R.string.edit_null);
        }else if ("000000".equals(newPassword)){
            ToastUtil.showToast(mContext, R.string.password_toast1);
        }else if (oldPassword.length()<6||newPassword.length()<6){
            ToastUtil.showToast(mContext, R.string.register_toast_str3);
        }else if (!newPassword.equals(rePassword)){
            ToastUtil.showToast(mContext, R.string.register_toast_str1);
        }else{
            sendInfo();
        }
    }
    private void sendInfo(){
        HashMap<String, Object> JsonMap = new HashMap<String, Object>();
        JsonMap.put("func", "modify_password");
        // With no stored token, the literal "0" is sent instead.
        JsonMap.put("token", ConfigTools.getConfigValue("token", "0"));
        JsonMap.put("old_password", oldPassword);
        JsonMap.put("new_password", newPassword);
        JSONObject json = new JSONObject(JsonMap);
        doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
    }

    private void doJsonObjectRequest(String url, JSONObject json) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST, url, json, this, this);
        // 20 s timeout, no retries
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with TAG lets every request from this screen be cancelled as a group through
        // RequestQueue.cancelAll(TAG).
        jsonObjectRequest.setTag(TAG);
        mQueue.add(jsonObjectRequest);
        DialogUtil.showLoadDialog(mContext);
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.img_back: // 返回
                finish();
                break;

            case R.id.btn_confirm: // 确认提交
                clickConfirm();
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
        LogUtil.logE(TAG, response.toString());
        DialogUtil.closeLoadDialog();
        try {
            // String.valueOf lets both a numeric 0 and a string "0" match "0". A missing key makes
            // get throw into the catch below, and no toast is shown.
            String status_code = String.valueOf(response.get("status_code"));
            String fun_str = String.valueOf(response.get("func"));
            // Replies for any other func are ignored without a message.
            if ("modify_password".equals(fun_str)) {
                if ("0".equals(status_code)) {
                    ToastUtil.showToast(mContext, R.string.update_success);
                } else {
                    ToastUtil.showToast(mContext, R.string.update_fail);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
