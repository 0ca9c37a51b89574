/*
 * Bridges a WebView's JavaScript to the native app: methods marked @JavascriptInterface are called
 * from web code, usually with the name of a callback function, and the answer comes back through
 * the private call method. call builds a script of the form window.nativeCbs.<name>(err,
 * results...) and posts it to the WebView, so setWebView must run before any answer or event is
 * sent. The native side also pushes events of its own (sync progress, app opened, dynamic links,
 * inbox refresh) through the execute and handle methods. Purchases share one stored callback name
 * between purchase, restorePurchase and the purchase-result observer. Dynamic links and redirect
 * locations that arrive early are held in fields until startSyncing delivers them.
 */
package com.lanlavik.mobile;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.lanlavik.R;
import com.lanlavik.common.persistence.notification.InboxMessageRepository;
import com.lanlavik.common.persistence.notification.entity.Notification;
import com.lanlavik.logging.Logger;
import com.lanlavik.mobile.BillingManager.PurchaseResult;
import com.lanlavik.mobile.dataLayer.WearSyncMessenger;
import com.lanlavik.mobile.marketing.LeanplumManager;
import com.lanlavik.mobile.persistence.FitSPAO;
import com.lanlavik.rxjava.RxLiveDataExtKt;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.leanplum.Leanplum;
import com.leanplum.callbacks.VariablesChangedCallback;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class JSAndroid {
    /**
     * Request code handed to ActivityCompat.requestPermissions, so the permission result can be
     * matched to the body-sensor request made in requestAuthHealthData.
     */
    public static final int MULTIPLE_PERMISSIONS_REQUEST_AUTH_HEALTH_DATA = 2015;

    private final static String TAG = "CGJSAndroid";
    /**
     * Names of functions under window.nativeCbs that native code calls on its own, without the web
     * app first passing a callback name.
     */
    private final static String SYNC_PROGRESS_CALLBACK = "onSyncProgressUpdated";
    private final static String APP_OPENED_CALLBACK = "onAppOpened";
    private final static String REFRESH_AND_LOAD_CALLBACK = "refreshAndLoadCardiograms";
    private final static String HANDLE_DYNAMIC_LINK_RECEIVED_CALLBACK =
            "handleDynamicLinkReceived";
    private final static String HANDLE_REDIRECT_CALLBACK = "handleRedirectAppLocation";
    private final static String REFRESH_INBOX_NOTIFICATION_DATA = "reloadInboxNotifications";
    /**
     * These payloads are JavaScript object literals with unquoted keys, not strict JSON; call
     * pastes them into the script verbatim, where they evaluate as objects.
     */
    private static final String PURCHASE_CALLBACK_RESPONSE_SUCCESS = "{ succeeded: true }";
    private static final String PURCHASE_CALLBACK_RESPONSE_FAILURE = "{ succeeded: false }";
    private static final String PAYMENT_BILLING_CLIENT_V5_SUPPORTED = "{supported: true}";
    private static final String PAYMENT_BILLING_CLIENT_V5_NOT_SUPPORTED = "{supported: false}";
    private static final String NOTIFICATION_CALLBACK_RESPONSE_SUCCESS = "{ succeeded: true }";
    private static final String NOTIFICATION_CALLBACK_RESPONSE_FAILURE = "{ succeeded: false }";

    private final Handler mHandler;
    private final MobileActivity mActivity;
    private final BillingManager billingManager;
    /**
     * Holds the LiveData bridge made in the constructor and every purchase and restore
     * subscription; dispose() ends all of them at once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * call dereferences this on every callback, so it must be set before any native event or
     * bridge answer is sent.
     */
    private WebView mWebView;
    /**
     * A link received before the web app is ready; it is stored here and sent by startSyncing, and
     * both methods are synchronized on this object.
     */
    private Uri mDynamicLink;
    private String redirectAppLocation;
    /**
     * Callback name of the latest purchase or restore request; each new request overwrites it, so
     * a result that comes in later goes to whichever callback was stored last.
     */
    private String mPurchaseCallback;
    /**
     * Gson type token for Map<String, Object>, used to turn the Leanplum JSON strings from the web
     * app into maps.
     */
    private final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();
    private final Gson leanplumGson = new Gson();

    public JSAndroid(MobileActivity activity, Handler handler, BillingManager billingManager) {
        mActivity = activity;
        mHandler = handler;
        this.billingManager = billingManager;
        // Turns the billing result stream into LiveData observed with the activity as lifecycle
        // owner, so onPurchaseResult runs on the main thread and only while the activity is
        // active.
        RxLiveDataExtKt.toLiveData(billingManager.getPurchaseResultObservable(), compositeDisposable).observe(activity, this::onPurchaseResult);
    }

    public void dispose() {
        // After this, purchase results are no longer delivered to the web app, and purchase or
        // restore requests still in progress are dropped.
        compositeDisposable.dispose();
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    public synchronized void saveDynamicLink(Uri dynamicLink) {
        mDynamicLink = dynamicLink;
    }

    public void saveRedirectAppLocation(String appLocation) {
        redirectAppLocation = appLocation;
    }

    @JavascriptInterface
    public void getAuthCode(final String callbackFn) {
        Logger.INSTANCE.i(TAG, "getAuthCode");
        // The task only holds the callback name; the web callback fires when that task runs with
        // at least two params, or when userDidCancel is called on it.
        mActivity.signInWithGoogle(new GetAuthCodeTask(callbackFn, null));
    }

    @JavascriptInterface
    public void promptGFitPermissions(final String callbackFn) {
        // TODO: this doesn't return a callback, so we should break it up into C-side query and then call() it
        Logger.INSTANCE.v(TAG, "promptGFitPermissions");
        mActivity.initiateGFitSync(true);
    }

    @JavascriptInterface
    public void resync(final String callbackFn) {
        Logger.INSTANCE.v(TAG, "resync");
        FitSPAO fitSPAO = FitSPAO.INSTANCE;
        // Clearing the three watermarks makes the next sync start with no stored positions for
        // beats, steps or sessions.
        fitSPAO.setBeatsWatermark(null);
        fitSPAO.setStepsWatermark(null);
        fitSPAO.setSessionsWatermark(null);
        mActivity.initiateGFitSync(true);
        // The callback fires as soon as the sync has been started, not when it finishes.
        call(callbackFn, null);
    }

    /**
     * Reached from the LiveData observer and from restorePurchase; nothing is sent when no
     * callback has been stored. For example, SUCCESS with callback "cb" runs
     * window.nativeCbs.cb(null, { succeeded: true });.
     */
    public void onPurchaseResult(PurchaseResult result) {
        Logger.INSTANCE.v(TAG, "onPurchasesResult " + result);
        if (mPurchaseCallback != null) {
            switch (result) {
                case SUCCESS:
                    call(mPurchaseCallback, null, PURCHASE_CALLBACK_RESPONSE_SUCCESS);
                    break;
                case NONE_OR_CANCELED:
                    call(mPurchaseCallback, null, PURCHASE_CALLBACK_RESPONSE_FAILURE);
                    break;
                case ERROR:
                    // No value to parse for the error message, just pass along a string
                    call(mPurchaseCallback, "Error", PURCHASE_CALLBACK_RESPONSE_FAILURE);
                    break;
            }
        }
    }

    @JavascriptInterface
    public void openLink(String url, String augCallbackFn) {
        Logger.INSTANCE.i(TAG, "Open link called");
        // Any app that handles ACTION_VIEW for this URI may open it; when none exists, the
        // callback gets the error string "Activity not found" instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.INSTANCE.exception(TAG, "Activity not found", ex);
            call(augCallbackFn, "Activity not found");
            return;
        }
        // Success only means an activity was started, not that the link was loaded.
        call(augCallbackFn, null);
    }

    public void saveTimezoneSettings() {
        // A new task is made on each call because an AsyncTask instance can be executed only once;
        // its work runs on a background thread.
        SaveTimezoneSettings settingsTask = new SaveTimezoneSettings();
        settingsTask.execute();
    }

    @JavascriptInterface
    public void requestNotificationsAuthStatus(String augCallbackFn) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mActivity);
        boolean isNotificationEnabled = notificationManager.areNotificationsEnabled();
        String enabledResponse = "{ isEnabled: true, status: \"authorized\" }";
        String disabledResponse = "{ isEnabled: false, status: \"denied\" }";
        // With notifications turned off, the callback runs as cb(null, { isEnabled: false, status:
        // "denied" });.
        call(augCallbackFn, null, isNotificationEnabled ? enabledResponse : disabledResponse);
    }

    @JavascriptInterface
    public void openNotificationSettings() {
        // Opens the system notification settings screen for this app's package; no callback is
        // involved.
        mActivity.startActivity(new Intent()
                .setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("android.provider.extra.APP_PACKAGE", mActivity.getPackageName()));
    }

    @JavascriptInterface
    @Deprecated
    public void refreshHeartRate(final String augCallbackFn) {
        // No-op
    }

    @JavascriptInterface
    @Deprecated
    public void requestAuthHealthData(final String augCallbackFn) {
        // Both branches call the callback with no error at once, so the web app is not told the
        // user's answer to the permission dialog.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.BODY_SENSORS)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.BODY_SENSORS},
                    MULTIPLE_PERMISSIONS_REQUEST_AUTH_HEALTH_DATA);
            Logger.INSTANCE.i(TAG, "requestAuthHealthData: prompted user for permissions");
            call(augCallbackFn, null);
        } else {
            // Permission has already been granted
            Logger.INSTANCE.i(TAG, "requestAuthHealthData: did not prompt user for permissions");
            call(augCallbackFn, null);
        }
    }

    @JavascriptInterface
    public boolean isDebugVariant() {
        // Always false in this code, whatever the build.
        return false;
    }

    @JavascriptInterface
    public void purchase(String skuId, String augCallbackFn) {
        Logger.INSTANCE.v(TAG, "Purchasing " + skuId);
        // Stored before the purchase starts so that onPurchaseResult can reach the web app when
        // the billing result arrives.
        mPurchaseCallback = augCallbackFn;
        // Completion here only means the purchase flow has been started; the outcome comes later
        // through the purchase-result stream. An error at start sends the failure payload right
        // away.
        Disposable disposable = billingManager.purchase(mActivity, skuId)
                .subscribe(() -> Logger.INSTANCE.v(TAG, "Purchase started"),
                        e -> {
                            Logger.INSTANCE.exception(TAG, "Purchase error", e, false);
                            call(mPurchaseCallback, null, PURCHASE_CALLBACK_RESPONSE_FAILURE);
                        });
        compositeDisposable.add(disposable);
    }

    @JavascriptInterface
    public void initIapProductIds(String[] skuIds) {
        // Converting to a set drops duplicate IDs from the web app.
        billingManager.setSubscriptionProductIds(new HashSet<>(Arrays.asList(skuIds)));
    }

    @JavascriptInterface
    public void restorePurchase(String augCallbackFn) {
        Logger.INSTANCE.v(TAG, "Restoring purchases");
        mPurchaseCallback = augCallbackFn;
        Disposable disposable =
                billingManager.restorePurchases(true)
                        .subscribe(result -> {
                            Logger.INSTANCE.v(TAG, "Restore purchase complete");
                            onPurchaseResult(result);
                            if (result == PurchaseResult.NONE_OR_CANCELED) {
                                // A toast must be shown from the UI thread, and runOnUiThread
                                // makes sure of that on whatever thread this subscriber runs.
                                mActivity.runOnUiThread(() -> Toast.makeText(mWebView.getContext(),
                                        R.string.restore_purchases_none, Toast.LENGTH_LONG)
                                        .show());
                            }
                        }, e -> {
                            Logger.INSTANCE.exception(TAG, "Restore purchase error", e, false);
                            onPurchaseResult(PurchaseResult.ERROR);
                        });
        compositeDisposable.add(disposable);
    }

    @JavascriptInterface
    public synchronized void startSyncing() {
        Logger.INSTANCE.i(TAG, "StartSyncing called");
        // Each buffered value is sent once and then cleared, so a later startSyncing does not send
        // it again.
        if (mDynamicLink != null) {
            handleDynamicLinkReceivedCallback(mDynamicLink);
            mDynamicLink = null;
        }
        if (redirectAppLocation != null) {
            handleRedirectAppLocation(redirectAppLocation);
            redirectAppLocation = null;
        }
        // The timezone check runs on every startSyncing, but the server is only called when the
        // cached value differs.
        saveTimezoneSettings();
    }

    @JavascriptInterface
    public void hideSplashScreen() {
        // Bridge methods run on a WebView background thread, so the splash screen is hidden
        // through the handler instead of directly.
        mHandler.post(new Runnable() {
            public void run() {
                mActivity.hideSplashScreen();
            }
        });
    }

    @JavascriptInterface
    public void flushBeats(final boolean forceFullReconnect) {
        Logger.INSTANCE.v(TAG, "Flush beats");
        // Only sends the wear sync path message; the forceFullReconnect argument is not read here.
        WearSyncMessenger.INSTANCE.post(WearSyncMessenger.INSTANCE.getWearSyncPath());
    }

    @JavascriptInterface
    public void shareLanlavik(String postUrl, String shareTitle, boolean autoPost, int cardType, String augCallbackFn) {
        Logger.INSTANCE.i(TAG, "in shareLanlavik");
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "");
        // The shared text is the title, a space, then the URL; for example, title "Look" and URL
        // "u" give "Look u".
        share.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + postUrl);
        try {
            mActivity.startActivity(Intent.createChooser(share, "Share Link"));
        } catch (ActivityNotFoundException ex) {
            Logger.INSTANCE.exception(TAG, "Activity not found", ex);
            // When no chooser can be started, no callback is sent, unlike openLink, which reports
            // an error.
            return;
        }
        call(augCallbackFn, null);
    }

    @JavascriptInterface
    public void shareWithFriends(String shareUrl, String shareTitle, String augCallbackFn) {
        Logger.INSTANCE.i(TAG, "in shareWithFriends");
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "");
        share.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareUrl);
        try {
            mActivity.startActivity(Intent.createChooser(share, "Share Link"));
        } catch (ActivityNotFoundException ex) {
            Logger.INSTANCE.exception(TAG, "Activity not found", ex);
            return;
        }
        call(augCallbackFn, null);
    }

    /**
     * A null or empty user ID is treated as a logout: analytics data is reset and stored inbox
     * messages are cleared before the ID is set. The token sync to the server runs whenever the
     * activity is non-null, even when the application context is null.
     */
    private void updateFirebaseConfig(String userId) {
        if (mActivity != null) {
            if (mActivity.getApplicationContext() != null) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity.getApplicationContext());
                if (userId == null || userId.length() == 0) {
                    firebaseAnalytics.resetAnalyticsData();
                    InboxMessageRepository.INSTANCE.clearLpMessages();
                }
                firebaseAnalytics.setUserId(userId);
                firebaseAnalytics.setUserProperty("accountId", userId);
                firebaseAnalytics.setUserProperty("nativePlatform", "android");
            }
            MobileApiClient.INSTANCE.syncFirebaseTokenToServer();
        }
    }

    @JavascriptInterface
    public void setStrings(String keysStr, String valuesStr, String augCallbackFn) {
        Logger.INSTANCE.i(TAG, "Storing strings with keys: " + keysStr);
        boolean didSetUserId = false;

        // keys uses the default split, which drops trailing empty strings, while values uses limit
        // -1, which keeps them. For example, keys "A,B" with values "x," gives ["x", ""], so both
        // lengths are 2. Values can't contain commas.
        String[] keys = keysStr.split(",");
        String[] values = valuesStr.split(",", -1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String userId = null;
        if (keys.length != values.length) {
            call(augCallbackFn, "Mismatched lengths: " + keys.length + " " + values.length);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keys.length; i++) {
            // Each key gets the prefix "KEY_", so the web key "USER_ID" is stored as KEY_USER_ID,
            // the same key getStrings reads.
            String key = "KEY_" + keys[i];
            String value = values[i];
            editor.putString(key, value);
            if (key.equals("KEY_USER_ID")) {
                userId = value;
                didSetUserId = true;
            }
        }
        // Persist userData
        editor.apply();
        // The callback is sent before the login side effects below run, so the web app does not
        // wait for them.
        call(augCallbackFn, null);
        // split never yields null elements, so an empty stored ID also reaches this block;
        // updateFirebaseConfig then treats it as a logout.
        if (didSetUserId) {
            updateFirebaseConfig(userId);
            MobileLoginInteractor.INSTANCE.onLoginUpdated();
            // User logged in. Initiate first GFit sync
            mActivity.initiateGFitSync(true);
            if (userId != null) {
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
                Leanplum.setUserId(userId);
            }
        }
    }

    @JavascriptInterface
    public void getStrings(String keysStr, String augCallbackFn) {
        // Keys that were never stored are read as empty strings.
        String[] keys = keysStr.split(",");
        String[] values = new String[keys.length];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String userId = null;
        for (int i = 0; i < keys.length; i++) {

            String key = "KEY_" + keys[i];
            String value = prefs.getString(key, "");
            values[i] = value;
            if (key.equals("KEY_USER_ID")) {
                userId = value;
            }
        }

        // Values are joined by commas and quoted as one string literal. For example, values "x"
        // and "" give "x," and the callback receives "x,", which the web side has to split again.
        String joined = TextUtils.join(",", values);
        call(augCallbackFn, null, JSONObject.quote(joined));
        // Only a non-empty ID refreshes Firebase, so reading never sets off the logout reset in
        // updateFirebaseConfig.
        if (userId != null && userId.length() > 0) {
            updateFirebaseConfig(userId);
        }
    }

    @JavascriptInterface
    public void openDebugConfig() {
        Logger.INSTANCE.i(TAG, "Opening debug config");
    }

    @JavascriptInterface
    public void logDebugInfo(String message, String callback, int level) {
        Logger.INSTANCE.i(TAG, "logDebugInfo (does nothing)");
    }

    @JavascriptInterface
    public void log(String message) {
        Logger.INSTANCE.d("Webapp", message);
    }

    @JavascriptInterface
    public void openNativeRating() {
        Logger.INSTANCE.i(TAG, "openNativeRating");
        InAppReviewLauncher.INSTANCE.launch(mActivity);
    }

    @JavascriptInterface
    public void getGarminAuthCode() {
        Logger.INSTANCE.i(TAG, "getGarminAuthCode");
        // The token is read on the bridge thread, and authentication is posted to the handler only
        // when a non-empty token exists; otherwise nothing happens and there is no callback.
        final String respJson = mActivity.getGarminToken();

        if (respJson != null && respJson.length() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mActivity.authenticateGarminToken(respJson);
                }
            });
        }
    }

    @JavascriptInterface
    public void startLeanplum(String vars, String augCallbackFn) {
        try {
            // Malformed JSON throws from Gson, and the catch below then starts Leanplum with an
            // empty map so that the web callback still fires.
            Map<String, Object> parsedVars = leanplumGson.fromJson(vars, mapType);
            LeanplumManager.INSTANCE.start(parsedVars, parsedJson -> {
                // The map passed back is serialized to JSON and pasted into the script as a
                // JavaScript object.
                call(augCallbackFn, null, leanplumGson.toJson(parsedJson));
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            // Just in case we have any problems parsing the leanplum vars, lets ensure we call the callback. We don't want our wrapper js in the WebApp to hang
            Logger.INSTANCE.exception(TAG, "Error parsing Leanplum variables", e);
            LeanplumManager.INSTANCE.start(Collections.emptyMap(), parsedJson -> {
                call(augCallbackFn, null, leanplumGson.toJson(parsedJson));
                return Unit.INSTANCE;
            });
        }
    }

    @JavascriptInterface
    public void setLeanplumUserAttributes(String map) {
        try {
            Leanplum.setUserAttributes(leanplumGson.fromJson(map, mapType));
        } catch (Exception e) {
            Logger.INSTANCE.exception(TAG, "Error parsing Leanplum user attributes", e);
        }
    }

    @JavascriptInterface
    public void trackLeanplumEvent(String event, Double value, String info, String params) {
        try {
            // The literal string "null" counts as no params, and a null value is tracked as 0.0.
            if (params != null && !params.equals("null")) {
                Map<String, Object> parsedParams = leanplumGson.fromJson(params, mapType);
                Leanplum.track(event, value != null ? value : 0.0, info, parsedParams);
            } else {
                Leanplum.track(event, value != null ? value : 0.0, info);
            }
        } catch (Exception e) {
            Logger.INSTANCE.exception(TAG, "Error parsing Leanplum event: " + event, e);
        }
    }

    @JavascriptInterface
    public void forceLeanplumContentUpdate(String augCallbackFn) {
        // The callback fires only once Leanplum reports that its variables have changed.
        Leanplum.forceContentUpdate(new VariablesChangedCallback() {
            @Override
            public void variablesChanged() {
                call(augCallbackFn, null);
            }
        });
    }

    @JavascriptInterface
    public void forceNativeCrash() {
        Logger.INSTANCE.i(TAG, "forceNativeCrash");
        // Throws on the WebView bridge thread on purpose, to force a crash.
        throw new RuntimeException("Forced crash");
    }

    /**
     * Pushes sync progress to onSyncProgressUpdated, for example
     * {"sampleType":"steps","lastTimestamp":5,"numSynced":3,"done":false,"value":0.5}.
     */
    public void executeSyncProgressCallback(String sampleType, long lastTimestamp, int numSynced, boolean done, double dataLoadingProgress) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("sampleType", sampleType);
            resp.put("lastTimestamp", lastTimestamp);
            resp.put("numSynced", numSynced);
            resp.put("done", done);
            resp.put("value", dataLoadingProgress);
            call(SYNC_PROGRESS_CALLBACK, null, resp.toString());
        } catch (JSONException exception) {
            // If building the JSON fails, the web app still receives the error message with an
            // empty object, so it is not left waiting.
            call(SYNC_PROGRESS_CALLBACK, exception.getMessage(), "{}");
            Logger.INSTANCE.exception(TAG, SYNC_PROGRESS_CALLBACK, exception);
        }
    }

    public void executeAppOpenedCallback() {
        call(APP_OPENED_CALLBACK, null);
    }

    public void executeRefreshAndLoadCallback() {
        call(REFRESH_AND_LOAD_CALLBACK, null);
    }

    public void handleDynamicLinkReceivedCallback(Uri dynamicLink) {
        // JSONObject.quote gives a double-quoted, escaped string that is also a valid JavaScript
        // string literal.
        call(HANDLE_DYNAMIC_LINK_RECEIVED_CALLBACK, null, JSONObject.quote(dynamicLink.toString()));
    }

    public void handleRedirectAppLocation(String appLocation) {
        call(HANDLE_REDIRECT_CALLBACK, null, JSONObject.quote(appLocation));
    }

    @JavascriptInterface
    public void getNotificationsData(String augCallbackFn) {
        // A null or empty list is sent as "[]", so the web app always gets an array.
        List<Notification> notifications = InboxMessageRepository.INSTANCE.getAllNotifications();
        if (notifications != null && !notifications.isEmpty()) {
            call(augCallbackFn, null, new Gson().toJson(notifications));
        } else {
            call(augCallbackFn, null, new Gson().toJson(Collections.emptyList()));
        }
    }

    @JavascriptInterface
    public void deleteNotification(String augCallbackFn, String id) {
        // The Leanplum message is removed only when the repository delete succeeds; otherwise the
        // failure payload is sent.
        if (InboxMessageRepository.INSTANCE.delete(id)) {
            LeanplumManager.INSTANCE.removeMessage(id);
            call(augCallbackFn, null, NOTIFICATION_CALLBACK_RESPONSE_SUCCESS);
        } else {
            call(augCallbackFn, null, NOTIFICATION_CALLBACK_RESPONSE_FAILURE);
        }
    }

    @JavascriptInterface
    public void updateNotificationStatus(String augCallbackFn, String id, boolean isRead) {
        // The Leanplum read status is updated only when the repository update succeeds.
        if (InboxMessageRepository.INSTANCE.update(id, isRead)) {
            LeanplumManager.INSTANCE.updateMessageStatus(id, isRead);
            call(augCallbackFn, null, NOTIFICATION_CALLBACK_RESPONSE_SUCCESS);
        } else {
            call(augCallbackFn, null, NOTIFICATION_CALLBACK_RESPONSE_FAILURE);
        }
    }

    @JavascriptInterface
    public void onGetImmediateBpm(String augCallbackFn) {
        // Asks the wear device for an immediate BPM reading; no web callback is sent here.
        WearSyncMessenger.INSTANCE.post(WearSyncMessenger.INSTANCE.getGetImmediateBPM());
    }

    public void refreshInboxNotification() {
        call(REFRESH_INBOX_NOTIFICATION_DATA, null);
    }

    @JavascriptInterface
    public void newPaymentSupported(String augCallbackFn) {
        // Asks the default BillingManager instance, not the one passed to the constructor, whether
        // product details are supported.
        String result = BillingManager.Companion.getDefault().isProductDetailsSupported()
                ? PAYMENT_BILLING_CLIENT_V5_SUPPORTED
                : PAYMENT_BILLING_CLIENT_V5_NOT_SUPPORTED;
        call(augCallbackFn, null, result);
    }

    // Augmented callback query in async task fetched auth token
    public class GetAuthCodeTask extends AsyncTask<String, Void, Void> {
        /**
         * Name of the web function that receives the token and code.
         */
        private String mCallbackFn;
        private String mEmail;

        public GetAuthCodeTask(String callbackFn, String email) {
            mCallbackFn = callbackFn;
            mEmail = email;
        }

        /**
         * Sends the error string AUTH_USER_CANCELLED to the stored callback with no results.
         */
        public void userDidCancel() {
            call(mCallbackFn, "AUTH_USER_CANCELLED");
        }

        @Override
        protected Void doInBackground(String... params) {
            // Expects the token first and the code second; with fewer than two params no callback
            // is sent.
            if (params.length > 1) {
                String authToken = params[0];
                String authCode = params[1];
                call(mCallbackFn, null, JSONObject.quote(authToken), JSONObject.quote(authCode));
            }

            return null;
        }
    }

    public class SaveTimezoneSettings extends AsyncTask<Void, Void, Void> {

        /**
         * JSON key under which the timezone is sent to the server.
         */
        private String JSON_KEY_USER_TIMEZONE = "timezone";

        @Override
        protected Void doInBackground(Void... params) {

            String currentTimeZone = TimeZone.getDefault().getID();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String cachedTimezone = prefs.getString("KEY_USER_TIMEZONE", "");

            // The cached value starts as an empty string, which never matches an ID such as
            // "Europe/Paris", so the first run always sends the timezone.
            if (cachedTimezone.equals(currentTimeZone)) {
                Logger.INSTANCE.w(TAG, "Cached timezone is same as current timezone. ");
                return null;
            }

            Logger.INSTANCE.w(TAG, "Cached timezone is different than current timezone. Current" + currentTimeZone + " cached is " + cachedTimezone);

            JSONObject timezoneDict = new JSONObject();
            try {
                timezoneDict.put(JSON_KEY_USER_TIMEZONE, currentTimeZone);
            } catch (JSONException ex) {
                Logger.INSTANCE.exception(TAG, "Invalid formatted JSOn in saveTimezone", ex);
                return null;
            }

            // updateSettings will return failure or success
            // if value returned a success,
            // we simply set the cached value to be what we intended to send
            boolean success = MobileApiClient.INSTANCE.updateSettings(timezoneDict);
            if (success) {
                Logger.INSTANCE.i(TAG, "Timezone save was successful");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("KEY_USER_TIMEZONE", currentTimeZone);
                editor.apply();
            }
            return null;
        }
    }

    /**
     * Builds "name(err, r1, r2...);" where err is null or a single-quoted string and each result
     * is pasted in as a raw JavaScript expression. For example, call("cb", null, "1", null) gives
     * "cb(null, 1, null);" and call("cb", null) gives "cb(null);". This is why string results are
     * passed through JSONObject.quote first.
     */
    private void call(String callbackFn, String err, String... results) {
        StringBuilder sb = new StringBuilder();
        sb.append(err == null ? "null" : String.format("'%s'", err));
        if (results != null && results.length > 0) {
            sb.append(", ");
            for (int i = 0; i < results.length; i++) {
                final String result = results[i] != null ? results[i] : "null";
                sb.append(result);
                if (i < results.length - 1) {
                    sb.append(", ");
                }
            }
        }
        final String js = String.format("%s(%s);", callbackFn, sb.toString());
        // loadUrl must run on the WebView's thread, and callers here run on bridge, background or
        // Rx threads, so the script is posted.
        mWebView.post(new Runnable() {
            public void run() {
                Logger.INSTANCE.i(TAG, "Calling JS function: " + js);
                mWebView.loadUrl("javascript:window.nativeCbs." + js);
            }
        });
    }

    /**
     * Holds the activity only through a weak reference, so it does not keep the activity alive,
     * and run does nothing once the activity has been collected.
     */
    private static class HideSplashScreen implements Runnable {
        private WeakReference<MobileActivity> mMobileActivity;

        public HideSplashScreen(MobileActivity mobileActivity) {
            mMobileActivity = new WeakReference<MobileActivity>(mobileActivity);
        }

        public final void run() {
            MobileActivity activity = mMobileActivity.get();
            if (activity != null) {
                activity.hideSplashScreen();
            }
        }
    }
}
