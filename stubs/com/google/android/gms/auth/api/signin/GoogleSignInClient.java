package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' GoogleSignInClient (a sign-in service not available here): the
 * sign-in intent is answered by the account chooser's player (see GoogleSignIn); signing out
 * forgets the signed-in account.
 */
public class GoogleSignInClient {
  private final GoogleSignInOptions mOptions;

  GoogleSignInClient(GoogleSignInOptions options) {
    mOptions = options;
  }

  public Intent getSignInIntent() {
    GoogleSignIn.onSignInIntent(mOptions);
    return new Intent(GoogleSignIn.ACTION_SIGN_IN);
  }

  public Task<Void> signOut() {
    GoogleSignIn.onSignOut();
    return Tasks.forResult(null);
  }
}
