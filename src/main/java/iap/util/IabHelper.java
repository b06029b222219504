/*
 * Works with the billing v3 service through a bound IInAppBillingService. startSetup binds and
 * checks support, while purchases, inventory queries and consumes all call mService, which is set
 * only when the connection arrives. Each operation reports an IabResult through its own listener
 * before returning, except a launched purchase, which ends only when the activity passes the store
 * screen's result to handleActivityResult. One busy flag guards them all: flagStartAsync throws
 * while another operation runs, and a purchase keeps the flag set from launch until its result.
 * Purchases are kept only when Security verifies their signature with the key given to the
 * constructor.
 */
package iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Google Play 内购（Billing v3）：绑定账单服务，查询、购买、消耗商品。
 */
public class IabHelper {
    /**
     * These are codes the billing service answers with. The negative IABHELPER_ codes below are
     * made by this class for local failures such as remote exceptions or failed verification.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    static final int API_VERSION = 3;

    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";

    // 进行中的异步操作（如购买流程）
    boolean mAsyncInProgress = false;
    /**
     * Holds the running operation's name, which is read only by flagStartAsync's error message.
     */
    String mAsyncOperation = "";

    Context mContext;
    /**
     * Set when the service connects and cleared on disconnect, and every billing call goes through
     * it.
     */
    IInAppBillingService mService;
    /**
     * The Base64 X.509 public key that Security.verifyPurchase checks each purchase against.
     */
    String mSignatureBase64;

    /**
     * Request code of the last launched purchase, and handleActivityResult ignores any other code.
     * Before any purchase it is 0.
     */
    int mRequestCode;
    /**
     * Item type of the purchase in progress, copied into the Purchase built when its result
     * arrives.
     */
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * 绑定账单服务，确认支持内购（API 3）
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Support is checked for one-time items only. A non-zero answer becomes a
                    // failed result for the listener instead of an exception.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding cannot start, the listener hears code 3 at once. Otherwise the result comes
        // later from onServiceConnected.
        if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * 打开商店的购买画面，结果由 handleActivityResult 接收
     */
    void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                            OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws IllegalStateException before any remote call if another operation, including an
        // unanswered purchase, is still flagged.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // On success the flag stays set, and the request code, listener and item type are
                // kept for handleActivityResult.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path clears the flag and reports a null Purchase, so another operation can
        // start.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * 不是购买流程的请求码时返回false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other screens are left to the caller.
        if (requestCode != mRequestCode) return false;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing intent counts as a bad response. An intent without RESPONSE_CODE counts as OK,
        // so only an explicit non-zero code fails on this check.
        int response = (data == null) ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // The activity result is checked first. Any non-OK result, e.g. RESULT_CANCELED with null
        // data, reports -1005 whatever the intent holds.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Empty data, an empty signature or a signature not made over these exact JSON bytes
            // all fail here, and then no Purchase is built.
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // Called for each handled result, with purchase non-null only on success.
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * 玩家拥有的商品与订阅，只保留签名验证通过的
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Both types land in one Inventory. Subscriptions are queried only if the one-time query
        // succeeded, and the returned result is from the last query made.
        flagStartAsync("refresh inventory");
        Inventory inv = new Inventory();
        IabResult result = queryPurchases(inv, ITEM_TYPE_INAPP);
        if (result.isSuccess()) {
            result = queryPurchases(inv, ITEM_TYPE_SUBS);
        }
        flagEndAsync();
        listener.onQueryInventoryFinished(result, inv);
    }

    IabResult queryPurchases(Inventory inv, String itemType) {
        try {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            // The two lists are parallel: the signature at index i belongs to the data at index i.
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                // Items failing verification are skipped and logged, not reported as an error, so
                // the result can be OK with fewer items.
                if (Security.verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    logDebug("Purchase signature verification FAILED: " + purchaseDataList.get(i));
                }
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * 消耗商品，之后可再次购买
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        IabResult result;
        try {
            // Consumption is keyed by the purchase token, not the sku, and the sku only goes into
            // the message.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
                    : "Error consuming sku ") + purchase.getSku());
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
        flagEndAsync();
        listener.onConsumeFinished(purchase, result);
    }

    void flagStartAsync(String operation) {
        // Operations are not queued, so a second one started while the flag is set throws instead
        // of waiting.
        if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" +
                operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Public, so callers outside the package can clear the flag too.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        // Messages are dropped unless enableDebugLogging turned logging on.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
