// Stands in for the phone's music library: songs in MediaStore.Audio (a provider for the "media"
// authority), playable by MediaPlayer (ShadowMediaPlayer media info), with sound levels for the
// Visualizer's peak/RMS measurement (the Levels shadow).
package com.dranoro.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

public class MusicLibrary {

	/** Display name, file, length in ms, artist. The last one is too short for the app to list. */
	public static final String[][] SONGS = {
			{ "City Lights.mp3", "/storage/emulated/0/Music/City Lights.mp3", "242000", "The Night Owls" },
			{ "Morning Tide.mp3", "/storage/emulated/0/Music/Morning Tide.mp3", "185000", "Lena Hart" },
			{ "Ring.ogg", "/storage/emulated/0/Notifications/Ring.ogg", "4000", "<unknown>" } };

	/** RMS levels in millibels the Visualizer measures, one per reading, in a loop. */
	public static final int[] RMS = { -3000, -2980, -2970, -2968, -2972, -2992 };

	/**
	 * Call before the app starts MusicService, which reads the library in onCreate. Needs the Levels
	 * shadow in the test's configuration (robolectric.properties: shadows=com.dranoro.host.MusicLibrary$Levels).
	 */
	public static void install() {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		for (String[] song : SONGS) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song[1]),
					new ShadowMediaPlayer.MediaInfo(Integer.parseInt(song[2]), 0));
		}
	}

	/** MediaStore's audio table. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST });
			if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
				for (int i = 0; i < SONGS.length; i++) {
					String[] song = SONGS[i];
					cursor.addRow(new Object[] { i + 1, song[0], song[0].replaceAll("\\.[^.]*$", ""), song[1],
							Long.parseLong(song[2]), song[3] });
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Visualizer shadow with what ShadowVisualizer lacks: a capture size range (a native method
	 * Robolectric leaves returning null) and peak/RMS readings taken from RMS.
	 */
	@Implements(Visualizer.class)
	public static class Levels extends ShadowVisualizer {
		private int reading;

		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}

		@Implementation
		@Override
		protected int native_getPeakRms(Visualizer.MeasurementPeakRms measurement) {
			measurement.mRms = RMS[reading++ % RMS.length];
			measurement.mPeak = measurement.mRms + 600;
			return Visualizer.SUCCESS;
		}
	}
}
