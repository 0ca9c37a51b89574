package com.lanlavik.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.util.Consumer;

import com.lanlavik.R;
import com.lanlavik.common.Util;
import com.lanlavik.logging.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class WearAppInstaller {
    private static final String TAG = "WearAppInstaller";
    private static final String CROSS_INSTALL_ATTEMPTED = "CROSS_INSTALL_ATTEMPTED";

    /**
     * Retrieve all connected nodes that don't have the capability indicating that the Wear OS app is installed.
     * @param context Context to retrieve the node client and capability client from
     * @param cb Consumer to retrieve the nodes without the capability or an empty list if an error occurs
     */
    private static void getDeviceNodesWithoutInstall(Context context, Consumer<List<Node>> cb) {
        // Listeners run asynchronously. Every path, failures included, ends in exactly one cb call
        // with a list, never null.
        Wearable.getNodeClient(context).getConnectedNodes().addOnCompleteListener(new OnCompleteListener<List<Node>>() {
            @Override
            public void onComplete(Task<List<Node>> connectedNodesTask) {
                if (!connectedNodesTask.isSuccessful()) {
                    Logger.INSTANCE.i(TAG, "Connected nodes task error");
                    // A failed lookup reports an empty list, so callers treat it the same as
                    // having no wearable connected.
                    cb.accept(new ArrayList<>());
                    return;
                }

                List<Node> connectedNodes = connectedNodesTask.getResult();
                // With nothing connected, the capability query is skipped.
                if (connectedNodes.isEmpty()) {
                    cb.accept(new ArrayList<>());
                    return;
                }

                // FILTER_ALL also counts nodes that advertise the capability while unreachable, so
                // a briefly unreachable watch with the app installed is not listed.
                Wearable.getCapabilityClient(context).getCapability(context.getString(R.string.CAPABILITY_WEAR_APP_INSTALLED), CapabilityClient.FILTER_ALL).addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
                    @Override
                    public void onComplete(Task<CapabilityInfo> capabilityTask) {
                        if (!capabilityTask.isSuccessful()) {
                            Logger.INSTANCE.exception(TAG, "CapabilityInfo task error", null);
                            cb.accept(new ArrayList<>());
                            return;
                        }

                        Set<Node> nodesWithCapability = capabilityTask.getResult().getNodes();
                        ArrayList<Node> connectedNodesWithoutCapability = new ArrayList<>();
                        for (Node node : connectedNodes) {
                            // Membership depends on equality between Node objects from the two
                            // separate results.
                            if (!nodesWithCapability.contains(node)) {
                                connectedNodesWithoutCapability.add(node);
                            }
                        }

                        cb.accept(connectedNodesWithoutCapability);
                    }
                });
            }
        });
    }

    /**
     * Check if the prompt for installing the app on the Wear device should be shown.
     * @param context Context to retrieve node client and capability client from
     * @param cb Consumer to receive if the prompt should be shown
     */
    public static void shouldCrossInstall(Context context, Consumer<Boolean> cb) {
        // Only show the prompt once
        if (Util.getBoolean(context, CROSS_INSTALL_ATTEMPTED, false)) {
            Logger.INSTANCE.i(TAG, "Already prompted user once.");
            cb.accept(false);
            return;
        }

        // True when at least one connected node lacks the app; false when none do or either lookup
        // fails.
        getDeviceNodesWithoutInstall(context, new Consumer<List<Node>>() {
            @Override
            public void accept(List<Node> deviceNodesWithoutInstall) {
                if (deviceNodesWithoutInstall.isEmpty()) {
                    cb.accept(false);
                    return;
                }

                cb.accept(true);
            }
        });
    }

    /**
     * Opens the app installation page on Google Play on the Wear OS device.
     * @param context Context to open the cross install page from
     * @param cb Consumer to receive if open was successful or false
     */
    public static void openCrossInstall(Context context, Consumer<Boolean> cb) {
        // Saved before any lookup, so the prompt stays suppressed even when no node is found or
        // every launch fails.
        Util.saveBoolean(context, CROSS_INSTALL_ATTEMPTED, true);

        // The same intent is sent to every node.
        Intent intent =
                new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE);
        // Points at the app's Play Store page.
        intent.setData(Uri.parse(context.getString(R.string.google_play_store_uri)));

        getDeviceNodesWithoutInstall(context, new Consumer<List<Node>>() {
            @Override
            public void accept(List<Node> connectedNodesWithoutApp) {
                if (connectedNodesWithoutApp.isEmpty()) {
                    cb.accept(false);
                    return;
                }

                // Counts RESULT_OK replies; true is reported only once every node has confirmed.
                AtomicInteger successCounter = new AtomicInteger();
                for (Node node : connectedNodesWithoutApp) {
                    // new Handler() binds to the looper of the thread running this callback. Task
                    // listeners added without an executor run on the main thread.
                    ResultReceiver result = new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            if (resultCode == RemoteIntent.RESULT_OK) {
                                if (successCounter.incrementAndGet() == connectedNodesWithoutApp.size()) {
                                    cb.accept(true);
                                }
                            } else {
                                // RESULT_FAILED is an expected outcome and is not logged; any
                                // other non-OK code is.
                                if (resultCode != RemoteIntent.RESULT_FAILED) {
                                    Logger.INSTANCE.exception(TAG,"Unexpected result from openCrossInstall: " + resultCode, null);
                                }
                                // After any non-OK reply the counter can no longer reach the node
                                // count, so true is never reported.
                                cb.accept(false);
                            }
                        }
                    };

                    RemoteIntent.startRemoteActivity(context, intent, result, node.getId());
                }
            }
        });
    }
}
