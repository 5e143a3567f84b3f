/*
 * Holds one Playlist record's fields, copied from a ParseObject in the constructor, plus a concert
 * list that starts empty. The fields keep the values read at construction, so later changes to the
 * ParseObject are not seen here.
 */
package se.garvera.play.model;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist from the Playlist class; its concerts are filled in from the loaded concerts.
 */
public class Playlist {
    private final String key;
    private final String title;
    private final String description;
    private final int type;
    private final String partnerId;
    private final List<String> concertIds;
    private final ParseFile imageFile;
    /**
     * The only mutable state: getConcerts returns this same list, so callers fill it in place.
     */
    private final List<ConcertItem> concerts = new ArrayList<>();

    public Playlist(ParseObject object) {
        key = object.getObjectId();
        title = object.getString("title");
        description = object.getString("description");
        type = object.getInt("type");
        partnerId = object.getString("partnerId");
        // getList returns null when the record has no concertIds, so callers must allow for a null
        // list.
        concertIds = object.getList("concertIds");
        imageFile = object.getParseFile("image");
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public List<String> getConcertIds() {
        return concertIds;
    }

    public ParseFile getImageFile() {
        return imageFile;
    }

    public List<ConcertItem> getConcerts() {
        return concerts;
    }
}
