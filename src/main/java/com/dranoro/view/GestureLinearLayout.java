/*
 * LinearLayout that feeds each dispatched touch to an optional GestureDetector. When the detector
 * reports it handled an event, the event is changed to ACTION_CANCEL before normal dispatch, so
 * children see their gesture cancelled. The listener set by setGestureDetector returns true, so
 * the layout claims touches that no child takes.
 */
package com.dranoro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class GestureLinearLayout extends LinearLayout{
	private GestureDetector detector;
	public GestureLinearLayout(Context context) {
		super(context);
	}
	public GestureLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setGestureDetector(GestureDetector detector){
		this.detector=detector;
		this.setOnTouchListener(new MyTouchListener());
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(detector!=null&&detector.onTouchEvent(ev)){
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
	private class MyTouchListener implements OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(detector!=null){
				detector.onTouchEvent(event);
			}
			return true;
		}
	}
}
