/*
 * Plain mutable holder for one link to share or play and the title, thumbnail and description
 * shown with it; the four values are independent strings with no checks, and each getter returns
 * whatever its setter last stored, or null until then.
 */
package se.garvera.play.util;

/**
 * A link to share or play, with the title, thumbnail and description shown for it.
 */
public class ShareItem {
    private String link;
    private String title;
    private String thumbnail;
    private String description;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
