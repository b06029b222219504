/*
 * Checks the SDK activity's calls outside purchases under Robolectric: debug logging, text
 * sharing, the device id, and Google sign-in with leaderboards. Each test sets sign-in state by
 * writing the GoogleSignIn shared preferences, and reads started screens from the activity's
 * shadow. setUp turns debug logging on, so SDK messages can be read back from the SG_SDKAgent tag.
 */
package com.melnotro.sg_sdklibary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SDKActivityTest {
    SDKActivity activity;
    ShadowActivity screens;

    @Before
    public void setUp() {
        // Only the consumable list is cleared, since it is the one a test here asserts exactly.
        SG_Config.SKU_consumes.clear();
        activity = Robolectric.buildActivity(SDKActivity.class).setup().get();
        screens = shadowOf(activity);
        activity.SetDebugEnable(true);
    }

    /**
     * Returns the messages the SDK logged under SG_SDKAgent, in order.
     */
    static List<String> sdkLog() {
        return ShadowLog.getLogsForTag("SG_SDKAgent").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    // the sign-in screen leaves the player's account, then the game signs in in the background
    void signIn() {
        // Writes only the account key, while the sign-in result test writes LAST_ACCOUNT instead.
        activity.getSharedPreferences(GoogleSignIn.PREFS, 0).edit().putString(GoogleSignIn.ACCOUNT, "player@example.com").commit();
        activity.game_signIn_background();
    }

    @Test
    public void start_createsIapHelper() {
        // setUp cleared the list, so after filing it must hold gems alone.
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[] {"gems"});
        assertEquals(List.of("gems"), SG_Config.SKU_consumes);
    }

    @Test
    public void setDebugEnable_switchesSdkLogging() {
        SG_Util.Debug(SG_Util.DebugType.Debug, "shown");
        activity.SetDebugEnable(false);
        // Once logging is disabled, even Error messages are not logged.
        SG_Util.Debug(SG_Util.DebugType.Error, "hidden");
        assertEquals(List.of("shown"), sdkLog());
    }

    @Test
    public void shareText_startsChooserOverPlainText() {
        activity.ShareText("My score", "120 points");
        Intent chooser = screens.getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("120 points", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deviceId_isUpperCaseMd5OfAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c61d04b7e85");
        // The expected value is the MD5 of the id read as a positive number and printed as 32
        // upper-case hex digits, so leading zero bytes keep their zeros.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("3f2a9c61d04b7e85".getBytes());
        assertEquals(String.format("%032X", new BigInteger(1, md5)), UnityHelper.getAndroidIdFromSetting(activity));
    }

    @Test
    public void signIn_startsSignInScreenOnlyWhenSignedOut() {
        activity.game_signIn();
        assertEquals(SDKActivity.RES_ON_LOGIN, screens.getNextStartedActivityForResult().requestCode);
        signIn();
        activity.game_signIn();
        // Once the player is signed in, game_signIn starts no screen.
        assertNull(screens.getNextStartedActivityForResult());
    }

    @Test
    public void signInBackground_logsInOnlyWithAnAccount() {
        activity.game_signIn_background();
        assertFalse(activity.game_isSignIn());
        signIn();
        assertTrue(activity.game_isSignIn());
        // The first background sign-in fails with no account, and the second, inside signIn(),
        // succeeds.
        assertEquals(List.of("login", "login failed", "login", "on login : true"), sdkLog());
    }

    @Test
    public void showLeaderboard_submitsAndShowsWhenSignedIn_elseSignsInOnlyWithAutoLogin() {
        // Signed out with autoLogin false, nothing starts.
        activity.game_showLeaderboard("board", 120, false);
        assertNull(screens.getNextStartedActivityForResult());
        activity.game_showLeaderboard("board", 120, true);
        assertEquals(SDKActivity.RES_ON_LOGIN, screens.getNextStartedActivityForResult().requestCode);

        // the sign-in screen signs the player in: the kept score is submitted and its board shown
        activity.getSharedPreferences(GoogleSignIn.PREFS, 0).edit().putString(GoogleSignIn.LAST_ACCOUNT, "p").commit();
        // The kept board and score travel as the leaderboardId and score extras of the screen
        // started next.
        activity.onActivityResult(SDKActivity.RES_ON_LOGIN, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult leaderboard = screens.getNextStartedActivityForResult();
        assertEquals(SDKActivity.RES_ON_LEADERBOARD_SHOW, leaderboard.requestCode);
        assertEquals("board", leaderboard.intent.getStringExtra("leaderboardId"));
        assertEquals(120, leaderboard.intent.getLongExtra("score", 0));
    }

    @Test
    public void submitScore_submitsKeptScoreToKeptBoard() {
        // Even with autoLogin false while signed out, the board and score are kept for the later
        // submit.
        activity.game_showLeaderboard("board", 42, false);
        signIn();
        activity.game_submitScore();
        // The submitted score is read back from LeaderboardsClient's shared preferences under the
        // board id.
        assertEquals(42, activity.getSharedPreferences(LeaderboardsClient.PREFS, 0).getLong("board", 0));
    }
}
