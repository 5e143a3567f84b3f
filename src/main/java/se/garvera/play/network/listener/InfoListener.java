/*
 * Callback contract through which a listener is handed a RequestInfo.
 */
package se.garvera.play.network.listener;

public interface InfoListener {
    void onInfo(RequestInfo info);
}
