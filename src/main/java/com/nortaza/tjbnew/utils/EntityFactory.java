/*
 * Copies a bean's field values into a view tree by reflection, matching each field name against
 * the tags of leaf views. setObject2UI turns each field declared on the object's own class into a
 * string and passes it to setViewText. setViewText walks child ViewGroups depth-first and hands
 * each matching view to the per-type setter.
 */
package com.nortaza.tjbnew.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaza.tjbnew.bean.KeyPair;

import java.lang.reflect.Field;

public class EntityFactory {

	public static final String TAG = EntityFactory.class.getSimpleName();

	/**
	 * 将一个JavaBean对象中的属性展示在UI上 需要注意的是 对象内的属性名字和Layout内View的Tag必须一模一样
	 *
	 * @param vg
	 *            父容器
	 * @param object
	 *            JavaBean对象
	 */
	public static void setObject2UI(ViewGroup vg, Object object, Context context) {
		Class<?> _class = object.getClass();
		Field[] fields = _class.getDeclaredFields();// 获取其所有对象属性
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			Log.e(TAG, name);
			fields[i].setAccessible(true);
			// A null field keeps this empty string, so matching views are cleared rather than
			// skipped.
			String value = "";
			try {
				Object val = fields[i].get(object);
				if (val != null) {
					// Each comma-separated code is mapped through StringUtil.getAlarmString and
					// followed by a comma, so "3,7" yields text(3) + "," + text(7) + ",". A
					// non-numeric piece throws NumberFormatException, which neither catch below
					// handles.
					if (name.equals("alarm_values")) {
						String[] alarm_arry = val.toString().split(",");
						for (int j = 0; j < alarm_arry.length; j++) {
							value += StringUtil.getAlarmString(Integer.valueOf(alarm_arry[j]), context) + ",";
						}
					} else {
						value = val.toString();
					}
					Log.e(TAG, value);
				}
			} catch (IllegalArgumentException e) {
				Log.e(_class.getSimpleName(), e.getMessage(), e);
			} catch (IllegalAccessException e) {
				Log.e(_class.getSimpleName(), e.getMessage(), e);
			}
			if (value != null) {
				setViewText(vg, name, value);
			}
		}
	}

	/**
	 * 设置容器内Tag匹配的View的内容
	 *
	 * @param vg
	 *            父容器
	 * @param str
	 *            子View的Tag（此处Tag应和JavaBean的属性名相同）
	 * @param text
	 *            子View的值
	 */
	private static void setViewText(ViewGroup vg, String str, String text) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v != null) {
				// ViewGroups are searched but never matched themselves. Every leaf whose tag
				// equals str is set, so several views can show one field.
				if (v instanceof ViewGroup) {
					setViewText((ViewGroup) v, str, text);
				} else {
					if (v.getTag() != null) {
						if (str.equals(v.getTag().toString())) {
							setViewText(v, text);
						}
					}
				}
			}
		}
	}

	private static void setViewText(View v, String text) {
		// The adapter's items must be KeyPair. The first item whose key equals text is selected;
		// if no key matches, the selection is left unchanged.
		if (v instanceof Spinner) {
			int count = ((Spinner) v).getAdapter().getCount();
			for (int j = 0; j < count; j++) {
				KeyPair kp = (KeyPair) ((Spinner) v).getAdapter().getItem(j);
				if (kp.getKey().equals(text)) {
					((Spinner) v).setSelection(j);
					break;
				}
			}
		} else if (v instanceof RadioButton) {
			((RadioButton) v).setChecked(text.equals("1") ? true : false);
		} else if (v instanceof CheckBox) {
			((CheckBox) v).setChecked(text.equals("1") ? true : false);
		} else if (v instanceof TextView) {
			((TextView) v).setText(text);
		} else if (v instanceof EditText) {
			((EditText) v).setText(text);
		}
	}

}
