// Stand-in for a signed-in Google account (Google Play services).
package com.google.android.gms.auth.api.signin;

/**
 * Holds no account details, unlike Google Play services.
 */
public class GoogleSignInAccount {
}
