/*
 * Screen that lets a user become premium either by buying a subscription through the Play billing
 * helper or by entering a partner key that is looked up in the Parse "Partner" class. Billing
 * setup starts in onCreate only when the Play Store is installed. Once setup succeeds the
 * inventory is queried, and an owned purchase whose developer payload matches the user's email
 * plus a product id marks the user premium. The buy button launches the purchase flow with
 * purchaseListener, and onActivityResult forwards activity results to the helper first. Each path
 * that succeeds sets the shared isPremium flag before calling showMessage, which switches to the
 * premium layout and opens the concert list when that flag is set.
 */
package se.garvera.play.ui.premium;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hko.screen.R;
import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.MessageFormat;
import java.util.Date;

import se.garvera.play.app.AccountType;
import se.garvera.play.error.BillingHelper;
import se.garvera.play.error.BillingResult;
import se.garvera.play.error.Inventory;
import se.garvera.play.error.Purchase;
import se.garvera.play.model.PartnerInfo;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.UserHelper;

public class BuyPremiumFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created only in startBillingSetup, so it is null when the Play Store was not installed at
     * onCreate; the billing callbacks and onActivityResult return early while it is null.
     */
    private BillingHelper billingHelper;
    private String tag = "BuyPremiumFragment";
    /**
     * Set by the inventory query, a completed purchase or an accepted partner key; showMessage
     * reads it to choose between the premium layout and the normal one.
     */
    private boolean isPremium;

    private Button keyButton;
    private Button buyButton;
    private Button cancelButton;
    private TextView introText;
    private TextView priceText;
    private TextView priceTitleText;
    private View rootLayout;




    // Request code for the purchase flow
    static final int requestCode = 10001;

    /**
     * Taken from getActivity in onCreate and again in showKeyPopup; used for system services, the
     * popup alerts and the drawables in setLayoutState.
     */
    private Context context;

    private ProgressDialog progressDialog;
    /**
     * Holds the most recent key popup so the dismiss button and an accepted key can close it.
     */
    private PopupWindow keyPopup;

    /**
     * Starts billing setup only when the Play Store is installed; otherwise billingHelper stays
     * null and the buy button shows an install message instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        if (AppUtils.isPlayStoreInstalled(getActivity())) {
            startBillingSetup();
        }
    }

    /**
     * Caches the views that showMessage, setLayoutState and centerIntroText change later, and
     * routes all three buttons to onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_premium, container, false);
        introText = view.findViewById(R.id.textViewIntro);
        priceTitleText = view.findViewById(R.id.textViewPriceTitle);
        priceText = view.findViewById(R.id.textViewPrice);
        buyButton = view.findViewById(R.id.buttonBuy);
        keyButton = view.findViewById(R.id.buttonKey);
        cancelButton = view.findViewById(R.id.buttonCancel);
        buyButton.setOnClickListener(this);
        keyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        rootLayout = view.findViewById(R.id.fragment_buy_premium_layout);
        return view;
    }


    /**
     * Dispatches on the clicked view's id: buy starts the purchase flow when the Play Store is
     * present, key opens the partner-key popup, and cancel pops the back stack to leave this
     * screen.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonBuy) {
            Log.d(tag, "buy clicked");
            if (AppUtils.isPlayStoreInstalled(getActivity())) {
                launchPurchase();
            } else {
                showError(getString(R.string.install_google_play));
            }
        } else if (view.getId() == R.id.buttonKey) {
            Log.d(tag, "key clicked");
            showKeyPopup(view);
        } else if (view.getId() == R.id.buttonCancel) {
            getFragmentManager().popBackStack();
        }

    }

    /**
     * Builds a popup centred over the given view, sized to four fifths of the screen width (1080
     * px gives 864 px), with the orchestra name filled into its title. The OK button sends the
     * trimmed text to verifyPremiumKey; the popup stays open until a key is accepted or dismiss is
     * pressed.
     */
    public void showKeyPopup(View v) {
        context = getActivity();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_for_key, null);
        // The last argument makes the popup focusable so its EditText can receive keyboard input.
        keyPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        keyPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
        keyPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        int width = AppUtils.getSystemScreenWidth();
        keyPopup.setWidth(width * 4 / 5);
        TextView mainTitle = popupView.findViewById(R.id.popup_for_key_title_textview);
        // The string resource uses a %@ placeholder, so it is turned into {0} before MessageFormat
        // inserts the orchestra name.
        String title = getString(R.string.enter_premium_key).replace("%@", "{0}");
        mainTitle.setText(MessageFormat.format(title, AppHelper.orchestra(getActivity())));
        final EditText keyInput = popupView.findViewById(R.id.editText_input);
        final Button dismissButton = popupView.findViewById(R.id.buttonDismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (keyPopup != null)
                    keyPopup.dismiss();
            }
        });

        Button sendButton = popupView.findViewById(R.id.buttonOK);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Whitespace around the key is trimmed before the lookup; an empty key is still
                // sent to the query.
                String answer = keyInput.getText().toString().trim();
                verifyPremiumKey(answer);

            }
        });

        keyInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the IME Done action and a hardware Enter key, the latter only on
                // ACTION_DOWN so the key release is ignored; toggling the soft input hides the
                // keyboard while it is showing, and returning true consumes the event.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
        // Forces the keyboard open and focuses the field so the user can type the key at once.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(keyInput, InputMethodManager.SHOW_FORCED);
        keyInput.requestFocus();
        keyPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);


    }

    /**
     * Looks up, in the background, the first Parse Partner object whose key field equals the
     * input, with the progress dialog shown meanwhile. A key is accepted only when an object is
     * found and the current time lies between its campaignDateFrom and campaignDateTo; any other
     * outcome, including a failed query that yields no object, hides the progress and shows the
     * wrong-key dialog.
     */
    public void verifyPremiumKey(String key) {
        showProgress(true);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Partner");
        query.whereEqualTo("key", key);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, com.parse.ParseException e) {
                if (object == null) {
                    Log.d("partner", "The get partner key failed.");
                    showProgress(false);
                    showErrorDialog(getString(R.string.wrong_premium_key));
                } else {
                    Log.d("partner", "Retrieved the object.");
                    // Pins the partner object to the Parse local datastore in the background,
                    // keeping a local copy of it.
                    object.pinInBackground();

                    Date from = object.getDate("campaignDateFrom");
                    Date to = object.getDate("campaignDateTo");
                    if (AppUtils.isNowBetween(from, to)) {
                        // Only an accepted key's partner sends to this user.
                        UserHelper.INSTANCE.subscribeToPartnerChannel(new PartnerInfo(object));
                        // Upgrades the user with the partner's object id, its trialDuration and
                        // the campaign end date.
                        UserHelper.INSTANCE.upgradeUserToPartner(object.getObjectId(), object.getInt("trialDuration"), to);
                        // Set before showMessage so the message switches to the premium layout and
                        // opens the concert list.
                        isPremium = true;
                        showProgress(false);
                        showMessage(getString(R.string.correct_premium_key));
                        if (keyPopup != null)
                            keyPopup.dismiss();
                    } else {
                        showProgress(false);
                        showErrorDialog(getString(R.string.wrong_premium_key));
                    }
                }
            }
        });
    }

    /**
     * Creates the billing helper with the app's base64 public key and starts its asynchronous
     * setup; on success the inventory is queried through inventoryListener, on failure a setup
     * error is shown and no query follows.
     */
    private void startBillingSetup() {
        String key = AppHelper.base64PublickKey();
        billingHelper = new BillingHelper(getActivity(), key);

        billingHelper.enableDebugLogging(false);

        // Start setup; the listener is called once setup finishes.
        Log.d(tag, "Starting setup.");

        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(tag, "Setup finished.");

                if (!result.isSuccess()) {
                    showError(getString(R.string.subscription_set_up_error));
                    return;
                }

                // Quit if there is no billing helper.
                if (billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(tag, "Setup successful. Querying inventory.");
                billingHelper.queryInventory(inventoryListener);
            }
        });

    }

    private void launchPurchase() {
        // Subscriptions are checked first because the product is bought with the "subs" item type.
        if (!billingHelper.subscriptionsSupported()) {
            showError(getString(R.string.no_support_subscription));
            return;
        }

        // Payload identifying the user and the product
        String payload = UserHelper.INSTANCE.getUserEmail() + AppHelper.inAppProduct();

        Log.d(tag, "Launching purchase flow for subscription.");
        // For user email E and product P the payload is E followed directly by P with no
        // separator, the same string isValidPurchase compares against later.
        billingHelper.launchPurchaseFlow(getActivity(), AppHelper.inAppProduct(), "subs", requestCode, purchaseListener, payload);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        // Decides premium status from owned purchases: the configured product is checked first and
        // the yearly subscription id second, and the user counts as premium only if the found
        // purchase also passes isValidPurchase. A premium user who is not yet YEARLY_SUBSCRIPTION
        // is upgraded; a non-premium result changes nothing on screen.
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(tag, "Query inventory finished.");

            // Quit if there is no billing helper.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showError(getString(R.string.subscription_query_error));
                return;
            }

            Log.d(tag, "Query inventory was successful.");

            // Do we have the subscription or the yearly subscription?
            Purchase subPurchase = inventory.getPurchase(AppHelper.inAppProduct());
            // Falls back to the yearly subscription id only when no purchase of the configured
            // product is owned.
            if (subPurchase == null)
                subPurchase = inventory.getPurchase("gsoplay_yearly_subscription");
            isPremium = (subPurchase != null && isValidPurchase(subPurchase));
            Log.d(tag, "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
            if (isPremium) {
                showMessage(getString(R.string.premium_success));
                if (!UserHelper.INSTANCE.isUserType(AccountType.YEARLY_SUBSCRIPTION)) {
                    UserHelper.INSTANCE.upgradeUserToYearlySubscription();
                }
            }
            Log.d(tag, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Accepts a purchase only if its developer payload equals, ignoring case, the current user's
     * email followed by either the yearly subscription id or the configured product id, so a
     * payload built for another email does not match. The payload is the only field compared; the
     * SKU is not checked here.
     */
    boolean isValidPurchase(Purchase purchase) {
        String purchaseSku = purchase.getDeveloperPayload();
        String yearlyPurchase = UserHelper.INSTANCE.getUserEmail() + "gsoplay_yearly_subscription";
        String premiumPurchase = UserHelper.INSTANCE.getUserEmail() + AppHelper.inAppProduct();

        if (purchaseSku.equalsIgnoreCase(yearlyPurchase) || purchaseSku.equalsIgnoreCase(premiumPurchase)) {
            return true;
        }

        return false;
    }

    // Callback for when a purchase is finished
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        // Listener passed to launchPurchaseFlow. Failures and payload mismatches show an error; a
        // valid purchase of the configured product shows a thank-you alert, marks the user
        // premium, upgrades the account and switches to the premium screen. A valid purchase of
        // any other SKU is only logged.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(tag, "Purchase finished: " + result + ", purchase: " + purchase);

            // Quit if there is no billing helper.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                // The result is appended to the message, so its string form is shown to the user.
                showError(getString(R.string.subscription_buying_error) + result);
                return;
            }
            if (!isValidPurchase(purchase)) {
                showError(getString(R.string.subscription_buying_auth_error));
                return;
            }

            Log.d(tag, "Purchase successful.");

            if (purchase.getSku().equalsIgnoreCase(AppHelper.inAppProduct())) {
                Log.d(tag, "6-month subscription purchased.");

                AppUtils.showPopupAlert(context, context.getString(R.string.success), getString(R.string.thank_for_subscription), rootLayout);
                isPremium = true;
                UserHelper.INSTANCE.upgradeUserToYearlySubscription();
                showMessage(getString(R.string.premium_success));
            }
        }
    };

    /**
     * Returns early when billing was never set up; otherwise the helper sees the result first and
     * only a result it does not handle reaches the base fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
            Log.d(tag, "Pass on the activity result to the helper for handling");
        } else {
            Log.d(tag, "onActivityResult handled by IABUtil.");
        }
    }


    /**
     * Does nothing once the activity is gone or finishing. With isPremium set it hides the
     * purchase controls, shows the message in white, hides cancel and opens the concert list;
     * otherwise it only restores the normal layout and the message itself is not displayed.
     */
    public void showMessage(String message) {
        if (getActivity() == null || getActivity().isFinishing() == true) return;
        if (isPremium) {
            setLayoutState(false);
            if (introText != null) {
                introText.setText(message);
                introText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }
            if (cancelButton != null)
                cancelButton.setVisibility(View.GONE);
            openConcertsScreen();

        } else {
            setLayoutState(true);
        }
    }

    /**
     * Replaces the content frame with the concert list and adds it to the back stack;
     * commitAllowingStateLoss lets the commit proceed even after the activity has saved its state,
     * which matters because this is reached from billing and Parse callbacks.
     */
    public void openConcertsScreen() {
        if (getActivity() == null || getActivity().isFinishing() == true) return;
        ConcertListFragment fragment = new ConcertListFragment();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "BUY_PREMIUM_TAG")
                .addToBackStack("BUY_PREMIUM_TAG").commitAllowingStateLoss();
        getActivity().setTitle(getString(R.string.menu_concerts));
    }

    /**
     * True shows the key and buy buttons and the price texts; false hides them and also swaps the
     * background (tablet or phone drawable), restyles the intro text in gold and centres it.
     * Passing true later does not undo the background or text changes.
     */
    public void setLayoutState(boolean isNormal) {
        int vis = isNormal ? View.VISIBLE : View.GONE;
        keyButton.setVisibility(vis);
        buyButton.setVisibility(vis);
        priceText.setVisibility(vis);
        priceTitleText.setVisibility(vis);
        if (!isNormal) {
            int drawable = AppUtils.isTablet(context) ? R.drawable.backgroundipad : R.drawable.background;
            rootLayout.setBackground(ContextCompat.getDrawable(context, drawable));
            introText.setTextAppearance(context, R.style.TitleTextGold);
            centerIntroText();
        }
    }

    private void centerIntroText() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pushes the intro text down by a third of the screen height, e.g. 1920 px gives a 640 px
        // top margin.
        params.setMargins(0, AppUtils.getSystemScreenHeight() / 3, 0,0);
        introText.setGravity(Gravity.CENTER);
        introText.setLayoutParams(params);

    }



    /**
     * True shows the shared progress dialog; false dismisses it only if one was ever created.
     */
    void showProgress(boolean show) {
        if (show) {
            showProgressDialog();
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        // The dialog is created once and reused by later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
        }
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.show();
    }


    /**
     * Counts inventory query errors so that only the first one produces a dialog.
     */
    private int errorCount = 0;

    /**
     * Prefixes every message with the generic error text. Inventory query errors, matched ignoring
     * case, are counted and only the first is shown (count 1 shows a dialog, count 2 and later do
     * not); every other error always shows one.
     */
    private void showError(String error) {
        if (error.equalsIgnoreCase(getString(R.string.subscription_query_error))) {
            errorCount++;
            if (errorCount < 2)
                showErrorDialog(getString(R.string.some_error) + error);

        } else {
            showErrorDialog(getString(R.string.some_error) + error);
        }
    }

    /**
     * Skips the alert when the activity is gone or finishing, since these dialogs are reached from
     * background callbacks.
     */
    void showErrorDialog(String message) {
        if (getActivity() == null || getActivity().isFinishing() == true) return;
        AppUtils.showPopupAlert(context, context.getString(R.string.error), message, rootLayout);
    }

    /**
     * The title is set both here and in setUserVisibleHint, so it is refreshed whichever of the
     * two the host triggers.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.upgrade_to_premium));
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setTitle(getString(R.string.upgrade_to_premium));
    }
}
