/*
 * Binds concert items to list rows for the calendar: each row shows the title, the composer, an
 * availability line and, for live items, a banner. The adapter reads only from its own copy of the
 * list passed to the constructor. Later changes to that list therefore appear only when a new
 * adapter is built, which CalendarListFragment does on each load. getView reuses rows through a
 * ViewHolder stored as the view tag, and picks a compact or a large layout from the screen size.
 */
package se.garvera.play.ui.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hko.screen.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.garvera.play.app.Brand;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.PreferenceHelper;

public class CalendarCellAdapter extends ArrayAdapter {

    /**
     * Copy of the constructor's list. getCount, getItem and getView all read this copy, not the
     * list held by ArrayAdapter.
     */
    ArrayList<ConcertItem> items;

    Context context;
    private LayoutInflater inflater = null;
    private String tag = "CalendarCellAdapter";

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }


    /**
     * The resourceId is only passed on to ArrayAdapter; getView inflates its own layouts and never
     * uses it.
     */
    public CalendarCellAdapter(Context context, int resourceId, List objects) {
        super(context, resourceId, objects);

        this.context = context;
        this.items = new ArrayList(objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        PreferenceHelper.getFloatPreference(context, "THUMBNAIL_RATIO");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ConcertItem getItemAt(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {

        ViewHolder holder;
        boolean smallScreen = AppUtils.isSmallScreen(context);

        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run only once per inflated row.
        if (cellView == null) {

            holder = new ViewHolder();

            if (smallScreen) {
                cellView = inflater.inflate(R.layout.calendar_cell, null);
            } else {
                cellView = inflater.inflate(R.layout.calendar_cell_large, null);
            }
            holder.bannerView = cellView.findViewById(R.id.calendar_cell_imageViewBanner);
            holder.subtitleView = cellView.findViewById(R.id.calendar_cell_textViewDiregent);
            holder.titleView = cellView.findViewById(R.id.calendar_cell_textViewTitle);
            holder.timeView = cellView.findViewById(R.id.calendar_cell_textViewTime);
            cellView.setTag(holder);
        } else {
            holder = (ViewHolder) cellView.getTag();
        }

        ImageView bannerView = holder.bannerView;
        TextView subtitleView = holder.subtitleView;
        TextView titleView = holder.titleView;
        TextView timeView = holder.timeView;

        String title = items.get(position).getTitle();
        String composer = items.get(position).getComposer();
        Date availableFrom = items.get(position).getAvailableFrom();
        Boolean live = items.get(position).isLive();
        // The third argument is true only when the app brand equals the HKO flavor.
        String formattedDate = AppUtils.formatDateOptionalTime(availableFrom,  live, Brand.appBrand.equals(Brand.HKO.flavor));

        String availDateTime = context.getString(R.string.available_on) + " " + formattedDate;

        // The text views are null-checked, so either layout may leave them out. The banner view is
        // used without a check, so both layouts must contain it.
        if (titleView != null) {
            titleView.setText(title);
        }

        if (subtitleView != null) {
            subtitleView.setText(composer);
        }

        if (timeView != null) {
            timeView.setText(availDateTime);
        }

        // If live, show the banner image view and set text view margin to match banner width

        if (live) {
            bannerView.setVisibility(View.VISIBLE);
        } else {
            bannerView.setVisibility(View.GONE);
        }

        applyLiveBannerMargin(titleView, live);

        return cellView;
    }

    /**
     * A recycled row may have shown a live item before, so the margin is always set: the
     * live_banner_width dimension for live items and 0 otherwise. New LinearLayout params with
     * MATCH_PARENT in both directions replace whatever size the layout gave the title.
     */
    private void applyLiveBannerMargin(TextView titleView, boolean live) {
        if (titleView == null) {
            return;
        }
        int margin = live ? context.getResources().getDimensionPixelSize(R.dimen.live_banner_width) : 0;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, margin, 0);
        titleView.setLayoutParams(layoutParams);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * The row position serves as the id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }


    private static class ViewHolder {
        ImageView icon;
        ImageView bannerView;
        TextView timeView;
        TextView subtitleView;
        TextView titleView;
    }
}
