/*
 * Value type for a playlist track that classifies its uri by scheme, compares tracks in two ways
 * and travels in Parcels. equals and hashCode cover all seven fields, while same looks only at the
 * normalized uri. Items differing just in title or tags are therefore the same track but not
 * equal. Parcelling writes the fields as one string array in a fixed order that createFromParcel
 * reads back by position.
 */
package com.dorvavex.umdaiman;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. The uri is a bare asset name (played from the app's assets, under the
 * playlist folder) or a web url.
 */
public class AudioItem implements Parcelable {
    public enum MediaType {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public MediaType mediaType = MediaType.AUDIO;

    AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    public boolean isAsset() {
        // A relative name such as "song.mp3" has no scheme and counts as an asset. "file:" or
        // "content:" uris are neither assets nor web urls.
        return Uri.parse(uri).getScheme() == null;
    }

    public boolean isWebUrl() {
        String scheme = Uri.parse(uri).getScheme();
        // The scheme compare ignores case, so "HTTP" also counts; only these two schemes make an
        // item downloadable.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isDownloadable() {
        return isWebUrl();
    }

    /**
     * True when both are null or both name the same track (uri), whatever their other fields.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // Example: "a%20b.mp3" and " a b.mp3" both normalize to "a b.mp3" and match, and so do
        // "A.mp3" and "a.mp3".
        return a == null ? b == null : b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * An item with empty texts, matching no track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", MediaType.AUDIO);
    }

    /**
     * Decoded and trimmed, "" for null, so encoded and plain forms of a uri compare equal.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri).trim();
    }

    private Object[] fields() {
        return new Object[]{title, description, uri, artist, album, year, mediaType};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && Arrays.equals(fields(), ((AudioItem) o).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order fixes the positions createFromParcel reads: title 0, description 1, uri 2,
        // artist 3, album 4, year 5, mediaType name 6.
        out.writeStringArray(new String[]{title, description, uri, artist, album, year, mediaType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            AudioItem item = new AudioItem(f[2], f[0], f[1], MediaType.valueOf(f[6]));
            item.artist = f[3];
            item.album = f[4];
            item.year = f[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
