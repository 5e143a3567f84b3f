/*
 * Robolectric tests of the login screen, opened from the welcome screen with no Parse user logged
 * in. The submit and forgot helpers fill the fields, click, and return the latest toast at once,
 * so they capture messages from local checks. Server answers arrive later and are awaited with
 * Host.waitFor. The tests cover a partner login with its synced data and credentials that are
 * prefilled next time, the field and credential error messages, a normal user's topic, and
 * forgotten-password handling checked against the backend's log.
 */
package se.garvera.play.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.hko.screen.R;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.garvera.play.Host;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        Host.start();
        ParseUser.logOut();
    }

    /**
     * The welcome screen's login button leads to LoginActivity, which is returned cast.
     */
    private static LoginActivity open() {
        Activity welcome = Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        welcome.findViewById(R.id.activity_welcome_button_login).performClick();
        return (LoginActivity) Host.next(welcome);
    }

    /**
     * The toast is read right after the click, so only checks that run on the click are seen. A
     * server error must be awaited separately, as after the wrong password.
     */
    private static String submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.activity_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        login.findViewById(R.id.activity_login_button_login).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String forgot(LoginActivity login, String user) {
        ((EditText) login.findViewById(R.id.activity_login_username)).setText(user);
        login.findViewById(R.id.activity_login_textview_forgot_password).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void seededPartnerLogsInFromTheIntroAndIsPrefilledNextTime() {
        LoginActivity login = open();
        submit(login, "partner@hko.test", "password1");
        // Login first starts the next activity; the current user's save and the partner sync
        // finish after that, so both are awaited.
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ParseUser user = ParseUser.getCurrentUser();
        Host.waitFor(() -> !user.isDirty() && "Open Partner".equals(PreferenceHelper.getStringOrEmpty(login, "navbarTitle")));
        assertTrue(user.getString("deviceModel").length() > 0);
        assertTrue(user.getString("installedVersion").length() > 0);
        assertEquals("Welcome, Open Partner member!", PreferenceHelper.getStringOrEmpty(login, "text"));
        assertTrue(new File(PreferenceHelper.getStringOrEmpty(login, "partnerOpnpartner.png"), "partnerOpnpartner.png").exists());
        // The stored password must differ from the plain text. It is compared after trimming.
        assertNotEquals("password1", PreferenceHelper.getStringOrEmpty(login, "ENCRYPTED_PASSWORD").trim());
        assertTrue(Host.next(Host.next(login)) instanceof MainActivity);

        // A fresh login screen must fill both fields from the saved credentials, so the stored
        // encrypted password is turned back into the original text.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("partner@hko.test", ((EditText) again.findViewById(R.id.activity_login_username)).getText().toString());
        assertEquals("password1", ((EditText) again.findViewById(R.id.activity_login_password)).getText().toString());
    }

    @Test
    public void fieldChecksAndServerErrorsShowTheirMessages() {
        LoginActivity login = open();
        assertEquals("Please enter your e-mail and password", submit(login, " ", ""));
        assertEquals("Please enter your e-mail", submit(login, "", "password1"));
        assertEquals("Please enter your password", submit(login, "normal@hko.test", " "));
        submit(login, "normal@hko.test", "wrong");
        // A wrong password is rejected by the server, so its toast comes later and no current user
        // is left.
        Host.waitFor(() -> "Invalid username/password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ParseUser.getCurrentUser());

        // A normal user gets the freemium topic and no partner data.
        submit(login, "normal @hko.test", "password1");
        // Once the normal user's login has moved on, the user is subscribed to the freemium topic
        // and no partner title was stored.
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("freemium"));
        assertEquals("", PreferenceHelper.getStringOrEmpty(login, "navbarTitle"));
    }

    @Test
    public void forgotPasswordNeedsUsernameAndConnectionAndSignUpLinkWorks() {
        LoginActivity login = open();
        // The sign-up link goes to the privacy policy agreement before any sign-up form.
        login.findViewById(R.id.activity_login_textview_sign_up).performClick();
        assertTrue(Host.next(login) instanceof PrivacyPolicyAgreementActivity);
        assertEquals("Please enter your e-mail", forgot(login, " "));
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, a reset request shows the no-connection message instead of
        // calling the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(login.getString(R.string.no_connection_to_server), forgot(login, "normal@hko.test"));
        shadowOf(cm).setActiveNetworkInfo(online);
        // The address is sent trimmed, so the server finds the user and mails the reset link.
        Path serverLog = Paths.get("../backend/server.log");
        long logged = serverLog.toFile().length();
        forgot(login, " normal@hko.test ");
        Host.waitFor(() -> login.getString(R.string.reset_pwd).equals(ShadowToast.getTextOfLatestToast()));
        // The reset is confirmed by a toast and by the backend logging a reset mail for the
        // trimmed address.
        Host.waitFor(() -> mailLog(serverLog, logged).contains("sendPasswordResetEmail normal@hko.test"));
    }

    /**
     * Decodes the log from byte offset from to the end as UTF-8. For example, a log that was 1000
     * bytes before the request and 1200 after yields only bytes 1000 to 1199. A read failure
     * becomes an AssertionError, which fails the test.
     */
    private static String mailLog(Path log, long from) {
        try {
            byte[] all = Files.readAllBytes(log);
            return new String(all, (int) from, all.length - (int) from, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
