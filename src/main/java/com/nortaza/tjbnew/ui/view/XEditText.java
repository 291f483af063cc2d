/*
 * Makes the right compound drawable of an EditText a button: a finger-up over it calls the
 * listener and consumes the event, and every other touch goes to normal editing.
 */
package com.nortaza.tjbnew.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText whose right-hand drawable is a button: a tap on it calls the DrawableRightListener.
 */
public class XEditText extends EditText {

	public interface DrawableRightListener {
		void onDrawableRightClick(View view);
	}

	private DrawableRightListener mRightListener;

	public XEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableRightListener(DrawableRightListener listener) {
		this.mRightListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 is the right drawable; with none set it is null and the check below is skipped.
		Drawable right = getCompoundDrawables()[2];
		if (event.getAction() == MotionEvent.ACTION_UP && mRightListener != null && right != null
				&& event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
			mRightListener.onDrawableRightClick(this);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
