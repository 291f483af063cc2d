/*
 * Settings menu in which each tapped row starts its matching settings screen and the back image
 * finishes this one. Only the fence row branches: it picks one of two fence screens from the saved
 * map type and, when no map type is saved, from the saved language.
 */
package com.nortaza.tjbnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;

/**
 * 设置主界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTxtSettingDev; // 设备管理
	private TextView mTxtSettingAlarm; // 报警管理
	private TextView mTxtSettingSpeed; // 超速管理
	private TextView mTxtSettingStop; // 停车检测
	private TextView mTxtSettingDriving; // 行车检测
	private TextView mTxtSettingSos; // SOS设置
	private TextView mTxtSettingFence; // 电子围栏
	private TextView mTxtSettingInspection; //证件检测
	private TextView mTxtSettingMaintenance; //保养设置
	private TextView mTxtSettingMap; //地图选择

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		init();
		setListener();
	}

	/**
	 * 初始化当前页面的控件
	 */
	private void initView() {
		// mImgBack and mTxtTitle are not declared in this class; they are inherited from the
		// superclass.
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtSettingDev = (TextView) findViewById(R.id.txt_setting_dev);
		mTxtSettingAlarm = (TextView) findViewById(R.id.txt_setting_alarm);
		mTxtSettingSpeed = (TextView) findViewById(R.id.txt_setting_speed);
		mTxtSettingStop = (TextView) findViewById(R.id.txt_setting_stop);
		mTxtSettingDriving = (TextView) findViewById(R.id.txt_setting_driving);
		mTxtSettingSos = (TextView) findViewById(R.id.txt_setting_sos);
		mTxtSettingFence = (TextView) findViewById(R.id.txt_setting_fence);
		mTxtSettingInspection = (TextView) findViewById(R.id.txt_setting_inspection);
		mTxtSettingMaintenance = (TextView) findViewById(R.id.txt_setting_maintenance);
		mTxtSettingMap = (TextView) findViewById(R.id.txt_setting_map);
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		mContext = SettingActivity.this;
		// Called with this activity's context before onClick reads config values through
		// ConfigTools.
		ConfigTools.getSharedPreferences(mContext);
		mTxtTitle.setText(getString(R.string.setting));
	}
	

	/**
	 * 设置监听事件
	 */
	private void setListener() {
		// Every row shares this activity as its listener; onClick tells them apart by view id.
		mImgBack.setOnClickListener(this);
		mTxtSettingDev.setOnClickListener(this);
		mTxtSettingAlarm.setOnClickListener(this);
		mTxtSettingSpeed.setOnClickListener(this);
		mTxtSettingStop.setOnClickListener(this);
		mTxtSettingDriving.setOnClickListener(this);
		mTxtSettingSos.setOnClickListener(this);
		mTxtSettingFence.setOnClickListener(this);
		mTxtSettingInspection.setOnClickListener(this);
		mTxtSettingMaintenance.setOnClickListener(this);
		mTxtSettingMap.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Assigned in every case that starts an activity; the back and default cases never read
		// it.
		Intent intent;
		switch (v.getId()) {
		case R.id.txt_setting_dev: // 进入设备管理
			intent = new Intent(SettingActivity.this,
					DevListActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_setting_alarm: // 进入报警管理
			intent = new Intent(SettingActivity.this, AlarmActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_setting_speed: // 进入超速设置
			intent = new Intent(SettingActivity.this,
					SpeedActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_setting_stop: //进入停车设置
			intent = new Intent(SettingActivity.this,
					JinTingShiJianActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_setting_driving: //进入行车设置
			intent = new Intent(SettingActivity.this,
					JinXingShiJianActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_setting_sos://进入sos设置
			intent = new Intent(SettingActivity.this,
					SOSActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_setting_fence://进入围栏设置
			// -1 is returned when no map type is saved, and it hands the choice to the language
			// rule below.
			int map_type = ConfigTools.getConfigValue("mapType", -1);
			if(map_type == -1){
				// The language falls back to Constants.LOCALE_LANGUAGE when none is saved; only
				// "CN" leads to FenceActivity, so an unset map type with language "EN" opens
				// FenceGoogleActivity.
				if(ConfigTools.getConfigValue("LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE).equals("CN")){
					intent = new Intent(SettingActivity.this, FenceActivity.class);
				}else{
					intent = new Intent(SettingActivity.this, FenceGoogleActivity.class);
				}
			}else if(map_type == 1){
				intent = new Intent(SettingActivity.this, FenceActivity.class);
			}else{
				intent = new Intent(SettingActivity.this, FenceGoogleActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.txt_setting_inspection: //进入证件检测设置
			intent = new Intent(SettingActivity.this,
					CredentialCheckActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_setting_maintenance: //进入保养检测
			intent = new Intent(SettingActivity.this,
					MainTenanceActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_setting_map: //进入地图选择
			intent = new Intent(SettingActivity.this, MapsSelectionActivity.class);
			startActivity(intent);
			break;
		case R.id.img_back:
			finish();
			break;
		default:
			break;
		}
	}

}
