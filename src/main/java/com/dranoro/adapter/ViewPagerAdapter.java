/*
 * Serves a fixed list of ready-made TextViews as ViewPager pages; each page's key object is the
 * view itself, so isViewFromObject only compares identity.
 */
package com.dranoro.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One page per TextView of the list.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<TextView> pageList;

	public ViewPagerAdapter(ArrayList<TextView> pageList) {
		this.pageList = pageList;
	}

	@Override
	public int getCount() {
		return pageList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TextView page = pageList.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the view on destroy lets the same TextView be added again when the pager comes
		// back to that page, since a view cannot have two parents.
		container.removeView((View) object);
	}
}
