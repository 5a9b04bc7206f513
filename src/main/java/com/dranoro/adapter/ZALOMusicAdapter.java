/*
 * Binds a list of Music entries to rows for MyMusicActivity. Each row shows the trimmed name and
 * singer, shows a play icon only on the row at playPosition, and takes its play and delete icons
 * from the theme color. Tapping a row's delete area passes that row's position to the activity's
 * onMusicDelete. setColor and setPlayPosition only store values, so rows change only when getView
 * runs again, for example after notifyDataSetChanged.
 */
package com.dranoro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.activity.MyMusicActivity;
import com.dranoro.bean.Music;

import java.util.ArrayList;

public class ZALOMusicAdapter extends BaseAdapter{

	private MyMusicActivity myMusicActivity;
	private LayoutInflater inflater ;
	/**
	 * Held by reference, so changes the caller makes to this list appear in the next getCount and
	 * getView.
	 */
	private ArrayList<Music> array = null;
	private int color;
	/**
	 * A value that matches no row, such as -1, means no row shows the play icon.
	 */
	private int playPosition;
	
	public ZALOMusicAdapter(MyMusicActivity myMusicActivity,ArrayList<Music> array,
			int playPosition,int color){
		this.myMusicActivity = myMusicActivity;
		inflater = LayoutInflater.from(myMusicActivity);
		this.array = array;
		this.playPosition = playPosition;
		this.color = color;
	}
	
	public void setColor(int color){
		this.color = color;
	}
	public void setPlayPosition(int Current){
		this.playPosition = Current;
	}
	
	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int id) {
		return array.get(id);
	}

	@Override
	public long getItemId(int id) {
		// The position doubles as the id, so a row's id shifts when an earlier entry is removed.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
		// a row is first inflated.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_zalo_music, parent, false);

			viewHolder.linear_delete = (LinearLayout) convertView.findViewById(R.id.linear_delete);
			viewHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_music_name);
			viewHolder.txt_singer = (TextView) convertView.findViewById(R.id.txt_music_singer);
			viewHolder.img_play = (ImageView) convertView.findViewById(R.id.img_play);
			viewHolder.img_choose  = (ImageView) convertView.findViewById(R.id.img_choose);

			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Unlike singer, name is used without a null check, so every entry must have a name.
		viewHolder.txt_name.setText(array.get(position).name.trim());
		if(array.get(position).singer != null){
			viewHolder.txt_singer.setText(array.get(position).singer.trim());		
		}else{
			// Cleared on purpose because a recycled row may still show the previous entry's
			// singer.
			viewHolder.txt_singer.setText("");
		}
		
		if(playPosition == position){
			viewHolder.img_play.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the icon's space, so playing and idle rows line up.
			viewHolder.img_play.setVisibility(View.INVISIBLE);
		}
		// icon set follows the current theme color
		switch (color) {
		case ThemeColor.GREEN:
			viewHolder.img_play.setImageResource(R.drawable.play_g);
			viewHolder.img_choose.setImageResource(R.drawable.delete_music_g);
			break;
		case ThemeColor.PINK:
		// Both pink themes share one icon set.
		case ThemeColor.LIGHT_PINK:
			viewHolder.img_play.setImageResource(R.drawable.play_p);
			viewHolder.img_choose.setImageResource(R.drawable.delete_music_p);
			break;
		case ThemeColor.BROWN:
			viewHolder.img_play.setImageResource(R.drawable.play_b);
			viewHolder.img_choose.setImageResource(R.drawable.delete_music_b);
			break;
		case ThemeColor.VIOLET:
			viewHolder.img_play.setImageResource(R.drawable.play_v);
			viewHolder.img_choose.setImageResource(R.drawable.delete_music_v);
			break;
		case ThemeColor.DEEP_PURPLE:
			viewHolder.img_play.setImageResource(R.drawable.play_purple);
			viewHolder.img_choose.setImageResource(R.drawable.delete_music_purple);
			break;
		case ThemeColor.BLUE:
			viewHolder.img_play.setImageResource(R.drawable.play_blue);
			viewHolder.img_choose.setImageResource(R.drawable.delete_music_blue);
			break;

		// Other colors set no icons, so the row keeps whatever the layout or its previous use
		// left.
		default:
			break;
		}
		// A fresh listener is attached on every bind; otherwise a recycled row would report the
		// position it showed before.
		viewHolder.linear_delete.setOnClickListener(new MyOnClickListener(position));
		
		return convertView;
	}

	private class ViewHolder {
		TextView txt_name;
		TextView txt_singer;
		ImageView img_play;
		ImageView img_choose;
		LinearLayout linear_delete;
	}
	
	/**
	 * Captures the position at bind time and passes it unchanged to the activity on click.
	 */
	private class MyOnClickListener implements View.OnClickListener{

		private int position;
		
		public MyOnClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			myMusicActivity.onMusicDelete(position);
		}
		
	}
}
