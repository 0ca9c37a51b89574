/*
 * Hosts a WebView that loads the user profile page and gives its script a JSAndroid bridge,
 * through which most results reach the page. Incoming links are resolved in a chain: AppsFlyer
 * first, then Firebase dynamic links, then plain intent data or notification extras, with each
 * result saved into the bridge. The activity also gates Google Fit fetching behind runtime and Fit
 * permissions, forwards wearable sync-progress events to the page while in the foreground, runs
 * Google sign-in and Garmin OAuth redirects, and copies the Leanplum app inbox into a local
 * repository. onCreate must build Sync and JSAndroid before the WebView; Sync connects in onStart
 * and disconnects in onStop; onDestroy releases subscriptions, the bridge and the WebView.
 */
package com.lanlavik.mobile;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ComponentActivity;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.lanlavik.R;
import com.lanlavik.common.AccountUtil;
import com.lanlavik.common.LanlavikCommon;
import com.lanlavik.common.Sync;
import com.lanlavik.common.domain.interactor.ConfigInteractor;
import com.lanlavik.common.domain.interactor.InteractorFactory;
import com.lanlavik.common.persistence.notification.InboxMessageRepository;
import com.lanlavik.common.persistence.notification.entity.Notification;
import com.lanlavik.common.server.Beat;
import com.lanlavik.logging.Logger;
import com.lanlavik.mobile.dataLayer.WearSyncMessenger;
import com.lanlavik.mobile.marketing.LeanplumManager;
import com.lanlavik.mobile.notification.MobileFcmServiceKt;
import com.lanlavik.mobile.notification.NotificationAlertKt;
import com.lanlavik.mobile.persistence.FitSPAO;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumInboxMessage;
import com.leanplum.callbacks.InboxChangedCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Satisfies WebViewManager through resetWebview, which destroys the embedded WebView and builds a
 * new one in the same container.
 */
public class MobileActivity extends ComponentActivity implements WebViewManager {
  private static final String TAG = "CGMobileActivity";

  /**
   * Base of the Garmin authorization URL; getGarminAuthenticationUrl appends the oauth_token and
   * oauth_callback query parameters to it.
   */
  private static final String GARMIN_AUTH_ENDPOINT = "https://connect.garmin.com/oauthConfirm";

  // The current environment's host for lanlavik deeplinks.
  private static final String URI_BASE_HOST = InteractorFactory.INSTANCE.getConfigUseCase().getOrigin().substring(8);

  /**
   * Supplies the origin used to build the profile URL and is also handed to the web view client.
   */
  private final ConfigInteractor configInteractor = InteractorFactory.INSTANCE.getConfigUseCase();

  /**
   * These request codes tell results apart in onActivityResult and onRequestPermissionsResult; the
   * notification (1005) and media (1006) permission codes appear there as bare literals.
   */
  public static final int REQUEST_CODE_SIGN_IN = 1000;
  public static final int REQUEST_CODE_PROMPT_GOOGLE_FIT = 1003;
  public static final int REQUEST_CODE_PERMISSION_ACTIVITY_RECOGNITION = 1004;

  private WebView mWebView;
  private JSAndroid mJSAndroid;
  private LanlavikWebViewClient mWebViewClient;
  private LanlavikChromeClient mChromeClient;
  /**
   * Makes hideSplashScreen run its work once per WebView; cleanWebview clears it so a rebuilt
   * WebView can be revealed again.
   */
  private boolean mWebViewShown;

  /**
   * Set by signInWithGoogle and called back from onActivityResult; if it is null when a sign-in
   * result arrives, the generic catch sends the flow to reportLoginFailure, which then shows an
   * alert dialog.
   */
  public JSAndroid.GetAuthCodeTask mOnAccountChosen;

  private Handler mHandler;
  /**
   * True only between onResume and onPause; sync-progress events that arrive outside that window
   * are dropped, not pushed to the page.
   */
  private boolean mIsForeground = false;
  private FetchGoogleFitData mFetchGoogleFitData;
  private Sync mSync;

  private Disposable notificationAlertSubscription;
  private InboxChangedCallback inboxChangedHandler;

  /**
   * Keys read from a Leanplum inbox message's data object by getDataValue.
   */
  private final String OPEN_URL_KEY_LP = "open_url";
  private final String PROJECT_KEY_LP = "project";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.INSTANCE.v(TAG, "MobileActivity onCreate " + this);

    setContentView(R.layout.mobile_activity);

    // With readAgain false, defaults from the settings XML are written only if they have not been
    // applied before, so user choices are kept.
    PreferenceManager.setDefaultValues(this, R.xml.settings, false);

    // Created on the main thread here, so it posts to the main looper; JSAndroid receives it.
    mHandler = new Handler();
    mSync = new Sync(this, "MobileActivity", false);
    // Must exist before initWebview, which attaches it to the WebView as a JavaScript interface.
    mJSAndroid = new JSAndroid(this, mHandler, BillingManager.Companion.getDefault());
    mFetchGoogleFitData = new FetchGoogleFitData(this);

    // Registered before mSync.connect runs in onStart.
    mSync.listen("/sync-progress-updated/", new OnSyncProgressUpdated());

    initWebview(savedInstanceState);

    // Runs after mJSAndroid is built because each alert is shown with the bridge.
    createNotificationAlertSubscription();

    AppsFlyerLib af = AppsFlyerLib.getInstance();
    // FOUND is handled here; NOT_FOUND and ERROR both fall through to Firebase, which in turn
    // falls back to plain intent data and notification extras.
    af.subscribeForDeepLink(res -> {
      switch (res.getStatus()) {
        case FOUND:
          handleAFDeepLink(res.getDeepLink());

          break;
        case NOT_FOUND:
          // No AppsFlyer link; fall back to Firebase dynamic links
          queryFirebaseDynamicLinks();
          break;
        case ERROR:
          Logger.INSTANCE.exception("AppsFlyer", "Deeplink result error: " + res.getError().toString());
          queryFirebaseDynamicLinks();
          break;
      }
    });

    String userId = AccountUtil.getUserId(this);
    // The customer user id is set only for a stored user and before af.start, so attribution is
    // tied to that account.
    if (userId != null) {
      af.setCustomerUserId(userId);
    }
    af.start(this);

    // The notification runtime permission exists only on API 33 and later; 1005 matches the branch
    // in onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      LanlavikPermissions.INSTANCE.checkPermissions(
        Collections.singletonList(LanlavikPermissions.INSTANCE.getAndroid13NotificationPermission()),
        this,
        1005);
    }

    // The handler reference is kept so onDestroy can unregister it.
    getLpAppInbox();
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView's history first and leaves the activity only when none
    // remains.
    if (mWebView.canGoBack()) {
      mWebView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Get deeplink values from AppsFlyer OneLink
   *
   * @param dl The deep link from AppsFlyer
   */
  private void handleAFDeepLink(DeepLink dl) {
    String deepLinkValue = dl.getDeepLinkValue();

    Logger.INSTANCE.d(TAG, "AppsFlyer dlv " + dl.toString());

    // If generic_link is present and returned via AppsFlyer, the sub1 param holds the web url
    if (deepLinkValue != null && deepLinkValue.equals("generic_link")) {
      String link = dl.getStringValue("deep_link_sub1");
      if (link != null) {
        try {
          Uri target = Uri.parse(link);
          mJSAndroid.saveDynamicLink(target);
        } catch (Exception e) {
          Logger.INSTANCE.exception("AppsFlyer", "Error parsing generic link", e);
        }
      }
    } else {
      //Basic deeplink handling
      handleSimpleDeepLinkAndNotifications();
    }
  }

  /**
   * Decodes the event's bytes as a DataMap; a Beat is built only when HAS_BEATS is true, otherwise
   * refreshUI gets null and reports zeros.
   */
  private class OnSyncProgressUpdated implements Sync.Listener {
    @Override
    public void handle(DataEvent event) {
      byte[] bytes = event.getDataItem().getData();
      if (bytes == null) {
        Logger.INSTANCE.w(TAG, "Null bytes in OnSyncProgressUpdated data event");
        return;
      }
      DataMap dataMap = DataMap.fromByteArray(bytes);
      Beat beat = dataMap.getBoolean("HAS_BEATS") ? Beat.fromDataMap(dataMap) : null;
      if (MobileActivity.this.mIsForeground) {
        MobileActivity.this.refreshUI(beat);
      }
    }
  }

  /**
   * Passes through a chain of gates: logged in, a Google account, activity recognition on Q and
   * later, then Fit permissions. Each missing gate returns. A prompt appears only when
   * userInitiated or never shown before, and its flag is stored so automatic calls from onStart do
   * not prompt again. Example: the user declined once, the flag is true, an automatic call finds
   * the permission missing and returns silently. Grants re-enter through initiateGFitSync(false)
   * from the result callbacks.
   */
  public void initiateGFitSync(boolean userInitiated) {
    if (!MobileLoginInteractor.INSTANCE.isLoggedIn()) {
      return;
    }

    GoogleSignInAccount account = MobileGoogleAuth.INSTANCE.getLastSignIn(this);
    if (account == null) {
      return;
    }
    // ACTIVITY_RECOGNITION became a runtime permission in API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) !=
        PackageManager.PERMISSION_GRANTED) {
        if (userInitiated || !FitSPAO.INSTANCE.getPromptedForActivityRecognitionPermissions()) {
          ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.ACTIVITY_RECOGNITION}, REQUEST_CODE_PERMISSION_ACTIVITY_RECOGNITION);
          FitSPAO.INSTANCE.setPromptedForActivityRecognitionPermissions(true);
        }
        // Returns even after prompting; fetching resumes from onRequestPermissionsResult once
        // granted.
        return;
      }
    }
    if (!GoogleSignIn.hasPermissions(account, MobileGoogleAuth.INSTANCE.getFitnessOptions())) {
      Logger.INSTANCE.d(TAG, "Missing GoogleFit permissions");
      if (userInitiated || !FitSPAO.INSTANCE.getPromptedForGoogleFitPermissions()) {
        GoogleSignIn.requestPermissions(this,
            REQUEST_CODE_PROMPT_GOOGLE_FIT,
            account,
            MobileGoogleAuth.INSTANCE.getFitnessOptions());
        FitSPAO.INSTANCE.setPromptedForGoogleFitPermissions(true);
      }
      return;
    }
    Logger.INSTANCE.d(TAG, "Fetching GoogleFit");
    mFetchGoogleFitData.fetchGoogleFitData();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    if (requestCode == REQUEST_CODE_PERMISSION_ACTIVITY_RECOGNITION) {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Resumes the gate chain, which may next ask for Google Fit permissions if they are
        // missing and not yet prompted.
        initiateGFitSync(false);
      }
    } else if (requestCode == 1005) {
      // If request is cancelled, the result arrays are empty.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        Logger.INSTANCE.d(TAG, "Notification permissions granted.");
      }
    } else if (requestCode == 1006) {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Logger.INSTANCE.d(TAG, "Media permissions granted.");
      }
    } else {
      // Codes not listed here go to the superclass.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public boolean resetWebview(Bundle savedInstanceState) {
    // cleanWebview empties the container, so initWebview inflates a fresh WebView.
    cleanWebview();
    return initWebview(savedInstanceState);
  }

  /**
   * Reuses the container's existing child or inflates one, and the cast assumes child 0 is a
   * WebView. Client objects are created once and reused across resets. With a saved bundle the
   * WebView restores its history instead of loading the profile URL. Always returns true.
   */
  private boolean initWebview(Bundle savedInstanceState) {
    ViewGroup mobileContent = findViewById(R.id.webview_container);
    int count = mobileContent.getChildCount();
    if (count < 1) {
      getLayoutInflater().inflate(R.layout.lanlavik_webview, mobileContent, true);
    }
    mWebView = (WebView) mobileContent.getChildAt(0);

    // Enable JS on the webpage.
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setUseWideViewPort(true);

    // Remove longClick function
    mWebView.setLongClickable(false);

    if (mWebViewClient == null) {
      mWebViewClient = new LanlavikWebViewClient(this,
          this, configInteractor);
    }
    mWebView.setWebViewClient(mWebViewClient);
    // Enable GPU rendering of the webpage.
    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // Add android interface to JS on the page.
    mJSAndroid.setWebView(mWebView);
    // Page script reaches the bridge through the global name JSAndroid.
    mWebView.addJavascriptInterface(mJSAndroid, "JSAndroid");
    if (savedInstanceState != null) {
      mWebView.restoreState(savedInstanceState);
    } else {
      String url = generateUrl(null);
      Logger.INSTANCE.i(TAG, "Loading user profile page: " + url);
      mWebView.loadUrl(url);
    }
    if (mChromeClient == null) {
      mChromeClient = new LanlavikChromeClient(this);
    }
    mWebView.setWebChromeClient(mChromeClient);
    // Remote debugging of web contents is turned on only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled(
        (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // Don't scale the text in the web page when system text size larger than the standard one
    mWebView.getSettings().setTextZoom(100);

    return true;
  }

  private void cleanWebview() {
    ViewGroup mobileContent = findViewById(R.id.webview_container);
    if (mobileContent.getChildCount() > 0) {
      WebView wv = (WebView) mobileContent.getChildAt(0);
      // The view is detached from the container before destroy is called on it.
      mobileContent.removeAllViews();
      wv.destroy();
    }
    // A null mWebView lets hideSplashScreen rebuild the view later.
    mWebView = null;
    mWebViewShown = false;
  }

  // Builds the URL of the user profile page.
  private String generateUrl(final String userId) {
    // Appends "/u/" to the configured origin, so origin X yields X/u/.
    return configInteractor.getOrigin() + "/u/";
  }

  @Override
  protected void onStart() {
    Logger.INSTANCE.v(TAG, "onStart");
    super.onStart();
    // Timezone saving and the automatic Fit sync run only for a logged-in user.
    if (MobileLoginInteractor.INSTANCE.isLoggedIn()) {
      mJSAndroid.saveTimezoneSettings();
      initiateGFitSync(false);
    }

    // Paired with mSync.disconnect in onStop.
    mSync.connect();
  }

  @Override
  protected void onResume() {
    Logger.INSTANCE.v(TAG, "onResume");
    super.onResume();

    // Post the wear sync path through WearSyncMessenger.
    WearSyncMessenger.INSTANCE.post(WearSyncMessenger.INSTANCE.getWearSyncPath());

    // Reconnects on resume only when a user name is stored.
    if (AccountUtil.getUserName(this) != null) {
      mSync.connect();
    }

    // Set before the page callbacks run, so sync events from here on reach refreshUI.
    this.mIsForeground = true;

    mJSAndroid.executeAppOpenedCallback();
    mJSAndroid.executeRefreshAndLoadCallback();

    BillingManager.Companion.getDefault().restorePurchases(false);
  }

  /**
   * Listeners are bound to the activity, so Play services drops them when it stops. Non-null data
   * saves its link, but a null link inside it does nothing; null data falls back to plain intent
   * handling. IllegalStateException is caught before RuntimeException because it is a subclass;
   * both post an event and log.
   */
  private void queryFirebaseDynamicLinks() {
    try {
      FirebaseDynamicLinks
          .getInstance()
          .getDynamicLink(getIntent())
          .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData data) {
              if (data != null) {
                Uri deepLink = data.getLink();
                if (deepLink != null) {
                  mJSAndroid.saveDynamicLink(deepLink);
                }
              } else {
                // No dynamic link; handle a plain deep link or a notification
                handleSimpleDeepLinkAndNotifications();
              }
            }
          })
          .addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
              Logger.INSTANCE.exception(TAG, "getDynamicLink:onFailure", e);
            }
          });
    } catch (java.lang.IllegalStateException e) {
      MobileApiClient.INSTANCE.postEventAsync("Android:Mobile:DynamicLink:IllegalStateException", null);
      Logger.INSTANCE.exception(TAG, "Dynamic link error", e);
    } catch (java.lang.RuntimeException e) {
      MobileApiClient.INSTANCE.postEventAsync("Android:Mobile:DynamicLink:RuntimeException", null);
      Logger.INSTANCE.exception(TAG, "Dynamic link error", e);
    }
  }

  /**
   * With no intent data the intent is checked for notification extras. With data, only the
   * /u/premium path is saved to the bridge; other paths are logged and ignored.
   */
  private void handleSimpleDeepLinkAndNotifications() {
    Intent intent = getIntent();
    if (intent == null) {
      return;
    }

    Uri data = intent.getData();
    if (data == null) {
      handleFcmMessageOpen(intent);
      return;
    }

    Logger.INSTANCE.d(TAG, "Basic deeplink " + data);

    final Uri uri = intent.getData();
    final String uriPath = data.getPath();

    if (uriPath.equals("/u/premium")) {
      mJSAndroid.saveDynamicLink(uri);
    }
  }

  private void handleFcmMessageOpen(Intent intent) {
    // Bail if it's not an FCM payload
    if (intent.getStringExtra("from") == null && intent.getStringExtra("lp_messageId") == null) return;

    String landingPage = intent.getStringExtra("redirectAppLocation");
    if (landingPage != null) {
      mJSAndroid.saveRedirectAppLocation(landingPage);
    }
  }

  public void createNotificationAlertSubscription() {
    // Disposing the old subscription first keeps at most one active, so repeated calls do not show
    // duplicate alerts.
    if (notificationAlertSubscription != null) {
      notificationAlertSubscription.dispose();
    }

    // observeOn moves each message to the main thread before the alert touches views.
    notificationAlertSubscription = MobileFcmServiceKt.getFcmMessageStream()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(remoteMessage -> NotificationAlertKt.showNotificationAlert(this, mJSAndroid, remoteMessage));
  }

  @Override
  protected void onPause() {
    Logger.INSTANCE.v(TAG, "onPause");
    // Cleared before super so sync events stop reaching the page once paused.
    this.mIsForeground = false;
    super.onPause();
  }

  @Override
  protected void onStop() {
    Logger.INSTANCE.v(TAG, "onStop");

    mSync.disconnect();

    super.onStop();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // WebView history goes into the same bundle that onCreate later hands to initWebview for
    // restoring.
    mWebView.saveState(outState);
  }

  @Override
  protected void onDestroy() {
    Logger.INSTANCE.v(TAG, "onDestroy");
    // Subscriptions and the inbox handler are released before the bridge and WebView so no
    // callback reaches a destroyed view.
    notificationAlertSubscription.dispose();
    Leanplum.getInbox().removeChangedHandler(inboxChangedHandler);
    mJSAndroid.dispose();
    cleanWebview();
    LanlavikCommon.INSTANCE.onDestroy();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.heart_mobile, menu);
    return true;
  }

  private static String intentToString(final Intent intent) {
    if (intent == null) return null;
    // Returns null for a null intent; otherwise the intent's own text followed by its extras.
    return intent.toString() + " " + bundleToString(intent.getExtras());
  }

  /**
   * Builds "Bundle[" plus each "key : value" pair with no separator, then "]". Null values print
   * as NULL and a null bundle as "Bundle[null]"; extras a=1 and b=null give "Bundle[a : 1b :
   * NULL]".
   */
  private static String bundleToString(final Bundle bundle) {
    StringBuilder out = new StringBuilder("Bundle[");

    if (bundle == null)
      out.append("null");
    else {
      for (String key : bundle.keySet()) {
        out.append(key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
      }
    }
    out.append("]");
    return out.toString();
  }

  /**
   * Logs out of the server and signs out of Google first, so the chooser starts clean; the result
   * comes back in onActivityResult under REQUEST_CODE_SIGN_IN.
   */
  public void signInWithGoogle(JSAndroid.GetAuthCodeTask onAccountChosen) {
    mOnAccountChosen = onAccountChosen;

    // First, clear their auth token and info
    MobileApiClient.INSTANCE.logout();
    MobileGoogleAuth.INSTANCE.signOut(this);

    Intent intent = MobileGoogleAuth.INSTANCE.getSignInIntent(this);
    Map<String, String> eventMetadata = new HashMap<>();
    eventMetadata.put("details", intentToString(intent));
    MobileApiClient.INSTANCE.postEventAsync("Android:Mobile:Login:Intent", eventMetadata);

    startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
  }

  /**
   * code is null for non-API exceptions, which HashMap accepts. After posting the event, a pending
   * callback is told the user cancelled; otherwise an alert dialog is shown. Any failure in this
   * path is only logged.
   */
  private void reportLoginFailure(Exception e, String code) {
    try {
      Map<String, String> eventMetadata = new HashMap<>();
      eventMetadata.put("code", code);
      if (e != null) {
        eventMetadata.put("message", String.valueOf(e.getMessage()));
      } else {
        eventMetadata.put("message", "No Exception");
      }
      eventMetadata.put("location", "onActivityResult");
      MobileApiClient.INSTANCE.postEventAsync("Android:Mobile:Login:Failed", eventMetadata);

      if (mOnAccountChosen != null) {
        mOnAccountChosen.userDidCancel();
      } else {
        (new AlertDialog.Builder(this))
          .setIcon(R.drawable.heart_icon)
          .setMessage(getString(R.string.failed_login_description))
          .setPositiveButton(android.R.string.ok, null)
          .create()
          .show();
      }
    } catch (Exception ee) {
      if (e != null) {
        Logger.INSTANCE.exception(TAG, "Mysterious error found", ee);
      } else {
        Logger.INSTANCE.exception(TAG, "Mysterious error without exception", null);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Logger.INSTANCE.v(TAG,
        "onActivityResult requestCode: " + requestCode + ", hasAccountChosen:" + (mOnAccountChosen != null));
    if (requestCode == REQUEST_CODE_SIGN_IN) {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

      try {
        // getResult throws ApiException carrying the status code when sign-in failed or was
        // cancelled.
        GoogleSignInAccount account = task.getResult(ApiException.class);
        mOnAccountChosen.doInBackground(account.getServerAuthCode(), account.getEmail());

        MobileApiClient.INSTANCE.postEventAsync("Android:Mobile:Login:Success", null);
      } catch (ApiException e) {
        reportLoginFailure(e, String.valueOf(e.getStatusCode()));
      } catch (Exception e) {
        reportLoginFailure(e, null);
      }
    }

    // Fit sync runs again only if the permission screen returned RESULT_OK.
    if (requestCode == MobileActivity.REQUEST_CODE_PROMPT_GOOGLE_FIT && resultCode == Activity.RESULT_OK) {
      initiateGFitSync(false);
    }

    // Photo chooser result
    if (requestCode == LanlavikChromeClient.REQUEST_CODE_CHOOSE_FILE) {
      // The file chooser result goes back to the chrome client that started the chooser.
      mChromeClient.handleChoosePhoto(resultCode, intent);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      startActivity(new Intent(this, HeartSettings.class));
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Synchronized and guarded by mWebViewShown so the reveal happens once. A WebView destroyed by
   * cleanWebview is rebuilt first. The splash fades to transparent over the system short animation
   * time and is then set to GONE so it leaves the layout.
   */
  public synchronized void hideSplashScreen() {
    if (!mWebViewShown) {
      mWebViewShown = true;
      if (mWebView == null) {
        initWebview(null);
      }

      if (mWebView != null) {
        mWebView.setVisibility(View.VISIBLE);
      }

      final View splash = findViewById(R.id.splash);
      if (splash != null) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        splash.animate().alpha(0.f).setDuration(shortAnimTime).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            splash.setVisibility(View.GONE);
          }
        });
      }
    }
  }

  // If the user has no beats, timestamp is 0.
  private void refreshUI(Beat beat) {
    if (beat != null) {
      // With a beat, sends its timestamp, a count of 1 and its heart rate; without one, sends
      // zeros.
      mJSAndroid.executeSyncProgressCallback("beats", beat.mTimestamp, 1, true, beat.mHeartRate);
    } else {
      mJSAndroid.executeSyncProgressCallback("beats", 0L, 0, true, 0.0);
    }
  }

  /**
   * Get OAuth_tokens necessary for garmin auth step from the server.
   *
   * @return A json string representing a json object {'token': token, 'secret': secret}
   */
  public synchronized String getGarminToken() {
    // Delegates to the API client; synchronized on the activity like the other Garmin method.
    return MobileApiClient.INSTANCE.getGarminToken();
  }

  /**
   * Redirect webview to garmin page to authenticate current user's token, and redirect back to the heart page.
   */
  public synchronized void authenticateGarminToken(String garminTokenObjectJson) {
    // Reads "token" and "secret" and sends the WebView to Garmin; on a parse failure the error is
    // logged and the WebView keeps its page.
    try {
      JSONObject garminTokens = new JSONObject(garminTokenObjectJson);
      String oauthToken = garminTokens.getString("token");
      String oauthTokenSecret = garminTokens.getString("secret");
      String garminAuthenticationUrl = getGarminAuthenticationUrl(AccountUtil.getUserId(this), oauthToken, oauthTokenSecret);
      mWebView.loadUrl(garminAuthenticationUrl);
    } catch (JSONException e) {
      Logger.INSTANCE.exception(TAG,
          "JSONException raised when getting parsing returned garmin request tokens.", e);
    } catch (NullPointerException e) {
      Logger.INSTANCE.exception(TAG,
          "NullPointerException raised when getting parsing returned garmin request tokens.", e);
    }
  }

  private String getGarminAuthenticationUrl(String userId, String token, String tokenSecret) {
    String garminCallbackUrl = new Uri.Builder().scheme("lanlavik").authority(URI_BASE_HOST)
        .appendPath("heart")
        .appendPath("users")
        .appendPath(userId)
        .appendPath("auth")
        .appendPath("garmin")
        .appendPath("callback")
        .appendQueryParameter("oauth_token_secret", tokenSecret)
        .build().toString();

    return Uri.parse(GARMIN_AUTH_ENDPOINT).buildUpon()
        .appendQueryParameter("oauth_token", token)
        .appendQueryParameter("oauth_callback", garminCallbackUrl)
        .build().toString();
  }

  private void getLpAppInbox() {
    // On every inbox change, each Leanplum message is rebuilt as a Notification and is either
    // stored or removed from Leanplum as expired. The database is then purged against the full
    // list. The page is refreshed if inserts raised the stored count above the earlier snapshot,
    // an expired entry exists, or the purge removed something. Example: 3 stored, 2 new unexpired
    // messages arrive, the count reaches 5 > 3, so the page refreshes.
    Leanplum.getInbox().addChangedHandler(inboxChangedHandler = new InboxChangedCallback() {
      @Override
      public void inboxChanged() {
        List<String> messageIds = Leanplum.getInbox().messagesIds();
        List<Notification> notifications = new ArrayList<>();
        // Snapshot taken before any inserts so growth can be measured afterwards.
        List<Notification> roomInboxMessages = InboxMessageRepository.INSTANCE.getAllNotifications();

        for (String messageId : messageIds) {
          LeanplumInboxMessage inboxMessage = Leanplum.getInbox().messageForId(messageId);
          String openUrl = getDataValue(inboxMessage, OPEN_URL_KEY_LP);
          String project = getDataValue(inboxMessage, PROJECT_KEY_LP);
          String properProject = InboxMessageRepository.INSTANCE.getProperProjectName(project);
          // The delivery time is stored as epoch milliseconds, with the project name normalised by
          // the repository.
          Notification inbox = new Notification(inboxMessage.getMessageId(),
            inboxMessage.getTitle(),
            inboxMessage.getSubtitle(),
            openUrl,
            inboxMessage.isRead(),
            inboxMessage.getDeliveryTimestamp().getTime(),
              false,
              properProject);
          notifications.add(inbox);

          handleAppInboxMessageInsertion(inbox);
        }

        // in purgeDatabase , If any message was expired and stored in
        // db it will be removed from database
        boolean checkPurgeDatabase = InboxMessageRepository.INSTANCE
            .purgeDatabase(notifications);

        // Refresh the inbox if messages were added, expired or purged
        if (InboxMessageRepository.INSTANCE.getAllNotifications().size()
            > roomInboxMessages.size()
            || InboxMessageRepository.INSTANCE.checkForExpiryNotifications()
            || checkPurgeDatabase) {
          mJSAndroid.refreshInboxNotification();
        }
      }
    });
  }

  /**
   * Stores the Appinbox message unless it is expired, in which case it is removed from Leanplum
   *
   * @param inbox messages from LP appinbox
   */
  private void handleAppInboxMessageInsertion(Notification inbox) {
    // Expiry is checked before insert, so expired messages never enter the database.
    if (!InboxMessageRepository.INSTANCE.checkForExpiryNotification(inbox)) {
      InboxMessageRepository.INSTANCE.insert(inbox);
    } else {
      LeanplumManager.INSTANCE.removeMessage(inbox.getNotificationId());
    }
  }

  /**
   * Returns null when the message has no data, when the key's value is empty, or when getString
   * throws because the key is missing; otherwise returns the non-empty string.
   */
  private String getDataValue(LeanplumInboxMessage inboxMessage, String key) {
    String value = null;
    if (inboxMessage.getData() != null) {
        try {
            if(!inboxMessage.getData().getString(key).isEmpty()){
                value = inboxMessage.getData().getString(key);
            }
        } catch (JSONException e) {
          Logger.INSTANCE.e(TAG, "An error occurred while trying to get open_url value " + e.getMessage(), false);
        }
    }
    return value;
  }
}
