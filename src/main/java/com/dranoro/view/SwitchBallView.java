/*
 * Shows up to three balls: the current item large in the centre, with smaller neighbours on the
 * left and right. init fixes the geometry, setDrawables stores the images and count, and
 * switchNext and switchBefore move the 1-based currentNumber within 1..count and redraw.
 * setCurrentNumber only stores the number, and it shows at the next redraw of the balls.
 */
package com.dranoro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class SwitchBallView extends View {
    private int maxBallR, minBallR;
    private Drawable left, center, right;
    private int rightBallR, leftBallR, centerBallR;
    private int rightX, leftX, centerX, centerY, maxDistance, INTERVAL;
    private int count = 0;
    private Drawable[] drawables, sideDrawables;
    // 当前序号，从1开始
    private int currentNumber = 1;
    private boolean isAutoFling = false;

    public SwitchBallView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    /**
     * With w 300 and h 90: centre (150, 45), big radius 45, small radius 30, side centres at x 30
     * and 270, so the side balls reach the view edges.
     */
    public void init(int w, int h) {
	centerX = w / 2;
	maxBallR = centerY = h / 2;
	minBallR = h / 3;
	maxDistance = centerX - minBallR;
	INTERVAL = maxDistance / 2;
	leftX = centerX - maxDistance;
	rightX = centerX + maxDistance;
	leftBallR = minBallR;
	centerBallR = maxBallR;
	rightBallR = minBallR;
    }

    /**
     * Call init first, because the bounds use the radii. sideDrawables needs an entry at index
     * currentNumber while a right ball exists.
     */
    public void setDrawables(Drawable[] drawables, Drawable[] sideDrawables) {
	this.drawables = drawables;
	this.sideDrawables = sideDrawables;
	count = drawables.length;
	changeDrawables();
    }

    public void setCurrentNumber(int point) {
	currentNumber = point;
    }

    public boolean switchNext() {
	// Returns false at the last item, so callers can tell when the end is reached.
	if (currentNumber < count) {
	    currentNumber += 1;
	    changeDrawables();
	    return true;
	} else {
	    return false;
	}
    }

    public boolean switchBefore() {
	if (currentNumber != 1) {
	    currentNumber -= 1;
	    changeDrawables();
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * The centre ball comes from drawables and the side balls from sideDrawables, with the 1-based
     * number mapping to index currentNumber - 1.
     */
    private void changeDrawables() {
	if (currentNumber == 1) {
	    left = null;
	    center = drawables[currentNumber - 1];
	    // With a single item there is no right neighbour to read.
	    right = count > 1 ? sideDrawables[currentNumber] : null;
	} else if (currentNumber == count) {
	    center = drawables[currentNumber - 1];
	    // The left ball shows the previous item's side image and the right ball shows the next
	    // item's.
	    left = sideDrawables[currentNumber - 2];
	    right = null;
	} else {
	    left = sideDrawables[currentNumber - 2];
	    center = drawables[currentNumber - 1];
	    right = sideDrawables[currentNumber];
	}
	if (left != null) {
	    left.setBounds(leftX - leftBallR, centerY - leftBallR, leftX
		    + leftBallR, centerY + leftBallR);
	}
	if (right != null) {
	    right.setBounds(rightX - rightBallR, centerY - rightBallR, rightX
		    + rightBallR, centerY + rightBallR);
	}
	center.setBounds(centerX - centerBallR, centerY - centerBallR, centerX
		+ centerBallR, centerY + centerBallR);
	invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
	if (center != null) {
	    // The centre is drawn first, so overlapping side balls appear on top of it.
	    center.draw(canvas);
	}
	if (left != null) {
	    left.draw(canvas);
	}
	if (right != null) {
	    right.draw(canvas);
	}
	super.onDraw(canvas);
    }

}
