/*
 * Declares the callbacks a concert detail screen receives: an image, an error title, one concert,
 * progress and load completion.
 */
package se.garvera.play.ui.concert;

import android.graphics.Bitmap;

import se.garvera.play.model.ConcertItem;

public interface ConcertDetailView {

    void showImage(Bitmap image);

    void showError(String title);

    void showConcert(ConcertItem concert);

    void showProgress();

    void onLoadComplete();

}
