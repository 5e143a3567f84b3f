/*
 * Builds the My profile settings screen from the current user: a newsletter switch, a membership
 * line, and rows for login, logout and upgrading a subscription. The app type, login state and
 * account type, read from UserHelper when the view is created, decide which rows show and which
 * react to clicks. One onClick handles all clicks. Login opens WelcomeActivity, the subscription
 * row swaps in UpgradePremiumFragment, and logout asks for confirmation in a popup before clearing
 * the Parse session and cached data and returning to LoginActivity.
 */
package se.garvera.play.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.hko.screen.R;
import com.parse.ParseUser;

import java.text.MessageFormat;
import java.util.Date;

import se.garvera.play.app.AccountType;
import se.garvera.play.app.AppConstants;
import se.garvera.play.app.AppController;
import se.garvera.play.network.NetworkManager;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.premium.UpgradePremiumFragment;
import se.garvera.play.ui.login.LoginActivity;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.UserHelper;

/**
 * Settings>My profile screen
 */

public class MyProfileFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private String tag = "MyProfileFragment";
    private LinearLayout logoutRow;
    private LinearLayout loggedInRows;
    private LinearLayout loginRow;
    private LinearLayout subscriptionRow;

    public MyProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.settings_my_profile));

        SwitchCompat switchNewsletter = view.findViewById(R.id.switch_newsletters);
        // The switch is set before the listener is attached, so the initial state is not written
        // back through onCheckedChanged.
        switchNewsletter.setChecked(UserHelper.INSTANCE.getNewsLetter());
        switchNewsletter.setOnCheckedChangeListener(this);

        subscriptionRow = view.findViewById(R.id.row_subscription);
        // Free builds hide the subscription row. For other builds it is clickable only when the
        // user is premium, and otherwise stays visible without a listener.
        if (AppHelper.appType() == AppHelper.AppType.free) {
            subscriptionRow.setVisibility(View.GONE);
        } else if (UserHelper.INSTANCE.isUserPremium()) {
            subscriptionRow.setOnClickListener(this);
        }

        loggedInRows = view.findViewById(R.id.rows_logged_in);

        loginRow = view.findViewById(R.id.row_login);

        logoutRow = view.findViewById(R.id.row_logout);
        logoutRow.setOnClickListener(this);

        loginRow.setOnClickListener(this);

        TextView emailTextView = view.findViewById(R.id.textView_login_as);
        TextView membershipTextView = view.findViewById(R.id.textView_membership);

        StringBuilder builder = new StringBuilder().append(getString(R.string.login_as)).append(" ").append(UserHelper.INSTANCE.getUserEmail());
        emailTextView.setText(builder.toString());

        if (!UserHelper.INSTANCE.isUserLoggedIn()) {
            loggedInRows.setVisibility(View.GONE);
            loginRow.setVisibility(View.VISIBLE);
        } else {
            // Normal accounts always show free membership. Other accounts show an end date when
            // one is set, and free membership when it is null.
            if (UserHelper.INSTANCE.isUserType(AccountType.NORMAL)) {
                membershipTextView.setText(getString(R.string.free_membership));
            } else {
                Date date = UserHelper.INSTANCE.getUserValidTo();
                if (date != null) {
                    String dateText = AppUtils.formatDate(date);
                    String template;

                    // Trial and campaign accounts get the trial wording; every other non-normal
                    // account gets the premium-until wording.
                    if (UserHelper.INSTANCE.isUserType(AccountType.TRIAL) || UserHelper.INSTANCE.isUserType(AccountType.CAMPAIGN)) {
                        // The strings use %@ as their placeholder. Turning it into {0} lets
                        // MessageFormat insert the date, so a template such as 'until %@' becomes
                        // 'until {0}' and then carries the formatted date.
                        template = getString(R.string.premium_trial_util).replace("%@", "{0}");
                    } else {
                        template = getString(R.string.premium_until).replace("%@", "{0}");
                    }

                    String membershipText = MessageFormat.format(template, dateText);
                    membershipTextView.setText(membershipText);
                } else {
                    membershipTextView.setText(getString(R.string.free_membership));
                }
            }
        }

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each toggle is saved straight away through UserHelper.
        UserHelper.INSTANCE.saveGetNewsletter(isChecked);

    }

    @Override
    public void onClick(View v) {

        if (v == logoutRow) {
            // Logout is offered only while a network connection is available. Otherwise a long
            // toast shows the no_connection_to_server text.
            if (AppController.getInstance().isNetworkAvailable()) {
                showLogoutConfirm();
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_connection_to_server), Toast.LENGTH_LONG).show();
            }
        }

        // The logout check above is separate, but a view can match only one of these rows, so at
        // most one branch runs.
        if (v == loginRow) {
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            // Opens the welcome screen with its intro turned off.
            intent.putExtra(WelcomeActivity.EXTRA_SHOWING_INTRO, false);
            startActivity(intent);
        } else if (v == subscriptionRow) {
            UpgradePremiumFragment fragment = new UpgradePremiumFragment();
            FragmentManager fragmentManager = getFragmentManager();

            // The transaction goes on the back stack, so Back returns to this profile screen.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, AppConstants.TAG_MY_PROFILE)
                    .addToBackStack(AppConstants.TAG_MY_PROFILE).commit();

            if (getActivity() != null) {
                getActivity().setTitle(getString(R.string.premium));
            }
        }
    }

    public void showLogoutConfirm() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_window_alert, null);
        // The last argument makes the popup focusable, so it takes touches and key events until
        // dismissed.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                getResources().getDimensionPixelOffset(R.dimen.popup_width),
                getResources().getDimensionPixelOffset(R.dimen.popup_height), true);

        TextView textViewOk = popupView.findViewById(R.id.popup_window_alert_textview_ok);
        TextView textViewContent = popupView.findViewById(R.id.popup_window_alert_textview_content);
        textViewContent.setText(getString(R.string.confirm_logout));

        textViewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out and clears caches first, then closes the popup and this activity before
                // opening the login screen.
                logOutUser();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                getActivity().finish();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                Toast.makeText(getActivity(), getString(R.string.logged_out), Toast.LENGTH_SHORT).show();
            }
        });

        TextView textViewClose = popupView.findViewById(R.id.popup_window_alert_textview_close);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // Centred in the window that holds logoutRow, shifted 100 pixels up.
        popupWindow.showAtLocation(logoutRow, Gravity.CENTER, 0, -100);
    }

    private void logOutUser() {
        // Ends the Parse user session, then drops the concert and playlist caches through
        // NetworkManager.
        ParseUser.logOut();
        NetworkManager networkManager = new NetworkManager();
        networkManager.clearConcertCache();
        networkManager.clearPlaylistCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After returning from the upgrade screen, which set the premium title, resuming restores
        // this screen's title.
        setTitle(getString(R.string.settings_my_profile));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint also reapplies the title, so it is correct when the screen is shown
        // without a resume.
        setTitle(getString(R.string.settings_my_profile));
    }
}
