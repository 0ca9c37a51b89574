/*
 * Receives Firebase push events and turns visible notifications into in-app alert dialogs.
 * Incoming notification title and body are put into an intent and sent through
 * LocalBroadcastManager. The nested receiver, bound to an Activity between onStart and onStop,
 * builds and shows the dialog. Token refreshes are stored in MobileApiClient and then synced to
 * the server.
 */
package com.lanlavik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlavik.R;
import com.lanlavik.logging.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class LanlavikMessagingService extends FirebaseMessagingService {
    public  static final String EXTRA_DIALOG_TITLE = "PUSH_NOTIFICATION_TITLE";
    public  static final String EXTRA_DIALOG_DESCRIPTION = "PUSH_NOTIFICATION_DESCRIPTION";
    public  static final String INTENT_FILTER = "PUSH_NOTIFICATION";

    public static class PushNotificationReceiver extends BroadcastReceiver {
        /**
         * Activity used to build dialogs; set by the constructor and onStart, cleared by onStop,
         * so onStop must only follow a matching onStart.
         */
        private         Activity   ui;

        public PushNotificationReceiver(Activity ui) {
            this.ui = ui;
        }

        /**
         * Rebinds to the given activity before registering, so dialogs appear over the activity
         * that is currently started.
         */
        public void onStart(Activity ui) {
            this.ui = ui;
            LocalBroadcastManager.getInstance(ui).registerReceiver(this,
                    new IntentFilter(INTENT_FILTER));
        }

        public void onStop() {
            LocalBroadcastManager.getInstance(ui).unregisterReceiver(this);
            ui = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String title = intent.getStringExtra(EXTRA_DIALOG_TITLE);
            String desc = intent.getStringExtra(EXTRA_DIALOG_DESCRIPTION);
            // A message without a body is dropped entirely, while a missing title only falls back
            // to the app's default notification string below.
            if (desc == null) {
                return;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ui).
                    setIcon(R.drawable.heart_icon).
                    setMessage(desc).
                    setPositiveButton(android.R.string.ok, null);
            if (title != null) {
                alertDialogBuilder.setTitle(title);
            }
            else {
                alertDialogBuilder.setTitle(context.getString(R.string.lanlavik_notification));
            }
            AlertDialog alertDialog =  alertDialogBuilder.create();


            alertDialog.show();
        }
    }

    private static final String TAG = "MessagingService";

    @Override
    public void onNewToken(String token) {
        Logger.INSTANCE.v(TAG, "Refreshed token: " + token);
        MobileApiClient client = MobileApiClient.INSTANCE;
        client.updateFirebaseToken(token, this);

        client.syncFirebaseTokenToServer();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no Notification object and are ignored here.
        if (notification == null) {
            return;
        }
        Intent intent = new Intent(INTENT_FILTER);
        intent.putExtra(EXTRA_DIALOG_TITLE, notification.getTitle());
        intent.putExtra(EXTRA_DIALOG_DESCRIPTION, notification.getBody());

        // The broadcast reaches only receivers currently registered, so a message arriving while
        // no activity is started shows no dialog.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
