/*
 * Groups stateless static helpers that an Android app uses for screen metrics and card sizing,
 * date and duration formatting, bitmap ratios and storage, installed-package checks, country
 * detection, dialogs and popups, and link building. mediaInfoToBundle and bundleToMediaInfo are a
 * matched pair: the first flattens a Cast MediaInfo into a Bundle under the private KEY_
 * constants, and the second rebuilds it from those same keys, so both must change together. Some
 * helpers call others, such as getCardWidth using getScreenWidthDp, isLargeScreenLayout and
 * dpToPx, and the formatDate variants feeding formatDateOptionalTime. No state is shared apart
 * from the constants, preferences written through PreferenceHelper, and the user record reached
 * through UserHelper.INSTANCE.
 */
package se.garvera.play.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.hko.screen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.garvera.play.app.AccountType;
import se.garvera.play.app.AppConstants;

public class AppUtils {

    /**
     * Bundle and JSON keys shared by mediaInfoToBundle and bundleToMediaInfo; renaming one breaks
     * reading bundles written under the old name.
     */
    private static final String KEY_MEDIA_TYPE = "media-type";

    private static final String KEY_IMAGES = "images";

    private static final String KEY_MOVIE_URLS = "movie-urls";

    private static final String KEY_CONTENT_TYPE = "content-type";

    private static final String KEY_STREAM_TYPE = "stream-type";

    private static final String KEY_CUSTOM_DATA = "custom-data";

    private static final String KEY_STREAM_DURATION = "stream-duration";

    private static final String KEY_TRACK_ID = "track-id";

    private static final String KEY_TRACK_CUSTOM_ID = "track-custom-id";

    private static final String KEY_TRACK_NAME = "track-name";

    private static final String KEY_TRACK_TYPE = "track-type";

    private static final String KEY_TRACK_SUBTYPE = "track-subtype";

    private static final String KEY_TRACK_LANGUAGE = "track-language";

    /**
     * Track custom data is stored as a JSON string inside each track object, not as a nested
     * object, and is parsed back with new JSONObject.
     */
    private static final String KEY_TRACK_CUSTOM_DATA = "track-custom-data";

    /**
     * Holds the whole track list as one JSON array string, because a Bundle cannot hold JSON
     * values directly.
     */
    private static final String KEY_TRACK_DATA = "track-data";

    /**
     * Evaluated once, when the class loads, from the running platform's API level.
     */
    public static final boolean KITKAT_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

    /**
     * Reads the system resources, so the width is the whole display's, in pixels, not a particular
     * window's.
     */
    public static int getSystemScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Scales by densityDpi / 160, the baseline density: 10 dp at 480 dpi gives 10 * 3 = 30 px.
     */
    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static int getSystemScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * True when the smaller side of the display is at most 600 dp, whatever the orientation.
     */
    public static boolean isSmallScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The density factor is fractional (1.5 at 240 dpi, 0.75 at 120 dpi). At 480 dpi a 1080 px
        // width gives 1080 / 3 = 360 dp.
        int widthInDP = (int) (metrics.widthPixels / (metrics.densityDpi / 160f));
        int heightInDP = (int) (metrics.heightPixels / (metrics.densityDpi / 160f));
        return Math.min(widthInDP, heightInDP) <= 600;
    }


    public static boolean isLargeScreenLayout(Context context) {
        // Masks screenLayout down to its size bits so the comparison ignores the other flags
        // packed into the same field.
        int layout = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Same fractional density factor as isSmallScreen.
        int widthInDP = (int) (metrics.widthPixels / (metrics.densityDpi / 160f));
        Log.d("Utils", "Screen width = " + Integer.toString(widthInDP));
        return widthInDP;
    }


    /**
     * Returns width/height scaled by 1000 in integer math: 1080 x 1920 gives 1,080,000 / 1920 =
     * 562. The value changes with orientation, and a zero height would throw ArithmeticException.
     */
    public static int getScreenAspectRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels * 1000 / metrics.heightPixels;
    }

    /**
     * Accepts only the LARGE and XLARGE size classes; SMALL, NORMAL and an undefined size are not
     * tablets.
     */
    public static boolean isTablet(Context context) {
        int layout = getScreenSizeLayout(context);
        return (layout == Configuration.SCREENLAYOUT_SIZE_LARGE || layout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public static int getScreenSizeLayout(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    /**
     * Returns true when either bound is null, so a missing range counts as always active. With
     * both given, the bounds are exclusive: a current time equal to start or end gives false.
     */
    public static boolean isNowBetween(Date start, Date end) {
        boolean result = true;
        if (start != null && end != null) {
            Date curDate = new Date();
            if (!(curDate.after(start) && curDate.before(end))) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Adds calendar days in the default time zone; a negative count moves backwards.
     */
    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /**
     * Builds today's start in the default time zone by zeroing every field below the day.
     */
    public static Date getStartOfToday() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        c.set(Calendar.HOUR_OF_DAY, 0);
        // Midnight local time.
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Milliseconds are not reset, so the result keeps the current millisecond within 23:59:59.
     */
    public static Date getEndOfToday() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        return c.getTime();
    }


    /**
     * Matches the whole sequence against the platform email pattern; a null argument throws.
     */
    public static boolean isValidEmail(CharSequence target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Reads only the image header, so no pixel memory is allocated; the decode result is therefore
     * not used and the size comes from options. Returns 0 when the height is 0, for example a 1920
     * x 1080 image gives 1.777….
     */
    public static float getImageRatio(Resources resources, int sourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        //prevent load actual bitmap
        options.inJustDecodeBounds = true;

        float ratio = 0;
        BitmapFactory.decodeResource(resources, sourceId, options);
        int height = options.outHeight;
        int width = options.outWidth;
        if (height != 0) {
            ratio = (float) width / (float) height;
            Log.d("Utils", "Image ratio " + Float.toString(ratio));
        }

        return ratio;
    }

    /**
     * Width divided by height, 0 for a zero height; a null bitmap throws.
     */
    public static float getBitmapRatio(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        float ratio = 0;
        if (height != 0) {
            ratio = (float) width / (float) height;
            Log.d("Utils", "Image ratio " + Float.toString(ratio));
        }
        return ratio;
    }

    /**
     * Null and empty arrays both give null without calling the decoder; bytes the decoder cannot
     * read also give null.
     */
    public static Bitmap decodeBitmap(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        if (byteArray.length != 0) {
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        } else {
            return null;
        }
    }


    /**
     * Writes a PNG under an app-private directory from AppConstants.IMAGES_DIR, replacing any file
     * of the same name.
     */
    public static String saveBitmap(Context context, Bitmap b, String fileName) {

        // getDir creates the directory when it is missing.
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(AppConstants.IMAGES_DIR, Context.MODE_PRIVATE);
        File path = new File(directory, fileName);

        // The stream is closed whether writing succeeds or fails.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // Quality 100 is ignored for PNG, which is lossless.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing usable was written, so there is no path to return.
            return null;
        }

        // This returns the directory, not the file path. Callers must join fileName themselves.
        return directory.getAbsolutePath();
    }

    /**
     * A null or otherwise failing name is caught and reported as false rather than thrown.
     */
    public static boolean fileExists(String fileName) {
        try {
            File file = new File(fileName);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Fits the system screen width and derives the height as width divided by
     * AppConstants.ASPECT_RATIO_16_9, truncated to an int; the source aspect ratio is ignored, so
     * the image may be stretched.
     */
    public static Bitmap scaleToWidescreen(Bitmap bitmap) {
        int screenWidth = AppUtils.getSystemScreenWidth();
        int screenHeight = (int) (screenWidth / AppConstants.ASPECT_RATIO_16_9);
        return Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
    }


    /**
     * matches() needs the whole string to be digits, so "42" passes, "4 2" and "" fail, and a null
     * argument throws.
     */
    public static boolean isNumeric(String str) {
        return str.matches("\\b\\d+\\b");
    }

    /**
     * Shares the store link through the given package; app must be a package name.
     */
    public static void shareToApp(final String app, Context context) {


        // Chooses which not-installed message to show by testing the package name for one
        // substring; any other package gets the second message.
        final String errorMessage = (app.contains("facebook"))
                ? context.getString(R.string.facebook_not_installed)
                : context.getString(R.string.twitter_not_installed);
        try {
            // A null launch intent means the package is not installed or has no launcher entry, so
            // the user only sees the error toast.
            if (context.getPackageManager().getLaunchIntentForPackage(app) != null) {

                // The trial upgrade is applied before the share is sent, and the account type is
                // read after it, so the toast reflects the upgraded state.
                UserHelper.INSTANCE.upgradeUserToTrial();
                if (UserHelper.INSTANCE.isUserType(AccountType.NORMAL)) {
                    Toast.makeText(context, context.getString(R.string.thank_and_try), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.thank_for_share), Toast.LENGTH_LONG).show();
                }


                // setPackage limits the share to that one app instead of showing a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(app);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.hko.screen");

                context.startActivity(intent);
            } else {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

            }
        } catch (ActivityNotFoundException e) {

            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            Log.d("share", e.getMessage());

        }

    }


    /**
     * Formats as HH:MM:SS, with hours not wrapped at 24: 3,723,000 ms gives "01:02:03". The limit
     * 180 * 60 * 60 * 1000 = 648,000,000 still fits in an int, and out-of-range values return the
     * shorter "00:00".
     */
    public static String formatTimeHms(int ms) {
        if (ms > 180 * 60 * 60 * 1000 || ms < 0) {
            return "00:00";
        } // 00:00 if time is more than 180 hours or negative.

        int seconds = (ms / 1000) % 60;
        int minutes = (ms / (1000 * 60)) % 60;
        int hours = (ms / (1000 * 60 * 60));

        return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    /**
     * Pads only single digits; negative values are left unpadded, so -5 gives "-5".
     */
    public static String padTwoDigits(final int value) {
        return (value < 10) ? "0" + Integer.toString(value) : Integer.toString(value);
    }


    /**
     * Counts a package as installed only if it has a launcher intent, so installed packages with
     * no launcher activity report false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        return pm.getLaunchIntentForPackage(packageName) != null;
    }

    public static boolean isYouTubeInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.youtube");
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    /**
     * The null listener on the neutral button just closes the dialog when pressed.
     */
    public static void showStyledAlert(Context context, String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        builder.setMessage(message)
                .setNeutralButton("OK", null)
                .create()
                .show();

    }

    /**
     * Checks three sources in turn and returns true on the first match: the SIM country code "se",
     * the stored country preference "Sweden", then the default locale's ISO3 code. Without a SIM
     * the code is empty, so the later checks decide.
     */
    public static boolean isSwedishUser(Context context) {
        String countryIso = getSimCountryIso2(context);

        // getStringOrEmpty lets equalsIgnoreCase run without a null check.
        String userCountry = PreferenceHelper.getStringOrEmpty(context, AppConstants.PREF_COUNTRY);
        boolean result = false;

        if ((countryIso != null && countryIso.equalsIgnoreCase("se")))
            result = true;
        else if ((userCountry.equalsIgnoreCase("Sweden") || isLocaleSweden()))
            result = true;
        return result;
    }

    /**
     * Uses the three-letter code, so the default Locale must carry a country for the match to
     * succeed.
     */
    public static boolean isLocaleSweden() {
        String iso3Country = Locale.getDefault().getISO3Country();
        return (iso3Country != null && iso3Country.equalsIgnoreCase("SWE"));
    }

    public static boolean isLocaleNorway() {
        String iso3Country = Locale.getDefault().getISO3Country();
        return (iso3Country != null && iso3Country.equalsIgnoreCase("NOR"));
    }

    public static boolean isLocaleFinland() {
        String iso3Country = Locale.getDefault().getISO3Country();
        return (iso3Country != null && iso3Country.equalsIgnoreCase("FIN"));
    }


    /**
     * Returns the SIM provider's two-letter country code, which is empty when no SIM is present.
     */
    public static String getSimCountryIso2(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();

    }

    /**
     * Joins the manufacturer and model with one space and logs the result.
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        String modelName = manufacturer + " " + model;

        Log.d("Utils", modelName);
        return modelName;
    }

    /**
     * Appends a fixed suffix to versionName; returns "" when the package lookup fails.
     */
    public static String getAppVersionWithBuild(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName + ".40169";
            Log.d("Utils", version);
        } catch (NameNotFoundException e) {
            Log.d("Utils", "Version not found");
        }
        return version;
    }


    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, checked against the internal data partition.
     */
    public static boolean hasEnoughFreeSpace() {
        long requiredSpace = 10 * 1024 * 1024;
        return hasFreeSpace(requiredSpace);
    }

    /**
     * Strictly greater: exactly requiredSpace bytes free still returns false.
     */
    public static boolean hasFreeSpace(long requiredSpace) {
        File path = Environment.getDataDirectory();

        long size = path.getFreeSpace();

        Log.d("data directory ", "size " + Long.toString(size));

        return size > requiredSpace;
    }


    /**
     * context must be an Activity, since it is cast for the isFinishing check; the check stops a
     * popup from being shown on a closing screen.
     */
    public static void showPopupAlert(Context context, String title, String content, View view) {

        if (context != null && !((Activity) context).isFinishing()) {

            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = layoutInflater.inflate(R.layout.popup_window_alert, null);
            // The final true makes the popup focusable, so it takes touches and the back key while
            // open.
            final PopupWindow popupWindow = new PopupWindow(
                    popupView, context.getResources().getDimensionPixelOffset(R.dimen.popup_width),
                    context.getResources().getDimensionPixelOffset(R.dimen.popup_height), true);
            TextView tvTitle = popupView.findViewById(R.id.popup_window_alert_textview_title);
            tvTitle.setText(title);
            TextView tvContent = popupView.findViewById(R.id.popup_window_alert_textview_content);
            tvContent.setText(content);

            TextView btnOk = popupView.findViewById(R.id.popup_window_alert_textview_ok);
            btnOk.setText(context.getString(R.string.ok));

            // The OK button is the only way to close the popup here, because the close button is
            // hidden below.
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }

                }
            });

            TextView btnClose = popupView.findViewById(R.id.popup_window_alert_textview_close);
            btnClose.setVisibility(View.GONE);
            // view supplies the window token and is not an anchor; the popup is centred on the
            // screen with no offset.
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Calls showPopupAlert with the localized error title, so the same Activity and view rules
     * apply.
     */
    public static void showPopupError(Context context, String content, View parentView) {

        showPopupAlert(context, context.getString(R.string.error), content, parentView);
    }


    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Reads metadata strings and ints even when absent, storing nulls or the metadata's int
     * defaults, so bundleToMediaInfo always finds those keys. The release date, images, custom
     * data and tracks are written only when present.
     */
    public static Bundle mediaInfoToBundle(final MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return null;
        }
        final MediaMetadata metaData = mediaInfo.getMetadata();
        Bundle bundle = new Bundle();
        bundle.putString(MediaMetadata.KEY_TITLE,
                metaData.getString(MediaMetadata.KEY_TITLE));
        bundle.putString(MediaMetadata.KEY_SUBTITLE,
                metaData.getString(MediaMetadata.KEY_SUBTITLE));
        bundle.putString(MediaMetadata.KEY_ALBUM_TITLE,
                metaData.getString(MediaMetadata.KEY_ALBUM_TITLE));
        bundle.putString(MediaMetadata.KEY_ALBUM_ARTIST,
                metaData.getString(MediaMetadata.KEY_ALBUM_ARTIST));
        bundle.putString(MediaMetadata.KEY_COMPOSER,
                metaData.getString(MediaMetadata.KEY_COMPOSER));
        bundle.putString(MediaMetadata.KEY_SERIES_TITLE,
                metaData.getString(MediaMetadata.KEY_SERIES_TITLE));

        bundle.putInt(MediaMetadata.KEY_SEASON_NUMBER,
                metaData.getInt(MediaMetadata.KEY_SEASON_NUMBER));
        bundle.putInt(MediaMetadata.KEY_EPISODE_NUMBER,
                metaData.getInt(MediaMetadata.KEY_EPISODE_NUMBER));

        // Stored as epoch milliseconds; bundleToMediaInfo restores it only when the value is above
        // 0.
        Calendar releaseDate = metaData.getDate(MediaMetadata.KEY_RELEASE_DATE);
        if (releaseDate != null) {
            bundle.putLong(MediaMetadata.KEY_RELEASE_DATE,
                    releaseDate.getTimeInMillis());
        }
        bundle.putInt(KEY_MEDIA_TYPE, mediaInfo.getMetadata().getMediaType());
        // The content id is stored under the movie-urls key, and bundleToMediaInfo passes it back
        // to the builder as the content id.
        bundle.putString(KEY_MOVIE_URLS, mediaInfo.getContentId());
        bundle.putString(MediaMetadata.KEY_STUDIO,
                metaData.getString(MediaMetadata.KEY_STUDIO));
        bundle.putString(KEY_CONTENT_TYPE, mediaInfo.getContentType());
        bundle.putInt(KEY_STREAM_TYPE, mediaInfo.getStreamType());
        bundle.putLong(KEY_STREAM_DURATION, mediaInfo.getStreamDuration());
        // Images are reduced to their URL strings; other WebImage fields such as size are not
        // kept.
        if (!metaData.getImages().isEmpty()) {

            ArrayList<String> imageUrls = new ArrayList<>();

            for (WebImage image : metaData.getImages()) {
                imageUrls.add(image.getUrl().toString());
            }

            bundle.putStringArrayList(KEY_IMAGES, imageUrls);
        }

        JSONObject customData = mediaInfo.getCustomData();
        if (customData != null) {
            bundle.putString(KEY_CUSTOM_DATA, customData.toString());
        }

        // Each track becomes one JSON object in an array; if any put fails, the whole track-data
        // key is left out.
        if (mediaInfo.getMediaTracks() != null
                && !mediaInfo.getMediaTracks().isEmpty()) {
            try {
                JSONArray tracks = new JSONArray();
                for (MediaTrack track : mediaInfo.getMediaTracks()) {
                    JSONObject trackData = new JSONObject();
                    trackData.put(KEY_TRACK_NAME, track.getName());
                    trackData.put(KEY_TRACK_CUSTOM_ID, track.getContentId());
                    trackData.put(KEY_TRACK_ID, track.getId());
                    trackData.put(KEY_TRACK_LANGUAGE, track.getLanguage());
                    trackData.put(KEY_TRACK_TYPE, track.getType());
                    // A subtype of -1 is left out, and the reader then sets no subtype on the
                    // rebuilt track.
                    if (track.getSubtype() != -1) {
                        trackData.put(KEY_TRACK_SUBTYPE, track.getSubtype());
                    }
                    if (track.getCustomData() != null) {
                        trackData.put(KEY_TRACK_CUSTOM_DATA, track
                                .getCustomData().toString());
                    }
                    tracks.put(trackData);
                }
                bundle.putString(KEY_TRACK_DATA, tracks.toString());
            } catch (JSONException e) {
                Log.d("Utils", "mediaInfoToBundle(): Failed to convert Tracks data to json");
            }
        }

        return bundle;
    }

    /**
     * Builds a buffered MP4 movie item with fixed album and studio strings and an empty subtitle.
     * The image is added only for a non-empty URL.
     */
    public static MediaInfo buildMediaInfo(String imageUrl, String movieUrl) {

        try {
            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            movieMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, "SampleTV");
            movieMetadata.putString(MediaMetadata.KEY_STUDIO, "SampleTV");
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "");

            if (imageUrl != null && !imageUrl.isEmpty()) {
                movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
            }

            // Any IllegalArgumentException raised while building, for example from the content id,
            // is caught below and turned into a null result.
            return new MediaInfo.Builder(movieUrl)
                    .setContentType("video/mp4")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(movieMetadata)
                    .build();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Copies the four values into a new ShareItem with no checks, so nulls pass through.
     */
    public static ShareItem createShareItem(String link, String title, String thumbnail, String description) {
        ShareItem shareItem = new ShareItem();
        shareItem.setLink(link);
        shareItem.setTitle(title);
        shareItem.setThumbnail(thumbnail);
        shareItem.setDescription(description);

        return shareItem;
    }

    /**
     * Reverses mediaInfoToBundle using the same keys. Missing ints read as 0 and missing strings
     * as null.
     */
    public static MediaInfo bundleToMediaInfo(Bundle wrapper){
        if (wrapper == null) {
            return null;
        }
        MediaMetadata metaData = new MediaMetadata(wrapper.getInt(KEY_MEDIA_TYPE));
        metaData.putString(MediaMetadata.KEY_SUBTITLE,
                wrapper.getString(MediaMetadata.KEY_SUBTITLE));
        metaData.putString(MediaMetadata.KEY_TITLE,
                wrapper.getString(MediaMetadata.KEY_TITLE));
        metaData.putString(MediaMetadata.KEY_STUDIO,
                wrapper.getString(MediaMetadata.KEY_STUDIO));
        metaData.putString(MediaMetadata.KEY_ALBUM_ARTIST,
                wrapper.getString(MediaMetadata.KEY_ALBUM_ARTIST));
        metaData.putString(MediaMetadata.KEY_ALBUM_TITLE,
                wrapper.getString(MediaMetadata.KEY_ALBUM_TITLE));
        metaData.putString(MediaMetadata.KEY_COMPOSER,
                wrapper.getString(MediaMetadata.KEY_COMPOSER));
        metaData.putString(MediaMetadata.KEY_SERIES_TITLE,
                wrapper.getString(MediaMetadata.KEY_SERIES_TITLE));

        metaData.putInt(MediaMetadata.KEY_SEASON_NUMBER,
                wrapper.getInt(MediaMetadata.KEY_SEASON_NUMBER));
        metaData.putInt(MediaMetadata.KEY_EPISODE_NUMBER,
                wrapper.getInt(MediaMetadata.KEY_EPISODE_NUMBER));

        // A missing date reads as 0 and is skipped with the same > 0 test, so dates at or before
        // the epoch are dropped as well.
        long releaseDateLong = wrapper.getLong(MediaMetadata.KEY_RELEASE_DATE, 0);
        if (releaseDateLong > 0) {
            Calendar releaseDate = Calendar.getInstance();
            releaseDate.setTimeInMillis(releaseDateLong);
            metaData.putDate(MediaMetadata.KEY_RELEASE_DATE, releaseDate);
        }

        ArrayList<String> imageUrls = wrapper.getStringArrayList(KEY_IMAGES);
        if (imageUrls != null && !imageUrls.isEmpty()) {
            for (String url : imageUrls) {
                Uri uri = Uri.parse(url);
                metaData.addImage(new WebImage(uri));
            }
        }

        // Parse custom data.
        String customDataStr = wrapper.getString(KEY_CUSTOM_DATA);
        JSONObject customData = null;
        // Bad JSON is logged and leaves customData null instead of stopping the rebuild.
        if (!TextUtils.isEmpty(customDataStr)) {
            try {
                customData = new JSONObject(customDataStr);
            } catch (JSONException e) {
                Log.d("Utils", "Failed to deserialize the custom data string: "
                        + "custom data= " + customDataStr);
            }
        }
        // tracks stays null when there is no track key; an empty JSON array gives an empty list
        // instead.
        List<MediaTrack> tracks = null;
        if (wrapper.getString(KEY_TRACK_DATA) != null) {
            try {
                JSONArray tracksData = new JSONArray(
                        wrapper.getString(KEY_TRACK_DATA));
                // The list is created before the loop, so if one track fails to parse, the tracks
                // built before it are still used.
                tracks = new ArrayList<>();
                if (tracksData.length() > 0) {
                    for (int i = 0; i < tracksData.length(); i++) {
                        JSONObject current = (JSONObject) tracksData.get(i);
                        MediaTrack.Builder builder;
                        // Track id and type are required: a missing key throws JSONException and
                        // ends the loop. The other fields are optional, guarded by has().
                        builder = new MediaTrack.Builder(current.getLong(
                                KEY_TRACK_ID), current.getInt(KEY_TRACK_TYPE));
                        if (current.has(KEY_TRACK_NAME)) {
                            builder.setName(current.getString(KEY_TRACK_NAME));
                        }
                        if (current.has(KEY_TRACK_SUBTYPE)) {
                            builder.setSubtype(current
                                    .getInt(KEY_TRACK_SUBTYPE));
                        }
                        if (current.has(KEY_TRACK_CUSTOM_ID)) {
                            builder.setContentId(current
                                    .getString(KEY_TRACK_CUSTOM_ID));
                        }
                        if (current.has(KEY_TRACK_LANGUAGE)) {
                            builder.setLanguage(current
                                    .getString(KEY_TRACK_LANGUAGE));
                        }
                        if (current.has(KEY_TRACK_CUSTOM_DATA)) {
                            builder.setCustomData(
                                    new JSONObject(current
                                            .getString(KEY_TRACK_CUSTOM_DATA)));
                        }
                        tracks.add(builder.build());

                    }
                }
            } catch (JSONException e) {
                Log.d("Utils", "Failed to build media tracks from the wrapper bundle");
            }
        }
        MediaInfo.Builder builder;
        builder = new MediaInfo.Builder(
                wrapper.getString(KEY_MOVIE_URLS))
                .setStreamType(wrapper.getInt(KEY_STREAM_TYPE))
                .setContentType(wrapper.getString(KEY_CONTENT_TYPE))
                .setMetadata(metaData).setCustomData(customData)
                .setMediaTracks(tracks);

        // The duration is set only when the key exists and is not negative; otherwise the builder
        // keeps its own default.
        if (wrapper.containsKey(KEY_STREAM_DURATION)) {
            if (wrapper.getLong(KEY_STREAM_DURATION) >= 0) {
                builder.setStreamDuration(
                        wrapper.getLong(KEY_STREAM_DURATION));
            }
        }

        return builder.build();
    }

    public static String vimeoOembedUrl(String videoUrl) {

        if (videoUrl.isEmpty()) {
            return "";
        }

        String urlId = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
        if (urlId.length() > 0) {
            return AppConstants.VIMEO_OEMBED_URL + urlId;
        }
        return "";
    }

    public static String youtubeThumbnailUrl(String videoUrl) {
        if (!videoUrl.isEmpty()) {

            String urlId = videoUrl.substring(videoUrl.lastIndexOf("/"));
            if (!urlId.isEmpty()) {
                return "http://img.youtube.com/vi" + urlId + "/maxresdefault.jpg";
            }
        }

        return "";
    }



    /*
	 * Shows an alert dialog with message message
	 */
    public static void showAlert(String message, Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setNeutralButton("OK", null).create()
                .show();
    }


    /**
     * Shows the update alert only when the version name starts with "1." and isAfterDeadline
     * returns true. Any failure along the way is logged and ignored.
     */
    public static void checkForUpdate(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            Log.d("Utils", version);
            Log.d("Utils", "Today is after deadline " + Boolean.toString(AppUtils.isAfterDeadline()));
            if (version.startsWith("1.") && AppUtils.isAfterDeadline()) {

                showStyledAlert(context, context.getString(R.string.need_to_update));
            }

        } catch (NameNotFoundException e) {

            Log.d("Utils", "Version not found");
        } catch (Exception e) {

            Log.d("Utils", e.getMessage());
        }


    }

    /**
     * Parses a fixed timestamp in the default time zone and compares it with now; a parse failure
     * logs and returns false.
     */
    public static boolean isAfterDeadline() {
        boolean isAfter = false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date date = sdf.parse("20160829235959");

            Date currentDate = new Date();

            isAfter = currentDate.after(date);

        } catch (ParseException e) {
            Log.d("Utils", e.getMessage());
        } catch (Exception e) {
            Log.d("Utils", e.getMessage());
        }

        return isAfter;
    }


    /**
     * Stores the smaller screen side in pixels, capped at MAX_IMAGE_WIDTH and replaced by
     * DEFAULT_IMAGE_WIDTH when not positive, as IMAGE_WIDTH.
     */
    public static void saveImageDimensions(Context context) {

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int smallestWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

        if (smallestWidth >= AppConstants.MAX_IMAGE_WIDTH) {
            smallestWidth = AppConstants.MAX_IMAGE_WIDTH;
        } else if (smallestWidth <= 0) {
            smallestWidth = AppConstants.DEFAULT_IMAGE_WIDTH;
        }

        PreferenceHelper.saveIntPreference(context, "IMAGE_WIDTH", smallestWidth);

        // THUMBNAIL_RATIO is the thumbnail height in px over that width: with a 1080 px width and
        // a 540 px thumbnail_height it is 0.5. The float cast avoids integer division.
        float ratio = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_height) / (float) smallestWidth;
        PreferenceHelper.saveFloatPreference(context, "THUMBNAIL_RATIO", ratio);
    }

    /**
     * Each candidate is trimmed before the test, so a blank entry matches any str. A null list
     * gives false, and a null str throws when the list has entries.
     */
    public static boolean containsSubstring(String str, List<String> substrings) {
        if (substrings == null) {
            return false;
        } else {
            for (String substring : substrings) {
                if (str.contains(substring.trim())) {

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Null gives "" rather than throwing; otherwise it uses the medium date style of the default
     * locale.
     */
    public static String formatDate(Date date) {

        if (date == null) {
            return "";
        }

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        return df.format(date);
    }

    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        // The 24-hour time comes from a fixed pattern, so only the date part follows the locale.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        String time = sdf.format(date);

        return df.format(date) + " " + time;
    }

    public static String formatDateTimeShort(Date date) {
        if (date == null) {
            return "";
        }

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        String time = sdf.format(date);

        return df.format(date) + " " + time;
    }

    /**
     * Both Boolean flags are unboxed, so a null flag throws NullPointerException.
     * showWithoutSeconds is read only when showDateTime is true.
     */
    public static String formatDateOptionalTime(Date date, Boolean showDateTime, Boolean showWithoutSeconds) {

        if (showDateTime) {
            return (showWithoutSeconds) ? formatDateTimeShort(date) : formatDateTime(date);
        }

        return formatDate(date);
    }

    /**
     * Compares without regard to case; null list gives false, and a null str throws when the list
     * is not null.
     */
    public static boolean containsIgnoreCase(List<String> list, String str) {
        if (list != null) {

            String lowerString = str.toLowerCase();

            for (String temp : list) {
                if (temp.equalsIgnoreCase(lowerString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first match and changes the given list in place, returning that same list.
     * The break stops iteration right after the removal, because continuing the for-each after
     * remove would throw ConcurrentModificationException.
     */
    public static List<String> removeIgnoreCase(List<String> list, String str) {

        if (list != null) {

            String lowerString = str.toLowerCase();

            for (String temp : list) {
                if (temp.equalsIgnoreCase(lowerString)) {
                    list.remove(temp);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Returns a new array one longer with s last; the input array is unchanged and an empty array
     * gives {s}.
     */
    public static String[] appendString(String s, String[] array) {
        String[] strings = new String[array.length + 1];
        System.arraycopy(array, 0, strings, 0, array.length);
        strings[array.length] = s;
        return strings;
    }

    /**
     * On large layouts two cards share the width, with four margins taken off: 800 dp and an 8 dp
     * margin give (800 - 32) / 2 = 384 dp. Otherwise a card spans the full width, and the result
     * is converted to pixels.
     */
    public static int getCardWidth(Context context) {

        float screenWidth = AppUtils.getScreenWidthDp(context);
        int displayWidth;
        float cardWidth = screenWidth;
        if (AppUtils.isLargeScreenLayout(context)) {

            // The margin dimension is in px, and the width here is in dp.
            float margin = context.getResources().getDimension(R.dimen.card_margin) / context.getResources().getDisplayMetrics().density;

            //screen width less card margin
            cardWidth = (screenWidth - margin * 4) / 2;
        }


        displayWidth = (int) AppUtils.dpToPx(cardWidth, context);
        return displayWidth;
    }

    /**
     * Large layouts derive the height as 0.62 of the card width; other layouts use the fixed
     * card_height dimension.
     */
    public static int getCardHeight(Context context) {
        if (AppUtils.isLargeScreenLayout(context)) {
            return (int) (AppUtils.getCardWidth(context) * 0.62);
        }
        int displayHeight = context.getResources().getDimensionPixelSize(R.dimen.card_height);

        return displayHeight;
    }

    /**
     * The raw List type accepts a list of any element type.
     */
    public static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Unlike getSystemScreenWidth, this measures the window manager's default display, which can
     * exclude system decorations.
     */
    public static android.graphics.Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new android.graphics.Point(width, height);

    }



    /**
     * The positive button cancels the dialog, which also triggers any cancel listener.
     */
    public static void showErrorDialog(Context context, String errorString) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(errorString)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Returns null when the lookup fails for any reason, since every exception is swallowed.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;



        } catch (Exception e) {
        }
        return versionName;

    }

    /**
     * A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used
     * instead of a resource lookup.
     */
    public static String getAppLabel(Context context) {

        ApplicationInfo applicationInfo = context.getApplicationInfo();

        int stringId = applicationInfo.labelRes;

        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);

    }

    public static void showToast(Context context, int resourceId) {
        Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_LONG).show();
    }


    /**
     * Drops leftover milliseconds and shows hours only when nonzero: 3,723,000 ms gives "1:02:03"
     * and 65,000 ms gives "1:05". Unlike formatTimeHms, it has no range check.
     */
    public static String formatDuration(int millis) {
        int s = millis / 1000;
        int h = s / 3600;
        s = s % 3600;
        int m = s / 60;
        s = s % 60;

        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
