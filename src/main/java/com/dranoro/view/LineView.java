/*
 * Records toggle times as offsets from a start time, draws every second span as a red bar, and
 * turns the marks into Section lists. setWidth reads measured sizes, so it must run after
 * measuring and before init, which scales time to pixels. data holds at most 1000 offsets: each
 * even entry starts a bar and the next entry ends it. An unpaired last entry runs up to current,
 * which grows by 200 per setCurrent call.
 */
package com.dranoro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dranoro.bean.Section;

import java.util.ArrayList;

public class LineView extends View{
	private long start;//开始的时间
	private int position=0;//最大为1000
	private int[] data=new int[1000];
	private float cellLength;
	private Paint paint;
	private int y;
	private int allLength;
	private int current=0;//记录当前播放时间
	public LineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setWidth(){
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(255,224,24,64);
		paint.setStrokeWidth((float)(this.getMeasuredHeight()*0.4));
		y=this.getMeasuredHeight()/2;
		allLength=this.getMeasuredWidth();
	}
	public void init(int haveInShortest,long start){
		this.start=start;
		// Pixels per time unit: for example, width 1000 and haveInShortest 50 give 0.02, so offset
		// 25000 draws at x 500.
		cellLength=(float)allLength/haveInShortest/1000f;
	}
	public void addData(long time){
		int thisTime=(int) (time-start);
		if(position<data.length){
			data[position]=thisTime;
			position++;
		}
	}
	public void setCurrent(){
		current=current+200;
	}
	public void clearData(){
		current=0;
		if(position!=0){
			position=0;
			data=new int[1000];
			invalidate();
		}
	}
	/**
	 * Builds position+1 sections, with start alternating 0,1,... and the last one ending at
	 * current. For example, data {1000,3000} and current 5000 give lengths 1000, 2000 and 2000.
	 * With no marks, a single section covers current.
	 */
	public ArrayList<Section> createSections(){
		ArrayList<Section> sections=new ArrayList<Section>();
		if(position==0){
			Section section=new Section();
			section.intervalTime=0;
			section.start=0;
			section.allTime=current;
			sections.add(section);
		}else{
			for(int i=0;i<=position;i++){
				Section section=new Section();
				section.intervalTime=0;
				if(i%2==0){
					section.start=0;
				}else{
					section.start=1;
				}
				if(i==0){
					section.allTime=data[i];
				}else if(i==position){
					section.allTime=current-data[i-1];
				}else{
					section.allTime=data[i]-data[i-1];
				}
				sections.add(section);
			}
		}
		return sections;
	}
	@Override
	public void onDraw(Canvas canvas) {
		for(int i=0;i<position;i=i+2){
			if(i+1==position){
				canvas.drawLine(data[i]*cellLength, y, current*cellLength, y, paint);
			}else{
				canvas.drawLine(data[i]*cellLength, y, data[i+1]*cellLength, y, paint);
			}
		}
		super.onDraw(canvas);
	}
}
