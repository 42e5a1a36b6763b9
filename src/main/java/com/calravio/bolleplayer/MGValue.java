package com.calravio.bolleplayer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * 음악 플레이어의 상태: 곡 목록, 재생 순서, 현재 위치와 옵션
 */
public class MGValue {
	public static final int RESULT_VALUE_GOMAIN = 1;
	public static final int RESULT_VALUE_EXIT = 2;
	public static final int RESULT_VALUE_SHOW = 3;

	public static MGMusicPlayer mplayer;
	/**
	 * [0] 반복(0 끔, 1 전체, 2 한 곡), [1] 셔플(0 끔, 1 켬),
	 * [2] 타이머 번호(MG_MUSICTIMER_VALUES), [3] 볼륨 포인터 값
	 */
	public static int[] musicplayer_options = new int[4];

	/** 기기의 곡 목록 */
	static ArrayList<SONGDATA> songs = new ArrayList<SONGDATA>();
	/** 재생 순서: songs의 번호 */
	static int[] order = new int[0];
	/** order 안의 현재 위치 */
	static int pos = 0;
	static int duration = 0;

	public static void loadDatas(Context context) {
		String[] proj = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID };
		Cursor c = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null,
				null);
		songs.clear();
		if (c != null) {
			while (c.moveToNext()) {
				SONGDATA s = new SONGDATA();
				s.ID = c.getInt(0);
				s.DATA = c.getString(1);
				s.ARTIST = c.getString(2) == null ? context.getString(
						R.string.mgstr_MusicPlayer_Artist_Nothing) : c.getString(2);
				s.TITLE = c.getString(3) == null ? context.getString(
						R.string.mgstr_MusicPlayer_Title_Nothing) : c.getString(3);
				s.ALBUM_ID = c.getInt(4);
				songs.add(s);
			}
			c.close();
		}
		arrange(0);
	}

	/**
	 * 재생 순서를 만든다. 셔플이 켜져 있으면 current 곡이 첫 곡이 되는
	 * 무작위 순서, 꺼져 있으면 기기의 순서.
	 */
	static void arrange(int current) {
		int n = songs.size();
		order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		pos = current;
		if (musicplayer_options[1] == 1 && n > 0) {
			order[current] = 0;
			order[0] = current;
			for (int i = n - 1; i > 1; i--) {
				int j = MGUtil.getRand(1, i + 1);
				int t = order[i];
				order[i] = order[j];
				order[j] = t;
			}
			pos = 0;
		}
	}

	/** 목록의 index번 곡을 현재 곡으로 */
	public static void select(int index) {
		arrange(index);
	}

	/** 셔플 옵션이 바뀐 뒤, _pos 위치의 곡을 현재 곡으로 둔 채 순서를 다시 만든다 */
	public static void modifyDatas(int _pos) {
		if (isReady()) {
			arrange(order[_pos]);
		}
	}

	public static boolean isReady() {
		return songs.size() > 0;
	}

	static SONGDATA current() {
		return songs.get(order[pos]);
	}

	public static Uri getUri() {
		return ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, current().ID);
	}

	public static int getAlbumID() {
		return current().ALBUM_ID;
	}

	public static String getMusicTitle() {
		return current().TITLE;
	}

	public static String getMusicArtist() {
		return current().ARTIST;
	}

	public static void setDuration(int d) {
		duration = d;
	}

	public static int getDuration() {
		return duration;
	}

	public static int getPos() {
		return pos;
	}

	public static void setNextPos() {
		pos = (pos + 1) % order.length;
	}

	public static void setPrevPos() {
		pos = (pos + order.length - 1) % order.length;
	}

	/** 재생 순서의 첫 곡으로 돌아왔는지 */
	public static boolean getFirst() {
		return pos == 0;
	}
}
