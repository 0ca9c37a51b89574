package com.lanlavik.logging

import android.util.Log

/**
 * The app's log: every line goes to android.util.Log. The Boolean of e() and exception() says
 * whether the line is worth reporting; it is kept in the line, as no crash reporter runs here.
 */
object Logger {
    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, report: Boolean) {
        Log.e(tag, if (report) "$msg (reported)" else msg)
    }

    @JvmOverloads
    fun exception(tag: String, msg: String, throwable: Throwable? = null, report: Boolean = true) {
        Log.e(tag, if (report) "$msg (reported)" else msg, throwable)
    }
}
