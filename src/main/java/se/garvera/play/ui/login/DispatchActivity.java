package se.garvera.play.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import se.garvera.play.app.AppConstants;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.util.PreferenceHelper;

/**
 * Launcher: the very first start shows the intro (WelcomeActivity); every later start, and every
 * return after login or sign-up, opens MainActivity for the logged-in or anonymous user.
 */
public class DispatchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The anonymous trial starts on the first launch and is never reset.
        if (PreferenceHelper.getLongPreference(this, AppConstants.TrialPreferences.PREF_APP_TRIAL_START_DATE) == 0) {
            PreferenceHelper.saveDate(this, new Date(), AppConstants.TrialPreferences.PREF_APP_TRIAL_START_DATE);
        }

        Intent intent;
        // The default true means a fresh install shows the intro. The flag is cleared before the
        // intro starts, so the next launch opens MainActivity even if the intro was never closed.
        if (PreferenceHelper.getBooleanPreference(this, AppConstants.PREF_SHOWING_INTRO, true)) {
            // The intro is shown once; from then on it is only replayed from the settings.
            PreferenceHelper.saveBooleanPreference(this, AppConstants.PREF_SHOWING_INTRO, false);
            // This starts without EXTRA_SHOWING_INTRO, which WelcomeActivity reads as the first
            // start.
            intent = new Intent(this, WelcomeActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        // Finished, so going back from the next screen does not land on this launcher.
        finish();
    }
}
