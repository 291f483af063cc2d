/*
 * Lets the user set, for three credential types (codes "0", "1", "2"), the next inspection date,
 * an interval in years and a reminder on/off switch for the current device, then sends them to the
 * server and caches them locally. On create, queryCredential loads all six date/interval strings
 * and the switch state from the device-settings content provider row whose dev_id is
 * Constants.CAR_ID, and shows the type "0" pair. The radio buttons change which pair the two
 * fields show and set credentialType. Confirm validates the fields, copies them into the chosen
 * pair and posts a SetDevYearCheck request; the provider is written back only when the reply has
 * status_code "0".
 */
package com.nortaza.tjbnew;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, check-change and Volley response/error listener, so replies to
 * every request it sends arrive in onResponse or onErrorResponse below.
 */
public class CredentialCheckActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Response.Listener<JSONObject>,
        Response.ErrorListener {
    private static final String TAG = CredentialCheckActivity.class
            .getSimpleName();
    private Context mContext;
    private RadioButton mRbDriving, mRbDrivingCar, mRbSafety;
    private EditText mEditNextDate, mEditYear;
    private ImageView mImgSwitch;
    private Button mBtnConfirm;
    private String nextDate, yearGap;
    /**
     * Holds "1" or "0" to match the switch image; it is sent as the request's status and copied
     * into credentialStatus by sendInfo.
     */
    private String status = "1";// 状态
    /**
     * Kept in step with status and the switch image by queryCredential and the img_switch click
     * branch.
     */
    public boolean isSwitch = true;
    /**
     * Set by the checked radio button; the default "0" matches queryCredential showing the type
     * "0" pair first.
     */
    private String credentialType = "0";// 证件类型
    /**
     * These six strings cache one date and one interval per credential type; they start empty, are
     * filled from the provider, are changed by sendInfo and are all written back by
     * saveCredential.
     */
    private String devStrDrivingPerieNextCheckDateTime = "";
    private String devStrDrivingPerieInteralTime = "";
    private String devStrDrivingLiceenseNextCheckDateTime = "";
    private String devStrDrivingLiceenseInteralTime = "";
    private String devStrInsuranceNextCheckDateTime = "";
    private String devStrInsuranceInteralTime = "";
    /**
     * Mirrors the provider's credential_status column; with no stored row it stays "0", so the
     * switch starts off.
     */
    private String credentialStatus = "0";// 开关0:关，1:开
    public TjbApp app;
    public RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credential_check);

        // initView must run first, because init sets the title and queryCredential writes into the
        // views; listeners are attached last.
        initView();
        init();
        setListener();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mEditNextDate = (EditText) findViewById(R.id.edit_next_date);
        mEditYear = (EditText) findViewById(R.id.edit_year);
        mRbDriving = (RadioButton) findViewById(R.id.rb_driving);
        mRbDrivingCar = (RadioButton) findViewById(R.id.rb_driving_car);
        mRbSafety = (RadioButton) findViewById(R.id.rb_safety);
        mImgSwitch = (ImageView) findViewById(R.id.img_switch);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void init() {
        app = (TjbApp) getApplicationContext();
        // Uses the app-wide Volley queue, so requests are tagged with TAG for identification.
        mQueue=TjbApp.requestQueue;
        mContext = this;
        ConfigTools.getSharedPreferences(mContext);
        mTxtTitle.setText(getString(R.string.setting_inspection));

        queryCredential();
    }

    private void setListener() {
        mImgBack.setOnClickListener(this);
        mEditNextDate.setOnClickListener(this);
        mImgSwitch.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mRbDriving.setOnCheckedChangeListener(this);
        mRbDrivingCar.setOnCheckedChangeListener(this);
        mRbSafety.setOnCheckedChangeListener(this);
    }

    /**
     * Shows one credential pair in the two fields; used after loading and on each radio change.
     */
    public void setEditdate(String date, String years) {
        mEditNextDate.setText(date);
        mEditYear.setText(years);
    }

    /**
     * Reads nextDate from the field, but yearGap must already have been read by the caller. The
     * first failing check shows its toast and the method returns false. For example, yearGap "0"
     * fails the range check and shows Fill_interval2, while "5" passes.
     */
    private boolean checkData() {
        boolean isRight = false;
        nextDate = mEditNextDate.getText().toString();
        if (StringUtil.isEmpty(nextDate)) {
            ToastUtil.showToast(mContext, R.string.fill_next_time);
        } else if (StringUtil.isEmpty(yearGap)) {
            ToastUtil.showToast(mContext, R.string.Fill_interval);
        } else if (Integer.parseInt(yearGap) < 1 | Integer.parseInt(yearGap) > 65534) {// 范围1~65534
            ToastUtil.showToast(mContext, R.string.Fill_interval2);
        } else if (StringUtil.isEmpty(credentialType)) {
            ToastUtil.showToast(mContext, R.string.type_of_document);
        } else if (StringUtil.isEmpty(status)){
            ToastUtil.showToast(mContext, R.string.Alert_state);
        } else {
            isRight = true;
        }

        return isRight;

    }

    /**
     * Does nothing when CAR_ID is null or empty, leaving the defaults. If several rows match, the
     * last one's values win because each loop pass overwrites the fields. A column holding null
     * yields a null string.
     */
    private void queryCredential() {
        if (Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)) {
            Cursor cursor = getContentResolver().query(
                    Constants.DEV_SETTINGS_URI, null,
                    "dev_id=?",
                    new String[] { Constants.CAR_ID }, null);
            while (cursor != null && cursor.moveToNext()) {
                devStrDrivingPerieNextCheckDateTime = cursor
                        .getString(cursor
                                .getColumnIndex("devStrDrivingPerieNextCheckDateTime"));
                devStrDrivingPerieInteralTime = cursor.getString(cursor
                        .getColumnIndex("devStrDrivingPerieInteralTime"));
                devStrDrivingLiceenseNextCheckDateTime = cursor
                        .getString(cursor
                                .getColumnIndex("devStrDrivingLiceenseNextCheckDateTime"));
                devStrDrivingLiceenseInteralTime = cursor
                        .getString(cursor
                                .getColumnIndex("devStrDrivingLiceenseInteralTime"));
                devStrInsuranceNextCheckDateTime = cursor.getString(cursor
                        .getColumnIndex("devStrInsuranceNextCheckDateTime"));
                devStrInsuranceInteralTime = cursor.getString(cursor
                        .getColumnIndex("devStrInsuranceInteralTime"));
                credentialStatus = cursor.getString(cursor
                        .getColumnIndex("credential_status"));
            }
            if (cursor != null) {
                cursor.close();
            }

            // Always shows the type "0" pair after loading, whatever radio button the layout
            // checks.
            setEditdate(devStrDrivingPerieNextCheckDateTime,
                    devStrDrivingPerieInteralTime);

            // Only an exact "0" turns the switch off; any other value, null included, turns it on.
            if ("0".equals(credentialStatus)) {
                isSwitch = false;
                status = "0";
                mImgSwitch.setImageResource(R.drawable.checkbox_off);
            } else {
                status = "1";
                mImgSwitch.setImageResource(R.drawable.checkbox_on);
                isSwitch = true;
            }

        }
    }

    /**
     * Writes all six pairs, not just the edited one, so the other types keep the values loaded at
     * start. It is called only from onResponse after a successful reply.
     */
    private void saveCredential() {
        if (Constants.CAR_ID != null && !"".equals(Constants.CAR_ID)) {
            ContentValues values = new ContentValues();
            values.put("dev_id", Constants.CAR_ID);
            values.put(
                    "devStrDrivingPerieNextCheckDateTime",
                    devStrDrivingPerieNextCheckDateTime);
            values.put("devStrDrivingPerieInteralTime",
                    devStrDrivingPerieInteralTime);
            values.put(
                    "devStrDrivingLiceenseNextCheckDateTime",
                    devStrDrivingLiceenseNextCheckDateTime);
            values.put(
                    "devStrDrivingLiceenseInteralTime",
                    devStrDrivingLiceenseInteralTime);
            values.put(
                    "devStrInsuranceNextCheckDateTime",
                    devStrInsuranceNextCheckDateTime);
            values.put("devStrInsuranceInteralTime",
                    devStrInsuranceInteralTime);
            values.put("credential_status", credentialStatus);

            int number = getContentResolver().update(Constants.DEV_SETTINGS_URI,
                    values, "dev_id=?",
                    new String[] { Constants.CAR_ID });

            // no row for this device yet: insert one with default settings
            if (number <= 0) {
                values.put("speed_value", "0");
                values.put("limit_stop_time", "");
                values.put("limit_stop_stauts", "0");
                values.put("limit_driving_start", "");
                values.put("limit_driving_stop", "");
                values.put("limit_driving_status", "0");
                values.put("sos_first", "");
                values.put("sos_second", "");
                values.put("sos_third", "");
                values.put("sos_type", "0");
                values.put("maintenance_start", "");
                values.put("maintenance_distance", "");
                values.put("maintenance_cycle", "");
                values.put("maintenance_status", "0");
                values.put("lat", "");
                values.put("lng", "");
                values.put("radius", "0");
                values.put("modeltype", "0");

                // The insert reuses values, so the new row holds dev_id, all credential columns
                // and the defaults added above.
                getContentResolver()
                        .insert(Constants.DEV_SETTINGS_URI, values);
            }

        }
    }

    /**
     * Copies the validated date and interval into the pair chosen by credentialType; any other
     * code updates none. These in-memory fields change at once, so switching radio buttons shows
     * the new values before any reply arrives.
     */
    private void sendInfo() {
        if (!StringUtil.isEmpty(Constants.CAR_ID)) {
            if ("0".equals(credentialType)) {
                devStrDrivingPerieNextCheckDateTime = nextDate;
                devStrDrivingPerieInteralTime = yearGap;

            } else if ("1".equals(credentialType)) {
                devStrDrivingLiceenseNextCheckDateTime = nextDate;
                devStrDrivingLiceenseInteralTime = yearGap;

            } else if ("2".equals(credentialType)) {
                devStrInsuranceNextCheckDateTime = nextDate;
                devStrInsuranceInteralTime = yearGap;
            }

            credentialStatus = status;

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("func", "SetDevYearCheck");
            // Takes the token from the saved config, or "0" when none is stored.
            map.put("token", ConfigTools.getConfigValue("token", "0"));
            map.put("dev_id", Constants.CAR_ID);
            map.put("next_time", nextDate);
            map.put("nj_type", credentialType);
            map.put("interval_year", yearGap);
            map.put("status", status);

            JSONObject json = new JSONObject(map);
            doJsonObjectRequest(Constants.NEW_SERVER_URI2, json);
        }
    }

    /**
     * Logs a token-masked copy of the request, posts it with this activity as both listeners, and
     * shows a load dialog that each callback closes.
     */
    private void doJsonObjectRequest(String url, JSONObject json) {
        LogUtil.logE(TAG, "\u9359\u6226\ufffd\u4f78\u5f2c\u93c1\u5e2e\u7d30" + toLogString(json));
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST, url, json, this, this);
        // Uses a 20000 ms timeout and 0 retries, so each confirm makes a single attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(TAG);
        mQueue.add(jsonObjectRequest);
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
            case R.id.btn_confirm:
                // Read here because checkData reads only the date field.
                yearGap = mEditYear.getText().toString();
                if (checkData()) {
                    sendInfo();
                }
                break;
            case R.id.edit_next_date:
                // An empty field is first filled with today's date in yyyy-MM-dd form, so the
                // split below gets year, month and day parts.
                nextDate = mEditNextDate.getText().toString().trim();
                if (StringUtil.isEmpty(nextDate)) {
                    nextDate = StringUtil.getCurrTime("yyyy-MM-dd");
                    mEditNextDate.setText(nextDate);
                }
                // The month part is reduced by one because DatePickerDialog counts months from 0;
                // for example a month part "03" opens the picker at month 2.
                String[] nextDateArr = nextDate.split("-");
                DatePickerDialog startDialog = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Formats back to yyyy-MM-dd, adding one to the 0-based month and
                                // zero-padding; monthOfYear 2 and dayOfMonth 5 give "-03-05".
                                nextDate = year + "-"
                                        + String.format("%02d", (monthOfYear + 1))
                                        + "-"
                                        + String.format("%02d", dayOfMonth);
                                mEditNextDate.setText(nextDate);
                            }
                        },
                        Integer.valueOf(nextDateArr[0]).intValue(), Integer
                                .valueOf(nextDateArr[1]).intValue() - 1, Integer
                                .valueOf(nextDateArr[2]).intValue()
                );
                startDialog.show();

                break;
            case R.id.img_switch:
                // Only changes the switch state and image; nothing is sent or stored until confirm
                // succeeds.
                if (isSwitch) {
                    isSwitch = false;
                    status = "0";
                    mImgSwitch.setImageResource(R.drawable.checkbox_off);
                } else {
                    status = "1";
                    mImgSwitch.setImageResource(R.drawable.checkbox_on);
                    isSwitch = true;
                }
                break;
            case R.id.img_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The callback also fires for a button that became unchecked; only the newly checked one
        // changes the type and the shown pair.
        int id = buttonView.getId();
        if (isChecked) {
            if (id == R.id.rb_driving) {
                credentialType = "0";
                setEditdate(devStrDrivingPerieNextCheckDateTime,
                        devStrDrivingPerieInteralTime);
            } else if (id == R.id.rb_driving_car) {
                credentialType = "1";
                setEditdate(devStrDrivingLiceenseNextCheckDateTime,
                        devStrDrivingLiceenseInteralTime);
            } else if (id == R.id.rb_safety) {
                credentialType = "2";
                setEditdate(devStrInsuranceNextCheckDateTime,
                        devStrInsuranceInteralTime);
            }
        }

    }

    /**
     * Shows a failure toast and closes the dialog opened by doJsonObjectRequest.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        ToastUtil.showToast(mContext, R.string.response_send_fail);
        DialogUtil.closeLoadDialog();
    }

    @Override
    public void onResponse(JSONObject response) {
        // Closes the dialog, then acts only on SetDevYearCheck replies: "0" saves to the provider
        // and shows success, "12" shows device offline, and any other code shows failure. A
        // missing key throws and is caught, so no toast appears.
        LogUtil.logE(TAG, "\u93ba\u30e6\u6579\u9359\u509b\u669f" + response.toString());
        DialogUtil.closeLoadDialog();
        LogUtil.logE(TAG, response.toString());
        try {
            String status_code = String.valueOf(response.get("status_code"));
            String fun_str = String.valueOf(response.get("func"));
            if ("SetDevYearCheck".equals(fun_str)) {
                if ("0".equals(status_code)) {
                    saveCredential();
                    ToastUtil.showToast(mContext, R.string.response_send_success);
                } else if ("12".equals(status_code)) {
                    ToastUtil.showToast(mContext, R.string.device_offline);
                } else {
                    ToastUtil.showToast(mContext, R.string.response_send_fail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
