package se.garvera.play.ui.information;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hko.screen.R;

/**
 * Header of the information screen, inflated into the given container: the orchestra or partner
 * image, the info text and a play button for the partner video.
 */
public class BannerView {

    private final ImageView imageView;
    private final TextView infoTextView;
    private final View playButton;

    public BannerView(Context context, ViewGroup container) {
        // With attachToRoot true the banner is added to the container at once. Inflate then
        // returns the container, so the lookups below search the whole container.
        View view = LayoutInflater.from(context).inflate(R.layout.view_info_banner, container, true);
        imageView = view.findViewById(R.id.info_banner_imageview);
        infoTextView = view.findViewById(R.id.info_banner_textview_info);
        playButton = view.findViewById(R.id.info_banner_button_play);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getInfoTextView() {
        return infoTextView;
    }

    public void setPlayButtonClickListener(View.OnClickListener listener) {
        playButton.setOnClickListener(listener);
    }

    public void setPlayButtonVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button takes no space.
        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
