/*
 * Lays out its DecliningView children on an arc around a center point, tilts each one to its
 * angle, and lets a horizontal drag near the rim turn the whole arc. init must run once the
 * children exist and this view has MarginLayoutParams: it sizes the children and this view, and
 * works out the center, radius and rotation limit. Touches are watched in onInterceptTouchEvent,
 * and each drag step changes remoteAngle, which is clamped to minAngle..0. requestLayout then
 * makes onLayout place every child again. A click makes one child bold and reports its index
 * through Choose.
 */
package com.dranoro.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dranoro.R;

import java.util.ArrayList;

public class CircleMenuView extends FrameLayout{
	private static final float bigRConfficient=0.9f;
	private static final float smallRConfficient=0.1f;
	/**
	 * Angle of child 0 when remoteAngle is 0. Here 0° points straight up from the center and
	 * angles grow clockwise, because onLayout uses sin for x and minus cos for y.
	 */
	private static final float startAngle=-26f;
	private static final float intervalAngle=14f;//每个view的间隔
	private static final float showAngle=67.5f;
	private static final int cellIntervalAngle=3;
	private ArrayList<DecliningView> views=new ArrayList<DecliningView>();
	private int centerX;
	private int centerY;
	/**
	 * view in center distance
	 */
	private float cellCenterR;
	private int textNumber=0;
	private int smallR;
	private int minAngle;
	private Choose choose;
	private float oldX=-1;
	private int margin;
	private ArrayList<String> names;
	/**
	 * Rotation in degrees added to every child's angle, kept between minAngle and 0.
	 */
	private int remoteAngle=0;
	private float distanceEveryAngle;
	private int distance;
	private ViewGroup.MarginLayoutParams params;
	public CircleMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}
	/**
	 * Example with bigR 500: smallR is 50, so each child is 100x100; this view is 900 wide; margin
	 * is -200, which gives centerX 450 and centerY 450. distanceEveryAngle is 10 (integer division
	 * before the float store), and cellCenterR is 400. Labels are set only for children that have
	 * a matching name.
	 */
	public void init(ArrayList<String> names,final int bigR,final Choose choose){
		this.choose=choose;
		this.names=names;
		int childNumber=getChildCount();
		smallR=(int) (smallRConfficient*bigR);
		for(int i=0;i<childNumber;i++){
			final DecliningView dv=(DecliningView) getChildAt(i);
			dv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			dv.setTextColor(getResources().getColor(R.color.white));
			final int chooseNumber=i;
			dv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setClickUI(chooseNumber);
					if(CircleMenuView.this.choose!=null){
						CircleMenuView.this.choose.chosen(chooseNumber);
					}
				}
			});
			dv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			if(i<names.size()){
				dv.setText(names.get(i));
			}
			ViewGroup.LayoutParams params=dv.getLayoutParams();
			params.height=smallR*2;
			params.width=smallR*2;
			views.add(dv);
		}
		textNumber=names.size();
		// Lowest rotation, so that the last label can be scrolled into view. With 8 names,
		// -(112-67.5) truncates to -44. With 4 names the result is 11, so it is clamped to 0 and
		// no scrolling is allowed.
		minAngle=(int) -(textNumber*intervalAngle-showAngle);
		if(minAngle>0){
			minAngle=0;
		}
		
		this.params=(ViewGroup.MarginLayoutParams) this.getLayoutParams();
		params.width=(int) (bigRConfficient*bigR*2);
		params.height=params.width;
		margin=(int) (-bigR*(double)0.4f);
		params.leftMargin=margin;
		params.rightMargin=params.leftMargin;
		centerX=bigR/2-margin;
		centerY=params.height/2;
		distanceEveryAngle=bigR/50;
		cellCenterR=bigR*bigRConfficient-smallR;
	}
	public void setClickUI(int position){
		for(int i=0;i<views.size();i++){
			views.get(i).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			views.get(i).setTextColor(getResources().getColor(R.color.white));
		}
		views.get(position).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		views.get(position).setTextColor(getResources().getColor(R.color.hint));
	}
	public void setModeName(int position,String name){
		if(position<views.size()){
			views.get(position).setText(name);
		}
	}
	/**
	 * Fills the next unused child slot. The call is ignored when every child already shows a name.
	 */
	public void addNewMode(String name){
		if(textNumber<views.size()){
			views.get(textNumber).setText(name);
			names.add(name);
			textNumber++;
			minAngle=(int) -(textNumber*intervalAngle-showAngle);
			if(minAngle>0){
				minAngle=0;
			}
		}
	}
	/**
	 * Removes the name at index position+1, blanks the slot at the new list size, rewrites the
	 * labels from position onward and shrinks the scroll range. If the current rotation is now
	 * below that range, it is pulled back and laid out again.
	 */
	public void deleteMode(int position){
		names.remove(position+1);
		views.get(names.size()).setText("");
		for(int i=position;i<names.size();i++){
			views.get(i).setText(names.get(i));
		}
		textNumber--;
		minAngle=(int) -(textNumber*intervalAngle-showAngle);
		if(minAngle>0){
			minAngle=0;
		}
		if(remoteAngle<minAngle){
			remoteAngle=minAngle;
			requestLayout();
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(int i=0;i<views.size();i++){
			float thisAngle=remoteAngle+startAngle+i*intervalAngle;
			int x=(int) (centerX+cellCenterR*Math.sin(Math.toRadians(thisAngle))-smallR);
			int y=(int) (centerY-cellCenterR*Math.cos(Math.toRadians(thisAngle))-smallR);
			params=(ViewGroup.MarginLayoutParams) this.getLayoutParams();
			views.get(i).layout(x, y, x+smallR*2, y+smallR*2);
			views.get(i).setAngle(thisAngle);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result=super.onInterceptTouchEvent(ev);
		switch(ev.getAction()){
		case MotionEvent.ACTION_MOVE:
			if(valid(ev)){
				move(ev);
			}else{
				oldX=-1;
			}
			break;
		case MotionEvent.ACTION_UP:
			if(valid(ev)){
				move(ev);
			}
			oldX=-1;
			break;
		}
		return result;
	}
	/**
	 * True only inside the ring between the outer edge and three child radii inward. With width
	 * 900 and smallR 50, that is distances strictly between 300 and 450 px from the center.
	 */
	private boolean valid(MotionEvent event){
		float xtemp=centerX-event.getX();
		float ytemp=centerY-event.getY();
		double distance=Math.sqrt(xtemp*xtemp+ytemp*ytemp);
		ViewGroup.LayoutParams params=this.getLayoutParams();
		if(distance<params.width/2&&distance>params.width/2-smallR*3){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * The first event only sets the anchor. oldX moves only when the step is at least one whole
	 * degree, so smaller moves add up; with distanceEveryAngle 10, a 25 px move gives 2.
	 */
	private void move(MotionEvent ev){
		float x=ev.getX();
		if(oldX==-1){
			oldX=x;
		}else{
			this.distance=(int) ((x-oldX)/distanceEveryAngle);
			if(this.distance!=0){
				calculateAngle();
				this.requestLayout();
				oldX=x;
			}
		}
	}
	/**
	 * Applies at most cellIntervalAngle degrees per step: a distance of 7 adds 3, and the
	 * remaining 4 stays in the field until the next move overwrites it.
	 */
	private void calculateAngle(){
		if(this.distance>cellIntervalAngle){
			remoteAngle=remoteAngle+cellIntervalAngle;
			this.distance=this.distance-cellIntervalAngle;
		}else if(this.distance<-cellIntervalAngle){
			remoteAngle=remoteAngle-cellIntervalAngle;
			this.distance=this.distance+cellIntervalAngle;
		}else{
			remoteAngle=remoteAngle+this.distance;
			this.distance=0;
		}
		if(remoteAngle>0){
			remoteAngle=0;
		}else if(remoteAngle<minAngle){
			remoteAngle=minAngle;
		}
	}
	public interface Choose{
		void chosen(int position);
	}
}
