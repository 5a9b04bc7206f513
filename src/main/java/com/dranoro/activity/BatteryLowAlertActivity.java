/*
 * Shows a low-battery notice whose text colour and OK button background follow the app-wide theme
 * in MyApplication.color, and closes itself when OK is tapped.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;

public class BatteryLowAlertActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_low_alert);
        // Only this view's colour is set here; its text comes from the layout.
        TextView txt_content = (TextView) findViewById(R.id.txt_content);
        TextView txt_ok = (TextView) findViewById(R.id.txt_ok);
        // Tapping OK only finishes this activity, and nothing is returned to the caller.
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatteryLowAlertActivity.this.finish();
            }
        });
        // The theme is read once in onCreate, so a theme change while the alert is open does not
        // recolour it. PINK and LIGHT_PINK share the pink resources, and any value not listed
        // falls to the deep purple default.
        switch (MyApplication.color) {
            // 绿色
            case ThemeColor.GREEN:
                txt_content.setTextColor(getResources().getColor(R.color.green));
                txt_ok.setBackgroundResource(R.drawable.green_button3);
                break;
            // 粉红色
            case ThemeColor.PINK:
            case ThemeColor.LIGHT_PINK:
                txt_content.setTextColor(getResources().getColor(R.color.pink));
                txt_ok.setBackgroundResource(R.drawable.pink_button3);
                break;
            // 淡紫色
            case ThemeColor.VIOLET:
                txt_content.setTextColor(getResources().getColor(R.color.violet));
                txt_ok.setBackgroundResource(R.drawable.violet_button3);
                break;
            // 咖啡色
            case ThemeColor.BROWN:
                txt_content.setTextColor(getResources().getColor(R.color.brown));
                txt_ok.setBackgroundResource(R.drawable.brown_button3);
                break;
            // 蓝色
            case ThemeColor.BLUE:
                txt_content.setTextColor(getResources().getColor(R.color.blue));
                txt_ok.setBackgroundResource(R.drawable.blue_button3);
                break;
            // 深红色
            case ThemeColor.DEEP_RED:
                txt_content.setTextColor(getResources().getColor(R.color.deep_red));
                txt_ok.setBackgroundResource(R.drawable.deep_red_button3);
                break;
            // 深紫色（默认颜色）
            default:
                txt_content.setTextColor(getResources().getColor(R.color.c643688));
                txt_ok.setBackgroundResource(R.drawable.deep_purple_button3);
                break;
        }
    }
}
