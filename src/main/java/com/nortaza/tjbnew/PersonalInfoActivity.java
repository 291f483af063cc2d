/*
 * Profile editing screen: on start it queries the user's profile from the server and fills the
 * name, phone, email and gender fields, and the confirm button sends the edited phone, email and
 * gender back. init starts InitAsycs, which builds the query off the main thread, shows the
 * loading dialog through runOnUiThread and queues the request. The query reply and the modify
 * reply both arrive at this activity's onResponse, which tells them apart by the "func" field. The
 * name is shown but never sent.
 */
package com.nortaza.tjbnew;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人信息页面
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    private final static String TAG = PersonalInfoActivity.class.getSimpleName();

    /**
     * 姓名
     */
    private EditText mEditName;
    /**
     * 手机号
     */
    private EditText mEditPhone;
    /**
     * 电子邮箱
     */
    private EditText mEditEmail;
    /**
     * 性别
     */
    private Spinner mSpinnerGender;
    /**
     * 确认按钮
     */
    private Button mBtnConfirm;
    private RequestQueue mQueue;
    private Context mContext;
    /**
     * Values from the query reply; initInfo copies them into the views, and sex is used as the
     * spinner position.
     */
    private String name = "";
    private String phone = "";
    private String email = "";
    private int sex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        initView();
        init();
        setListener();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mEditName = (EditText) findViewById(R.id.edit_name);
        mEditPhone = (EditText) findViewById(R.id.edit_phone);
        mEditEmail = (EditText) findViewById(R.id.edit_email);
        mSpinnerGender = (Spinner) findViewById(R.id.spinner_gender);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void init() {
        mQueue = TjbApp.requestQueue;
        mContext = this;
        mTxtTitle.setText(getString(R.string.personal_info));
        // The profile query is started from an AsyncTask; its reply later fills the fields through
        // onResponse.
        new InitAsycs().execute(1000);
    }

    private void setListener() {
        mImgBack.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    private void initInfo() {
        // An empty name from the server, or no userName key at all, falls back to the logged-in
        // username.
        if (StringUtil.isEmpty(name)) {
            name = Constants.username;
        }
        mEditName.setText(name);
        mEditPhone.setText(phone);
        mEditEmail.setText(email);
        // Any exception from the spinner selection is printed, and the text fields filled above
        // stay as they are.
        try {
            mSpinnerGender.setSelection(sex, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Sends the edit boxes' text untrimmed, read again here rather than taken from the trimmed
     * fields set in onClick, and sends the gender as the spinner's position. The token comes from
     * Constants.token_string, while the query reads it from stored config.
     */
    private void UpdateUserInfoNet() {
        try {
            JSONObject jso = new JSONObject();
            jso.put("func", "SLW_modify_personal_info");
            jso.put("token", Constants.token_string);
            jso.put("email", mEditEmail.getText().toString());
            jso.put("userGender", mSpinnerGender.getSelectedItemPosition());
            jso.put("userPhone", mEditPhone.getText().toString());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.NEW_SERVER_URI, jso,
                    PersonalInfoActivity.this, PersonalInfoActivity.this);
            // 20-second timeout and no retries, so the update is posted once.
            jsonObjectRequest.setRetryPolicy(
                    new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonObjectRequest.setTag(TAG);
            mQueue.add(jsonObjectRequest);
            DialogUtil.showLoadDialog(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.btn_confirm:
                // Both values are checked after trimming; an empty phone is reported before the
                // email is checked, and either one stops the update.
                phone = mEditPhone.getText().toString().trim();
                email = mEditEmail.getText().toString().trim();
                if (StringUtil.isEmpty(phone)) {
                    ToastUtil.showToast(mContext, R.string.edit_phone);
                    return;
                }
                if (StringUtil.isEmpty(email)) {
                    ToastUtil.showToast(mContext, R.string.edit_email);
                    return;
                }
                UpdateUserInfoNet();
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
        LogUtil.logE(TAG, response.toString());
        // Closes the loading dialog for both the query reply and the modify reply.
        DialogUtil.closeLoadDialog();
        try {
            String status_code = String.valueOf(response.get("status_code"));
            String fun_str = String.valueOf(response.get("func"));
            // data arrives as a JSON array string, and only its first element is read. Each key is
            // optional, so a missing key keeps the earlier value. An empty array, or a non-zero
            // status, leaves the views untouched.
            if ("SLW_query_personal_info".equals(fun_str)) {
                if (status_code.equals("0")) {
                    String data = String.valueOf(response.get("data"));
                    JSONArray jsoarray = new JSONArray(data);
                    if (jsoarray.length() > 0) {
                        JSONObject jso = jsoarray.getJSONObject(0);
                        if (jso.has("userName")) {
                            name = jso.getString("userName");
                        }
                        if (jso.has("email")) {
                            email = jso.getString("email");
                        }
                        if (jso.has("userPhone")) {
                            phone = jso.getString("userPhone");
                        }
                        if (jso.has("userGender")) {
                            sex = jso.getInt("userGender");
                        }
                        initInfo();
                    }
                }
            } else if ("SLW_modify_personal_info".equals(fun_str)) {
                if (status_code.equals("0")) {
                    ToastUtil.showToast(mContext, R.string.user_info_update_sucess);
                } else {
                    ToastUtil.showToast(mContext, R.string.user_info_update_fail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 查询个人信息
     */
    class InitAsycs extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("func", "SLW_query_personal_info");
                // The token comes from stored config, or "0" when none is stored.
                jso.put("token", ConfigTools.getConfigValue("token", "0"));
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.NEW_SERVER_URI, jso,
                        PersonalInfoActivity.this, PersonalInfoActivity.this);
                jsonObjectRequest.setRetryPolicy(
                        new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                jsonObjectRequest.setTag(TAG);
                // shown on the main thread, before the reply that closes it can arrive there
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.showLoadDialog(mContext);
                    }
                });
                mQueue.add(jsonObjectRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

    }
}
