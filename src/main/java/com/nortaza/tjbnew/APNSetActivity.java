/*
 * Lets the user pick a country and a brand, fills the APN, user name and password fields from a
 * local database, and on confirm opens the SMS app with those settings addressed to the entered
 * number. On first run a background task parses the apnitem entries of an XML asset into the
 * database and records completion in shared preferences. Every run then loads the country list
 * from a string array and posts INITFINISH to mHandler, which fills the spinners on the main
 * thread and hides the loading view. Picking a country reloads its brands and selects the first
 * one; picking a brand refills the three fields.
 */
package com.nortaza.tjbnew;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaza.tjbnew.db.Brand;
import com.nortaza.tjbnew.db.DatabaseUtil;
import com.nortaza.tjbnew.ui.view.CustomerSpinner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APNSetActivity extends BaseActivity implements View.OnClickListener {
	private Button backlayout;
	private EditText phonenumberedittext;
	private Button okButton;
	private List<String> allBrandList,allCountryList;
	private EditText apneditText, userNameEditText, userPwdEditText;
	private TextView brandtext, countrytextview;
	private CustomerSpinner brandSpiner,countrySpiner;
	DatabaseUtil mUtil;
	private boolean isinit = true;
	/**
	 * Message code the background task posts when data is ready; onDestroy removes pending
	 * messages with this same code.
	 */
	private final int INITFINISH = 1585;

	private View loadView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apnsetlayout);
		initView();
		initData();
		initListner();
	}

	private void initListner() {
		okButton.setOnClickListener(this);
		countrySpiner.setMtextchangelis(new CustomerSpinner.textChangeLisnter() {

			@Override
			public void onclickSpinnerItem(String text) {
				initBrandPosition(text);

			}
		});
		brandSpiner.setMtextchangelis(new CustomerSpinner.textChangeLisnter() {
			@Override
			public void onclickSpinnerItem(String text) {
				inituserdata(text);

			}
		});
		
		 mImgBack.setOnClickListener(this);
		

	}

	/**
	 * Looks up the row by the brand's display text and copies its APN, user name and password into
	 * the edit fields; it expects queryByBrand to return a Brand, not null.
	 */
	private void inituserdata(String text) {
		brandtext.setText(text);
		Brand brand = mUtil.queryByBrand(text);
		apneditText.setText(brand.getApn());
		userNameEditText.setText(brand.getUsername());
		userPwdEditText.setText(brand.getUserpassword());
	}

	/**
	 * Replaces the brand list with the chosen country's brands and preselects the first so the
	 * fields match it; with no brands the fields keep their previous values while the spinner gets
	 * the empty list.
	 */
	private void initBrandPosition(String posion) {
		countrytextview.setText(posion);
		allBrandList = mUtil.queryByname(posion);
		if(allBrandList.size()>0){
			brandtext.setText(allBrandList.get(0));
			inituserdata(allBrandList.get(0));
		}
		brandSpiner.setList((ArrayList<String>) allBrandList);

	}

	private void initData() {
		allCountryList = new ArrayList<String>();
		allBrandList = new ArrayList<String>();
		// Stays visible until the INITFINISH handler hides it, which it does only when the country
		// list is non-empty.
		loadView.setVisibility(View.VISIBLE);
		mUtil = new DatabaseUtil(this);
		// The 1000 argument is not read by doInBackground.
		new InitAsycs().execute(1000);
	}

	class InitAsycs extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			try {
				// The "isinit" flag makes the XML import run only until it once completes; it is
				// written only after every item is inserted, so an exception partway leaves it
				// false and the next launch imports from the first item again.
				SharedPreferences share = getSharedPreferences("isinitdata", MODE_PRIVATE);
				if (!share.getBoolean("isinit", false)) {
					// 读入本地的工程文件
					InputStream inputStream = getResources().getAssets()
							.open("apns-confsettings.xml");
					// DOM工厂类
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// 获取文档解析器
					DocumentBuilder builder = factory.newDocumentBuilder();
					// 读取文档树结构
					Document document;
					// Closing in finally releases the asset stream even when parsing throws.
					try {
						document = builder.parse(inputStream);
					} finally {
						inputStream.close();
					}

					// 该文档的根元素
					Element root = document.getDocumentElement();
					// 返回apnitem 的所有元素节点
					NodeList nodelist = root.getElementsByTagName("apnitem");
					int count = nodelist.getLength();
					for (int i = 0; i < count; i++) {

						Element element = (Element) nodelist.item(i);// 获取第i个apnitem
						Brand brand = new Brand();

						// apn, username and userpassword may be empty elements (no first child)
						// and are then stored as ""; brand, country and countryen are read without
						// that check, so they must contain text.
						Element apnElement = (Element) element
								.getElementsByTagName("apn").item(0);
						if(apnElement.getFirstChild()!=null){
							brand.setApn(apnElement.getFirstChild()
									.getNodeValue());
						}else{
							brand.setApn("");
						}
						Log.d("DBIP", "1");
						Element brandElement = (Element) element
								.getElementsByTagName("brand").item(0);

						brand.setBrand(brandElement.getFirstChild()
								.getNodeValue());
						Log.d("DBIP", "2");
						
						Element couElement = (Element) element
								.getElementsByTagName("country").item(0);
						brand.setCountry(couElement
								.getFirstChild().getNodeValue());
						
						Log.d("DBIP", "3");
						Element couenElement = (Element) element
								.getElementsByTagName("countryen").item(0);
						brand.setCountryen(couenElement
								.getFirstChild().getNodeValue());
						Log.d("DBIP", "4");
						Element usernameElement = (Element) element
								.getElementsByTagName("username").item(0);
						if(usernameElement.getFirstChild()!=null){
							brand.setUsername(usernameElement
									.getFirstChild().getNodeValue());
						}else{
							brand.setUsername("");
						}
						Log.d("DBIP", "5");
						Element passwordElement = (Element) element
								.getElementsByTagName("userpassword").item(0);
						if(passwordElement
								.getFirstChild()!=null){
							brand.setUserpassword(passwordElement
									.getFirstChild().getNodeValue());
						}else{
							brand.setUserpassword("");
						}


						Log.d("DBIP", "brand countr="+brand.getCountry()+"--apn" +
								""+brand.getApn()+"--brand="+brand.getBrand()+"--country="+brand.getCountry());
						mUtil.Insert(brand);
					}
					// commit writes synchronously, which is acceptable here because this runs off
					// the main thread.
					share.edit().putBoolean("isinit", true).commit();
				} 
				String[] mcoutrys=getResources().getStringArray(R.array.countylist);
				allCountryList=new ArrayList<String>(Arrays.asList(mcoutrys));
				// The handler was created on the main thread, so handleMessage can touch views;
				// removing a pending INITFINISH first keeps at most one queued.
				mHandler.removeMessages(INITFINISH);
				mHandler.sendEmptyMessage(INITFINISH);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("DBIP", e.toString());
			}
			return "";
		}

	}
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INITFINISH:
				// If the country array is empty, nothing is filled and the loading view stays
				// shown.
				if(allCountryList!=null&&allCountryList.size()>0){
					countrySpiner.setList((ArrayList<String>) allCountryList);
					countrytextview.setText(allCountryList.get(0));
					allBrandList = mUtil.queryByname(allCountryList.get(0));
					if(allBrandList.size()>0){
						brandtext.setText(allBrandList.get(0));
						inituserdata(allBrandList.get(0));
					}
					brandSpiner.setList((ArrayList<String>) allBrandList);
					loadView.setVisibility(View.GONE);
				}
			
				break;

			default:
				break;
			}
		}
	};


	private void initView() {
		mImgBack=(ImageView) findViewById(R.id.img_back);
		phonenumberedittext = (EditText) findViewById(R.id.phonenumberedittext);
		okButton = (Button) findViewById(R.id.editok);
		brandtext = (TextView) findViewById(R.id.brandtext);
		countrytextview = (TextView) findViewById(R.id.countytext);
		countrySpiner = (CustomerSpinner) findViewById(R.id.countyspinner);
		brandSpiner = (CustomerSpinner) findViewById(R.id.brandspinner);
		apneditText = (EditText) findViewById(R.id.apnedittext);
		userNameEditText = (EditText) findViewById(R.id.usernameedittext);
		userPwdEditText = (EditText) findViewById(R.id.userpwdedittext);
		loadView = findViewById(R.id.loadingprogress);
		
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.apnsetting));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editok:
			// An empty number shows a throttled hint; otherwise the body is "APN:" plus apn, user
			// and password joined by commas, e.g. "internet", "u", "p" gives "APN:internet,u,p".
			String number = phonenumberedittext.getText().toString();
			if (number.isEmpty()) {
				CanToastNoEdit();
				break;
			}else{
				String mussage="APN:";
				String Apn = apneditText.getText().toString();
				String user = userNameEditText.getText().toString();
				String pwd = userPwdEditText.getText().toString();
				mussage+=Apn+","+user+","+pwd;
				doSendSMSTo(number, mussage);
			}
			
			break;
		case R.id.img_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 发送短信
	 * 
	 * @param phoneNumber
	 * @param message
	 */
	public void doSendSMSTo(String phoneNumber, String message) {
		// Only numbers accepted by isGlobalPhoneNumber open an smsto: intent with the text
		// prefilled as sms_body; other input does nothing and shows no message.
		if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {

			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:" + phoneNumber));
			intent.putExtra("sms_body", message);
			startActivity(intent);
		}
	}
	@Override
	protected void onDestroy() {
		// Drops a queued INITFINISH so the handler does not update views after the activity is
		// destroyed.
		mHandler.removeMessages(INITFINISH);
		super.onDestroy();
	}
	/**
	 * While true, further empty-number toasts are suppressed; it resets 2000 ms after a toast is
	 * shown, through a delayed post on mHandler.
	 */
	private boolean indisplay = false;
	private void CanToastNoEdit() {
		if (!indisplay) {
			Toast tast = Toast.makeText(APNSetActivity.this,
					R.string.clickoninput, Toast.LENGTH_SHORT);
			tast.show();
			indisplay = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					indisplay = false;
				}
			}, 2000);
		}
	}
}
