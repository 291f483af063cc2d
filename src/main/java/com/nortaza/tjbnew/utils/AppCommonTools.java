/*
 * Joins the dev_id of each selected car into one comma-separated string, so ids 5 and 9 give "5,9"
 * and an empty list gives an empty string.
 */
package com.nortaza.tjbnew.utils;

import com.nortaza.tjbnew.bean.CarItem;

import java.util.List;

/**  
 * @fileName AppCommonTools.java  
 *
 */

public class AppCommonTools {
	private static final String TAG = AppCommonTools.class.getSimpleName();
	
	/**
	 * 获取车辆对应的id,以逗号进行间隔,返回给调用方
	 */
	public static String getSelectedCarCodes(List<CarItem> selectedCars){
		
		StringBuilder temStr = new StringBuilder();
		
		for (CarItem carItem : selectedCars) {
			// A separator goes before every id except the first, so the result has no leading or
			// trailing comma.
			if(temStr.length() > 0){
				temStr.append(",").append(carItem.getDev_id());
			}else{
				temStr.append(carItem.getDev_id());
			}
		}
		
		LogUtil.logE(TAG, "getSelectedCarCodes` temStr is :" + temStr);
		
		return temStr.toString();
	}

}
