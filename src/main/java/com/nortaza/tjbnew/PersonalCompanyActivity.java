/*
 * Shows the company introduction screen: onCreate inflates activity_personal_company, fills in the
 * inherited back and title fields, sets the title text and makes the back arrow the only click
 * target, which finishes the activity.
 */
package com.nortaza.tjbnew;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 公司介绍: a plain screen with the title bar and the company picture.
 */
public class PersonalCompanyActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, or they find nothing and
        // the setText call fails.
        setContentView(R.layout.activity_personal_company);

        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtTitle.setText(getString(R.string.personal_company));
        mImgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }
}
