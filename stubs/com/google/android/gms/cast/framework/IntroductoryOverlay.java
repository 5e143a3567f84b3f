// Stand-in for the Cast framework's IntroductoryOverlay: a plain title view laid over the activity,
// removed on tap; not the real library.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IntroductoryOverlay {
    private static final String PREFS = "cast_introductory_overlay";
    private static final String SHOWN = "shown";

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final Activity activity;
    private final String titleText;
    private final boolean singleTime;
    private final OnOverlayDismissedListener listener;
    private TextView view;

    private IntroductoryOverlay(Builder b) {
        activity = b.activity;
        titleText = b.titleText;
        singleTime = b.singleTime;
        listener = b.listener;
    }

    /** Adds the overlay to the activity's content; a single-time overlay is shown once per install. */
    public void show() {
        if (view != null || activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (singleTime && prefs.getBoolean(SHOWN, false)) {
            return;
        }
        prefs.edit().putBoolean(SHOWN, true).apply();
        view = new TextView(activity);
        view.setText(titleText);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xCC000000);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        });
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Takes the overlay away and tells the dismissed listener. */
    public void remove() {
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }

    public static class Builder {
        private final Activity activity;
        private String titleText;
        private boolean singleTime;
        private OnOverlayDismissedListener listener;

        /**
         * The menu item is ignored in this stub and the overlay covers the whole content view,
         * unlike the Cast framework, whose overlay highlights the given menu item.
         */
        public Builder(Activity activity, MenuItem menuItem) {
            this.activity = activity;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setSingleTime() {
            this.singleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
