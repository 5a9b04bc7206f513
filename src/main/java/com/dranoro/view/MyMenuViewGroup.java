package com.dranoro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.dranoro.util.ScreenUtil;

/**
 * Side menu. Its single child is a horizontal LinearLayout holding the menu then the content; the
 * menu gets 70% of the screen width, the content the whole width. It starts closed.
 */
public class MyMenuViewGroup extends HorizontalScrollView {
	private int menuWidth;
	private boolean isOpen = false;
	private boolean sized = false;

	public MyMenuViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!sized) {
			int screenWidth = ScreenUtil.getScreenData(getContext()).widthPixels;
			menuWidth = screenWidth * 7 / 10;
			ViewGroup wrapper = (ViewGroup) getChildAt(0);
			wrapper.getChildAt(0).getLayoutParams().width = menuWidth;
			wrapper.getChildAt(1).getLayoutParams().width = screenWidth;
			sized = true;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && !isOpen) {
			scrollTo(menuWidth, 0);
		}
	}

	/**
	 * A drag ends open or closed, whichever is nearer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (getScrollX() > menuWidth / 2) {
				closeMenu();
			} else {
				openMenu();
			}
		}
		return handled;
	}

	public void toggleMenu() {
		if (isOpen) {
			closeMenu();
		} else {
			openMenu();
		}
	}

	public void closeMenuIfOpen() {
		if (isOpen) {
			closeMenu();
		}
	}

	private void openMenu() {
		smoothScrollTo(0, 0);
		isOpen = true;
	}

	private void closeMenu() {
		smoothScrollTo(menuWidth, 0);
		isOpen = false;
	}
}
