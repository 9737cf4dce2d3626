/*
 * Implements a SIP user agent: it registers one account with a server, places, answers, holds,
 * transfers and ends calls, and drives an RtpSession for each call's audio. initialize must run
 * first, because register, makeCall and the send helpers return early while config or transport is
 * null. Every inbound message enters through onMessageReceived. Requests are dispatched by method.
 * A response goes to the registration logic when its Call-ID equals registerCallId, and otherwise
 * to the call in the calls map with that Call-ID, chosen by status class and CSeq method. Several
 * java.util.Timer tasks share this state from their own threads: the registration timeout, the
 * periodic refresh, the keepalive, each outbound call's timeout, and the delayed removal of ended
 * calls from the map.
 */
package com.zaldevel.helixphone.sip

import android.util.Log
import java.net.InetAddress
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Core SIP engine. Manages registration, outbound/inbound calls, call state,
 * RTP streams, and SIP service commands (transfer, DTMF, hold).
 */
class SipEngine : SipTransportListener {

    companion object {
        private const val TAG = "SipEngine"
        /**
         * Sixty seconds. The timer in makeCall cancels an outbound call that is still DIALING,
         * RINGING or EARLY_MEDIA when this elapses.
         */
        private const val CALL_TIMEOUT_MS = 60_000L
    }

    /**
     * Receives every state change and event. Calls on it use ?., so events are dropped while it is
     * null.
     */
    var listener: SipEngineListener? = null
    /**
     * Set by initialize; nearly every public and send method returns without acting while it is
     * null.
     */
    var config: SipConfig? = null

    /**
     * Created in initialize and nulled in shutdown. Every send goes through it, so sends are
     * skipped when it is null.
     */
    private var transport: SipTransport? = null
    /**
     * Set true only by a 200 to a REGISTER whose resolved expiry is above zero. The refresh timer,
     * the keepalive timer and the registration-timeout report all check it.
     */
    private var registered = false
    /**
     * Repeating refresh timer armed by scheduleReRegistration. It is cancelled on unregister
     * success and in shutdown.
     */
    private var registrationTimer: Timer? = null
    private var keepaliveTimer: Timer? = null
    /**
     * One-shot ten-second timer armed by register(). A final non-challenge response cancels it,
     * and so does a refused challenge.
     */
    private var registerTimeoutTimer: Timer? = null
    /**
     * Call-ID shared by every REGISTER of one registration sequence, including auth retries and
     * refreshes. handleResponse compares it to route responses to handleRegisterResponse.
     */
    private var registerCallId: String? = null
    private var registerFromTag: String? = null
    /**
     * CSeq source for REGISTER requests only; each call keeps its own cseq counter. It increases
     * on every send, so an authenticated retry carries a higher CSeq than the request it answers.
     */
    private val cseqCounter = AtomicInteger(1)
    /**
     * When non-null, sendRegister adds credentials computed from it. A non-null value also tells
     * handleRegisterResponse that the next challenge answers a REGISTER that already carried
     * credentials.
     */
    private var lastRegisterChallenge: SipAuth.DigestChallenge? = null
    /** Authorization, or Proxy-Authorization when the last challenge was a 407 */
    private var registerAuthHeader = "Authorization"
    /** Expiry of the last REGISTER sent (0 unregisters), which an authenticated retry repeats */
    private var registerExpiry = 3600

    /**
     * Read-only view of registered for callers outside the engine.
     */
    val isRegistered: Boolean get() = registered

    // Active calls
    val calls = ConcurrentHashMap<String, SipCall>()
    /**
     * Set by makeCall, answerCall and a 200 OK to an initial INVITE, and cleared by cleanupCall.
     * handleBye falls back to this call when a BYE's Call-ID is unknown.
     */
    var activeCallId: String? = null
    /**
     * cleanupCall clears it when that call ends; no method of this class assigns it another value.
     */
    var heldCallId: String? = null

    /**
     * Resolves through the calls map, so it is null when no id is set or the id is no longer in
     * the map.
     */
    val activeCall: SipCall? get() = activeCallId?.let { calls[it] }
    val heldCall: SipCall? get() = heldCallId?.let { calls[it] }

    /**
     * Next RTP port to hand out; allocateRtpPort advances it in steps of two from 10000.
     */
    private val nextRtpPort = AtomicInteger(10000)

    /**
     * Stores the configuration and creates the transport with this engine as its listener. The 0
     * passed here is not used when advertising an address, because the later code reads the
     * advertised port from trans.actualLocalPort.
     */
    fun initialize(sipConfig: SipConfig) {
        this.config = sipConfig
        transport = SipTransport(sipConfig.transport, 0).apply {
            listener = this@SipEngine
        }
    }

    // MARK: - Registration

    fun register() {
        // Before initialize, both guards return silently and nothing is sent.
        val cfg = config ?: return
        val trans = transport ?: return

        // The transport is started toward the configured server before any REGISTER is built,
        // since sendRegister reads its local address and port.
        trans.start(cfg.server, cfg.port)

        // Each register() call starts a new sequence with a new Call-ID and From tag. Clearing the
        // challenge makes the first REGISTER go out without credentials.
        registerCallId = SipMessage.generateCallId()
        registerFromTag = SipMessage.generateTag()
        lastRegisterChallenge = null

        // Registration timeout — if no final answer within 10s, notify failure (armed before
        // sending, so a fast answer finds it to cancel)
        registerTimeoutTimer?.cancel()
        // A new Timer replaces the cancelled one. Its task reports failure only if registered is
        // still false after 10 s, so a success that arrives in time suppresses the report even
        // when the timer was not cancelled.
        registerTimeoutTimer = Timer()
        registerTimeoutTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (!registered) {
                    listener?.onRegistrationFailed("No response from server (timeout)")
                }
            }
        }, 10_000)

        // sendRegister also stores this expiry in registerExpiry, so a challenged REGISTER is
        // retried with the same value.
        sendRegister(cfg.registrationExpiry)
    }

    /**
     * Reuses the current Call-ID, tag and any stored challenge. handleRegisterResponse reads the
     * expiry from the 200 response itself to decide between the registered and the unregistered
     * branch.
     */
    fun unregister() {
        sendRegister(0)
    }

    /**
     * The refresh and keepalive timers are cancelled first, so neither can fire a REGISTER or
     * keepalive during teardown.
     */
    fun shutdown() {
        registrationTimer?.cancel()
        registrationTimer = null
        keepaliveTimer?.cancel()
        keepaliveTimer = null

        // Hang up all active calls
        for (call in calls.values) {
            // A BYE goes to every call that has not ended, in any state other than DISCONNECTED or
            // IDLE, including calls still ringing.
            if (call.state != CallState.DISCONNECTED && call.state != CallState.IDLE) {
                sendBye(call)
            }
            // Media is stopped for every call, whatever its state.
            call.rtpSession?.stop()
        }
        // Removal timers already scheduled by cleanupCall later remove keys that are no longer
        // present, which has no effect on a ConcurrentHashMap.
        calls.clear()

        // The unregister must be sent before the transport is stopped and nulled, because
        // sendRegister returns early once transport is null. Any exception it raises is swallowed,
        // so shutdown always continues.
        if (registered) {
            try {
                sendRegister(0) // Unregister
            } catch (_: Exception) {}
        }

        transport?.stop()
        transport = null
        // The flag is reset locally without waiting for the server's answer to the unregister.
        registered = false
    }

    // MARK: - Outbound Call

    fun makeCall(destination: String): SipCall? {
        // Returns null, with no call created, when initialize has not run.
        val cfg = config ?: return null
        val trans = transport ?: return null

        // The dialed string is reduced to digits and '+', then normalized. For example, "(555)
        // 010-9999" becomes "5550109999" and then "+15550109999". remoteNumber keeps the raw
        // destination.
        val normalized = normalizeToE164(sanitizePhoneNumber(destination))
        val callId = SipMessage.generateCallId()
        // Each call gets its own even RTP port from the shared counter.
        val localRtpPort = allocateRtpPort()
        val localAddr = trans.localAddress
        val localSipPort = trans.actualLocalPort
        // The normalized number at the configured server is both the Request-URI and the To URI of
        // the INVITE. In-dialog requests use it until a 200 supplies a Contact.
        val requestUri = "sip:$normalized@${cfg.server}"
        val fromUri = "sip:${cfg.username}@${cfg.server}"
        val fromTag = SipMessage.generateTag()

        // The remote address is the configured server, so later in-dialog requests from the send
        // helpers go to server:port.
        val call = SipCall(
            callId = callId,
            isOutbound = true,
            state = CallState.DIALING,
            remoteNumber = destination,
            localTag = fromTag,
            remoteAddress = cfg.server,
            remotePort = cfg.port,
            requestUri = requestUri
        )
        // Payload type 0 is only a placeholder until the answer arrives; processRemoteSdp
        // overwrites it. The session is started only by a 183 with a body or by the 200.
        call.rtpSession = RtpSession(localRtpPort, 0)
        call.rtpSession?.let { it.acceptRtpFromAny = true }
        // DTMF detected by the RTP session is forwarded to the listener together with this call.
        call.rtpSession?.onDtmfReceived = { listener?.onDtmfReceived(call, it) }
        // The call is stored and made active before the INVITE is sent, so even a fast response
        // finds it in the map.
        calls[callId] = call
        activeCallId = callId

        // Build INVITE
        val invite = SipMessage.createRequest(
            method = "INVITE",
            requestUri = requestUri,
            from = fromUri,
            to = requestUri,
            callId = callId,
            cseqNumber = call.cseq.getAndIncrement(),
            localAddress = localAddr,
            localPort = localSipPort,
            transport = cfg.transport,
            fromTag = fromTag
        )

        // Override From to include tag
        val displayName = cfg.displayName
        // The display name falls back to the username when blank. The tag equals call.localTag, so
        // responses and later in-dialog requests stay in the same dialog.
        val fromStr = "\"${if (displayName.isBlank()) cfg.username else displayName}\" <$fromUri>;tag=$fromTag"
        invite.setHeader("From", fromStr)

        // Set Contact
        val proto = cfg.transport.lowercase()
        // Advertises where the peer should send in-dialog requests: the username at the
        // transport's local address and port, with the configured transport in lower case.
        invite.addHeader("Contact", "<sip:${cfg.username}@$localAddr:$localSipPort;transport=$proto>")

        // Include Supported headers
        invite.addHeader("Supported", "replaces, timer")

        // SDP body
        val sdp = SdpSession.createOffer(localAddr, localRtpPort)
        // The SDP offer carries the local address and the RTP port allocated above.
        invite.setHeader("Content-Type", "application/sdp")
        invite.body = sdp.encode()

        // Store original INVITE for CANCEL and auth retries
        call.lastInviteMessage = invite

        // The INVITE is sent to the configured server, not to the destination.
        trans.send(invite, cfg.server, cfg.port)
        // The listener hears DIALING only after the INVITE has been handed to the transport.
        listener?.onCallStateChanged(call, CallState.DIALING)

        // Call timeout
        Timer().schedule(object : TimerTask() {
            // A call that was already removed, or has moved past the early states, is left
            // untouched when the timer fires.
            override fun run() {
                val c = calls[callId] ?: return
                // Only unanswered calls time out. A call that connected before 60 s keeps running.
                if (c.state == CallState.DIALING || c.state == CallState.RINGING || c.state == CallState.EARLY_MEDIA) {
                    // sendCancel reads lastInviteMessage, so after an auth retry the CANCEL
                    // matches the authenticated INVITE's Via and CSeq.
                    sendCancel(c)
                    c.state = CallState.DISCONNECTED
                    c.rtpSession?.stop()
                    listener?.onCallFailed(c, "Call timeout")
                    cleanupCall(callId)
                }
            }
        }, CALL_TIMEOUT_MS)

        // The returned object is the same instance stored in calls, so later state changes are
        // visible through it.
        return call
    }

    // MARK: - Answer

    fun answerCall(callId: String) {
        // Requires the INVITE stored by handleInvite. A call that is unknown or has no pending
        // INVITE is ignored silently.
        val call = calls[callId] ?: return
        val cfg = config ?: return
        val trans = transport ?: return
        val invite = call.pendingInviteMessage ?: return

        // Reuses the port of the RtpSession that handleInvite created. A new port is allocated
        // only when the call has no session.
        val localRtpPort = call.rtpSession?.localPort ?: allocateRtpPort()
        val localAddr = trans.localAddress
        val localSipPort = trans.actualLocalPort

        // Use the INVITE's Contact URI as the request URI for in-dialog requests
        val inviteContact = invite.contact
        // A Contact such as <sip:200@pbx;transport=udp> yields sip:200@pbx;transport=udp. A value
        // without angle brackets is used whole, because substringAfter returns the original string
        // when the delimiter is missing.
        if (inviteContact != null) {
            val contactUri = inviteContact.substringAfter("<").substringBefore(">")
            // A non-sip URI, such as sips:, leaves the Request-URI copied from the INVITE
            // unchanged.
            if (contactUri.startsWith("sip:")) {
                call.requestUri = contactUri
            }
        }

        // Build 200 OK response
        val response = SipMessage.createResponse(invite, 200, "OK")

        // Set Contact header with our address
        val proto = cfg.transport.lowercase()
        // Contact tells the caller where to send ACK, BYE and re-INVITEs for this dialog.
        response.addHeader("Contact", "<sip:${cfg.username}@$localAddr:$localSipPort;transport=$proto>")

        // Supported headers
        response.addHeader("Supported", "replaces, timer")

        // Negotiate codec from remote SDP
        val remoteSdp = if (invite.body.isNotBlank()) SdpSession.parse(invite.body) else null
        // A blank body yields no SDP, and negotiateCodec then returns 0 (PCMU).
        val negotiatedPayloadType = negotiateCodec(remoteSdp)
        // The negotiated type is recorded on the call. It is passed to the RtpSession only when a
        // new session has to be created below.
        call.codecPayloadType = negotiatedPayloadType

        // SDP body
        val sdp = SdpSession.createOffer(localAddr, localRtpPort)
        // The answer body is a fresh offer built from the local address and the call's RTP port.
        response.setHeader("Content-Type", "application/sdp")
        response.body = sdp.encode()

        // Create RTP session and start media
        if (call.rtpSession == null) {
            // Only reached when handleInvite created no session. Otherwise the session keeps the
            // payload type chosen there from the same SDP.
            call.rtpSession = RtpSession(localRtpPort, negotiatedPayloadType)
            call.rtpSession?.let { it.acceptRtpFromAny = true }
        }
        // The media target comes from handleInvite's SDP parse. InetAddress.getByName resolves a
        // host name and throws UnknownHostException if it cannot.
        call.remoteRtpAddress?.let {
            call.rtpSession?.remoteAddress = InetAddress.getByName(it)
            call.rtpSession?.remotePort = call.remoteRtpPort
        }
        // Media starts before the 200 OK is sent, so audio is flowing once the caller receives it.
        call.rtpSession?.start()

        // CONNECTED is set before the ACK arrives; handleAck only logs.
        call.state = CallState.CONNECTED
        call.startTime = System.currentTimeMillis()
        // The answered call becomes the active call, replacing any previous value.
        activeCallId = callId

        // Send response
        trans.send(response, call.remoteAddress, call.remotePort)
        // The state change is reported before onCallConnected, the same order handleSuccess uses
        // for outbound calls.
        listener?.onCallStateChanged(call, CallState.CONNECTED)
        listener?.onCallConnected(call)
    }

    // MARK: - Reject

    fun rejectCall(callId: String) {
        // Only calls still holding a pending INVITE can be rejected; anything else is ignored.
        val call = calls[callId] ?: return
        val invite = call.pendingInviteMessage ?: return

        // The 486 reuses the INVITE's headers. handleInvite has already added the local To tag, so
        // this response belongs to the same dialog as the 180.
        val response = SipMessage.createResponse(invite, 486, "Busy Here")
        // The response goes back to where the INVITE came from.
        transport?.send(response, call.remoteAddress, call.remotePort)

        call.state = CallState.DISCONNECTED
        listener?.onCallStateChanged(call, CallState.DISCONNECTED)
        listener?.onCallDisconnected(call, "Rejected")
        // Removal from the map is delayed by cleanupCall, so retransmissions and the ACK for the
        // 486 still find the call.
        cleanupCall(callId)
    }

    // MARK: - Hangup

    fun hangup(callId: String) {
        // An unknown Call-ID is ignored.
        val call = calls[callId] ?: return

        when (call.state) {
            // Calls not yet answered are cancelled and answered calls get a BYE. IDLE and
            // DISCONNECTED calls only go through local teardown.
            CallState.DIALING, CallState.RINGING, CallState.EARLY_MEDIA -> sendCancel(call)
            CallState.CONNECTED, CallState.HOLDING, CallState.HELD_REMOTE -> sendBye(call)
            else -> {}
        }

        // The call is marked DISCONNECTED before any reply arrives. The 200 to the BYE then finds
        // it already ended, and handleSuccess returns without a second report.
        call.state = CallState.DISCONNECTED
        call.rtpSession?.stop()
        // The listener is told here, so the BYE and CANCEL responses need not report anything.
        listener?.onCallStateChanged(call, CallState.DISCONNECTED)
        listener?.onCallDisconnected(call, "Hung up")
        cleanupCall(callId)
    }

    // MARK: - Hold / Unhold

    fun hold(callId: String) {
        // Hold is only allowed from CONNECTED, so it cannot be stacked on HOLDING or HELD_REMOTE.
        val call = calls[callId] ?: return
        if (call.state != CallState.CONNECTED) return

        // The re-INVITE offers sendonly. HOLDING is set right away, without waiting for the peer's
        // 200.
        sendReInvite(call, SdpDirection.SEND_ONLY)
        call.state = CallState.HOLDING
        listener?.onCallStateChanged(call, CallState.HOLDING)
    }

    /**
     * Unhold is only allowed from HOLDING, the state hold() sets. A call held by the remote side
     * stays as it is.
     */
    fun unhold(callId: String) {
        val call = calls[callId] ?: return
        if (call.state != CallState.HOLDING) return

        // A sendrecv re-INVITE restores two-way audio. CONNECTED is set before the answer arrives.
        sendReInvite(call, SdpDirection.SEND_RECV)
        call.state = CallState.CONNECTED
        listener?.onCallStateChanged(call, CallState.CONNECTED)
    }

    // MARK: - DTMF

    fun sendDtmf(callId: String, digit: Char) {
        val call = calls[callId] ?: return
        // DTMF goes through the call's RTP session, not through SIP signaling. A call without a
        // session sends nothing.
        call.rtpSession?.sendDtmf(digit)
    }

    // MARK: - Transfer

    fun blindTransfer(callId: String, target: String) {
        // A missing call is still reported through onTransferFailed, using a new SipCall built
        // from the id alone.
        val call = calls[callId]
        if (call == null) {
            Log.w(TAG, "blindTransfer: call $callId not found")
            listener?.onTransferFailed(
                SipCall(callId, true),
                "Call not found"
            )
            return
        }
        // Without configuration the transfer ends here, and the listener is not told.
        val cfg = config ?: return

        // The target goes through the same cleanup as makeCall. For example, "555 010 9999"
        // becomes "+15550109999".
        val sanitized = sanitizePhoneNumber(target)
        val normalized = normalizeToE164(sanitized)
        Log.i(TAG, "Blind transfer to $normalized (raw: $target, sanitized: $sanitized)")
        // The Refer-To URI names the normalized target at the configured server. sendRefer sends
        // it inside the call's own dialog.
        val referTo = "sip:$normalized@${cfg.server}"
        sendRefer(call, referTo)
    }

    /**
     * Asks the peer of the active call to connect to the held call's party, replacing the held
     * dialog. The checks run in order: both calls must exist, configuration must be present,
     * neither call may be DISCONNECTED or IDLE, and both must have a remote tag. The first failing
     * check reports through onTransferFailed. Apart from the not-found cases, every report names
     * the transferring call.
     */
    fun attendedTransfer(activeCallId: String, heldCallId: String) {
        val transferringCall = calls[activeCallId]
        if (transferringCall == null) {
            Log.w(TAG, "attendedTransfer: active call $activeCallId not found")
            listener?.onTransferFailed(
                SipCall(activeCallId, true),
                "Active call not found"
            )
            return
        }
        val consultationCall = calls[heldCallId]
        if (consultationCall == null) {
            Log.w(TAG, "attendedTransfer: held call $heldCallId not found")
            listener?.onTransferFailed(
                SipCall(heldCallId, true),
                "Held call not found"
            )
            return
        }
        val cfg = config
        if (cfg == null) {
            listener?.onTransferFailed(transferringCall, "No SIP configuration")
            return
        }

        // Validate both calls are in valid states
        if (transferringCall.state == CallState.DISCONNECTED || transferringCall.state == CallState.IDLE) {
            Log.w(TAG, "Cannot complete attended transfer: active call is ${transferringCall.state}")
            listener?.onTransferFailed(transferringCall, "Active call is no longer connected")
            return
        }
        if (consultationCall.state == CallState.DISCONNECTED || consultationCall.state == CallState.IDLE) {
            Log.w(TAG, "Cannot complete attended transfer: held call is ${consultationCall.state}")
            listener?.onTransferFailed(transferringCall, "Held call is no longer connected")
            return
        }

        // Validate both calls have proper dialog state (need tags for Replaces header)
        if (transferringCall.remoteTag.isBlank()) {
            Log.w(TAG, "Cannot complete attended transfer: active call has no remote tag yet")
            listener?.onTransferFailed(transferringCall, "Active call not fully established")
            return
        }
        if (consultationCall.remoteTag.isBlank()) {
            Log.w(TAG, "Cannot complete attended transfer: held call has no remote tag yet")
            listener?.onTransferFailed(transferringCall, "Held call not fully established")
            return
        }

        // Build Replaces header value from the held (consultation) call's dialog:
        // {held-call-id};to-tag={held-remote-tag};from-tag={held-local-tag}
        val replacesCallId = consultationCall.callId
        // The Replaces tags are seen from the held call's other party: its to-tag is our remote
        // tag and its from-tag is our local tag.
        val replacesToTag = consultationCall.remoteTag
        val replacesFromTag = consultationCall.localTag

        // The held call's stored remote number becomes the Refer-To user part, normalized like a
        // dialed number.
        val sanitizedTarget = sanitizePhoneNumber(consultationCall.remoteNumber)
        val normalizedTarget = normalizeToE164(sanitizedTarget)

        // For held Call-ID "abc", remote tag "r1" and local tag "l1", this gives
        // "abc;to-tag=r1;from-tag=l1".
        val replacesPart = "$replacesCallId;to-tag=$replacesToTag;from-tag=$replacesFromTag"

        // URLEncoder escapes ';' and '=' (as %3B and %3D), so the Replaces value cannot be read as
        // parameters of the Refer-To URI itself.
        val referTo = "sip:$normalizedTarget@${cfg.server}?Replaces=${URLEncoder.encode(replacesPart, "UTF-8")}"
        // The REFER travels on the active call's dialog, not on the held one.
        sendRefer(transferringCall, referTo)
    }

    /** Strips all non-digit, non-+ characters from a phone number. */
    private fun sanitizePhoneNumber(number: String): String =
        number.replace(Regex("[^\\d+]"), "")

    /**
     * Normalizes a phone number to E.164 format for NANP (North American Numbering Plan).
     * Assumes US (+1) when no country code is present; other numbers are left as-is.
     */
    private fun normalizeToE164(sanitized: String): String {
        // An empty string or one already starting with '+' is returned unchanged, so
        // "+447700900123" stays as it is.
        if (sanitized.isEmpty() || sanitized.startsWith("+")) return sanitized

        // 10-digit number with no 1 prefix → NANP, prepend +1
        if (sanitized.length == 10 && sanitized[0].isDigit()) {
            // Example: "5550109999" becomes "+15550109999".
            return "+1$sanitized"
        }

        // 11 digits starting with 1 (NANP with country code)
        if (sanitized.length == 11 && sanitized[0] == '1') {
            // Example: "15550109999" becomes "+15550109999". Lengths other than 10 and 11, such as
            // the extension "1234", fall through unchanged.
            return "+$sanitized"
        }

        // Anything else: leave as-is
        return sanitized
    }

    // MARK: - SipTransportListener

    override fun onMessageReceived(message: SipMessage, sourceAddress: String, sourcePort: Int) {
        // The transport hands every parsed message here. Requests go to the method dispatcher and
        // responses to the Call-ID router.
        if (message.isRequest) {
            handleRequest(message, sourceAddress, sourcePort)
        } else {
            handleResponse(message, sourceAddress, sourcePort)
        }
    }

    override fun onTransportError(error: String) {
        // This exact string acts as a reconnect signal, not an error. It starts a fresh
        // registration sequence with a new Call-ID, a new tag and no stored challenge. Unlike
        // register(), it arms no timeout timer.
        if (error == "TCP_RECONNECTED") {
            Log.i(TAG, "TCP reconnected, re-registering...")
            lastRegisterChallenge = null
            registerCallId = SipMessage.generateCallId()
            registerFromTag = SipMessage.generateTag()
            val cfg = config
            // The configured expiry is used, or 3600 without configuration.
            sendRegister(cfg?.registrationExpiry ?: 3600)
        } else {
            Log.e(TAG, "Transport error: $error")
            // Any other transport error is passed to the listener as a registration failure.
            listener?.onRegistrationFailed("Transport error: $error")
        }
    }

    // MARK: - Request Handling

    private fun handleRequest(msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // Methods not listed here fall through without any reply being sent.
        when (msg.method) {
            "INVITE" -> handleInvite(msg, sourceAddress, sourcePort)
            "BYE" -> handleBye(msg, sourceAddress, sourcePort)
            "CANCEL" -> handleCancel(msg, sourceAddress, sourcePort)
            "ACK" -> handleAck(msg)
            "REFER" -> handleIncomingRefer(msg, sourceAddress, sourcePort)
            "NOTIFY" -> handleNotify(msg, sourceAddress, sourcePort)
            "OPTIONS" -> handleOptions(msg, sourceAddress, sourcePort)
        }
    }

    /**
     * Handles a new incoming call. It answers 100 and then 180, creates the call in RINGING state
     * with its RTP session, and stores the INVITE for answerCall, rejectCall and a later 487.
     */
    private fun handleInvite(msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // A message without a Call-ID cannot be matched to a dialog and is dropped.
        val callId = msg.callId ?: return

        // Check if this is a re-INVITE for an existing call
        val existingCall = calls[callId]
        // A known Call-ID means a re-INVITE within an existing dialog, which handleReInvite
        // processes.
        if (existingCall != null) {
            handleReInvite(existingCall, msg, sourceAddress, sourcePort)
            return
        }

        // New incoming call
        // Send 100 Trying
        val trying = SipMessage.createResponse(msg, 100, "Trying")
        // The 100 is sent before any parsing, so it goes out even if later steps fail.
        transport?.send(trying, sourceAddress, sourcePort)

        // Extract caller info — prefer P-Asserted-Identity, then Remote-Party-ID, then From
        val fromHeader = msg.getHeader("P-Asserted-Identity")
            ?: msg.getHeader("Remote-Party-ID")
            ?: msg.from
            ?: ""
        // Each field falls back to From only when the preferred header yields a blank value. For
        // example, a P-Asserted-Identity of <sip:1001@pbx> with no display name still takes the
        // number 1001 from it, while the name comes from From.
        val originalFrom = msg.from ?: ""
        val callerName = extractDisplayName(fromHeader).ifBlank { extractDisplayName(originalFrom) }
        val callerNumber = extractUser(fromHeader).ifBlank { extractUser(originalFrom) }

        // Parse remote SDP; the media address defaults to the signaling source
        var remoteRtpAddress: String? = sourceAddress
        // Defaults survive an SDP without audio or one that fails to parse: the media port stays 0
        // and the payload type stays 0 (PCMU).
        var remoteRtpPort = 0
        var payloadType = 0

        // When SDP parses, its connection address replaces the source address, even if no audio
        // media line follows.
        if (msg.body.isNotBlank()) {
            try {
                val remoteSdp = SdpSession.parse(msg.body)
                remoteRtpAddress = remoteSdp.connectionAddress
                val audioMedia = remoteSdp.media.firstOrNull { it.mediaType == "audio" }
                if (audioMedia != null) {
                    remoteRtpPort = audioMedia.port
                    payloadType = negotiateCodec(remoteSdp)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse SDP: ${e.message}")
            }
        }

        // Every new incoming call gets its own RTP port, even before the user answers.
        val localRtpPort = allocateRtpPort()

        // Create RTP session
        val rtpSession = RtpSession(localRtpPort, payloadType)
        // The flag is set on the session before the call object that owns it is created.
        rtpSession.acceptRtpFromAny = true

        // Record-Route headers form the route set
        val recordRoutes = msg.getHeaders("Record-Route")

        // localTag reuses a To tag already present in the INVITE, and otherwise is generated.
        // remoteTag comes from the From tag. The Record-Route values are stored in the order
        // received, as the route set for in-dialog requests from this side.
        val call = SipCall(
            callId = callId,
            isOutbound = false,
            state = CallState.RINGING,
            remoteNumber = callerNumber,
            remoteName = callerName,
            localTag = msg.toTag ?: SipMessage.generateTag(),
            remoteTag = msg.fromTag ?: "",
            remoteAddress = sourceAddress,
            remotePort = sourcePort,
            requestUri = msg.requestUri,
            routeSet = recordRoutes,
            rtpSession = rtpSession,
            remoteRtpAddress = remoteRtpAddress,
            remoteRtpPort = remoteRtpPort,
            codecPayloadType = payloadType,
            pendingInviteMessage = msg
        )

        // The call is stored before the 180 is sent, so a CANCEL or BYE that follows closely finds
        // it.
        calls[callId] = call
        // The DTMF callback is wired after the call exists, because the lambda captures the call.
        rtpSession.onDtmfReceived = { listener?.onDtmfReceived(call, it) }
        // Every later response to this INVITE (180, 200, 486, 487) carries the dialog's local tag
        if (msg.toTag == null) msg.setHeader("To", "${msg.to};tag=${call.localTag}")

        // Send 180 Ringing
        val ringing = SipMessage.createResponse(msg, 180, "Ringing")
        // Add Contact
        config?.let { cfg ->
            val trans = transport!!
            // The Contact in the 180 lets the caller learn the dialog's remote target early.
            val proto = cfg.transport.lowercase()
            ringing.addHeader("Contact",
                "<sip:${cfg.username}@${trans.localAddress}:${trans.actualLocalPort};transport=$proto>")
        }
        // The 180 goes to the INVITE's source address and port, which are also stored as the
        // call's remote address.
        transport?.send(ringing, sourceAddress, sourcePort)

        // onIncomingCall follows the RINGING state change and passes the caller number and name
        // extracted above.
        listener?.onCallStateChanged(call, CallState.RINGING)
        listener?.onIncomingCall(call, callerNumber, callerName)
    }

    /**
     * Handles a re-INVITE on a known dialog. The SDP updates media and hold state, and a 200 OK
     * carrying our own SDP is always sent if config and transport are present. A body that fails
     * to parse is only logged, and the 200 is still sent.
     */
    private fun handleReInvite(call: SipCall, msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // Parse remote SDP for hold/unhold direction
        if (msg.body.isNotBlank()) {
            try {
                val remoteSdp = SdpSession.parse(msg.body)
                val audioMedia = remoteSdp.media.firstOrNull { it.mediaType == "audio" }
                if (audioMedia != null) {
                    // processRemoteSdp parses the same body again to update the remote RTP
                    // address, port and codec on the call and its session.
                    processRemoteSdp(call, msg.body)

                    when (audioMedia.direction) {
                        // sendonly or inactive from the peer means we are held. HELD_REMOTE
                        // replaces whatever state the call had, including HOLDING.
                        SdpDirection.SEND_ONLY, SdpDirection.INACTIVE -> {
                            call.state = CallState.HELD_REMOTE
                            listener?.onCallStateChanged(call, CallState.HELD_REMOTE)
                        }
                        SdpDirection.SEND_RECV -> {
                            // sendrecv restores CONNECTED only from HELD_REMOTE, so a call we put
                            // on hold stays HOLDING. Directions not matched here change nothing.
                            if (call.state == CallState.HELD_REMOTE) {
                                call.state = CallState.CONNECTED
                                listener?.onCallStateChanged(call, CallState.CONNECTED)
                            }
                        }
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse re-INVITE SDP: ${e.message}")
            }
        }

        // Respond 200 OK with our SDP
        val cfg = config ?: return
        // Without a transport the re-INVITE goes unanswered, although its SDP has already been
        // applied.
        val trans = transport ?: return

        // The 200 reuses the re-INVITE's headers and adds our Contact.
        val response = SipMessage.createResponse(msg, 200, "OK")
        val proto = cfg.transport.lowercase()
        response.addHeader("Contact",
            "<sip:${cfg.username}@${trans.localAddress}:${trans.actualLocalPort};transport=$proto>")

        val localRtpPort = call.rtpSession?.localPort ?: allocateRtpPort()
        // The answer SDP is built the same way for every re-INVITE, on the call's existing RTP
        // port, whatever direction the peer offered.
        val sdp = SdpSession.createOffer(trans.localAddress, localRtpPort)
        response.setHeader("Content-Type", "application/sdp")
        response.body = sdp.encode()

        // Copy route set
        for (route in call.routeSet) {
            // The call's stored route set is added as Route headers, in the order stored on the
            // call.
            response.addHeader("Route", route)
        }

        // The reply goes to wherever the re-INVITE came from, not to call.remoteAddress.
        trans.send(response, sourceAddress, sourcePort)
    }

    private fun handleAck(msg: SipMessage) {
        // An ACK changes no state. answerCall has already moved the call to CONNECTED.
        val callId = msg.callId ?: return
        if (calls[callId] == null) return
        Log.d(TAG, "ACK received for call $callId")
    }

    private fun handleBye(msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // A BYE without a Call-ID is ignored without any reply.
        val callId = msg.callId ?: return
        Log.i(TAG, "BYE received for callId=$callId, activeCallId=$activeCallId, knownCalls=${calls.keys}")

        // Look up call by Call-ID first, then fall back to the active call
        var call = calls[callId]
        if (call == null) {
            Log.w(TAG, "BYE callId not found in calls map, checking active call")
            // Fallback for a BYE whose Call-ID matches no call: it may end the active call, but
            // only under the stricter tag check below.
            call = activeCallId?.let { calls[it] }
            if (call != null) {
                // Without a matching Call-ID, the To-tag must identify our side of the dialog
                val toTag = msg.toTag
                // On this path the To tag is required and must equal the active call's local tag.
                // For example, a BYE with an unknown Call-ID and To tag "t9" ends an active call
                // whose localTag is "t9", while a missing tag gets a 481.
                if (toTag == null || call.localTag.isEmpty() || toTag != call.localTag) {
                    Log.w(TAG, "BYE To-tag ($toTag) doesn't match local tag (${call.localTag}), rejecting")
                    val response = SipMessage.createResponse(msg, 481, "Call/Transaction Does Not Exist")
                    transport?.send(response, sourceAddress, sourcePort)
                    return
                }
                // Treat it as a hangup
                val response = SipMessage.createResponse(msg, 200, "OK")
                transport?.send(response, sourceAddress, sourcePort)
                call.state = CallState.DISCONNECTED
                call.rtpSession?.stop()
                listener?.onCallStateChanged(call, CallState.DISCONNECTED)
                listener?.onCallDisconnected(call, "Remote hangup")
                // Cleanup uses the active call's own id, since the BYE's Call-ID is not a key in
                // the map.
                cleanupCall(call.callId)
                return
            }
            // No active call — respond 481
            val response = SipMessage.createResponse(msg, 481, "Call/Transaction Does Not Exist")
            transport?.send(response, sourceAddress, sourcePort)
            return
        }

        // Verify To-tag matches our local tag
        val toTag = msg.toTag
        // On a known Call-ID the check is looser: a BYE without a To tag, or a call without a
        // local tag, is accepted. Only two tags that differ cause a 481.
        if (toTag != null && call.localTag.isNotEmpty() && toTag != call.localTag) {
            Log.w(TAG, "BYE To-tag ($toTag) doesn't match local tag (${call.localTag}), rejecting")
            val response = SipMessage.createResponse(msg, 481, "Call/Transaction Does Not Exist")
            transport?.send(response, sourceAddress, sourcePort)
            return
        }

        // Send 200 OK
        val response = SipMessage.createResponse(msg, 200, "OK")
        // The 200 goes out before media is stopped and the listener is told.
        transport?.send(response, sourceAddress, sourcePort)

        Log.i(TAG, "Processing BYE: disconnecting call ${call.callId}, state was ${call.state}")
        // The remote hangup ends the call in any state, including early or held ones.
        call.state = CallState.DISCONNECTED
        call.rtpSession?.stop()
        listener?.onCallStateChanged(call, CallState.DISCONNECTED)
        listener?.onCallDisconnected(call, "Remote hangup")
        // Removal is delayed, so a retransmitted BYE within five seconds still matches and gets
        // another 200.
        cleanupCall(callId)
    }

    private fun handleCancel(msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // A CANCEL for an unknown call is ignored without a reply.
        val callId = msg.callId ?: return
        val call = calls[callId] ?: return

        // Send 200 OK for CANCEL
        val ok = SipMessage.createResponse(msg, 200, "OK")
        // A known call always gets a 200 for the CANCEL itself, before its state is checked.
        transport?.send(ok, sourceAddress, sourcePort)
        // A call already answered is not affected by a CANCEL
        if (call.state != CallState.RINGING) return

        // Send 487 Request Terminated for the original INVITE
        val invite = call.pendingInviteMessage
        // The 487 answers the stored INVITE, which handleInvite has already given the local To
        // tag.
        if (invite != null) {
            val terminated = SipMessage.createResponse(invite, 487, "Request Terminated")
            transport?.send(terminated, sourceAddress, sourcePort)
        }

        // Only a call still RINGING is torn down here. The remote side is told through the 487,
        // not through a BYE.
        call.state = CallState.DISCONNECTED
        call.rtpSession?.stop()
        listener?.onCallStateChanged(call, CallState.DISCONNECTED)
        listener?.onCallDisconnected(call, "Cancelled by remote")
        cleanupCall(callId)
    }

    private fun handleOptions(msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // Every OPTIONS gets a 200 listing the methods, whatever the target or Call-ID.
        val response = SipMessage.createResponse(msg, 200, "OK")
        // The Allow list includes INFO, although handleRequest sends no reply to INFO requests.
        response.addHeader("Allow", "INVITE, ACK, BYE, CANCEL, OPTIONS, NOTIFY, REFER, INFO")
        transport?.send(response, sourceAddress, sourcePort)
    }

    /**
     * Handles incoming REFER requests.
     * When the remote party tells us to transfer this call to a third party,
     * we send 202 Accepted, NOTIFY progress updates, then disconnect the original
     * and initiate a new call.
     */
    private fun handleIncomingRefer(msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // Processes a REFER in four steps: accept with 202, report 100 in a NOTIFY, end the
        // current call with a BYE, then dial the target. Each NOTIFY goes to the REFER's source
        // address.
        val callId = msg.callId ?: return
        val call = calls[callId]
        val trans = transport ?: return
        val cfg = config

        // "<sip:2002@pbx;user=phone>" becomes "sip:2002@pbx;user=phone". removeSurrounding strips
        // the brackets only when both are present.
        val referTo = msg.getHeader("Refer-To")?.trim()?.removeSurrounding("<", ">")
        // This check runs before the call lookup, so a REFER without Refer-To gets a 400 even for
        // an unknown Call-ID.
        if (referTo.isNullOrBlank()) {
            Log.w(TAG, "Incoming REFER missing Refer-To header, rejecting")
            val response = SipMessage.createResponse(msg, 400, "Bad Request")
            trans.send(response, sourceAddress, sourcePort)
            return
        }

        Log.i(TAG, "Incoming REFER: callId=$callId, Refer-To=$referTo")

        // If we don't know this call, reject
        if (call == null) {
            Log.w(TAG, "Incoming REFER for unknown call $callId, rejecting")
            val reject = SipMessage.createResponse(msg, 481, "Call/Transaction Does Not Exist")
            trans.send(reject, sourceAddress, sourcePort)
            return
        }

        // 1. Send 202 Accepted
        val accepted = SipMessage.createResponse(msg, 202, "Accepted")
        // The 202 is sent before the target is validated, so a later failure is reported only
        // through the NOTIFY.
        trans.send(accepted, sourceAddress, sourcePort)

        // 2. Send NOTIFY with 100 Trying
        sendReferNotify(call, msg, 100, "Trying", sourceAddress, sourcePort)

        // 3. Extract the transfer target from the Refer-To URI
        val transferTarget = referTo
            .removePrefix("sip:")
            .removePrefix("SIP:")
            .substringBefore("@")
            .substringBefore(";")
            .substringBefore("?")

        // An empty target or missing configuration after the 202 is reported through a final 503
        // NOTIFY, and the current call is left as it is.
        if (transferTarget.isBlank() || cfg == null) {
            Log.w(TAG, "Cannot process REFER: invalid target or no config")
            sendReferNotify(call, msg, 503, "Service Unavailable", sourceAddress, sourcePort)
            return
        }

        Log.i(TAG, "Processing incoming REFER: transferring to $transferTarget")

        // 4. End the current call
        call.state = CallState.DISCONNECTED
        // The BYE is sent after the state is marked DISCONNECTED; sendBye does not check state.
        call.rtpSession?.stop()
        sendBye(call)
        // The listener gets onCallDisconnected with the target in the reason, but no
        // onCallStateChanged for this call.
        listener?.onCallDisconnected(call, "Transferred to $transferTarget")
        // Removal from the map is delayed, so the call's dialog fields remain usable for the final
        // NOTIFY below.
        cleanupCall(callId)

        // 5. Send NOTIFY confirming transfer completed
        sendReferNotify(call, msg, 200, "OK", sourceAddress, sourcePort)

        // 6. Initiate new call to the transfer target
        val newCall = makeCall(transferTarget)
        // makeCall has already reported DIALING, so on success the listener hears the new call's
        // state a second time.
        if (newCall != null) {
            Log.i(TAG, "Transfer: new call to $transferTarget initiated (callId=${newCall.callId})")
            listener?.onCallStateChanged(newCall, newCall.state)
        } else {
            Log.w(TAG, "Transfer: failed to initiate call to $transferTarget")
        }
    }

    /** Sends a NOTIFY to the REFER sender with transfer progress. */
    private fun sendReferNotify(
        call: SipCall,
        referMsg: SipMessage,
        statusCode: Int,
        reason: String,
        destAddress: String,
        destPort: Int
    ) {
        // Without configuration or transport the progress report is skipped without notice.
        val cfg = config ?: return
        val trans = transport ?: return

        // The NOTIFY goes inside the REFER's dialog. It uses the call's Request-URI, Call-ID,
        // local tag and the call's own CSeq counter.
        val notify = SipMessage.createRequest(
            method = "NOTIFY",
            requestUri = call.requestUri,
            from = "sip:${cfg.username}@${cfg.server}",
            to = "sip:${call.remoteNumber}@${cfg.server}",
            callId = call.callId,
            cseqNumber = call.cseq.getAndIncrement(),
            localAddress = trans.localAddress,
            localPort = trans.actualLocalPort,
            transport = cfg.transport,
            fromTag = call.localTag
        )
        // To is replaced so that it carries the peer's tag, which createRequest does not add.
        notify.setHeader("To", "<sip:${call.remoteNumber}@${cfg.server}>;tag=${call.remoteTag}")
        notify.addHeader("Event", "refer")

        // Subscription-State: active while in progress, terminated when done
        val subState = if (statusCode >= 200) "terminated;reason=noresource" else "active"
        // For example, 100 keeps the subscription active, while 200 or 503 ends it with
        // "terminated;reason=noresource".
        notify.addHeader("Subscription-State", subState)
        notify.addHeader("Content-Type", "message/sipfrag;version=2.0")
        // The sipfrag body is a single status line, such as "SIP/2.0 100 Trying".
        notify.body = "SIP/2.0 $statusCode $reason\r\n"

        for (route in call.routeSet) {
            notify.addHeader("Route", route)
        }
        // The NOTIFY goes to the address the REFER came from, which may differ from
        // call.remoteAddress.
        trans.send(notify, destAddress, destPort)
    }

    private fun handleNotify(msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // Always respond 200 OK to NOTIFY — drop anything we don't handle
        val ok = SipMessage.createResponse(msg, 200, "OK")
        // The 200 is sent before any lookup, so every NOTIFY is acknowledged, even for unknown
        // calls.
        transport?.send(ok, sourceAddress, sourcePort)

        // Check if this NOTIFY pertains to a call with a pending transfer
        val callId = msg.callId ?: return
        val call = calls[callId] ?: return

        // Only calls whose REFER is still in progress use the sipfrag; for others the NOTIFY has
        // no further effect.
        if (!call.transferPending) return

        // Parse sipfrag body for status code (e.g. "SIP/2.0 200 OK")
        val sipfragMatch = Regex("""SIP/2.0\s+(\d{3})""").find(msg.body)
        // For a body "SIP/2.0 180 Ringing" the code is 180. That matches neither branch below, so
        // the transfer stays pending.
        val statusCode = sipfragMatch?.groupValues?.getOrNull(1)?.toIntOrNull()

        // A 2xx sipfrag completes the transfer. Our leg is then torn down locally without a BYE.
        if (statusCode != null && statusCode in 200..299) {
            Log.i(TAG, "Transfer completed for call ${call.callId} via NOTIFY status=$statusCode")
            call.transferPending = false
            call.lastReferTo = null
            listener?.onTransferCompleted(call)
            // Clean up the local call when transfer succeeds
            call.state = CallState.DISCONNECTED
            call.rtpSession?.stop()
            listener?.onCallDisconnected(call, "Transfer completed")
            cleanupCall(call.callId)
        } else if (statusCode != null && statusCode >= 300) {
            // A sipfrag of 300 or more fails the transfer. The call stays up, so the user can keep
            // talking to the peer.
            Log.w(TAG, "Transfer failed for call ${call.callId} via NOTIFY status=$statusCode")
            call.transferPending = false
            call.lastReferTo = null
            // The reason is the sipfrag's status, e.g. "503 Service Unavailable"
            listener?.onTransferFailed(call, msg.body.trim().substringAfter("SIP/2.0").trim())
        }
    }

    // MARK: - Response Handling

    private fun handleResponse(msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // A response without a Call-ID is dropped.
        val callId = msg.callId ?: return

        // Check if this is for REGISTER
        if (callId == registerCallId) {
            // REGISTER responses are recognized by Call-ID alone, before the calls map is
            // consulted.
            handleRegisterResponse(msg)
            return
        }

        // A response for a call that is no longer in the map is ignored.
        val call = calls[callId] ?: return

        when (msg.statusCode) {
            in 100..199 -> handleProvisional(call, msg)
            in 200..299 -> handleSuccess(call, msg, sourceAddress, sourcePort)
            // Placed before the 300..699 range because when takes the first matching branch; below
            // it, challenges would reach handleFailure. Codes outside 100..699 match no branch.
            401, 407 -> handleAuthChallenge(call, msg)
            in 300..699 -> handleFailure(call, msg)
        }
    }

    private fun handleProvisional(call: SipCall, msg: SipMessage) {
        // Only 180 and 183 change state. 100 and other 1xx responses are ignored.
        if (msg.statusCode == 180 || msg.statusCode == 183) {
            call.state = CallState.RINGING
            // The To tag from a provisional response fixes the remote tag early. A response
            // without a tag keeps the old value.
            call.remoteTag = msg.toTag ?: call.remoteTag

            // A 183 with SDP starts media toward the address it names, giving EARLY_MEDIA. A 183
            // without a body, or any 180, sets RINGING.
            if (msg.statusCode == 183 && msg.body.isNotBlank()) {
                // Early media
                processRemoteSdp(call, msg.body)
                call.rtpSession?.start()
                call.state = CallState.EARLY_MEDIA
            }

            // The listener gets whichever state was reached, RINGING or EARLY_MEDIA.
            listener?.onCallStateChanged(call, call.state)
        }
    }

    private fun handleSuccess(call: SipCall, msg: SipMessage, sourceAddress: String, sourcePort: Int) {
        // Success is handled by the CSeq method it answers. REGISTER responses never reach this
        // point, because handleResponse routes them by Call-ID first.
        when (msg.cseqMethod) {
            "INVITE" -> {
                // Send ACK
                sendAck(call, msg, sourceAddress, sourcePort)

                // Already established: this answers a re-INVITE, so only update tag and SDP
                if (call.state == CallState.CONNECTED
                    || call.state == CallState.HOLDING
                    || call.state == CallState.HELD_REMOTE) {

                    // A 2xx to an INVITE on an established call answers hold or unhold. It is
                    // ACKed above, and only the tag and SDP are updated, without any state change
                    // or listener call.
                    Log.d(TAG, "200 OK for re-INVITE on ${call.callId} (state=${call.state}), updating SDP only")
                    call.remoteTag = msg.toTag ?: call.remoteTag
                    if (msg.body.isNotBlank()) {
                        processRemoteSdp(call, msg.body)
                    }
                    return
                }

                // The first 2xx fixes the dialog's remote tag, used in To for BYE, REFER and
                // re-INVITEs.
                call.remoteTag = msg.toTag ?: call.remoteTag

                // Update request URI from Contact
                msg.contact?.let { contactStr ->
                    val contactUri = contactStr.substringAfter("<").substringBefore(">")
                    if (contactUri.startsWith("sip:")) {
                        // Later in-dialog requests go to the Contact URI, but are still sent over
                        // the transport to call.remoteAddress.
                        call.requestUri = contactUri
                    }
                }

                // Save route set
                val recordRoutes = msg.getHeaders("Record-Route")
                if (recordRoutes.isNotEmpty()) {
                    // The response's Record-Route order is reversed for our own requests. Values A
                    // then B become the route set B then A. A response without Record-Route keeps
                    // the existing set.
                    call.routeSet = recordRoutes.reversed()
                }

                // Negotiate SDP
                if (msg.body.isNotBlank()) {
                    // The answer's SDP sets the remote media address, port and codec before RTP
                    // starts.
                    processRemoteSdp(call, msg.body)
                }

                // Start RTP
                call.rtpSession?.start()

                call.state = CallState.CONNECTED
                call.startTime = System.currentTimeMillis()
                // The answered outbound call becomes the active call.
                activeCallId = call.callId

                listener?.onCallStateChanged(call, CallState.CONNECTED)
                listener?.onCallConnected(call)
            }
            "BYE" -> {
                // Our own hangup has already ended the call and told the listener
                if (call.state == CallState.DISCONNECTED) return
                // Reached when the BYE came from somewhere other than hangup, such as shutdown or
                // an incoming REFER.
                call.state = CallState.DISCONNECTED
                call.rtpSession?.stop()
                listener?.onCallDisconnected(call, "Hung up")
                cleanupCall(call.callId)
            }
            "REFER" -> {
                // PBX accepted our REFER — while a transfer is pending, wait for NOTIFY to confirm
                Log.i(TAG, "REFER accepted (${msg.statusCode}) for call ${call.callId}")
                // referAccepted records that the peer accepted the REFER. The outcome still comes
                // from a NOTIFY while transferPending is set.
                call.referAccepted = true
                // sendRefer always sets transferPending, so this branch waits. handleNotify and
                // the REFER failure path clear the flag, so a 2xx that arrives after one of them
                // falls through to completion.
                if (call.transferPending) {
                    return
                }
                // No pending transfer: treat the accepted REFER as completion
                listener?.onTransferCompleted(call)
                // Completion ends our leg locally, with no BYE sent.
                call.state = CallState.DISCONNECTED
                call.rtpSession?.stop()
                listener?.onCallDisconnected(call, "Transfer completed")
                cleanupCall(call.callId)
            }
            "REGISTER" -> {
                // handled elsewhere
            }
        }
    }

    /**
     * Retries a challenged request with digest credentials. For INVITE it ACKs the challenge and
     * resends a copy of the stored INVITE with a new Via branch and CSeq. For other methods it
     * rebuilds the request inside the dialog. A challenge that arrives after credentials were
     * already sent fails the call.
     */
    private fun handleAuthChallenge(call: SipCall, msg: SipMessage) {
        val cfg = config ?: return
        val trans = transport ?: return

        // The retried method is read from the challenged response's CSeq, since the request itself
        // is stored only for INVITE.
        val method = msg.cseqMethod

        // On an established call, INVITE challenges are stale and only get ACKed
        if (call.state == CallState.CONNECTED || call.state == CallState.HOLDING
            || call.state == CallState.HELD_REMOTE) {
            // A challenged re-INVITE on an established call is ACKed and not retried, so hold or
            // unhold signaling is not resent.
            if (method == "INVITE") {
                Log.d(TAG, "Ignoring stale ${msg.statusCode} INVITE auth challenge on established call")
                sendAck(call, msg, call.remoteAddress, call.remotePort)
                return
            }
            // Non-INVITE requests on established calls are retried with authentication
            Log.i(TAG, "Auth challenge for $method on established call, retrying with credentials")
        }

        // Ignore retransmitted 401s for lower-CSeq INVITEs.
        if (method == "INVITE") {
            // For example, when the latest INVITE carries CSeq 3, a 401 for CSeq 2 answers an
            // older attempt. It is ACKed and dropped.
            val latestCseq = call.lastInviteMessage?.cseqNumber ?: 0
            if (msg.cseqNumber < latestCseq) {
                Log.d(TAG, "Ignoring retransmitted ${msg.statusCode} for CSeq ${msg.cseqNumber} (latest INVITE CSeq=$latestCseq)")
                sendAck(call, msg, call.remoteAddress, call.remotePort)
                return
            }
        }

        // Credentials the INVITE already carried are challenged again: they are refused, so the call
        // fails (handleFailure ACKs the response)
        if (method == "INVITE" &&
            call.lastInviteMessage?.getHeader(if (msg.statusCode == 407) "Proxy-Authorization" else "Authorization") != null) {
            // The 401 checks for Authorization and the 407 for Proxy-Authorization, each on the
            // INVITE that was last sent.
            handleFailure(call, msg)
            return
        }

        // Send ACK for 401/407 on INVITE
        if (method == "INVITE") {
            // A 401 or 407 to an INVITE is a final response and must be ACKed, whether or not a
            // retry follows.
            sendAck(call, msg, call.remoteAddress, call.remotePort)
        }

        // WWW-Authenticate is checked before Proxy-Authenticate. Without either header nothing is
        // resent, and an outbound call then waits for the 60 s timeout.
        val challengeHeader = msg.getHeader("WWW-Authenticate")
            ?: msg.getHeader("Proxy-Authenticate")
            ?: return

        val challenge = SipAuth.parseChallenge(challengeHeader) ?: return
        // The status code, not the header found, decides which authorization header the retry
        // carries.
        val isProxy = msg.statusCode == 407

        if (method == "INVITE") {
            // Resend INVITE with auth
            val originalInvite = call.lastInviteMessage ?: return
            // The retry copies the stored INVITE, so its From, To, Contact, routes and SDP offer
            // stay as they were.
            val invite = originalInvite.copy()

            // Update Via with new branch
            invite.removeHeader("Via")
            val proto = cfg.transport.uppercase()
            // A new branch makes the retry a new transaction, separate from the one that was
            // challenged.
            invite.addHeader("Via",
                "SIP/2.0/$proto ${trans.localAddress}:${trans.actualLocalPort};rport;branch=${SipMessage.generateBranch()}")

            // Increment CSeq
            invite.setHeader("CSeq", "${call.cseq.getAndIncrement()} INVITE")

            // Add auth
            val authHeader = if (isProxy) "Proxy-Authorization" else "Authorization"
            // The digest covers method "INVITE" and the call's current Request-URI, which must
            // match the URI the retry is sent with.
            val authValue = SipAuth.createAuthorizationHeader(
                challenge, cfg.username, cfg.password, "INVITE", call.requestUri
            )
            invite.setHeader(authHeader, authValue)

            // The authenticated INVITE replaces the stored one. CANCEL, later CSeq checks and the
            // repeat-challenge test all refer to it.
            call.lastInviteMessage = invite
            trans.send(invite, call.remoteAddress, call.remotePort)
        } else {
            // Resend non-INVITE with auth (BYE, etc.)
            val request = SipMessage.createRequest(
                method = method,
                requestUri = call.requestUri,
                from = "sip:${cfg.username}@${cfg.server}",
                to = "sip:${call.remoteNumber}@${cfg.server}",
                callId = call.callId,
                cseqNumber = call.cseq.getAndIncrement(),
                localAddress = trans.localAddress,
                localPort = trans.actualLocalPort,
                transport = cfg.transport,
                fromTag = call.localTag
            )
            // To is rewritten to carry the peer's tag, as in the other in-dialog builders.
            request.setHeader("To", "<sip:${call.remoteNumber}@${cfg.server}>;tag=${call.remoteTag}")

            val proto = cfg.transport.lowercase()
            // The retried request advertises the same Contact as the other in-dialog requests.
            request.addHeader("Contact",
                "<sip:${cfg.username}@${trans.localAddress}:${trans.actualLocalPort};transport=$proto>")

            // Re-add Refer-To / Referred-By headers for REFER retries
            if (method == "REFER") {
                // Refer-To is restored from lastReferTo. If that was cleared, the REFER is resent
                // without its target.
                call.lastReferTo?.let { referTo ->
                    request.addHeader("Refer-To", "<$referTo>")
                    request.addHeader("Referred-By", "<sip:${cfg.username}@${cfg.server}>")
                    request.addHeader("Supported", "norefersub")
                }
            }

            val authHeader = if (isProxy) "Proxy-Authorization" else "Authorization"
            // The digest is computed for the challenged method and the call's Request-URI.
            val authValue = SipAuth.createAuthorizationHeader(
                challenge, cfg.username, cfg.password, method, call.requestUri
            )
            request.setHeader(authHeader, authValue)

            for (route in call.routeSet) {
                // Route headers follow the call's stored route set, as in sendBye and sendRefer.
                request.addHeader("Route", route)
            }

            // The retry goes to the call's remote address, with a new CSeq from the call's
            // counter.
            trans.send(request, call.remoteAddress, call.remotePort)
        }
    }

    private fun handleFailure(call: SipCall, msg: SipMessage) {
        // For example, "486 Busy Here". The same text is passed to the listener.
        val reason = "${msg.statusCode} ${msg.reasonPhrase}"
        Log.w(TAG, "Call failed: $reason (method=${msg.cseqMethod}, callState=${call.state})")

        // ACK the failure response
        if (msg.cseqMethod == "INVITE") {
            // Only INVITE failures need an ACK; other failed methods end their transaction with
            // the response itself.
            sendAck(call, msg, call.remoteAddress, call.remotePort)
        }

        // If a BYE says the transaction does not exist, the call is already gone.
        // Perform full local teardown.
        if (msg.cseqMethod == "BYE" && msg.statusCode == 481) {
            // A 481 to our BYE after a local hangup changes nothing; only a call not yet marked
            // DISCONNECTED is torn down.
            if (call.state == CallState.DISCONNECTED) return
            call.state = CallState.DISCONNECTED
            call.rtpSession?.stop()
            listener?.onCallDisconnected(call, "Disconnected")
            cleanupCall(call.callId)
            return
        }

        // Handle failed REFER — the PBX rejected our transfer request
        if (msg.cseqMethod == "REFER") {
            // A rejected REFER clears the transfer flags and reports the failure, and the call
            // continues.
            call.transferPending = false
            call.lastReferTo = null
            listener?.onTransferFailed(call, reason)
            return
        }

        // If the call is already established (CONNECTED, HOLDING, HELD_REMOTE),
        // the failure is ignored.
        val isEstablished = call.state == CallState.CONNECTED
            || call.state == CallState.HOLDING
            || call.state == CallState.HELD_REMOTE
        // Failures for other requests on an established call, such as a refused re-INVITE, are
        // logged and the call is kept.
        if (isEstablished) {
            Log.d(TAG, "Ignoring ${msg.statusCode} for ${msg.cseqMethod} on established call (state=${call.state})")
            return
        }

        // Only disconnect for legitimate call failures
        call.state = CallState.DISCONNECTED
        // From here only calls not yet established are ended, such as an INVITE refused or a
        // challenge refused twice.
        call.rtpSession?.stop()
        // The listener hears the DISCONNECTED state before onCallFailed receives the status text.
        listener?.onCallStateChanged(call, CallState.DISCONNECTED)
        listener?.onCallFailed(call, reason)
        cleanupCall(call.callId)
    }

    // MARK: - Registration Response

    private fun handleRegisterResponse(msg: SipMessage) {
        // A final answer other than a challenge ends the wait, so the timeout cannot replace its result
        if (msg.statusCode >= 200 && msg.statusCode != 401 && msg.statusCode != 407) registerTimeoutTimer?.cancel()
        // REGISTER outcomes: 200 registers or unregisters by expiry, 401 and 407 get one
        // authenticated retry, and any other status is reported as a failure.
        when (msg.statusCode) {
            200 -> {
                // Check expires
                val expires = msg.getHeader("Expires")?.toIntOrNull()
                    ?: (msg.contact?.let { extractParam(it, "expires")?.toIntOrNull() })
                    ?: (config?.registrationExpiry ?: 3600)

                // The expiry is taken from the Expires header, then from an expires parameter on
                // Contact, then from config, then 3600. For example, Contact <sip:u@h>;expires=120
                // without an Expires header gives 120.
                if (expires > 0) {
                    // The flag is set before scheduling, because the refresh and keepalive tasks
                    // check it when they run.
                    registered = true
                    Log.i(TAG, "Registration successful, expires in ${expires}s")

                    // Schedule re-registration at 80% of expiry
                    scheduleReRegistration(expires)
                    // Every 200 with a positive expiry, refreshes included, calls
                    // onRegistrationSuccess again.
                    listener?.onRegistrationSuccess()
                } else {
                    // Unregister success
                    registered = false
                    // After unregistering, the refresh timer is cancelled and the keepalive timer
                    // is not. Its task sends nothing while registered is false.
                    registrationTimer?.cancel()
                    registrationTimer = null
                    Log.i(TAG, "Unregistered successfully")
                    listener?.onUnregistered()
                }
            }
            // A challenge does not cancel the timeout, so the authenticated retry still runs under
            // the original ten seconds.
            401, 407 -> {
                // Auth challenge
                val challengeHeader = msg.getHeader("WWW-Authenticate")
                    ?: msg.getHeader("Proxy-Authenticate")

                if (challengeHeader != null) {
                    // Credentials are only computed once the challenge has parsed; an unparsable
                    // challenge counts as refused.
                    val challenge = SipAuth.parseChallenge(challengeHeader)
                    // A challenge to a REGISTER that already carried credentials refuses them, unless
                    // it only says that their nonce was stale
                    if (challenge != null &&
                        (lastRegisterChallenge == null || challengeHeader.contains("stale=true", ignoreCase = true))) {
                        // The challenge is accepted on the first round, when none is stored, or
                        // when the server marks the nonce stale. For example, a first 401 triggers
                        // a retry with credentials, and a second 401 without stale=true ends in
                        // "Authentication failed".
                        lastRegisterChallenge = challenge
                        // The header name follows the status, so a 407 makes every later REGISTER
                        // of this sequence carry Proxy-Authorization.
                        registerAuthHeader = if (msg.statusCode == 407) "Proxy-Authorization" else "Authorization"
                        // Re-send the challenged REGISTER (a register or an unregister) with auth
                        sendRegister(registerExpiry)
                        // Returning here skips the failure report while the retry is pending.
                        return
                    }
                }
                // A refused challenge ends the wait, so the timeout does not report a second
                // failure.
                registerTimeoutTimer?.cancel()
                listener?.onRegistrationFailed("Authentication failed")
            }
            else -> {
                // Any other status reaches the listener as its code and reason phrase, such as
                // "403 Forbidden".
                listener?.onRegistrationFailed("${msg.statusCode} ${msg.reasonPhrase}")
            }
        }
    }

    // MARK: - Send REGISTER

    private fun sendRegister(expiry: Int) {
        // Builds and sends one REGISTER in the current sequence. It reads the shared Call-ID, tag,
        // CSeq counter and stored challenge, and records the expiry it sends.
        val cfg = config ?: return
        val trans = transport ?: return

        val localAddr = trans.localAddress
        val localPort = trans.actualLocalPort
        val requestUri = "sip:${cfg.server}"
        val fromUri = "sip:${cfg.username}@${cfg.server}"
        // Without a stored Call-ID, each send gets a new one that is not saved. Responses to such
        // a REGISTER then do not match registerCallId in handleResponse.
        val callId = registerCallId ?: SipMessage.generateCallId()
        // Stored before sending, so a challenge to this REGISTER is retried with the same expiry,
        // including 0 for an unregister.
        registerExpiry = expiry

        // To and From both name the account. This Request-URI is also the one the digest is
        // computed over.
        val register = SipMessage.createRequest(
            method = "REGISTER",
            requestUri = requestUri,
            from = fromUri,
            to = fromUri,
            callId = callId,
            cseqNumber = cseqCounter.getAndIncrement(),
            localAddress = localAddr,
            localPort = localPort,
            transport = cfg.transport,
            fromTag = registerFromTag ?: SipMessage.generateTag()
        )

        // Set Contact
        val proto = cfg.transport.lowercase()
        // The Contact names the local address and port the server should reach. Its transport
        // parameter is the configured transport in lower case.
        register.addHeader("Contact",
            "<sip:${cfg.username}@$localAddr:$localPort;transport=$proto>")

        // An expiry of 0 in this header asks the server to drop the binding.
        register.addHeader("Expires", expiry.toString())

        // Add auth if we have a challenge
        lastRegisterChallenge?.let { challenge ->
            val authValue = SipAuth.createAuthorizationHeader(
                challenge, cfg.username, cfg.password, "REGISTER", requestUri
            )
            // The header name is the one chosen by the last challenge: Authorization for 401,
            // Proxy-Authorization for 407.
            register.setHeader(registerAuthHeader, authValue)
        }

        // REGISTER always goes to the configured server and port.
        trans.send(register, cfg.server, cfg.port)
    }

    /**
     * Arms the refresh and keepalive timers, cancelling any from an earlier success, so each 200
     * leaves one of each running.
     */
    private fun scheduleReRegistration(expiry: Int) {
        // The previous refresh timer is cancelled first, so refreshes do not pile up after
        // repeated successes.
        registrationTimer?.cancel()
        // Re-register at 80% of expiry
        val delayMs = (expiry * 800).toLong()
        // Delay and period are 80% of the granted expiry. For example, 3600 s gives 2,880,000 ms,
        // which is 48 minutes, repeating.
        registrationTimer = Timer()
        registrationTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (registered) {
                    Log.d(TAG, "Re-registering...")
                    // Each refresh first goes out without credentials and is challenged again. It
                    // keeps registerCallId, so the responses still route here.
                    lastRegisterChallenge = null // Fresh challenge
                    // Refreshes ask for the configured expiry, not the value the server granted.
                    sendRegister(config?.registrationExpiry ?: 3600)
                }
            }
        }, delayMs, delayMs)

        // Keepalive every 30s
        keepaliveTimer?.cancel()
        // The keepalive runs every 30 s, the first one 30 s after this success, and only while
        // registered is true.
        keepaliveTimer = Timer()
        keepaliveTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (registered) {
                    try {
                        // Exceptions from the keepalive are logged so that they do not end the
                        // timer's thread.
                        transport?.sendKeepalive()
                    } catch (e: Exception) {
                        Log.w(TAG, "Keepalive failed: ${e.message}")
                    }
                }
            }
        }, 30_000, 30_000)
    }

    // MARK: - SIP Messaging Helpers

    private fun sendAck(call: SipCall, response: SipMessage, address: String, port: Int) {
        // Builds the ACK by hand, rather than with createRequest, so that From, To and the CSeq
        // number come from the response being acknowledged.
        val cfg = config ?: return
        val trans = transport ?: return

        // Use Contact URI from the response as request URI for the ACK
        val ackRequestUri = response.contact?.let { contactHeader ->
            val uri = contactHeader.substringAfter("<").substringBefore(">")
            // The response's Contact URI is preferred as the Request-URI. A Contact that is not a
            // sip: URI, or no Contact at all, falls back to the call's Request-URI.
            if (uri.startsWith("sip:")) uri else call.requestUri
        } ?: call.requestUri

        val ack = SipMessage()
        ack.isRequest = true
        ack.method = "ACK"
        ack.requestUri = ackRequestUri

        val proto = cfg.transport.uppercase()
        ack.addHeader("Via",
            "SIP/2.0/$proto ${trans.localAddress}:${trans.actualLocalPort};rport;branch=${SipMessage.generateBranch()}")
        // Max-Forwards is fixed at 70.
        ack.addHeader("Max-Forwards", "70")

        // Add Route headers from Record-Route in reverse order
        val recordRoutes = response.getHeaders("Record-Route")
        // Route comes from this response's own Record-Route, reversed, and not from call.routeSet.
        if (recordRoutes.isNotEmpty()) {
            for (rr in recordRoutes.reversed()) {
                ack.addHeader("Route", rr)
            }
        }

        // Copying From and To from the response carries both dialog tags, including the To tag the
        // response added.
        ack.addHeader("From", response.from ?: "")
        ack.addHeader("To", response.to ?: "")
        ack.addHeader("Call-ID", call.callId)
        // The ACK reuses the CSeq number of the response it acknowledges, with method ACK.
        ack.addHeader("CSeq", "${response.cseqNumber} ACK")

        // The ACK goes to the address the caller passes, which is the response's source for 2xx
        // and the call's remote address otherwise.
        trans.send(ack, address, port)
    }

    /**
     * Builds a BYE in the call's dialog, using its Call-ID, both tags, its next CSeq and its route
     * set. It returns silently without config or transport.
     */
    private fun sendBye(call: SipCall) {
        val cfg = config ?: return
        val trans = transport ?: return

        val bye = SipMessage.createRequest(
            method = "BYE",
            requestUri = call.requestUri,
            from = "sip:${cfg.username}@${cfg.server}",
            to = "sip:${call.remoteNumber}@${cfg.server}",
            callId = call.callId,
            cseqNumber = call.cseq.getAndIncrement(),
            localAddress = trans.localAddress,
            localPort = trans.actualLocalPort,
            transport = cfg.transport,
            fromTag = call.localTag
        )
        // The To tag comes from call.remoteTag. A blank tag is still written as ";tag=".
        bye.setHeader("To", "<sip:${call.remoteNumber}@${cfg.server}>;tag=${call.remoteTag}")

        for (route in call.routeSet) {
            bye.addHeader("Route", route)
        }

        // The BYE goes to the call's stored remote address: the server for outbound calls and the
        // INVITE's source for inbound calls.
        trans.send(bye, call.remoteAddress, call.remotePort)
    }

    private fun sendCancel(call: SipCall) {
        if (config == null) return
        val trans = transport ?: return
        // CANCEL needs the INVITE it cancels. A call without lastInviteMessage sends nothing.
        val originalInvite = call.lastInviteMessage ?: return

        val cancel = SipMessage()
        cancel.isRequest = true
        cancel.method = "CANCEL"
        cancel.requestUri = call.requestUri
        // The Via is copied unchanged, including its branch, so the CANCEL matches the INVITE's
        // transaction.
        originalInvite.via?.let { cancel.addHeader("Via", it) }
        cancel.addHeader("Max-Forwards", "70")
        originalInvite.from?.let { cancel.addHeader("From", it) }
        // From and To come from the INVITE, so the To carries no remote tag.
        originalInvite.to?.let { cancel.addHeader("To", it) }
        cancel.addHeader("Call-ID", call.callId)
        // The CSeq number is the INVITE's own, with method CANCEL, rather than a new value from
        // the call's counter.
        cancel.addHeader("CSeq", "${originalInvite.cseqNumber} CANCEL")

        // The CANCEL goes to the call's remote address, the same place the INVITE was sent.
        trans.send(cancel, call.remoteAddress, call.remotePort)
    }

    /**
     * Builds and sends an in-dialog INVITE whose SDP offers the given direction. It is used by
     * hold and unhold.
     */
    private fun sendReInvite(call: SipCall, direction: SdpDirection) {
        val cfg = config ?: return
        val trans = transport ?: return

        val invite = SipMessage.createRequest(
            method = "INVITE",
            requestUri = call.requestUri,
            from = "sip:${cfg.username}@${cfg.server}",
            to = "sip:${call.remoteNumber}@${cfg.server}",
            callId = call.callId,
            cseqNumber = call.cseq.getAndIncrement(),
            localAddress = trans.localAddress,
            localPort = trans.actualLocalPort,
            transport = cfg.transport,
            fromTag = call.localTag
        )
        // To is replaced to carry the peer's tag, as the other in-dialog requests do.
        invite.setHeader("To", "<sip:${call.remoteNumber}@${cfg.server}>;tag=${call.remoteTag}")

        val proto = cfg.transport.lowercase()
        invite.addHeader("Contact",
            "<sip:${cfg.username}@${trans.localAddress}:${trans.actualLocalPort};transport=$proto>")

        for (route in call.routeSet) {
            // The call's route set is copied as Route headers.
            invite.addHeader("Route", route)
        }

        // The call keeps its existing RTP port across re-INVITEs; a new port is allocated only if
        // the call has no session.
        val localRtpPort = call.rtpSession?.localPort ?: allocateRtpPort()
        // The direction argument makes the offer sendonly for hold and sendrecv for unhold.
        val sdp = SdpSession.createOffer(trans.localAddress, localRtpPort, direction)
        invite.setHeader("Content-Type", "application/sdp")
        invite.body = sdp.encode()

        // Stored so that a 401 or 407 to this re-INVITE is matched against its CSeq and
        // credentials in handleAuthChallenge.
        call.lastInviteMessage = invite
        trans.send(invite, call.remoteAddress, call.remotePort)
    }

    private fun sendRefer(call: SipCall, referTo: String) {
        val cfg = config ?: return
        val trans = transport ?: return

        // A REFER needs the remote tag to address the dialog
        if (call.remoteTag.isBlank()) {
            // A call with no remote tag gets no REFER. Both transfer flags are cleared and
            // onTransferFailed is called.
            Log.w(TAG, "Cannot send REFER: no remote tag for call ${call.callId}")
            call.transferPending = false
            call.referAccepted = false
            listener?.onTransferFailed(call, "Call not fully established")
            return
        }

        // The target and flags are set before sending. A fast response then finds transferPending
        // set, and an auth retry can restore Refer-To.
        call.lastReferTo = referTo
        call.transferPending = true
        call.referAccepted = false
        val refer = SipMessage.createRequest(
            method = "REFER",
            requestUri = call.requestUri,
            from = "sip:${cfg.username}@${cfg.server}",
            to = "sip:${call.remoteNumber}@${cfg.server}",
            callId = call.callId,
            cseqNumber = call.cseq.getAndIncrement(),
            localAddress = trans.localAddress,
            localPort = trans.actualLocalPort,
            transport = cfg.transport,
            fromTag = call.localTag
        )
        // To is replaced to carry the peer's tag, addressing the established dialog.
        refer.setHeader("To", "<sip:${call.remoteNumber}@${cfg.server}>;tag=${call.remoteTag}")
        // The referred URI is enclosed in angle brackets, and any encoded Replaces stays within
        // them.
        refer.addHeader("Refer-To", "<$referTo>")
        refer.addHeader("Referred-By", "<sip:${cfg.username}@${cfg.server}>")
        // norefersub is listed in Supported. handleSuccess still treats the transfer as pending
        // until a NOTIFY arrives.
        refer.addHeader("Supported", "norefersub")

        // Contact header
        val proto = cfg.transport.lowercase()
        // The REFER's Contact names the local address and port, like the other in-dialog requests.
        refer.addHeader("Contact",
            "<sip:${cfg.username}@${trans.localAddress}:${trans.actualLocalPort};transport=$proto>")

        for (route in call.routeSet) {
            // Route headers follow the call's route set.
            refer.addHeader("Route", route)
        }

        // The REFER goes to the call's stored remote address.
        trans.send(refer, call.remoteAddress, call.remotePort)
    }

    // MARK: - SDP Negotiation

    private fun processRemoteSdp(call: SipCall, sdpBody: String) {
        // Applies an SDP body to the call: remote media address, port and codec, copied onto the
        // RTP session. Any exception is logged and swallowed.
        try {
            val remoteSdp = SdpSession.parse(sdpBody)
            // A body without an audio line leaves the call and its session unchanged.
            val audioMedia = remoteSdp.media.firstOrNull { it.mediaType == "audio" } ?: return

            // The call's fields are set before the address is resolved. If InetAddress.getByName
            // throws, the call holds the new values while the session keeps the old ones.
            call.remoteRtpAddress = remoteSdp.connectionAddress
            call.remoteRtpPort = audioMedia.port
            // The codec is chosen again from this SDP's audio formats, following negotiateCodec's
            // order.
            call.codecPayloadType = negotiateCodec(remoteSdp)

            // Update RTP session
            call.rtpSession?.let { rtp ->
                rtp.remoteAddress = InetAddress.getByName(remoteSdp.connectionAddress)
                // The session's remote port and payload type are updated together with its remote
                // address.
                rtp.remotePort = audioMedia.port
                // The session's payload type follows the call's negotiated one.
                rtp.codecPayloadType = call.codecPayloadType
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to process remote SDP: ${e.message}")
        }
    }

    private fun negotiateCodec(remoteSdp: SdpSession?): Int {
        // A missing SDP, or one without an audio line, gives payload type 0 (PCMU).
        if (remoteSdp == null) return 0
        val audioMedia = remoteSdp.media.firstOrNull { it.mediaType == "audio" } ?: return 0

        // Only the first audio media line is considered.
        val remotePayloads = audioMedia.formats.map { it.payloadType }

        // Prefer PCMU (0), then PCMA (8)
        if (remotePayloads.contains(0)) return 0
        // PCMU wins over PCMA wherever each appears in the list. For example, offered types [18,
        // 8, 0] give 0, and [18, 8] give 8.
        if (remotePayloads.contains(8)) return 8

        // Otherwise the first offered type is taken, so [9, 18] gives 9. An empty format list
        // gives 0.
        return remotePayloads.firstOrNull() ?: 0
    }

    // MARK: - RTP Port Allocation

    private fun allocateRtpPort(): Int {
        // getAndAdd returns the value before the step, so successive calls yield 10000, 10002,
        // 10004 and so on.
        var port = nextRtpPort.getAndAdd(2) // Increment by 2, RTP + RTCP
        if (port % 2 != 0) { // Ensure even port
            // An odd value is rounded up to the next even port.
            port++
        }
        // Wrap around at high ports; 10000 is handed out now, so continue after it
        if (port > 60000) {
            // For example, after 60000 has been handed out, the next call draws 60002. That value
            // exceeds the limit, so this call returns 10000 and the counter moves to 10002.
            nextRtpPort.set(10002)
            port = 10000
        }
        // The returned port is always even and lies between 10000 and 60000.
        return port
    }

    // MARK: - Cleanup

    private fun cleanupCall(callId: String) {
        // The id slots are cleared at once, so activeCall and heldCall stop pointing at the ended
        // call immediately.
        if (activeCallId == callId) activeCallId = null
        if (heldCallId == callId) heldCallId = null

        // Remove after a short delay
        Timer().schedule(object : TimerTask() {
            // The call stays in the map for five more seconds. A late 200 to a BYE, a NOTIFY or a
            // retransmitted request can still find it and be answered.
            override fun run() {
                // Each call end creates its own one-shot Timer for this removal.
                calls.remove(callId)
            }
        }, 5000)
    }

    // MARK: - Parsing Helpers

    private fun extractDisplayName(header: String): String {
        // Match: "Display Name" <sip:...> or Display Name <sip:...>
        val quoted = Regex("\"(.+?)\"").find(header)
        // For a header '"Front Desk" <sip:100@pbx>', the quoted text Front Desk is returned. Only
        // the first quoted string is taken.
        if (quoted != null) return quoted.groupValues[1]

        // Unquoted display name before <
        val beforeBracket = header.substringBefore("<").trim()
        // 'Front Desk <sip:100@pbx>' gives "Front Desk". A header without '<' makes
        // substringBefore return the whole header, which is rejected here, so 'sip:100@pbx' gives
        // an empty name.
        if (beforeBracket.isNotBlank() && beforeBracket != header) return beforeBracket

        // An empty name makes handleInvite fall back to the From header.
        return ""
    }

    private fun extractUser(header: String): String {
        // sip:user@host or sips:user@host
        val afterSip = header.substringAfter("sip:", "")
            .ifEmpty { header.substringAfter("sips:", "") }
        // For <sip:1001@pbx;user=phone>, the text after "sip:" is cut at '>' and then at ';',
        // giving "1001@pbx".
        val beforeAt = afterSip.substringBefore(">").substringBefore(";")
        // The user part before '@' is returned, giving "1001". A URI with no user, such as
        // <sip:pbx>, returns the host "pbx", and a header with no sip: or sips: URI returns an
        // empty string.
        return if (beforeAt.contains("@")) beforeAt.substringBefore("@") else beforeAt
    }

    private fun extractParam(header: String, param: String): String? {
        // The split is on every ';', including those inside angle brackets, so parameters inside
        // the URI are checked as well.
        val parts = header.split(";")
        for (part in parts) {
            val trimmed = part.trim()
            // Matching ignores case, so "Expires=300" is found when looking up "expires".
            if (trimmed.startsWith("$param=", ignoreCase = true)) {
                // The value after the first '=' is returned trimmed. Only the first matching part
                // counts.
                return trimmed.substringAfter("=").trim()
            }
        }
        // null lets the caller fall back to its next source for the value.
        return null
    }
}
