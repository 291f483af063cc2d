/*
 * Lets a user type feedback, post it to the server as a JSON request and see the result in a
 * toast. onCreate finds the views, takes the shared queue and attaches listeners. A tap on confirm
 * trims the text, refuses blank input and hands the text to sendInfo, which builds the request
 * body for doJsonObjectRequest. That method queues a POST and shows a loading dialog, which
 * onResponse or onErrorResponse closes when Volley calls back.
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
import com.nortaza.tjbnew.control.LoginControl;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class PersonalOpinionActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    private static final String TAG = PersonalOpinionActivity.class
            .getSimpleName();
    private EditText mEditOpinion; // 意见输入
    private Button mBtnConfirm;    // 提交按钮

    /**
     * Set in init to the application-wide Volley queue from TjbApp, so requests from this screen
     * share one queue with the rest of the app.
     */
    public RequestQueue mQueue;
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_opinion);

        // initView has to run first, because init writes the title into mTxtTitle and setListener
        // attaches to views that initView looks up.
        initView();
        init();
        setListener();
    }

    private void initView(){
        // mImgBack and mTxtTitle are not declared in this class, so they are fields inherited from
        // BaseActivity.
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mEditOpinion = (EditText) findViewById(R.id.edit_opinion);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void init(){
        mQueue = TjbApp.requestQueue;
        mContext = this;
        mTxtTitle.setText(getString(R.string.personal_opinion));
    }

    private void setListener(){
        mImgBack.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    private void sendInfo(String contact){
        HashMap<String, Object> JsonMap = new HashMap<>();
        JsonMap.put("func", "feed_back");
        // When no token is stored, the literal "0" is sent in its place.
        JsonMap.put("token", ConfigTools.getConfigValue("token", "0"));
        JsonMap.put("user_id", "");
        JsonMap.put("content", contact);
        JSONObject json = new JSONObject(JsonMap);
        doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
    }

    private void doJsonObjectRequest(String url, JSONObject json) {
        LogUtil.logE(TAG,"\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30"+url+json.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST, url, json, this, this);
        // 20 s timeout, no retries
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(LoginControl.class.getSimpleName());
        mQueue.add(jsonObjectRequest);
        // The dialog is shown only after the request is queued, and each of the two Volley
        // callbacks below closes it.
        DialogUtil.showLoadDialog(mContext);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.img_back: // 返回
                finish();
                break;

            case R.id.btn_confirm: // 确认提交
                // Trimming first means input made only of spaces counts as empty, shows the
                // edit_null toast and is never sent.
                String contact = mEditOpinion.getText().toString().trim();
                if (StringUtil.isEmpty(contact)){
                    ToastUtil.showToast(mContext, R.string.edit_null);
                }else{
                    sendInfo(contact);
                }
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
        LogUtil.logE(TAG,"\u93ba\u30e6\u6579\u9359\u509b\u669f\u951b\ufffd"+response.toString());
        DialogUtil.closeLoadDialog();
        try {
            // String.valueOf makes a numeric 0 and a string "0" both compare equal to "0" below.
            // If either key is missing, get throws, the catch swallows it and no toast appears.
            String status_code = String.valueOf(response.get("status_code"));
            String fun_str = String.valueOf(response.get("func"));
            // A reply whose func is not feed_back is dropped without any message to the user.
            if ("feed_back".equals(fun_str)) {
                if ("0".equals(status_code)) {
                    ToastUtil.showToast(mContext, R.string.response_send_success);
                } else {
                    ToastUtil.showToast(mContext, R.string.response_send_fail);

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
