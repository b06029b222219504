// Stand-in for Google Sign-In (Google Play services), which is not rebuilt. Signed out by default.
// The sign-in screen (not rebuilt) leaves the account that the player chose for this game in the app's
// SharedPreferences PREFS under ACCOUNT and signs it in under LAST_ACCOUNT, as a silent sign-in does.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    public static final String PREFS = "gms_sign_in";
    public static final String ACCOUNT = "account";
    public static final String LAST_ACCOUNT = "last_account";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // options is ignored here, unlike Google Play services, which applies it to the client.
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return prefs(context).contains(LAST_ACCOUNT) ? new GoogleSignInAccount() : null;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
