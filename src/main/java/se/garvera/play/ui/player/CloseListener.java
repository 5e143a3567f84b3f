/*
 * Single-method callback that CloseMediaController invokes when its close button is clicked.
 */
package se.garvera.play.ui.player;

interface CloseListener {
    void onClose();
}
