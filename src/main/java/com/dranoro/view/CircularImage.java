/*
 * Draws through the ImageView's own onDraw inside a circular clip rebuilt on every draw, so size
 * changes need no extra handling.
 */
package com.dranoro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to the largest circle that fits.
 */
public class CircularImage extends ImageView {
	private Path path = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a 200 by 100 view the circle has radius 50 and centre (100, 50).
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		path.reset();
		path.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		// Restoring drops the clip, so drawing done after onDraw is not cut to the circle.
		canvas.restore();
	}
}
