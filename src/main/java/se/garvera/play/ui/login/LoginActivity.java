/*
 * Runs the sign-in screen. On creation it prefills the username and password from stored
 * credentials and deletes two stored preference entries if they hold a value. The login button or
 * the password field's editor action runs attemptLogin. That method checks the fields, then signs
 * in with Parse in the background. On success it saves extra user info, starts a background sync,
 * stores the credentials, subscribes to push and opens DispatchActivity as a fresh task. Separate
 * View-taking handlers request a password reset, open sign-up and hide the keyboard.
 */
package se.garvera.play.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hko.screen.R;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import se.garvera.play.MyApplication;
import se.garvera.play.app.AppConstants;
import se.garvera.play.app.AppController;
import se.garvera.play.network.BackgroundSyncTask;
import se.garvera.play.network.ConnectivityHelper;
import se.garvera.play.util.MediaKeyHelper;
import se.garvera.play.util.PreferenceHelper;
import se.garvera.play.util.UserCredentialUtil;
import se.garvera.play.util.UserHelper;

public class LoginActivity extends Activity {

    private EditText usernameField;
    private EditText passwordField;
    /**
     * Holds this activity so the anonymous listeners and the sync code can pass it on as a
     * Context.
     */
    private Context context;
    private Tracker tracker;

    /**
     * Supplies the values prefilled in onCreate and receives the username and password after a
     * successful login.
     */
    private UserCredentialUtil credentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        context = this;
        tracker = ((MyApplication) getApplication()).getTracker();

        credentials = new UserCredentialUtil(context);

        usernameField = findViewById(R.id.activity_login_username);

        // Both entries are read with an empty default and removed only when non-empty, so they are
        // cleared every time this screen is created.
        final String l1 = PreferenceHelper.getStringPreference(LoginActivity.this, AppConstants.LAYER_ONE, "");
        final String l2 = PreferenceHelper.getStringPreference(LoginActivity.this, AppConstants.LAYER_TWO, "");

        if (l1 != null && !l1.isEmpty()) {
            PreferenceHelper.removePreference(context, AppConstants.LAYER_ONE);
        }

        if (l2 != null && !l2.isEmpty()) {
            PreferenceHelper.removePreference(context, AppConstants.LAYER_TWO);
        }

        final String username = credentials.getUserName();
        final String password = credentials.getPassword();

        usernameField.setText(username);

        // The keyboard stays hidden until the username field is tapped
        usernameField.setInputType(InputType.TYPE_NULL);
        usernameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field starts as TYPE_NULL, so the first tap must switch it to plain text
                // before the forced soft keyboard can take input.
                usernameField.setInputType(InputType.TYPE_CLASS_TEXT);
                usernameField.requestFocus();
                InputMethodManager mgr = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(usernameField, InputMethodManager.SHOW_FORCED);
            }
        });

        passwordField = findViewById(R.id.activity_login_password);
        passwordField.setText(password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the layout's custom action id or IME_NULL, which a hardware Enter key
                // sends, starts a login. Returning true consumes the event.
                if (actionId == R.id.edittext_action_login || actionId == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button loginButton = findViewById(R.id.activity_login_button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        hideKeyboard();
        // All whitespace is removed from the username, not only the ends, so " a b " becomes "ab".
        // The password is only trimmed, so spaces inside it are kept.
        String username = usernameField.getText().toString().trim().replaceAll("\\s+", "");
        String password = passwordField.getText().toString().trim();
        String errorMessage = getString(R.string.error_intro);
        boolean validationError = false;

        if (username.length() == 0) {
            errorMessage += getString(R.string.error_blank_username);
            validationError = true;
        }

        // When both fields are blank, the message is rebuilt with the combined wording rather than
        // appended to. Either way it starts with error_intro.
        if (password.length() == 0) {
            if (validationError) {
                errorMessage = getString(R.string.error_intro) + getString(R.string.error_both_blank);
            } else {
                errorMessage = getString(R.string.error_intro) + getString(R.string.error_blank_password);
            }

            validationError = true;
        }

        if (validationError) {
            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);

            progressDialog.setMessage(getString(R.string.progress_login));
            progressDialog.show();

            // The event is sent before the request, so it counts attempts, not successful logins.
            tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Login").build());

            ParseUser.logInInBackground(username, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    // The dialog is dismissed first so it closes on both failure and success. A
                    // failure shows Parse's own message.
                    progressDialog.dismiss();
                    if (e != null) {
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        // Credentials are saved from the values captured when the attempt began,
                        // not re-read from the fields. The CLEAR_TASK flag removes this screen
                        // from the back stack.
                        UserHelper.INSTANCE.saveUserExtraInfo(context);
                        startBackgroundSync();
                        credentials.save(username, password);
                        UserHelper.INSTANCE.subscribeToPushChannel();
                        Intent intent = new Intent(LoginActivity.this, DispatchActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void startBackgroundSync() {
        // Nothing runs unless Parse holds a current user. Premium users get media keys prepared
        // and loaded before the sync task starts on a new plain thread.
        if (ParseUser.getCurrentUser() != null) {
            AppController.getInstance().setContext(getApplicationContext());
            if (UserHelper.INSTANCE.isUserPremium()) {
                MediaKeyHelper.prepareKeys(this);
                MediaKeyHelper.loadKeys(this.context);
            }

            new Thread(new BackgroundSyncTask(this.context)).start();
        }
    }

    private void hideKeyboard() {
        View focusedView = getCurrentFocus();

        // With nothing focused there is no window token to hide the keyboard from, so the call is
        // skipped.
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    public void onClickForgetPassword(View v) {
        // Unlike attemptLogin, only the ends are trimmed here, so inner spaces reach the reset
        // request unchanged.
        String username = usernameField.getText().toString().trim();
        String errorMessage = getString(R.string.error_intro);
        boolean validationError = false;

        if (username.length() == 0) {
            errorMessage += getString(R.string.error_blank_username);
            validationError = true;

        }
        if (validationError) {
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        } else {

            // The reset is sent only when ConnectivityHelper reports a connection. Otherwise only
            // the no-connection toast appears.
            if (!ConnectivityHelper.isOnline(this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_connection_to_server), Toast.LENGTH_LONG).show();

            } else {
                ParseUser.requestPasswordResetInBackground(username, new RequestPasswordResetCallback() {

                    public void done(ParseException e) {
                        if (e == null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.reset_pwd),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.some_error) + " " + e.getLocalizedMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    public void onClickSignUp(View v) {
        // Sign-up goes through the privacy policy agreement screen rather than straight to
        // registration.
        Intent intent = new Intent(this, PrivacyPolicyAgreementActivity.class);
        startActivity(intent);
    }

    public void onClickMainView(View v) {
        Log.d("Login", "hide keyboard");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the view that was tapped.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


}
