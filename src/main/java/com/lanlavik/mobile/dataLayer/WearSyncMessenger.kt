package com.lanlavik.mobile.dataLayer

import com.google.android.gms.wearable.Wearable
import com.lanlavik.common.LanlavikCommon
import com.lanlavik.logging.Logger

/**
 * Sends requests to the watch app as Wearable messages: each post goes to every connected node.
 */
object WearSyncMessenger {
    private const val TAG = "WearSyncMessenger"

    /** Asks the watch to send the beats it holds. */
    val wearSyncPath = "/wear-sync/"

    /** Asks the watch to measure and send the heart rate now. */
    val getImmediateBPM = "/get-immediate-bpm/"

    fun post(path: String) {
        val context = LanlavikCommon.application
        Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes ->
            for (node in nodes) {
                Wearable.getMessageClient(context).sendMessage(node.id, path, null)
                    .addOnFailureListener { e -> Logger.w(TAG, "Can't send $path to ${node.id}: $e") }
            }
        }
    }
}
