/*
 * ImageView used as a vertical level control. Dragging changes the top padding between 0 and
 * maxTop, which shrinks the drawn gradient from the top, and the top color fades from the base
 * color toward white as the padding grows. init sets the sizes and setColor sets the base
 * channels; both are needed before touch or setPercent produce a useful drawable. getPercent
 * reports 1 minus the padding as a fraction of allHeight.
 */
package com.dranoro.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ProcessView extends ImageView{
	private int interval;
	private int maxTop;
	private int allHeight;
	private float y;
	private float touchYMin;
	private float touchYMax;
	private int[] colorsInterval=new int[3];
	private int[] baseColors=new int[3];
	private int[] colors=new int[2];
	private int oldMove=0;
	private int TopPadding=0;
	private boolean needMove=false;
	private boolean canTouch=true;
	private float percent=0;
	public ProcessView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(int cellHeight,int interval){
		this.interval=interval;
		this.maxTop=cellHeight*8;
		this.allHeight=cellHeight*9;
	}
	public void setCanTouchable(boolean canTouch){
		this.canTouch=canTouch;
	}
	/**
	 * Splits the color into its red, green and blue channels. Alpha is dropped because
	 * setDrawableByPercent forces it to 0xff.
	 */
	public void setColor(int color){
		colors[0]=color;
		colors[1]=0xffffffff;
		baseColors[0]=(color>>16)&0x000000ff;
		baseColors[1]=(color>>8)&0x000000ff;
		baseColors[2]=color&0x000000ff;
		colorsInterval[0]=0xff-baseColors[0];
		colorsInterval[1]=0xff-baseColors[1];
		colorsInterval[2]=0xff-baseColors[2];
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(canTouch){
			int action=event.getAction();
			switch(action){
			case MotionEvent.ACTION_DOWN:
				this.needMove=true;
				y=event.getY();
				break;
			case MotionEvent.ACTION_UP:
				move(event.getY());
				this.needMove=false;
				break;
			case MotionEvent.ACTION_MOVE:
				move(event.getY());
				break;
			}
		}
		return true;
	}
	/**
	 * A step applies only when it exceeds 10 px and its size differs from the previous event's. y
	 * resets only when a step applies, so smaller motion keeps adding up from the same anchor.
	 */
	private void move(float newY){
		if(needMove){
			int thisMove=(int) (newY-y);
			if(thisMove!=-oldMove&&thisMove!=oldMove){
				if(thisMove>10||thisMove<-10){
					y=newY;
					TopPadding=TopPadding+thisMove;
					if(TopPadding<0){
						TopPadding=0;
					}
					if(TopPadding>maxTop){
						TopPadding=maxTop;
					}
					this.setPadding(interval,TopPadding,interval,0);
					percent=(float)TopPadding/allHeight;
					setDrawableByPercent();
				}
			}
			oldMove=thisMove;
		}
	}
	private void setDrawableByPercent(){
		// Each channel moves from base toward 255 by percent: red 64 at percent 0.5 becomes
		// 64+191*0.5, truncated to 159.
		colors[0]=((0xff000000)+((int) (baseColors[0]+colorsInterval[0]*percent)<<16)+((int) (baseColors[1]+colorsInterval[1]*percent)<<8)+((int) (baseColors[2]+colorsInterval[2]*percent)));
		GradientDrawable drawable=new GradientDrawable();
		drawable.setColors(colors);
		drawable.setCornerRadius(interval);
		this.setImageDrawable(drawable);
		invalidate();
	}
	/**
	 * Uses maxTop here but allHeight for percent. With cellHeight 10, setPercent(0.5) gives
	 * padding 40, percent 40/90≈0.444, so getPercent returns about 0.556.
	 */
	public void setPercent(float percent){
		TopPadding=(int) (maxTop*(1-percent));
		if(TopPadding<0){
			TopPadding=0;
		}
		if(TopPadding>maxTop){
			TopPadding=maxTop;
		}
		this.percent=(float)TopPadding/allHeight;
		this.setPadding(interval,TopPadding,interval,0);
		setDrawableByPercent();
	}
	public float getPercent(){
		return 1-percent;
	}
}
