// Stand-in for Google Sign-In's options (Google Play services).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * Carries no settings, unlike Google Play services.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();
}
