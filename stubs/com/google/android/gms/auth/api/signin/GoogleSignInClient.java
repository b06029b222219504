// Stand-in for Google Sign-In's client (Google Play services): the sign-in screen's intent, and a silent
// sign-in that succeeds only when the sign-in screen has left an account for this game.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(mContext.getPackageName());
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        SharedPreferences prefs = GoogleSignIn.prefs(mContext);
        String account = prefs.getString(GoogleSignIn.ACCOUNT, null);
        if (account != null) prefs.edit().putString(GoogleSignIn.LAST_ACCOUNT, account).apply();
        return new Task<>(GoogleSignIn.getLastSignedInAccount(mContext), account != null);
    }
}
