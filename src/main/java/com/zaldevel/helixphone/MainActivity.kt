/*
 * Hosts the whole phone UI in one activity. On create it asks for any missing microphone or
 * notification permission, starts the SIP foreground service when the stored auto-register flag is
 * on, and answers a call whose id arrives in the launching intent. MainContent picks one of three
 * screens from MainViewModel's state flows: a lone ringing call, the active call, or the main
 * screen with registration status, presence and four tabs. Screens recompose from those flows, so
 * visible changes come from the view model rather than from fields here.
 */
package com.zaldevel.helixphone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zaldevel.helixphone.data.SettingsRepository
import com.zaldevel.helixphone.models.RecordingSettings
import com.zaldevel.helixphone.services.SipForegroundService
import com.zaldevel.helixphone.services.SipService
import com.zaldevel.helixphone.ui.components.IncomingCallOverlay
import com.zaldevel.helixphone.ui.components.StatusSelector
import com.zaldevel.helixphone.ui.screens.CallHistoryScreen
import com.zaldevel.helixphone.ui.screens.DialPadScreen
import com.zaldevel.helixphone.ui.screens.SettingsScreen
import com.zaldevel.helixphone.ui.screens.SpeedDialScreen
import com.zaldevel.helixphone.ui.screens.activeCallScreen
import com.zaldevel.helixphone.ui.theme.HelixPhoneTheme
import com.zaldevel.helixphone.ui.theme.base
import com.zaldevel.helixphone.ui.theme.green
import com.zaldevel.helixphone.ui.theme.red
import com.zaldevel.helixphone.ui.theme.text
import com.zaldevel.helixphone.viewmodels.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Tab titles by index. MainScreen's when maps 0, 1 and 2 to dial pad, history and speed dial and
 * sends any other index to settings, so reordering this list means reordering that when too.
 */
private val TABS = listOf("Dial pad", "History", "Speed dial", "Settings")

class MainActivity : ComponentActivity() {

    // Activity-scoped, so it survives configuration changes, and viewModel() calls inside this
    // activity's composition resolve to this same instance.
    private val viewModel: MainViewModel by viewModels()
    // Built lazily on first use in onCreate, once the activity is a usable context, not during
    // construction.
    private val repository by lazy { SettingsRepository(this) }

    // Registered as a field because launchers must be registered before the activity is started.
    // The empty callback means a denial does not stop anything here.
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only permissions not yet granted are requested, so with both granted no dialog appears.
        val missing = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray())

        // first() reads the stored flag once, so toggling auto-register later does not start the
        // service from here.
        lifecycleScope.launch {
            if (repository.autoRegisterFlow.first()) startSipService()
        }
        // Covers the intent that created the activity, while onNewIntent covers intents delivered
        // while it already exists.
        answerFromIntent(intent)

        setContent { HelixPhoneTheme { MainContent() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        answerFromIntent(intent)
    }

    /** The incoming-call notification's Answer action opens this activity with answer_call_id. */
    private fun answerFromIntent(intent: Intent?) {
        intent?.getStringExtra("answer_call_id")?.let { viewModel.answerCall(it) }
    }

    private fun startSipService() {
        // The platform requires a service started this way to call startForeground soon after.
        startForegroundService(
            Intent(this, SipForegroundService::class.java).setAction(SipForegroundService.ACTION_START)
        )
    }

    @Composable
    private fun MainContent() {
        val activeCall by viewModel.activeCall.collectAsState()
        val heldCall by viewModel.heldCall.collectAsState()
        val incomingCall by viewModel.incomingCall.collectAsState()
        val muted by viewModel.isMuted.collectAsState()
        val speaker by viewModel.isSpeaker.collectAsState()
        val recording by repository.recordingSettingsFlow.collectAsState(RecordingSettings())

        // Copied to local vals because delegated properties cannot be smart-cast, and the branches
        // below need non-null values.
        val incoming = incomingCall
        val call = activeCall
        when {
            // Order matters here. A ringing call that arrives with no other call takes the whole
            // screen even if activeCall is set. A call that rings during another call (isOnCall
            // true) falls through to the call screen, which shows it as a waiting banner.
            incoming != null && !incoming.isOnCall -> IncomingCallOverlay(
                incoming,
                onAnswer = { viewModel.answerCall(incoming.callId) },
                onReject = { viewModel.rejectCall(incoming.callId) }
            )
            // Hold state picks the hold button's resources, and direction picks the title. onDtmf
            // splits a key string into characters, so "12#" becomes three sendDtmf calls. onBack
            // moves the task to the background instead of finishing the activity.
            call != null -> activeCallScreen(
                callInfo = call,
                secondCallInfo = heldCall,
                muted = muted,
                held = call.isOnHold,
                speakerOn = speaker,
                recording = recording.enabled,
                title = if (call.isOutbound) "Outgoing call" else "Incoming call",
                onHangUp = viewModel::hangup,
                onMute = viewModel::toggleMute,
                onSpeaker = viewModel::toggleSpeaker,
                onHold = viewModel::toggleHold,
                onDtmf = { keys -> keys.forEach(viewModel::sendDtmf) },
                onTransfer = viewModel::blindTransfer,
                onContact = viewModel::startTransfer,
                onAnswer = { incoming?.let { viewModel.answerCall(it.callId) } },
                onReject = { incoming?.let { viewModel.rejectCall(it.callId) } },
                onRecord = {},
                onBack = { moveTaskToBack(true) },
                labelRes = if (call.isOnHold) R.string.resume else R.string.hold,
                iconRes = if (call.isOnHold) R.drawable.ic_resume else R.drawable.ic_hold,
                tintRes = if (call.isOnHold) R.color.resume_tint else R.color.hold_tint
            )
            else -> MainScreen()
        }
    }

    @Composable
    private fun MainScreen() {
        val registered by viewModel.isRegistered.collectAsState()
        val error by viewModel.registrationError.collectAsState()
        // rememberSaveable keeps the selected tab across configuration changes and activity
        // recreation.
        var tab by rememberSaveable { mutableIntStateOf(0) }

        Column(Modifier.fillMaxSize().background(base)) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (registered) "Registered" else "Not registered", color = if (registered) green else text)
                    error?.let { Text(it, color = red) }
                }
                // With no SipService instance the button starts the foreground service; once an
                // instance exists it asks the view model to register again.
                Button(onClick = { if (SipService.instance == null) startSipService() else viewModel.register() }) {
                    Text("Register")
                }
            }
            Row(Modifier.padding(horizontal = 16.dp)) { StatusSelector(viewModel) }
            TabRow(selectedTabIndex = tab) {
                TABS.forEachIndexed { index, title ->
                    Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
                }
            }
            when (tab) {
                0 -> DialPadScreen(viewModel)
                1 -> CallHistoryScreen(viewModel)
                2 -> SpeedDialScreen(mainViewModel = viewModel)
                else -> SettingsScreen()
            }
        }
    }
}
