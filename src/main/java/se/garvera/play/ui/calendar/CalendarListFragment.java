/*
 * Hosts the calendar list. On view creation it starts a CalendarEventLoader and registers for
 * concert-update broadcasts, and the loader calls back through CalendarListView to show progress,
 * a message or the loaded list. Each successful load builds a new CalendarCellAdapter from the
 * loader's events, and a row click opens CalendarDetailActivity for the item at that position. The
 * receiver stays registered on the activity from onCreateView until onDestroyView, and each
 * broadcast reloads the list.
 */
package se.garvera.play.ui.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hko.screen.R;
import com.parse.ParseObject;

import java.util.List;

import se.garvera.play.app.Brand;
import se.garvera.play.app.ConcertBroadcasts;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.util.ThemeHelper;

/**
 * Class for displaying calendar list (fragment)
 */

public class CalendarListFragment extends ListFragment implements
        CalendarListView {

    CalendarCellAdapter adapter = null;
    List<ParseObject> parseObjects = null;
    protected ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private CalendarEventLoader eventLoader;
    private CalendarUpdateReceiver refreshReceiver;
    private String tag = "CalendarListFragment";

    boolean hasAdapter = false;
    boolean lowMemory = false;

    public CalendarListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        listView = view.findViewById(android.R.id.list);
        emptyText = view.findViewById(R.id.fragment_calendar_list_textView);
        progressBar = view.findViewById(R.id.fragment_calendar_progressbar);
        // The indeterminate spinner is tinted with the theme's accent colour using MULTIPLY
        // blending.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), ThemeHelper.getThemeColor(getActivity(), R.attr.colorAccent)), PorterDuff.Mode.MULTIPLY);

        FrameLayout frameLayout = view.findViewById(R.id.fragment_calendar_framewlayout_top_image);
        ImageView logoImage = view.findViewById(R.id.fragment_calendar_list_logo_imageview);

        // Which views are hidden depends on the brand of this build.
        if (Brand.appBrand.equals(Brand.KSO.flavor)) {
            frameLayout.setVisibility(View.GONE);
        }

        if (Brand.appBrand.equals(Brand.HKO.flavor)) {
            logoImage.setVisibility(View.GONE);
        }

        eventLoader = new CalendarEventLoader(getActivity(), this);
        // Loading can finish synchronously from the cache and call onEventsLoaded while
        // onCreateView is still running. listView, emptyText and progressBar are found above, so
        // that callback can already use them.
        eventLoader.loadEvents();

        registerUpdateReceiver();

        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        lowMemory = true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Row positions match the loader's events because the adapter was copied from that list at
        // the last load.
        ConcertItem concertItem = eventLoader.events.get(position);

        if (concertItem != null) {
            Intent intent = new Intent(getActivity(), CalendarDetailActivity.class);
            intent.putExtra("key", concertItem.getObjectId());
            // The detail screen shows this calendar menu title, not the concert title.
            intent.putExtra("title", getString(R.string.menu_calendar));
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.menu_calendar));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The title is refreshed whenever the visibility hint changes, as well as on resume.
        setActionBarTitle(getString(R.string.menu_calendar));
    }

    private void setActionBarTitle(String title) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onEventsLoaded() {
        // The load can finish after the fragment has left its activity, when its views and
        // getActivity can no longer be used, so the result is dropped.
        if (! isAdded()) {
            return;
        }

        if (eventLoader.events != null && eventLoader.events.size() > 0) {
            // A fresh adapter is made on each load, since it copies the events list and would not
            // see later changes.
            adapter = new CalendarCellAdapter(getActivity(), android.R.id.list, eventLoader.events);
            if (listView != null) {
                listView.setAdapter(adapter);
                Log.d(tag, "set adapter for listview in query");
            }

            hasAdapter = true;
            progressBar.setVisibility(View.GONE);
        } else {
            // An empty list shows the no_calendar text instead of rows.
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.no_calendar));
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading() {
        if (isAdded()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    private class CalendarUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A reload may again be served from the ContentStore cache rather than the network.
            if (eventLoader != null) {
                eventLoader.loadEvents();
            }
        }
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so a screen that returns from
     * the background still reloads on updates.
     */
    private void registerUpdateReceiver() {
        // The receiver is registered on the activity, so onDestroyView must unregister it through
        // the activity as well.
        refreshReceiver = new CalendarUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter(ConcertBroadcasts.CONCERT_UPDATED_ACTION);

        if (getActivity() != null) {
            getActivity().registerReceiver(refreshReceiver, intentFilter);
        }
    }

    @Override
    public void showMessage(String message) {
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(message);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (refreshReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(refreshReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.d(tag, "onDestroy: IllegalArgumentException");

        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }
    }
}
