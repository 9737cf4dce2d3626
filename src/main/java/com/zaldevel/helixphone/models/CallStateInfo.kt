package com.zaldevel.helixphone.models

/** A snapshot of one call for the UI; state is the name of its CallState. */
data class CallStateInfo(
    val callId: String,
    val isOutbound: Boolean,
    val remoteNumber: String,
    val remoteName: String,
    val state: String,
    val durationSeconds: Long,
    val isOnHold: Boolean,
    val isMuted: Boolean = false,
    val isConference: Boolean = false,
    val isTransferring: Boolean = false
)

/** A ringing inbound call; isOnCall marks one that arrives while another call is active. */
data class IncomingCallInfo(
    val callId: String,
    val callerNumber: String,
    val callerName: String,
    val isOnCall: Boolean = false
)
