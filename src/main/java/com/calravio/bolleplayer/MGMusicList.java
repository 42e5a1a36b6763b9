/*
 * Lists the device's songs and plays the one tapped. On creation it loads the songs through
 * MGValue if none are loaded yet. If songs were found, it has the shared player prepare the first
 * one. Rows show each entry of MGValue.songs with title, artist and a small album-art image. A tap
 * makes that song current in MGValue, starts it on MGValue.mplayer and closes the screen.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 플레이 리스트 액티비티 클래스
 */
public class MGMusicList extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mg_music_list);

		// Loading happens only while the song list is empty, so an earlier load is reused. On a
		// device with no songs, the query runs again each time.
		if (!MGValue.isReady()) {
			MGValue.loadDatas(this);
			// 플레이어는 첫 곡을 준비해 둔다 (init과 같이).
			if (MGValue.isReady()) {
				MGValue.mplayer.playMusicDirect(false);
			}
		}

		ListView list = (ListView)findViewById(R.id.mg_mylist);
		list.setAdapter(new SongAdapter(this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 선택한 곡을 재생하고 플레이어로 돌아간다.
				MGValue.select(position);
				// select has just rebuilt the play order so that the tapped song is current. With
				// shuffle on, that song is moved to the front of a freshly shuffled order.
				MGValue.mplayer.playMusicDirect();
				finish();
			}
		});
	}

	class SongAdapter extends ArrayAdapter<SONGDATA> {
		SongAdapter(Context context) {
			// The adapter wraps MGValue.songs itself, so row positions are indexes into songs,
			// which is what MGValue.select expects.
			super(context, R.layout.music_item, MGValue.songs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(
						R.layout.music_item, parent, false);
			}
			SONGDATA song = getItem(position);

			TextView title = (TextView)row.findViewById(R.id.title);
			title.setText(song.TITLE);
			TextView singer = (TextView)row.findViewById(R.id.singer);
			singer.setText(song.ARTIST);

			// Art is fetched again on every call, so a recycled row never keeps the previous
			// song's image.
			Bitmap albumArt = MGUtil.getArtworkQuick(getContext(),
					song.ALBUM_ID, 50, 50);
			((ImageView)row.findViewById(R.id.albumart)).setImageBitmap(albumArt);
			return row;
		}
	}
}
