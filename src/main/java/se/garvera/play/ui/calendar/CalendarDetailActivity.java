/*
 * Shows one concert picked from the calendar list and lets the user add an upcoming live event to
 * the device calendar. onCreate reads the concert key and screen title from the starting intent,
 * shows a placeholder cover and asks a ConcertPresenter to load the concert. The presenter reports
 * back through the ConcertDetailView methods: showConcert stores the item in event, onLoadComplete
 * fills the views from it, showImage replaces the cover and showError opens a popup.
 * onLoadComplete does nothing until showConcert has stored an item, and addToCalendar reads event
 * directly.
 */
package se.garvera.play.ui.calendar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.hko.screen.R;

import java.util.Date;

import se.garvera.play.model.ConcertItem;
import se.garvera.play.ui.concert.ConcertDetailView;
import se.garvera.play.ui.concert.ConcertPresenter;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.ImageSizer;
import se.garvera.play.util.ThemeHelper;

public class CalendarDetailActivity extends AppCompatActivity implements View.OnClickListener,
        ConcertDetailView {

    static {
        // Lets AppCompat load vector drawables referenced from resources. It runs once, when the
        // class is loaded, before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private final String simpleName = getClass().getSimpleName();
    private ImageView coverArt;
    private TextView titleText;
    private TextView conductorText;
    private TextView infoText;
    private TextView availabilityText;
    private Button calendarButton;
    private ImageView liveImage;
    private TextView descriptionText;
    private TextView durationText;
    private ImageView fadeImage;

    Context context;
    ConcertItem event;
    private String eventTitle;

    private ConcertPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_detail_layout);

        this.context = this;

        // Support toolbar with back button
        Toolbar myToolbar = findViewById(R.id.calendar_detail_toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        // CalendarListFragment.onListItemClick puts both extras: the concert's object id and the
        // calendar menu title.
        String clickedItemKey = intent.getStringExtra("key");
        eventTitle = intent.getStringExtra("title");

        // Setting title dynamically from intent
        setTitle(eventTitle);

        coverArt = findViewById(R.id.media_coverart);
        liveImage = findViewById(R.id.calendar_detail_layout_imageview_live);
        titleText = findViewById(R.id.activity_calendar_detail_textview_title);
        conductorText = findViewById(R.id.activity_calendar_detail_textview_conductor);
        durationText = findViewById(R.id.media_duration);
        availabilityText = findViewById(R.id.activity_calendar_detail_textview_availability);
        infoText = findViewById(R.id.activity_calendar_detail_textview_info);
        descriptionText = findViewById(R.id.activity_calendar_detail_textview_description);
        calendarButton = findViewById(R.id.activity_calendar_detail_button_calendar);
        calendarButton.setOnClickListener(this);
        fadeImage = findViewById(R.id.activity_calendar_detail_imageview_calendar_fade);
        // The placeholder stays until showImage supplies the loaded bitmap.
        coverArt.setImageDrawable(ContextCompat.getDrawable(this, new ThemeHelper().getPlaceholderId()));
        presenter = new ConcertPresenter(context, this);
        presenter.loadConcert(clickedItemKey);


    }

    @Override
    public void showConcert(ConcertItem concert) {
        this.event = concert;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public void onLoadComplete() {
        // If this is called before showConcert has stored an item, nothing is filled in.
        if (event == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the live image's space in the layout.
        liveImage.setVisibility(event.isLive() ? View.VISIBLE : View.INVISIBLE);
        String duration=event.getDurationText(this);

        conductorText.setText(event.getComposer());
        titleText.setText(event.getTitle());
        durationText.setText(duration);
        // An empty duration hides the view. The live prefix set below does not make it visible
        // again, so an upcoming live event with no duration shows no duration line.
        if (duration.isEmpty()) {
            durationText.setVisibility(View.GONE);
        }

        descriptionText.setText(event.getDescription());
        availabilityText.setText(event.getAvailabilityText(this));

        if (event.isUpcomingLiveEvent()) {
            calendarButton.setVisibility(View.VISIBLE);
            fadeImage.setVisibility(View.VISIBLE);
            // Bottom padding equal to the button height is added only when the calendar button is
            // shown, reserving that much room below the description text.
            descriptionText.setPadding(descriptionText.getPaddingLeft(), descriptionText.getPaddingTop(), descriptionText.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.button_height));
            durationText.setText(getString(R.string.live_event) + " " + duration);
        } else {
            durationText.setText(duration);
        }
        // Tells the presenter that the views have been filled.
        presenter.notifyLoadComplete();
    }

    @Override
    public void showImage(Bitmap image) {
        coverArt.setImageBitmap(image);
        // R.drawable.concert is handed to ImageSizer along with the bitmap and the view to size.
        ImageSizer.resizeImageView(context, image, coverArt, R.drawable.concert);
    }


    @Override
    public void showProgress() {
        // The info text, calendar button and fade image are hidden only while no concert is
        // loaded. onLoadComplete shows the button and fade again only for upcoming live events,
        // and no code here makes the info text visible again.
        if (event == null) {
            infoText.setVisibility(View.GONE);
            calendarButton.setVisibility(View.GONE);
            fadeImage.setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View v) {
        // The calendar button is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.activity_calendar_detail_button_calendar:
                addToCalendar();
            default:
        }
    }

    /**
     * Handler for Add to calendar button
     */
    private void addToCalendar() {

        Date date = event.getAvailableFrom();
         final String calendarLocation = AppHelper.orchestraAddress();

        try {
            // The end time is the start plus the duration in minutes converted to milliseconds: a
            // 90-minute concert ends 90 × 60 × 1000 = 5,400,000 ms after it starts.
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTime() + event.getDuration() * 60 * 1000)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                    .putExtra(CalendarContract.Events.TITLE, AppUtils.getAppLabel(this) + ": " + event.getTitle())
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, calendarLocation)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);

            ActivityInfo intentInfo = intent.resolveActivityInfo(getPackageManager(), intent.getFlags());

            // The intent is started when the resolved calendar activity is exported, so the app
            // can launch it; with none resolved, starting it throws and the edit intent is tried.
            if (intentInfo == null || intentInfo.exported) {
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // The fallback sends the same event data with ACTION_EDIT.
            Intent intent = new Intent(Intent.ACTION_EDIT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTime() + event.getDuration() * 60 * 1000)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                    .putExtra(CalendarContract.Events.TITLE, AppUtils.getAppLabel(this) + ": " + event.getTitle())
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, calendarLocation)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);

            ActivityInfo intentInfo = intent.resolveActivityInfo(getPackageManager(), intent.getFlags());

            // Unlike the insert path, a null resolution here skips starting, so with no matching
            // calendar activity the button does nothing.
            if (intentInfo != null && intentInfo.exported) {
                startActivity(intent);
            }
        } catch (Exception e) {
            // Any other exception is only logged to Crashlytics with its message, leaving the
            // screen as it was.
            Crashlytics.log("Cannot showEventCalendar " + e.getMessage());
        }
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar's up arrow, enabled in onCreate, closes this screen.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showDialog(String title, String message) {
        // The popup is skipped while the activity is finishing.
        if (! isFinishing()) {
            AppUtils.showPopupAlert(this, title, message, coverArt);
        }
    }

    @Override
    public void showError(String title) {
        // The passed text becomes the popup message, under the generic error string as its title.
        showDialog(getString(R.string.error), title);
    }
}
