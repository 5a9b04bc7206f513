/*
 * Draws a chart of data values as marker drawables joined by white lines, and lets the user drag
 * it sideways and tap a point to select it. The caller must run init first, once layout params are
 * attached, then setDrawable, then setData. setData turns each value into a marker's bounds and
 * its centre in points, and widens the view when there are more than seven values. Touch handling
 * reuses points: a press hit-tests it and swaps the selected marker, and a drag shifts leftMargin
 * within [minLeft, 0].
 */
package com.dranoro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class StatisticView extends View {
    // 开始xy
    private float oldX;
    // xy 的整体移动
    private int distance;
    /**
     * 画布总高度<br>Canvas height
     */
    private int height;
    /**
     * 画布总宽度<br>Canvas width
     */
    private int width;
    /**
     * 点<br>point
     */
    private int[] points;
    /**
     * Side of each square marker, width / 30; it is also the vertical tolerance used when a press
     * is hit-tested.
     */
    private int pointR;
    // 画布上显示的点<br>points canvas show
    private Drawable[] showDrawable;
    private Drawable click, normal;
    // 上一次点击的点<br>last click point
    private int lastClickPoint = 0;
    // 当前点击的点<br>now close point
    private int clickPoint = 0;
    // 点和点之间的间隔距离<br>distance between point and point
    private int interval;
    // X移动的最小距离<br>x's min distance
    private int minMove;
    // 数据<br>data
    private float[] data;
    /**
     * White paint with a 6 px stroke, used only for the lines between markers.
     */
    private Paint paint;
    // 布局<br>View
    private ViewGroup.MarginLayoutParams layoutParams;
    // 最小左边距离<br>min leftMargin
    private int minLeft;
    // 回调<br>callback
    private ChangePointCallback changePointCallback;

    public interface ChangePointCallback {
	public void afterChangePoint(int point);
    }

    public StatisticView(Context context) {
	super(context);
    }

    public StatisticView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    /**
     * With width 360 this gives pointR 12, interval 58 and minMove 5.
     */
    public void init(int height, int width, ChangePointCallback changePointCallback) {
	this.height = height;
	this.width = width;
	pointR = width / 30;
	interval = width * 29 / 180;
	minMove = this.width / 64;
	this.changePointCallback = changePointCallback;
	paint = new Paint();
	paint.setStrokeWidth(6.0f);
	paint.setAntiAlias(true);
	paint.setStyle(Paint.Style.FILL);
	paint.setARGB(0xff, 0xff, 0xff, 0xff);
	layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
    }

    public void setDrawable(Drawable click, Drawable normal) {
	this.normal = normal;
	this.click = click;
    }

    public void setData(float[] data) {
	this.data = data;
	// New data starts with its first point chosen, as its caller shows the first entry.
	clickPoint = lastClickPoint = 0;
	if (this.data != null) {
	    points = new int[this.data.length * 2];
	    showDrawable = new Drawable[this.data.length];
	    if (data.length > 7) {
		// Six intervals fill the visible width, so with width 360 and 10 values the view becomes
		// 360 * 9 / 6 = 540 wide.
		layoutParams.width = width * (data.length - 1) / 6;
	    } else {
		layoutParams.width = width;
	    }
	    setLayoutParams(layoutParams);
	    // Most negative allowed leftMargin, here 360 - 540 = -180, so the last point can be
	    // dragged into view.
	    minLeft = width - layoutParams.width;
	    int leftTmp, topTmp;
	    for (int i = 0; i < data.length; i++) {
		leftTmp = i * interval;
		// A value of 1 puts the marker's top at 0 and a value of 0 puts it at height - pointR, so
		// values are taken as fractions; with height 200, 0.5 gives 94.
		topTmp = (int) ((height - pointR) * (1 - data[i]));
		if (clickPoint == i) {
		    showDrawable[i] = click.getConstantState().newDrawable();
		    showDrawable[i].setBounds(leftTmp, topTmp,
			    leftTmp + pointR, topTmp + pointR);
		} else {
		    showDrawable[i] = normal.getConstantState().newDrawable();
		    showDrawable[i].setBounds(leftTmp, topTmp,
			    leftTmp + pointR, topTmp + pointR);
		}
		// Centres are stored interleaved as x, y pairs, so point i sits at indices 2i and 2i + 1.
		points[i * 2] = leftTmp + pointR / 2;
		points[i * 2 + 1] = topTmp + pointR / 2;
	    }
	} else {
	    points = null;
	    showDrawable = null;
	    layoutParams.width = width;
	    setLayoutParams(layoutParams);
	}
	invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
	// At least two points (four ints) are needed for a line; lines are drawn before markers so the
	// markers cover their ends.
	if (points != null && points.length > 3) {
	    for (int i = 0; i < points.length - 2; i += 2) {
		canvas.drawLine(points[i], points[i + 1], points[i + 2],
			points[i + 3], paint);
	    }
	}
	if (showDrawable != null) {
	    for (int j = 0; j < showDrawable.length; j++) {
		showDrawable[j].draw(canvas);
	    }
	}
	super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
	    // The press position is both the hit-test x and the starting x for a following drag.
	    oldX = event.getX();
	    if (getNewPoint(event.getY())) {
		// The selected marker is swapped and lastClickPoint advances only when a callback is set.
		if (changePointCallback != null) {
		    showDrawable[clickPoint] = click.getConstantState()
			    .newDrawable();
		    int leftTmp = interval * clickPoint;
		    int topTmp = (int) ((height - pointR) * (1 - data[clickPoint]));
		    showDrawable[clickPoint].setBounds(leftTmp, topTmp, leftTmp
			    + pointR, topTmp + pointR);
		    if (lastClickPoint != -1) {
			showDrawable[lastClickPoint] = normal.getConstantState()
				.newDrawable();
			leftTmp = interval * lastClickPoint;
			topTmp = (int) ((height - pointR) * (1 - data[lastClickPoint]));
			showDrawable[lastClickPoint].setBounds(leftTmp,
				topTmp, leftTmp + pointR, topTmp + pointR);
		    }
		    changePointCallback.afterChangePoint(clickPoint);
		    lastClickPoint = clickPoint;
		    invalidate();
		}
	    }
	    break;
	case MotionEvent.ACTION_MOVE:
	    if (data != null) {
		int distanceTmp = (int) (event.getX() - oldX);
		// A move that exactly reverses the last applied shift is ignored.
		if (distanceTmp != -distance) {
		    if (data != null) {
			distance = distanceTmp;
			// Small jitter under minMove does not scroll; once it scrolls, oldX resets so the next
			// shift is measured from here.
			if (Math.abs(distance) > minMove) {
			    oldX = event.getX();
			    layoutParams.leftMargin += distance;
			    if (layoutParams.leftMargin > 0) {
				layoutParams.leftMargin = 0;
			    }
			    // Clamping keeps the chart between its start and its end; for example -170 dragged
			    // by -20 gives -190, clamped to -180.
			    if (layoutParams.leftMargin < minLeft) {
				layoutParams.leftMargin = minLeft;
			    }
			    setLayoutParams(layoutParams);
			}
		    }
		}
	    }
	    break;
	default:
	    break;
	}
	// Every event is consumed, so this view keeps receiving the move events after a press.
	return true;
    }

    // 按下时查找被点中的点，点变化时返回true<br>find the touched point, true if it changed
    private boolean getNewPoint(float y) {
	if (data != null) {
	    for (int i = 0; i < data.length; i++) {
		// The first point whose x threshold (centre plus half an interval) lies past the press and
		// whose centre is within pointR vertically is taken as the hit.
		if (oldX < points[i * 2] + interval / 2) {
		    if (y > points[i * 2 + 1] - pointR
			    && y < points[i * 2 + 1] + pointR) {
			clickPoint = i;
			return clickPoint != lastClickPoint;
		    }
		}
	    }
	}
	return false;
    }
}
