// Stand-in for the Cast SDK's MediaMetadata: a typed key/value store with images; not the real library.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;

    private static final String PREFIX = "com.google.android.gms.cast.metadata.";
    public static final String KEY_TITLE = PREFIX + "TITLE";
    public static final String KEY_SUBTITLE = PREFIX + "SUBTITLE";
    public static final String KEY_ALBUM_TITLE = PREFIX + "ALBUM_TITLE";
    public static final String KEY_ALBUM_ARTIST = PREFIX + "ALBUM_ARTIST";
    public static final String KEY_COMPOSER = PREFIX + "COMPOSER";
    public static final String KEY_SERIES_TITLE = PREFIX + "SERIES_TITLE";
    public static final String KEY_SEASON_NUMBER = PREFIX + "SEASON_NUMBER";
    public static final String KEY_EPISODE_NUMBER = PREFIX + "EPISODE_NUMBER";
    public static final String KEY_RELEASE_DATE = PREFIX + "RELEASE_DATE";
    public static final String KEY_STUDIO = PREFIX + "STUDIO";

    private final int mediaType;
    private final Map<String, Object> values = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * Stores any key, unlike the Cast SDK, whose typed put methods throw IllegalArgumentException
     * when the key's declared type differs.
     */
    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    /** Returns 0 when the key is absent. */
    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void putDate(String key, Calendar value) {
        values.put(key, value == null ? null : (Calendar) value.clone());
    }

    public Calendar getDate(String key) {
        Object value = values.get(key);
        return value instanceof Calendar ? (Calendar) ((Calendar) value).clone() : null;
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public List<WebImage> getImages() {
        return images;
    }
}
