/*
 * Supplies the calendar's concert list to a CalendarListView, either from the shared ContentStore
 * cache or from a network request. A cached list is used only when it is non-empty and the store
 * is not restricted. Otherwise the view shows loading, and the network result replaces the cache.
 * Results land in the public events list, which CalendarListFragment reads to build its adapter
 * and to resolve row clicks.
 */
package se.garvera.play.ui.calendar;

import android.content.Context;

import com.hko.screen.R;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.app.AppController;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.network.NetworkManager;
import se.garvera.play.network.listener.RequestInfo;
import se.garvera.play.network.listener.TypedInfoListener;
import se.garvera.play.util.ContentStore;

public class CalendarEventLoader {

    public List<ConcertItem> events = new ArrayList<>();

    private final String tag = getClass().getSimpleName();

    private CalendarListView view;
    private Context context;

    public CalendarEventLoader(Context context, CalendarListView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Load events from store or query
     */
    public void loadEvents() {

        final ContentStore store = ContentStore.getInstance();
        List<ConcertItem> list = store.getAudios();

        if (list != null && list.size() > 0 && !store.isRestricted()) {
            replaceEvents(list);
            view.onEventsLoaded();
        } else {
            view.showLoading();
            NetworkManager manager = new NetworkManager();
            manager.getCalendar(new TypedInfoListener<List<ConcertItem>>() {
                @Override
                public void handleValue(List<ConcertItem> list) {
                    store.setMobileConnected(true);
                    replaceEvents(list);
                    view.onEventsLoaded();
                }

                @Override
                public void onInfo(RequestInfo requestInfo) {
                    view.showMessage(context.getString(R.string.no_calendar));
                }
            });
        }
    }


    /**
     * Refills events in place, keeping the same list object that readers hold. It then stores the
     * items as the ContentStore's audios and switches the app controller into offline mode.
     */
    public void replaceEvents(List<ConcertItem> items) {
        AppController.getInstance().setOfflineMode(true);
        events.clear();
        events.addAll(items);
        ContentStore.getInstance().setAudios(items);
    }
}
