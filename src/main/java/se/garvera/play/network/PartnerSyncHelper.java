package se.garvera.play.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import se.garvera.play.app.AppConstants;
import se.garvera.play.model.PartnerInfo;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.PreferenceHelper;
import se.garvera.play.util.UserHelper;

/**
 * Ensures partner information and partner images are downloaded to the device.
 */
public class PartnerSyncHelper {

    /**
     * Log lines from this class appear under "ParseHelper", not under the class name.
     */
    private static final String TAG = "ParseHelper";

    /**
     * Ensure local partner image is downloaded from Parse.
     * @param context App Context
     */
    public static void ensurePartnerImage(Context context) {
        // A user without a partner ID has nothing to sync.
        String partnerId = UserHelper.INSTANCE.getPartnerID();
        if (partnerId == null) {
            return;
        }

        // This key must match the fileName that fetchPartner passes to downloadImage, which stores
        // the saved path under that same key.
        String localPartnerFile = partnerId + AppConstants.PARTNER_IMAGE_FILE;
        String filePath = PreferenceHelper.getStringOrEmpty(context, localPartnerFile);
        // A missing or stale path starts a full partner fetch. That fetch also rewrites the text
        // and navbar title preferences and both images, not just this one image.
        if (!AppUtils.fileExists(filePath)) {
            // No local partner file: get partner from Parse
            PartnerSyncHelper.fetchPartner(partnerId, context);
        }
        else
            Log.d(TAG, "Get image directly from local path " + filePath + "-" + partnerId + "-partner.png");
    }

    /**
     * Query partner information by ID from server. Save some information locally and download partner
     * images
     * @param partnerId     Partner ID
     */
    public static void fetchPartner(String partnerId, final Context context) {
        // partnerQuery.get and the image downloads are synchronous network calls, so call this off
        // the main thread.
        final ParseQuery<ParseObject> partnerQuery = ParseQuery.getQuery("Partner");

        Log.d(TAG, "Get partner " + partnerId + " from Parse");
        try {
            final ParseObject partner = partnerQuery.get(partnerId);
            if (partner != null) {
                // Pin object Locally
                partner.pinInBackground();

                // Subscribing happens before the downloads. downloadImage catches its own errors,
                // so a failed image does not skip it.
                UserHelper.INSTANCE.subscribeToPartnerChannel(new PartnerInfo(partner));

                // Save some information locally
                PreferenceHelper.savePreference(context, AppConstants.TEXT_KEY, partner.getString("text"));
                downloadImage(context, partner, "infoImage", partner.getObjectId() + AppConstants.PARTNER_IMAGE_FILE);
                downloadImage(context, partner, "navbarImage", partner.getObjectId() + AppConstants.NAVBAR_IMAGE_FILE);

                PreferenceHelper.savePreference(context, AppConstants.NAVBAR_TITLE_KEY, partner.getString("navbarTitle"));
            }
        }
        catch (com.parse.ParseException parseException) {
            // Errors are only logged and the caller gets no signal. Because no image path was
            // saved, the next ensurePartnerImage call tries again.
            Log.d(TAG, "getPartnerFromParse" + parseException.getMessage());
        }
        catch (Exception e) {
            Log.d(TAG, "Exception" + e.getMessage());
        }
    }

    /**
     * Download image from server and save them
     * @param context   App Context
     * @param columnName  Parse Column name
     * @param fileName    File name which will be used to save image
     */
    public static void downloadImage(final Context context,
                              final ParseObject parseObject,
                              final String columnName,
                              final String fileName) {
        Bitmap bitmap;
        String path;

        // An empty column returns early and leaves the preferences untouched.
        ParseFile imageFile = (ParseFile) parseObject.get(columnName);
        if (imageFile == null) {
            Log.d(TAG, "get parse file return null");
            return;
        }

        try {
            // Blocks until all the file bytes have arrived.
            byte[] data = imageFile.getData();
            if (data != null) {
                // Convert data to bitmap
                bitmap = AppUtils.decodeBitmap(data);
                if (bitmap != null) {
                    //Save to local directory
                    path = AppUtils.saveBitmap(context, bitmap, fileName);

                    // Save Image path to SharePreferences
                    PreferenceHelper.savePreference(context, fileName, path);
                    Log.d(TAG, "Downloaded " + fileName + " , save to " + path);
                }
            }
        }
        catch (com.parse.ParseException parseException) {
            Log.d(TAG, " get parse file " + parseException.getMessage());
        }
        catch (Exception e) {
            Log.d(TAG, "Exception in getting parse file: " + e.getMessage());
        }
    }
}
