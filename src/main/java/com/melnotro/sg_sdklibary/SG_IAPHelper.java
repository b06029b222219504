/*
 * Wraps the billing helper to run setup, purchases, consumption and inventory restoration,
 * reporting outcomes to Unity as tagged strings. initIap starts setup and, once it succeeds,
 * queries inventory: at most one owned consumable is consumed again, owned one-time items are
 * reported as Restore, and owned subscriptions are gathered into a single Subs message. IapBuy
 * records the requested key and launches a subscription or normal flow; the result comes through
 * handleActivityResult to the purchase listener, which sorts the product using the SG_Config
 * lists. Apart from the purchase listener, each listener returns early when the shared helper
 * field is null.
 */
package com.melnotro.sg_sdklibary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import iap.util.IabHelper;
import iap.util.IabResult;
import iap.util.Inventory;
import iap.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SG_IAPHelper {
    /**
     * Key of the latest IapBuy call, named in the Canceled message when a purchase fails for any
     * reason other than Already Owned.
     */
    private String _buyKey = "";

    // Does the user have the premium upgrade?
    boolean mIsPremium = false;

    // SKUs for our products: the premium upgrade (non-consume)
    static String SKU_consume = "";
    static String SKU_noconsume = "";

    /**
     * Null until initIap, so before that IapBuy starts nothing and handleActivityResult returns
     * false.
     */
    IabHelper mHelper;

    /**
     * Distinct from the activity's 888 and 999 codes, so a login result is not mistaken for a
     * purchase result.
     */
    static final int RC_REQUEST = 10001; // 用户购买的请求码(可以是任意数字)

    // Debug tag, for logging
    static final String TAG = "melnotro";

    /*定义内购的流程*/
    public void initIap(Context context) {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(context, SG_Config.IAP_BASE64ENCODEDPUBLICKEY);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(SG_Util.DebugEnable, TAG);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A failed setup sends nothing to Unity and skips the inventory query, so no
                // Restore or Subs message follows.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problemsetting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setupsuccessful. Querying inventory.");
                mHelper.flagEndAsync();
                // The inventory result drives restoration through mGotInventoryListener.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    // AddTrans
    public void AddIapItems(String type, String id) {

        SG_Util.Debug(SG_Util.DebugType.Debug,"AddIapItems -> " + type + " : " + id);
        //根据key不同，加进不同的list
        switch (type)
        {
            // Duplicates are skipped so an id repeated by Unity is listed once; the lists are
            // static, so ids persist across helper instances.
            case SG_Config.IAP_TYPE_CONSUME:
                if(!SG_Config.SKU_consumes.contains(id)) {
                    SG_Config.SKU_consumes.add(id);
                }
                break;
            case SG_Config.IAP_TYPE_NOCONSUME:
                if(!SG_Config.SKU_noconsumes.contains(id)) {
                    SG_Config.SKU_noconsumes.add(id);
                }
                break;
            case SG_Config.IAP_TYPE_SUBSCRIBE:
                if(!SG_Config.SKU_subscribes.contains(id)) {
                    SG_Config.SKU_subscribes.add(id);
                }
                break;
            // An unknown type drops the id, and the log line appears only while debug logging is
            // on.
            default:
                SG_Util.Debug(SG_Util.DebugType.Debug,"AddIapItems : unknown type -> " + type);
        }
    }

    /**
     * 交易调用
     * @param activity
     * @param key ID编号，需要Unity与Native明确知道这个编号是干什么用的
     */
    public void IapBuy(Activity activity, String key) {
        Log.d(TAG, "Pay:" + key);
        // The key is saved before the null check, so a call before initIap still records it
        // although no flow starts and no callback follows. Only membership in the subscribe list
        // picks the subscription flow; any other key, listed or not, uses the normal flow, and
        // both pass an empty developer payload.
        _buyKey = key;
        if (mHelper == null) return;

        // 根据key判断是否为订阅
        if (SG_Config.SKU_subscribes.contains(key)) {
            Log.d(TAG, "发起订阅:" + key);
            mHelper.launchSubscriptionPurchaseFlow(activity, key, RC_REQUEST, mPurchaseFinishedListener, "");
        } else {
            Log.d(TAG, "发起内购:" + key);
            mHelper.launchPurchaseFlow(activity, key, RC_REQUEST, mPurchaseFinishedListener, "");
        }
    }

    /**
     * 供接收回调的方法
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public boolean handleActivityResult(int requestCode,int resultCode,Intent data){

        // Returning false makes the activity fall back to its default result handling.
        if (mHelper == null) return false;

        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * 在Unity向回调的时候调用
     * @param itemType
     * @param productID
     * @param signature
     * @param receipt
     * @param developerPayload
     * @param token
     * @return
     */
    private JSONArray GetPurchaseArray(String itemType, String productID, String signature, String receipt, String developerPayload,String token) {
        // Returns a one-element array; if a put throws, the object is never appended and Unity
        // receives an empty array.
        JSONArray array = new JSONArray();
        JSONObject purchase = new JSONObject();
        Log.d(TAG,"购买商品 ： " + itemType + " -> " + productID);
        try {
            // 封装JSONObject
            purchase.put("itemType", itemType);             // 商品类型
            purchase.put("productID", productID);           // 商品ID
            purchase.put("signature", signature);           // signature of the request data（请求signature）
            purchase.put("receipt", receipt);               // receipt of a in-app transaction（收據）
            purchase.put("developerPayload", developerPayload); // opaque token for a developer to defined
            purchase.put("token", token);
            array.put(purchase);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    // 要检查开发者有效载荷可以让你减轻欺诈的风险. 假如用户购买物品,然后将交易泄露给别人.
    // 你可能不想让别人用这个购买来得到这个物品. 在应用程序中加一个校验过程，使用该软件发送的开发者服务器的请求来验证是否是
    // 在你控制下的用户已经开始初始化交易的.
    // 目前不做校验，始终返回true
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    // 监听者在购买完成时被调用
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase:" + purchase);

            // When the result text contains Already Owned, inventory is queried again to consume
            // the owned item and Unity gets no Canceled message; any other failure sends Canceled
            // plus the IapBuy key, e.g. Canceled|coin_pack.
            if (result.isFailure()) {

                Log.d(TAG, "Error purchasing: " + result);
                try {
                    // 该错误代码是已拥有该商品的错误信息
                    if (result.toString().indexOf("Already Owned") != -1) {
                        Log.d(TAG, "尝试对已购买商品重新发放!");

                        // 发放权益并消耗掉
                        if (mHelper != null) {
                            mHelper.flagEndAsync();
                            mHelper.queryInventoryAsync(mGotRuntimeInventoryListener);
                        }

                    } else {
                        UnityHelper.callUnityMethod(SG_Config.CALLBACK_IAP_CANCELED + SG_Config.CallBack_Tag + _buyKey);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "已购买商品发放错误: " + e.toString());
                }
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Lists are checked in the order consumable, one-time, subscription, so an id in two
            // lists takes the first matching branch and an id in none sends nothing to Unity.
            if (SG_Config.SKU_consumes.contains(purchase.getSku())) {

                Log.d(TAG, "购买消费商品成功：" + purchase.getSku());
                //当商品为消費商品需要立即发货，发货完成后通知服务器并消费。

                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                // Unity is told Purchase at once, without waiting for consumption; if consumption
                // later fails, mConsumeFinishedListener sends Canceled for the same SKU, so Unity
                // may see both.
                JSONArray array = GetPurchaseArray(SG_Config.IAP_TYPE_CONSUME,
                                            purchase.getSku(),
                                            purchase.getSignature(),
                                            purchase.getOriginalJson(),
                                            purchase.getDeveloperPayload(),
                                            purchase.getToken());

                // Concatenating the array appends its JSON text, giving Purchase|[{...}] with the
                // fields set in GetPurchaseArray.
                UnityHelper.callUnityMethod(SG_Config.CALLBACK_IAP_PURCHASED + SG_Config.CallBack_Tag + array);

            } else if (SG_Config.SKU_noconsumes.contains(purchase.getSku())) {

                Log.d(TAG, "购买一次性商品成功：" + purchase.getSku());
                mIsPremium = true;//该商品为非消費商品，发货用。

                JSONArray array = GetPurchaseArray(SG_Config.IAP_TYPE_NOCONSUME,
                        purchase.getSku(),
                        purchase.getSignature(),
                        purchase.getOriginalJson(),
                        purchase.getDeveloperPayload(),
                        purchase.getToken());

                UnityHelper.callUnityMethod(SG_Config.CALLBACK_IAP_PURCHASED + SG_Config.CallBack_Tag + array);

            } else if (SG_Config.SKU_subscribes.contains(purchase.getSku())) {
                
                Log.d(TAG, "订阅成功：" + purchase.getSku());

                JSONArray array = GetPurchaseArray(SG_Config.IAP_TYPE_SUBSCRIBE,
                        purchase.getSku(),
                        purchase.getSignature(),
                        purchase.getOriginalJson(),
                        purchase.getDeveloperPayload(),
                        purchase.getToken());

                UnityHelper.callUnityMethod(SG_Config.CALLBACK_IAP_PURCHASED + SG_Config.CallBack_Tag + array);
            }
        }
    };

    //当程序安装不成功的时候，以下方法被触发，也在此消费商品，防止应用不发货的情况。
    IabHelper.QueryInventoryFinishedListener mGotRuntimeInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Reached from the Already Owned branch: walks the consumable list in order, consumes the
        // first owned item and stops, so with two owned consumables only one is consumed per
        // query. The outcome is only logged by mReConsumeFinishedListener, and Unity gets no
        // Purchase message for it.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query runtime inventory" + "finished.");
            // have we been disposed of in the meantime? if so, quit.
            if (mHelper == null) return;
            // is it a failure?
            if (result.isFailure()) {
                return;
            }
            Log.d(TAG, "Query runtime inventory" + "was successful.");

            int size = SG_Config.SKU_consumes.size();
            for (int i = 0;i < size;i++){
                String sid = SG_Config.SKU_consumes.get(i);
                if (inventory == null) break;
                if (inventory.hasPurchase(sid)) {
                    Log.d(TAG, "发放没有成功发放的消费商品：" + sid);
                    mHelper.consumeAsync(inventory.getPurchase(sid), mReConsumeFinishedListener);
                    break;
                }
            }
            Log.d(TAG, "Initial inventory" + "query finished; enabling main UI.");
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory" + "finished.");

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // is it a failure?
            if (result.isFailure()) {
                // A failed query returns before any Unity message, so neither Restore nor Subs is
                // sent.
                return;
            }

            Log.d(TAG, "Query inventory" + "was successful.");
            // 若有未消耗商品，则重新处发放
            // 可消耗商品设置状态：
            int size = SG_Config.SKU_consumes.size();
            // Same single-item re-consume as the runtime listener: the loop breaks after the first
            // owned consumable.
            for (int i = 0;i < size;i++){
                String sid = SG_Config.SKU_consumes.get(i);
                if (inventory == null) break;
                if (inventory.hasPurchase(sid)) {
                    Log.d(TAG, "发放没有成功发放的消费商品：" + sid);
                    mHelper.consumeAsync(inventory.getPurchase(sid), mReConsumeFinishedListener);
                    break;
                }
            }
            // 一次性商品设置状态：
            size = SG_Config.SKU_noconsumes.size();
            // This loop does not break, so each owned one-time item sends its own Restore|id
            // message.
            for (int i = 0;i < size;i++){
                String sid = SG_Config.SKU_noconsumes.get(i);
                if (inventory == null) break;
                if (inventory.hasPurchase(sid)) {
                    Log.d(TAG, "已购买一次性商品： " + sid);
                    UnityHelper.callUnityMethod(SG_Config.CALLBACK_IAP_RESTORE + SG_Config.CallBack_Tag + sid);
                }
            }
            // 订阅商品设置状态：
            JSONArray array = new JSONArray();
            // Subscriptions are collected into one array sent once after the loop, even when
            // empty: with no owned subscriptions or a null inventory, Unity receives Subs|[]. Each
            // entry holds id, purchase time and the auto-renew flag.
            size = SG_Config.SKU_subscribes.size();
            for (int i = 0;i < size;i++) {
                if (inventory == null)
                    break;

                Purchase newpremiumPurchase = inventory.getPurchase(SG_Config.SKU_subscribes.get(i));
                Log.d(TAG, "newpremiumPurchase = " + newpremiumPurchase + "  ->  " + ((newpremiumPurchase != null)? "  verify:" + verifyDeveloperPayload(newpremiumPurchase) : "null"));
                if (newpremiumPurchase != null && verifyDeveloperPayload(newpremiumPurchase)) {

                    // Only purchases whose item type is subs are added; a listed id owned as
                    // another type is skipped without the not-subscribed log.
                    if (newpremiumPurchase.getItemType().equals("subs")) {

                        JSONObject purchaseObj = new JSONObject();
                        Log.d(TAG, "订阅商品 ： " + newpremiumPurchase.getSku() + " @ " + newpremiumPurchase.getPurchaseTime());

                        try {
                            // 封装JSONObject
                            purchaseObj.put("id", newpremiumPurchase.getSku());        //商品ID
                            purchaseObj.put("time", newpremiumPurchase.getPurchaseTime());  //交易時間
                            purchaseObj.put("autoRenewing", newpremiumPurchase.getIfSubsAutoRenewing()); //自動續訂

                            array.put(purchaseObj);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG,"没有订阅这个商品 :" + SG_Config.SKU_subscribes.get(i));
                }
            }

            Log.d(TAG, "订阅商品信息 ： " + SG_Config.CALLBACK_IAP_SUBS + SG_Config.CallBack_Tag + array.toString());
            UnityHelper.callUnityMethod(SG_Config.CALLBACK_IAP_SUBS + SG_Config.CallBack_Tag + array.toString());
            Log.d(TAG, "Initial inventory" + "query finished; enabling main UI.");
        }
    };

    // 傳回交易狀態消耗物品
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption" + "finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Success sends nothing, because Purchase was already sent when the purchase finished;
            // only a failed consume reports Canceled|sku.
            if (!result.isSuccess()) {
                Log.d(TAG, "Error while" + "consuming: " + result);
                UnityHelper.callUnityMethod(SG_Config.CALLBACK_IAP_CANCELED + SG_Config.CallBack_Tag + purchase.getSku());
            }

            Log.d(TAG, "End consumption" + "flow.");
        }
    };

    //以下是当应用安装不成功的时候，再次消费商品的方法回调。
    IabHelper.OnConsumeFinishedListener mReConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // The body is wrapped so an exception while checking or logging is logged instead of
            // escaping the billing helper's callback.
            try {
                Log.d(TAG, "reConsume: Consumption" + "finished. reConsume Purchase: " + purchase + ", result: " + result);

                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                if (result.isSuccess()) {
                    Log.d(TAG, "reConsume: 发放消费商品" + purchase );
                } else {
                    Log.d(TAG, "reConsume: Error while reConsuming: " + result);
                }

                Log.d(TAG, "reConsume: End consumption" + "flow.");
            } catch (Exception e) {
                Log.e(TAG, "reConsume Error: " + e.toString());
            }
        }
    };
}
