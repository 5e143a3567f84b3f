/*
 * Keeps app-wide runtime data in one shared instance: concert, video, audio and channel lists,
 * search history, connectivity flags and a cached streaming quality. Setters for the media lists
 * refill the existing list objects, so lists already handed out by getters see the new contents.
 * The restricted flag is recomputed whenever either connectivity flag is set, and the streaming
 * quality is loaded from preferences on first read.
 */
package se.garvera.play.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.app.AppConstants;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.model.Playlist;

/**
 * Provides a place to store data during run-time.
 */
public class ContentStore {
    /**
     * Created eagerly when the class loads, so the null check in getInstance only matters if the
     * field is cleared.
     */
    private static ContentStore instance = new ContentStore();

    private ContentStore() {
    }

    public static ContentStore getInstance() {
        if (instance == null)
            instance = new ContentStore();
        return instance;
    }

    private List<String> searchHistory = new ArrayList<>();
    /**
     * These lists have package access, so other classes in this package can change them without
     * going through the setters.
     */
    List<ConcertItem> concerts = new ArrayList<>();
    List<ConcertItem> videos = new ArrayList<>();
    List<ConcertItem> audios = new ArrayList<>();
    List<Playlist> channels = new ArrayList<>();

    private boolean restricted = false;
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    private int streamingQuality = -1;

    public List<ConcertItem> getConcerts() {
        return concerts;
    }

    /**
     * The list is cleared and refilled in place, so the argument itself is not stored and later
     * changes to it have no effect here.
     */
    public void setConcerts(List<ConcertItem> concerts) {
        this.concerts.clear();
        this.concerts.addAll(concerts);
    }

    public List<Playlist> getChannels() {
        return channels;
    }

    public void setChannels(List<Playlist> channels) {
        this.channels.clear();
        // A null argument just leaves the channel list empty.
        if (channels!=null)
            this.channels.addAll(channels);
    }

    public Playlist findChannel(String key) {
        for (Playlist ch : channels) {
            // The key matches ignoring case, and the first match wins; null is returned when none
            // matches.
            if (ch.getKey().equalsIgnoreCase(key))
                return ch;
        }
        return null;
    }

    public List<ConcertItem> getVideos() {
        return videos;
    }

    public void setVideos(List<ConcertItem> _videos) {
        videos.clear();
        videos.addAll(_videos);
    }

    public ConcertItem findConcert(String concertId) {
        for (ConcertItem ci : concerts) {
            if (ci.getObjectId().equalsIgnoreCase(concertId))
                return ci;
        }
        return null;
    }

    public List<ConcertItem> getAudios() {
        return audios;
    }

    public void setAudios(List<ConcertItem> _audios) {
        audios.clear();
        audios.addAll(_audios);
    }

    public ConcertItem findVideo(String videoId) {
        for (ConcertItem ci : videos) {
            if (ci.getObjectId().equalsIgnoreCase(videoId))
                return ci;
        }
        return null;
    }

    public List<String> getSearchHistory() {
        return searchHistory;
    }

    public void setSearchHistory(List<String> searchHistory) {
        // Unlike the media setters, this stores the given list itself, so later changes by the
        // caller show up here.
        this.searchHistory = searchHistory;
    }

    public void addSearchHistory(String term) {
        searchHistory.add(term);
    }

    public void removeSearchHistory(int index) {
        // Indexes outside the list are ignored rather than throwing.
        if (index>=0 && index<searchHistory.size())
            searchHistory.remove(index);
    }

    public int getStreamingQuality(Context context) {
        // -1 marks "not loaded": the first call reads the preference, with QUALITY_HIGH as the
        // default, and later calls use the cached value unless a negative value is set again.
        if (streamingQuality<0) {
            streamingQuality = PreferenceHelper.getIntPreference(context, AppConstants.PREF_STREAMING_QUALITY, AppConstants.QUALITY_HIGH);
        }
        return streamingQuality;
    }

    public void setStreamingQuality(int streamingQuality) {
        this.streamingQuality = streamingQuality;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        // The value holds only until the next call to setWifiConnected or setMobileConnected,
        // which recompute it.
        this.restricted = restricted;
    }

    public void setWifiConnected(boolean connected) {
        wifiConnected = connected;
        // Restricted stays true unless both flags are true; for example, wifi true and mobile
        // false gives restricted true.
        restricted = !wifiConnected || !mobileConnected;
    }

    public void setMobileConnected(boolean connected) {
        mobileConnected = connected;
        restricted = !wifiConnected || !mobileConnected;
    }
}
