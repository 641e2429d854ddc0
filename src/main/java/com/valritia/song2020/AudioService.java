package com.valritia.song2020;

/**
 * Receives the playlist the app is to play. The app has no player, so it only keeps the last
 * playlist handed to it.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void playlistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
