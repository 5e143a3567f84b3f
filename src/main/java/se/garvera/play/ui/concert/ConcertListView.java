/*
 * Callbacks ConcertListPresenter makes to report concert loading, success and failure.
 */
package se.garvera.play.ui.concert;

public interface ConcertListView {

    void showLoading();

    void onConcertsLoaded();

    void  onConcertsFailed();

}
