package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for Play services' Google sign-in (a sign-in service not available here). The account
 * chooser is played by whoever answers the sign-in intent (action ACTION_SIGN_IN): its result
 * intent carries the chosen account's EXTRA_EMAIL and EXTRA_SERVER_AUTH_CODE; no email means the
 * user cancelled. The account is granted the scopes of the options the sign-in intent was built
 * with and stays the last signed-in account until signOut. requestPermissions starts the consent
 * screen (action ACTION_REQUEST_PERMISSIONS) for result; its player calls
 * grantRequestedPermissions() and then answers the activity with RESULT_OK.
 */
public final class GoogleSignIn {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.ACCOUNT_CHOOSER";
  public static final String ACTION_REQUEST_PERMISSIONS = "com.google.android.gms.auth.api.signin.CONSENT";
  public static final String EXTRA_EMAIL = "email";
  public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

  // GoogleSignInStatusCodes.SIGN_IN_CANCELLED
  private static final int SIGN_IN_CANCELLED = 12501;

  private static volatile GoogleSignInOptions sSignInOptions;
  private static volatile GoogleSignInAccount sLastAccount;
  private static volatile GoogleSignInAccount sConsentAccount;
  private static volatile GoogleSignInOptionsExtension sConsentExtension;

  private GoogleSignIn() {
  }

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    return new GoogleSignInClient(options);
  }

  public static GoogleSignInAccount getLastSignedInAccount(Context context) {
    return sLastAccount;
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
    if (email == null) {
      return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
    }
    sLastAccount = account(email, data.getStringExtra(EXTRA_SERVER_AUTH_CODE), sSignInOptions.getScopes());
    return Tasks.forResult(sLastAccount);
  }

  public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
    return account.getGrantedScopes().containsAll(extension.getImpliedScopes());
  }

  public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                        GoogleSignInOptionsExtension extension) {
    sConsentAccount = account;
    sConsentExtension = extension;
    activity.startActivityForResult(new Intent(ACTION_REQUEST_PERMISSIONS), requestCode);
  }

  /**
   * The consent player's hook: the user grants what the last requestPermissions asked for. The
   * account of that request, now also holding the extension's scopes, becomes the last signed-in
   * account.
   */
  public static void grantRequestedPermissions() {
    List<Scope> scopes = new ArrayList<>(sConsentAccount.getGrantedScopes());
    scopes.addAll(sConsentExtension.getImpliedScopes());
    sLastAccount = account(sConsentAccount.getEmail(), sConsentAccount.getServerAuthCode(), scopes);
  }

  static void onSignInIntent(GoogleSignInOptions options) {
    sSignInOptions = options;
  }

  static void onSignOut() {
    sLastAccount = null;
  }

  // The real account's constructor (package-private): versionCode, id, idToken, email, displayName,
  // photoUrl, serverAuthCode, expirationTimeSecs, obfuscatedIdentifier, grantedScopes, givenName,
  // familyName. The account's id is its email; its tokens last an hour.
  private static GoogleSignInAccount account(String email, String serverAuthCode, Collection<Scope> scopes) {
    return new GoogleSignInAccount(3, email, null, email, null, null, serverAuthCode,
        System.currentTimeMillis() / 1000 + 3600, email, new ArrayList<>(scopes), null, null);
  }
}
