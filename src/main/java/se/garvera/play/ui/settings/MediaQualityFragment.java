/*
 * Lets the user pick between two streaming qualities with a two-choice button. The stored
 * preference uses 1 and 2 while the chooser uses 0 and 1, so values shift by one on the way in and
 * on the way out. A selection goes to ContentStore right away. The preference is written only when
 * the fragment is destroyed.
 */
package se.garvera.play.ui.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hko.screen.R;

import se.garvera.play.app.AppConstants;
import se.garvera.play.component.ChoiceButton;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.util.ContentStore;
import se.garvera.play.util.PreferenceHelper;

public class MediaQualityFragment extends BaseFragment implements ChoiceButton.OnSelectIndexListener {

    private final int initialIndex = -1;
    ChoiceButton qualityButton;

    public MediaQualityFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_quality, container, false);

        qualityButton = view.findViewById(R.id.choice_download);

        int index = loadQualityIndex();
        // Stored quality is 1/2, the chooser index is 0/1
        index--;

        qualityButton.setSelectedIndex(index);
        qualityButton.setOnSelectIndexListener(this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.settings_video_quality));

        return view;

    }

    /**
     * Collapses the stored value to one of two constants. A missing preference (-1) or any value
     * above 1 gives QUALITY_HIGH, while 0 or 1 gives QUALITY_LOW.
     */
    private int loadQualityIndex() {
        int quality = PreferenceHelper.getIntPreference(getActivity(), AppConstants.PREF_STREAMING_QUALITY, -1);
        if (quality > 1 || quality < 0) {
            quality = AppConstants.QUALITY_HIGH;
        } else {
            quality = AppConstants.QUALITY_LOW;
        }
        return quality;

    }

    @Override
    public void onSelect(int index, ChoiceButton button) {

        Log.d("mediaQuality", Integer.toString(index));

        // Adjust the selected index to be 1, 2
        ContentStore.getInstance().setStreamingQuality(qualityButton.getSelectedIndex() + 1);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The choice reaches the saved preference only here, so a quality picked on this screen is
        // persisted once the fragment is destroyed.
        int quality = qualityButton.getSelectedIndex();
        // Stored quality is 1-based
        quality++;
        PreferenceHelper.saveIntPreference(getActivity(), AppConstants.PREF_STREAMING_QUALITY, quality);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied on resume and whenever the visibility hint changes.
        setTitle(getString(R.string.settings_video_quality));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setTitle(getString(R.string.settings_video_quality));
    }
}
