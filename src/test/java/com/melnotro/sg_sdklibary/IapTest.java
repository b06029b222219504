/*
 * Checks the SDK activity's in-app purchase path against an InAppBillingService instance bound to
 * the billing intent, with purchases signed by a key pair whose public half the activity is given.
 * Each test gets a fresh activity and the static SG_Config sku lists refilled with coins
 * (consumable), no_ads (non-consumable) and vip (subscription). The messages the game would
 * receive are read back from the UnityPlayer log.
 */
package com.melnotro.sg_sdklibary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IapTest {
    /**
     * Made once per class: each test signs with the private key, and the activity verifies with
     * the public one.
     */
    static KeyPair keys;
    InAppBillingService store;
    SDKActivity activity;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Before
    public void setUp() {
        // The lists are static and outlive each activity. Without clearing, ids from earlier tests
        // would pile up and break the exact-list asserts.
        SG_Config.SKU_consumes.clear();
        SG_Config.SKU_noconsumes.clear();
        SG_Config.SKU_subscribes.clear();
        activity = Robolectric.buildActivity(SDKActivity.class).setup().get();
        store = new InAppBillingService(activity);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        activity.SetIAP_PublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[] {"coins"});
        activity.AddIapItems(SG_Config.IAP_TYPE_NOCONSUME, new String[] {"no_ads"});
        activity.AddIapItems(SG_Config.IAP_TYPE_SUBSCRIBE, new String[] {"vip"});
    }

    void initSDK() {
        activity.InitSDK();
        // Idles the main looper so queued work, including the service connection, runs before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String purchaseData(String sku) {
        // Carries the fields Purchase reads, with a token made from the sku, e.g. token-coins.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseTime\":1765500000000,\"autoRenewing\":true}";
    }

    static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // Signs the UTF-8 bytes with SHA1withRSA, matching what Security.verifyPurchase checks.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    // the store's purchase screen answers the purchase flow
    void finishPurchase(String data, String signature) {
        // The keys and response code 0 match IabHelper's RESPONSE_ constants and OK, so only the
        // signature decides the outcome.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        activity.onActivityResult(SG_IAPHelper.RC_REQUEST, Activity.RESULT_OK, result);
    }

    List<String> ownedInapp() {
        return store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    static List<String> unityMessages() {
        // Strips the call prefix, leaving messages such as (Canceled|coins).
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg.replace("SG_SDKManager.JavaCall", ""))
                .collect(Collectors.toList());
    }

    @Test
    public void buyConsumable_sendsVerifiedPurchaseAndConsumesIt() throws Exception {
        initSDK();
        activity.IapBuy("coins");
        assertEquals(SG_IAPHelper.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        store.addPurchase("inapp", purchaseData("coins"), sign(purchaseData("coins")));
        finishPurchase(purchaseData("coins"), sign(purchaseData("coins")));

        // Index 0 is the (Subs|[]) message that initSDK sends.
        String sent = unityMessages().get(1);
        assertTrue(sent, sent.startsWith("(Purchase|[{\"itemType\":\"SKU_consumes\",\"productID\":\"coins\""));
        assertTrue(ownedInapp().isEmpty());
    }

    @Test
    public void badSignatureOrBackingOut_sendsCanceledWithSku() throws Exception {
        initSDK();
        activity.IapBuy("coins");
        // The signature is made over the gems JSON, so verifying the coins JSON fails and the game
        // hears Canceled with the sku.
        finishPurchase(purchaseData("coins"), sign(purchaseData("gems")));
        activity.IapBuy("coins");
        // The second purchase is backed out of, which gives the same message as the failed check.
        activity.onActivityResult(SG_IAPHelper.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("(Subs|[])", "(Canceled|coins)", "(Canceled|coins)"), unityMessages());
    }

    @Test
    public void subscriptionId_launchesSubscriptionFlow() {
        initSDK();
        activity.IapBuy("vip");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Starts the intent that the store's PendingIntent wraps, and its type extra shows which
        // flow was launched.
        request.send();
        assertEquals("subs", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void initSDK_restoresOwnedItemsAndConsumesPendingOne() throws Exception {
        for (String sku : new String[] {"coins", "no_ads"}) {
            store.addPurchase("inapp", purchaseData(sku), sign(purchaseData(sku)));
        }
        store.addPurchase("subs", purchaseData("vip"), sign(purchaseData("vip")));
        initSDK();
        // coins is consumable, so it is consumed instead of restored, and only no_ads is reported
        // and stays owned.
        assertEquals(List.of("(Restore|no_ads)", "(Subs|[{\"id\":\"vip\",\"time\":1765500000000,\"autoRenewing\":true}])"),
                unityMessages());
        assertEquals(List.of("no_ads"), ownedInapp());
    }

    @Test
    public void buyingOwnedItem_requeriesAndConsumesIt() throws Exception {
        initSDK();
        store.addPurchase("inapp", purchaseData("coins"), sign(purchaseData("coins")));
        activity.IapBuy("coins");
        // An owned consumable starts no store screen and is consumed instead.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(ownedInapp().isEmpty());
    }

    @Test
    public void addIapItems_filesByTypeIgnoringRepeatsAndUnknownTypes() {
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[] {"gems", "coins", "gems"});
        activity.AddIapItems("SKU_gifts", new String[] {"gift"});
        // setUp added coins first, so gems is appended once and both repeats are dropped. The
        // unknown type files gift nowhere.
        assertEquals(List.of("coins", "gems"), SG_Config.SKU_consumes);
        assertEquals(List.of("no_ads"), SG_Config.SKU_noconsumes);
        assertEquals(List.of("vip"), SG_Config.SKU_subscribes);
    }
}
