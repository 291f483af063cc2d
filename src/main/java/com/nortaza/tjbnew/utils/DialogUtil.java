/*
 * Builds dialogs that show a given view at 90 percent of the screen width. It also manages one
 * shared loading dialog through a static field: the show methods create it only when none is
 * showing, and closeLoadDialog dismisses it.
 */
package com.nortaza.tjbnew.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nortaza.tjbnew.R;

/**  
 * @fileName DialogUtil.java  
 * 
 */

public class DialogUtil {
	private static Dialog loadDialog;
	
	public static Dialog showDialog(Context mContext, View contentView){
		Dialog dialog = new AlertDialog.Builder(mContext).create();
		
		// The window content is replaced only after show, so the AlertDialog's own layout is
		// swapped out for contentView.
		dialog.show();
		dialog.getWindow().setContentView(contentView);
		// Clearing these flags lets text fields inside contentView take focus and bring up the
		// soft keyboard.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Window dialogWindow = dialog.getWindow();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		// A 1080-pixel-wide screen gives a width of 972 pixels; the height is left as the dialog
		// sets it.
		p.width = (int) (screenWidth * 0.9); // 宽度为屏幕的0.9
		dialogWindow.setAttributes(p);
		
		return dialog;
	}

	public static void showLoadDialog(Context context){
		if (loadDialog == null || !loadDialog.isShowing()) {
			View dialogLoad = LayoutInflater.from(context).inflate(R.layout.dialog_load, null);
			loadDialog = showDialog(context, dialogLoad);
		}
	}
	
	/**
	 * If a loading dialog is already showing, this call returns without changing its text.
	 */
	public static void showLoadDialog(Context context, String loadWording){
		if (loadDialog == null || !loadDialog.isShowing()) {
			View dialogLoad = LayoutInflater.from(context).inflate(R.layout.dialog_load, null);
			loadDialog = showDialog(context, dialogLoad);
			TextView mTxtLoad = (TextView) dialogLoad.findViewById(R.id.txt_load);
			mTxtLoad.setText(loadWording);
		}
	}
	
	public static void closeLoadDialog(){
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		}
	}
	
}
