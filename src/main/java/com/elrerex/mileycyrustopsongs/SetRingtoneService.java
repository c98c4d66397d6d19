/*
 * Turns an intent carrying an AudioItem, an optional asset folder and a RingtoneManager type into
 * one local broadcast of the outcome. onHandleIntent reads the extras and calls setSound, which
 * checks the type and the item before anything is written, then runs copy, register and
 * setActualDefaultRingtoneUri in that order. The checks and copy report failure as an IOException
 * whose message becomes the ERROR broadcast's ERROR_MESSAGE.
 */
package com.elrerex.mileycyrustopsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, on its worker thread: copies the
 * track into the public folder for that type, registers the copy in the media store, makes it the
 * type's default and broadcasts RINGTONE_SET, or ERROR with the reason when a step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * These strings name both the broadcast actions and the intent extras.
	 */
	private static final String PREFIX = "com.appmaker.mileycyrustopsongs.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String URI = PREFIX + "URI";
	static final String ERROR = PREFIX + "ERROR";
	static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	/**
	 * Only web downloads in copy use these timeouts.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A missing type reads as -1, which matches no case in setSound's switch and so ends in
		// the type error.
		int type = intent.getIntExtra(RINGTONE_TYPE, -1);
		Intent result;
		try {
			Uri uri = setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
			result = new Intent(RINGTONE_SET);
			result.putExtra(RINGTONE_TYPE, type);
			// register falls back to a file uri, so uri is not null here.
			result.putExtra(URI, uri.toString());
		} catch (IOException e) {
			result = new Intent(ERROR);
			result.putExtra(ERROR_MESSAGE, e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies, registers and sets the track; the IOException's message is the reason shown. */
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		if (item == null || item.uri == null) {
			throw new IOException(getString(R.string.set_ringtone_error_no_track));
		}
		String directory, flag;
		// The type picks the public folder and the media store flag; for example,
		// TYPE_NOTIFICATION writes into the notifications folder and sets IS_NOTIFICATION.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				throw new IOException(getString(R.string.set_ringtone_error_type, type));
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		// The shown title is the item's title, else the file name, else the whole uri; an untitled
		// "songs/track.mp3" shows as "track.mp3".
		String title = item.title != null && !item.title.isEmpty() ? item.title : name != null ? name : item.uri;
		// Streams, items that are neither assets nor web links, and uris without a file name are
		// refused before any folder or file is touched.
		if ((item.type != null && item.type.isStream()) || !(item.isAsset() || item.isWebLink()) || name == null || name.isEmpty()) {
			throw new IOException(getString(R.string.set_ringtone_error_unsupported, title));
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The last segment comes back decoded and may hold a slash, so slashes are swapped out to
		// keep the copy one file directly inside dir.
		File copy = new File(dir, name.replace('/', '_').replace('\\', '_'));
		try {
			copy(item, folder, copy);
		} catch (IOException e) {
			// The reason names the track and keeps copy's own message and cause.
			throw new IOException(getString(R.string.set_ringtone_error_copy, title, e.getMessage()), e);
		}

		Uri uri = register(copy, title, flag);
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}

	/** Copies the bundled file (from the folder, when set) or downloads the web file into target. */
	private void copy(AudioItem item, String folder, File target) throws IOException {
		HttpURLConnection connection = null;
		try {
			InputStream source;
			if (item.isAsset()) {
				// With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; a null or
				// empty folder uses the uri alone.
				source = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
			} else {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
				connection.setReadTimeout(READ_TIMEOUT_MS);
				// Any code but 200, a redirect included, fails with a message such as "HTTP 404".
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code);
				}
				source = connection.getInputStream();
			}
			// Both streams close here, before the finally disconnects the connection.
			try (InputStream in = source; OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Registers the copy in the media store's audio table; its file uri when that fails. */
	private Uri register(File copy, String title, String flag) {
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String path = copy.getAbsolutePath();
		int dot = copy.getName().lastIndexOf('.');
		String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(copy.getName().substring(dot + 1).toLowerCase(Locale.ROOT));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(flag, true);
		try {
			// Removing any row with the same path first keeps repeated sets of one file from
			// piling up rows before the insert.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		} catch (RuntimeException e) {
			// the media store may refuse a selection that matches no row
		}
		Uri uri = null;
		try {
			uri = resolver.insert(table, values);
		} catch (RuntimeException e) {
			// the file's own uri stands in
		}
		// The file uri is what becomes the default when the media store gives no row.
		return uri != null ? uri : Uri.fromFile(copy);
	}

}
