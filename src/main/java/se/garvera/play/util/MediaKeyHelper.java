package se.garvera.play.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.security.KeyStoreWrapper;

/**
 * The premium user's keys: the keystore key that protects stored data, and the user's favorite
 * concerts (the "favoriteIds" list of Concert objectIds on the user).
 */
public class MediaKeyHelper {

    /**
     * These are static and shared by the whole app, and they belong to the user kept in
     * favoriteIdsUserId.
     */
    private static List<String> favoriteIds;
    // The user the favorite ids were read from, so another user never gets them.
    private static String favoriteIdsUserId;

    /**
     * Makes sure the keystore key exists; KeyStoreWrapper creates it on first use.
     */
    public static void prepareKeys(Activity activity) {
        KeyStoreWrapper keyStoreWrapper = new KeyStoreWrapper(activity);
        if (keyStoreWrapper.getRawKey() == null) {
            // A missing key is only logged; nothing stops.
            Log.d("MediaKeyHelper", "No keystore key");
        }
    }

    /**
     * Reads the current user's favorite concert ids into memory.
     */
    public static void loadKeys(Context context) {
        readFavoriteIds();
    }

    /**
     * The loaded favorite ids; read from the current user when they were not loaded for that
     * user. Null without a logged-in user.
     */
    public static List<String> getFavoriteIds() {
        ParseUser user = ParseUser.getCurrentUser();
        // The ids are read again after a user switch or logout, or if not yet loaded. With no user
        // this returns null on every call.
        if (user == null || favoriteIds == null || !TextUtils.equals(user.getObjectId(), favoriteIdsUserId)) {
            readFavoriteIds();
        }
        return favoriteIds;
    }

    private static void readFavoriteIds() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            favoriteIds = null;
            favoriteIdsUserId = null;
            return;
        }
        List<String> ids = user.getList("favoriteIds");
        // This is a copy of the user's list. A missing field gives an empty list, so null only
        // ever means no user.
        favoriteIds = ids != null ? new ArrayList<>(ids) : new ArrayList<String>();
        favoriteIdsUserId = user.getObjectId();
    }
}
