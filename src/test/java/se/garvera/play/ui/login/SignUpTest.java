/*
 * Robolectric tests of sign-up, reached from the welcome screen through the privacy policy
 * agreement. The submit helper fills the form and, when a key is given, ticks the key box and
 * enters the key. The signedUp helper waits until the form has handed over to DispatchActivity and
 * the new user has been saved, then returns it. The tests check that a valid partner key makes a
 * partner account with a trial end date and a topic subscription. They also check that blank
 * fields, a bad e-mail, or a closed or unknown key stop sign-up, while unticking the key box gives
 * a normal account.
 */
package se.garvera.play.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.hko.screen.R;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.garvera.play.Host;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void setUp() {
        Host.start();
        ParseUser.logOut();
    }

    /**
     * The agreement screen must show the policy page before Agree leads on to the form.
     */
    private static SignUpActivity open() {
        Activity welcome = Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        welcome.findViewById(R.id.activity_welcome_button_sign_up).performClick();
        Activity agreement = Host.next(welcome);
        assertEquals(PrivacyPolicyTest.POLICY, PrivacyPolicyTest.shownUrl(agreement));
        agreement.findViewById(R.id.activity_privacy_policy_agreement_button_agree).performClick();
        return (SignUpActivity) Host.next(agreement);
    }

    /**
     * A null key leaves the key box as it is, without unticking it. That is why the last test
     * unticks it itself before signing up without a key.
     */
    private static void submit(SignUpActivity form, String email, String password, String key) {
        ((EditText) form.findViewById(R.id.activity_signup_username_edit_text)).setText(email);
        ((EditText) form.findViewById(R.id.activity_signup_password_edit_text)).setText(password);
        if (key != null) {
            ((CheckBox) form.findViewById(R.id.activity_signup_key_checkbox)).setChecked(true);
            ((EditText) form.findViewById(R.id.activity_signup_key_edit_text)).setText(key);
        }
        form.findViewById(R.id.activity_signup_button_signup).performClick();
    }

    private static ParseUser signedUp(SignUpActivity form) {
        Host.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertTrue(Host.next(form) instanceof DispatchActivity);
        ParseUser user = ParseUser.getCurrentUser();
        // Waiting until the user is no longer dirty ensures its fields are saved before they are
        // read.
        Host.waitFor(() -> !user.isDirty());
        return user;
    }

    @Test
    public void policyLinkWorksAndOpenKeyCreatesPartnerAccount() {
        SignUpActivity form = open();
        TextView text = form.findViewById(R.id.activity_signup_textview_accept_policy);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals(PrivacyPolicyTest.POLICY, PrivacyPolicyTest.shownUrl(Host.next(form)));

        // The timestamp makes the address new on each run, so repeated runs against the same
        // backend do not clash with an existing account.
        String email = "key" + System.currentTimeMillis() + "@hko.test";
        submit(form, email, "password1", "OPENKEY");
        ParseUser user = signedUp(form);
        assertEquals(email, user.getEmail());
        assertEquals(4, user.getInt("accountType"));
        assertEquals("partnerOpn", user.getString("relatedPartnerID"));
        // The partner's trial duration (30 days) from now.
        assertEquals(30, Math.round((user.getDate("validTo").getTime() - System.currentTimeMillis()) / 864e5));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Open_Partner"));
    }

    @Test
    public void fieldChecksAndWrongOrClosedKeysStopSignUpButNoKeyMakesNormalAccount() {
        SignUpActivity form = open();
        submit(form, "", " ", null);
        assertEquals("Please enter your e-mail and enter your password.", ShadowToast.getTextOfLatestToast());
        submit(form, "not-an-email", "password1", null);
        assertEquals(form.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());

        String wrongKey = form.getString(R.string.wrong_premium_key);
        for (String key : new String[] {"CLOSEDKEY", "NOSUCHKEY"}) {
            // Resetting the toasts stops the wait from matching the previous key's message, so
            // each key must produce its own rejection.
            ShadowToast.reset();
            submit(form, "k" + System.currentTimeMillis() + "@hko.test", "password1", key);
            Host.waitFor(() -> wrongKey.equals(ShadowToast.getTextOfLatestToast()));
        }
        // After both rejected keys no user is logged in and the form has started nothing.
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(form).peekNextStartedActivity());

        // Unticking the key box withdraws the key: a normal account, and no channel of a rejected partner.
        ((CheckBox) form.findViewById(R.id.activity_signup_key_checkbox)).setChecked(false);
        submit(form, "plain" + System.currentTimeMillis() + "@hko.test", "password1", null);
        ParseUser user = signedUp(form);
        // Without a key the account type is 1 and no trial end date is set, unlike the partner
        // account's type 4.
        assertEquals(1, user.getInt("accountType"));
        assertNull(user.getDate("validTo"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Closed_Partner"));
    }
}
