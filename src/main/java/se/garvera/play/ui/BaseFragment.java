package se.garvera.play.ui;

import android.support.v4.app.Fragment;

/**
 * Base of the main screen's fragments.
 */
public class BaseFragment extends Fragment {

    /** Shows the title in the hosting activity's toolbar. */
    protected void setTitle(String title) {
        // getActivity is null while detached, e.g. after removal. The title is then dropped.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }
}
