package com.lanlavik.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Serves the page's file inputs: the chooser's result goes back to the page.
 */
public class LanlavikChromeClient extends WebChromeClient {
  public static final int REQUEST_CODE_CHOOSE_FILE = 1002;

  private final MobileActivity mActivity;
  private ValueCallback<Uri[]> mFilePathCallback;

  public LanlavikChromeClient(MobileActivity activity) {
    mActivity = activity;
  }

  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
      FileChooserParams fileChooserParams) {
    mFilePathCallback = filePathCallback;
    mActivity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_CHOOSE_FILE);
    return true;
  }

  /**
   * A cancelled chooser hands the page null, as the WebView expects.
   */
  public void handleChoosePhoto(int resultCode, Intent intent) {
    if (mFilePathCallback == null) {
      return;
    }
    Uri data = (resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null;
    mFilePathCallback.onReceiveValue(data != null ? new Uri[]{data} : null);
    mFilePathCallback = null;
  }
}
