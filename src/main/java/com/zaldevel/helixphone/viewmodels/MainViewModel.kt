/*
 * Bridges the running SipService to the UI: every 200 ms it copies the service's state flows into
 * this ViewModel's own flows, and it forwards each user action to the current service instance. If
 * no instance exists, actions do nothing and the mirrored flows keep their last copied values
 * rather than resetting. Do-not-disturb is the one exception: it is read from the settings
 * repository, and toggling it also pushes a matching presence status to the service.
 */
package com.zaldevel.helixphone.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaldevel.helixphone.data.SettingsRepository
import com.zaldevel.helixphone.models.CallStateInfo
import com.zaldevel.helixphone.models.IncomingCallInfo
import com.zaldevel.helixphone.models.UserPresenceStatus
import com.zaldevel.helixphone.services.SipService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SettingsRepository(application)
    
    // Mirror of the service's state
    private val _isRegistered = MutableStateFlow(false)
    val isRegistered: StateFlow<Boolean> = _isRegistered.asStateFlow()

    private val _currentStatus = MutableStateFlow(UserPresenceStatus.OFFLINE)
    val currentStatus: StateFlow<UserPresenceStatus> = _currentStatus.asStateFlow()

    private val _registrationError = MutableStateFlow<String?>(null)
    val registrationError: StateFlow<String?> = _registrationError.asStateFlow()

    // Call States
    private val _activeCall = MutableStateFlow<CallStateInfo?>(null)
    val activeCall: StateFlow<CallStateInfo?> = _activeCall.asStateFlow()

    private val _heldCall = MutableStateFlow<CallStateInfo?>(null)
    val heldCall: StateFlow<CallStateInfo?> = _heldCall.asStateFlow()

    private val _incomingCall = MutableStateFlow<IncomingCallInfo?>(null)
    val incomingCall: StateFlow<IncomingCallInfo?> = _incomingCall.asStateFlow()

    // DND state from repository
    val isDndEnabled: StateFlow<Boolean> = repository.dndFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false
    )

    // Local call control states synchronized from service
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeaker = MutableStateFlow(false)
    val isSpeaker: StateFlow<Boolean> = _isSpeaker.asStateFlow()

    private val _isTransferring = MutableStateFlow(false)
    val isTransferring: StateFlow<Boolean> = _isTransferring.asStateFlow()

    private val _isConference = MutableStateFlow(false)
    val isConference: StateFlow<Boolean> = _isConference.asStateFlow()

    private val _transferStatus = MutableStateFlow<String?>(null)
    val transferStatus: StateFlow<String?> = _transferStatus.asStateFlow()

    /**
     * The loop ends only when viewModelScope is cancelled as the ViewModel is cleared. Each pass
     * copies a single snapshot of every value, so a service change that is reverted within one 200
     * ms interval never reaches these flows.
     */
    init {
        // Poll the service's state every 200 ms
        viewModelScope.launch {
            while (true) {
                getSipService()?.let { service ->
                    _isRegistered.value = service.registrationState.value
                    _currentStatus.value = service.currentStatus.value
                    _registrationError.value = service.registrationError.value
                    _activeCall.value = service.activeCallState.value
                    _heldCall.value = service.heldCallState.value
                    _incomingCall.value = service.incomingCall.value
                    
                    _isMuted.value = service.isMuted.value
                    _isSpeaker.value = service.isSpeaker.value
                    _isTransferring.value = service.isTransferring.value
                    _isConference.value = service.isConference.value
                    _transferStatus.value = service.transferStatus.value
                }
                delay(200)
            }
        }
    }

    /**
     * SipService.instance is read again on every call and is never cached, so each action goes to
     * whichever instance is current at that moment.
     */
    fun getSipService(): SipService? {
        return SipService.instance
    }

    /**
     * This and the forwarding methods below return nothing and do not report whether a service
     * handled the call. Any resulting state change shows up here only after the next poll, up to
     * 200 ms later.
     */
    fun register() {
        getSipService()?.register()
    }

    fun setStatus(status: UserPresenceStatus) {
        getSipService()?.setStatus(status)
    }

    fun toggleDnd() {
        viewModelScope.launch {
            // isDndEnabled comes from stateIn with an initial value of false and WhileSubscribed,
            // so when nothing is collecting it this may still read false. In that case the toggle
            // writes true.
            val newDnd = !isDndEnabled.value
            repository.setDnd(newDnd)
            // For example, if DND is currently false, newDnd becomes true, the repository stores
            // true, and the status is set to DO_NOT_DISTURB. Turning DND off always sets AVAILABLE
            // and does not restore whatever status was set before.
            if (newDnd) {
                getSipService()?.setStatus(UserPresenceStatus.DO_NOT_DISTURB)
            } else {
                getSipService()?.setStatus(UserPresenceStatus.AVAILABLE)
            }
        }
    }

    fun makeCall(destination: String) {
        getSipService()?.makeCall(destination)
    }

    /**
     * callId is passed through unchanged and is not checked against the mirrored incomingCall.
     */
    fun answerCall(callId: String) {
        getSipService()?.answerCall(callId)
    }

    fun rejectCall(callId: String) {
        getSipService()?.rejectCall(callId)
    }

    fun hangup() {
        getSipService()?.hangup()
    }

    fun toggleMute() {
        getSipService()?.toggleMute()
    }

    fun toggleHold() {
        getSipService()?.toggleHold()
    }

    fun toggleSpeaker() {
        getSipService()?.toggleSpeaker()
    }

    fun sendDtmf(digit: Char) {
        getSipService()?.sendDtmf(digit)
    }

    fun blindTransfer(target: String) {
        getSipService()?.blindTransfer(target)
    }

    fun startTransfer(target: String) {
        getSipService()?.startTransfer(target)
    }

    fun completeTransfer() {
        getSipService()?.completeTransfer()
    }

    fun cancelTransfer() {
        getSipService()?.cancelTransfer()
    }

    /**
     * The merged or swapped calls appear in activeCall, heldCall and isConference only after the
     * polling loop next copies them from the service.
     */
    fun mergeConference() {
        getSipService()?.mergeConference()
    }

    fun swapCalls() {
        getSipService()?.swapCalls()
    }
}
