/*
 * Shows one page of the welcome slider. newInstance stores the page index in the fragment
 * arguments, onCreate reads it back, and onCreateView fills the title, text and image for that
 * index from three parallel arrays.
 */
package se.garvera.play.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hko.screen.R;

import se.garvera.play.util.AppHelper;
import se.garvera.play.util.ThemeHelper;

public class SliderFragment extends Fragment {
    private String tag = "SliderFragment";
    /**
     * Index into the welcome arrays, taken from the "val" argument; it falls back to 1 when no
     * arguments are set.
     */
    int position;

    /**
     * Returns a new instance of this fragment for the given slide position.
     */
    static SliderFragment newInstance(int value) {
        SliderFragment fragment = new SliderFragment();
        Bundle args = new Bundle();
        args.putInt("val", value);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive recreation, so the index is restored after a configuration change.
        if (getArguments() != null)
            position = getArguments().getInt("val");
        else
            position = 1;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slider, container, false);
        int[] imageIds = ThemeHelper.Companion.sliderPageImages();
        String[] welcomeTitles = AppHelper.welcomeTitles(getContext());
        String[] welcomeTexts = AppHelper.welcomeTexts(getContext());

        ImageView imageView = rootView.findViewById(R.id.fragment_slider_imageView);
        TextView descriptionFooter = rootView.findViewById(R.id.fragment_slider_text);
        TextView descriptionHeader = rootView.findViewById(R.id.fragment_slider_textViewTitle);

        // Only the titles' length is checked, so the texts and image arrays must be at least as
        // long. A position past the end leaves the layout's default content in place, e.g.
        // position 3 with three titles.
        if (position < welcomeTitles.length) {
            descriptionHeader.setText(welcomeTitles[position]);
            descriptionFooter.setText(welcomeTexts[position]);
            Glide
                    .with(getActivity())// context
                    .load(imageIds[position])
                    .centerCrop()
                    .crossFade()
                    .into(imageView);

        }
        return rootView;
    }
}
