package se.garvera.play.model;

/**
 * One premium perk: a title and its details.
 */
public class Benefit {
    /**
     * Both fields are fixed at construction and kept as passed, null included.
     */
    private final String title;
    private final String details;

    public Benefit(String title, String details) {
        this.title = title;
        this.details = details;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }
}
