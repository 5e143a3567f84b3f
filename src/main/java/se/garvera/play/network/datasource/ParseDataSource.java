/*
 * Implements the backend operations with the Parse SDK. Each method builds a query or user call,
 * runs it in the background, and reports through the listener: handleValue on success, onInfo with
 * a RequestInfo on failure. Most list queries pin their results to the Parse local datastore.
 * Whether a query reads that store instead of the server depends on AppController flags: network
 * availability, concerts synced, offline mode, or supported. The clear methods unpin what those
 * queries pinned.
 */
package se.garvera.play.network.datasource;

import android.content.Context;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.garvera.play.app.AccountType;
import se.garvera.play.app.AppConstants;
import se.garvera.play.app.AppController;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.model.PartnerInfo;
import se.garvera.play.model.Playlist;
import se.garvera.play.network.listener.RequestInfo;
import se.garvera.play.network.listener.TypedInfoListener;
import se.garvera.play.util.AppUtils;

public class ParseDataSource implements RemoteDataSource {
    /**
     * Runtime simple class name, used as the log tag for this class's messages.
     */
    private final String tag = getClass().getSimpleName();

    public ParseDataSource() {}

    @Override
    public void signUp(final String email, String password, final PartnerInfo partnerInfo, final Context context, final TypedInfoListener<Boolean> listener) {
        final ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setPassword(password);
        // The profile fields below are set only after sign-up succeeds, so a failed sign-up leaves
        // no extra data on the user.
        user.signUpInBackground(new com.parse.SignUpCallback() {
            public void done (com.parse.ParseException e) {
                if (e != null) {
                    // The Parse error message goes to the caller, and handleValue is not called.
                    listener.onInfo(new RequestInfo(e.getMessage()));
                } else {
                    // Without a partner the account is NORMAL and gets no relatedPartnerID or
                    // validTo.
                    if (partnerInfo == null) {
                        user.put("accountType", AccountType.NORMAL.getValue());
                    } else {
                        // Set partner ID
                        user.put("relatedPartnerID", partnerInfo.getObjectId());
                        user.put("accountType", AccountType.PARTNER.getValue());
                        // Set account expiration date
                        int trialDuration = partnerInfo.getTrialDuration();
                        Log.d(tag, "Trial duration = " + Integer.toString(trialDuration));

                        // A positive trial gives a validTo counted from sign-up; for example,
                        // trialDuration 30 sets validTo 30 days after now. Zero or negative uses
                        // the partner's campaign end date instead.
                        if (trialDuration > 0) {
                            Date endDate = AppUtils.addDays(new Date(), trialDuration);
                            user.put("validTo", endDate);
                        } else {
                            Date endDate = partnerInfo.getCampaignDateTo();
                            user.put("validTo", endDate);
                        }
                    }
                    // These defaults apply to every new account, partner or not.
                    user.put("getNewsLetter", false);
                    user.put("downloadQuality", AppConstants.QUALITY_LOW);
                    user.put("streamQuality", AppConstants.QUALITY_HIGH);
                    user.setEmail(email);
                    user.put("deviceModel", AppUtils.getDeviceModelName());
                    user.put("installedVersion", AppUtils.getAppVersionWithBuild(context));
                    user.saveInBackground();
                    // Called right after saveInBackground starts, so true reflects the sign-up
                    // only, not the outcome of this save.
                    listener.handleValue(true);
                }
            }
        });
    }

    @Override
    public void getConcerts(final TypedInfoListener<List<ConcertItem>> listener) {
        // Concert and PartnerConcert are read with the same availability query; only the table
        // differs.
        queryConcerts("Concert", listener);
    }

    /**
     * Query partner concerts
     */
    @Override
    public void getPartnerConcerts(final TypedInfoListener<List<ConcertItem>> listener) {
        queryConcerts("PartnerConcert", listener);
    }

    /**
     * Query to either Concert or PartnerConcert Table
     * @param tableName         Table Name
     * @param listener          Return a list of ConcertItem
     */
    private void queryConcerts(final String tableName, final TypedInfoListener<List<ConcertItem>> listener) {
        final ParseQuery<ParseObject> availableQuery = ParseQuery.getQuery(tableName);
        final Date now = new Date();
        // Matches concerts already started whose premium window has not ended: availableFrom <=
        // now <= availableToPremium.
        availableQuery.whereLessThanOrEqualTo("availableFrom", now).whereGreaterThanOrEqualTo("availableToPremium", now);

        final ParseQuery<ParseObject> nullAvailableToQuery = ParseQuery.getQuery(tableName);
        // Together with the next query, this matches started concerts whose availableToPremium is
        // null or absent, so concerts with no end date are included.
        nullAvailableToQuery.whereLessThanOrEqualTo("availableFrom", now).whereEqualTo("availableToPremium", null);

        final ParseQuery<ParseObject> emptyAvailableToQuery = ParseQuery.getQuery(tableName);
        emptyAvailableToQuery.whereLessThanOrEqualTo("availableFrom", now).whereDoesNotExist("availableToPremium");

        final List<ParseQuery<ParseObject>> partQueries = new ArrayList<>();
        partQueries.add(availableQuery);
        partQueries.add(nullAvailableToQuery);
        partQueries.add(emptyAvailableToQuery);

        // The three parts are OR-ed, so a concert shows if any part matches; results are sorted by
        // position.
        final ParseQuery<ParseObject> fullQuery = ParseQuery.or(partQueries);
        fullQuery.orderByAscending("position");
        // No internet connection or concerts already synced: get data from local store instead
        if (!AppController.getInstance().isNetworkAvailable() || AppController.getInstance().getConcertsSynced()) {
            fullQuery.fromLocalDatastore();
            Log.d(tag, tableName + " synced. Get data from local store");
        }

        fullQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                if (e == null) {
                    //Data downloaded
                    if (objects != null && objects.size() > 0) {
                        // Pin results in the background
                        ParseObject.pinAllInBackground(objects);

                        final List<ConcertItem> concerts = new ArrayList<>();
                        for (ParseObject object : objects) {
                            boolean isLiveConcert = object.getBoolean("isLive");
                            Date availableFrom = object.getDate("availableFrom");
                            // Drops a live concert whose start falls before today's start. For
                            // example, one that began yesterday at 20:00 is skipped, while one
                            // starting today at 00:30 is kept. Non-live concerts are always kept.
                            if (isLiveConcert && AppUtils.getStartOfToday().after(availableFrom)) {
                                continue;
                            } else {
                                concerts.add(new ConcertItem(object));
                            }
                        }
                        // Return the results to the client
                        listener.handleValue(concerts);
                    } else {
                        // Nothing found (for example offline with nothing stored): the load failed
                        listener.onInfo(new RequestInfo());
                    }
                } else {
                    // Query errors are reported without a message, the same as the empty case.
                    listener.onInfo(new RequestInfo());
                }
            }
        });
    }

    /**
     * Query the Calender table
     * @param listener     Return a list of ConcertItem
     */
    @Override
    public void getCalendar(final TypedInfoListener<List<ConcertItem>> listener) {
        ParseQuery<ParseObject> calendarQuery = ParseQuery.getQuery("Concert");
        Date now = new Date();
        // Only concerts starting strictly after now, ordered by start time.
        calendarQuery.whereGreaterThan("availableFrom", now);
        calendarQuery.orderByAscending("availableFrom");

        // Unlike queryConcerts, this checks offline mode, not concerts synced.
        if (!AppController.getInstance().isNetworkAvailable() || AppController.getInstance().getOfflineMode()) {
            calendarQuery.fromLocalDatastore();
            Log.d(tag, "Calender synced. Get data from local store");
        }

        calendarQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                if (e == null) {
                    Log.d(tag, "Retrieved " + objects.size() + " calenders");
                    // Make sure the app goes into Offline Mode
                    AppController.getInstance().setOfflineMode(true);

                    // Pin results in the background
                    ParseObject.pinAllInBackground(objects);

                    // An empty result still goes to handleValue as an empty list, and no
                    // live-concert filter applies here.
                    final List<ConcertItem> concerts = new ArrayList<>();
                    for (ParseObject parseObject : objects) {
                        // Create model classes
                        concerts.add(new ConcertItem(parseObject));
                    }
                    // Return the results to the client
                    listener.handleValue(concerts);
                } else {
                    listener.onInfo(new RequestInfo());
                }
            }
        });
    }

    /**
     * Query to retrieve a particular concert
     * @param id          Concert Id
     * @param fromLocal   Fetch from local store (true)
     * @param listener    Return ConcertItem type
     */
    @Override
    public void getConcert(String id, boolean fromLocal, final TypedInfoListener<ConcertItem> listener) {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Concert");
        if (fromLocal) {
            query.fromLocalDatastore();
        }
        // The fetched concert is not pinned, so a later fromLocal call finds it only if another
        // query pinned it.
        query.getInBackground(id, new GetCallback<ParseObject>() {
            public void done (ParseObject object, com.parse.ParseException e) {
                if (e == null) {
                    ConcertItem concert = new ConcertItem(object);
                    listener.handleValue(concert);
                }
                else {
                    Log.d(tag, e.getMessage());
                    listener.onInfo(new RequestInfo());
                }
            }
        });
    }

    @Override
    public void getPartner(String id, final TypedInfoListener<PartnerInfo> listener) {
        ParseQuery<ParseObject> partnerQuery = ParseQuery.getQuery("Partner");
        // Reads only the local store, so it finds only partners pinned earlier, for example by
        // getPartnerByKey or PartnerSyncHelper.fetchPartner.
        partnerQuery.fromLocalDatastore();
        partnerQuery.getInBackground(id, new GetCallback<ParseObject>() {
            public void done (ParseObject object, com.parse.ParseException e) {
                if (e == null) {
                    PartnerInfo partner = new PartnerInfo(object);
                    listener.handleValue(partner);
                } else {
                    listener.onInfo(new RequestInfo());
                }
            }
        });
    }

    @Override
    public void getPartnerByKey(String key, final TypedInfoListener<PartnerInfo> listener) {
        ParseQuery<ParseObject> partnerQuery = ParseQuery.getQuery("Partner");
        partnerQuery.whereEqualTo("key", key);
        // Takes the first partner whose key matches; if none match, the else branch reports
        // onInfo.
        partnerQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, com.parse.ParseException e) {
                if (e == null && object != null) {
                    // Pinned so that getPartner, which reads only local data, can later find this
                    // partner by id.
                    object.pinInBackground();
                    PartnerInfo partnerInfo = new PartnerInfo(object);
                    listener.handleValue(partnerInfo);
                } else {
                    listener.onInfo(new RequestInfo());
                }
            }
        });
    }

    /**
     * Helper functions
     * Download parse files
     * @param file      Parse file
     * @param listener  Return byte array
     */
    @Override
    public void downloadFile(ParseFile file, final TypedInfoListener<byte[]> listener) {
        // A null file is answered synchronously with onInfo, and no background call starts.
        if (file == null) {
            listener.onInfo(new RequestInfo());
            return;
        }
        file.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, com.parse.ParseException e) {
                if (e == null) {
                    listener.handleValue(data);
                } else {
                    listener.onInfo(new RequestInfo());
                }
            }
        });
    }

    /**
     * Update the current user's ACL
     * @param listener    Return a boolean value to indicate this is successful or not
     */
    @Override
    public void updateUserAcl(final TypedInfoListener<Boolean> listener) {
        ParseUser loggedInUser = ParseUser.getCurrentUser();

        // With no logged-in user, the listener is never called.
        if (loggedInUser != null){
            // Set user acl
            ParseACL acl = new ParseACL(loggedInUser);
            // The ACL built from the user grants that user access; clearing public read leaves
            // only the user able to read and write the record.
            acl.setPublicReadAccess(false);
            acl.setWriteAccess(loggedInUser, true);
            loggedInUser.setACL(acl);
            loggedInUser.saveInBackground(new SaveCallback() {
                public void done(com.parse.ParseException e) {
                    // true when the save succeeded, false when Parse returned an error.
                    listener.handleValue(e==null);
                }
            });
        }
    }

    /**
     * Refresh the current user from the server
     */
    @Override
    public void refreshUser() {
        try {
            ParseUser user = ParseUser.getCurrentUser();
            // The fetch result is ignored. If there is no current user, the call throws, and the
            // catch below only logs it.
            user.fetchInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject object, com.parse.ParseException e) {
                    Log.d("adapter", "Fetch user");
                }
            });
        }
        catch (Exception e) {
            Log.d("adapter", "Error sync user");
        }
    }

    /**
     * Get list of Playlists
     */
    @Override
    public void getPlaylists(final TypedInfoListener<List<Playlist>> listener) {
        ParseQuery<ParseObject> playlistQuery = ParseQuery.getQuery("Playlist");
        playlistQuery.orderByAscending("position");
        // No network or not supported: get data from local store
        if (!AppController.getInstance().isNetworkAvailable() || !AppController.getInstance().isSupported()) {
            playlistQuery.fromLocalDatastore();
            Log.d(tag, "Playlist synced. Get data from local store");
        }

        playlistQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                if (e == null) {
                    Log.d(tag, "Retrieved " + objects.size() + " playlists");
                    // Pin results in the background
                    ParseObject.pinAllInBackground(objects);
                    final List<Playlist> playlists = new ArrayList<>();
                    for (ParseObject object : objects) {
                        playlists.add(new Playlist(object));
                    }
                    // An empty list still counts as success.
                    listener.handleValue(playlists);
                } else {
                    listener.onInfo(new RequestInfo());
                }
            }
        });
    }

    /**
     * Clear all concerts in the local store
     */
    @Override
    public void clearConcertCache() {
        // Only Concert is cleared; pinned PartnerConcert and Partner objects remain.
        clearLocalStore("Concert");
    }

    /**
     * Clear all playlist in the local store
     */
    @Override
    public void clearPlaylistCache() {
        clearLocalStore("Playlist");
    }

    /**
     * Helper function to clear the local store
     * @param table       Table that need to be cleared
     */
    private void clearLocalStore(final String table) {
        // Finds every pinned object of the table in the local store, then unpins them together
        // inside the callback.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(table);
        query.fromLocalDatastore();
        // Retrieve all the object and unpin them
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done (List<ParseObject> objects, com.parse.ParseException e) {
                if (e == null) {
                    try {
                        ParseObject.unpinAll(objects);
                    } catch (com.parse.ParseException e1) {
                        // An unpin failure is only printed; the caller gets no signal.
                        e1.printStackTrace();
                    }
                }
            }
        });
        // Logged when the query is started, before the unpinning actually runs.
        Log.d(tag, "Clear " + table + " in the local store");
    }
}
