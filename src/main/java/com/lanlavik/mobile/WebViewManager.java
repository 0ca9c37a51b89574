package com.lanlavik.mobile;

import android.os.Bundle;

/**
 * Implemented by components that may reset a webview in response to a Bundle.
 */
interface WebViewManager {
    /**
     * Return true if this method resets the webview.
     */
    boolean resetWebview(Bundle bundle);
}
