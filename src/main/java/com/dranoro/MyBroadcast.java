/*
 * Collects the action strings for Intents that components of the app broadcast to each other,
 * covering device connection, music playback, scene and tease modes, user profile refresh and Z
 * value updates. All 42 values share the com.dranoro prefix and are distinct, so each action
 * reaches only receivers filtering on that exact string.
 */
package com.dranoro;

public class MyBroadcast {
    /**
     * The value is a bare end, which also begins END_TEASE's value, but action matching is on the
     * whole string, so the two never collide.
     */
    public static final String END = "com.dranoro.end";
    public static final String BLE_CONNECTED = "com.dranoro.ble_connected";//蓝牙连接成功
    public static final String BLE_DISCONNECTED = "com.dranoro.ble_disconnected";//蓝牙断开连接
    public static final String BLE_SCAN_STOP = "com.dranoro.ble_scan_stop";
    public static final String TEST = "com.dranoro.test";//测试发送数据
    public static final String PLAYING = "com.dranoro.playing";//播放进度广播
    public static final String CHANGE_MUSIC_PROCESS = "com.dranoro.change_music_process";//根据进度改变音乐位置
    public static final String CONNECT_DEVICE = "com.dranoro.connect_device";//连接蓝牙
    /**
     * Intent actions match case-sensitively, so this capital Z value and the lower-case z in
     * CALCULATE_Z_FINISH are separate actions; senders and receivers both need the constants, not
     * retyped text.
     */
    public static final String CALCULATE_Z = "com.dranoro.calculate_Z";//计算z后对ui界面进行更新
    public static final String DISCONNECT_DEVICE = "com.dranoro.disconnect_device";//断开连接蓝牙
    public static final String FIND_BLE = "com.dranoro.find_ble";//展示搜索到的蓝牙
    public static final String PLAY_MUSIC = "com.dranoro.play_music";//播放音乐
    public static final String PLAY_TEST_MUSIC = "com.dranoro.play_test_music";//播放试听音乐
    public static final String STOP_TEST_MUSIC = "com.dranoro.stop_test_music";//停止播放试听音乐
    public static final String PLAY_MUSIC_BY_POSITION = "com.dranoro.play_music_by_position";//根据音乐列表位置重新播放音乐（外部点击）
    public static final String SEND_MUSIC_ARG = "com.dranoro.send_music_arg";//更改按户编辑音频的参数时发送当前的值
    public static final String STOP_MUSIC = "com.dranoro.stop_music";//停止音乐
    public static final String CALCULATE_Z_FINISH = "com.dranoro.calculate_z_finish";//z计算完成
    public static final String EDIT_SCENE = "com.dranoro.edit_scene";//编辑场景
    /**
     * The value ends in start_mode without the word scene, so a filter written from the constant
     * name instead of the constant would miss it.
     */
    public static final String START_SCENE_MODE = "com.dranoro.start_mode";//开始场景模式
    public static final String START_TEASE_MODE = "com.dranoro.start_tease_mode";//开始欲擒故纵模式（欲情模式）
    public static final String END_TEASE = "com.dranoro.end_tease";//结束欲擒故纵模式
    public static final String CREATE_SCENE = "com.dranoro.create_scene";//创建场景，新添加一条场景内容
    public static final String DELETE_SCENE = "com.dranoro.delete_scene";//删除场景
    public static final String FRESH_USER_HEAD = "com.dranoro.fresh_user_head";
    public static final String FRESH_USER_NAME = "com.dranoro.fresh_user_name";
    public static final String CHANGE_COLOR = "com.dranoro.change_color";
    public static final String ADD_MUSIC = "com.dranoro.add_music";
    public static final String DELETE_MUSIC = "com.dranoro.delete_music";
    public static final String SEARCH_DEVICE_MANUAL = "com.dranoro.search_device_manual";
    public static final String STOP_SEARCH_MANUAL = "com.dranoro.stop_search_manual";
    public static final String CHANGE_MUSIC_BAR_BY_DELETE = "com.dranoro.change_music_bar_by_delete";//删除音乐时改变音乐长度sharedPreference与进度条显示
    public static final String STOP_BY_EQUIPMENT = "com.dranoro.stop_by_equipment";//蓝牙设备强制停止
    public static final String START_DEFAULT_MODE = "com.dranoro.start_default_mode";//开始默认场景模式
    public static final String WHEN_MUSIC_END = "com.dranoro.when_music_end";//当音乐播放结束时做什么
    public static final String LAST_MUSIC = "com.dranoro.last_music";//上一首
    public static final String NEXT_MUSIC = "com.dranoro.next_music";//下一首
    public static final String FINISH_SERVICE = "com.dranoro.finish_service";//结束服务
    public static final String CHANGE_MUSIC_MODE_STRENGTH = "com.dranoro.change_music_mode_strength";//在音乐界面改变强度模式
    public static final String REFRESH_Z = "com.dranoro.refresh_Z";//上报Z
    /**
     * Its value is refresh_Z_times, not add_Z_times; it differs from REFRESH_Z only by the suffix,
     * and the two are still distinct actions.
     */
    public static final String ADD_Z_TIMES = "com.dranoro.refresh_Z_times";//更新Z指数次数
    public static final String WHEN_TEST_MUSIC_END = "com.dranoro.when_test_music_end";//试听音乐播放完成的广播
}
