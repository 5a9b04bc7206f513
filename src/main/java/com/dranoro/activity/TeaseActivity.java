/*
 * Turns a finger position in a touch area into one of eight levels and broadcasts it to start the
 * tease mode, while a thumb image follows the finger. The area's size is read in a posted
 * runnable; until then every touch maps to level 0. getLevel moves the thumb and takes the level
 * from the finger's height, 8 in the top band down to 1 in the bottom band, or 0 outside the area.
 * shakeWithLevel broadcasts only when that level changes, and lifting or cancelling the touch
 * reports 0, which ends the mode.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.ScreenUtil;
import com.dranoro.util.SharePreferenceUtil;

public class TeaseActivity extends Activity implements View.OnClickListener {
    private LinearLayout linear_back;
    private TextView txt_back;
    private DisplayMetrics metrics;
    /**
     * Half the thumb's side, used to centre the thumb on the finger.
     */
    private int half_thumb_height;
    private ImageView img_thumb;
    private ViewGroup.MarginLayoutParams thumbLayoutParams;
    /**
     * Last level sent; it starts at 0, so the first touch inside the area always broadcasts.
     */
    private int level;
    /**
     * Number of horizontal bands the touch area is split into.
     */
    private final int NUMBER = 8;
    private int scopeWidth;//控制范围的宽
    private int scopeHeight;//控制范围的高
    /**
     * Height of one band; 0 until the posted runnable measures the area.
     */
    private int level_height;//每一挡控制范围的高
    private RelativeLayout relative_touch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.switchLanguage(TeaseActivity.this, SharePreferenceUtil.getLanguage(TeaseActivity.this));
        setContentView(R.layout.activity_tease);
        metrics = ScreenUtil.getScreenData(this);

        img_thumb = (ImageView) findViewById(R.id.img_thumb);
        thumbLayoutParams = (ViewGroup.MarginLayoutParams) img_thumb.getLayoutParams();
        // Square thumb a third of the screen width, e.g. 1080 px gives a 360 px thumb and
        // half_thumb_height 180.
        thumbLayoutParams.height = metrics.widthPixels / 3;
        thumbLayoutParams.width = thumbLayoutParams.height;

        half_thumb_height = thumbLayoutParams.width / 2;

        linear_back = findViewById(R.id.linear_back);
        txt_back = findViewById(R.id.txt_back);
        // 返回
        txt_back.setOnClickListener(this);

        relative_touch = (RelativeLayout) findViewById(R.id.relative_touch);

        setColor();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.dranoro.change_color");
        registerReceiver(mReceiver, mFilter);
        // Returning true consumes ACTION_DOWN, so the view keeps receiving the move and up events
        // of the gesture.
        relative_touch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int lv = getLevel(event);
                        shakeWithLevel(lv);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        lv = getLevel(event);
                        shakeWithLevel(lv);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Lifting or cancelling always reports 0, ending the mode if a level was
                        // active.
                        shakeWithLevel(0);
                        break;
                }
                return true;
            }

        });
        // Posted to the view's queue so the size is read once layout has run; e.g. an 800 px tall
        // area gives bands of 100 px.
        relative_touch.post(new Runnable() {
            @Override
            public void run() {
                scopeWidth = relative_touch.getWidth();
                scopeHeight = relative_touch.getHeight();

                level_height = scopeHeight / NUMBER;
            }
        });
    }

    private void setColor() {
        // LIGHT_PINK reuses the pink header, and the default uses base_purple rather than a tease
        // background.
        switch (MyApplication.color) {
            case ThemeColor.GREEN:
                txt_back.setBackgroundResource(R.drawable.head_g);
                linear_back.setBackgroundResource(R.drawable.tease_back_g);
                break;
            case ThemeColor.PINK:
                txt_back.setBackgroundResource(R.drawable.head_p);
                linear_back.setBackgroundResource(R.drawable.tease_back_p);
                break;
            case ThemeColor.VIOLET:
                txt_back.setBackgroundResource(R.drawable.head_v);
                linear_back.setBackgroundResource(R.drawable.tease_back_v);
                break;
            case ThemeColor.BROWN:
                txt_back.setBackgroundResource(R.drawable.head_b);
                linear_back.setBackgroundResource(R.drawable.tease_back_b);
                break;
            case ThemeColor.LIGHT_PINK:
                txt_back.setBackgroundResource(R.drawable.head_p);
                linear_back.setBackgroundResource(R.drawable.tease_back_lp);
                break;
            case ThemeColor.BLUE:
                txt_back.setBackgroundResource(R.drawable.head_blue);
                linear_back.setBackgroundResource(R.drawable.tease_back_blue);
                break;
            case ThemeColor.DEEP_RED:
                txt_back.setBackgroundResource(R.drawable.head_dr);
                linear_back.setBackgroundResource(R.drawable.tease_back_dr);
                break;
            default:
                txt_back.setBackgroundResource(R.drawable.head_purple);
                linear_back.setBackgroundResource(R.drawable.base_purple);
                break;
        }
    }

    // 监听主题变化
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Unlike the scene page, the theme is reapplied here without checking needAnimation.
            if ("com.dranoro.change_color".equals(action)) {
                setColor();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_ble:
                // 打开蓝牙页面
                startActivity(new Intent(TeaseActivity.this, BLEActivity.class));
                break;

            case R.id.txt_back:
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * Broadcasts only when the level changes, so moves within one band send nothing. A positive
     * level shows the thumb and starts the mode; 0 hides it and sends "com.dranoro.end_tease".
     */
    private synchronized void shakeWithLevel(int l) {
        if (level != l) {
            level = l;
            if (level > 0) {
                img_thumb.setVisibility(View.VISIBLE);
                // 启动调情模式
                Intent intent = new Intent();
                intent.setAction("com.dranoro.start_tease_mode");
                intent.putExtra("level", level);
                sendBroadcast(intent);

            } else {
                img_thumb.setVisibility(View.INVISIBLE);
                // 停止调情模式
                Intent intent = new Intent();
                intent.setAction("com.dranoro.end_tease");
                sendBroadcast(intent);
                level = 0;
            }
        }
    }

    private int getLevel(MotionEvent event) {
        //表示出界了
        if (event.getX() <= 0 || event.getY() <= 0 || event.getX() >= scopeWidth || event.getY() >= scopeHeight)
            return 0;
        // The margins put the thumb's top-left corner half a thumb up and left of the finger,
        // centring it there.
        int leftMargin = (int) (event.getX() - half_thumb_height);
        int topMargin = (int) (event.getY() - half_thumb_height);

        int rightMargin = 0;
        int bottomMargin = 0;

        //表示出界了
        if (leftMargin < 0) {
            leftMargin = 0;
            // Near the left edge the thumb is pinned at 0 and a right margin is set instead, e.g.
            // x 100 in a 1080 px area gives 1080 - 200 = 880.
            rightMargin = (int) (scopeWidth - event.getX() * 2);
        }

        //表示出界了
        if (topMargin < 0) {
            topMargin = 0;
            bottomMargin = (int) (scopeHeight - event.getY() * 2);
        }
        // Every down and move repositions the thumb as a side effect of computing the level.
        thumbLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        img_thumb.setLayoutParams(thumbLayoutParams);

        // Bands count up from the bottom, e.g. with 100 px bands y 50 gives 8 - 0 = 8 and y 750
        // gives 8 - 7 = 1.
        int level = NUMBER - (int) (event.getY() / level_height);

        // When the height is not a multiple of 8, the last pixels fall past band 8, e.g. height
        // 805 with 100 px bands and y 802 gives 0, raised here to 1, so a touch inside never
        // returns 0.
        return level <= 0 ? 1 : level;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        unregisterReceiver(mReceiver);
    }
}
