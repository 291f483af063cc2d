/*
 * Lets the user pick TCP or UDP and a device phone number, then opens the SMS app with the text
 * "TCP" or "UDP" addressed to that number. initData reads the choice and the number from the
 * "userinfo" preferences, and onDestroy writes them back, so they persist between visits. onClick
 * sends the two option rows to changeConnectType, which keeps mconnecttype and the rows' selected
 * state in step. The confirm button goes to doSendSMSTo.
 */
package com.nortaza.tjbnew;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class TCPOrUDPSetActivity extends BaseActivity implements
		 View.OnClickListener {

	private View udplayout,tcplayout;
	private EditText phonenumber;
	private Button editok;
	
	
	private String spname = "userinfo";
	private String sptcptype = "tcptype";
	private String sptopphonenumber = "tcpphonenum";

	private Handler mHandler = new Handler();
	/**
	 * 1 means TCP and 2 means UDP; it chooses the SMS text sent on confirm.
	 */
	private int mconnecttype = 1;
	/**
	 * True while the empty-number toast is showing, so repeated taps do not stack toasts.
	 */
	private boolean indisplay = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tcpudpsetlayout);
		initView();
		initData();
		setListener();
	}

	private void setListener() {

		mImgBack.setOnClickListener(this);
		editok.setOnClickListener(this);
		
		tcplayout.setOnClickListener(this);
		udplayout.setOnClickListener(this);
		
	}

	private void initData() {
		
		SharedPreferences sp = this.getSharedPreferences(spname, MODE_PRIVATE);
		// Defaults to TCP when nothing has been saved.
		mconnecttype = sp.getInt(sptcptype, 1);
		changeConnectType(mconnecttype);
		phonenumber.setText(sp.getString(sptopphonenumber, ""));

	}

	private void initView() {
		udplayout = findViewById(R.id.udplayout);
		tcplayout = findViewById(R.id.tcplayout);
		phonenumber = (EditText) findViewById(R.id.phonenumber);
		editok = (Button) findViewById(R.id.editok);
		TextView ttv = (TextView) findViewById(R.id.txt_title);
		ttv.setText(getString(R.string.tcpudpsetting));
		mImgBack = (ImageView) findViewById(R.id.img_back);

	}




	public void onClick(View v) {
		switch (v.getId()) {
		

		case R.id.editok:
			String phonenum = phonenumber.getText().toString();
			if(phonenum.isEmpty()){
				CanToastNoEdit();
			} else {
				String message = "";
				// Any value other than 1 or 2 leaves the message empty.
				if(mconnecttype == 1){
					message = "TCP";
				} else if(mconnecttype == 2){
					message = "UDP";
				}
				doSendSMSTo(phonenum, message);
			}
			
			
			break;
		case R.id.img_back:
			finish();
			break;
		case  R.id.tcplayout:
			changeConnectType(1);
			break;
		case  R.id.udplayout:

			changeConnectType(2);
			break;
		
		default:
			break;
		}
	}

	
	private void changeConnectType(int type){
		// Values other than 1 or 2 change neither the field nor the row selection.
		if(type == 1){
			mconnecttype = 1;
			udplayout.setSelected(false);
			tcplayout.setSelected(true);
			
		} else if (type == 2){
			
			mconnecttype = 2;
			udplayout.setSelected(true);
			tcplayout.setSelected(false);
			
		}
		
	}

	public void doSendSMSTo(String phoneNumber, String message) {
		// A number that fails the global phone format check is dropped with no message to the
		// user.
		if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
					+ phoneNumber));
			intent.putExtra("sms_body", message);
			startActivity(intent);
		}
	}
	

	private void CanToastNoEdit() {
		if (!indisplay) {
			Toast.makeText(TCPOrUDPSetActivity.this, R.string.clickoninput,
					Toast.LENGTH_SHORT).show();
			indisplay = true;
			// Re-enables the toast 2000 ms later.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					indisplay = false;
				}
			}, 2000);

		}
	}
	
	protected void onDestroy() {
		
		super.onDestroy();
		SharedPreferences sp = this.getSharedPreferences(spname, MODE_PRIVATE);

		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(sptcptype, mconnecttype);
		edit.putString(sptopphonenumber, phonenumber.getText().toString());
		// commit writes synchronously, so both values are stored before the activity is gone.
		edit.commit();
		
	}
	

}
