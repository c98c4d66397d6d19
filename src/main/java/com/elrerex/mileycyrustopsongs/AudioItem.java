package com.elrerex.mileycyrustopsongs;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One track of a playlist: its location (a bundled asset, a web file or a live stream) and its texts.
 */
public class AudioItem implements Parcelable {

	/** The kind of source a track is played from. */
	public enum Type {
		AUDIO_FILE,
		WEB_AUDIO_FILE,
		LIVE_STREAM;

		public boolean isStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*", Pattern.DOTALL);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	private AudioItem() {
	}

	/** A bundled file: the uri has no scheme and names an asset. */
	public boolean isAsset() {
		return uri != null && !SCHEME.matcher(uri).matches();
	}

	/** An http or https link. */
	public boolean isWebLink() {
		if (uri == null) {
			return false;
		}
		String lower = uri.trim().toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isDownloadable() {
		return isWebLink();
	}

	/** An item with no uri, which matches no track. */
	public static AudioItem empty() {
		AudioItem item = new AudioItem();
		item.type = Type.AUDIO_FILE;
		return item;
	}

	/**
	 * The form in which two links to one file compare equal: trimmed, percent escapes decoded,
	 * no trailing slash, lower case. Null stays null.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String normalized = Uri.decode(uri.trim());
		// A loop, so every trailing slash goes.
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized.toLowerCase(Locale.ROOT);
	}

	/** Whether both items are the same track, by normalized uri. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == b) {
			// The same object is the same track unless it is null.
			return a != null;
		}
		if (a == null || b == null || a.uri == null || b.uri == null) {
			return false;
		}
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Unlike isSame, this compares every field, so two items for one track with different
		// texts are not equal.
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
				&& Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, artist, album, year, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// Written in the order createFromParcel reads. The type goes as its name, and null is
		// kept.
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String typeName = in.readString();
			// valueOf throws on a name that is not a constant of Type.
			item.type = typeName != null ? Type.valueOf(typeName) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/** Collects the fields of an item; a missing type is taken from the uri (web link or bundled file). */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String year;
		public Type type;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.artist = artist;
			item.album = album;
			item.year = year;
			item.type = type;
			if (item.type == null) {
				// With no type given, http(s) links become web files and everything else a bundled
				// file. LIVE_STREAM must be set explicitly.
				item.type = item.isWebLink() ? Type.WEB_AUDIO_FILE : Type.AUDIO_FILE;
			}
			return item;
		}
	}
}
