/*
 * Holds the mutable state of one SIP call: dialog identifiers and tags, the remote signalling and
 * RTP endpoints, the route set, the CSeq counter, stored INVITE messages and transfer flags. Being
 * a data class, copy() shares the same cseq counter and RtpSession objects rather than duplicating
 * them.
 */
package com.zaldevel.helixphone.sip

import java.util.concurrent.atomic.AtomicInteger

/**
 * Only callId and isOutbound are fixed at construction. cseq starts at 1 and is an AtomicInteger,
 * so its count can be advanced in place without reassigning the field.
 */
data class SipCall(
    val callId: String,
    val isOutbound: Boolean,
    var state: CallState = CallState.IDLE,
    var remoteNumber: String = "",
    var remoteName: String = "",
    var localTag: String = "",
    var remoteTag: String = "",
    var remoteAddress: String = "",
    var remotePort: Int = 5060,
    var cseq: AtomicInteger = AtomicInteger(1),
    var requestUri: String = "",
    var routeSet: List<String> = emptyList(),
    var rtpSession: RtpSession? = null,
    var remoteRtpAddress: String? = null,
    var remoteRtpPort: Int = 0,
    var codecPayloadType: Int = 0,
    var startTime: Long = 0,
    var lastInviteMessage: SipMessage? = null,
    var pendingInviteMessage: SipMessage? = null,
    var lastReferTo: String? = null,
    var transferPending: Boolean = false,
    var referAccepted: Boolean = false,
) {
    /** True while this side holds the call (not while the remote side holds it). */
    val isOnHold: Boolean get() = state == CallState.HOLDING
}
