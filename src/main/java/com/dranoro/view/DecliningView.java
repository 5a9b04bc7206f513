/*
 * TextView that rotates its canvas about its own center by the angle last passed to setAngle, so
 * its text leans along the arc.
 */
package com.dranoro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class DecliningView extends TextView{
	private float angel=0;
	public DecliningView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setAngle(float angel){
		this.angel=angel;
		invalidate();
	}
	@Override
	public void onDraw(Canvas canvas) {
		canvas.rotate(angel, getMeasuredWidth()/2, getMeasuredHeight()/2);
		super.onDraw(canvas);
	}
}
