package se.garvera.play.ui.calendar;

/**
 * Callbacks through which CalendarEventLoader reports loading, loaded events or a message.
 */
public interface CalendarListView {
    void onEventsLoaded();

    void showMessage(String message);

    void showLoading();
}
