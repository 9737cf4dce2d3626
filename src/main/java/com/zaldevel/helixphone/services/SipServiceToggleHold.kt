/*
 * Flips a call between held and connected through the SIP engine and reports the new presence
 * status, with the call direction, by webhook. Calls in any other state are left alone and nothing
 * is sent.
 */
package com.zaldevel.helixphone.services

import com.zaldevel.helixphone.models.UserPresenceStatus
import com.zaldevel.helixphone.sip.CallState
import com.zaldevel.helixphone.sip.SipCall

internal fun SipService.toggleHold(call: SipCall, callId: String) {
    when (call.state) {
        CallState.HOLDING -> {
            sipEngine.unhold(callId)
            sendWebhook(UserPresenceStatus.ON_CALL, if (call.isOutbound) "outbound" else "inbound", call.remoteNumber, call.remoteName, callId)
        }
        CallState.CONNECTED -> {
            sipEngine.hold(callId)
            sendWebhook(UserPresenceStatus.HOLD, if (call.isOutbound) "outbound" else "inbound", call.remoteNumber, call.remoteName, callId)
        }
        else -> {}
    }
}
