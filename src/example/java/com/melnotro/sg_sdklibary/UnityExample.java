/*
 * Drives the SDK activity under Robolectric the way the game's script would and prints each screen
 * it starts and each value it returns. The device gets an ANDROID_ID and a billing service bound
 * to the store's intent first. Sharing, the device id, a cancelled purchase and a leaderboard that
 * needs sign-in then run in turn on the same activity, so each later step works from the state the
 * earlier ones leave.
 */
package com.melnotro.sg_sdklibary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;

/**
 * Plays Unity's part: starts the real SDKActivity under Robolectric, calls it as the game's C# script would
 * and prints what the game receives. Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playAsUnity() throws Exception {
        // Sends android.util.Log output to the console, so the SDK's own messages appear between
        // the printed lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // the device: its ANDROID_ID and Google Play's billing service (stand-in)
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c61d04b7e85");
        // bindService calls with an equal intent are answered with the InAppBillingService
        // instance below, which is what IabHelper.startSetup binds to.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(app));

        SDKActivity activity = Robolectric.buildActivity(SDKActivity.class).setup().get();
        ShadowActivity screens = shadowOf(activity);

        activity.SetDebugEnable(true);
        activity.ShareText("My score", "I scored 120 points!");
        // ShareText starts a chooser, and the share intent itself travels inside it as
        // EXTRA_INTENT.
        Intent chooser = screens.getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("started: " + chooser.getAction() + " \"" + chooser.getStringExtra(Intent.EXTRA_TITLE)
                + "\" over " + share.toUri(0));
        System.out.println("device id: " + UnityHelper.getAndroidIdFromSetting(activity));

        // in-app purchases: nothing is owned
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The key pair is generated fresh, so no stored purchase can carry a matching signature.
        // Only the public half is passed, as Base64 without line breaks.
        activity.SetIAP_PublicKey(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[] {"coins_100"});
        activity.AddIapItems(SG_Config.IAP_TYPE_NOCONSUME, new String[] {"remove_ads"});
        activity.AddIapItems(SG_Config.IAP_TYPE_SUBSCRIBE, new String[] {"vip_monthly"});
        // This is not one of the three known types, and IapTest expects such ids to be filed
        // nowhere.
        activity.AddIapItems("SKU_gifts", new String[] {"gift_box"});
        activity.InitSDK();
        // Idles the main looper so the service connection and other queued work have run before
        // IapBuy.
        shadowOf(Looper.getMainLooper()).idle();
        activity.IapBuy("coins_100");
        // The purchase flow hands the store's PendingIntent to startIntentSenderForResult. send()
        // starts the intent it wraps so that the screen can be printed.
        ShadowActivity.IntentSenderRequest purchase = screens.getLastIntentSenderRequest();
        purchase.send();
        System.out.println("started for result " + purchase.requestCode + ": " + screens.getNextStartedActivity().toUri(0));
        // the player backs out of the store's screen
        activity.onActivityResult(SG_IAPHelper.RC_REQUEST, Activity.RESULT_CANCELED, null);

        System.out.println("game_isSignIn: " + activity.game_isSignIn());
        activity.game_signIn_background();
        // The player is signed out and autoLogin is true, so SDKActivityTest expects the sign-in
        // screen with RES_ON_LOGIN here rather than the board.
        activity.game_showLeaderboard("board_high_score", 120, true);
        printStartedForResult(screens);
        // the player picks an account on the sign-in screen
        app.getSharedPreferences(GoogleSignIn.PREFS, 0).edit().putString(GoogleSignIn.ACCOUNT, "player@example.com")
                .putString(GoogleSignIn.LAST_ACCOUNT, "player@example.com").commit();
        // With an account now stored, delivering the sign-in result makes the kept board and the
        // score of 120 show next.
        activity.onActivityResult(SDKActivity.RES_ON_LOGIN, Activity.RESULT_OK, null);
        printStartedForResult(screens);
        activity.game_submitScore();
    }

    static void printStartedForResult(ShadowActivity screens) {
        ShadowActivity.IntentForResult started = screens.getNextStartedActivityForResult();
        System.out.println("started for result " + started.requestCode + ": " + started.intent.toUri(0));
    }
}
