/*
 * Lets the user pick the app language from eleven radio buttons and stores the choice. The
 * selection listener only updates the language field; nothing is stored until the save button runs
 * SharePreferenceUtil.saveLanguage and closes the screen. The back area closes without saving. The
 * screen first applies the saved language, then is themed from MyApplication.color.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.SharePreferenceUtil;

public class LanguageActivity extends Activity implements View.OnClickListener{
	/**
	 * This value is stored if save is pressed without touching the radio group.
	 */
	private String language = "en";// 默认切换到英文
	private RadioGroup languageRB;
	
	private Context context;
	private TextView txt_title, txt_save;
	private ImageView img_setting;
	private RadioButton radioButton0, radioButton1, radioButton2,
		radioButton3, radioButton4,radioButton5,radioButton6,
		radioButton7, radioButton8,radioButton9,radioButton10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 读取设置的语言
		LanguageUtil.switchLanguage(LanguageActivity.this,
				SharePreferenceUtil.getLanguage(LanguageActivity.this));

		setContentView(R.layout.activity_language);
		
		context = LanguageActivity.this;
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_save = (TextView) findViewById(R.id.txt_save);
		// 判断是否是第一次使用
		if (!SharePreferenceUtil.getFirst(LanguageActivity.this)) {
			SharePreferenceUtil.saveFirst(LanguageActivity.this, true);
			txt_title.setText("Language");
			txt_save.setText("SAVE");
		}else{
			txt_title.setText(R.string.choose_language);
		}
		((ImageView)findViewById(R.id.img_ble)).setVisibility(View.INVISIBLE);
		
		txt_save.setOnClickListener(this);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		((RelativeLayout)findViewById(R.id.relative_title_1eft)).setOnClickListener(this);

		// 切换语言
		radioButton0 = (RadioButton) findViewById(R.id.btn_0);
		radioButton1 = (RadioButton) findViewById(R.id.btn_1);
		radioButton2 = (RadioButton) findViewById(R.id.btn_2);
		radioButton3 = (RadioButton) findViewById(R.id.btn_3);
		radioButton4 = (RadioButton) findViewById(R.id.btn_4);
		radioButton5 = (RadioButton) findViewById(R.id.btn_5);
		radioButton6 = (RadioButton) findViewById(R.id.btn_6);
		radioButton7 = (RadioButton) findViewById(R.id.btn_7);
		radioButton8 = (RadioButton) findViewById(R.id.btn_8);
		radioButton9 = (RadioButton) findViewById(R.id.btn_9);
		radioButton10 = (RadioButton) findViewById(R.id.btn_10);
		
		// Must come after the radio button lookups, since setColor hands their background to
		// setRadioButton.
		setColor();
		languageRB = (RadioGroup) findViewById(R.id.rg_language);
		languageRB
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Reads the group's checked id rather than the checkedId argument. An id
						// not listed, such as -1 after the group is cleared, leaves language as it
						// was.
						int radioButtonId = group.getCheckedRadioButtonId();
						switch (radioButtonId) {
						case R.id.btn_0:// 英文
							language = "en";
							break;
						case R.id.btn_1:// 中文
							language = "zh";
							break;
						case R.id.btn_2:// ZH-TW
							language = "zh-tw";
							break;
						case R.id.btn_3://法语
							language = "fr";
							break;
						case R.id.btn_4://日语
							language = "jp";
							break;
						case R.id.btn_5://韩文
							language = "ko";
							break;
						case R.id.btn_6:// 西班牙
							language = "es";
							break;
						case R.id.btn_7:// 俄文
							language = "ru";
							break;
						case R.id.btn_8:// 法文
							language = "fr";
							break;
						case R.id.btn_9:// 德文
							language = "de";
							break;
						case R.id.btn_10:// 葡萄牙
							language = "pt";
							break;
						}
					}
				});
	}
	
	/**
	 * Each branch sets the back icon, the title colour and the save background; all branches
	 * except BLUE also call setRadioButton. PINK and LIGHT_PINK share one branch, and unknown
	 * colours use purple.
	 */
	private void setColor(){
		switch (MyApplication.color) {
		case ThemeColor.GREEN:
			img_setting.setImageResource(R.drawable.back_g);
			txt_title.setTextColor(getResources().getColor(R.color.green));
			txt_save.setBackgroundResource(R.drawable.primary_foot_g);
			setRadioButton(R.drawable.green_language_btn);
			break;
		case ThemeColor.PINK:
		case ThemeColor.LIGHT_PINK:
			img_setting.setImageResource(R.drawable.back_p);
			txt_title.setTextColor(getResources().getColor(R.color.pink));
			txt_save.setBackgroundResource(R.drawable.primary_foot_p);
			setRadioButton(R.drawable.pink_language_btn);
			break;
		case ThemeColor.VIOLET:
			img_setting.setImageResource(R.drawable.back_v);
			txt_title.setTextColor(getResources().getColor(R.color.violet));
			txt_save.setBackgroundResource(R.drawable.primary_foot_v);
			setRadioButton(R.drawable.violet_language_btn);
			break;
		case ThemeColor.BROWN:
			img_setting.setImageResource(R.drawable.back_b);
			txt_title.setTextColor(getResources().getColor(R.color.brown));
			txt_save.setBackgroundResource(R.drawable.primary_foot_b);
			setRadioButton(R.drawable.brown_language_btn);
			break;
		case ThemeColor.BLUE:
			img_setting.setImageResource(R.drawable.back_blue);
			txt_title.setTextColor(getResources().getColor(R.color.blue));
			txt_save.setBackgroundResource(R.drawable.primary_foot_blue);
			break;
		case ThemeColor.DEEP_RED:
			img_setting.setImageResource(R.drawable.back_dr);
			txt_title.setTextColor(getResources().getColor(R.color.deep_red));
			txt_save.setBackgroundResource(R.drawable.primary_foot_dr);
			setRadioButton(R.drawable.red_language_btn);
			break;
		default:
			img_setting.setImageResource(R.drawable.back_purple);
			txt_title.setTextColor(getResources().getColor(R.color.c643688));
			txt_save.setBackgroundResource(R.drawable.primary_foot_purple);
			setRadioButton(R.drawable.purple_language_btn);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_title_1eft:
			finish();
			break;
		case R.id.txt_save:
			// The choice is persisted only here; leaving through the back area discards it.
			SharePreferenceUtil.saveLanguage(context, language);//保存语言
			finish();
			break;
		}
	}
	/**
	 * Gives all eleven buttons the same background resource; every button field must already be
	 * looked up before this runs.
	 */
	private void setRadioButton(int resource){
		radioButton0.setBackgroundResource(resource);
		radioButton1.setBackgroundResource(resource);
		radioButton2.setBackgroundResource(resource);
		radioButton3.setBackgroundResource(resource);
		radioButton4.setBackgroundResource(resource);
		radioButton5.setBackgroundResource(resource);
		radioButton6.setBackgroundResource(resource);
		radioButton7.setBackgroundResource(resource);
		radioButton8.setBackgroundResource(resource);
		radioButton9.setBackgroundResource(resource);
		radioButton10.setBackgroundResource(resource);
	}
	
}
