/*
 * Plays the songs a user has selected from the device's audio library and turns the music's
 * loudness changes into level numbers that it broadcasts for the toy. onCreate scans the media
 * store, marks the stored selection, restores the last song, then starts a player, a one-second
 * progress thread and a 100 ms loudness thread. Other screens control playback only through
 * broadcast actions handled by one receiver, which changes the shared index, position and state
 * before calling playZALO or playTest. The player, current index and selection list are static, so
 * the static getters can read them without a service instance.
 */
package com.dranoro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.dranoro.MyApplication;
import com.dranoro.bean.Music;
import com.dranoro.util.DatabaseUtil;
import com.dranoro.util.SharePreferenceUtil;

import java.util.ArrayList;

public class MusicService extends Service implements Visualizer.OnDataCaptureListener {
	
	private Music testMusic;  //测试播放的音乐
	private static final int PLAY_ZALO = 0;
	private static final int PLAY_TEST = 1;  //状态
	private static final int NONE = 0;  //没使用
	private static MediaPlayer mp = null;
	/**
	 * Thresholds in descending order; getRank picks the index of the first one a loudness change
	 * reaches, or 4 when it reaches none.
	 */
	private int[] rmsDiff = {16, 8, 0, -8};  //RMS差分阈值
	//三种评级等级
	private int[] ranks1 = {0,1,2,3,4};
	/**
	 * Each rank table has five entries, one per possible getRank index, and rankStrength chooses
	 * the table.
	 */
	private int[] ranks2 = {0,1,3,4,6};
	private int[] ranks3 = {0,2,4,6,8};
	
	private volatile boolean ControlBLEFlag = true; //flag线程结束标志
	/**
	 * Read by the loudness thread and written on the main thread, hence volatile; it is true only
	 * while playZALO or playTest has started a song.
	 */
	private volatile boolean needControlBLE = false; //true 发送音乐信号
	private int rankStrength = 2;  //默认二号评级
	/**
	 * Kept in seconds: the progress thread updates it each second and playZALO multiplies it by
	 * 1000 to seek, so play_music resumes near the last reported second.
	 */
	private int playMusicPosition = 0; //播放音乐的时点位置
	private static int playMusicNo;  //播放音乐的编号
	private int oldRms = -1;
	/**
	 * PLAY_TEST makes the completion listener skip advancing the list and stops the progress
	 * thread from broadcasting.
	 */
	private int state = PLAY_ZALO;
	private Visualizer mVisualizer;
	private Equalizer mEqualizer;
	private Cursor musicCursor = null;  //光标
	private ControlBLEThread controlBLEThread;  //发送线程
	private Handler handler = new Handler();
	private Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
	/**
	 * Static, so it outlives the service; onDestroy saves and clears it so the next instance fills
	 * it again from the database.
	 */
	public static ArrayList<Music> selectMusics = new ArrayList<>();
	
	@Override
	public void onCreate() {
    	super.onCreate();
    	initBroadcastReceiver();
        musicCursor = getContentResolver().query(
        		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        		null, 
        		null,
        		null, 
        		MediaStore.Audio.Media.DEFAULT_SORT_ORDER
        );
        // allMusicList is only rebuilt when the query returns rows; otherwise whatever it held
        // before stays.
        if (null!=musicCursor && musicCursor.getCount() > 0) { // 如果有音乐文件  
        	MyApplication.allMusicList = new ArrayList<>();
        	while (musicCursor.moveToNext()) {  
        		String title = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME ));   //标题
        	    String path = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)); 				//路径  
                String timeS = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)); 			//时间
                String singer = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)); 			//歌手
                    
                    //只添加时间长度大于1分钟的,有名字的
                    if (timeS!=null) {
	                    // DURATION is in milliseconds, so "185000" becomes 185 and is kept, while
	                    // "60000" becomes 60 and is dropped because the test is strictly greater
	                    // than 60.
	                    int time = Integer.parseInt(timeS)/1000;    
	                    if (title!=null && time>60 ) {
	                        Music music = new Music();
	                        music.name = title;
	                        music.singer = singer;
	                        music.path = path;
	                        music.time = time;
	                        MyApplication.allMusicList.add(music);
	                    }
                    }
            }    
        }
        if (musicCursor != null) {
        	musicCursor.close();
        }
        // With no usable music the player, both threads and the selection are never set up, so
        // later play actions find mp null or the list empty and do nothing.
        if (MyApplication.allMusicList!=null && MyApplication.allMusicList.size()>0) {
        	initMP();
        	MyApplication.lastMusic = SharePreferenceUtil.getMusic(this);
        	ArrayList<Music> arrayMusics = DatabaseUtil.getAllMusic();  //选择的音乐
        	if (arrayMusics!=null && arrayMusics.size()>0) {
        		//取出所有音乐中被选择的
            	for(int i=0; i<arrayMusics.size(); i++) {
            		for(int j=0; j<MyApplication.allMusicList.size(); j++) {
            			// Matching is by display name only, and the stored entry, not the scanned
            			// one, goes into selectMusics; a name found twice in the scan adds that
            			// entry twice.
            			if (arrayMusics.get(i).name.equals(MyApplication.allMusicList.get(j).name)) {
            				selectMusics.add(arrayMusics.get(i));
            				MyApplication.allMusicList.get(j).isChosen = true;
            			}
            		}
            	}
        	}
        	// The number is static, so a value left by an earlier instance is dropped first.
        	playMusicNo = 0;
        	if (selectMusics.size()>0) {
        		//初始化最后播放的音乐
        		if (MyApplication.lastMusic!=null && MyApplication.lastMusic.name!=null) {
        			// The loop does not break, so if several selected songs share the last song's
        			// name the highest index wins.
        			for(int i=0; i<selectMusics.size(); i++) {
    	    			if (MyApplication.lastMusic.name.equals(selectMusics.get(i).name)) {
    	    				playMusicNo = i;
    	    			}
        			}
        		}
            	if (MyApplication.lastMusic==null || MyApplication.lastMusic.name==null) {
            		MyApplication.lastMusic = selectMusics.get(0);
            	}
        	}
        	PlayThread.start();
        }
    }

	//广播，接受来自主界面的指令
    private void initBroadcastReceiver() {
    	//开启音乐播放与结束的action
    	IntentFilter myIntentFilter = new IntentFilter();  
    	myIntentFilter.addAction("com.dranoro.play_music");
    	myIntentFilter.addAction("com.dranoro.last_music");
    	myIntentFilter.addAction("com.dranoro.next_music");
    	myIntentFilter.addAction("com.dranoro.stop_music");
    	myIntentFilter.addAction("com.dranoro.stop_test_music");
    	myIntentFilter.addAction("com.dranoro.play_test_music");
    	myIntentFilter.addAction("com.dranoro.play_music_by_position");
    	myIntentFilter.addAction("com.dranoro.change_music_process");
    	myIntentFilter.addAction("com.dranoro.finish_service");
    	myIntentFilter.addAction("com.dranoro.add_music");
    	myIntentFilter.addAction("com.dranoro.delete_music");
    	myIntentFilter.addAction("com.dranoro.change_music_mode_strength");
    	registerReceiver(playMusicBroadcastReceiver, myIntentFilter);
    }

	private void initMP(){
		mp = new MediaPlayer();             //播放器
		// The Visualizer and Equalizer attach to the player's audio session, so they must be
		// created after the MediaPlayer and only once, since playZALO reuses the same player
		// through reset.
		mVisualizer = new Visualizer(mp.getAudioSessionId());
		// Uses the smallest allowed capture size; peak and RMS readings come from measurement
		// mode, not from the captured data.
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
		mVisualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);  //接受音频能量数据
		mEqualizer = new Equalizer(0, mp.getAudioSessionId());
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {    //播放结束的处理，需要区分，测试模式的播放结束，和音乐模式的播放结束
    		@Override
    		public void onCompletion(MediaPlayer player) {
    			if (state==PLAY_ZALO) {  //设置播放模式
    				// Wraps from the last song back to 0, e.g. with three songs index 2 goes to 0.
    				if (playMusicNo==selectMusics.size()-1) {  //列表末尾
        				playMusicNo = 0;
        			} else {
        				playMusicNo++;  //下一首
        			}
    				playMusicPosition=0;
    				playZALO();
    				Intent intent = new Intent("com.dranoro.when_music_end");
    				sendBroadcast(intent);
    			} else if (state==PLAY_TEST) {
    				
    				Intent intent = new Intent("com.dranoro.when_test_music_end");
    				sendBroadcast(intent);
    			}
    			
    		}
    	}); 
		controlBLEThread = new ControlBLEThread();
		controlBLEThread.start();
	}

	/**
	 * Stops when onDestroy clears ControlBLEFlag; any exception inside one pass is swallowed so
	 * the loop keeps running.
	 */
	private Thread PlayThread = new Thread() {
		/**
		 * 每秒广播一次当前播放的音乐信息和进度
		 */
		@Override
		public void run() {
			while (ControlBLEFlag) {
				try {
					sleep(1000);
					if (mp!=null&&mp.isPlaying()&&state==PLAY_ZALO) {
						Intent intentUpdate = new Intent("com.dranoro.playing");
						Bundle data = new Bundle();
						data.putInt("playMusicNo", playMusicNo);
						data.putString("name", selectMusics.get(playMusicNo).name);
						data.putString("singer", selectMusics.get(playMusicNo).singer);
						data.putInt("time", mp.getDuration()/1000);
						// Stores the position so a later play_music or paused seek restarts from
						// this second.
						playMusicPosition = mp.getCurrentPosition()/1000;
						data.putInt("position", playMusicPosition);
						intentUpdate.putExtras(data);
						sendBroadcast(intentUpdate);
					}
				} catch (Exception e) {
				}
			}
		}
	};

	private BroadcastReceiver playMusicBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	switch (intent.getAction()) {
				case "com.dranoro.play_music":  //继续播放当前选中的音乐
					playZALO();
				    break;
				case "com.dranoro.finish_service":  //完全结束服务
					stopSelf();
					break;
				case "com.dranoro.play_music_by_position":   //选择播放   
					int musicNo = intent.getIntExtra("position", 0);
					// Out-of-range positions are ignored, leaving the current song unchanged.
					if (musicNo>=0 && musicNo<selectMusics.size()) {
						playMusicNo = musicNo;
						playMusicPosition = 0;
						playZALO();
					}
					break;
				case "com.dranoro.last_music":  //播放上一首     
					// Wraps backwards from the first song to the last; with an empty list playZALO
					// does nothing.
					if (playMusicNo==0) {
						playMusicNo = selectMusics.size()-1;
					} else {
						playMusicNo--;
					}
					playMusicPosition = 0;
					playZALO();
					break;
				case "com.dranoro.next_music":  //播放下一首
					if (playMusicNo==selectMusics.size()-1) {
						playMusicNo = 0;
					} else {
						playMusicNo++;
					}
					playMusicPosition = 0;
					playZALO();
					break;
				// Both stop actions share this branch: the player is stopped, effects disabled,
				// and after 200 ms an end broadcast is sent even when mp is null.
				case "com.dranoro.stop_music":  //全部停止
				case "com.dranoro.stop_test_music":   //停止测试模式的音乐
					if (mp != null) {
						needControlBLE = false;
						if (mp.isPlaying()) {
							mp.stop();
						}
						if (mVisualizer.getEnabled()) {
							mVisualizer.setEnabled(false);
						}
						if (mEqualizer.getEnabled()) {
							mEqualizer.setEnabled(false);
						}
					}
			        handler.postDelayed(new Runnable() {
			        	@Override
			        	public void run() {
			    			Intent intent = new Intent();
							intent.setAction("com.dranoro.end");
							sendBroadcast(intent);
			        	}
			        }, 200);
					break;
				case "com.dranoro.change_music_process":  //进度
					if (mp != null) {
						// The extra is in seconds; a stopped player restarts the current song
						// through playZALO, which seeks to this position, while a playing one just
						// seeks.
						playMusicPosition = intent.getIntExtra("process", 0);
						if (!mp.isPlaying()) {
							playZALO();
						} else {
							mp.seekTo(playMusicPosition*1000);
						}
					}
					break;
				case "com.dranoro.play_test_music":
					int testMusicNo = intent.getIntExtra("position", 0);
					// The test song is chosen from the whole library, not from the selection, and
					// playing it does not change playMusicNo.
					if (MyApplication.allMusicList!=null && testMusicNo>=0 && testMusicNo<MyApplication.allMusicList.size()) {
						testMusic = MyApplication.allMusicList.get(testMusicNo);
						playTest();
					}
					break;
				case "com.dranoro.add_music":
					int addNo = intent.getIntExtra("addNo", -1);
					int position = intent.getIntExtra("position", 0);
					if (addNo>=0 && MyApplication.allMusicList!=null && addNo<MyApplication.allMusicList.size()
							&& position>=0 && position<=selectMusics.size()) {
						selectMusics.add(position, MyApplication.allMusicList.get(addNo));
						if (selectMusics.size()>1) {
							// Keeps the index on the same song after insertion: playing index 2
							// and inserting at 1 moves it to 3; inserting into an empty list
							// leaves it at 0.
							if (playMusicNo>=position) {
								playMusicNo++;
							}
						}
					}
					break;
				case "com.dranoro.delete_music": 
					int deleteNo = intent.getIntExtra("deleteNo", -1);
					if (deleteNo>=0 && deleteNo<selectMusics.size()) {
						selectMusics.remove(deleteNo);
						// Deleting before the current song shifts its index down by one so it
						// still points at the same song.
						if (deleteNo<playMusicNo) {  //删除的歌曲在正在播放的歌曲之前
							playMusicNo--;
						} else if (deleteNo==playMusicNo) { //正在播放的列表中被删除的歌曲
							playMusicPosition = 0;  //使位置重新归零
							if (selectMusics.size()==0) {   //列表为空停止播放音乐
								needControlBLE = false;
								if (mp.isPlaying()) {
									mp.pause();
								}
								if (mVisualizer.getEnabled()) {
									mVisualizer.setEnabled(false);
								}
								if (mEqualizer.getEnabled()) {
									mEqualizer.setEnabled(false);
								}
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent();
										intent.setAction("com.dranoro.end");
										sendBroadcast(intent);
									}
								}, 200);
							} else {//列表不为空且正在播放时播放下一首
								// Deleting the last entry while it is current wraps to 0, e.g.
								// four songs, playing index 3, delete 3 leaves three songs and
								// index 3 becomes 0.
								if (playMusicNo==selectMusics.size()) {
									playMusicNo = 0;
								}
								// The next song starts only if music was playing; otherwise only
								// the index moves.
								if (mp.isPlaying()) {
									playZALO();
								}
							}
						}
						// Sent for every valid delete so the screen can redraw with the new
						// current index.
						Intent barIntent = new Intent("com.dranoro.change_music_bar_by_delete");
						barIntent.putExtra("musicNo", playMusicNo);
						sendBroadcast(barIntent);
					}
					break;
				case "com.dranoro.change_music_mode_strength":
					// Any value other than 1 or 2 selects the third rank table in getRank.
					rankStrength = intent.getIntExtra("strength", 2);
					break;
			}
	    }
	};

	/**
	 * Plays testMusic once; unlike playZALO it does not seek or update lastMusic.
	 */
	private void playTest(){
		if (testMusic!=null) {
			if (mp != null) {
				needControlBLE = true;
				state = PLAY_TEST;
				// A prepared player must be stopped and reset before setDataSource accepts a new
				// path.
				if (mp.isPlaying()) {
					mp.stop();
				}
				try {
					mp.reset();
					try {
						mp.setDataSource(testMusic.path);
						if (!mEqualizer.getEnabled()) {
							mEqualizer.setEnabled(true);
						}
						if (!mVisualizer.getEnabled()) {
							mVisualizer.setEnabled(true);
						}
						mp.prepare();
						mp.start();
					} catch (Exception e) {
						// Nothing plays, so no sound levels go to the toy.
						needControlBLE = false;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts the song at playMusicNo from scratch, seeking to playMusicPosition when it is
	 * nonzero, and records it as the last music.
	 */
	private void playZALO(){  //要考虑无音乐情况
		if (selectMusics.size()!=0) {
			if (mp != null) {
				needControlBLE = true;
				state = PLAY_ZALO;
				if (mp.isPlaying()) {
					mp.stop();
				}
				try {
					mp.reset();
					try {
						mp.setDataSource(selectMusics.get(playMusicNo).path);
						if (!mEqualizer.getEnabled()) {
							mEqualizer.setEnabled(true);
						}
						if (!mVisualizer.getEnabled()) {
							mVisualizer.setEnabled(true);
						}
						mp.prepare();
						mp.start();
						// The seek comes after start because seeking needs a prepared player;
						// positions past the song's length are left to the player.
						if (playMusicPosition!=0) {
							mp.seekTo(playMusicPosition*1000);
						}
						MyApplication.lastMusic = selectMusics.get(playMusicNo);
					} catch (Exception e) {
						// Nothing plays, so no sound levels go to the toy.
						needControlBLE = false;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is used only in started form through broadcasts; binding always throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the selection before clearing it, since clearing first would store an empty list.
		DatabaseUtil.saveMusics(selectMusics);
		selectMusics.clear();
		needControlBLE = false;
		// Ends the progress thread's loop; the loudness thread is ended separately through end.
		ControlBLEFlag = false;
		unregisterReceiver(playMusicBroadcastReceiver);
		if (controlBLEThread!=null) {
			controlBLEThread.end();
		}
		if (mp!=null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.release();
		}
		if (mVisualizer!=null) {
			mVisualizer.release();
		}
		if (mEqualizer!=null) {
			mEqualizer.release();
		}
	}

	/**
	 * Every 100 ms, while music plays, reads the peak RMS measurement and broadcasts the rank of
	 * its change since the previous reading.
	 */
	private class ControlBLEThread extends Thread {
		private volatile boolean flag = true;
		@Override
		public void run() {
			while (flag) {
				try {
					sleep(100);  //每100毫秒取一次音频能量数据
					if (needControlBLE) {
						if (mVisualizer!=null && mVisualizer.getMeasurementPeakRms(measurement)==Visualizer.SUCCESS){
							int newRms = measurement.mRms;
							// The first reading only sets the baseline; -1 marks that no reading
							// has been taken yet.
							if (oldRms!=-1) {
								Intent intent = new Intent();
								intent.setAction("com.dranoro.send_music_arg");
								intent.putExtra("i", getRank(newRms-oldRms));
								sendBroadcast(intent);
							}
							oldRms = newRms;
						}
					}
				} catch (Exception e) {
				}
			}
		}
        public void end() {
        	flag = false;
		}
	}

	/**
	 * Example with rankStrength 2: a change of 10 fails 16, meets 8, so i is 1 and the rank is 1;
	 * a change of -20 meets no threshold, so i is 4 and the rank is 6.
	 */
	private int getRank(int diff){
		int i;
		for(i=0; i<rmsDiff.length; i++) {
			if (diff>=rmsDiff[i]) {
				break;
			}
		}
		if (rankStrength==1) {
			return ranks1[i];
		} else if (rankStrength==2) {
			return ranks2[i];
		} else {
			return ranks3[i];
		}
	}

	/**
	 * Returns -1 whenever nothing is playing, including during a paused or stopped song.
	 */
	public static int getMusicNo() {
		if (mp!=null && mp.isPlaying()) {
			System.out.println(" playMusicNo="+playMusicNo);
			return playMusicNo;
		} else {
			return -1;
		}
	}
	/**
	 * An empty string signals that nothing is playing.
	 */
	public static String getMusicName() {
		if (mp!=null && mp.isPlaying()) {
			return selectMusics.get(playMusicNo).getName();
		} else {
			return "";
		}
	}
	public static String getMusicSinger() {
		if (mp!=null && mp.isPlaying()) {
			return selectMusics.get(playMusicNo).getSinger();
		} else {
			return "";
		}
	}

	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] fft,
			int samplingRate) {
		// Turns the FFT bytes into magnitudes: index 1 fills slot 0, then each following pair of
		// bytes is treated as real and imaginary parts and reduced with hypot into the next slot.
		byte[] model = new byte[fft.length / 2 + 1];  

		model[0] = (byte) Math.abs(fft[1]);
		int j = 1;
		for (int i = 2; i < fft.length;) {
			model[j] = (byte) Math.hypot(fft[i], fft[i + 1]);
			i += 2;
			j++;
		}
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform,
			int samplingRate) {
		
	}

}
