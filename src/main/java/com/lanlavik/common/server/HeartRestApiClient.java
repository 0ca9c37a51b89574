/*
 * A blocking and asynchronous HTTP client for the server's "heart" API. The synchronous post
 * methods first check the login, then turn domain objects into a JSON array, POST it through
 * postJson with the session cookie, and map the status code to a CallResult. Failed batch posts
 * also send an analytics event through postEventAsync. The account flow looks a user up by email,
 * then either creates the user or adds an auth to the existing one, and stores the returned cookie
 * as the current Login. The synchronized methods share a monitor on this instance, including those
 * called from OkHttp callback threads.
 */
package com.lanlavik.common.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.wearable.phone.PhoneDeviceType;

import androidx.core.util.Consumer;

import com.lanlavik.common.Util;
import com.lanlavik.common.domain.interactor.InteractorFactory;
import com.lanlavik.common.domain.interactor.LoginInteractor;
import com.lanlavik.common.models.Login;
import com.lanlavik.logging.Logger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartRestApiClient {
  private static final String TAG = "CGRestApiClient";

  /**
   * Content type for every request body built here, both the synchronous posts and the async
   * events.
   */
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * The JSON key used in the settings update payload. This differs from the SharedPreferences key
   * under which the token is stored locally.
   */
  private static final String FIREBASE_TOKEN_SETTING_KEY = "firebaseToken";

  /**
   * Supplies the current Login, which holds the user id and cookie, and the session id. It also
   * receives the Login produced by the account flow.
   */
  private final LoginInteractor mLoginInteractor;
  /**
   * One client is created per instance and shared by the blocking calls, enqueued calls and event
   * tasks.
   */
  private final OkHttpClient mClient;
  private final Context mContext;

  @Deprecated
  public HeartRestApiClient(Context context, LoginInteractor loginInteractor) {
    this.mContext = context;
    this.mLoginInteractor = loginInteractor;
    this.mClient = new OkHttpClient();
  }

  /**
   * Only three cases exist. A status of 200 is Success. A status of 400 is EmailTaken only when
   * the body's "error" field equals the given constant; any other 400, including a body that is
   * not JSON or has no "error", is ServerError. Every other status is UnexpectedServerError, so
   * 201 and 204 count as failures too. For example, a 400 with body {"error":"X"} gives
   * ServerError, and a 500 gives UnexpectedServerError.
   */
  private static CallResult responseToCallResult(int statusCode, String body) {
    switch (statusCode) {
      case 200:
        return CallResult.Success;
      case 400:
        try {
          final JSONObject jsonObject = new JSONObject(body);
          final String error = jsonObject.getString("error");
          if (error.equals("EMAIL_USING_DIFFERENT_LOGIN_METHOD")) {
            return CallResult.EmailTaken;
          }

          return CallResult.ServerError;
        } catch (Exception ex) {
          Logger.INSTANCE.exception(TAG,
              "ServerError parsing server response:" + ex.getLocalizedMessage(), ex);
          return CallResult.ServerError;
        }
      default:
        return CallResult.UnexpectedServerError;
    }
  }

  /**
   * InternalPreFailure marks a failure on the client side (an exception before or during the
   * request). The other failures come from mapping a server response.
   */
  public enum CallResult {
    Success, InternalPreFailure, ServerError, UnexpectedServerError, EmailTaken
  }

  /**
   * Blocks the calling thread until the server answers. Any result other than Success also posts a
   * BeatSyncFailed event with the status, the body and the batch size.
   */
  public synchronized CallResult postBeats(List<Beat> beats) {
    // If nobody is logged in, the method returns ServerError without any network call. Callers
    // cannot tell this apart from a server-side 400.
    if (!mLoginInteractor.isLoggedIn()) {
      return CallResult.ServerError;
    }

    try {
      JSONArray jsonBeats = new JSONArray();
      for (Beat beat : beats) {
        try {
          // A beat that fails to serialize is logged and left out, and the rest of the batch is
          // still sent. An empty list posts "[]".
          jsonBeats.put(beat.toJson());
        } catch (JSONException ex) {
          Logger.INSTANCE.exception(TAG, "Exception raised converting beat to JSON.", ex);
        }
      }

      final String urlPath = String.format("users/by_id/%s/beats", getUserId());
      final Response response = postJson(urlPath, jsonBeats.toString());
      // The body is read here, which consumes the response, before the status is mapped. The 400
      // case needs the body text.
      final String body = getBody(response, "");
      Logger.INSTANCE.v(TAG, String.format("%d HTTP response from %s: ", response.code(), urlPath));
      Logger.INSTANCE.v(TAG, "Post body: " + jsonBeats.toString());
      final CallResult result = responseToCallResult(response.code(), body);

      if (result != CallResult.Success) {
        Map<String, String> eventData = new HashMap<>();
        eventData.put("code", String.valueOf(response.code()));
        eventData.put("body", body);
        eventData.put("batchSize", String.valueOf(beats.size()));
        postEventAsync("Android:Common:ApiClient:BeatSyncFailed", eventData);
      }
      return result;
    } catch (Exception e) {
      Logger.INSTANCE.exception(TAG, "Exception raised when posting beats.", e);
      return CallResult.InternalPreFailure;
    }
  }

  /**
   * Same flow as postBeats, but a failure posts no event. Only an IOException is turned into
   * InternalPreFailure; other exceptions reach the caller.
   */
  public synchronized CallResult postSegments(List<Segment> segments) {
    if (!mLoginInteractor.isLoggedIn()) {
      return CallResult.ServerError;
    }

    try {
      JSONArray jsonSegments = new JSONArray();
      for (Segment segment : segments) {
        try {
          jsonSegments.put(segment.toJson());
        } catch (JSONException ex) {
          Logger.INSTANCE.exception(TAG, "Exception raised converting segment to JSON.", ex);
        }
      }

      final String urlPath = String.format("users/by_id/%s/segments", getUserId());
      final Response response = postJson(urlPath, jsonSegments.toString());
      final String body = getBody(response, "");
      Logger.INSTANCE.v(TAG, String.format("%d HTTP response from %s: ", response.code(), urlPath));
      Logger.INSTANCE.v(TAG, "Post body: " + jsonSegments.toString());
      return responseToCallResult(response.code(), body);
    } catch (IOException e) {
      Logger.INSTANCE.exception(TAG, "IOException raised when posting segments.", e);
      return CallResult.InternalPreFailure;
    }
  }

  /**
   * Does not check the login first. It returns true only for status 200, and false for any other
   * status or an IOException.
   */
  public synchronized boolean postSamples(List<Sample> samples) {
    try {
      // Build JSON
      JSONArray output = new JSONArray();
      for (Sample sample : samples) {
        try {
          output.put(sample.toJson());
        } catch (JSONException ex) {
          Logger.INSTANCE.exception(TAG, "Exception raised converting sample to JSON.", null);
        }
      }

      // Send
      final String urlPath = String.format("users/%s/samples", getUserId());
      Logger.INSTANCE.v(TAG, "Posting samples for user " + getUserId());
      Response response = postJson(urlPath, output.toString());
      // The body is never read here, so it is closed to release the connection.
      response.body().close();
      return (response.code() == 200);
    } catch (IOException e) {
      Logger.INSTANCE.exception(TAG, "IOException raised when posting samples.", e);
    }
    return false;
  }

  /**
   * Returns true only for status 200. The cookie is attached by postJson.
   */
  public synchronized boolean updateSettings(JSONObject settingsJson) {
    try {
      final String urlPath = String.format("users/%s/settings/update", getUserId());
      Logger.INSTANCE.v(TAG, "Updating settings for user" + getUserId());
      final Response response = postJson(urlPath, settingsJson.toString());
      response.body().close();
      return (response.code() == 200);
    } catch (IOException e) {
      Logger.INSTANCE.exception(TAG, "IOException raised when updating settings", e);
    }
    return false;
  }

  /**
   * Null when there is no current login. The URL then gets the text "null" as its id segment.
   */
  protected synchronized String getUserId() {
    Login login = mLoginInteractor.getCurrentLogin();
    return (login != null) ? login.getUserId() : null;
  }

  private synchronized String getCookie() {
    Login login = mLoginInteractor.getCurrentLogin();
    return (login != null) ? login.getCookie() : null;
  }

  /**
   * Used by postEventAsync. The ExecuteRequestTask comment explains when each method fires.
   */
  public interface RequestCallback {
    void onSuccess();

    void onError(Exception e);
  }

  /**
   * Runs one prepared request off the main thread, and only requests[0] is sent. onSuccess means
   * the call finished without an IOException, whatever the status code. Both callbacks run on the
   * background thread.
   */
  private static class ExecuteRequestTask extends AsyncTask<Request, Void, Void> {

    private final OkHttpClient httpClient;
    private final RequestCallback callback;

    ExecuteRequestTask(OkHttpClient httpClient, RequestCallback callback) {
      this.httpClient = httpClient;
      this.callback = callback;
    }

    @Override
    protected Void doInBackground(Request... requests) {
      try {
        // The response body is closed without being read. Only the transport outcome matters here.
        httpClient.newCall(requests[0]).execute().body().close();
        callback.onSuccess();
      } catch (IOException e) {
        Logger.INSTANCE.exception(TAG, "request failed", e);
        callback.onError(e);
      }
      return null;
    }
  }

  /**
   * Fire-and-forget: there is no completion callback, and errors are only logged.
   */
  public void postEventAsync(final String eventName, final Map<String, ?> eventData) {
    postEventAsync(eventName, eventData, (Runnable) null);
  }

  /**
   * Wraps the Runnable so that it runs only on success. Errors are dropped silently.
   */
  public void postEventAsync(final String eventName, final Map<String, ?> eventData,
      final Runnable cb) {
    this.postEventAsync(eventName, eventData, new RequestCallback() {
      @Override
      public void onSuccess() {
        if (cb != null) {
          cb.run();
        }
      }

      @Override
      public void onError(Exception ex) {
      }
    });
  }

  public void postEventAsync(final String eventName, final Map<String, ?> eventData,
      RequestCallback callback) {
    Logger.INSTANCE.v(TAG, "Event to be posted " + eventName);
    try {
      final String eventUrl = getHeartUriBase() + "events";
      // eventData is copied into a new JSONObject, so the fixed keys added below do not touch the
      // caller's map.
      final JSONObject properties = (eventData != null) ? (new JSONObject(eventData))
          : new JSONObject();

      // These fixed keys are put after the copy, so they overwrite any eventData entries with the
      // same names.
      properties.put("version", String.valueOf(Util.getVersionCode(mContext)));
      properties.put("phoneDeviceType", PhoneDeviceType.getPhoneDeviceType(mContext));
      properties.put("platform", "AndroidNative");
      properties.put("device", Build.MANUFACTURER + " - " + Build.MODEL);
      properties.put("androidApi", String.valueOf(Build.VERSION.SDK_INT));
      properties.put("sessionId", mLoginInteractor.getSessionId());

      final String userId = getUserId();
      // userId is left out when there is no login or the id is empty, so events can be sent before
      // sign-in.
      if (userId != null && !userId.isEmpty()) {
        properties.put("userId", userId);
      }

      final JSONArray eventPayload = new JSONArray();
      // The body is a list holding one event, shaped as [[eventName, properties, epochMillis]].
      eventPayload.put(eventName).put(properties).put(Calendar.getInstance().getTimeInMillis());

      final JSONArray eventsList = new JSONArray();
      eventsList.put(eventPayload);

      final String eventPayloadStr = eventsList.toString();

      final RequestBody body = RequestBody.create(JSON, eventPayloadStr);

      final Request request = new Request.Builder().url(eventUrl).post(body).build();

      // The request is sent without the Cookie header that postJson adds. The callback fires later
      // on the task's background thread.
      new ExecuteRequestTask(mClient, callback).execute(request);
    } catch (Exception e) {
      Logger.INSTANCE.exception(TAG, "Event could not be posted", e);
      // Here onError runs right away on the caller's thread, unlike the async path.
      callback.onError(e);
    }
  }

  /**
   * Joins urlPath onto getHeartUriBase. For example, "users/by_id/42/beats" becomes origin +
   * "/heart/users/by_id/42/beats". The call blocks, and the caller owns the response and must read
   * or close its body.
   */
  protected synchronized Response postJson(String urlPath, String jsonPayload) throws IOException {
    final RequestBody body = RequestBody.create(JSON, jsonPayload);
    final String url = getHeartUriBase() + urlPath;
    Logger.INSTANCE.i(TAG, "Posting to url=[" + url + "]");
    final Request.Builder request = new Request.Builder().url(url).post(body);

    final String cookie = getCookie();
    // The cookie from the current Login is sent with every call. If there is no login, the value
    // is the text "null".
    request.addHeader("Cookie", "CARDIOGRAMAUTH=" + cookie + ";");
    return mClient.newCall(request.build()).execute();
  }

  /**
   * Any Throwable, including an I/O error while reading, yields defaultValue. Reading the string
   * also consumes the body.
   */
  private String getBody(Response response, String defaultValue) {
    try {
      return response.body() != null ? response.body().string() : defaultValue;
    } catch (Throwable ignored) {
    }
    return defaultValue;
  }

  /**
   * The callback gets its result first, and only then are the error event and the log written. An
   * exception thrown from the event post does not stop the caller from being notified.
   */
  private synchronized void handleAsyncError(Consumer<CallResult> cb, String msg,
      String location, CallResult callResult) {
    cb.accept(callResult);
    final Map<String, Object> data = new HashMap<>();
    data.put("message", msg);
    data.put("location", location);
    postEventAsync("Android:Common:ApiClient:Error", data);
    Logger.INSTANCE.exception(TAG, msg, null);
  }

  /**
   * Maps an exception to InternalPreFailure, using its message as the event text.
   */
  private synchronized void handleAsyncError(Consumer<CallResult> cb, Exception ex,
      String location) {
    handleAsyncError(cb, ex.getMessage(), location, CallResult.InternalPreFailure);
  }

  /**
   * Second step for an existing account. It POSTs a new auth code to users/{id}/auths/new, with no
   * cookie, and on success stores the cookie the server returns as the current Login.
   */
  private synchronized void loginUser(final int userId, final String authCode, final String email,
      final Consumer<CallResult> cb) throws JSONException {
    JSONObject auth = new JSONObject();
    auth.put("authType", "Google");
    auth.put("authCode", authCode);

    RequestBody body = RequestBody.create(JSON, auth.toString());
    String url = getHeartUriBase() + "users/" + userId + "/auths/new";
    Request request = new Request.Builder().url(url).post(body).build();
    // enqueue returns at once. onFailure and onResponse run on an OkHttp worker thread, and
    // handleAsyncError synchronizes on this instance from there.
    mClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Request req, IOException e) {
        handleAsyncError(cb, e, "loginUser:requestFailure");
      }

      @Override
      public void onResponse(final Response newAuthResult) {
        final String newAuthBody = getBody(newAuthResult, "");
        final CallResult callResult = responseToCallResult(newAuthResult.code(), newAuthBody);
        // Any non-2xx status goes to the error path with its mapped CallResult, such as EmailTaken
        // for the matching 400.
        if (!newAuthResult.isSuccessful()) {
          handleAsyncError(cb, newAuthBody, "loginUser:responseUnsuccessful", callResult);
          return;
        }

        try {
          final JSONObject jsonObject = new JSONObject(newAuthBody);
          final String cookie = jsonObject.getString("lanlavikCookie");
          // The Login is stored before the callback, so cb sees isLoggedIn-style state already
          // updated. A body without the cookie field throws, and the result is InternalPreFailure.
          mLoginInteractor.setCurrentLogin(new Login(String.valueOf(userId), email, cookie, false));
          cb.accept(CallResult.Success);
        } catch (Exception e) {
          handleAsyncError(cb, e, "loginUser:storeAuth");
        }
      }
    });
  }

  /**
   * Second step for a new account. It POSTs the email, the account type and the auth, then reads
   * both the cookie and the new numeric userId from the reply.
   */
  private synchronized void createUser(final String authCode, final String email,
      final Consumer<CallResult> cb) throws JSONException {
    JSONObject payload = new JSONObject();
    JSONObject auth = new JSONObject();
    auth.put("authType", "Google");
    auth.put("authCode", authCode);
    payload.put("email", email);
    payload.put("accountType", "WearOS");
    payload.put("auth", auth);

    RequestBody body = RequestBody.create(JSON, payload.toString());
    String url = getHeartUriBase() + "users/new";
    Request request = new Request.Builder().url(url).post(body).build();
    mClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Request req, IOException e) {
        handleAsyncError(cb, e, "createUser:requestFailure");
      }

      @Override
      public void onResponse(final Response newUserResult) {
        final String newUserBody = getBody(newUserResult, "");
        final CallResult callResult = responseToCallResult(newUserResult.code(), newUserBody);
        if (!newUserResult.isSuccessful()) {
          handleAsyncError(cb, newUserBody, "createUser:responseUnsuccessful", callResult);
          return;
        }

        try {
          final JSONObject jsonObject = new JSONObject(newUserBody);
          final String cookie = jsonObject.getString("lanlavikCookie");
          // getInt throws when userId is missing or is not a number, so nothing is stored and the
          // caller gets InternalPreFailure.
          final int userId = jsonObject.getInt("userId");
          mLoginInteractor.setCurrentLogin(new Login(String.valueOf(userId), email, cookie, false));
          cb.accept(CallResult.Success);
        } catch (Exception e) {
          handleAsyncError(cb, e, "createUser:storeAuth");
        }
      }
    });
  }

  /**
   * Entry point of the account flow. A GET on users/{email} decides the branch, and cb receives
   * exactly one CallResult at the end of whichever branch runs.
   */
  public synchronized void authenticateLanlavikAccount(final String authCode, final String email,
      final Consumer<CallResult> cb) {
    String url = getHeartUriBase() + "users/" + email;
    Request request = new Request.Builder().url(url).get().build();
    mClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Request req, IOException e) {
        handleAsyncError(cb, e, "authenticateLanlavik:requestFailure");
      }

      @Override
      public void onResponse(final Response doesUserExistResult) {
        final String doesUserExistBody = getBody(doesUserExistResult, "");
        final CallResult callResult = responseToCallResult(doesUserExistResult.code(),
            doesUserExistBody);
        try {
          if (!doesUserExistResult.isSuccessful()) {
            // Only a 400 that maps to ServerError leads to creating the user. A 400 with the
            // email-taken error gives EmailTaken, and a 404 or 500 gives UnexpectedServerError;
            // both end the flow.
            if (callResult.equals(CallResult.ServerError)) {
              createUser(authCode, email, cb);
              return;
            }

            handleAsyncError(cb, doesUserExistBody, "authenticateLanlavik:responseUnsuccessful",
                callResult);
            return;
          }

          // On success the body must hold a numeric userId, which is passed to loginUser. A
          // JSONException thrown while starting either next step is caught below.
          final int userId = new JSONObject(doesUserExistBody).getInt("userId");
          loginUser(userId, authCode, email, cb);
        } catch (Exception e) {
          handleAsyncError(cb, e, "authenticateLanlavik:processingResponse");
        }
      }
    });
  }

  /**
   * Clears only the local login. No request is sent to the server.
   */
  public void logout() {
    mLoginInteractor.clearCurrentLogin();
  }

  /**
   * Blocking GET (the builder's default method) with the session cookie. It returns the body text
   * only on status 200, and null on any other status or an IOException.
   */
  public synchronized String getGarminToken() {
    try {
      final String urlPath = String.format("users/%s/garmin/token", getUserId());
      final String url = getHeartUriBase() + urlPath;
      Logger.INSTANCE.i(TAG, "Get token from url=[" + url + "]");
      final Request.Builder request = new Request.Builder().url(url);

      final String cookie = getCookie();
      request.addHeader("Cookie", "CARDIOGRAMAUTH=" + cookie + ";");
      final Response response = mClient.newCall(request.build()).execute();

      if (response.code() == 200) {
        // string() reads and closes the body, so there is no close on this path.
        return response.body().string();
      }
      response.body().close();
    } catch (IOException e) {
      Logger.INSTANCE.exception(TAG, "IOException raised when getting garmin request tokens.", e);
    }
    return null;
  }

  /**
   * Takes a full URL, not a path under getHeartUriBase, and sends the session cookie to it. The
   * IOException is caught inside, so the method returns false rather than throwing.
   */
  public synchronized boolean sendGarminAuthenticatedTokens(String url) throws IOException {
    try {
      Logger.INSTANCE.i(TAG, "Sending GET request to url=[" + url + "]");
      final Request.Builder request = new Request.Builder().url(url);

      final String cookie = getCookie();
      request.addHeader("Cookie", "CARDIOGRAMAUTH=" + cookie + ";");
      final Response response = mClient.newCall(request.build()).execute();
      Logger.INSTANCE.i(TAG,
          "Response when sending authenticated garmin request tokens: " + response.toString());
      response.body().close();
      // isSuccessful accepts any 2xx status, unlike the exact-200 checks elsewhere.
      return response.isSuccessful();
    } catch (IOException e) {
      Logger.INSTANCE.exception(TAG,
          "IOException raised when sending authenticated garmin request tokens.", e);
      return false;
    }
  }

  /**
   * Only stores the token in the default SharedPreferences. syncFirebaseTokenToServer reads it
   * back under the same key and sends it.
   */
  public void updateFirebaseToken(final String token, final Context appContext) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString("KEY_FIREBASE_TOKEN", token);
    editor.apply();
  }

  /**
   * Does nothing except log a warning when no token has been stored yet. Otherwise it sends the
   * token through updateSettings while still holding this monitor.
   */
  public synchronized void syncFirebaseTokenToServer() {
    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    final String token = sharedPrefs.getString("KEY_FIREBASE_TOKEN", null);
    if (token == null) {
      Logger.INSTANCE.w(TAG, "No Firebase token found");
      return;
    }

    try {
      JSONObject payload = new JSONObject();
      payload.put(FIREBASE_TOKEN_SETTING_KEY, token);
      updateSettings(payload);
    } catch (JSONException e) {
      Logger.INSTANCE.exception(TAG, "JSONException when building firebase token update requests",
          e);
    }
  }

  /**
   * Read again on every call, so a change to the configured origin takes effect on the next
   * request. Paths passed in must not start with a slash.
   */
  protected String getHeartUriBase() {
    return InteractorFactory.INSTANCE.getConfigUseCase().getOrigin() + "/heart/";
  }

  /**
   * Sends a single object, {"height": value}, instead of an array.
   */
  public synchronized CallResult postHeight(float height) {
    if (!mLoginInteractor.isLoggedIn()) {
      return CallResult.ServerError;
    }

    JSONObject obj = new JSONObject();
    try {
      obj.put("height", height);
    } catch (JSONException ex) {
      Logger.INSTANCE.exception(TAG, "JSONException when building height request", ex);
    }

    try {
      final String urlPath = String.format("users/by_id/%s/height", getUserId());
      final Response response = postJson(urlPath, obj.toString());
      final String heightBody = getBody(response, "");
      Logger.INSTANCE.v(TAG, String.format("%d HTTP response from %s: ", response.code(), urlPath));
      Logger.INSTANCE.v(TAG, "Post body: " + obj.toString());
      return responseToCallResult(response.code(), heightBody);
    } catch (IOException e) {
      Logger.INSTANCE.exception(TAG, "IOException raised when posting height.", e);
      return CallResult.InternalPreFailure;
    }
  }

  /**
   * Same flow as postBeats, with the failure event data built by buildPostEventFailedData.
   */
  public synchronized CallResult postWeights(List<Weight> weights) {
    if (!mLoginInteractor.isLoggedIn()) {
      return CallResult.ServerError;
    }

    try {
      final JSONArray jsonWeights = new JSONArray();
      for (final Weight weight : weights) {
        try {
          jsonWeights.put(weight.toJson());
        } catch (final JSONException ex) {
          Logger.INSTANCE.exception(TAG, "Exception raised converting weight to JSON.", ex);
        }
      }

      final String urlPath = String.format("users/by_id/%s/weight", getUserId());
      final Response response = postJson(urlPath, jsonWeights.toString());
      final String body = getBody(response, "");
      Logger.INSTANCE.v(TAG, String.format("%d HTTP response from %s: ", response.code(), urlPath));
      Logger.INSTANCE.v(TAG, "Post body: " + jsonWeights.toString());
      final CallResult result = responseToCallResult(response.code(), body);

      if (result != CallResult.Success) {
        postEventAsync("Android:Common:ApiClient:WeightSyncFailed",
            buildPostEventFailedData(response.code(), body, weights.size()));
      }
      return result;
    } catch (final Exception e) {
      Logger.INSTANCE.exception(TAG, "Exception raised when posting weights.", e);
      return CallResult.InternalPreFailure;
    }
  }

  /**
   * Its path is users/{id}/hydration, without the by_id segment that beats, segments, height and
   * weight use.
   */
  public synchronized CallResult postHydration(List<Hydration> hydrationList) {
    if (!mLoginInteractor.isLoggedIn()) {
      return CallResult.ServerError;
    }

    try {
      final JSONArray jsonHydration = new JSONArray();
      for (Hydration hydration : hydrationList) {
        try {
          jsonHydration.put(hydration.toJson());
        } catch (JSONException ex) {
          Logger.INSTANCE.exception(TAG, "Exception raised converting hydration to JSON.", ex);
        }
      }

      final String urlPath = String.format("users/%s/hydration", getUserId());
      final Response response = postJson(urlPath, jsonHydration.toString());
      final String body = getBody(response, "");
      Logger.INSTANCE.v(TAG, String.format("%d HTTP response from %s: ", response.code(), urlPath));
      Logger.INSTANCE.v(TAG, "Post body: " + jsonHydration.toString());
      final CallResult result = responseToCallResult(response.code(), body);

      if (result != CallResult.Success) {
        postEventAsync("Android:Common:ApiClient:HydrationSyncFailed",
            buildPostEventFailedData(response.code(), body, hydrationList.size()));
      }
      return result;
    } catch (Exception e) {
      Logger.INSTANCE.exception(TAG, "Exception raised when posting hydration.", e);
      return CallResult.InternalPreFailure;
    }
  }

  /**
   * Same flow as postHydration, posted to users/{id}/move.
   */
  public synchronized CallResult postMoveMinutes(List<MoveMinutes> moveMinutesList) {
    if (!mLoginInteractor.isLoggedIn()) {
      return CallResult.ServerError;
    }

    try {
      final JSONArray jsonMoveMinutes = new JSONArray();
      for (final MoveMinutes moveMinutes : moveMinutesList) {
        try {
          jsonMoveMinutes.put(moveMinutes.toJson());
        } catch (final JSONException ex) {
          Logger.INSTANCE.exception(TAG, "Exception raised converting move minutes to JSON.", ex);
        }
      }

      final String urlPath = String.format("users/%s/move", getUserId());
      final Response response = postJson(urlPath, jsonMoveMinutes.toString());
      final String body = getBody(response, "");
      Logger.INSTANCE.v(TAG, String.format("%d HTTP response from %s: ", response.code(), urlPath));
      Logger.INSTANCE.v(TAG, "Post body: " + jsonMoveMinutes.toString());
      final CallResult result = responseToCallResult(response.code(), body);

      if (result != CallResult.Success) {
        postEventAsync("Android:Common:ApiClient:MoveMinutesSyncFailed",
            buildPostEventFailedData(response.code(), body, moveMinutesList.size()));
      }
      return result;
    } catch (final Exception e) {
      Logger.INSTANCE.exception(TAG, "Exception raised when posting Move minutes.", e);
      return CallResult.InternalPreFailure;
    }
  }

  ////
  // Private helper methods
  ////
  private Map<String, String> buildPostEventFailedData(final int responseCode, final String body,
      final int batchSize) {
    // Builds the string map that failed batch posts attach to their sync-failure events. The
    // status and batch size are turned into decimal strings.
    final Map<String, String> eventData = new HashMap<>();
    eventData.put("code", String.valueOf(responseCode));
    eventData.put("body", body);
    eventData.put("batchSize", String.valueOf(batchSize));
    return eventData;
  }
}
