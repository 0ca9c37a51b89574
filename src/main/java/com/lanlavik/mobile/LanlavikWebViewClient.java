package com.lanlavik.mobile;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlavik.common.domain.interactor.ConfigInteractor;
import com.lanlavik.logging.Logger;

import java.io.IOException;

/**
 * Catches the app-scheme Garmin callback that MobileActivity.getGarminAuthenticationUrl builds,
 * and replaces a WebView whose render process died.
 */
public class LanlavikWebViewClient extends WebViewClient {
  private static final String TAG = "CGWebViewClient";

  private final MobileActivity mActivity;
  private final WebViewManager mWebViewManager;
  private final ConfigInteractor mConfigInteractor;

  public LanlavikWebViewClient(MobileActivity activity, WebViewManager webViewManager,
      ConfigInteractor configInteractor) {
    mActivity = activity;
    mWebViewManager = webViewManager;
    mConfigInteractor = configInteractor;
  }

  /**
   * The callback goes to the server as the same path and query under the origin, off the main
   * thread; the profile page loads again after it. Other URLs load as usual.
   */
  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, String url) {
    Uri uri = Uri.parse(url);
    if (!"lanlavik".equals(uri.getScheme())) {
      return false;
    }
    final String origin = mConfigInteractor.getOrigin();
    final String serverUrl = origin + uri.getEncodedPath() + "?" + uri.getEncodedQuery();
    new Thread(() -> {
      try {
        Logger.INSTANCE.i(TAG, "Garmin tokens sent: "
            + MobileApiClient.INSTANCE.sendGarminAuthenticatedTokens(serverUrl));
      } catch (IOException e) {
        Logger.INSTANCE.exception(TAG, "Garmin tokens not sent", e);
      }
      mActivity.runOnUiThread(() -> view.loadUrl(origin + "/u/"));
    }).start();
    return true;
  }

  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    Logger.INSTANCE.w(TAG, "WebView render process gone");
    return mWebViewManager.resetWebview(null);
  }
}
