/*
 * Collects a time zone offset in whole hours, an east or west direction and a device SIM number,
 * then opens the SMS app with a command text for that number. init sets the direction to east, and
 * the two option rows switch it through changeZoneDirection. sendTimeZone checks the input and
 * builds the text, and doSendSMSTo hands it to the messaging app.
 */
package com.nortaza.tjbnew;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaza.tjbnew.utils.StringUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

public class TimeZoneActivity extends BaseActivity implements android.view.View.OnClickListener {

	private LinearLayout eastlayout,westlayout;
	private EditText mEditJetLag;
	private EditText mEditDevSim;
	private Button mEditok;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timezone);
		initView();
		init();
		setListener();
	}
	
	/**
	 * 1 is east and 2 is west; it picks the TZE or TZW prefix.
	 */
	private int mZoneDirection = 1;
	private void initView(){

		TextView ttv = (TextView) findViewById(R.id.txt_title);
		ttv.setText(getString(R.string.zonesetting));
		mImgBack = (ImageView) findViewById(R.id.img_back);
		eastlayout = (LinearLayout) findViewById(R.id.eastlayout);
		westlayout = (LinearLayout) findViewById(R.id.westlayout);
		
		mEditJetLag = (EditText) findViewById(R.id.edit_jet_lag);
		mEditDevSim = (EditText) findViewById(R.id.edit_dev_sim);
		
		mEditok = (Button) findViewById(R.id.editok);
	}
	
	private void init(){
		mContext = this;
		changeZoneDirection(1);
	}
	
	private void setListener(){
		mImgBack.setOnClickListener(this);
		eastlayout.setOnClickListener(this);
		westlayout.setOnClickListener(this);
		mEditok.setOnClickListener(this);
	
	}
	
	
	private void changeZoneDirection(int type){
		if(type == 1){
			mZoneDirection = 1;
			westlayout.setSelected(false);
			eastlayout.setSelected(true);
			
		} else if (type == 2){
			
			mZoneDirection = 2;
			westlayout.setSelected(true);
			eastlayout.setSelected(false);
		}
		
	}
	
	
	
	private void sendTimeZone() {
		String timezone = mEditJetLag.getText().toString().trim();
		String devsim = mEditDevSim.getText().toString().trim();
		
		if(StringUtil.isEmpty(timezone)){
			ToastUtil.showToast(mContext, R.string.timezone_null);
		} else {
			int timezoneInt = 0;
			try {
				// Non-integer input such as "5.5" throws and shows the error toast; values outside
				// 0 to 12 are rejected the same way.
				timezoneInt = Integer.valueOf(timezone);
				if(timezoneInt > 12 || timezoneInt < 0){
					ToastUtil.showToast(mContext, R.string.timezone_error);
					return;
				} else {
					// The offset is sent in minutes: for example, 8 hours east becomes "480",
					// giving the text "TZE480".
					timezone = (timezoneInt*60) + "";
				}
				
			} catch (Exception e) {
				ToastUtil.showToast(mContext, R.string.timezone_error);
				return;
			}
			
			if(StringUtil.isEmpty(devsim)){
				ToastUtil.showToast(mContext, R.string.dev_sim_null);
			} else {
				String message = "";
				// Any value other than 1 is treated as west.
				if(mZoneDirection == 1){
					message = "TZE";
				} else{
					message = "TZW";
				}
				
				message = message+timezone;
				doSendSMSTo(devsim, message);
			}
			
		}
		
		
	}
	
	
	/**
	 * 调转短信界面
	 * @param phoneNumber	目标电话号码
	 */
	private void doSendSMSTo(String phoneNumber, String message) {

		// The number is used as typed, with no format check, and the message still has to be sent
		// by the user from the SMS app.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ phoneNumber));
		intent.putExtra("sms_body", message);
		startActivity(intent);

	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.eastlayout:
			changeZoneDirection(1);
			break;
		case R.id.westlayout:
			changeZoneDirection(2);
			break;
		case R.id.editok:
			sendTimeZone();
			break;
			
		case R.id.img_back:
			finish();
			break;

		default:
			break;
		}
	}


}
