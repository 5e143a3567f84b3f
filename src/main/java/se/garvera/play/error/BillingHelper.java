/*
 * Wraps the store's billing service behind listener calls. startSetup binds and probes for
 * support; after that, queryInventory and launchPurchaseFlow use the bound service, and
 * handleActivityResult completes the purchase that launchPurchaseFlow started. The service field
 * is shared by all of them: it is set only when setup succeeds and cleared on disconnect, and each
 * operation reports not connected while it is null. A purchase flow keeps its request code, item
 * type and listener in fields until the matching activity result arrives. Owned items and new
 * purchases are both checked by verifyPurchase.
 */
package se.garvera.play.error;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3): binds to it, reads the owned
 * purchases and runs the purchase flow. Purchase data is checked against the app's base64 RSA
 * public key with SHA1withRSA; when the app has no key (empty), no purchase can be verified and each is refused.
 * Callbacks run on the main thread.
 */
public class BillingHelper {
    /**
     * Store response codes as the billing service returns them; code 2 has no constant and is
     * matched by its number in describe.
     */
    static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    private static final int RESPONSE_DEVELOPER_ERROR = 5;
    private static final int RESPONSE_ERROR = 6;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    // The helper's own errors are negative so they never clash with the store's codes.
    private static final int ERROR_REMOTE_EXCEPTION = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_VERIFICATION_FAILED = -1003;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;
    private static final int ERROR_USER_CANCELLED = -1005;
    private static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int ERROR_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Passed as the API version to every service call, so setup only succeeds when the store
     * supports version 3.
     */
    private static final int API_VERSION = 3;
    /**
     * Item types as the service names them; they select which purchases getPurchases returns and
     * what getBuyIntent sells.
     */
    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";
    private static final String TAG = "BillingHelper";

    /**
     * Called once per startSetup, with success only when the service bound and in-app billing is
     * supported.
     */
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * On failure the inventory argument is null; on success it holds only purchases whose
     * signatures checked out.
     */
    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * The purchase argument is non-null only on success, or when the store returned data whose
     * signature failed verification.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Application context, so the helper does not keep an Activity alive through the service
     * binding.
     */
    private final Context context;
    private final String base64PublicKey;
    /**
     * Runs queryInventory's work on the main looper, where Android also delivers the
     * ServiceConnection callbacks that write service.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Set before binding, so a second startSetup is refused even when the first bind failed.
     */
    private boolean setupStarted;
    private IInAppBillingService service;
    /**
     * Written only by setup; when it is false, queryInventory reads only in-app items and
     * launchPurchaseFlow refuses subscriptions.
     */
    private boolean subscriptionsSupported;

    /**
     * State of the pending purchase flow, set just before the buy screen starts. A non-null
     * purchaseListener marks a flow as pending, so a new launch replaces an unfinished one.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private PurchaseFinishedListener purchaseListener;

    /** @param base64PublicKey the app's license key from the Play Console; null or empty refuses every purchase */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        // Null becomes empty and the key is trimmed; verifyPurchase treats an empty key as no key.
        this.base64PublicKey = base64PublicKey == null ? "" : base64PublicKey.trim();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds to the billing service and checks that in-app billing works; tells the listener once.
     * @throws IllegalStateException when called twice
     */
    public void startSetup(final SetupFinishedListener listener) {
        if (setupStarted) {
            throw new IllegalStateException("Billing setup was already started.");
        }
        setupStarted = true;
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface turns the raw binder into the service proxy; a null result is
                // reported as billing unavailable.
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                if (connected == null) {
                    listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE,
                            "No billing service answered the bind."));
                    return;
                }
                String packageName = context.getPackageName();
                try {
                    // In-app support is required: any code other than OK is handed to the listener
                    // unchanged.
                    int response = connected.isBillingSupported(API_VERSION, packageName, TYPE_INAPP);
                    if (response != RESPONSE_OK) {
                        listener.onSetupFinished(new BillingResult(response,
                                "In-app billing version 3 is not supported."));
                        return;
                    }
                    // Subscription support is optional and only recorded; a non-OK answer here
                    // does not fail setup.
                    subscriptionsSupported =
                            connected.isBillingSupported(API_VERSION, packageName, TYPE_SUBS) == RESPONSE_OK;
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(ERROR_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Assigned only after both probes, so a failed setup leaves service null and later
                // calls report not connected.
                service = connected;
                debug("Setup done; subscriptions " + (subscriptionsSupported ? "" : "not ") + "supported.");
                listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                debug("Billing service disconnected.");
                service = null;
            }
        };
        // setPackage makes the intent explicit, which Android requires for bindService on current
        // versions.
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /** Reads the owned in-app items and subscriptions; the listener runs later on the main thread. */
    public void queryInventory(final QueryInventoryListener listener) {
        // Posting defers the work, so the listener never runs inside this call, even when the
        // service is missing; the blocking service calls then run on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    listener.onQueryInventoryFinished(notConnected(), null);
                    return;
                }
                Inventory inventory = new Inventory();
                try {
                    // In-app items are read first. A failure in either type abandons the whole
                    // query, so the listener never gets a partial inventory.
                    readPurchases(inventory, TYPE_INAPP);
                    if (subscriptionsSupported) {
                        readPurchases(inventory, TYPE_SUBS);
                    }
                } catch (WrappedException e) {
                    listener.onQueryInventoryFinished(e.getError(), null);
                    return;
                }
                listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."),
                        inventory);
            }
        });
    }

    /**
     * Starts the store's purchase screen for sku. Its activity result must be handed to
     * {@link #handleActivityResult}, which tells the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseFinishedListener listener, String developerPayload) {
        if (service == null) {
            listener.onPurchaseFinished(notConnected(), null);
            return;
        }
        // Checked against the probe made during setup before asking the store, so the result is
        // the helper's own -1009 code rather than a store error.
        if (TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            listener.onPurchaseFinished(new BillingResult(ERROR_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType,
                    developerPayload);
            // A bundle without RESPONSE_CODE counts as OK; see responseCode.
            int response = responseCode(buyIntentBundle.get("RESPONSE_CODE"));
            if (response != RESPONSE_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "No buy intent returned."), null);
                return;
            }
            // Saved so handleActivityResult can match the result by request code and parse the
            // purchase with the right item type.
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            purchaseListener = listener;
            debug("Launching buy intent for " + sku + ", request code " + requestCode);
            // The three zeros add no flags; the result comes back to the activity's
            // onActivityResult under requestCode.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener leaves no pending flow, so a later activity result is not
            // taken for this failed launch.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the activity result of the purchase flow.
     * @return true when the result belonged to the pending purchase flow (the listener is told)
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests, or results arriving when no flow is pending, are left to the
        // caller. For example, requestCode 10001 while the pending flow uses 10002 returns false.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before any listener call, so each flow is reported at most once, even if the
        // listener starts a new flow.
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A missing extras bundle or missing code counts as OK, so success rests on resultCode and
        // the purchase data.
        int response = responseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null) {
                listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE,
                        "The store returned no purchase data."), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verification so the failure result can name the SKU and carry the
                // purchase.
                purchase = new Purchase(purchaseItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase that fails verification is still passed along, with code -1003; only
            // isSuccess separates it from a good one.
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onPurchaseFinished(new BillingResult(ERROR_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A plain back-out arrives as RESULT_CANCELED with code 0 and becomes -1005; a store
            // code sent with the cancel is kept.
            listener.onPurchaseFinished(new BillingResult(
                    response == RESPONSE_OK ? ERROR_USER_CANCELLED : response, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(ERROR_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response " + resultCode), null);
        }
        return true;
    }

    /** A readable description of a response code, for BillingResult. */
    static String describe(int response) {
        // BillingResult appends this text to its message. For example, code 3 with message m gives
        // "m (response 3: Billing unavailable)".
        switch (response) {
            case RESPONSE_OK: return "OK";
            case RESPONSE_USER_CANCELED: return "User canceled";
            case 2: return "Service unavailable";
            case RESPONSE_BILLING_UNAVAILABLE: return "Billing unavailable";
            case RESPONSE_ITEM_UNAVAILABLE: return "Item unavailable";
            case RESPONSE_DEVELOPER_ERROR: return "Developer error";
            case RESPONSE_ERROR: return "Error";
            case RESPONSE_ITEM_ALREADY_OWNED: return "Item already owned";
            case RESPONSE_ITEM_NOT_OWNED: return "Item not owned";
            case ERROR_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case ERROR_BAD_RESPONSE: return "Bad response received";
            case ERROR_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case ERROR_SEND_INTENT_FAILED: return "Send intent failed";
            case ERROR_USER_CANCELLED: return "User cancelled";
            case ERROR_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case ERROR_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions not available";
            default: return "Unknown response " + response;
        }
    }

    /** Adds the owned purchases of one item type, page by page; unverifiable ones are left out. */
    private void readPurchases(Inventory inventory, String itemType) throws WrappedException {
        // Null asks for the first page; the store returns a continuation token while more pages
        // remain.
        String continuationToken = null;
        do {
            Bundle owned;
            try {
                owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            } catch (RemoteException e) {
                throw new WrappedException(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
            }
            int response = responseCode(owned.get("RESPONSE_CODE"));
            if (response != RESPONSE_OK) {
                throw new WrappedException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The three lists are parallel by index, so a missing list or a length mismatch
            // rejects the page rather than pairing the wrong entries.
            if (skus == null || data == null || signatures == null
                    || data.size() != skus.size() || signatures.size() != skus.size()) {
                throw new WrappedException(ERROR_BAD_RESPONSE, "Bundle returned from getPurchases() is incomplete.");
            }
            for (int i = 0; i < data.size(); i++) {
                // An unverified purchase is skipped with a warning rather than failing the query,
                // so the other owned items still count.
                if (!verifyPurchase(data.get(i), signatures.get(i))) {
                    Log.w(TAG, "Purchase of " + skus.get(i) + " failed signature verification; not counted.");
                    continue;
                }
                try {
                    // Inventory keys by SKU, so a later purchase of the same SKU replaces an
                    // earlier one.
                    inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                } catch (JSONException e) {
                    // Unlike a bad signature, data that verified but cannot be parsed aborts the
                    // whole query.
                    throw new WrappedException(ERROR_BAD_RESPONSE, "Failed to parse purchase data.", e);
                }
            }
            // The loop ends on a null or empty token. For example, a first page with a token and a
            // second page without one makes two getPurchases calls.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
    }

    /** True when the store's signature over the data checks out against the app key; false when the app has no key. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (base64PublicKey.isEmpty()) {
            debug("No public key configured; purchase cannot be verified.");
            return false;
        }
        // A missing signature cannot verify; this is checked before the key is decoded.
        if (signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            // The key is decoded and built again on every call. X509EncodedKeySpec expects the key
            // as an X.509 SubjectPublicKeyInfo encoding.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as received, not a
            // re-serialized form of the parsed object.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature could not be checked: " + e);
            return false;
        }
    }

    /** The store sends the response code as an int or a long; a missing one means OK. */
    private static int responseCode(Object value) {
        if (value == null) {
            return RESPONSE_OK;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Long) {
            // Narrowed with a plain cast, which keeps any value within int range unchanged.
            return (int) (long) (Long) value;
        }
        // Any other type, such as a String, is reported as -1006 rather than interpreted.
        return ERROR_UNKNOWN_PURCHASE_RESPONSE;
    }

    /**
     * Used by queryInventory and launchPurchaseFlow whenever service is null, before setup or
     * after a disconnect.
     */
    private static BillingResult notConnected() {
        return new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service is not connected.");
    }

    private void debug(String message) {
        // Verification warnings bypass this flag and are always logged.
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
