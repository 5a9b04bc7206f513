package com.dranoro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar that ignores touches while its state is false (e.g. no toy connected).
 */
public class MySeekBar extends SeekBar {
	private boolean state = true;

	public MySeekBar(Context context) {
		super(context);
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setState(boolean state) {
		this.state = state;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return state && super.onTouchEvent(event);
	}
}
