package com.valritia.song2020;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, loaded from the app's private file or expanded from resources.
 */
public class Playlist {
	final String id;
	final String name;
	final String folder;
	final String coverImage;
	final String subtitle;
	final String fileInfo;
	final List<Track> tracks;

	Playlist(final PlaylistFile file, final Context context) {
		this(file.playlist.id, file.playlist.name, file.playlist.folder, file.playlist.coverImage,
				file.playlist.subtitle, file.playlist.fileInfo, file.playlist.tracks);
	}

	private Playlist(final String id, final String name, final String folder, final String coverImage,
			final String subtitle, final String fileInfo, final List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.coverImage = coverImage;
		this.subtitle = subtitle;
		this.fileInfo = fileInfo;
		this.tracks = tracks;
	}

	static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(final String file, final String title, final String description, final String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * A playlist in the app's private file: the time of saving, the playlist's fields, then its
	 * tracks, each string preceded by whether it is present.
	 */
	static class PlaylistFile {
		enum FileState { IDLE, LOADING, LOADED, SAVING, CANCELLED, DONE }

		/** Set to CANCELLED from the main thread to stop a running load or save. */
		volatile FileState state = FileState.IDLE;
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * True when the last load or save was cut short; a load that read the whole file leaves
		 * it false.
		 */
		boolean isComplete() {
			return state == FileState.CANCELLED;
		}

		void load(final Context context, final String filename) throws IOException {
			state = FileState.LOADING;
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				timestamp = in.readLong();
				playlist = new Playlist(readString(in), readString(in), readString(in), readString(in),
						readString(in), readString(in), new ArrayList<Track>());
				final int count = in.readInt();
				for (int i = 0; (i < count) && (state != FileState.CANCELLED); i++) {
					playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				}
			} finally {
				in.close();
			}
			if (state == FileState.LOADING) {
				state = FileState.LOADED;
			}
		}

		void save(final Context context, final String filename) throws IOException {
			state = FileState.SAVING;
			timestamp = System.currentTimeMillis();
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				out.writeLong(timestamp);
				writeStrings(out, playlist.id, playlist.name, playlist.folder, playlist.coverImage,
						playlist.subtitle, playlist.fileInfo);
				out.writeInt(playlist.tracks.size());
				for (final Track track : playlist.tracks) {
					if (state == FileState.CANCELLED) {
						throw new InterruptedIOException("Saving " + filename + " was cancelled");
					}
					writeStrings(out, track.file, track.title, track.description, track.type);
				}
			} finally {
				out.close();
			}
			state = FileState.DONE;
		}

		private static String readString(final DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeStrings(final DataOutputStream out, final String... values) throws IOException {
			for (final String value : values) {
				out.writeBoolean(value != null);
				if (value != null) {
					out.writeUTF(value);
				}
			}
		}
	}

	/**
	 * Builds a playlist of the given id and name from parallel arrays of file names, titles,
	 * descriptions and track types.
	 */
	static class PlaylistExpander {
		enum ExpanderState { STARTING, RUNNING, DONE }

		final String id;
		final String name;
		String folder;
		String coverImage;
		String subtitle;
		String fileInfo;
		volatile ExpanderState state = ExpanderState.STARTING;
		private volatile boolean cancelled;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistExpander expand(final String[] fileNames, final String[] titles, final String[] descriptions, final String[] types) {
			state = ExpanderState.RUNNING;
			for (int i = 0; (i < fileNames.length) && !cancelled; i++) {
				tracks.add(new Track(fileNames[i], titles[i], descriptions[i], types[i]));
			}
			state = ExpanderState.DONE;
			return this;
		}

		/** Called from the main thread; a running expand stops before its next track. */
		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		Playlist build() {
			return new Playlist(id, name, folder, coverImage, subtitle, fileInfo, tracks);
		}
	}
}
