/*
 * Shows a screen with the app's version name, taken from StringUtil.getVersionName, under a fixed
 * title, and closes when the back image is tapped.
 */
package com.nortaza.tjbnew;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaza.tjbnew.utils.StringUtil;

public class PersonalVersionActivity extends BaseActivity implements View.OnClickListener {
    private TextView mTxtVersion;

    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_version);

        // initView must run before init, which writes into the title and version views that
        // initView looks up.
        initView();
        init();
        setListener();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtVersion = (TextView) findViewById(R.id.txt_version);
    }

    private void init() {
        mContext = this;
        mTxtTitle.setText(getString(R.string.personal_version));
        mTxtVersion.setText(StringUtil.getVersionName(mContext));
    }

    private void setListener(){
        mImgBack.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // The back image is the only view given this listener, so it is the only case handled.
        switch(v.getId()){
            case R.id.img_back:
                finish();
                break;
        }
    }
}
