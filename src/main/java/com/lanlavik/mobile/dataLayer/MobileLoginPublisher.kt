/*
 * Defines only a file-private tag for log messages.
 */
package com.lanlavik.mobile.dataLayer

private const val LOG_TAG = "MobileLoginPublisher"
