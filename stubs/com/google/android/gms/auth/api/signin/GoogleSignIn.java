// Stand-in for Google Sign-In (Google Play services), which is not rebuilt. Signed out by default.
// The sign-in screen (not rebuilt) leaves the account that the player chose for this game in the app's
// SharedPreferences PREFS under ACCOUNT; a sign-in made in the app keeps it under LAST_ACCOUNT.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    public static final String PREFS = "gms_sign_in";
    public static final String ACCOUNT = "account";
    static final String LAST_ACCOUNT = "last_account";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return prefs(context).contains(LAST_ACCOUNT) ? new GoogleSignInAccount() : null;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
