/*
 * Unity-facing activity that sends in-app billing calls to one SG_IAPHelper and runs Play Games
 * sign-in and leaderboards. Billing setup depends on call order: SetIAP_PublicKey and
 * SetDebugEnable must come before InitSDK, because initIap reads both when it builds the billing
 * helper. Items should be added before inventory results arrive, since the listeners match
 * products against those lists. onActivityResult is shared: a login result first replays any
 * stored leaderboard request, then every result is offered to the billing helper before the
 * default handling runs.
 */
package com.melnotro.sg_sdklibary;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayerActivity;

public class SDKActivity extends UnityPlayerActivity {

    /**
     * Created in onCreate and reused by InitSDK; AddIapItems, IapBuy and onActivityResult use it
     * directly, so they rely on onCreate having run.
     */
    private SG_IAPHelper sg_iapHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(sg_iapHelper == null) {
            sg_iapHelper = new SG_IAPHelper();
        }
    }

    /**
     * Opens a system chooser for a plain-text send, with subject and body in the standard extras;
     * nothing is reported back to Unity.
     */
    public void ShareText(String subject, String text) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, "Share via"));
    }


    //IAP
    void InitSDK() {
        if(sg_iapHelper == null) {
            sg_iapHelper = new SG_IAPHelper();
        }
        // initIap reads the public key and debug flag at this moment, so later changes to either
        // do not reach the billing helper.
        sg_iapHelper.initIap(this);
    }

    void SetDebugEnable(boolean enable) {
        SG_Util.DebugEnable = enable;
    }

    void AddIapItems(String type, String[] skuIds) {

        // Each id is filed under the same type; ids already listed are skipped and an unknown type
        // is only logged, so repeated or bad calls add nothing.
        for (String id : skuIds) {
            sg_iapHelper.AddIapItems(type, id);
        }
    }

    void SetIAP_PublicKey(String publicKey) {
        SG_Config.IAP_BASE64ENCODEDPUBLICKEY = publicKey;
        SG_Util.Debug(SG_Util.DebugType.Debug,"IAP_BASE64ENCODEDPUBLICKEY  =  " + publicKey);
    }

    void IapBuy(String key) {
        // The activity is passed so the purchase flow's result returns through onActivityResult
        // below.
        sg_iapHelper.IapBuy(this,key);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SG_Util.Debug(SG_Util.DebugType.Debug,"onActivityResult :" + requestCode + "," + resultCode);
        // Any login result, success or cancel, replays a stored leaderboard request with autoLogin
        // false; if sign-in failed, game_showLeaderboard returns without prompting again, so the
        // prompt cannot loop.
        if (requestCode == RES_ON_LOGIN) {
            game_onLogin();
            if (_boardToSend != null)
                game_showLeaderboard(_boardToSend, _scoreToSend, false);
        }
        // Before initIap the helper returns false here, so the default handling runs.
        if (!sg_iapHelper.handleActivityResult(requestCode, resultCode, data)) {
            // 不是IabHelper的回调请求时
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            SG_Util.Debug(SG_Util.DebugType.Debug,"onActivityResult handled by IABUtil.");
        }
    }

    // 登录逻辑
    GoogleSignInClient _gameSignClient;
    final static int RES_ON_LOGIN = 888;
    final static int RES_ON_LEADERBOARD_SHOW = 999;

    void game_signIn()
    {
        // 已经登录 返回
        if(game_isSignIn())
            return;
        SG_Util.Debug(SG_Util.DebugType.Debug,"login" );
        _gameSignClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        Intent signInIntent = _gameSignClient.getSignInIntent();
        startActivityForResult(signInIntent, RES_ON_LOGIN);
    }

    void game_signIn_background()
    {
        // 已经登录 返回
        if(game_isSignIn())
            return;

        SG_Util.Debug(SG_Util.DebugType.Debug,"login");
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // Silent sign-in shows no UI; on failure it only logs, and the user stays signed out until
        // game_signIn is called.
        signInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            game_onLogin();
                        } else {
                            SG_Util.Debug(SG_Util.DebugType.Debug,"login failed");
                        }
                    }
                });
    }

    boolean game_isSignIn()
    {
        // Any non-null last signed-in account counts as signed in.
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        return lastSignedInAccount != null;
    }

    void game_onLogin()
    {
        SG_Util.Debug(SG_Util.DebugType.Debug,"on login : " + game_isSignIn());
    }

    int _scoreToSend;
    String _boardToSend;
    /**
     * Stores board and score first so a sign-in started here can be replayed from
     * onActivityResult. Example: called with board B, score 120 and autoLogin true while signed
     * out, it stores B and 120, starts the sign-in screen and returns; when that screen returns,
     * onActivityResult calls it again with B, 120 and false, which submits 120 and opens B.
     */
    void game_showLeaderboard(String boardId, int rawScore, boolean autoLogin)
    {
        //-- 提交排行榜
        _scoreToSend = rawScore;
        _boardToSend = boardId;

        if(!game_isSignIn())
        {
            if(autoLogin)
                game_signIn();
            return;
        }

        // The score is submitted without waiting for a result; the leaderboard screen opens only
        // if fetching its intent succeeds, and failures are silent.
        LeaderboardsClient lbClient = Games.getLeaderboardsClient(this,GoogleSignIn.getLastSignedInAccount(this));

        //-- 提交积分
        //-- 在自己的BoardID对应的排行榜上提交一个分数。
        lbClient.submitScore(boardId,_scoreToSend);

        //-- 显示排行榜
        lbClient.getLeaderboardIntent(boardId).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                startActivityForResult(intent, RES_ON_LEADERBOARD_SHOW);
            }
        });
    }

    // 提交分数
    void game_submitScore()
    {
        // Re-sends the board and score stored by the last game_showLeaderboard call; does nothing
        // if none was stored or the user is signed out.
        if(!game_isSignIn() || _boardToSend == null)
            return;
        Games.getLeaderboardsClient(this,GoogleSignIn.getLastSignedInAccount(this)).submitScore(_boardToSend,_scoreToSend);
    }


}
