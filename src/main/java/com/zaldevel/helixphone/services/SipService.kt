package com.zaldevel.helixphone.services

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.zaldevel.helixphone.data.AppDatabase
import com.zaldevel.helixphone.data.CallRecord
import com.zaldevel.helixphone.data.SettingsRepository
import com.zaldevel.helixphone.models.AppSettings
import com.zaldevel.helixphone.models.CallStateInfo
import com.zaldevel.helixphone.models.IncomingCallInfo
import com.zaldevel.helixphone.models.UserPresenceStatus
import com.zaldevel.helixphone.sip.CallState
import com.zaldevel.helixphone.sip.SipCall
import com.zaldevel.helixphone.sip.SipConfig
import com.zaldevel.helixphone.sip.SipEngine
import com.zaldevel.helixphone.sip.SipEngineListener
import java.net.InetAddress
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

/**
 * Central SIP service that manages SIP registration, calls, and state.
 * Acts as the coordinator between SipEngine, AudioService, WebhookService,
 * and the UI (ViewModels).
 */
class SipService(private val context: Context) : SipEngineListener {

    // ── Core components ─────────────────────────────────────────────────────

    val sipEngine = SipEngine()
    val audioService = AudioService(context)
    private val repository = SettingsRepository(context)
    private val database = AppDatabase.getDatabase(context)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others or the settings
     * collector.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── State flows observed by ViewModels ──────────────────────────────────

    private val _registrationState = MutableStateFlow(false)
    val registrationState: StateFlow<Boolean> = _registrationState.asStateFlow()

    /** Human-readable reason for the last registration failure, or null when not failed. */
    private val _registrationError = MutableStateFlow<String?>(null)
    val registrationError: StateFlow<String?> = _registrationError.asStateFlow()

    private val _currentStatus = MutableStateFlow(UserPresenceStatus.OFFLINE)
    val currentStatus: StateFlow<UserPresenceStatus> = _currentStatus.asStateFlow()

    private val _activeCallState = MutableStateFlow<CallStateInfo?>(null)
    val activeCallState: StateFlow<CallStateInfo?> = _activeCallState.asStateFlow()

    private val _heldCallState = MutableStateFlow<CallStateInfo?>(null)
    val heldCallState: StateFlow<CallStateInfo?> = _heldCallState.asStateFlow()

    private val _incomingCall = MutableStateFlow<IncomingCallInfo?>(null)
    val incomingCall: StateFlow<IncomingCallInfo?> = _incomingCall.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeaker = MutableStateFlow(false)
    val isSpeaker: StateFlow<Boolean> = _isSpeaker.asStateFlow()

    private val _isTransferring = MutableStateFlow(false)
    val isTransferring: StateFlow<Boolean> = _isTransferring.asStateFlow()

    private val _isConference = MutableStateFlow(false)
    val isConference: StateFlow<Boolean> = _isConference.asStateFlow()

    /** Human-readable transfer status message (e.g. "Transfer completed", "Transfer failed"). */
    private val _transferStatus = MutableStateFlow<String?>(null)
    val transferStatus: StateFlow<String?> = _transferStatus.asStateFlow()

    // ── Internal state ──────────────────────────────────────────────────────

    @Volatile private var currentSettings: AppSettings = AppSettings()
    private var callRecordingService: CallRecordingService? = null
    private var webhookService: WebhookService? = null
    private var callStartTime: Long = 0L

    /** Timestamp of the last RTP packet received from the remote party */
    @Volatile private var lastRtpReceived: Long = 0L

    /** Dedicated RTP watchdog timer — disconnects call if no audio for 15s */
    private var rtpWatchdogTimer: Timer? = null

    /** Prevent concurrent registration attempts */
    @Volatile private var registrationInProgress = false

    // Pre-call status for auto-return after call ends
    private var preCallStatus: UserPresenceStatus = UserPresenceStatus.AVAILABLE

    // ── Initialization ──────────────────────────────────────────────────────

    init {
        // The companion holds the most recently created instance, and shutdown clears it.
        instance = this
        sipEngine.listener = this
        audioService.initialize()

        // Observe settings changes
        scope.launch {
            // Until the first emission, currentSettings holds AppSettings() defaults, so early
            // webhooks, DND, recording and CRM checks see those defaults. Collection runs until
            // the scope is cancelled.
            repository.appSettingsFlow.collect { settings ->
                currentSettings = settings
            }
        }
    }

    // ── Registration ────────────────────────────────────────────────────────

    fun register() {
        // A second call made while a registration coroutine is running is dropped. The flag is
        // reset in the finally block on every exit path.
        if (registrationInProgress) {
            Log.d(TAG, "Registration already in progress, skipping")
            return
        }
        registrationInProgress = true
        scope.launch {
            try {
            // Clear any stale error as soon as we start trying again.
            _registrationError.value = null
            // Small debounce to prevent rapid re-registrations
            delay(300)
            val sipSettings = repository.sipSettingsFlow.first()
            if (sipSettings.server.isNotBlank() && sipSettings.username.isNotBlank()) {
                val config = SipConfig(
                    server = sipSettings.server,
                    port = sipSettings.port,
                    transport = sipSettings.transport,
                    username = sipSettings.username,
                    password = sipSettings.password,
                    displayName = sipSettings.displayName,
                    registrationExpiry = sipSettings.expiry
                )
                // Pre-resolve DNS on IO thread (Android blocks main-thread DNS)
                try {
                    // The resolved address is discarded. The lookup only turns an unresolvable
                    // host into a readable registration error before the engine is touched.
                    InetAddress.getByName(config.server)
                } catch (dnsErr: Exception) {
                    _registrationError.value = "Cannot resolve server: ${config.server}"
                    Log.e(TAG, "DNS resolution failed for ${config.server}: ${dnsErr.message}")
                    return@launch  // registrationInProgress set in finally
                }
                // Any previous engine session is torn down before re-initialising. Errors are
                // ignored because the engine may never have been initialised.
                try { sipEngine.shutdown() } catch (_: Exception) {}
                Log.i(TAG, "Registering with ${config.server}:${config.port} (${config.transport}) as ${config.username}")
                sipEngine.initialize(config)
                sipEngine.register()
            } else {
                _registrationError.value = "SIP server and username are required"
                Log.w(TAG, "Cannot register: SIP server or username not configured")
            }
            } finally {
                // This finally runs on normal completion, on the early DNS return, on an exception
                // and on cancellation.
                registrationInProgress = false
            }
        }
    }

    fun unregister() {
        scope.launch {
            sipEngine.unregister()
        }
    }

    fun shutdown() {
        sendWebhook(UserPresenceStatus.OFFLINE)
        scope.launch {
            sipEngine.shutdown()
            // Cancelled only once the engine is down: after this, the settings collector stops and
            // later scope.launch calls do nothing, so this instance cannot be reused.
            scope.cancel()
        }
        rtpWatchdogTimer?.cancel()
        audioService.release()
        callRecordingService?.stop()
        instance = null
    }

    // ── Call Actions ────────────────────────────────────────────────────────

    fun makeCall(destination: String) {
        // The current status is remembered so that disconnect or failure can restore it instead of
        // forcing AVAILABLE.
        preCallStatus = _currentStatus.value
        scope.launch {
            val call = sipEngine.makeCall(destination)
            if (call != null) {
                updateCallState(call)
                sendWebhook(UserPresenceStatus.RINGING, "outbound", destination)
                addToHistory(call)
            }
        }
    }

    fun answerCall(callId: String) {
        // A waiting call answered keeps the status from before the call in progress
        if (sipEngine.activeCallId == null) preCallStatus = _currentStatus.value
        // The incoming prompt is cleared before answering so the UI dismisses it without waiting
        // for the engine.
        _incomingCall.value = null
        scope.launch {
            // A call in progress is held first, as startTransfer holds it, and is resumed when this
            // one ends
            sipEngine.activeCallId?.takeIf { it != callId }?.let { holdActiveCall(it) }
            sipEngine.answerCall(callId)

            // CRM redirect on answer
            if (currentSettings.crm.enabled && currentSettings.crm.lookupUrl.isNotBlank()) {
                // When the call or its number is missing, an empty string is passed and the CRM
                // URL gets no number.
                val call = sipEngine.calls[callId]
                val number = call?.remoteNumber ?: ""
                openCrmUrl(number)
            }
        }
    }

    fun rejectCall(callId: String) {
        _incomingCall.value = null
        scope.launch {
            sipEngine.rejectCall(callId)
        }
    }

    fun hangup() {
        val callId = sipEngine.activeCallId ?: return
        scope.launch {
            sipEngine.hangup(callId)
        }
    }

    fun toggleMute() {
        val newMuted = !_isMuted.value
        _isMuted.value = newMuted
        audioService.setMuted(newMuted)
    }

    fun toggleHold() {
        val callId = sipEngine.activeCallId ?: return
        // The call object is captured before launching. updateCallState afterwards reads the state
        // that hold or unhold left on it.
        val call = sipEngine.activeCall ?: return
        scope.launch {
            if (call.isOnHold) {
                toggleHold(call, callId)
                // Resume audio capture
                audioService.startCapture()
                // Playback is restarted on resume. The hold path only stops capture, so playback
                // keeps running while held.
                audioService.startPlayback()
            } else {
                toggleHold(call, callId)
                // Stop capture so we don't send silence while on hold
                audioService.stopCapture()
            }
            updateCallState(call)
        }
    }

    fun toggleSpeaker() {
        val newSpeaker = !_isSpeaker.value
        _isSpeaker.value = newSpeaker
        audioService.setSpeakerphone(newSpeaker)
    }

    fun sendDtmf(digit: Char) {
        val callId = sipEngine.activeCallId ?: return
        scope.launch {
            sipEngine.sendDtmf(callId, digit)
        }
    }

    // ── Transfer Actions ────────────────────────────────────────────────────

    /**
     * Start an attended (consultative) transfer.
     * 1. Put the current call on hold
     * 2. Dial the transfer target
     * Transfer can be completed once the target answers.
     */
    fun startTransfer(target: String) {
        val activeCallId = sipEngine.activeCallId ?: return
        _isTransferring.value = true
        scope.launch {
            try {
                // Hold the current call
                val currentCall = holdActiveCall(activeCallId)

                // Make call to the transfer target
                val transferCall = sipEngine.makeCall(target)
                // If the target cannot be dialled, activeCallId is restored explicitly, the held
                // id is cleared, and the original leg's playback and mic wiring are rebuilt.
                if (transferCall == null) {
                    Log.w(TAG, "Transfer call failed to start, resuming original call")
                    _isTransferring.value = false
                    sipEngine.heldCallId = null
                    sipEngine.activeCallId = activeCallId
                    sipEngine.unhold(activeCallId)
                    // Re-setup audio callbacks for the original call we just resumed
                    wireAudio(currentCall)
                    updateHeldCallState(null)
                    updateCallState(sipEngine.calls[activeCallId])
                } else {
                    updateCallState(transferCall)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error starting transfer: ${e.message}")
                _isTransferring.value = false
                sipEngine.heldCallId = null
                sipEngine.activeCallId = activeCallId
                try { sipEngine.unhold(activeCallId) } catch (_: Exception) {}
                updateHeldCallState(null)
                updateCallState(sipEngine.calls[activeCallId])
            }
        }
    }

    /** Holds [callId] as the held leg, its audio callbacks detached, to make room for a second call. */
    private fun holdActiveCall(callId: String): SipCall? {
        sipEngine.heldCallId = callId
        sipEngine.hold(callId)
        val call = sipEngine.calls[callId]
        // Mute audio on held call
        call?.rtpSession?.onAudioReceived = null
        call?.rtpSession?.onRawRemoteAudio = null
        call?.rtpSession?.onRawLocalAudio = null
        updateHeldCallState(call)
        return call
    }

    /**
     * Complete an attended transfer: send REFER for the original call
     * so the remote party is connected to the transfer target.
     */
    fun completeTransfer() {
        // Both ids must be set, otherwise nothing happens. The active id is passed first and the
        // held id second to attendedTransfer.
        val originalCallId = sipEngine.activeCallId ?: return
        val transferCallId = sipEngine.heldCallId ?: return
        _transferStatus.value = "Completing transfer..."
        scope.launch {
            try {
                sipEngine.attendedTransfer(originalCallId, transferCallId)

                // Poll until transferPending clears, the transfer ends, the held call drops,
                // or 10s pass.
                val originalCall = sipEngine.calls[originalCallId]
                var elapsed = 0
                val pollInterval = 500L
                val timeout = 10_000L
                // The loop stops on whichever comes first: the pending flag clears, a callback
                // ends the transfer, the held leg drops, or 20 polls of 500 ms have passed.
                while (originalCall != null &&
                    originalCall.transferPending &&
                    _isTransferring.value &&
                    sipEngine.heldCallId != null &&
                    elapsed < timeout) {
                    delay(pollInterval)
                    elapsed += pollInterval.toInt()
                }

                // _isTransferring is cleared by onTransferCompleted or onTransferFailed, so
                // reaching here means a callback already ended the transfer.
                if (!_isTransferring.value) {
                    // onTransferCompleted already fired — status already shows "Transfer completed"
                    if (_transferStatus.value == "Completing transfer...") showTransferStatus("Transfer completed")
                    return@launch
                }

                // The success test accepts either an accepted REFER or a held leg that was dropped
                // during the wait. onCallDisconnected clears heldCallId in that case.
                val referAccepted = originalCall?.referAccepted == true
                val heldCallGone = sipEngine.heldCallId == null

                if (referAccepted || heldCallGone) {
                    // REFER accepted or held call gone even though no NOTIFY arrived in the window
                    Log.i(TAG, "Attended transfer succeeded (accepted=$referAccepted, heldGone=$heldCallGone)")
                    // Both flags are reset so a later disconnect of this call is not taken as a
                    // fresh transfer completion.
                    originalCall?.transferPending = false
                    originalCall?.referAccepted = false
                    _isTransferring.value = false
                    showTransferStatus("Transfer completed")
                    // Hang up both legs after a short delay so the gateway cleans them up.
                    delay(1500)
                    // heldCallId is read again after the delay because it may have been cleared
                    // while waiting, and cleared before the hangups so that it is not resumed.
                    val stillHeldId = sipEngine.heldCallId
                    sipEngine.heldCallId = null
                    try { sipEngine.hangup(originalCallId) } catch (_: Exception) {}
                    if (stillHeldId != null) {
                        try { sipEngine.hangup(stillHeldId) } catch (_: Exception) {}
                    }
                } else {
                    // Gateway never responded with 202 or NOTIFY — transfer failed
                    Log.w(TAG, "Attended transfer timed out without acceptance")
                    originalCall?.transferPending = false
                    _isTransferring.value = false
                    showTransferStatus("Transfer failed: no response from server")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error completing transfer: ${e.message}")
                _isTransferring.value = false
                showTransferStatus("Transfer failed: ${e.message ?: "unexpected error"}")
            }
        }
    }

    /**
     * Cancel an in-progress attended transfer: hang up the transfer target,
     * un-hold the original call.
     */
    fun cancelTransfer() {
        // startTransfer left the original call held and the target as the active call
        val originalCallId = sipEngine.heldCallId
        val transferCallId = sipEngine.activeCallId
        scope.launch {
            if (transferCallId != null) {
                sipEngine.hangup(transferCallId)
            }
            if (originalCallId != null) {
                sipEngine.unhold(originalCallId)
                val call = sipEngine.calls[originalCallId]
                audioService.onAudioCaptured = { samples ->
                    call?.rtpSession?.notifyRealAudioStarted()
                    call?.rtpSession?.sendAudio(samples)
                }
                updateCallState(call)
            }
            updateHeldCallState(null)
            _isTransferring.value = false
            sipEngine.heldCallId = null
        }
    }

    /**
     * Perform a blind transfer: immediately transfer the active call to target
     * without consulting.
     */
    fun blindTransfer(target: String) {
        val callId = sipEngine.activeCallId ?: return
        _transferStatus.value = "Transferring to $target..."
        scope.launch {
            try {
                sipEngine.blindTransfer(callId, target)
                val call = sipEngine.calls[callId]
                // When the engine did not mark the transfer as pending, there is nothing to wait
                // for, and the status set above is left as it is.
                if (call == null || !call.transferPending) return@launch

                // Poll until NOTIFY confirms (transferPending = false) or timeout
                var elapsed = 0
                val timeout = 10_000L
                // This waits at most 20 polls of 500 ms, which is 10 s.
                while (call.transferPending && elapsed < timeout) {
                    delay(500)
                    elapsed += 500
                }

                if (!call.transferPending) return@launch  // Success path

                // Timeout: no NOTIFY arrived. An accepted REFER (202) counts as success.
                call.transferPending = false
                call.lastReferTo = null
                if (call.referAccepted) {
                    Log.i(TAG, "Blind transfer: REFER accepted, no NOTIFY — treating as success")
                    call.referAccepted = false
                    showTransferStatus("Transfer completed")
                    delay(1500)
                    sipEngine.hangup(callId)
                } else {
                    showTransferStatus("Transfer failed: no response from server")
                    Log.w(TAG, "Blind transfer timed out — REFER not accepted")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Blind transfer error: ${e.message}", e)
                showTransferStatus("Transfer failed: ${e.message ?: "unexpected error"}")
            }
        }
    }

    /** Show a transient transfer status and clear it after a delay. */
    private fun showTransferStatus(message: String) {
        // A message is only cleared if it is still the one shown. If "Transfer completed" is shown
        // at 0 s and "Transfer failed" at 1 s, the first timer finds a different value at 3 s and
        // leaves it, and the second clears it at 4 s.
        _transferStatus.value = message
        scope.launch {
            delay(3000)
            if (_transferStatus.value == message) _transferStatus.value = null
        }
    }

    /**
     * Merge the active call and held call into a conference.
     * Resumes audio mixing on both calls so you hear both parties.
     * Both calls remain connected; when one disconnects the remaining call resumes.
     */
    fun mergeConference() {
        // Setting the conference flag here is what makes onCallDisconnected resume the remaining
        // leg instead of doing a full cleanup.
        _isConference.value = true
        _isTransferring.value = false

        val activeId = sipEngine.activeCallId
        val heldId = sipEngine.heldCallId

        val activeCall = if (activeId != null) sipEngine.calls[activeId] else null
        val heldCall = if (heldId != null) sipEngine.calls[heldId] else null

        // Resume held call audio (was paused during hold)
        if (heldId != null) {
            try {
                sipEngine.unhold(heldId)
            } catch (e: Exception) {
                Log.e(TAG, "Error unholding for conference: ${e.message}")
            }
        }

        // Set both calls to receive audio and capture the mic to both. Both legs refresh the same
        // lastRtpReceived, so the watchdog only sees silence when neither conference leg is
        // delivering audio.
        wireAudio(activeCall, heldCall)
    }

    /**
     * Swap the active and held calls.
     */
    fun swapCalls() {
        // Both an active and a held call are required, otherwise nothing happens. This runs on the
        // caller's thread, not in the scope.
        val activeId = sipEngine.activeCallId ?: return
        val heldId = sipEngine.heldCallId ?: return

        // Hold the active
        sipEngine.hold(activeId)
        // Unhold the held
        sipEngine.unhold(heldId)

        // Swap references
        sipEngine.activeCallId = heldId
        sipEngine.heldCallId = activeId

        // activeCall and heldCall are read after the ids are swapped, so they reflect the new
        // roles.
        updateCallState(sipEngine.activeCall)
        updateHeldCallState(sipEngine.heldCall)
        // The mic and the speaker follow the leg that is now active; the held leg gets neither
        sipEngine.heldCall?.rtpSession?.onAudioReceived = null
        wireAudio(sipEngine.activeCall)
    }

    /** Makes the held leg the active call again: unheld, its audio wired and its card shown. */
    private fun resumeHeldCall() {
        _isTransferring.value = false
        val heldId = sipEngine.heldCallId!!
        sipEngine.activeCallId = heldId
        sipEngine.heldCallId = null
        _heldCallState.value = null
        scope.launch {
            try {
                sipEngine.unhold(heldId)
                val heldCall = sipEngine.calls[heldId]
                if (heldCall != null) {
                    wireAudio(heldCall)
                    updateCallState(heldCall)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error resuming held call: ${e.message}")
            }
        }
    }

    /** Plays the [calls]' audio and sends the microphone to each of them. */
    private fun wireAudio(vararg calls: SipCall?) {
        for (call in calls) call?.rtpSession?.onAudioReceived = { samples ->
            lastRtpReceived = System.currentTimeMillis()
            audioService.playAudio(samples)
        }
        audioService.onAudioCaptured = { samples ->
            for (call in calls) {
                call?.rtpSession?.notifyRealAudioStarted()
                call?.rtpSession?.sendAudio(samples)
            }
        }
    }

    // ── Presence ────────────────────────────────────────────────────────────

    fun setStatus(status: UserPresenceStatus) {
        _currentStatus.value = status
        sendWebhook(status)
    }

    // ── SipEngineListener implementation ────────────────────────────────────

    override fun onRegistrationSuccess() {
        _registrationState.value = true
        _registrationError.value = null
        // A successful registration always sets AVAILABLE, whatever status was shown before.
        _currentStatus.value = UserPresenceStatus.AVAILABLE
        sendWebhook(UserPresenceStatus.AVAILABLE)
        Log.i(TAG, "Registered with SIP provider")

        // Register FCM push token
        scope.launch {
            registerPushToken()
        }
    }

    override fun onRegistrationFailed(reason: String) {
        _registrationState.value = false
        _registrationError.value = reason
        Log.w(TAG, "Registration failed: $reason")
    }

    override fun onUnregistered() {
        _registrationState.value = false
        _currentStatus.value = UserPresenceStatus.OFFLINE
        sendWebhook(UserPresenceStatus.OFFLINE)
    }

    override fun onIncomingCall(call: SipCall, callerNumber: String, callerName: String) {
        // Check DND
        if (currentSettings.general.dndEnabled) {
            // With DND enabled, every incoming call is rejected and no prompt or webhook is
            // produced.
            sipEngine.rejectCall(call.callId)
            return
        }

        // Check if already on call
        val isBusy = sipEngine.activeCallId != null

        if (isBusy && currentSettings.general.dndEnabled) {
            sipEngine.rejectCall(call.callId)
            return
        }

        scope.launch { addToHistory(call) }

        // A blank caller name falls back to the number for display. isOnCall marks a call that
        // arrives while another is active.
        _incomingCall.value = IncomingCallInfo(
            callId = call.callId,
            callerNumber = callerNumber,
            callerName = callerName.ifBlank { callerNumber },
            isOnCall = isBusy
        )

        sendWebhook(
            UserPresenceStatus.RINGING,
            callDirection = "inbound",
            remoteNumber = callerNumber,
            remoteName = callerName,
            callId = call.callId
        )
    }

    override fun onCallStateChanged(call: SipCall, state: CallState) {
        Log.d(TAG, "Call state changed: ${call.callId} -> $state")

        // The engine follows a DISCONNECTED state with onCallDisconnected or onCallFailed, which
        // do the cleanup once, so no call-state update is published for it here.
        if (state == CallState.DISCONNECTED) return

        // The active card shows the active call (or the only call); a second call ringing in does
        // not replace it.
        if (sipEngine.activeCallId == null || call.callId == sipEngine.activeCallId) updateCallState(call)
        // The held call's card is refreshed too when the change concerns the held leg.
        if (call.callId == sipEngine.heldCallId) {
            updateHeldCallState(call)
        }
    }

    override fun onCallConnected(call: SipCall) {
        _currentStatus.value = UserPresenceStatus.ON_CALL
        callStartTime = System.currentTimeMillis()
        // Without this reset, lastRtpReceived would still hold the previous call's last packet
        // time. If that call ended 60 s ago, the first watchdog check would see more than 15000 ms
        // of silence and hang up at once.
        lastRtpReceived = System.currentTimeMillis()  // reset RTP watchdog

        // Wire up RTP audio
        wireAudio(call)

        // Configure audio
        audioService.requestAudioFocus()
        audioService.startPlayback()
        audioService.startCapture()

        // Start a dedicated watchdog — checks every 5s that RTP is still arriving.
        rtpWatchdogTimer?.cancel()
        rtpWatchdogTimer = Timer()
        // The first check runs 5 s after connect and then every 5 s on the Timer thread. A stream
        // that stops is therefore noticed between 15 and 20 s after its last packet.
        rtpWatchdogTimer!!.schedule(object : TimerTask() {
            override fun run() {
                // A held call (either side) is silent by design: its silence counts from the resume
                if (call.state == CallState.HOLDING || call.state == CallState.HELD_REMOTE) lastRtpReceived = System.currentTimeMillis()
                val silentMs = System.currentTimeMillis() - lastRtpReceived
                // Comparing against activeCallId keeps the watchdog from hanging up this call once
                // another call has become the active one.
                if (silentMs > 15_000 && sipEngine.activeCallId == call.callId) {
                    Log.w(TAG, "RTP watchdog: no audio for ${silentMs}ms, disconnecting call")
                    scope.launch {
                        sipEngine.hangup(call.callId)
                        onCallDisconnected(call, "RTP timeout")
                    }
                    // Cancelling from inside run() stops any further runs of this timer.
                    rtpWatchdogTimer?.cancel()
                }
            }
        }, 5_000, 5_000)

        // Start call recording if enabled
        if (currentSettings.recording.enabled) {
            // A recorder still running (the held call's) is finished and uploaded first
            finishRecording()
            // One recorder is created per connected call and tagged with the configured SIP
            // username.
            val recorder = CallRecordingService(context)
            recorder.start(call.remoteNumber, currentSettings.sip.username)
            call.rtpSession?.onRawRemoteAudio = { s -> recorder.addRemoteAudio(s) }
            call.rtpSession?.onRawLocalAudio  = { s -> recorder.addLocalAudio(s) }
            callRecordingService = recorder
        }

        sendWebhook(
            UserPresenceStatus.ON_CALL,
            callDirection = if (call.isOutbound) "outbound" else "inbound",
            remoteNumber = call.remoteNumber,
            remoteName = call.remoteName,
            callId = call.callId
        )
    }

    override fun onCallDisconnected(call: SipCall, reason: String) {
        Log.i(TAG, "Call disconnected: ${call.callId} reason=$reason " +
            "(activeCallId=${sipEngine.activeCallId}, heldCallId=${sipEngine.heldCallId}, " +
            "transferring=${_isTransferring.value})")

        // Duration is in whole seconds and is 0 when callStartTime was never set or has been
        // reset. For example, 125400 ms since connect gives 125.
        val duration = if (callStartTime > 0) (System.currentTimeMillis() - callStartTime) / 1000 else 0L

        // Stop this call's audio callbacks immediately so it can't keep the mic busy
        call.rtpSession?.onAudioReceived = null
        call.rtpSession?.onRawRemoteAudio = null
        call.rtpSession?.onRawLocalAudio = null

        // ── Held call disconnected while consulting or on a second call ──────
        // The held (original) call dropped during a transfer or outside a conference. Keep the
        // active call and just clear the dead held-call reference.
        if ((_isTransferring.value || !_isConference.value) && call.callId == sipEngine.heldCallId) {
            Log.i(TAG, "Held call disconnected — keeping active call")
            sipEngine.heldCallId = null
            _heldCallState.value = null
            // Do NOT send transfer failure webhooks here — the active transfer call is still alive
            scope.launch { database.updateCallResult(call.callId, duration) }
            return
        }

        // ── Transfer target or answered call disconnected while we still have the held call ──
        // If the person we were transferring TO, or the waiting call answered, has dropped before
        // a REFER was accepted, resume the held call.
        if ((_isTransferring.value || !_isConference.value) && sipEngine.heldCallId != null
            && call.callId == sipEngine.activeCallId
            && !call.referAccepted) {
            // A target leg whose REFER was accepted does not match here, so it goes on to the full
            // cleanup as a completed transfer.
            Log.i(TAG, "Second call disconnected — resuming held call ${sipEngine.heldCallId}")
            resumeHeldCall()
            scope.launch {
                database.updateCallResult(call.callId, duration)
                sendWebhook(UserPresenceStatus.ON_CALL,
                    callDirection = if (call.isOutbound) "outbound" else "inbound",
                    remoteNumber = call.remoteNumber, remoteName = call.remoteName, callId = call.callId)
            }
            return
        }

        // ── Conference member disconnected → resume the remaining call ───────
        if (_isConference.value) {
            // The remaining call is the other leg of the active and held pair. A call that is
            // neither leg falls through to the full cleanup.
            val remainingCallId = when {
                call.callId == sipEngine.activeCallId -> sipEngine.heldCallId
                call.callId == sipEngine.heldCallId -> sipEngine.activeCallId
                else -> null
            }
            if (remainingCallId != null) {
                Log.i(TAG, "Conference call disconnected — resuming remaining call $remainingCallId")
                _isConference.value = false

                sipEngine.activeCallId = remainingCallId
                sipEngine.heldCallId = null
                _heldCallState.value = null

                val remaining = sipEngine.calls[remainingCallId]
                if (remaining != null) {
                    wireAudio(remaining)
                    updateCallState(remaining)
                }

                scope.launch {
                    database.updateCallResult(call.callId, duration)
                    sendWebhook(
                        UserPresenceStatus.ON_CALL,
                        callDirection = if (call.isOutbound) "outbound" else "inbound",
                        remoteNumber = call.remoteNumber,
                        remoteName = call.remoteName,
                        callId = call.callId
                    )
                }
                return
            }
        }

        // A waiting call that ends (rejected, or cancelled by its caller) leaves the call in
        // progress as it is
        if (sipEngine.activeCallId != null && call.callId != sipEngine.activeCallId && call.callId != sipEngine.heldCallId) {
            if (_incomingCall.value?.callId == call.callId) _incomingCall.value = null
            scope.launch { database.updateCallResult(call.callId, 0L) }
            return
        }

        // A call whose REFER was accepted ended: the transfer went through.
        val isTransferComplete = call.referAccepted

        // Surface the 'Transfer completed' status BEFORE we possibly clear _isTransferring
        if (isTransferComplete && _transferStatus.value != "Transfer completed") {
            // This is shown before _isTransferring is cleared below, and only when not already
            // shown, so it does not restart the status timer.
            showTransferStatus("Transfer completed")
        }

        // Full cleanup of call state and audio
        rtpWatchdogTimer?.cancel(); rtpWatchdogTimer = null
        _activeCallState.value = null
        _heldCallState.value = null
        _incomingCall.value = null
        // The mic callback is detached before capture stops so no further frames are sent to the
        // ended call.
        audioService.onAudioCaptured = null
        audioService.stopCapture()
        audioService.stopPlayback()
        audioService.releaseAudioFocus()
        _isMuted.value = false
        _isSpeaker.value = false

        // Stop recording and optionally upload
        finishRecording()

        // The detailed webhook is sent from a coroutine while the bare status webhook below is
        // sent directly, so their relative order is not fixed.
        scope.launch {
            database.updateCallResult(call.callId, duration)
            sendWebhook(
                preCallStatus,
                callDirection = if (call.isOutbound) "outbound" else "inbound",
                remoteNumber = call.remoteNumber,
                remoteName = call.remoteName,
                callId = call.callId
            )
        }

        _isTransferring.value = false
        _isConference.value = false
        // Resetting the start time keeps the next call's duration from being measured from this
        // call.
        callStartTime = 0

        // Return to pre-call status
        _currentStatus.value = preCallStatus
        sendWebhook(preCallStatus)
    }

    /**
     * Only a failing target leg during a transfer is recovered here. Any other failure is recorded
     * with a 0 s duration.
     */
    override fun onCallFailed(call: SipCall, reason: String) {
        // During transfer, failure of the *target* call means the transfer target rejected.
        // Resume the held (original) call instead of aborting everything.
        if (_isTransferring.value &&
            sipEngine.heldCallId != null &&
            call.callId != sipEngine.heldCallId) {
            Log.i(TAG, "Transfer target call failed ($reason) — resuming held call ${sipEngine.heldCallId}")
            resumeHeldCall()
            return
        }

        audioService.releaseAudioFocus()
        _activeCallState.value = null
        _incomingCall.value = null
        _isTransferring.value = false
        _currentStatus.value = preCallStatus
        sendWebhook(preCallStatus)

        scope.launch {
            database.updateCallResult(call.callId, 0L)
        }
    }

    override fun onDtmfReceived(call: SipCall, digit: Char) {
        Log.d(TAG, "DTMF received: $digit")
    }

    override fun onTransferCompleted(call: SipCall) {
        _isTransferring.value = false
        showTransferStatus("Transfer completed")
        Log.i(TAG, "Transfer completed")
    }

    override fun onTransferFailed(call: SipCall, reason: String) {
        _isTransferring.value = false
        val msg = if (reason.isNotBlank()) "Transfer failed: $reason" else "Transfer failed"
        showTransferStatus(msg)
        Log.w(TAG, "Transfer failed: $reason")
    }

    // ── Private helpers ─────────────────────────────────────────────────────

    private fun updateCallState(call: SipCall?) {
        // A call that has already ended (a fast final failure can beat the caller's update) is not
        // shown.
        if (call == null || call.state == CallState.DISCONNECTED) {
            _activeCallState.value = null
            return
        }
        // This is the call's own elapsed time. For example, a startTime 90500 ms ago gives 90.
        val duration = if (call.startTime > 0) (System.currentTimeMillis() - call.startTime) / 1000 else 0L
        _activeCallState.value = CallStateInfo(
            callId = call.callId,
            isOutbound = call.isOutbound,
            remoteNumber = call.remoteNumber,
            remoteName = call.remoteName,
            state = call.state.name,
            durationSeconds = duration,
            isOnHold = call.state == CallState.HOLDING || call.state == CallState.HELD_REMOTE,
            isMuted = _isMuted.value,
            isConference = _isConference.value,
            isTransferring = _isTransferring.value
        )
    }

    private fun updateHeldCallState(call: SipCall?) {
        if (call == null) {
            _heldCallState.value = null
            return
        }
        // The held card always reports 0 s and on-hold, whatever the call's actual state. Mute,
        // conference and transfer use the CallStateInfo defaults.
        _heldCallState.value = CallStateInfo(
            callId = call.callId,
            isOutbound = call.isOutbound,
            remoteNumber = call.remoteNumber,
            remoteName = call.remoteName,
            state = call.state.name,
            durationSeconds = 0,
            isOnHold = true
        )
    }

    /** Stops the recorder, if any, and optionally uploads its recording. */
    private fun finishRecording() {
        callRecordingService?.let { recorder ->
            recorder.stop()
            // The upload uses the recording section's API key and starts only after the recorder
            // has been stopped.
            if (currentSettings.recording.enabled && currentSettings.recording.uploadUrl.isNotBlank()) {
                scope.launch { recorder.uploadRecording(currentSettings.recording.uploadUrl, currentSettings.recording.apiKey) }
            }
            callRecordingService = null
        }
    }

    private suspend fun addToHistory(call: SipCall) {
        database.callRecordDao().insert(
            CallRecord(
                callId = call.callId,
                number = call.remoteNumber,
                name = call.remoteName,
                isOutbound = call.isOutbound,
                startTime = System.currentTimeMillis()
            )
        )
    }

    internal fun sendWebhook(
        status: UserPresenceStatus,
        callDirection: String? = null,
        remoteNumber: String? = null,
        remoteName: String? = null,
        callId: String? = null
    ) {
        // With no webhook URL set, nothing is sent and the HTTP client is never built.
        if (currentSettings.webhook.url.isBlank()) return

        // The client is built once with 10 s connect and read timeouts and reused for every later
        // webhook.
        if (webhookService == null) {
            webhookService = WebhookService(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build(),
                Gson()
            )
        }

        webhookService?.sendStatusWebhook(
            url = currentSettings.webhook.url,
            apiKey = currentSettings.webhook.apiKey,
            status = status,
            direction = callDirection,
            remoteNumber = remoteNumber,
            remoteName = remoteName,
            callId = callId,
            extension = currentSettings.sip.username.ifBlank { null }
        )
    }

    private fun openCrmUrl(phoneNumber: String) {
        val baseUrl = currentSettings.crm.lookupUrl
        // The number is inserted as given, with no URL encoding. For example,
        // "lookup/{phone}/view" with 5551234 gives "lookup/5551234/view", and "search?n=" gives
        // "search?n=5551234".
        val url = if (baseUrl.contains("{phone}")) {
            baseUrl.replace("{phone}", phoneNumber)
        } else {
            baseUrl + phoneNumber
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK is required when starting an activity from a non-Activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to open CRM URL: ${e.message}")
        }
    }

    /**
     * Get the FCM token and send it to the server as a push_token webhook.
     */
    private suspend fun registerPushToken() {
        try {
            // The token arrives asynchronously through the Task listeners, which run on the main
            // thread, so this function returns before the webhook is sent.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    scope.launch {
                        // The push token reuses the status webhook, with "push_token" as the
                        // direction and the SIP username in remoteNumber.
                        sendWebhook(
                            status = UserPresenceStatus.AVAILABLE,
                            callDirection = "push_token",
                            remoteName = token,   // carrying FCM token in remoteName field
                            remoteNumber = currentSettings.sip.username.ifBlank { null }
                        )
                    }
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Failed to get FCM token: ${e.message}")
                }
        } catch (e: Exception) {
            Log.w(TAG, "Firebase not available: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "SipService"
        @Volatile
        var instance: SipService? = null
            /**
             * Only this class can assign the instance.
             */
            private set
    }
}
