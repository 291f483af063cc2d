/*
 * Collects a server address, a port and a phone number, and builds a text message in the form
 * "IP:1#address#port#". It hands that message to the device's messaging app, addressed to the
 * entered number. The three fields are restored from the "userinfo" SharedPreferences on create
 * and written back on destroy, so entries survive leaving the screen. Repeated taps with empty
 * fields show the warning toast at most once per two seconds.
 */
package com.nortaza.tjbnew;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("HandlerLeak")
public class IPSetActivity extends BaseActivity implements View.OnClickListener {
	private Button editok;
	private EditText portedittext;
	private EditText dressedittext;
	private EditText phonenumber;
	/**
	 * Preference file name and the keys for port, address and phone number, shared by initData and
	 * onDestroy.
	 */
	private String spname = "userinfo";
	private String spport = "spport";
	private String spdress = "spdress";
	private String spphonenum = "spnum";
	/**
	 * Used only to run the delayed reset in CanToastNoEdit; it handles no messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipsetlayout);
		initView();
		initData();
		setListner();
	}

	private void initView() {
		dressedittext = (EditText) findViewById(R.id.dressedittext);
		portedittext = (EditText) findViewById(R.id.portedittext);
		editok = (Button) findViewById(R.id.editok);
		phonenumber = (EditText) findViewById(R.id.phonenumber);
		((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.ipsetting));
		mImgBack = (ImageView) findViewById(R.id.img_back);
	}

	private void initData() {
		SharedPreferences sp = getSharedPreferences(spname, MODE_PRIVATE);
		portedittext.setText(sp.getString(spport, ""));
		phonenumber.setText(sp.getString(spphonenum, ""));
		dressedittext.setText(sp.getString(spdress, ""));
	}

	private void setListner() {
		editok.setOnClickListener(this);
		mImgBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editok:
			String dress = dressedittext.getText().toString();
			String port = portedittext.getText().toString();
			String phoneNumber = phonenumber.getText().toString();
			// All three fields must be non-empty; whitespace alone counts as filled.
			if (dress.isEmpty() || port.isEmpty() || phoneNumber.isEmpty()) {
				CanToastNoEdit();
				break;
			}
			// 短信格式: IP:1#地址#端口#
			String message = "IP:1#";
			// For example address "a" and port "8080" give the message "IP:1#a#8080#".
			message += dress + "#" + port + "#";
			doSendSMSTo(phoneNumber, message);
			break;
		case R.id.img_back:
			finish();
			break;

		}

	}

	public void doSendSMSTo(String phoneNumber, String message) {
		// A number that fails isGlobalPhoneNumber is dropped without any message.
		if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
			// ACTION_SENDTO with an "smsto:" URI opens a messaging app with the body prefilled;
			// the user still sends it there.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
			intent.putExtra("sms_body", message);
			startActivity(intent);
		}
	}

	/**
	 * True while the empty-field toast is showing, to stop repeated taps from stacking toasts.
	 */
	private boolean indisplay = false;

	private void CanToastNoEdit() {
		if (indisplay == false) {
			Toast.makeText(IPSetActivity.this, R.string.clickoninputip, Toast.LENGTH_SHORT).show();
			indisplay = true;
			// Re-allows the toast after 2000 ms, roughly the length of a short toast.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					indisplay = false;
				}
			}, 2000);
		}
	}

	@Override
	protected void onDestroy() {
		// Saved before super.onDestroy with commit, which writes synchronously, so the entries are
		// stored before the activity finishes tearing down.
		SharedPreferences sp = getSharedPreferences(spname, MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(spport, portedittext.getText().toString());
		edit.putString(spphonenum, phonenumber.getText().toString());
		edit.putString(spdress, dressedittext.getText().toString());
		edit.commit();
		super.onDestroy();
	}
}
