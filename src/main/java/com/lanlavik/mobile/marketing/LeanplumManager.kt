package com.lanlavik.mobile.marketing

import com.lanlavik.common.LanlavikCommon
import com.leanplum.Leanplum

object LeanplumManager {
    /**
     * Defines the page's variables with their defaults, starts Leanplum and, once started, calls
     * back with the current value of each of them.
     */
    fun start(vars: Map<String, Any>, callback: (Map<String, Any?>) -> Unit) {
        vars.forEach { (name, default) -> Leanplum.defineVariable(name, default) }
        Leanplum.start(LanlavikCommon.application) {
            callback(vars.keys.associateWith { Leanplum.variableValue(it) })
        }
    }

    fun removeMessage(id: String) {
        Leanplum.getInbox().messageForId(id)?.remove()
    }

    // Leanplum only marks messages read; an unread status stays local.
    fun updateMessageStatus(id: String, isRead: Boolean) {
        if (isRead) {
            Leanplum.getInbox().messageForId(id)?.markAsRead()
        }
    }
}
