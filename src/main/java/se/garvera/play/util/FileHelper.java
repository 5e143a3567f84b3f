/*
 * Keeps track of downloaded media by storing local file paths in shared preferences, under keys
 * made of a media key plus a type suffix for audio, HD video, SD video or temporary audio. The
 * getters build those keys, the delete methods remove the files and then the matching keys, and
 * the bulk methods walk every stored preference to delete temporary or unprotected files or to
 * rewrite paths. clearExpiredCache picks a cleanup by account type; for non-normal accounts it
 * runs a background Parse query over locally pinned concerts and removes their files and keys.
 */
package se.garvera.play.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.List;
import java.util.Map;

import se.garvera.play.app.AccountType;
import se.garvera.play.app.AppConstants;

public class FileHelper {

    /**
     * The key is stored as given, so callers must already append the type suffix that the getters
     * add.
     */
    public static void savePath(Context context, String mediaKey, String localPath) {
        PreferenceHelper.savePreference(context, mediaKey, localPath);
    }

    public static String getAudioPath(Context context, String mediaKey) {
        return PreferenceHelper.getStringOrEmpty(context, mediaKey + AppConstants.TYPE_AUDIO);
    }

    public static String getTmpAudioPath(Context context, String key){
        return PreferenceHelper.getStringOrEmpty(context, key + AppConstants.TMP_AUDIO_FILE);
    }

    /**
     * QUALITY_HIGH selects the HD key, and any other value selects the SD key.
     */
    public static String getVideoPath(Context context, String mediaKey, int videoQuality) {
        return PreferenceHelper.getStringOrEmpty(context, mediaKey + (videoQuality == AppConstants.QUALITY_HIGH ? AppConstants.TYPE_VIDEO_HD : AppConstants.TYPE_VIDEO_SD));
    }

    /**
     * Only the path keys are removed; the files themselves and the temporary audio key stay.
     */
    public static void removeCachedFiles(Context context, String key){
        PreferenceHelper.removePreference(context, key + AppConstants.TYPE_AUDIO);
        PreferenceHelper.removePreference(context, key + AppConstants.TYPE_VIDEO_HD);
        PreferenceHelper.removePreference(context, key + AppConstants.TYPE_VIDEO_SD);
    }

    /**
     * Keeps the text after the last slash and drops any query string; for example
     * "a/b/song.mp3?t=1" gives "song.mp3", and a string with no slash is used whole.
     */
    public static String getFileName(String url) {
        String out = url.substring(url.lastIndexOf('/') + 1, url.length());
        int p = out.lastIndexOf('?');
        if (p<0) return out;
        else return out.substring(0, p);
    }

    public static void deleteMedia(Context context, String path, String mediaKey, int mediaType) {
        deleteFile(path);
        removeMediaPrefs(context, mediaKey, mediaType);
    }

    private static void removeMediaPrefs(Context context, String mediaKey, int mediaType) {
        // A mediaType of 0 clears both video keys, and any other value clears the audio key.
        if (mediaType == 0) {
            PreferenceHelper.removePreference(context, mediaKey + AppConstants.TYPE_VIDEO_HD);
            PreferenceHelper.removePreference(context, mediaKey + AppConstants.TYPE_VIDEO_SD);
        } else {
            PreferenceHelper.removePreference(context, mediaKey + AppConstants.TYPE_AUDIO);
        }
    }

    public static void deleteAudio(Context context, String mediaKey) {
        deleteFile(getAudioPath(context, mediaKey));
        removeMediaPrefs(context, mediaKey, 1);
    }

    /**
     * Removes only the HD path preference, so the SD file can still be found and deleted.
     */
    public static void deleteHdVideo(Context context, String mediaKey) {
        deleteFile(getVideoPath(context, mediaKey, AppConstants.QUALITY_HIGH));
        PreferenceHelper.removePreference(context, mediaKey + AppConstants.TYPE_VIDEO_HD);
    }

    public static void deleteSdVideo(Context context, String mediaKey) {
        deleteFile(getVideoPath(context, mediaKey, AppConstants.QUALITY_LOW));
        // Also removes the HD and audio keys, so a later getVideoPath for HD or getAudioPath
        // returns empty.
        deleteAllMedia(context, mediaKey);
    }

    private static void deleteAllMedia(Context context, String mediaKey) {
        PreferenceHelper.removePreference(context, mediaKey + AppConstants.TYPE_VIDEO_HD);
        PreferenceHelper.removePreference(context, mediaKey + AppConstants.TYPE_VIDEO_SD);
        PreferenceHelper.removePreference(context, mediaKey + AppConstants.TYPE_AUDIO);
    }

    /**
     * Returns false for a directory, a missing file or a failed delete.
     */
    public static boolean deleteFile(String path) {
        boolean deleted = false;
        File file = new File(path);
        if (!file.isDirectory())
        {
            deleted = file.delete();
        }
        return deleted;
    }

    public static String getExtension(String filePath) {
        // Returns the last four characters, for example ".mp3" from "a.mp3" but "jpeg" from
        // "b.jpeg"; a path shorter than four characters gives null.
        if (filePath==null || filePath.length()<4)
            return null;
        else
            return filePath.substring(filePath.length()-4);
    }

    public static void clearExpiredCache(final Context context){

        // Without a logged-in Parse user nothing is cleaned.
        if(ParseUser.getCurrentUser() == null)
            return;

        if(UserHelper.INSTANCE.isUserType(AccountType.NORMAL))
            deleteTmpAudioFiles(context);
        else {
            removeLocalConcerts(context);
        }
    }

    public static void removeLocalConcerts(final Context context) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concert");

        // Accounts other than normal only get concerts whose availableToPremium is before the end
        // of today; for normal accounts every pinned concert matches.
        if(!UserHelper.INSTANCE.isUserType(AccountType.NORMAL)){
            query.whereLessThan("availableToPremium", AppUtils.getEndOfToday());
        }

        // Only the on-device datastore is queried, so no network request is made.
        query.fromLocalDatastore();

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // On a query error nothing is deleted.
                if(e == null){
                    for(int i = 0; i < list.size(); i++){
                        ParseObject parseObject = list.get(i);
                        parseObject.unpinInBackground();
                        FileHelper.deleteAudio(context, parseObject.getObjectId());
                        // HD must be deleted before SD, because deleteSdVideo also removes the HD
                        // key, and after that the HD file's path could no longer be looked up.
                        FileHelper.deleteHdVideo(context, parseObject.getObjectId());
                        FileHelper.deleteSdVideo(context, parseObject.getObjectId());
                    }
                }
            }
        });
    }

    public static void deleteTmpAudioFiles(Context context){
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = prefs.getAll();

        for(Map.Entry<String, ?> entry : preferencesMap.entrySet()){
            String key = entry.getKey();
            // Every stored value, whatever its type, is turned into a string, but only keys
            // containing the temporary audio suffix are treated as files here.
            String path = entry.getValue().toString();

            if(path != null && key.contains(AppConstants.TMP_AUDIO_FILE)){
                File file = new File(path);
                file.delete();
                PreferenceHelper.removePreference(context, key);
                Log.d("FileHelper", "Deleted file at " + path);
            }
        }
    }

    public static void deleteUnprotectedFiles(Context context){
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = prefs.getAll();

        for(Map.Entry<String, ?> entry : preferencesMap.entrySet()){
            String key = entry.getKey();
            String path = entry.getValue().toString();

            // Apart from the two image keys, every preference is removed, including settings that
            // are not paths, because each value is tried as a file path.
            if(path != null && !key.equalsIgnoreCase(AppConstants.PARTNER_IMAGE_FILE) && !key.equalsIgnoreCase(AppConstants.NAVBAR_IMAGE_FILE)){
                File file = new File(path);
                file.delete();
                PreferenceHelper.removePreference(context, key);
            }
        }
    }

    /**
     * Rewrites stored paths under cache/Media so they point to files/Media instead.
     */
    public static void moveMediaToFiles(Context context){
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = prefs.getAll();

        for(Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
            String key = entry.getKey();
            String path = entry.getValue().toString();

            if(path != null && path.contains("cache/Media")){
                // Every occurrence of "cache" is replaced, for example "/x/cache/Media/a.mp3"
                // becomes "/x/files/Media/a.mp3"; only the stored string changes here.
                String mediaPath = path.replace("cache", "files");
                PreferenceHelper.savePreference(context, key, mediaPath);
            }
        }
    }

    public static boolean fileExists(String filePath){
        if(filePath == null || filePath.length() <= 0)
            return false;

        File f = new File(filePath);
        // A zero-length file is treated as missing.
        return f.exists() && f.length() > 0;
    }
}
