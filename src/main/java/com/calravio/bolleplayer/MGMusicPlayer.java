/*
 * Plays audio tracks chosen through the shared MGValue state and shows their title, artist, album
 * art, elapsed and total time, and a seek bar. On creation it reads the system music volume,
 * builds the views, and starts a background thread that refreshes the seek bar every 50 ms while
 * playing. It also mutes music during phone calls and immediately opens Main for a result, and
 * that result decides whether this player stays or finishes. Button clicks pass through onClick to
 * onClickButton_btnMain, and every track load goes through playMusicDirect, which resets and
 * prepares the MediaPlayer from MGValue.getUri(). Three popups (volume dial, repeat/shuffle/timer
 * settings, timer list) share one auto-close handler that targets whichever popup pwin holds.
 * MGValue.musicplayer_options stores repeat at index 0, shuffle at 1, timer at 2 and the volume
 * value at 3.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 음악 플레이어 액티비티 클래스
 */
public class MGMusicPlayer extends Activity implements View.OnClickListener, View.OnLongClickListener {
	public static final boolean USE_MEDIA_SCAN_START_APP = false;
	/**
	 * 롱클릭 이벤트 사용 여부 설정<br>
	 * (탐색, 되감기 버튼.)
	 */
	public static final boolean USE_RWFF_LONGCLICK_EVENT = false;
	/**
	 * 시스템 볼륨 사용 여부 설정
	 */
	public static final boolean USE_SYSTEM_VOLUME = true;
	/**
	 * 팝업 창이 자동으로 닫히기까지의 시간(ms).
	 */
	public static final long AUTO_CLOSE_TIME = 3000;

	/**
	 * 통화 중 음소거 상태 여부
	 */
	boolean isCalled = false;
	/**
	 * Kept so onDestroy can unregister this same listener instance with LISTEN_NONE.
	 */
	PhoneStateListener phoneStateListener;

	/**
	 * 메인버튼의 갯수
	 */
	public static final int MG_ALPHABUTTONS = 6;
	/**
	 * btnMain[] 플레이리스트 버튼에 대한 배열 번호
	 */
	public static final int MG_ALPHABUTTON_PLAYLIST = 0;
	/**
	 * btnMain[] 볼륨 버튼에 대한 배열 번호
	 */
	public static final int MG_ALPHABUTTON_VOLUME = 1;
	/**
	 * btnMain[] 되감기 버튼에 대한 배열 번호
	 */
	public static final int MG_ALPHABUTTON_REWIND = 2;
	/**
	 * btnMain[] 재생/정지 버튼에 대한 배열 번호
	 */
	public static final int MG_ALPHABUTTON_PLAYSTOP = 3;
	/**
	 * btnMain[] 전진 버튼에 대한 배열 번호
	 */
	public static final int MG_ALPHABUTTON_WIND = 4;
	/**
	 * btnMain[] 설정 버튼에 대한 배열 번호
	 */
	public static final int MG_ALPHABUTTON_SET = 5;

	/**
	 * 메인버튼들에 대한 배열
	 */
	AlphaImageButton btnMain[] = new AlphaImageButton[MG_ALPHABUTTONS];
	/**
	 * 레이블의 갯수
	 */
	public static final int MG_LABELS = 4;
	/**
	 * lblMain[] 음악 제목에 대한 배열 번호
	 */
	public static final int MG_LABEL_MUSICTITLE = 0;
	/**
	 * lblMain[] 음악 아티스트에 대한 배열 번호
	 */
	public static final int MG_LABEL_MUSICARTIST = 1;
	/**
	 * lblMain[] 음악 현재 진행된 상태의 플레이 타임에 대한 배열 번호
	 */
	public static final int MG_LABEL_MUSICTIME_NOW = 2;
	/**
	 * lblMain[] 음악의 전체 플레이 타임에 대한 배열 번호
	 */
	public static final int MG_LABEL_MUSICTIME_ALL = 3;
	/**
	 * 레이블들에 대한 배열
	 */
	TextView lblMain[] = new TextView[MG_LABELS];
	/**
	 * 음악 플레이 객체
	 */
	MediaPlayer mMediaPlayer = new MediaPlayer();
	public final int WIND_TIME = 10;
	/**
	 * Set in onCreate; the key handlers check it for null before adjusting volume.
	 */
	AudioManager mAudioManager;

	/**
	 * Null until StartThread creates it and again after StopThread; PauseThread and ResumeThread
	 * skip it while null.
	 */
	MusicThread thread;

	/**
	 * True while the volume popup is open; cleared by an outside touch or by the auto-close
	 * handler, and otherwise only logged.
	 */
	boolean showVol = false;

	/**
	 * The option value stored at musicplayer_options[3] is the dial angle minus VOLUME_ANGLE_MIN,
	 * so the dial spans 300 degrees, the same 300 used to compute rangevolume.
	 */
	public static final int VOLUME_ANGLE_MAX = 330;
	public static final int VOLUME_ANGLE_MIN = 30;
	/**
	 * Current dial angle, derived as musicplayer_options[3] + 30 and kept between 30 and 330 by
	 * the drag handler.
	 */
	int m_degree_data = 0;

	// ***************************************************************
	// Main Pannel
	// ***************************************************************
	RelativeLayout layout_main;
	ImageView imgAlbum;
	// ***************************************************************

	// ***************************************************************
	// Display Values
	// ***************************************************************
	int width, height;
	int mw = 0, mh = 0;

	// ***************************************************************
	// Popup Values
	// ***************************************************************
	/**
	 * 반복/셔플/타이머 버튼 배열
	 */
	ImageView[] imgbtnPop1 = new ImageView[MG_IMGBUTTON_POP1S];
	/**
	 * 반복/셔플/타이머 버튼 갯수
	 */
	public static final int MG_IMGBUTTON_POP1S = 3;
	/**
	 * 반복 버튼 번호
	 */
	public static final int MG_IMGBUTTON_POP1_REPEAT = 0;
	/**
	 * 셔플 버튼 번호
	 */
	public static final int MG_IMGBUTTON_POP1_SUFFLE = 1;
	/**
	 * 타이머 버튼 번호
	 */
	public static final int MG_IMGBUTTON_POP1_TIMER = 2;

	/**
	 * 타이머 버튼별 모든 이미지 설정
	 */
	public static final int[][] MG_TIMER_IMAGES_ID = {
			// 반복 버튼
			{
					R.drawable.music_repeate_off_android,
					R.drawable.music_repeate_on_android,
					R.drawable.music_repeate_1_android },
			// 셔플 버튼
			{
					R.drawable.music_shuffle_off_android,
					R.drawable.music_shuffle_on_android },
			// 타이머 버튼
			{
					R.drawable.music_timer_off_android,
					R.drawable.music_timer_10_android,
					R.drawable.music_timer_20_android,
					R.drawable.music_timer_30_android,
					R.drawable.music_timer_40_android,
					R.drawable.music_timer_50_android,
					R.drawable.music_timer_60_android,
					R.drawable.music_timer_90_android,
					R.drawable.music_timer_120_android } };
	/**
	 * 타이머 버튼별 시간값 설정
	 */
	public static final long MG_MUSICTIMER_VALUES[] = { 0, 10, 20, 30, 40, 50,
			60, 90, 120 };
	/**
	 * 타이머 팝업 버튼 배열
	 */
	TextView[] txtbtnTimer = new TextView[MG_MUSICTIMER_VALUES.length];

	/**
	 * 팝업 창 지정
	 */
	private PopupWindow pw;
	/**
	 * 팝업 창 지정
	 */
	private PopupWindow pwtimer;
	/**
	 * 팝업 창 지정
	 */
	private PopupWindow pwvol;
	/**
	 * 팝업 창 지정
	 */
	PopupWindow pwin;
	/**
	 * Highest index of the music stream, as reported by AudioManager.
	 */
	int maxvolume;
	/**
	 * Dial units per system volume step, computed as 300 / maxvolume with integer division; e.g. a
	 * maximum of 15 gives 20, so step 7 maps to option value 140, while a maximum of 7 gives 42
	 * and its top step maps to 294.
	 */
	int rangevolume;
	/**
	 * 스크롤 뷰(팝업 전용)
	 */
	ScrollView sv_timer;
	LinearLayout ll;
	/**
	 * 타이머값이 변경되었는지 여부
	 */
	boolean isChangedTimer = false;

	// Media Player
	SeekBar seekbarMusic;
	double radian_data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MGUtil.debug("===============================================");
		MGUtil.debug("===============================================");
		MGUtil.debug("MGMusicPlayer onCreate....!!");

		// 볼륨 초기화
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		maxvolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Integer division, so a maxvolume of 0 would throw ArithmeticException here.
		rangevolume = 300 / maxvolume;
		MGUtil.debug("->MAXVOLUME: "+maxvolume);
		// Seeds musicplayer_options[3] from the current system volume so the dial starts at the
		// real level.
		setVolumeOption(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*rangevolume);

		// Stores this instance in the shared MGValue.mplayer field.
		MGValue.mplayer = this;

		// 화면 사이즈 구하기.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Half of this width is later used as the dial centre x when the volume popup converts
		// touches to angles.
		width = d.getWidth();
		height = d.getHeight();
		// The layout must be set before setVisible and init, since both look views up by id.
		setContentView(R.layout.mg_music_player);
		setVisible(true);
		init();

		// Started after init so seekbarMusic exists before the thread calls changeSeekBar.
		StartThread();

		TelephonyManager mTelMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing or off-hook mutes the music stream once; idle unmutes only when this listener
		// muted it, and isCalled prevents repeated mute calls.
		mTelMgr.listen(phoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch(state){
				case TelephonyManager.CALL_STATE_IDLE:
					MGUtil.debug("CALL_STATE_IDLE!!!");
					if(isCalled==true){
						mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
						isCalled = false;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					MGUtil.debug("CALL_STATE_RINGING....!!");
					if(isCalled==false){
						mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
						isCalled = true;
					}
					break;
				}
			}
		}
		, PhoneStateListener.LISTEN_CALL_STATE);

		// Main opens straight away; onActivityResult then decides whether this player finishes or
		// stays visible.
		startMainActivity();
	}

	/**
	 * Overrides Activity.setVisible without calling super, so only the main RelativeLayout toggles
	 * between VISIBLE and INVISIBLE.
	 */
	public void setVisible(boolean _view) {
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.mg_music_player_layout_main);
		if (_view) {
			rl.setVisibility(View.VISIBLE);
		} else {
			rl.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Uses request code RESULT_VALUE_GOMAIN with FLAG_ACTIVITY_SINGLE_TOP; called from onCreate
	 * and from back presses.
	 */
	public void startMainActivity() {
		setVisible(true);
		Intent i = new Intent();
		i.setClass(getBaseContext(), Main.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivityForResult(i, MGValue.RESULT_VALUE_GOMAIN);
	}

	/**
	 * Ids that are not main buttons fall through with no action.
	 */
	public void onClick(View v) {
		int vId = v.getId();
		if (isOnClick_btnMain(vId)) {
			return;
		}
	}

	/**
	 * procRewind and procWind do nothing for long clicks, so a matched long click only consumes
	 * the event.
	 */
	public boolean onLongClick(View v) {
		if (isOnLongClick_btnMain(v.getId())) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopMusic releases the player and leaves mMediaPlayer null, and the pending sleep-timer
		// message is removed before the listener and thread are torn down.
		stopMusic();
		timerHandler.removeMessages(0);
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		StopThread();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Makes the progress thread wait after its current sleep; playback itself keeps running.
		PauseThread();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ResumeThread();
		// Clears any call mute when the activity returns, since the idle callback alone unmutes
		// only while isCalled is set.
		if(isCalled==true){
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			isCalled = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MGValue.RESULT_VALUE_GOMAIN) {
			// Any result other than SHOW, including EXIT and an unrecognised code, stops the
			// thread and finishes the activity.
			if (resultCode == MGValue.RESULT_VALUE_EXIT) {
				StopThread();
				finish();
			} else if (resultCode == MGValue.RESULT_VALUE_SHOW) {
				setVisible(true);
			} else {
				StopThread();
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close the player; it reopens Main.
		startMainActivity();
	}

	// 볼륨버튼을 누를경우 볼륨처리
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and routed through setVolumeKey so the dial value stays in step
		// with the system volume.
		if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP){
			MGUtil.debug("->showVol: "+ showVol + ", " + keyCode);
			if(mAudioManager!=null){
				setVolumeKey(keyCode);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press applies the same single-step adjustment as a key press.
		if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode==KeyEvent.KEYCODE_VOLUME_UP)){
			if(mAudioManager!=null){
				setVolumeKey(keyCode);
				return true;
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

	// dip 값을 픽셀 값으로 변환
	int dip2px(int dip) {
		// Converts dp to pixels through the display metrics, truncating toward zero.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				getBaseContext().getResources().getDisplayMetrics());
	}

	int dip2px(double dip) {
		// Rounds by adding 0.5 before the cast, e.g. 10.3 px gives 10 and 10.6 px gives 11;
		// procVolumePointer uses this for fractional margins.
		return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				(float)dip,
				getBaseContext().getResources().getDisplayMetrics()) + 0.5);
	}

	void init() {
		layout_main = (RelativeLayout)findViewById(R.id.mg_music_player_layout_main);
		btnMain[MG_ALPHABUTTON_PLAYLIST] = (AlphaImageButton)findViewById(R.id.btnPlayList);
		btnMain[MG_ALPHABUTTON_VOLUME] = (AlphaImageButton)findViewById(R.id.btnVolume);
		btnMain[MG_ALPHABUTTON_REWIND] = (AlphaImageButton)findViewById(R.id.btnRewind);
		btnMain[MG_ALPHABUTTON_PLAYSTOP] = (AlphaImageButton)findViewById(R.id.btnPlayStop);
		btnMain[MG_ALPHABUTTON_WIND] = (AlphaImageButton)findViewById(R.id.btnWind);
		btnMain[MG_ALPHABUTTON_SET] = (AlphaImageButton)findViewById(R.id.btnSet);
		int i;
		// Each main button gets this activity as its click listener; no long-click listeners are
		// registered here.
		for (i = 0; i < btnMain.length; i++) {
			btnMain[i].setOnClickListener(this);
		}

		initSeekBar();
		imgAlbum = (ImageView)findViewById(R.id.imgAlbum);

		lblMain[MG_LABEL_MUSICTITLE] = (TextView)findViewById(R.id.lblMusicTitle);
		lblMain[MG_LABEL_MUSICARTIST] = (TextView)findViewById(R.id.lblMusicArtists);
		lblMain[MG_LABEL_MUSICTIME_NOW] = (TextView)findViewById(R.id.lblTimeNow);
		lblMain[MG_LABEL_MUSICTIME_ALL] = (TextView)findViewById(R.id.lblTimeAll);

		// Marquee scrolling in a TextView runs only while the view is selected or focused, so the
		// labels are selected up front.
		lblMain[MG_LABEL_MUSICARTIST].setSelected(true); // Artist Marquee
		lblMain[MG_LABEL_MUSICTITLE].setSelected(true); // Title Marquee

		// 음악 플레이 .
		if (MGValue.isReady()) {
			// A track that is already ready is loaded without starting, so the button shows Play.
			playMusicDirect(false);
		}

		// 타이머 옵션 초기화
		MGValue.musicplayer_options[MG_IMGBUTTON_POP1_TIMER] = 0;
	}

	public void initSeekBar() {
		View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// With no track ready every touch is swallowed, so the bar cannot be dragged.
				if (!MGValue.isReady()) {
					return true;
				}
				seekbarMusic.onTouchEvent(event);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pausing the progress thread on touch-down stops it from overwriting the
					// dragged position before release.
					thread.pauseThread();

					break;
				case MotionEvent.ACTION_MOVE:
					// While dragging, only the elapsed-time label follows the thumb; the player
					// seeks once, on release.
					setUiNowTime(seekbarMusic.getProgress());
					break;
				case MotionEvent.ACTION_UP:
					// Progress is in milliseconds because resetSeekBar sets the maximum to the
					// track duration.
					mMediaPlayer.seekTo(seekbarMusic.getProgress());
					changeSeekBar();

					thread.resumeThread();
					break;
				default:
					break;
				}

				return true;
			}
		};

		seekbarMusic = (SeekBar)findViewById(R.id.seekbar_Music);
		seekbarMusic.setOnTouchListener(seekTouchListener);
	}

	/**
	 * Callers pass milliseconds; resetPlayerInterfaceSetting uses 0 and the track duration.
	 */
	public void resetSeekBar(int i, int max) {
		seekbarMusic.setMax(max);
		seekbarMusic.setProgress(i);
	}

	/**
	 * Runs on the progress thread as well as the UI thread; the label update is posted to the main
	 * looper by setUiNowTime.
	 */
	public void changeSeekBar() {
		int msec;
		msec = mMediaPlayer.getCurrentPosition();
		seekbarMusic.setProgress(msec);
		setUiNowTime(msec);
	}

	/**
	 * Truncates to whole seconds and never rolls minutes into hours, e.g. 65,999 ms gives 65 s and
	 * "01:05", and 3,725,400 ms gives 62 min 5 s and "62:05".
	 */
	public String msec2time(int msec) {
		int sectot;
		int sec;
		int min;
		String str;

		sectot = msec / 1000;
		sec = sectot % 60;
		min = sectot / 60;

		if (min < 10) {
			str = "0" + min + ":";
		} else {
			str = min + ":";
		}

		if (sec < 10) {
			str += "0" + sec;
		} else {
			str += sec;
		}

		return str;
	}

	public void setUiNowTime(final int msec) {
		// 메인 루퍼의 Handler로 UI 갱신
		Handler h = new Handler(getMainLooper());
		h.postDelayed(new Runnable() {
			public void run() {
				// Update UI..
				lblMain[MG_LABEL_MUSICTIME_NOW].setText(msec2time(msec));
			}
		}, 0);
	}

	public void resetPlayerInterfaceSetting() {
		// Must run after prepare because it reads getDuration; the album art is requested at
		// 480x480, with a bundled drawable used when none is returned.
		Bitmap albumArt = MGUtil.getArtworkQuick(getBaseContext(),
				MGValue.getAlbumID(), 480, 480);
		if (albumArt == null) {
			imgAlbum.setImageResource(R.drawable.test_musictitle);
		} else {
			imgAlbum.setImageBitmap(albumArt);
		}

		// The duration is stored in MGValue, then read back for the seek bar maximum and the
		// total-time label.
		MGValue.setDuration(mMediaPlayer.getDuration());

		resetSeekBar(0, MGValue.getDuration());
		lblMain[MG_LABEL_MUSICTIME_ALL].setText(msec2time(MGValue
				.getDuration()));
		lblMain[MG_LABEL_MUSICTIME_NOW].setText(msec2time(0));

		lblMain[MG_LABEL_MUSICTITLE].setText(MGValue.getMusicTitle());
		lblMain[MG_LABEL_MUSICARTIST].setText(MGValue.getMusicArtist());
	}

	/*
	 * 음악 플레이 관련 메소드 ////////////////////////////
	 */
	public void playMusicDirect() {
		playMusicDirect(true);
	}

	public void playMusicDirect(boolean playnow) {
		// Steps run in order: stop if playing, reset, set the source, prepare synchronously, then
		// apply volume and refresh the UI; any exception skips the remaining steps with nothing
		// logged.
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(this, MGValue.getUri());
			mMediaPlayer.prepare();

			// 볼륨 설정
			setVolume();
			// 화면 설정
			resetPlayerInterfaceSetting();

			// With playnow false the track stays prepared at position 0 and the button shows Play.
			if (playnow) {
				mMediaPlayer.start();
				changePlayStop_Btn(false);
			} else {
				changePlayStop_Btn(true);
			}

			// 노래 종료시 처리
			mMediaPlayer
			.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					procCompletedMusic();
				}
			});
			// 노래 종료시 리스너 끝 .
		} catch (Exception e) {
		}
	}

	public void procCompletedMusic() {
		// Repeat value 2 replays the current track from 0; values 0 and 1 move on, and
		// playMusicNext handles the difference between them.
		switch (MGValue.musicplayer_options[MG_IMGBUTTON_POP1_REPEAT]) {
		case 0:
		case 1:
			playMusicNext();
			break;
		case 2:
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
			changePlayStop_Btn(false);
			break;
		default:
			break;
		}
	}

	public void playMusicNext() {
		if (MGValue.isReady()) {
			MGValue.setNextPos();

			// With repeat 0, if MGValue.getFirst() is true after advancing, the new track is
			// loaded but not started, so playback halts; with repeat 1 the next track always
			// plays.
			if (MGValue.musicplayer_options[MG_IMGBUTTON_POP1_REPEAT] == 0) {
				if (MGValue.getFirst()) {
					mMediaPlayer.seekTo(0);
					changeSeekBar();
					playMusicDirect(false);
				} else {
					playMusicDirect();
				}
			} else {
				playMusicDirect();
			}
		}
	}

	/**
	 * Always starts the previous track playing.
	 */
	public void playMusicPrev() {
		if (MGValue.isReady()) {
			MGValue.setPrevPos();
			playMusicDirect();
		}
	}

	public void playMusic() {
		playMusicDirect();
	}

	public void pauseMusic() {
		// Only acts while playing, so a paused or stopped player leaves the button unchanged.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			changePlayStop_Btn(true);
		}
	}

	public void resumeMusic() {
		if (MGValue.isReady()) {
			// Starts from the current position, which is 0 after playMusicDirect(false).
			mMediaPlayer.start();
			changePlayStop_Btn(false);
		}
	}

	public void stopMusic() {
		// After this call mMediaPlayer stays null, and no method in this class creates a new one.
		if (mMediaPlayer != null) {
			if (MGValue.isReady()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void setVolume() {
		if (MGValue.isReady()) {
			// Per-player gain stays at full scale; loudness is set on the system music stream
			// instead.
			mMediaPlayer.setVolume(1, 1);
		}
	}

	/**
	 * Moves the stream one step with the system volume UI, then derives the option and angle
	 * again; e.g. with rangevolume 20, step 8 gives option 160 and angle 190.
	 */
	public void setVolumeKey(int keyCode){
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else {
			// 볼륨 다운처리.
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}

		setVolumeOption(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*rangevolume);
		m_degree_data = getVolumeOptionAngle();
	}

	/**
	 * Converts the option back to a stream step by ceiling division, capped at maxvolume; e.g.
	 * option 150 with range 20 gives 7 remainder 10, so step 8. It writes only when the step
	 * changes and passes no flags, so no system UI appears.
	 */
	public void setVolumeSystem(){
		int vol = 0;
		int nowvol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		if(MGValue.musicplayer_options[3]==0){
			vol = 0;
		}else {
			vol = MGValue.musicplayer_options[3]/rangevolume;
			if((MGValue.musicplayer_options[3]%rangevolume)!=0) vol++;
			if(vol>maxvolume) vol = maxvolume;
		}

		if(vol!=nowvol){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					vol, 0);
			MGUtil.debug("->setVolumeSystem() : " + vol);
		}
	}

	/* 클릭 이벤트 */
	/////////////////////////////////////////////////////////////////////
	boolean isOnClick_btnMain(int vId) {
		int i;

		// Linear search over the six main buttons; returns false when the id is not one of them.
		for (i = 0; i < btnMain.length; i++) {
			if (btnMain[i].getId() == vId) {
				onClickButton_btnMain(i);
				return true;
			}
		}

		return false;
	}

	boolean isOnLongClick_btnMain(int vId) {
		if (btnMain[MG_ALPHABUTTON_REWIND].getId() == vId) {
			procRewind(true);
		} else if (btnMain[MG_ALPHABUTTON_WIND].getId() == vId) {
			procWind(true);
		} else {
			return false;
		}

		return true;
	}

	/*
	 * btnMain click!!
	 */
	/////////////////////////////////////////////////////////////////////
	void onClickButton_btnMain(int n) {

		// Rewind and wind need a ready track; play/stop opens the playlist when none is ready.
		switch (n) {
		case MG_ALPHABUTTON_PLAYLIST:
			showPlayList();
			break;
		case MG_ALPHABUTTON_VOLUME:
			showPopup_Volume();
			break;
		case MG_ALPHABUTTON_REWIND:
			if (MGValue.isReady()) {
				procRewind(false);
			}
			break;
		case MG_ALPHABUTTON_PLAYSTOP:
			procPlayStop();
			break;
		case MG_ALPHABUTTON_WIND:
			if (MGValue.isReady()) {
				procWind(false);
			}
			break;
		case MG_ALPHABUTTON_SET:
			showPopup_Set();
			break;
		default:
			break;
		}
	}

	/**
	 * While playing, moves to the previous track and plays it; while paused, moves back and loads
	 * the track without playing. A long click does nothing.
	 */
	void procRewind(boolean isLongClick) {
		if (MGValue.isReady()) {
			if (!isLongClick) {
				if (mMediaPlayer.isPlaying()) {
					playMusicPrev();
				} else {
					MGValue.setPrevPos();
					playMusicDirect(false);
				}
			}
		}
	}

	/**
	 * While playing, the path goes through playMusicNext, so the repeat-0 halt rule applies; while
	 * paused, setNextPos is called directly and the track is loaded without playing.
	 */
	void procWind(boolean isLongClick) {
		if (MGValue.isReady()) {
			if (!isLongClick) {
				if (mMediaPlayer.isPlaying()) {
					playMusicNext();
				} else {
					MGValue.setNextPos();
					playMusicDirect(false);
				}
			}
		}
	}

	void procPlayStop() {
		if (MGValue.isReady()) {
			if (mMediaPlayer.isPlaying()) {
				pauseMusic();
			} else {
				resumeMusic();
			}
		} else {
			showPlayList();
		}
	}

	/**
	 * play true means the button shows the play icon, i.e. nothing is playing; the tag mirrors the
	 * image for getPlayStop_BtnState.
	 */
	void changePlayStop_Btn(boolean play) {
		if (play) {
			// 재생하고 있지 않을 상태로 변경.
			btnMain[MG_ALPHABUTTON_PLAYSTOP]
					.setImageResource(R.drawable.music_play_key_android);
			btnMain[MG_ALPHABUTTON_PLAYSTOP].setTag("Play");
		} else {
			// 재생된 상태로 변경.
			btnMain[MG_ALPHABUTTON_PLAYSTOP]
					.setImageResource(R.drawable.music_stop_key_android);
			btnMain[MG_ALPHABUTTON_PLAYSTOP].setTag("Stop");
		}
	}

	boolean getPlayStop_BtnState() {
		// The tag starts unset, so changePlayStop_Btn must have run before this is called.
		return btnMain[MG_ALPHABUTTON_PLAYSTOP].getTag().equals("Play");
	}

	void showPlayList() {
		// Opens MGMusicList as an ordinary activity with no result expected; any failure is only
		// logged.
		try {
			Intent m = new Intent();
			m.setClass(getBaseContext(), MGMusicList.class);
			startActivity(m);
		} catch (Exception e) {
			MGUtil.debugE("" + e);
			e.getStackTrace();
		}
	}

	// ************************************************************************
	// Control Setting Pannel Point Setting Mehtod
	// ************************************************************************
	void procVolumePointer() {
		// Places the pointer on a 95 dp circle around (160,160) dp: x = 160 - (950 sin a + 5)/10 -
		// 5 and y = 160 + (950 cos a + 5)/10 - 5. Angle 180 gives (154.5, 60.5) at the top, and
		// angle 30 gives about (107, 237.8) lower left.
		int r = 95;

		int minus = 5;
		int set = 5;
		int oper = 10;
		int xmove = r * 10, ymove = r * 10;

		int mw = 160;
		int mh = 160;

		// Writes the angle back as musicplayer_options[3] first, so the stored option always
		// follows the dial.
		setVolumeOptionAngle(m_degree_data);
		double viewangle = m_degree_data;
		double radian_data = (viewangle * Math.PI) / 180.0;

		double draw_point_x = mw - (xmove * Math.sin(radian_data) + set) / oper
				- minus;
		double draw_point_y = mh + (ymove * Math.cos(radian_data) + set) / oper
				- minus;

		// 볼륨 설정 포인터에 대한 변경 .
		ImageView iv = null;
		LinearLayout.LayoutParams lp = null;
		iv = (ImageView)pwvol.getContentView().
		findViewById(R.id.mgImg_VolumePointer);
		// Before layout the pointer's width is 0, so a 10 dp square is used instead.
		if(iv.getWidth()==0){
			lp = new LinearLayout.LayoutParams(dip2px(10), dip2px(10));
		}else{
			lp = new LinearLayout.LayoutParams(iv.getWidth(), iv.getHeight());
		}

		// The pointer is placed through its top and left margins; pwvol must already hold the
		// volume popup.
		lp.setMargins(dip2px(draw_point_x), dip2px(draw_point_y), 0, 0);

		iv.setLayoutParams(lp);
	}

	private void showPopup_Volume() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(
		LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.mg_music_player_popup_volume,
				(ViewGroup)findViewById(R.id.mglayout_Popup_Volume));

		layout.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

		// The popup is sized to the measured content and is focusable.
		pwvol = new PopupWindow(layout, layout.getMeasuredWidth(),
				layout.getMeasuredHeight(), true);
		pwvol.setAnimationStyle(android.R.style.Animation_InputMethod);
		pwvol.setBackgroundDrawable(new BitmapDrawable());
		pwvol.setOutsideTouchable(true);
		pwvol.setTouchInterceptor(new View.OnTouchListener() {
			// oldX set to -1 means no drag is in progress; this state lives only as long as the
			// popup.
			int oldX = -1;
			int oldY = -1;
			int oldDegree = 0;

			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false; // false==self touch
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pwvol.dismiss();
					showVol = false;
					flag = true; // true==touch out
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						// 단일 터치(볼륨 설정)
						if (oldX == -1) {
							oldX = (int)event.getX();
							oldY = (int)event.getY();

							// Angle of the touch around (width/2, 160 dp), rotated by 180 degrees
							// so it matches the pointer's angle convention.
							oldDegree = (int)MGUtil.getAngle(
									width >> 1, dip2px(160),
									oldX, oldY);
							oldDegree = (oldDegree + 180) % 360;
						}
						// Touching cancels the auto-close; releasing arms it again for
						// AUTO_CLOSE_TIME.
						unsetPopCloseTimer();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						oldX = -1;
						oldY = -1;
						oldDegree = 0;
						setPopCloseTimer(pwvol, AUTO_CLOSE_TIME);
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						int x = (int)event.getX();
						int y = (int)event.getY();
						int move = 0;
						int newDegree = (int)MGUtil.getAngle(
								width >> 1,
								dip2px(160),
								x, y);
						newDegree = (newDegree + 180) % 360;
						// A jump larger than 300 degrees is treated as crossing 0/360; e.g. old
						// 355 and new 5 give a raw -350, which becomes +10.
						move = newDegree - oldDegree;
						if (newDegree - oldDegree < -300) {
							move = move + 360;
						} else if (newDegree - oldDegree > 300) {
							move = move - 360;
						}

						// Clamps to the dial range; e.g. an angle of 320 moved by 20 stops at 330.
						if ((m_degree_data + move) < VOLUME_ANGLE_MIN) {
							// 포인터값 하위 경계선 설정 .
							m_degree_data = VOLUME_ANGLE_MIN;
						} else if ((m_degree_data + move) > VOLUME_ANGLE_MAX) {
							// 포인터값 상위 경계선 설정 .
							m_degree_data = VOLUME_ANGLE_MAX;
						} else {
							m_degree_data = (m_degree_data + move) % 360;
						}
						// Redraws the pointer, which also stores the option, then pushes it to the
						// system volume; e.g. angle 190 gives option 160, which is step 8 with
						// range 20.
						procVolumePointer();
						if(USE_SYSTEM_VOLUME){
							setVolumeSystem();
						}

						oldX = x;
						oldY = y;
						oldDegree = newDegree;
					}
				}
				return flag;
			}
		});

		pwvol.showAtLocation(layout, Gravity.CENTER, 0, 0);

		// Reads the system volume again so the dial reflects changes made elsewhere.
		setVolumeOption(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*rangevolume);
		m_degree_data = getVolumeOptionAngle();
		procVolumePointer();
		showVol = true;
		setPopCloseTimer(pwvol, AUTO_CLOSE_TIME);
	}

	/**
	 * angle = option + 30, so option 0 gives 30 and option 300 gives 330; setVolumeOptionAngle is
	 * its inverse.
	 */
	int getVolumeOptionAngle(){
		return MGValue.musicplayer_options[3] +
			VOLUME_ANGLE_MIN; 
	}

	void setVolumeOptionAngle(int n){
		MGValue.musicplayer_options[3] =
			n - VOLUME_ANGLE_MIN;		
	}

	void setVolumeOption(int n){
		MGValue.musicplayer_options[3] = n;
	}

	/**
	 * Binds the three option images and shows each one's current state.
	 */
	void initPopup_Set(View layout) {
		imgbtnPop1[MG_IMGBUTTON_POP1_REPEAT] = (ImageView)layout.
				findViewById(R.id.mgImg_PopupRepeat);
		imgbtnPop1[MG_IMGBUTTON_POP1_SUFFLE] = (ImageView)layout.
				findViewById(R.id.mgImg_PopupShuffle);
		imgbtnPop1[MG_IMGBUTTON_POP1_TIMER] = (ImageView)layout.
				findViewById(R.id.mgImg_Timer);

		setPopup_Set_Values(MG_IMGBUTTON_POP1_REPEAT);
		setPopup_Set_Values(MG_IMGBUTTON_POP1_SUFFLE);
		setPopup_Set_Values(MG_IMGBUTTON_POP1_TIMER);
	}

	private void showPopup_Set() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(
		LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.mg_music_player_popup_1,
				(ViewGroup)findViewById(R.id.mglayout_Popup_1));

		layout.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

		pw = new PopupWindow(layout, layout.getMeasuredWidth(),
				layout.getMeasuredHeight(), true);
		pw.setAnimationStyle(android.R.style.Animation_InputMethod);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		// Only outside touches are handled; returning false leaves every other touch to the
		// popup's own views.
		pw.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false; // false==self touch
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pw.dismiss(); // true==touch out
					flag = true;
				}
				return flag;
			}
		});

		initPopup_Set(layout);

		// 이벤트 적용
		View.OnClickListener popsetListener = new View.OnClickListener() {
			public void onClick(View view) {
				// Every click restarts the 3-second close timer.
				unsetPopCloseTimer();
				setPopCloseTimer(pw, AUTO_CLOSE_TIME);

				int gId = view.getId();

				if (gId == R.id.mgBtn_PopupExit) {
					pw.dismiss();
					return;
				}

				for (int i = 0; i < imgbtnPop1.length; i++) {
					if (gId == imgbtnPop1[i].getId()) {
						setPopup_Set(i);
						return;
					}
				}
			}
		};

		((AlphaImageButton)layout.findViewById(
		R.id.mgBtn_PopupExit)).setOnClickListener(popsetListener);
		for (int i = 0; i < imgbtnPop1.length; i++) {
			imgbtnPop1[i].setOnClickListener(popsetListener);
		}

		pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
		setPopCloseTimer(pw, AUTO_CLOSE_TIME);
	}

	/**
	 * The timer entry swaps this popup for the timer list instead of cycling; repeat cycles
	 * 0→1→2→0 and shuffle cycles 0→1→0, bounded by the length of each image row.
	 */
	private void setPopup_Set(int btn_no) {
		if(btn_no == MG_IMGBUTTON_POP1_TIMER){
			pw.dismiss();
			showPopup_Timer();
		}else{
			MGValue.musicplayer_options[btn_no]++;
			if (MGValue.musicplayer_options[btn_no]
					== MG_TIMER_IMAGES_ID[btn_no].length) {
				MGValue.musicplayer_options[btn_no] = 0;
			}
			setPopup_Set_Values(btn_no);

			if(btn_no==MG_IMGBUTTON_POP1_SUFFLE){
				// Shuffle changes are passed to MGValue.modifyDatas together with the current
				// position.
				MGValue.modifyDatas(MGValue.getPos());
			}
		}
	}

	private void setPopup_Set_Values(int btn_no){
		// The option value indexes the image row, so it must stay below that row's length.
		imgbtnPop1[btn_no].setImageResource(
			MG_TIMER_IMAGES_ID[btn_no][
			                            MGValue.musicplayer_options[btn_no]]);
	}

	void initPopup_Timer(View layout) {
		// scrollview 영역의 뷰를 초기화.
		isChangedTimer = false;

		LinearLayout ll = (LinearLayout)layout.findViewById(
		R.id.mglayout_Popup_2_scroll);
		LinearLayout.LayoutParams lptxt =
				new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
		int im = dip2px(2);
		lptxt.setMargins(dip2px(25), im, dip2px(25), im);
		LinearLayout.LayoutParams lpimg =
				new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

		// One text row per timer value, with view ids equal to the index 0..8, and a separator
		// image between rows but not after the last one.
		for (int i = 0; i < MG_MUSICTIMER_VALUES.length; i++) {
			txtbtnTimer[i] = new TextView(getBaseContext());
			txtbtnTimer[i].setId(i);
			txtbtnTimer[i].setLayoutParams(lptxt);
			txtbtnTimer[i].setGravity(Gravity.LEFT);
			if (i == 0) {
				txtbtnTimer[i].setText(getString(R.string.mgstr_None));
			} else {
				txtbtnTimer[i].setText(MG_MUSICTIMER_VALUES[i]
				  + " " + getString(R.string.mgstr_MusicPlayer_Mins));
			}
			txtbtnTimer[i].setTextColor(Color.WHITE);
			txtbtnTimer[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			txtbtnTimer[i].setFocusable(true);

			ImageView iv = new ImageView(getBaseContext());
			iv.setLayoutParams(lpimg);
			iv.setImageResource(
			  R.drawable.music_timer_border_line_android);

			ll.addView(txtbtnTimer[i]);
			if (i < MG_MUSICTIMER_VALUES.length - 1) {
				ll.addView(iv);
			}
		}

		// Checks the row for the stored timer option.
		setPopup_Timers_Values(MGValue.musicplayer_options[MG_IMGBUTTON_POP1_TIMER]);
	}

	void initPopup_Timer_ScrollView(View layout) {
		sv_timer = (ScrollView)layout.findViewById(R.id.mgscrollview_Popup2);
	}

	/**
	 * Hit test that shifts each row's bounds by the scroll view's top minus its scroll offset; the
	 * right limit is half the row's right edge, edges are exclusive, and -1 means no row was hit.
	 */
	int getTimerTextBtnNo(int tx, int ty) {
		int x = 0, y = 0, r = 0, b = 0;

		for (int i = 0; i < txtbtnTimer.length; i++) {
			x = txtbtnTimer[i].getLeft();
			y = txtbtnTimer[i].getTop() + sv_timer.getTop()
					- sv_timer.getScrollY();
			r = txtbtnTimer[i].getRight() >> 1;
			b = txtbtnTimer[i].getBottom() + sv_timer.getTop()
					- sv_timer.getScrollY();

			if (tx > x && tx < r && ty > y && ty < b) {
				return i;
			}
		}

		return -1;
	}

	private void showPopup_Timer() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(
		LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.mg_music_player_popup_2,
				(ViewGroup)findViewById(R.id.mglayout_Popup_2));

		layout.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

		pwtimer = new PopupWindow(layout, layout.getMeasuredWidth(),
				layout.getMeasuredHeight(), true);
		pwtimer.setAnimationStyle(android.R.style.Animation_InputMethod);
		pwtimer.setBackgroundDrawable(new BitmapDrawable());
		pwtimer.setOutsideTouchable(true);
		pwtimer.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false; // false==self touch
				// Leaving by an outside touch applies the chosen timer and reopens the settings
				// popup.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pwtimer.dismiss();
					setCloseTimer();
					showPopup_Set();
					flag = true; // true==touch out
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A touch-down on a row selects it, and any inside touch restarts the
						// auto-close.
						setPopup_Timer(getTimerTextBtnNo((int)event.getX(), (int)event.getY()));
					}
					setPopCloseTimer(pwtimer, AUTO_CLOSE_TIME);
				}
				return flag;
			}
		});

		initPopup_Timer(layout);
		initPopup_Timer_ScrollView(layout);

		// 이벤트 적용
		View.OnClickListener poptimerListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (view.getId() == R.id.mgBtn_PopupExit) {
					pwtimer.dismiss();
					setCloseTimer();
					showPopup_Set();
				}
			}
		};

		((AlphaImageButton)layout.findViewById(
		R.id.mgBtn_PopupExit)).setOnClickListener(poptimerListener);

		pwtimer.showAtLocation(layout, Gravity.CENTER, 0, 0);
		setPopCloseTimer(pwtimer, AUTO_CLOSE_TIME);
	}
	
	private void setPopup_Timer(int btn_no) {
		// Ignores -1 misses; a hit marks the timer as changed so setCloseTimer reschedules it.
		if(btn_no>=0){
			isChangedTimer = true;
			MGValue.musicplayer_options[MG_IMGBUTTON_POP1_TIMER] = btn_no;
			setPopup_Timers_Values(btn_no);
		}
	}
	
	private void setPopup_Timers_Values(int btn_no){
		// Clears the check from every row, then puts a 20 dp check on the right of the selected
		// row; setCompoundDrawables uses the bounds already set on the drawable, hence the
		// setBounds call.
		for(int i=0; i < txtbtnTimer.length; i++){
			txtbtnTimer[i].setCompoundDrawables(null, null, null, null);
		}
		Drawable img = getBaseContext().getResources().getDrawable(
				R.drawable.music_timer_check_android);

		img.setBounds(0, 0, dip2px(20), dip2px(20));
		txtbtnTimer[btn_no].setCompoundDrawables(null, null, img, null);
	}
	
	

	/*
	 * 시스템 이벤트 핸들러
	 */
	/////////////////////////////////////////////////////////////////////
	Handler popHandler = new Handler() {
		// Dismisses whichever popup pwin last held; closing the timer list also applies the timer
		// and reopens settings, and closing the volume popup clears showVol.
		public void handleMessage(Message msg) {
			pwin.dismiss();
			if(pwin==pwtimer){
				setCloseTimer();
				showPopup_Set();	
			}	
			
			if(pwin==pwvol){
				showVol = false;
			}
			
		}
	};

	Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			// When the sleep timer expires it pauses, rewinds to 0, sets the timer option back to
			// 0, and updates the settings icon and the timer-list check.
			pauseMusic();
			mMediaPlayer.seekTo(0);
			changeSeekBar();
			changePlayStop_Btn(true);
			MGValue.musicplayer_options[MG_IMGBUTTON_POP1_TIMER] = 0;
			setPopup_Set_Values(MG_IMGBUTTON_POP1_TIMER);
			setPopup_Timers_Values(0);
		}
	};

	/*
	 * Thread Clss.
	 */
	/////////////////////////////////////////////////////////////////////
	public class MusicThread extends Thread {
		long oldTime = 0;
		long sleepTime;

		/**
		 * isRun is cleared by StopThread to end the loop; isWait makes the loop wait on this
		 * object's monitor until resumeThread notifies it.
		 */
		boolean isRun = true;
		boolean isWait = false;

		public MusicThread(Context context) {
		}

		public void run() {

			// Every 50 ms, updates the seek bar while playing; exceptions, including an interrupt
			// during sleep, are swallowed and the loop then checks isRun again.
			while (isRun) {
				try {
					if (mMediaPlayer.isPlaying()) {
						changeSeekBar();
					}
					Thread.sleep(50);
				} catch (Exception e) {
				}

				synchronized (this) {
					if (isWait)
						try {
							wait();
						} catch (Exception e2) {
						}
				}
			}
		}

		public void pauseThread() {
			// The thread sees the flag at its next check after sleeping and then waits.
			isWait = true;
			synchronized (this) {
				this.notify();
			}
		}

		public void resumeThread() {
			// Clearing the flag and notifying wakes a loop that is blocked in wait().
			isWait = false;
			synchronized (this) {
				this.notify();
			}
		}
	}

	/*
	 * Thread Start (Use 4 Thread Start Method...) StartThread StopThread
	 * PauseThread ResumeThread
	 */
	////////////////////////////////////////////////////////////////////////////////
	void StartThread() {
		// Creates the daemon thread once; later calls only resume it.
		if (thread == null) {
			thread = new MusicThread(this);
			thread.setDaemon(true);
			thread.start();
		} else {
			thread.resumeThread();
		}
	}

	void StopThread() {
		if (thread != null) {
			// Clearing isRun and interrupting breaks any sleep or wait so the loop exits; nulling
			// the field lets a later StartThread create a fresh thread.
			thread.isRun = false;
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			thread = null;
		}
	}

	void PauseThread() {
		if (thread != null) {
			thread.pauseThread();
		}
	}

	void ResumeThread() {
		if (thread != null) {
			thread.resumeThread();
		}
	}

	void setPopCloseTimer(PopupWindow _pw, long _msec) {
		// Only one auto-close is pending at a time because message 0 is replaced; pwin records
		// which popup it will close.
		pwin = _pw;
		unsetPopCloseTimer();
		popHandler.sendEmptyMessageDelayed(0, _msec);
	}

	void unsetPopCloseTimer() {
		popHandler.removeMessages(0);
	}

	void setCloseTimer() {
		// The option indexes MG_MUSICTIMER_VALUES in minutes; e.g. option 3 gives 30 min, or
		// 1,800,000 ms. Option 0 cancels the timer, and a non-zero value restarts it only when a
		// row was chosen in this session, so reopening the list without choosing keeps the current
		// countdown.
		long closetime = MG_MUSICTIMER_VALUES[
		              MGValue.musicplayer_options[MG_IMGBUTTON_POP1_TIMER]];

		closetime = closetime * 1000 * 60;
		if (closetime <= 0) {
			timerHandler.removeMessages(0);
		} else {
			// 타이머 값이 변경된 경우에만 타이머를 재설정한다.
			if (isChangedTimer) {
				timerHandler.removeMessages(0);
				timerHandler.sendEmptyMessageDelayed(0, closetime);
			}
		}
	}
	////////////////////////////////////////////////////////////////////////////////
}
