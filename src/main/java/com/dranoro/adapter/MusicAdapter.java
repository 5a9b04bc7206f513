/*
 * Lists Music items with their name, singer, a play marker and a chosen or unchosen icon.
 * Drawables are picked from the color field: PINK and LIGHT_PINK share one set, and any value
 * without a case, DEEP_RED included, uses the purple set. The play marker is visible only on the
 * row equal to playPosition. Clicks on a row's delete area and on its singer text both call
 * MyMusicActivity.onMusicSelected with that row's position. setPlayPosition and setColor change
 * only fields, so rows show new values only when getView runs again.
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

public class MusicAdapter extends BaseAdapter {
	private ArrayList<Music> array;
	private LayoutInflater inflater;
	/**
	 * -1 matches no row, so no play marker is shown until setPlayPosition is called with a real
	 * position.
	 */
	private int playPosition = -1;
	private MyMusicActivity myMusicActivity;
	/**
	 * Compared against ThemeColor constants in getView; it starts from the constructor argument
	 * and is replaced by setColor.
	 */
	private int color;

	public MusicAdapter(MyMusicActivity myMusicActivity,
			ArrayList<Music> array, int color) {
		this.myMusicActivity = myMusicActivity;
		inflater = LayoutInflater.from(myMusicActivity);
		this.array = array;
		this.color = color;
	}

	public void setPlayPosition(int playPosition) {
		this.playPosition = playPosition;
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_music, parent, false);
			vh.linear_delete = (LinearLayout) convertView
					.findViewById(R.id.linear_delete);
			vh.txt_name = (TextView) convertView
					.findViewById(R.id.txt_music_name);
			vh.txt_singer = (TextView) convertView
					.findViewById(R.id.txt_music_singer);
			vh.img_play = (ImageView) convertView.findViewById(R.id.img_play);
			vh.img_choose = (ImageView) convertView
					.findViewById(R.id.img_choose);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// name must be non-null. A null singer clears the recycled row's previous singer text.
		vh.txt_name.setText(array.get(position).name.trim());
		if (null != (array.get(position).singer)) {
			vh.txt_singer.setText(array.get(position).singer.trim());
		} else {
			vh.txt_singer.setText("");
		}
		// Each case sets both icons, so a recycled view never keeps another theme's drawable.
		switch (color) {
		case ThemeColor.GREEN:
			vh.img_play.setImageResource(R.drawable.play_g);
			if (array.get(position).isChosen) {
				vh.img_choose.setImageResource(R.drawable.chosen_g);
			} else {
				vh.img_choose.setImageResource(R.drawable.unchosen_g);
			}
			break;
		case ThemeColor.PINK:
		case ThemeColor.LIGHT_PINK:
			vh.img_play.setImageResource(R.drawable.play_p);
			if (array.get(position).isChosen) {
				vh.img_choose.setImageResource(R.drawable.chosen_p);
			} else {
				vh.img_choose.setImageResource(R.drawable.unchosen_p);
			}
			break;
		case ThemeColor.VIOLET:
			vh.img_play.setImageResource(R.drawable.play_v);
			if (array.get(position).isChosen) {
				vh.img_choose.setImageResource(R.drawable.chosen_v);
			} else {
				vh.img_choose.setImageResource(R.drawable.unchosen_v);
			}
			break;
		case ThemeColor.BROWN:
			vh.img_play.setImageResource(R.drawable.play_b);
			if (array.get(position).isChosen) {
				vh.img_choose.setImageResource(R.drawable.chosen_b);
			} else {
				vh.img_choose.setImageResource(R.drawable.unchosen_b);
			}
			break;
		case ThemeColor.BLUE:
			vh.img_play.setImageResource(R.drawable.play_blue);
			if (array.get(position).isChosen) {
				vh.img_choose.setImageResource(R.drawable.chosen_blue);
			} else {
				vh.img_choose.setImageResource(R.drawable.unchosen_blue);
			}
			break;
		default:
			vh.img_play.setImageResource(R.drawable.play_purple);
			if (array.get(position).isChosen) {
				vh.img_choose.setImageResource(R.drawable.chosen_purple);
			} else {
				vh.img_choose.setImageResource(R.drawable.unchosen_purple);
			}
			break;
		}
		// For example, with playPosition 2 only row 2 shows img_play; every other row, recycled or
		// not, is set INVISIBLE.
		if (playPosition == position) {
			vh.img_play.setVisibility(View.VISIBLE);
		} else {
			vh.img_play.setVisibility(View.INVISIBLE);
		}

		// A new listener is created on every bind, so a recycled view reports its current position
		// rather than the one it was inflated for.
		MyOnClickListener listener = new MyOnClickListener(position);
		vh.linear_delete.setOnClickListener(listener);
		vh.txt_singer.setOnClickListener(listener);
		return convertView;
	}

	private class ViewHolder {
		TextView txt_name;
		TextView txt_singer;
		ImageView img_play;
		ImageView img_choose;
		LinearLayout linear_delete;
	}

	private class MyOnClickListener implements View.OnClickListener {
		private int position;

		public MyOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Both listeners of a row report the same position, so the activity gets the same call
			// from the delete area and from the singer text.
			myMusicActivity.onMusicSelected(position);
		}

	}
}
