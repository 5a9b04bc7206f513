/*
 * Compound view inflated from a layout that holds a name label, two time labels and a MySeekBar.
 * It shows track length and position as m:ss, and converts between seconds and the seek bar's
 * 0–100 progress. The total set by setMusicDetail is kept for changeByHand.
 */
package com.dranoro.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranoro.R;

public class MusicBar extends LinearLayout{
	private TextView txt_time_right;
	private TextView txt_time_left;
	private TextView txt_name;
	private MySeekBar seekBar;
	private int all;
	public MusicBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.music_bar, this);
		txt_time_right=(TextView) findViewById(R.id.txt_time_right);
		txt_time_left=(TextView) findViewById(R.id.txt_time_left);
		txt_name=(TextView) findViewById(R.id.txt_name);
		seekBar=(MySeekBar) findViewById(R.id.seekbar);
	}
	public void setThumb(Drawable thumb){
		seekBar.setThumb(thumb);
		seekBar.setThumbOffset(0);
	}
	public void getFocus(){
		txt_name.setFocusable(true);
		txt_name.setFocusableInTouchMode(true);
		txt_name.requestFocus();
	}
	public void setMusicName(String name){
		txt_name.setText(name);
	}
	public void setMusicBarListener(SeekBar.OnSeekBarChangeListener listener){
		seekBar.setOnSeekBarChangeListener(listener);
	}
	public void setSeekBarPullState(boolean state){
		seekBar.setState(state);
	}
	/**
	 * Seconds become m:ss with the seconds padded to two digits: 125 shows "2:05". Progress is
	 * now/all as a percent, truncated.
	 */
	public void setMusicDetail(int all,int now){
		this.all=all;
		if(all%60>9){
			txt_time_right.setText(all/60+":"+all%60);
		}else{
			txt_time_right.setText(all/60+":0"+all%60);
		}
		if(now%60>9){
			txt_time_left.setText(now/60+":"+now%60);
		}else{
			txt_time_left.setText(now/60+":0"+now%60);
		}
		float percent=((float)now)/all*100;
		seekBar.setProgress((int) (percent));
	}
	/**
	 * Converts progress back to seconds with integer math: progress 37 with all 245 gives 90,
	 * shown as "1:30" against "4:05".
	 */
	public int changeByHand(int process){
		int now=process*all/100;
		if(now%60>9){
			txt_time_left.setText(now/60+":"+now%60);
		}else{
			txt_time_left.setText(now/60+":0"+now%60);
		}
		if(all%60>9){
			txt_time_right.setText(all/60+":"+all%60);
		}else{
			txt_time_right.setText(all/60+":0"+all%60);
		}
		return now;
	}
}
