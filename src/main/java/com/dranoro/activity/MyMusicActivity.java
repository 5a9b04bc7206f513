/*
 * Shows two song lists, every song on the phone and the chosen songs for the ZALO device, and
 * turns taps on them into broadcasts that play, preview or stop music. The chosen songs sit in two
 * parallel lists, the Music objects and their indices into MyApplication.allMusicList, which
 * onCreate builds from the chosen flags and addMusic and deleteMusic keep in step, saving each
 * change to preferences and announcing it by broadcast. Two marks, one per list, track the playing
 * row; tapping a row in one list clears the other list's mark. A receiver registered in onCreate
 * and unregistered in onDestroy follows device, playback and theme events.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.adapter.MusicAdapter;
import com.dranoro.adapter.ZALOMusicAdapter;
import com.dranoro.bean.Music;
import com.dranoro.service.MusicService;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.SharePreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMusicActivity extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Views are looked up once in onCreate; setColor, setBleImg and the receiver use them
     * afterwards, so onCreate must bind them before calling those methods.
     */
    private TextView txt_title, txt_zalo_music, txt_all_music;
    private ImageView img_setting, img_ble;
    private ListView list_music, list_zalo_music;
    private MusicAdapter musicAdapter;
    private ZALOMusicAdapter zaloMusicAdapter;
    private LinearLayout linear_head;
    /**
     * Both play marks are list positions, with -1 for no mark. state is 0 while the ZALO tab is
     * selected and 1 while the all-music tab is, and setColor reads it to choose which tab gets
     * the theme background.
     */
    private int playMusicNoOfAll = -1, playMusicNoOfZALO = -1, state = 0; // 0:ZALO
    /**
     * Parallel to zaloMusicList: entry k is the index in MyApplication.allMusicList of
     * zaloMusicList entry k. Where it is built from allMusicList it is in ascending order, and
     * addMusic inserts so as to keep that order.
     */
    private ArrayList<Integer> zaloMusicNoList = new ArrayList<>();
    private ArrayList<Music> zaloMusicList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is switched before setContentView, so the inflated layout already uses the
        // chosen locale's strings.
        LanguageUtil.switchLanguage(this, SharePreferenceUtil
                .getLanguage(MyMusicActivity.this));
        setContentView(R.layout.activity_my_music);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dranoro.ble_connected");
        intentFilter.addAction("com.dranoro.ble_disconnected");
        intentFilter.addAction("com.dranoro.when_music_end");
        intentFilter.addAction("com.dranoro.when_test_music_end");
        intentFilter.addAction("com.dranoro.change_color");
        intentFilter.addAction("com.dranoro.stop_by_equipment");
        // The actions match the cases handled in mReceiver; a new action needs adding both here
        // and there.
        registerReceiver(mReceiver, intentFilter);

        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText(R.string.my_music);
        img_setting = (ImageView) findViewById(R.id.img_setting);
        RelativeLayout relative_title_1eft = (RelativeLayout) findViewById(R.id.relative_title_1eft);
        relative_title_1eft.setOnClickListener(this);
        img_ble = (ImageView) findViewById(R.id.img_ble);
        RelativeLayout relative_title_right = (RelativeLayout) findViewById(R.id.relative_title_right);
        relative_title_right.setOnClickListener(this);
        // The connection state is read once here; afterwards the ble_connected and
        // ble_disconnected broadcasts keep the icon current.
        if (MyApplication.isConnected) {
            setBleImg();
        } else {
            img_ble.setImageResource(R.drawable.ble_c);
        }
        linear_head = (LinearLayout) findViewById(R.id.linear_head);
        txt_zalo_music = (TextView) findViewById(R.id.txt_zalo_music);
        txt_zalo_music.setOnClickListener(this);
        txt_all_music = (TextView) findViewById(R.id.txt_all_music);
        txt_all_music.setOnClickListener(this);
        // setColor needs linear_head, img_setting, txt_title and both tab views, so it must run
        // after they are found.
        setColor();
        list_music = (ListView) findViewById(R.id.list_music);
        list_music.setOnItemClickListener(this);
        list_zalo_music = (ListView) findViewById(R.id.list_zalo_music);
        ZALOItemClickListener zaloItemClickListener = new ZALOItemClickListener();
        list_zalo_music.setOnItemClickListener(zaloItemClickListener);
        // The "music" preference holds a JSON array of objects with name, singer, path and time
        // keys, in the form saveInfo writes.
        SharedPreferences sp = getSharedPreferences("music",
                Context.MODE_PRIVATE);
        String value = sp.getString("music", "");
        if (value.length() > 0) {
            if (MyApplication.allMusicList != null && MyApplication.allMusicList.size() > 0) {
                musicAdapter = new MusicAdapter(MyMusicActivity.this,
                        MyApplication.allMusicList, MyApplication.color);
                list_music.setAdapter(musicAdapter);
            } else {
                Toast.makeText(this, R.string.no_music, Toast.LENGTH_SHORT)
                        .show();
            }
            JSON json = (JSON) JSON.parse(value);
            // A malformed stored string or an object missing one of the four keys throws
            // JSONException, which is caught here; the adapters set up before the failure stay in
            // place.
            try {
                JSONArray array = new JSONArray(value);
                if (array.length() <= zaloMusicList.size()) {
                    for (int i = 0; i < array.length(); i++) {
                        String name = array.optJSONObject(i).getString("name");
                        String path = array.optJSONObject(i).getString("path");
                        String time = array.optJSONObject(i).getString("time");
                        String singer = array.optJSONObject(i).getString("singer");
                        ArrayList<Music> list = new ArrayList<>();
                        if (time != null) {
                            int duration = Integer.parseInt(time);
                            // only songs longer than one minute are kept
                            if (name != null && duration > 60) {
                                Music music = new Music();
                                music.name = name;
                                music.singer = singer;
                                music.path = path;
                                music.time = Integer.parseInt(time);
                                list.add(music);
                            }
                            if (MyApplication.isZALOPlayMusic) {
                                playMusicNoOfZALO = MusicService.getMusicNo();
                            }
                            zaloMusicAdapter = new ZALOMusicAdapter(MyMusicActivity.this,
                                    list, playMusicNoOfZALO, MyApplication.color);
                            list_zalo_music.setAdapter(zaloMusicAdapter);
                        }
                    }
                } else if (MyApplication.allMusicList != null && MyApplication.allMusicList.size() > 0) {
                    // Scanning in increasing index order yields zaloMusicNoList in ascending
                    // order, which addMusic relies on when it inserts.
                    for (int i = 0; i < MyApplication.allMusicList.size(); i++) {
                        if (MyApplication.allMusicList.get(i).isChosen) {
                            zaloMusicNoList.add(i);
                            zaloMusicList.add(MyApplication.allMusicList.get(i));
                        }
                    }
                    musicAdapter = new MusicAdapter(MyMusicActivity.this,
                            MyApplication.allMusicList, MyApplication.color);
                    list_music.setAdapter(musicAdapter);
                    // If ZALO playback was already running when the screen opened, the service's
                    // current song number becomes the marked row.
                    if (MyApplication.isZALOPlayMusic) {
                        playMusicNoOfZALO = MusicService.getMusicNo();
                    }
                    zaloMusicAdapter = new ZALOMusicAdapter(MyMusicActivity.this,
                            zaloMusicList, playMusicNoOfZALO, MyApplication.color);
                    list_zalo_music.setAdapter(zaloMusicAdapter);
                } else {
                    Toast.makeText(this, R.string.no_music, Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With nothing stored, the chosen songs are rebuilt from the isChosen flags in
            // allMusicList, in the same way as the branch above.
            if (MyApplication.allMusicList != null && MyApplication.allMusicList.size() > 0) {
                for (int i = 0; i < MyApplication.allMusicList.size(); i++) {
                    if (MyApplication.allMusicList.get(i).isChosen) {
                        zaloMusicNoList.add(i);
                        zaloMusicList.add(MyApplication.allMusicList.get(i));
                    }
                }
                musicAdapter = new MusicAdapter(MyMusicActivity.this,
                        MyApplication.allMusicList, MyApplication.color);
                list_music.setAdapter(musicAdapter);
                if (MyApplication.isZALOPlayMusic) {
                    playMusicNoOfZALO = MusicService.getMusicNo();
                }
                zaloMusicAdapter = new ZALOMusicAdapter(MyMusicActivity.this,
                     zaloMusicList, playMusicNoOfZALO,  MyApplication.color);
                list_zalo_music.setAdapter(zaloMusicAdapter);
            } else {
                Toast.makeText(this, R.string.no_music, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Sets the header background, back icon and title color for the current theme, and highlights
     * only the tab chosen by state. It does not reset the other tab, so the tab colors stay as
     * onClick last left them. Every case but the default matches a ThemeColor value; any other
     * value gets the purple look.
     */
    private void setColor() {
        switch (MyApplication.color) {
            case ThemeColor.BLUE:
                linear_head.setBackgroundResource(R.drawable.scene_head_blue);
                img_setting.setImageResource(R.drawable.white_back);
                txt_title.setTextColor(getResources().getColor(R.color.white));
                if (state == 0) {
                    txt_zalo_music
                            .setBackgroundResource(R.drawable.music_list_back_blue);
                } else {
                    txt_all_music
                            .setBackgroundResource(R.drawable.music_list_back_blue);
                }
                break;
            case ThemeColor.GREEN:
                linear_head.setBackgroundResource(R.drawable.scene_head_g);
                img_setting.setImageResource(R.drawable.back_g);
                txt_title.setTextColor(getResources().getColor(R.color.green));
                if (state == 0) {
                    txt_zalo_music
                            .setBackgroundResource(R.drawable.music_list_back_g);
                } else {
                    txt_all_music
                            .setBackgroundResource(R.drawable.music_list_back_g);
                }
                break;
            case ThemeColor.VIOLET:
                linear_head.setBackgroundResource(R.drawable.scene_head_v);
                img_setting.setImageResource(R.drawable.back_v);
                txt_title.setTextColor(getResources().getColor(R.color.violet));
                if (state == 0) {
                    txt_zalo_music
                            .setBackgroundResource(R.drawable.music_list_back_v);
                } else {
                    txt_all_music
                            .setBackgroundResource(R.drawable.music_list_back_v);
                }
                break;
            case ThemeColor.BROWN:
                linear_head.setBackgroundResource(R.drawable.scene_head_b);
                img_setting.setImageResource(R.drawable.back_b);
                txt_title.setTextColor(getResources().getColor(R.color.brown));
                if (state == 0) {
                    txt_zalo_music
                            .setBackgroundResource(R.drawable.music_list_back_b);
                } else {
                    txt_all_music
                            .setBackgroundResource(R.drawable.music_list_back_b);
                }
                break;
            case ThemeColor.LIGHT_PINK:
                linear_head.setBackgroundResource(R.drawable.scene_head_lp);
                img_setting.setImageResource(R.drawable.back_p);
                txt_title.setTextColor(getResources().getColor(R.color.pink));
                if (state == 0) {
                    txt_zalo_music
                            .setBackgroundResource(R.drawable.music_list_back_p);
                } else {
                    txt_all_music
                            .setBackgroundResource(R.drawable.music_list_back_p);
                }
                break;
            case ThemeColor.DEEP_RED:
                linear_head.setBackgroundResource(R.drawable.scene_head_dr);
                img_setting.setImageResource(R.drawable.white_back);
                txt_title.setTextColor(getResources().getColor(R.color.white));
                if (state == 0) {
                    txt_zalo_music
                            .setBackgroundResource(R.drawable.music_list_back_dr);
                } else {
                    txt_all_music
                            .setBackgroundResource(R.drawable.music_list_back_dr);
                }
                break;
            case ThemeColor.PINK:
                linear_head.setBackgroundResource(R.drawable.scene_head_p);
                img_setting.setImageResource(R.drawable.white_back);
                txt_title.setTextColor(getResources().getColor(R.color.white));
                if (state == 0) {
                    txt_zalo_music
                            .setBackgroundResource(R.drawable.music_list_back_p);
                } else {
                    txt_all_music
                            .setBackgroundResource(R.drawable.music_list_back_p);
                }
                break;
            default:
                linear_head.setBackgroundResource(R.drawable.scene_head_purple);
                img_setting.setImageResource(R.drawable.white_back);
                txt_title
                        .setTextColor(getResources().getColor(R.color.c643688));
                if (state == 0) {
                    txt_zalo_music
                            .setBackgroundResource(R.drawable.music_list_back_purple);
                } else {
                    txt_all_music
                            .setBackgroundResource(R.drawable.music_list_back_purple);
                }
                break;
        }
    }

    /**
     * Picks the connected icon that suits the theme's header: BLUE, DEEP_RED and PINK share the
     * white variant. The disconnected icon ble_c is set directly by its callers.
     */
    private void setBleImg() {
        switch (MyApplication.color) {
            case ThemeColor.BLUE:
                img_ble.setImageResource(R.drawable.ble_o_w);
                break;
            case ThemeColor.GREEN:
                img_ble.setImageResource(R.drawable.ble_o_g);
                break;
            case ThemeColor.VIOLET:
                img_ble.setImageResource(R.drawable.ble_o_v);
                break;
            case ThemeColor.BROWN:
                img_ble.setImageResource(R.drawable.ble_o_b);
                break;
            case ThemeColor.LIGHT_PINK:
                img_ble.setImageResource(R.drawable.ble_o_p);
                break;
            case ThemeColor.DEEP_RED:
                img_ble.setImageResource(R.drawable.ble_o_w);
                break;
            case ThemeColor.PINK:
                img_ble.setImageResource(R.drawable.ble_o_w);
                break;
            default:
                img_ble.setImageResource(R.drawable.ble_o_purple);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_title_1eft:
                // Leaving while ZALO music plays returns result 1 and lets the music go on;
                // otherwise a stop_test_music broadcast ends any preview before the screen closes.
                if (MyApplication.isZALOPlayMusic) {
                    setResult(1);
                } else {
                    Intent intent = new Intent("com.dranoro.stop_test_music");
                    sendBroadcast(intent);
                }
                finish();
                break;
            case R.id.relative_title_right:
                startActivity(new Intent(MyMusicActivity.this, BLEActivity.class));
                break;
            case R.id.txt_zalo_music:
                switch (MyApplication.color) {
                    case ThemeColor.BLUE:
                        txt_zalo_music
                                .setBackgroundResource(R.drawable.music_list_back_blue);
                        break;
                    case ThemeColor.GREEN:
                        txt_zalo_music
                                .setBackgroundResource(R.drawable.music_list_back_g);
                        break;
                    case ThemeColor.VIOLET:
                        txt_zalo_music
                                .setBackgroundResource(R.drawable.music_list_back_v);
                        break;
                    case ThemeColor.BROWN:
                        txt_zalo_music
                                .setBackgroundResource(R.drawable.music_list_back_b);
                        break;
                    case ThemeColor.LIGHT_PINK:
                    case ThemeColor.PINK:
                        txt_zalo_music
                                .setBackgroundResource(R.drawable.music_list_back_p);
                        break;
                    case ThemeColor.DEEP_RED:
                        txt_zalo_music
                                .setBackgroundResource(R.drawable.music_list_back_dr);
                        break;
                    default:
                        txt_zalo_music
                                .setBackgroundResource(R.drawable.music_list_back_purple);
                        break;
                }
                txt_zalo_music.setTextColor(getResources()
                        .getColor(R.color.white));
                txt_all_music
                        .setBackgroundResource(R.drawable.music_list_back2);
                txt_all_music.setTextColor(getResources().getColor(R.color.gray));
                list_music.setVisibility(View.GONE);
                list_zalo_music.setVisibility(View.VISIBLE);
                state = 0;
                break;
            case R.id.txt_all_music:
                switch (MyApplication.color) {
                    case ThemeColor.BLUE:
                        txt_all_music
                                .setBackgroundResource(R.drawable.music_list_back_blue);
                        break;
                    case ThemeColor.GREEN:
                        txt_all_music
                                .setBackgroundResource(R.drawable.music_list_back_g);
                        break;
                    case ThemeColor.VIOLET:
                        txt_all_music
                                .setBackgroundResource(R.drawable.music_list_back_v);
                        break;
                    case ThemeColor.BROWN:
                        txt_all_music
                                .setBackgroundResource(R.drawable.music_list_back_b);
                        break;
                    case ThemeColor.LIGHT_PINK:
                    case ThemeColor.PINK:
                        txt_all_music
                                .setBackgroundResource(R.drawable.music_list_back_p);
                        break;
                    case ThemeColor.DEEP_RED:
                        txt_all_music
                                .setBackgroundResource(R.drawable.music_list_back_dr);
                        break;
                    default:
                        txt_all_music
                                .setBackgroundResource(R.drawable.music_list_back_purple);
                        break;
                }
                txt_all_music.setTextColor(getResources()
                        .getColor(R.color.white));
                txt_zalo_music
                        .setBackgroundResource(R.drawable.music_list_back2);
                txt_zalo_music.setTextColor(getResources().getColor(R.color.gray));
                list_zalo_music.setVisibility(View.GONE);
                list_music.setVisibility(View.VISIBLE);
                state = 1;
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int postion,
                            long id) {
        MyApplication.isZALOPlayMusic = false;
        if (postion == playMusicNoOfAll) {
            playMusicNoOfAll = -1;
            musicAdapter.setPlayPosition(playMusicNoOfAll);
            musicAdapter.notifyDataSetChanged();
            Intent intent_TestEnd = new Intent("com.dranoro.stop_test_music");
            sendBroadcast(intent_TestEnd);
        } else {
            playMusicNoOfAll = postion;
            musicAdapter.setPlayPosition(playMusicNoOfAll);
            musicAdapter.notifyDataSetChanged();
            // Only one list shows a playing row at a time, so starting a preview clears the ZALO
            // mark.
            if (playMusicNoOfZALO != -1) {
                playMusicNoOfZALO = -1;
                zaloMusicAdapter.setPlayPosition(playMusicNoOfZALO);
                zaloMusicAdapter.notifyDataSetChanged();
            }
            Intent intent = new Intent("com.dranoro.play_test_music");
            intent.putExtra("position", playMusicNoOfAll);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with registerReceiver in onCreate; it keeps the receiver from outliving this
        // activity.
        unregisterReceiver(mReceiver);
    }

    /**
     * Updates icons, play marks and colors in response to the actions registered in onCreate. It
     * reads and writes the same play marks as the click handlers, all on the main thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.dranoro.ble_connected":
                    setBleImg();
                    break;
                case "com.dranoro.ble_disconnected":
                    img_ble.setImageResource(R.drawable.ble_c);
                    break;
                case "com.dranoro.when_music_end":
                    // Child views exist only for the rows on screen, counted from the first visible
                    // one, so a row scrolled out of view has none.
                    if (playMusicNoOfZALO > -1) {
                        // The view's offset is the mark minus the first visible position: with the
                        // mark at 5 and row 3 at the top, child 2 is the row to change.
                        RelativeLayout relative = (RelativeLayout) list_zalo_music
                                .getChildAt(playMusicNoOfZALO - list_zalo_music.getFirstVisiblePosition());
                        if (relative != null) {
                            ImageView img_play = (ImageView) relative
                                    .findViewById(R.id.img_play);
                            img_play.setVisibility(View.INVISIBLE);
                        }
                    }
                    
                    // move the play mark to the next song, wrapping to the first
                    if (playMusicNoOfZALO == zaloMusicList.size() - 1) {
                        // Example with three songs: the mark goes 0 to 1, 1 to 2 and 2 back to 0.
                        // A mark of -1 becomes 0.
                        playMusicNoOfZALO = 0;
                    } else {
                        playMusicNoOfZALO += 1;
                    }
                    // The adapter learns the new position so rows drawn later by scrolling show
                    // the mark, while the lines below update the row already on screen without a
                    // full redraw.
                    zaloMusicAdapter.setPlayPosition(playMusicNoOfZALO);
                    RelativeLayout relative = (RelativeLayout) list_zalo_music
                            .getChildAt(playMusicNoOfZALO - list_zalo_music.getFirstVisiblePosition());
                    if (relative != null) {
                        ImageView img_play = (ImageView) relative
                                .findViewById(R.id.img_play);
                        img_play.setVisibility(View.VISIBLE);
                    }
                    break;
                case "com.dranoro.when_test_music_end":
                    if (playMusicNoOfAll > -1) {
                        // Hides the icon on the visible preview row directly and then clears the
                        // mark, so the row stays unmarked when the adapter redraws it.
                        relative = (RelativeLayout) list_music
                                .getChildAt(playMusicNoOfAll - list_music.getFirstVisiblePosition());
                        if (relative != null) {
                            ImageView img_play = (ImageView) relative
                                    .findViewById(R.id.img_play);
                            img_play.setVisibility(View.INVISIBLE);
                        }
                        playMusicNoOfAll = -1;
                        musicAdapter.setPlayPosition(playMusicNoOfAll);
                    }
                    break;
                // Both adapters get the new color as well as the header, because their rows are
                // drawn with it. With no music on the phone no adapter was made.
                case "com.dranoro.change_color":
                    setColor();
                    if (musicAdapter != null) {
                        musicAdapter.setColor(MyApplication.color);
                        musicAdapter.notifyDataSetChanged();
                    }
                    if (zaloMusicAdapter != null) {
                        zaloMusicAdapter.setColor(MyApplication.color);
                        zaloMusicAdapter.notifyDataSetChanged();
                    }
                    break;
                case "com.dranoro.stop_by_equipment":
                    // The device stopped playback on its own, so both marks and the ZALO flag are
                    // cleared without sending a broadcast back. The null checks cover the case
                    // where no music was found and no adapter was made.
                    MyApplication.isZALOPlayMusic = false;
                    playMusicNoOfZALO = -1;
                    if (zaloMusicAdapter != null) {
                        zaloMusicAdapter.setPlayPosition(playMusicNoOfZALO);
                        zaloMusicAdapter.notifyDataSetChanged();
                    }
                    playMusicNoOfAll = -1;
                    if (musicAdapter != null) {
                        musicAdapter.setPlayPosition(playMusicNoOfAll);
                        musicAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles taps on the ZALO list, whose positions are indices into zaloMusicList. Tapping the
     * marked row sends stop_music and clears the ZALO flag. Any other row plays only while the
     * device is connected; it becomes the mark, clears the preview mark, and is sent in
     * play_music_by_position. With no connection, a toast appears and no mark changes.
     */
    public class ZALOItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int postion,
                                long id) {
            if (postion == playMusicNoOfZALO) {
                playMusicNoOfZALO = -1;
                zaloMusicAdapter.setPlayPosition(playMusicNoOfZALO);
                zaloMusicAdapter.notifyDataSetChanged();
                Intent intent = new Intent("com.dranoro.stop_music");
                sendBroadcast(intent);
                MyApplication.isZALOPlayMusic = false;
            } else {
                if (MyApplication.isConnected) {
                    playMusicNoOfZALO = postion;
                    zaloMusicAdapter.setPlayPosition(playMusicNoOfZALO);
                    zaloMusicAdapter.notifyDataSetChanged();
                    if (playMusicNoOfAll != -1) {
                        playMusicNoOfAll = -1;
                        musicAdapter.setPlayPosition(playMusicNoOfAll);
                        musicAdapter.notifyDataSetChanged();
                    }
                    Intent intent = new Intent("com.dranoro.play_music_by_position");
                    intent.putExtra("position", playMusicNoOfZALO);
                    sendBroadcast(intent);
                    MyApplication.isZALOPlayMusic = true;
                } else {
                    Toast.makeText(MyMusicActivity.this, R.string.ble_tip1,
                            Toast.LENGTH_SHORT).show();
                }

            }
        }

    }

    /**
     * Toggles whether the song at full-list index id is chosen. Choosing it inserts it into the
     * ZALO list; unchoosing it searches zaloMusicNoList for id and removes the matching ZALO
     * position.
     */
    public void onMusicSelected(int id) {
        MyApplication.allMusicList.get(id).isChosen = !MyApplication.allMusicList
                .get(id).isChosen;
        if (MyApplication.allMusicList.get(id).isChosen) {
            this.addMusic(id);
        } else {
            int i;
            for (i = 0; i < zaloMusicNoList.size(); i++) {
                if (zaloMusicNoList.get(i) == id) {
                    break;
                }
            }
            this.deleteMusic(i);
        }
    }

    /**
     * i is a position in the ZALO list, not a full-list index; zaloMusicNoList maps it back so the
     * song's chosen flag can be cleared before it is removed.
     */
    public void onMusicDelete(int i) {
        int id = zaloMusicNoList.get(i);
        MyApplication.allMusicList.get(id).isChosen = false;
        this.deleteMusic(i);
    }

    /**
     * Inserts the song before the first entry with a larger full-list index. Example: with indices
     * [1, 4, 7] and id 5, the loop stops at i = 2, giving [1, 4, 5, 7]. If no entry is larger, i
     * becomes the old size and the song is appended. The add_music broadcast carries both the
     * full-list index and the ZALO position.
     */
    private void addMusic(int id) {
        boolean isInserted = false;
        int i;
        // keep the ZALO list in the same order as the full list
        for (i = 0; i < zaloMusicNoList.size(); i++) {
            if (id < zaloMusicNoList.get(i)) {
                zaloMusicList.add(i, MyApplication.allMusicList.get(id));
                zaloMusicNoList.add(i, id);
                isInserted = true;
                break;
            }
        }
        if (!isInserted) {
            i = zaloMusicList.size();
            zaloMusicList.add(MyApplication.allMusicList.get(id));
            zaloMusicNoList.add(id);
        }
        saveInfo();
        Intent intent = new Intent("com.dranoro.add_music");
        intent.putExtra("addNo", id);
        intent.putExtra("position", i);
        sendBroadcast(intent);
        // A song inserted at or before the marked row pushes it down one place. In the example
        // above, a mark at 2 (song 7) becomes 3, while a mark at 1 (song 4) stays.
        if (playMusicNoOfZALO >= i) {
            playMusicNoOfZALO++;
            zaloMusicAdapter.setPlayPosition(playMusicNoOfZALO);
        }
        musicAdapter.notifyDataSetChanged();
        zaloMusicAdapter.notifyDataSetChanged();
    }

    /**
     * Writes each ZALO song as an object with the four keys onCreate reads back, and commit stores
     * the array synchronously. The time is saved as a number and read back as a string by
     * getString, which turns it into text.
     */
    public void saveInfo() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < zaloMusicList.size(); i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", zaloMusicList.get(i).name);
                object.put("singer", zaloMusicList.get(i).singer);
                object.put("path", zaloMusicList.get(i).path);
                object.put("time", zaloMusicList.get(i).time);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences sp = getSharedPreferences("music", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("music", array.toString());
            editor.commit();
        }
    }

    /**
     * i is a ZALO-list position; the delete_music broadcast sends that same position, so listeners
     * must hold the same list order.
     */
    private void deleteMusic(int i) {
        zaloMusicList.remove(i);
        zaloMusicNoList.remove(i);
        saveInfo();
        Intent intent = new Intent("com.dranoro.delete_music");
        intent.putExtra("deleteNo", i);
        sendBroadcast(intent);
        // As in MusicService, a playing song after the removed row moves up one row, and the mark
        // follows it. When the marked row itself goes, the next song plays in its place, or the
        // first one when the last row went; with no rows left nothing is marked.
        if (i < playMusicNoOfZALO) {
            // Example: removing row 1 while row 3 plays leaves that song at row 2, so the mark
            // becomes 2.
            playMusicNoOfZALO--;
        } else if (i == playMusicNoOfZALO && i == zaloMusicList.size()) {
            playMusicNoOfZALO = zaloMusicList.isEmpty() ? -1 : 0;
        }
        zaloMusicAdapter.setPlayPosition(playMusicNoOfZALO);
        musicAdapter.notifyDataSetChanged();
        zaloMusicAdapter.notifyDataSetChanged();
    }

}
