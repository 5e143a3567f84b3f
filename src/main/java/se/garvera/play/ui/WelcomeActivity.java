package se.garvera.play.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.hko.screen.R;

import se.garvera.play.ui.login.LoginActivity;
import se.garvera.play.ui.login.PrivacyPolicyAgreementActivity;
import se.garvera.play.util.AppHelper;

/**
 * Intro slides with the way to log in or sign up. Started by the dispatcher on the very first
 * start (no extra), from the login menu and profile row (SHOWING_INTRO false), and from the
 * settings to replay the intro (SHOWING_INTRO true), where the login and sign-up buttons are
 * hidden.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Whether the extra is present, not its value, tells the first start from later ones. Its
     * value only decides whether the login and sign-up buttons are hidden.
     */
    public static final String EXTRA_SHOWING_INTRO = "SHOWING_INTRO";

    private boolean firstStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Only a start without the extra counts as the first start. On that start, closing this
        // screen has to open MainActivity.
        firstStart = !getIntent().hasExtra(EXTRA_SHOWING_INTRO);
        boolean replayingIntro = getIntent().getBooleanExtra(EXTRA_SHOWING_INTRO, false);

        ViewPager viewPager = findViewById(R.id.activity_welcome_viewpager);
        // There is one slide per entry in the welcome titles array, so a new slide needs a new
        // title.
        viewPager.setAdapter(new SlidePagerAdapter(getSupportFragmentManager(),
                AppHelper.welcomeTitles(this).length));

        findViewById(R.id.activity_welcome_button_login).setOnClickListener(this);
        findViewById(R.id.activity_welcome_button_sign_up).setOnClickListener(this);
        findViewById(R.id.activity_welcome_button_close).setOnClickListener(this);

        // The whole button row is hidden at once.
        if (replayingIntro) {
            findViewById(R.id.activity_welcome_buttons).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_welcome_button_login) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (id == R.id.activity_welcome_button_sign_up) {
            // The privacy policy is agreed to first; it then opens the sign-up form.
            startActivity(new Intent(this, PrivacyPolicyAgreementActivity.class));
        } else if (id == R.id.activity_welcome_button_close) {
            // On the first start there is nothing below this screen, so the anonymous user goes
            // on to the main screen.
            if (firstStart) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        }
    }

    /**
     * Slide fragments that go off screen are destroyed and their state is saved, so each slide
     * must rebuild itself from its position.
     */
    private static class SlidePagerAdapter extends FragmentStatePagerAdapter {
        private final int count;

        SlidePagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position) {
            return SliderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return count;
        }
    }
}
