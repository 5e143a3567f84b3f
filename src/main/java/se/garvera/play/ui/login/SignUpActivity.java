/*
 * Runs the registration screen with an optional premium key. submit reads the key only while its
 * field is visible. A blank key registers at once with no partner. Otherwise NetworkManager looks
 * up the partner, and the campaign date window must include the current time before
 * registerAccount goes on. registerAccount validates the fields, shows a progress dialog and calls
 * signUp. Success subscribes to the partner's channel and opens DispatchActivity as a fresh task.
 * Errors dismiss the dialog and show the returned payload. The partnerInfo and progressDialog
 * fields carry state between the request and its callbacks. The key checkbox toggles the key
 * field, and free builds hide all key controls.
 */
package se.garvera.play.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hko.screen.R;

import java.text.MessageFormat;

import se.garvera.play.MyApplication;
import se.garvera.play.app.Brand;
import se.garvera.play.model.PartnerInfo;
import se.garvera.play.network.NetworkManager;
import se.garvera.play.network.listener.RequestInfo;
import se.garvera.play.network.listener.TypedInfoListener;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.LinkSpan;
import se.garvera.play.util.UserHelper;

/**
 * Registered in onCreate as the key checkbox's listener.
 */
public class SignUpActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    private TextView haveKeyView;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText premiumKeyEditText;
    private TextView acceptPolicyView;
    private Tracker tracker;

    /**
     * Serves both the partner lookup by key and the sign-up request.
     */
    private NetworkManager partnerService;

    private Context context;
    /**
     * Replaced on each registration attempt. hideProgress is reached only from signUp callbacks,
     * which run after it is created.
     */
    private ProgressDialog progressDialog;
    private PartnerInfo partnerInfo;
    private String tag = "SignUpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        context = this;
        tracker = ((MyApplication) getApplication()).getTracker();

        partnerService = new NetworkManager();

        usernameEditText = findViewById(R.id.activity_signup_username_edit_text);

        passwordEditText = findViewById(R.id.activity_signup_password_edit_text);
        // sets the keyboard done button to call signup callback
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The action ids come from integer resources. IME_NULL covers a hardware Enter
                // key.
                if (actionId == getResources().getInteger(R.integer.signUpPwdImeActionId) || actionId == EditorInfo.IME_NULL) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        premiumKeyEditText = findViewById(R.id.activity_signup_key_edit_text);
        premiumKeyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == getResources().getInteger(R.integer.signUpKeyImeActionId) || actionId == EditorInfo.IME_NULL) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        View checkKeyContainer = findViewById(R.id.activity_signup_check_key_container);
        CheckBox checkKey = findViewById(R.id.activity_signup_key_checkbox);

        checkKey.setOnCheckedChangeListener(this);

        Button signupButton = findViewById(R.id.activity_signup_button_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        acceptPolicyView = findViewById(R.id.activity_signup_textview_accept_policy);

        String messagePattern = getString(R.string.registration_accept_privacy_policy);

        // MessageFormat fills the pattern's {0} with the app's label.
        String message = MessageFormat.format(messagePattern, AppUtils.getAppLabel(this));

        acceptPolicyView.setText(message);

        // Makes the lowercased privacy-policy wording inside the sentence a link that opens
        // PrivacyPolicyActivity.
        LinkSpan.linkify(acceptPolicyView, getString(R.string.registration_privacy_policy).toLowerCase(),
                new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick() {
                        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
                        context.startActivity(intent);
                    }
                });

        haveKeyView = findViewById(R.id.activity_signup_have_key);

        // Converts a "%@" placeholder to MessageFormat's "{0}", so "X %@" becomes "X {0}" and is
        // then filled with the orchestra value.
        String premiumKeyMessagePattern = getString(R.string.have_premium_key).replace("%@", "{0}");

        String haveKeyMessage;

        // The HKO brand shows a fixed string instead of the formatted one.
        if (Brand.appBrand.equals(Brand.HKO.flavor)) {
            haveKeyMessage = getString(R.string.i_have_code);
        } else {
            haveKeyMessage = MessageFormat.format(premiumKeyMessagePattern, AppHelper.orchestra(context));
        }

        haveKeyView.setText(haveKeyMessage);

        // In free builds the checkbox is hidden as well, so the user cannot reveal the key field.
        if (AppHelper.appType() == AppHelper.AppType.free) {
            checkKeyContainer.setVisibility(View.GONE);
            haveKeyView.setVisibility(View.GONE);
            checkKey.setVisibility(View.GONE);
        }
    }

    public void submit() {
        // Sent on every submit, even when validation or key checking later stops the registration.
        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Register").build());

        // A key hidden by unticking the key box is withdrawn.
        String premiumKey = premiumKeyEditText.getVisibility() == View.VISIBLE
                ? premiumKeyEditText.getText().toString().trim() : "";


        if (premiumKey.isEmpty()) {
            registerAccount(null);
        } else {
            verifyPremiumKey(premiumKey);
        }

    }

    /**
     * Any RequestInfo from the lookup, whatever its cause, is shown as a wrong key. A returned
     * partner is stored and then checked against its campaign dates.
     */
    public void verifyPremiumKey(String key) {
        partnerService.getPartnerByKey(key, new TypedInfoListener<PartnerInfo>() {
            @Override
            public void handleValue(PartnerInfo partnerInfo) {
                SignUpActivity.this.partnerInfo = partnerInfo;
                onPartnerVerified(partnerInfo);
            }

            @Override
            public void onInfo(RequestInfo info) {
                Toast.makeText(SignUpActivity.this, getString(R.string.wrong_premium_key), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPartnerVerified(PartnerInfo partnerInfo) {
        Log.d("partner", "Retrieved the object.");

        // A key outside its campaign window gets the same message as an unknown key.
        if (AppUtils.isNowBetween(partnerInfo.getCampaignDateFrom(), partnerInfo.getCampaignDateTo())) {
            registerAccount(partnerInfo);
        } else {
            Toast.makeText(SignUpActivity.this, getString(R.string.wrong_premium_key), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Both paths reach here. A keyed path arrives only after the network lookup, so a key is
     * checked even when the fields are blank.
     */
    private void registerAccount(PartnerInfo partnerInfo) {
        // onRegistrationSuccess reads the field, so it must hold the partner this attempt uses.
        this.partnerInfo = partnerInfo;
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        // validateFields returns true when there is an error, and it has already shown a toast.
        if (validateFields(username, password)) {
            return;
        }

        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);

        showProgress();

        partnerService.signUp(username, password, partnerInfo, this, new TypedInfoListener<Boolean>() {
            @Override
            public void handleValue(Boolean success) {
                // The Boolean value is not inspected. Any handleValue call counts as success.
                onRegistrationSuccess();
            }

            @Override
            public void onInfo(RequestInfo info) {
                handleError(info);
            }
        });
    }

    private void handleError(RequestInfo info) {
        hideProgress();
        showToast(info.getPayload());
    }

    private void showProgress() {
        progressDialog.setMessage(getString(R.string.progress_signup));
        progressDialog.show();
    }

    private void hideProgress() {
        progressDialog.dismiss();
    }

    private void showToast(String payload) {
        Toast.makeText(this, payload, Toast.LENGTH_LONG).show();
    }

    private void onRegistrationSuccess() {
        hideProgress();

        // partnerInfo is the partner registration was sent with, null when no key was used.
        UserHelper.INSTANCE.subscribeToPartnerChannel(partnerInfo);

        Intent intent = new Intent(SignUpActivity.this, DispatchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Builds intro, then the username part, error_join only if both fields are blank, the password
     * part, and error_end. With both blank that gives intro+username+join+password+end. The email
     * format is checked only once both fields are non-blank.
     */
    private boolean validateFields(String username, String password) {
        boolean validationError = false;
        StringBuilder errorMessage = new StringBuilder(getString(R.string.error_intro));

        if (username.length() == 0) {
            errorMessage.append(getString(R.string.error_blank_username));
            validationError = true;
        }

        if (password.length() == 0) {
            if (validationError) {
                errorMessage.append(getString(R.string.error_join));
            }

            errorMessage.append(getString(R.string.error_blank_password));
            validationError = true;
        }

        errorMessage.append(getString(R.string.error_end));

        if (validationError) {
            Toast.makeText(SignUpActivity.this, errorMessage.toString(), Toast.LENGTH_LONG).show();
            return true;
        }

        // The username must be a valid email address. The email message replaces the combined one.
        if (!AppUtils.isValidEmail(username)) {
            Toast.makeText(SignUpActivity.this, getString(R.string.error_email), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(tag, Boolean.toString(isChecked));
        if (isChecked) {
            premiumKeyEditText.setVisibility(View.VISIBLE);
            premiumKeyEditText.requestFocus();
        } else {
            premiumKeyEditText.setVisibility(View.GONE);
        }
    }
}
