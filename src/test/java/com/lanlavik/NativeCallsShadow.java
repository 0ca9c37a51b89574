package com.lanlavik;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the bridge: records each window.nativeCbs call that the app makes back.
 */
@Implements(WebView.class)
public class NativeCallsShadow extends ShadowWebView {
  private static final String PREFIX = "javascript:window.nativeCbs.";
  public static final List<String> CALLS = new CopyOnWriteArrayList<>();
  /** The last page (not a callback) that the WebView loaded. */
  public static String page;

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    if (url.startsWith(PREFIX)) {
      CALLS.add(url.substring(PREFIX.length()));
    } else {
      page = url;
    }
  }
}
