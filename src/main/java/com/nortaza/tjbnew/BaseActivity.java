package com.nortaza.tjbnew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaza.tjbnew.app.TjbApp;

/**
 * Base of every screen: the title-bar views that the screens look up (layout header) and the
 * registration of the screen in TjbApp's activity stack.
 */
public class BaseActivity extends Activity {

	protected ImageView mImgBack; // 返回
	protected TextView mTxtTitle; // 标题
	protected ImageView mImgTitleRight;
	protected TextView mTxtTitleRight;
	protected TextView mTxtTitleRight2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TjbApp.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		TjbApp.removeActivity(this);
		super.onDestroy();
	}
}
