/*
 * Shows a device's details, passed in as the serializable "dev_detail" intent extra, and lets the
 * user edit some of them and send the changes to the server. init fills read-only text views from
 * the DevDetail; the edit title button hides five of them and shows the matching edit fields. The
 * save title button works only after that, building a one-element JSON array from the five fields
 * and posting a modify_Additional request with the device id. The reply only produces a toast.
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
import com.nortaza.tjbnew.bean.DevDetail;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and Volley response/error listener, so its request's reply is
 * handled in onResponse or onErrorResponse below.
 */
public class DevInfoActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    public static final String TAG = DevInfoActivity.class.getSimpleName();
    private TextView mTxtBrand, mTxtModels, mTxtDate, mTxtImei, mTxtNumber, mTxtOwner, mTxtBirthday, mTxtPhone, mTxtSim;
    private EditText mEditBrand, mEditModels, mEditDate, mEditNumber, mEditPhone;
    private Button mBtnConfirm;
    /**
     * Stays false until edit() runs; the save button does nothing until then.
     */
    private boolean isEdit = false;
    private DevDetail detail;
    /**
     * The device id sent with the save request; it stays null when no detail was passed, and save
     * then sends nothing.
     */
    private String selectId;
    public TjbApp app;
    public RequestQueue mQueue;
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_info);

        initView();
        init();
        setListener();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtTitleRight = (TextView) findViewById(R.id.txt_title_right);
        mTxtTitleRight2 = (TextView) findViewById(R.id.txt_title_right2);

        mTxtBrand = (TextView) findViewById(R.id.txt_brand);
        mTxtModels = (TextView) findViewById(R.id.txt_models);
        mTxtDate = (TextView) findViewById(R.id.txt_date);
        mTxtImei = (TextView) findViewById(R.id.txt_imei);
        mTxtNumber = (TextView) findViewById(R.id.txt_number);
        mTxtOwner = (TextView) findViewById(R.id.txt_owner);
        mTxtBirthday = (TextView) findViewById(R.id.txt_birthday);
        mTxtPhone = (TextView) findViewById(R.id.txt_phone);
        mTxtSim = (TextView) findViewById(R.id.txt_sim);

        mEditBrand = (EditText) findViewById(R.id.edit_brand);
        mEditModels = (EditText) findViewById(R.id.edit_models);
        mEditDate = (EditText) findViewById(R.id.edit_date);
        mEditNumber = (EditText) findViewById(R.id.edit_number);
        mEditPhone = (EditText) findViewById(R.id.edit_phone);

        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void init() {
        app = (TjbApp) getApplicationContext();
        mQueue = TjbApp.requestQueue;
        mContext = this;
        mTxtTitle.setText(getString(R.string.dev_info));
        mTxtTitleRight.setText(getString(R.string.save));
        mTxtTitleRight.setTextColor(getResources().getColor(R.color.white));
        mTxtTitleRight.setBackgroundResource(R.drawable.corners_info_bg);
        mTxtTitleRight.setVisibility(View.VISIBLE);
        mTxtTitleRight.setPadding(15, 5, 15, 5);

        mTxtTitleRight2.setText(getString(R.string.edit));
        mTxtTitleRight2.setTextColor(getResources().getColor(R.color.white));
        mTxtTitleRight2.setBackgroundResource(R.drawable.corners_info_bg);
        mTxtTitleRight2.setVisibility(View.VISIBLE);
        mTxtTitleRight2.setPadding(15, 5, 15, 5);
        // The extra may be absent, in which case every view keeps its layout text.
        detail = (DevDetail) getIntent().getSerializableExtra("dev_detail");

        // Only the date and number edit fields are prefilled; brand, models and phone start with
        // whatever the layout holds. The owner comes from Constants.username rather than the
        // detail.
        if (detail != null) {
            selectId = detail.getDev_id();
            mTxtDate.setText(detail.getDev_produce_datetime());
            mTxtImei.setText(detail.getDev_SN());
            mTxtNumber.setText(detail.getDev_car_number());
            mTxtOwner.setText(Constants.username);
            mTxtSim.setText(detail.getDev_sim());

            // edittext
            mEditDate.setText(detail.getDev_produce_datetime());
            mEditNumber.setText(detail.getDev_car_number());

        }
    }

    private void setListener() {
        mImgBack.setOnClickListener(this);
        mTxtTitleRight.setOnClickListener(this);
        mTxtTitleRight2.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    /**
     * Swaps the five text views for edit fields. Nothing in this class switches back, so isEdit
     * stays true for the rest of the activity.
     */
    private void edit() {
        mTxtBrand.setVisibility(View.GONE);
        mTxtModels.setVisibility(View.GONE);
        mTxtDate.setVisibility(View.GONE);
        mTxtNumber.setVisibility(View.GONE);
        mTxtPhone.setVisibility(View.GONE);

        mEditBrand.setVisibility(View.VISIBLE);
        mEditModels.setVisibility(View.VISIBLE);
        mEditDate.setVisibility(View.VISIBLE);
        mEditNumber.setVisibility(View.VISIBLE);
        mEditPhone.setVisibility(View.VISIBLE);
        isEdit = true;
    }

    /**
     * Wraps the five values in one object inside a one-element array. The parameter order puts
     * phone before number, matching the call in onClick. Returns null if building fails, which
     * save treats as nothing to send.
     */
    private JSONArray getJSONObject(String carBrands, String carModels, String carOutputTime, String carOwnerPhone, String carNum) {
        JSONArray array = null;
        try {
            array = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("car_brands", carBrands);
            jsonObj.put("car_models", carModels);
            jsonObj.put("car_outputTime", carOutputTime);
            jsonObj.put("car_ownerPhone", carOwnerPhone);
            jsonObj.put("car_num", carNum);
            array.put(jsonObj);
        } catch (Exception e) {
            array = null;
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Does nothing when there is no device id or no data; otherwise posts the array under "data",
     * with the token taken from config (or "0").
     */
    private void save(JSONArray data) {
        if (!StringUtil.isEmpty(selectId)) {
            if (data != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("func", "modify_Additional");
                map.put("token", ConfigTools.getConfigValue("token", "0"));
                map.put("dev_id", selectId);
                map.put("data", data);
                JSONObject json = new JSONObject(map);
                doJsonObjectRequest(Constants.NEW_SERVER_URI, json);
            }
        }
    }
    /**
     * Uses a 20000 ms timeout and 0 retries, so one attempt. Logs the url and a token-masked copy
     * after enqueueing, then shows a load dialog that each callback closes.
     */
    private void doJsonObjectRequest(String url, JSONObject json) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST, url, json, this, this);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(TAG);
        mQueue.add(jsonObjectRequest);
        LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f7d\ue1ec\u59f9\u50a6\u7d30" + url + toLogString(json));
        DialogUtil.showLoadDialog(mContext);
    }

    // copy of the request for logging, with the token masked
    private String toLogString(JSONObject json) {
        try {
            JSONObject copy = new JSONObject(json.toString());
            if (copy.has("token")) {
                copy.put("token", "***");
            }
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm only closes the screen; it does not save.
            case R.id.btn_confirm:
                finish();
                break;
            case R.id.img_back:
                finish();
                break;
            // Ignored unless edit mode is on, so values are read only from visible edit fields.
            case R.id.txt_title_right:// save
                if (isEdit) {
                    String brands = mEditBrand.getText().toString().trim();
                    String models = mEditModels.getText().toString().trim();
                    String date = mEditDate.getText().toString().trim();
                    String number = mEditNumber.getText().toString().trim();
                    String phone = mEditPhone.getText().toString().trim();
                    JSONArray array = getJSONObject(brands, models, date, phone, number);
                    save(array);
                }
                break;
            case R.id.txt_title_right2:// edit
                edit();
                break;
            default:
                break;
        }
    }


    /**
     * Shows a failure toast and closes the load dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        ToastUtil.showToast(mContext, R.string.response_send_fail);
        DialogUtil.closeLoadDialog();
    }

    /**
     * Closes the dialog and handles only modify_Additional replies, with "0" meaning success and
     * any other code failure. A missing key throws and is caught, so no toast appears.
     */
    @Override
    public void onResponse(JSONObject response) {
        LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u5a11\u581f\u4f05\u951b\ufffd" + response.toString());
        DialogUtil.closeLoadDialog();
        try {
            String fun_str = String.valueOf(response.get("func"));
            String status_code = String.valueOf(response.get("status_code"));
            if ("modify_Additional".equals(fun_str)) {
                if ("0".equals(status_code)) {
                    ToastUtil.showToast(mContext, R.string.save_success);
                } else {
                    ToastUtil.showToast(mContext, R.string.save_fail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
