/*
 * Checks that the privacy policy row in settings opens a page titled with the privacy policy
 * string and loads the policy URL. The URL constant and the shownUrl helper are also used by the
 * sign-up tests.
 */
package se.garvera.play.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.hko.screen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.garvera.play.Host;
import se.garvera.play.ui.settings.MyProfileTest;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    static final String POLICY = "https://helsinginkaupunginorkesteri.fi/en/privacy-policy";

    /**
     * Reports the last URL loaded into the screen's web view, found by its id, as recorded by the
     * Robolectric shadow.
     */
    static String shownUrl(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.fragment_webpage_webView)).getLastLoadedUrl();
    }

    @Test
    public void settingsRowOpensThePolicyPage() {
        Host.start();
        // The activity started from settings row 4 must carry the privacy policy title.
        AppCompatActivity policy = (AppCompatActivity) Host.next(MyProfileTest.settingsRow(4));
        assertEquals(policy.getString(R.string.privacy_policy), policy.getSupportActionBar().getTitle());
        assertEquals(POLICY, shownUrl(policy));
    }
}
