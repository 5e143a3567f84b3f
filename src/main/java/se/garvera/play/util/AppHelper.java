/*
 * Static lookups of what the flavor offers: fixed app and anonymous-user types, strings and string
 * arrays from resources, and web links from WebUtil. Methods without a Context parameter read
 * their strings through AppController's context. infoMenu and infoLinkMenu filter the same seven
 * links in the same order, so their results line up index by index.
 */
package se.garvera.play.util;

import android.content.Context;

import com.hko.screen.R;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.app.AppController;
import se.garvera.play.app.Brand;

/**
 * What the current flavor offers: its app type, menus, links and texts.
 */
public class AppHelper {

    public enum AppType { free, premium }

    public enum AnonymType { forbidPlay }

    public static AppType appType() {
        return AppType.premium;
    }

    public static AnonymType anonymType() {
        return AnonymType.forbidPlay;
    }

    public static String inAppProduct() {
        return text(R.string.in_app_product);
    }

    public static String base64PublickKey() {
        return text(R.string.billing_public_key);
    }

    public static String orchestra(Context context) {
        return context.getString(R.string.orchestra_name);
    }

    public static String orchestraAddress() {
        return text(R.string.orchestra_address);
    }

    public static String orchestraInfo(Context context) {
        return context.getString(R.string.orchestra_info);
    }

    public static boolean shouldShowBuyingTicket() {
        // Ticket buying is offered only when the flavor's ticket link is not empty.
        return !WebUtil.buyTicketUrl().isEmpty();
    }

    public static String[] welcomeTitles(Context context) {
        return context.getResources().getStringArray(R.array.welcome_titles);
    }

    public static String[] welcomeTexts(Context context) {
        return context.getResources().getStringArray(R.array.welcome_texts);
    }

    /** The settings rows; this flavor has no tell-a-friend row. */
    public static String[] settingsMenu(Context context, String brand) {
        List<String> rows = new ArrayList<>();
        String[] all = context.getResources().getStringArray(R.array.settings_menu);
        for (int i = 0; i < all.length; i++) {
            // Index 2 is skipped only when brand equals the HKO flavor; example: five rows with
            // that brand leave rows 0, 1, 3 and 4, while any other brand keeps all five.
            if (i != 2 || !Brand.HKO.flavor.equals(brand)) rows.add(all[i]);
        }
        return rows.toArray(new String[0]);
    }

    /** The information rows' titles, one for each link that infoLinkMenu returns. */
    public static String[] infoMenu(Context context) {
        String[] titles = context.getResources().getStringArray(R.array.info_menu);
        String[] links = allInfoLinks();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < links.length; i++) {
            // titles[i] is paired with links[i], so the info_menu array must list its titles in
            // allInfoLinks order and hold at least seven entries, or this index runs past its end.
            if (!links[i].isEmpty()) rows.add(titles[i]);
        }
        return rows.toArray(new String[0]);
    }

    /** The information rows' links, only those this flavor has. */
    public static String[] infoLinkMenu() {
        List<String> rows = new ArrayList<>();
        for (String link : allInfoLinks()) {
            if (!link.isEmpty()) rows.add(link);
        }
        return rows.toArray(new String[0]);
    }

    private static String[] allInfoLinks() {
        // This order sets the order of the information rows; an empty entry is a link the flavor
        // lacks and drops out of both menus.
        return new String[] {WebUtil.orchestraUrl(), WebUtil.facebookUrl(), WebUtil.twitterUrl(),
                WebUtil.youtubeUrl(), WebUtil.instagramUrl(), WebUtil.commonQuestionsUrl(),
                WebUtil.buyTicketUrl()};
    }

    private static String text(int id) {
        // Lets the getters without a Context read resources, which relies on AppController already
        // holding a context when they are called.
        return AppController.getInstance().getContext().getString(id);
    }
}
