/*
 * Lets the user choose between two map providers, shown as two rows with radio-style icons, and
 * stores the choice. onCreate binds the views, then init reads the stored "mapType" value, picking
 * one from the saved locale when none is stored, and only then are click listeners set. Tapping a
 * row changes only map_type and the icons; nothing is written until the confirm button calls
 * saveSharedPreferences.
 */
package com.nortaza.tjbnew;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.ToastUtil;

/**
 * 地图选择页面
 */
public class MapsSelectionActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * 高德地图
     */
    private TextView mTxtAmap;
    /**
     * 谷歌地图
     */
    private TextView mTxtGoogle;
    /**
     * 确认按钮
     */
    private Button mBtnConfirm;
    /**
     * Preference key read in init and written in saveSharedPreferences; AMAP and GOOGLE_MAP are
     * the values stored under it.
     */
    private final String MAP_TYPE = "mapType";
    private final int AMAP = 1;
    private final int GOOGLE_MAP = 2;
    /**
     * Current choice; -1 means nothing has been stored yet, and init then replaces it with 1 or 2
     * based on the locale.
     */
    private int map_type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_select);
        // initView must run before init, which writes into the title and row views that initView
        // finds.
        initView();
        init();
        setListener();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtAmap = (TextView) findViewById(R.id.txt_amap);
        mTxtGoogle = (TextView) findViewById(R.id.txt_google);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void init() {
        mTxtTitle.setText(getString(R.string.setting_map));
        ConfigTools.getSharedPreferences(this);
        map_type = ConfigTools.getConfigValue(MAP_TYPE, -1);
        // With no stored choice, a locale of "CN" selects AMAP (1) and any other value, e.g. "EN",
        // selects GOOGLE_MAP (2).
        if (map_type == -1) {
            String languages = ConfigTools.getConfigValue(
                    "LOCALE_LANGUAGE", Constants.LOCALE_LANGUAGE);
            if (languages.equals("CN")) {
                map_type = AMAP;
            } else {
                map_type = GOOGLE_MAP;
            }
        }
        // A stored value other than 1 or 2 matches neither branch, so both icons keep whatever the
        // layout gives them.
        if (map_type == AMAP) {
            changeTextIcon(true, mTxtAmap);
            changeTextIcon(false, mTxtGoogle);
        } else if (map_type == GOOGLE_MAP) {
            changeTextIcon(false, mTxtAmap);
            changeTextIcon(true, mTxtGoogle);
        }
    }

    private void setListener() {
        mImgBack.setOnClickListener(this);
        mTxtAmap.setOnClickListener(this);
        mTxtGoogle.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    /**
     * 保存数据
     */

    private void saveSharedPreferences() {
        // Writes map_type whether or not the user changed it, then confirms with a toast; the
        // screen stays open.
        ConfigTools.setConfigValue(MAP_TYPE, map_type);
        ToastUtil.showToast(this, R.string.setting_success);
    }

    /**
     * 改变选中状态Icon
     */
    private void changeTextIcon(boolean flag, TextView textView) {
        // Starts from the unchecked icon and swaps in the checked one when flag is true.
        Drawable drawable = getResources().getDrawable(R.drawable.radio_false);
        if (flag) {
            drawable = getResources().getDrawable(
                    R.drawable.radio_true);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());// 这一步必须要做,否则不会显示.
        // The icon goes in the right-hand slot; passing null for the other three clears any
        // drawables there.
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.txt_amap:
                // Tapping the row that is already selected does nothing, so the icons are not
                // reloaded.
                if (map_type != AMAP) {
                    map_type = AMAP;
                    changeTextIcon(true, mTxtAmap);
                    changeTextIcon(false, mTxtGoogle);
                }
                break;
            case R.id.txt_google:
                if (map_type != GOOGLE_MAP) {
                    map_type = GOOGLE_MAP;
                    changeTextIcon(false, mTxtAmap);
                    changeTextIcon(true, mTxtGoogle);
                }
                break;
            case R.id.btn_confirm:
                saveSharedPreferences();
                break;
            default:
                break;
        }
    }
}
