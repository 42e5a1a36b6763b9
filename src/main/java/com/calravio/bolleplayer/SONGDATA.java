package com.calravio.bolleplayer;

/**
 * Package-private holder whose fields are read and written directly, without accessors.
 */
class SONGDATA {
	String DATA;
	String ARTIST;
	String TITLE;
	int ALBUM_ID;
	int ID;
}
