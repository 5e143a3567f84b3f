package se.garvera.play;

import android.support.v7.app.MediaRouteDialogFactory;

/**
 * The dialog factory set on the app's media-route buttons. It keeps the default route dialogs.
 */
public class CastDialogFactory extends MediaRouteDialogFactory {
}
