/*
 * Declares the callbacks through which a SIP engine reports call events, received DTMF digits,
 * transfer results and account registration changes to its implementer.
 */
package com.zaldevel.helixphone.sip

interface SipEngineListener {
    fun onIncomingCall(call: SipCall, callerNumber: String, callerName: String)
    fun onCallStateChanged(call: SipCall, state: CallState)
    fun onCallConnected(call: SipCall)
    fun onCallDisconnected(call: SipCall, reason: String)
    fun onCallFailed(call: SipCall, reason: String)
    fun onDtmfReceived(call: SipCall, digit: Char)
    fun onTransferCompleted(call: SipCall)
    fun onTransferFailed(call: SipCall, reason: String)
    /**
     * Registration callbacks take no call argument because they report on the account, not on a
     * single call.
     */
    fun onRegistrationSuccess()
    fun onRegistrationFailed(reason: String)
    fun onUnregistered()
}
