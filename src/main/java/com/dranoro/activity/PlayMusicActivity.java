/*
 * Shows a music player screen that drives the music service only through broadcasts: taps and
 * seek-bar drags send play, stop, previous, next, seek and strength intents. A receiver,
 * registered in onCreate and removed in onDestroy, brings back the current track, its time and
 * position, connection changes, theme changes and device-side stops. Play state lives in the
 * shared MyApplication.isZALOPlayMusic flag, which both the buttons and the receiver change. While
 * playing, a self-reposting runnable cycles six glow backgrounds at a speed tied to the strength
 * chosen on the vertical seek bar.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.service.MusicService;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.ScreenUtil;
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.view.MySeekBar;
import com.dranoro.view.VerticalSeekBar;

public class PlayMusicActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener{
    private MySeekBar seekBar;
    private LinearLayout linear_content, linear_back;
    private TextView txt_time_left, txt_time_right, txt_music_name, txt_music_singer, txt_back;
    private ImageView img_play, img_before, img_next;
    private CircleRunnable circleRunnable;
    /**
     * Frames of the glow animation, shown in order and wrapping back to the first after the sixth.
     */
    private int[] resource={R.drawable.circle1,R.drawable.circle2,R.drawable.circle3,R.drawable.circle4,
            R.drawable.circle5, R.drawable.circle6};
    /**
     * Each step of strength changes the frame delay by this many milliseconds, so the delay always
     * equals 200 + (2 - intensity) * 80: 280 ms at strength 1, 200 at 2 and 120 at 3.
     */
    private final int circleTimeInterval = 80;//动画播放时长变化间隔
    private int circleTime = 200;//动画播放时长
    private int allMusicTime;//当前歌曲总时长
    private int musicPosition;//当前播放进度
    /**
     * -1 means no track number is known yet, matching the default read from the playing broadcast,
     * so the first broadcast with a real number always updates the title and singer.
     */
    private int musicNo=-1;//当前正在播放的歌曲编号
    private final int ALL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is switched before setContentView so the inflated layout picks up strings
        // in the saved language.
        LanguageUtil.switchLanguage(this, SharePreferenceUtil.getLanguage(this));
        setContentView(R.layout.activity_play_music);

        //注册播放程序接收器（将断开连接接收器一并注册）
        IntentFilter filter = new IntentFilter("com.dranoro.playing");
        filter.addAction("com.dranoro.ble_disconnected");
        filter.addAction("com.dranoro.ble_connected");
        filter.addAction("com.dranoro.change_color");
        filter.addAction("com.dranoro.stop_by_equipment");
        // Paired with unregisterReceiver in onDestroy; the receiver touches views, so it must not
        // outlive the activity.
        registerReceiver(mReceiver, filter);

        linear_content = findViewById(R.id.linear_content);//初始化音乐发光动画控件
        DisplayMetrics dm = ScreenUtil.getScreenData(this);
        ViewGroup.LayoutParams mLayoutParams = linear_content.getLayoutParams();
        // The glow area is made a square sized from the screen height, e.g. a 2400 px tall screen
        // gives 2400 / 2.4 = 1000 px on each side.
        mLayoutParams.width = (int) (dm.heightPixels/2.4f);
        mLayoutParams.height = mLayoutParams.width;

        linear_back = findViewById(R.id.linear_back);//标题与背景
        txt_back = findViewById(R.id.txt_back);
        txt_back.setOnClickListener(this);
        img_before = findViewById(R.id.img_before);//初始化音乐选择控件
        img_before.setOnClickListener(this);
        img_play = findViewById(R.id.img_play);//初始化播放/停止音乐控件
        img_play.setOnClickListener(this);
        img_next = findViewById(R.id.img_next);//初始化与下一首控件
        img_next.setOnClickListener(this);
        txt_time_right = findViewById(R.id.txt_time_right);//初始化音乐当前进度和总时间
        txt_time_left = findViewById(R.id.txt_time_left);
        txt_music_name = findViewById(R.id.txt_music_name);//歌名
        txt_music_singer = findViewById(R.id.txt_music_singer);//歌手

        seekBar = findViewById(R.id.seekbar);//音乐播放seekbar
        MusicListener musicListener = new MusicListener();
        seekBar.setOnSeekBarChangeListener(musicListener);//添加监听
        // The progress bar's state starts from the current connection flag and is kept in step
        // afterwards by the connected and disconnected broadcasts.
        if(MyApplication.isConnected){
            seekBar.setState(true);
        }
        else{
            seekBar.setState(false);
        }

        // Runs after seekBar is found because setColor also sets that bar's thumb.
        setColor();

        VerticalSeekBar seekbar = findViewById(R.id.vertical);//音乐强弱seekbar
        seekbar.setOnSeekBarChangeListener(this); //增加事件监听
        // The listener is already attached, so this fires onProgressChanged with progress 50: 50 *
        // 3 / 100 + 1 = 2, equal to the starting intensity, so no strength broadcast is sent and
        // circleTime stays 200.
        seekbar.setProgress(50);//设置默认数值

        // When music is already playing, the title comes from MusicService's current track and the
        // animation starts; otherwise the name, singer, total time and position come from the
        // launching intent, but only if MyApplication.lastMusic is set.
        if(MyApplication.isZALOPlayMusic){//如果点击进入时，程序正在播放音乐，则设置播放按钮为停止
            img_play.setImageResource(R.drawable.stop_music);
            musicNo = MusicService.getMusicNo();      //获取当前播放音乐的序号
            // The title and singer are set only when the service reports a real track number,
            // leaving the layout defaults otherwise.
            if(musicNo>-1){
                txt_music_name.setText(MusicService.getMusicName());//设置歌名
                txt_music_singer.setText(MusicService.getMusicSinger());//设置歌手
            }
            circleRunnable = new CircleRunnable();//音乐发光动画
            handler.postDelayed(circleRunnable, circleTime);//启动闪动效果
        }
        else{//没有播放音乐
            if(MyApplication.lastMusic != null){
                String tmpSong = getIntent().getStringExtra("name");
                if(tmpSong!=null && !tmpSong.equals(""))
                    txt_music_name.setText(tmpSong);//歌名
                String singerSong = getIntent().getStringExtra("singer");
                if(singerSong!=null && !singerSong.equals(""))
                    txt_music_singer.setText(singerSong);//歌手

                // Both values default to 0 when missing, which setMusicDetail shows as 0:00 with
                // an empty progress bar.
                allMusicTime = getIntent().getIntExtra("time", 0);//音乐总时间
                musicPosition = getIntent().getIntExtra("position", 0);//当前播放位置
                setMusicDetail();
            }
        }
    }

    /**
     * Any color value not listed, purple included, falls to the default branch, since the place of
     * default in a Java switch does not change matching. Light pink has its own base but reuses
     * the pink header and thumb.
     */
    private void setColor(){
        switch (MyApplication.color) {
            default:
                linear_back.setBackgroundResource(R.drawable.base_purple);
                txt_back.setBackgroundResource(R.drawable.head_purple);
                Drawable thumbPurple = getResources().getDrawable(R.drawable.music_thumb_purple);
                seekBar.setThumb(thumbPurple);
                seekBar.setThumbOffset(0);
                break;
            case ThemeColor.GREEN:
                linear_back.setBackgroundResource(R.drawable.base_g);
                txt_back.setBackgroundResource(R.drawable.head_g);
                Drawable thumbGreen = getResources().getDrawable(R.drawable.music_thumb_g);
                seekBar.setThumb(thumbGreen);
                seekBar.setThumbOffset(0);
                break;
            case ThemeColor.PINK:
                linear_back.setBackgroundResource(R.drawable.base_p);
                txt_back.setBackgroundResource(R.drawable.head_p);
                Drawable thumbP = getResources().getDrawable(R.drawable.music_thumb_p);
                seekBar.setThumb(thumbP);
                seekBar.setThumbOffset(0);
                break;
            case ThemeColor.VIOLET:
                linear_back.setBackgroundResource(R.drawable.base_v);
                txt_back.setBackgroundResource(R.drawable.head_v);
                Drawable thumbV = getResources().getDrawable(R.drawable.music_thumb_v);
                seekBar.setThumb(thumbV);
                seekBar.setThumbOffset(0);
                break;
            case ThemeColor.BROWN:
                linear_back.setBackgroundResource(R.drawable.base_b);
                txt_back.setBackgroundResource(R.drawable.head_b);
                Drawable thumbB = getResources().getDrawable(R.drawable.music_thumb_b);
                seekBar.setThumb(thumbB);
                seekBar.setThumbOffset(0);
                break;
            case ThemeColor.LIGHT_PINK:
                linear_back.setBackgroundResource(R.drawable.base_lp);
                txt_back.setBackgroundResource(R.drawable.head_p);
                Drawable thumbLP = getResources().getDrawable(R.drawable.music_thumb_p);
                seekBar.setThumb(thumbLP);
                seekBar.setThumbOffset(0);
                break;
            case ThemeColor.BLUE:
                linear_back.setBackgroundResource(R.drawable.base_blue);
                txt_back.setBackgroundResource(R.drawable.head_blue);
                Drawable thumbBlue = getResources().getDrawable(R.drawable.music_thumb_blue);
                seekBar.setThumb(thumbBlue);
                seekBar.setThumbOffset(0);
                break;
            case ThemeColor.DEEP_RED:
                linear_back.setBackgroundResource(R.drawable.base_dr);
                txt_back.setBackgroundResource(R.drawable.head_dr);
                Drawable thumbDR = getResources().getDrawable(R.drawable.music_thumb_dr);
                seekBar.setThumb(thumbDR);
                seekBar.setThumbOffset(0);
                break;
        }
    }

    /**
     * Each run shows one frame, moves bgNo on with wrap-around, then posts itself again, so it
     * keeps going until removeCallbacks is called. circleTime is read on every run, so a strength
     * change applies from the next frame on.
     */
    private class CircleRunnable implements Runnable{//背景动画
        @Override
        public void run(){
            linear_content.setBackgroundResource(resource[bgNo]);
            bgNo++;
            if(bgNo==resource.length){
                bgNo=0;
            }
            handler.postDelayed(this, circleTime);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_play://播放或者暂停音乐
                // Starting playback needs a live connection, but stopping is allowed even when
                // disconnected; a start attempt without a connection only shows a toast.
                if(MyApplication.isConnected) {
                    MyApplication.isZALOPlayMusic = !MyApplication.isZALOPlayMusic;
                    if(MyApplication.isZALOPlayMusic){
                        circleRunnable = new CircleRunnable();
                        // Only the first frame waits a fixed 200 ms; later frames wait circleTime.
                        handler.postDelayed(circleRunnable, 200);
                        img_play.setImageResource(R.drawable.stop_music);
                        sendBroadcast(new Intent("com.dranoro.play_music") );
                    }
                    else{
                        // The runnable must be removed here, or it would keep reposting itself and
                        // the glow would run on after stopping.
                        handler.removeCallbacks(circleRunnable);
                        img_play.setImageResource(R.drawable.play);
                        sendBroadcast(new Intent("com.dranoro.stop_music"));
                    }
                }
                else{
                    if(MyApplication.isZALOPlayMusic){
                        MyApplication.isZALOPlayMusic = false;
                        handler.removeCallbacks(circleRunnable);
                        img_play.setImageResource(R.drawable.play);
                        sendBroadcast(new Intent("com.dranoro.stop_music"));
                    }
                    else{
                        Toast.makeText(this, R.string.ble_tip1, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.img_before://播放上一首
                // Previous and next mark the shared flag as playing and leave the choice of track
                // to the broadcast's receiver; the animation is not started here.
                img_play.setImageResource(R.drawable.stop);
                MyApplication.isZALOPlayMusic = true;
                sendBroadcast(new Intent("com.dranoro.last_music"));
                break;
            case R.id.img_next://播放下一首
                img_play.setImageResource(R.drawable.stop);
                MyApplication.isZALOPlayMusic = true;
                sendBroadcast(new Intent("com.dranoro.next_music"));
                break;
            case R.id.txt_back://返回
                finish();
                break;
            default://无操作
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Maps the vertical bar to strength 1 to 3: 0 to 33 give 1, 34 to 66 give 2, 67 to 99 give
        // 3, and 100 gives 4, which is capped to 3.
        int strength = (i*3/100+1) <= 3 ? (i*3/100+1) : 3;//获取强度值
        if(strength != intensity){
            // Uses the old intensity before it is overwritten, e.g. moving from 2 to 3 gives 200 +
            // (2 - 3) * 80 = 120 ms, a faster glow for a stronger setting.
            circleTime = circleTime + (intensity - strength)*circleTimeInterval;//修改动画播放时长
            intensity = strength;//当前音量强弱

            Intent intent = new Intent("com.dranoro.change_music_mode_strength");
            intent.putExtra("strength", intensity);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Handles the playback progress bar, apart from the strength bar handled by the activity
     * itself.
     */
    private class MusicListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // Only user drags recompute the position, so calls to setProgress from setMusicDetail
            // do not feed back into musicPosition.
            if(b) {
                // Converts a percent into seconds with integer math, e.g. progress 40 of a 215 s
                // track gives 8600 / 100 = 86, shown as 1:26, with the total shown as 3:35.
                musicPosition = progress * allMusicTime / 100;
                int sec = musicPosition%60;
                if(sec > 9) {
                    txt_time_left.setText(musicPosition / 60 + ":" + sec);
                }
                else{
                    txt_time_left.setText(musicPosition / 60 + ":0" + sec);
                }

                sec = allMusicTime%60;
                if(sec > 9){
                    txt_time_right.setText(allMusicTime / 60 + ":" + sec);
                }
                else{
                    txt_time_right.setText(allMusicTime / 60 + ":0" + sec);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 发送广播，修改音乐的播放位置
            Intent intent = new Intent("com.dranoro.change_music_process");
            // The seek is sent only when the finger lifts, carrying the last position computed
            // while dragging.
            intent.putExtra("process", musicPosition);
            sendBroadcast(intent);
            img_play.setImageResource(R.drawable.stop);
        }
    }

    /**
     * 获取应用程序接收的广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "com.dranoro.playing"://正在播放音乐，需修改歌名、歌手等
                    Bundle listBundle = intent.getExtras();
                    // Title and singer are rewritten only when the track number changes, but time
                    // and position are refreshed on every broadcast.
                    int playingNo = listBundle.getInt("playMusicNo", -1);//获取当前正在播放的音乐序号
                    if(playingNo!=musicNo){
                        musicNo = playingNo;
                        txt_music_name.setText(listBundle.getString("name"));
                        txt_music_singer.setText(listBundle.getString("singer"));
                    }
                    allMusicTime = listBundle.getInt("time");
                    musicPosition = listBundle.getInt("position");
                    setMusicDetail();
                    break;
                case "com.dranoro.ble_disconnected"://断开蓝牙连接
                    seekBar.setState(false);
                    break;
                case "com.dranoro.ble_connected":
                    seekBar.setState(true);
                    break;
                case "com.dranoro.change_color":
                    setColor();
                    break;
                // A stop from the device resets the shared flag and icon without sending
                // stop_music back, since playback has already stopped there.
                case "com.dranoro.stop_by_equipment":
                    if(circleRunnable != null){
                        handler.removeCallbacks(circleRunnable);
                    }
                    MyApplication.isZALOPlayMusic = false;
                    img_play.setImageResource(R.drawable.play);
                    break;
            }
        }
    };

    /**
     * Formats seconds as m:ss, padding single-digit seconds with a zero. For example, position 65
     * of 200 gives 1:05 and 3:20, and progress 65 / 200 * 100 = 32.5, truncated to 32.
     */
    private void setMusicDetail(){
        int secondValue = musicPosition % 60;
        if (secondValue > 9) {
            txt_time_left.setText(musicPosition / 60 + ":" + secondValue);
        } else {
            txt_time_left.setText(musicPosition / 60 + ":0" + secondValue);
        }
        secondValue = allMusicTime % 60;
        if (secondValue > 9) {
            txt_time_right.setText(allMusicTime / 60 + ":" + secondValue);
        } else {
            txt_time_right.setText(allMusicTime / 60 + ":0" + secondValue);
        }
        // A zero total would make the percentage divide by zero, so the bar is set to 0 instead.
        if(allMusicTime == 0){
            seekBar.setProgress(0);
        }
        else {
            float f = (float) musicPosition / (float) allMusicTime*100;
            seekBar.setProgress((int) f);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting glow runnable so it no longer posts frames to views of a
        // destroyed activity.
        if(circleRunnable!=null) {
            handler.removeCallbacks(circleRunnable);
        }
        unregisterReceiver(mReceiver);
    }

    /**
     * Kept in the activity rather than the runnable, so a new runnable continues from the frame
     * where the last one stopped.
     */
    private int bgNo = 0;//动画背景图片序号
    private int intensity = 2;//音量强弱值
    /**
     * Created while the activity is built, so it is bound to that thread's looper and runs the
     * animation there, where views may be changed.
     */
    private Handler handler = new Handler();//操作handler
}
