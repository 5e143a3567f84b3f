/*
 * Holds the fixed values the app shares between its parts: playback state and quality codes, key
 * suffixes, web service URL prefixes, intent extra and preference key names, service action
 * strings, fragment tags, and billing and plan values. Every member is static, so readers and
 * writers of a key meet on the same value. Changing a string here also changes where stored
 * preferences are looked up, so values saved under the old name are no longer found.
 */
package se.garvera.play.app;

/**
 * Constants used by the application.
 */
public class AppConstants
{
    public static final String THUMBNAIL_TYPE = "thumbnail";
    public static final String IMAGE_TYPE = "image";

    /**
     * Player state codes 0 to 6 are all distinct, so any of them can be compared with == or used
     * as a switch case.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_ENDED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_CANCELLED = 5;
    public static final int STATE_TIMEOUT = 6;

    /**
     * A negative marker for an absent position, outside the valid range of zero and up.
     */
    public static final int NO_POSITION = -1;

    public static final int QUALITY_AUTO = 0;
    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_HIGH = 2;

    public static final int MAX_RETRIES = 4;

    /**
     * These are key suffixes; appended to a base such as "x" they give "x_url", "x_vinfo_url" and
     * "x_thumb".
     */
    public static final String URL_SUFFIX = "_url";
    public static final String VIMEO_INFO_URL_SUFFIX = "_vinfo_url";
    public static final String THUMB_SUFFIX = "_thumb";

    public static final int THUMBNAIL_SIZE = 600;

    /**
     * The oEmbed prefix already ends in the percent-encoded https%3A//vimeo.com/, so only a video
     * id is appended, and that id must itself be URL-safe.
     */
    public static final String VIMEO_OEMBED_URL = "https://vimeo.com/api/oembed.json?url=https%3A//vimeo.com/";
    public static final String VIMEO_PLAYER_URL = "https://player.vimeo.com/";
    public static final String YOUTUBE_SHORT_URL = "https://youtu.be/";

    /**
     * Intent extra keys are matched exactly, and the seek key is lower case while the others are
     * upper case, so each must be used as written.
     */
    public static final String EXTRA_SEEK_POSITION = "seek_position";
    public static final String EXTRA_CURRENT_POSITION = "CURRENT_POSITION";
    public static final String EXTRA_COMMAND = "COMMAND";
    public static final String EXTRA_IMAGE_WIDTH = "IMAGE_WIDTH";
    public static final String EXTRA_THUMBNAIL_RATIO = "THUMBNAIL_RATIO";

    public static final String EXTRA_DURATION_IN_SECONDS = "DURATION_IN_SECONDS";
    public static final String EXTRA_COMPLETION = "COMPLETION";

    public static final int DEFAULT_IMAGE_WIDTH = 600; // Default image width that is requested
    public static final int MAX_IMAGE_WIDTH = 1280; // Max image resolution width
    /**
     * 16 divided by 9 is 1.7777…, rounded here to 1.7778.
     */
    public static final float ASPECT_RATIO_16_9 = 1.7778f;

    /**
     * Decimal degrees, 57.7 north and 11.98 east; the threshold below is a plain fraction with no
     * unit.
     */
    public static final double LATITUDE_GOTHENBURG = 57.7;
    public static final double LONGITUDE_GOTHENBURG = 11.98;
    public static final double MAP_THRESHOLD = 0.65; // Current map transition threshold

    /**
     * SharedPreferences key names; a value is found only under the exact string it was saved with.
     */
    public static final String PREF_SHOWING_INTRO = "SHOWING_INTRO";
    public static final String PREF_COUNTRY = "COUNTRY";
    public static final String PREF_STREAMING_QUALITY = "STREAMING_QUALITY";
    public static final String PREF_VIDEO_QUALITY = "VIDEO_QUALITY";

    public static String PREFERENCES_NAME = "com.gsoplay.pref";
    public static final String PREF_HAS_SET_USER_ACL = "HAS_SET_USER_ACL";
    public static final String PREF_FAVORITE_CONCERTS = "FAVORITE_CONCERTS";
    public static final String PREF_FAVORITE_CONCERTS_UPDATED_AT = "FAVORITE_CONCERTS_UPDATED_AT";

    public static final String IMAGES_DIR = "images";
    public static final String PARTNER_IMAGE_FILE = "partner.png";
    public static final String NAVBAR_IMAGE_FILE = "navbar.png";

    public static final String NAVBAR_TITLE_KEY = "navbarTitle";
    public static final String TEXT_KEY = "text";

    public static final String LAYER_ONE = "l1";
    public static final String LAYER_TWO = "l2";

    // Data sources
    public static final int SOURCE_REMOTE = 1;
    public static final int SOURCE_LOCAL = 2;

    // Sort direction
    public static final int SORT_NONE = 0;
    /**
     * SORT_BY_DATE holds the same 1 as SORT_ASCENDING, so a value of 1 alone cannot tell the two
     * apart.
     */
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;
    public static final int SORT_BY_DATE = 1;

    /**
     * Media type names are upper case, and equals compares them case by case.
     */
    public static final String TYPE_AUDIO = "AUDIO";
    public static final String TYPE_VIDEO_HD = "VIDEO_HD";
    public static final String TYPE_VIDEO_SD = "VIDEO_SD";

    public static final String TMP_AUDIO_FILE = "tmp_audio";

    public static final String PREF_SUBSCRIBED_GOTHENBURG = "SUBSCRIBED_GOTHENBURG";

    /**
     * Fields of a nested interface are implicitly public static final, so these action strings act
     * like the constants above.
     */
    public interface ServiceActions
    {
        String ACTION_MAIN = "se.garvera.play.action.main";
        String ACTION_START_FOREGROUND = "se.garvera.play.action.startforeground";
        String ACTION_STOP_FOREGROUND = "se.garvera.play.action.stopforeground";
        String ACTION_PLAY = "se.garvera.play.action.play";
        String ACTION_PAUSE = "se.garvera.play.action.pause";
        String ACTION_SEEK = "se.garvera.play.action.seek";
    }

    public interface RequestCodes
    {
        int NOTIFICATION_REQUEST_CODE = 101;
    }

    public interface TrialPreferences
    {
        String PREF_APP_TRIAL_START_DATE = "APP_TRIAL_START_DATE";
    }

    public static final String TAG_MY_PROFILE = "MY_PROFILE";
    public static final String TAG_WEB_FRAGMENT = "WEB_FRAGMENT";
    public static final String TAG_CONCERT_MENU = "CONCERT_MENU_TAG";

    // Tags for various fragments
    public static final String TAG_UPDATE_PREMIUM = "UPDATE_PREMIUM_TAG";
    public static final String TAG_BUY_PREMIUM = "BUY_PREMIUM_TAG";
    public static final String TAG_INFO = "INFO_FRAGMENT_TAG";

    public static final String PREMIUM_QUERY_DATE_KEY = "QUERY_PREMIUM_DATE";
    public static final String PREMIUM_QUERY_SUM_KEY = "QUERY_PREMIUM_SUM";
    public static final int RETRY_LIMIT = 3;
    /**
     * 60 * 60 * 24 * 7 * 1000 is 604,800,000 ms, computed in int arithmetic; it stays below
     * Integer.MAX_VALUE of 2,147,483,647, so the long and int fields hold the same value.
     */
    public static final long ONE_WEEK_MILLIS = 60 * 60 * 24 * 7 * 1000; // 1 week
    public static final int ONE_WEEK_MILLIS_INT = 60 * 60 * 24 * 7 * 1000; // 1 week

    public static final String YEARLY_SUBSCRIPTION_SKU = "gsoplay_yearly_subscription";
    /**
     * 183 is 365 / 2 = 182.5 rounded up.
     */
    public static final int HALF_YEAR_DAYS = 183;
    /**
     * Plan names are lower case strings, compared exactly.
     */
    public static final String PLAN_FREEMIUM = "freemium";
    public static final String PLAN_PREMIUM = "premium";

    public static final int PRIORITY_HIGH = 1;
}
