/*
 * Shows either a web page or a ticket-buying screen. onCreateView loads the URL argument into a
 * WebView with JavaScript on and hides the spinner when a page finishes. When the type argument
 * maps to GSO_BUY_TICKETS, the WebView is hidden and a background image, info text and buy button
 * are shown instead. Tapping the button, if the network is up, sends an analytics event and opens
 * the ticket URL outside the app. Both argument keys are read through getArguments() without a
 * null check, so the fragment must be created with arguments.
 */
package se.garvera.play.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hko.screen.R;

import se.garvera.play.MyApplication;
import se.garvera.play.app.AppController;
import se.garvera.play.app.ExternalLink;
import se.garvera.play.util.ThemeHelper;
import se.garvera.play.util.WebUtil;

public class WebpageFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds an int code that ExternalLink.fromCode maps to a page kind.
     */
    public static final String KEY_WEBPAGE_TYPE = "webpage";
    public static final String KEY_WEB_URL = "web_url";
    private Tracker tracker;
    private boolean lowMemory = false;
    private ProgressBar progressBar;
    private ImageView backgroundView;
    private Button buyButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webpage, container, false);
        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getActivity().getApplication();
        // Stored for onClick, which can only fire once this view exists, so the tracker is always
        // set by then.
        tracker = application.getTracker();
        WebView webView = view.findViewById(R.id.fragment_webpage_webView);
        progressBar = view.findViewById(R.id.fragment_webpage_progressbar);

        Drawable d = progressBar.getIndeterminateDrawable();
        // Tints the spinner with the theme's accent colour; the helper's result is used as a
        // colour resource id.
        int color = ContextCompat.getColor(getActivity(), ThemeHelper.getThemeColor(getActivity(), R.attr.colorAccent));
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        backgroundView = view.findViewById(R.id.fragment_webpage_background);

        TextView infoText = view.findViewById(R.id.fragment_webpage_textview_info);
        buyButton = view.findViewById(R.id.fragment_webpage_buttonBuy);
        buyButton.setOnClickListener(this);

        // Hidden by default; only the ticket page shows them.
        infoText.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.WHITE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every finished page, including redirects, so the spinner disappears
                // after the first finished load.
                progressBar.setVisibility(View.GONE);
            }
        });
        String url = this.getArguments().getString(KEY_WEB_URL);
        // A missing or empty URL leaves the WebView blank.
        if (url != null && !url.isEmpty())
            webView.loadUrl(url);

        if (ExternalLink.fromCode(this.getArguments().getInt(KEY_WEBPAGE_TYPE)) == ExternalLink.GSO_BUY_TICKETS) {
            Glide
                    .with(getActivity())// context
                    .load("")
                    .placeholder(R.drawable.background)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(backgroundView); // view where to put the picture

            // The WebView still loads the ticket URL but stays hidden. The spinner is hidden
            // directly because this page's load is never shown.
            webView.loadUrl(WebUtil.buyTicketUrl());
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            infoText.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Every click is checked first; when offline, a toast is shown and nothing else happens.
        if (!AppController.getInstance().isNetworkAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.network_disconnected), Toast.LENGTH_LONG).show();
            return;
        }
        if (view == buyButton) {

            //Analytics
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("BuyTicket")
                    .build());
            // Opens the same ticket URL in whichever app handles ACTION_VIEW for it, rather than
            // in the hidden WebView.
            Uri uri = Uri.parse(WebUtil.buyTicketUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only records the event; this fragment frees nothing itself.
        lowMemory = true;
    }
}
