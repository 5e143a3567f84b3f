/*
 * Extends the stock media controller with a close button pinned to its top-right corner, 50dp in
 * from the right edge. The button is created and added each time setAnchorView runs, but only on
 * Android P and later, so older versions show no close button. Clicks go to whatever CloseListener
 * was registered through setCloseListener.
 */
package se.garvera.play.ui.player;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.hko.screen.R;

public class CloseMediaController extends MediaController {

    Context context;
    ImageButton closeButton;
    private CloseListener closeListener;

    public CloseMediaController(Context context) {
        super(context);
        this.context = context;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Converts 50dp to pixels for this display, for example 100 px at a density of 2.0.
            int added50dp = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            frameParams.rightMargin = added50dp;

            frameParams.gravity = Gravity.RIGHT | Gravity.TOP;

            View v = createCloseButton();
            addView(v, frameParams);
        }
    }

    private View createCloseButton() {
        closeButton = new ImageButton(context);

        closeButton.setImageResource(R.drawable.ic_close_white_24dp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setCloseListener may be called after
                // anchoring, and clicks do nothing while none is set.
                if (closeListener != null)
                    closeListener.onClose();
            }
        });
        return closeButton;
    }
}
