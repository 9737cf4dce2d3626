/*
 * Renders the call in progress from the CallStateInfo it is given, plus MainViewModel flows for
 * transfer, conference and a waiting call. Local state covers the keypad and transfer panels, the
 * typed transfer target and a seconds counter that ticks between snapshots. Most buttons call the
 * passed callbacks, so MainActivity decides what each does, and the hold button's look also comes
 * from the caller. The panels open in place within one column, with hang up pinned at the bottom.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneForwarded
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaldevel.helixphone.models.CallStateInfo
import com.zaldevel.helixphone.ui.components.CallWaitingBanner
import com.zaldevel.helixphone.ui.theme.base
import com.zaldevel.helixphone.ui.theme.green
import com.zaldevel.helixphone.ui.theme.mauve
import com.zaldevel.helixphone.ui.theme.red
import com.zaldevel.helixphone.ui.theme.subtext0
import com.zaldevel.helixphone.ui.theme.subtext1
import com.zaldevel.helixphone.ui.theme.surface0
import com.zaldevel.helixphone.ui.theme.text
import com.zaldevel.helixphone.viewmodels.MainViewModel
import kotlinx.coroutines.delay

/**
 * The call in progress: callInfo is the active call, secondCallInfo the held one. labelRes, iconRes
 * and tintRes are the hold button's label, icon and tint. Swap, merge and the attended transfer's
 * complete and cancel reach MainViewModel directly.
 */
@Composable
fun activeCallScreen(
    callInfo: CallStateInfo,
    secondCallInfo: CallStateInfo?,
    muted: Boolean,
    held: Boolean,
    speakerOn: Boolean,
    recording: Boolean,
    title: String,
    onHangUp: () -> Unit,
    onMute: () -> Unit,
    onSpeaker: () -> Unit,
    onHold: () -> Unit,
    onDtmf: (String) -> Unit,
    onTransfer: (String) -> Unit,
    onContact: (String) -> Unit,
    onAnswer: () -> Unit,
    onReject: () -> Unit,
    onRecord: () -> Unit,
    onBack: () -> Unit,
    labelRes: Int,
    iconRes: Int,
    tintRes: Int,
) {
    // Resolved from the nearest ViewModelStoreOwner. Inside MainActivity that is the activity, so
    // this is the same view model its callbacks use.
    val viewModel: MainViewModel = viewModel()
    val isTransferring by viewModel.isTransferring.collectAsState()
    val transferStatus by viewModel.transferStatus.collectAsState()
    // The same flow MainContent reads. Only calls flagged isOnCall are shown here, as a banner.
    val waitingCall by viewModel.incomingCall.collectAsState()
    val isConference by viewModel.isConference.collectAsState()
    var showKeypad by remember { mutableStateOf(false) }
    var showTransfer by remember { mutableStateOf(false) }
    var transferTarget by remember { mutableStateOf("") }
    // The call's duration is a snapshot taken at its last state change; the screen counts on from it
    var seconds by remember(callInfo) { mutableLongStateOf(callInfo.durationSeconds) }
    // Restarts with each new callInfo and cancels the old loop. The state is fixed for the loop's
    // lifetime, so the counter ticks only for a CONNECTED snapshot: durationSeconds 65 shows 1:05
    // and reaches 1:08 three seconds later.
    LaunchedEffect(callInfo) {
        while (callInfo.state == "CONNECTED") { delay(1_000); seconds++ }
    }

    // System back goes to onBack instead of the default handling, so back does not simply finish
    // the call screen.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier.fillMaxSize().background(base).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Answer and reject here use the same onAnswer and onReject callbacks the caller passed.
        waitingCall?.takeIf { it.isOnCall }?.let { CallWaitingBanner(it, onAnswer, onReject) }
        Text(title, color = subtext1, fontSize = 16.sp)
        Spacer(Modifier.height(16.dp))
        // Shows the name when present, otherwise the number. The number gets its own line only
        // under a name, so it never shows twice.
        Text(callInfo.remoteName.ifBlank { callInfo.remoteNumber }, color = text, fontSize = 28.sp)
        if (callInfo.remoteName.isNotBlank()) Text(callInfo.remoteNumber, color = subtext0, fontSize = 18.sp)
        // Minutes are neither padded nor wrapped into hours: 125 seconds shows 2:05, and 3725
        // shows 62:05.
        Text(
            "${callInfo.state} ${seconds / 60}:${"%02d".format(seconds % 60)}",
            color = subtext1
        )
        if (isConference) {
            Row(Modifier.padding(top = 8.dp).background(mauve, RoundedCornerShape(8.dp))) {
                ComposableSingletonsActiveCallScreen.conferenceLabel()
            }
        }
        // Only an indicator, driven by the recording settings flag passed in.
        if (recording) Text("● REC", color = red, fontSize = 14.sp)
        transferStatus?.let { Text(it, color = mauve) }
        secondCallInfo?.let { Text("On hold: ${it.remoteName.ifBlank { it.remoteNumber }}", color = subtext0) }

        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            IconButton(onClick = onMute) {
                Icon(if (muted) Icons.Default.MicOff else Icons.Default.Mic, if (muted) "Unmute" else "Mute",
                    tint = if (muted) red else text)
            }
            IconButton(onClick = onSpeaker) {
                Icon(Icons.Default.VolumeUp, if (speakerOn) "Speaker off" else "Speaker on",
                    tint = if (speakerOn) green else text)
            }
            // Label, icon and tint all come from the caller's resource ids, which it chooses from
            // the hold state.
            IconButton(onClick = onHold) {
                Icon(painterResource(iconRes), stringResource(labelRes), tint = colorResource(tintRes))
            }
            IconButton(onClick = { showKeypad = !showKeypad }) {
                Icon(Icons.Default.Dialpad, "Keypad", tint = text)
            }
            IconButton(onClick = { showTransfer = true }) {
                Icon(Icons.Default.PhoneForwarded, "Transfer", tint = text)
            }
        }
        // The " (held)" suffix follows the held argument, separately from labelRes.
        Text(stringResource(labelRes) + if (held) " (held)" else "", color = subtext0, fontSize = 12.sp)

        // Swap needs a second, held call. Complete, merge and cancel also need a transfer in
        // progress.
        if (secondCallInfo != null) {
            if (isTransferring) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = viewModel::completeTransfer, content = ComposableSingletonsActiveCallScreen.completeTransferContent)
                    Button(onClick = viewModel::mergeConference, content = ComposableSingletonsActiveCallScreen.mergeContent)
                    Button(onClick = viewModel::cancelTransfer, content = ComposableSingletonsActiveCallScreen.cancelButtonContent)
                }
            }
            TextButton(onClick = viewModel::swapCalls, content = ComposableSingletonsActiveCallScreen.swapButtonContent)
        }

        if (showKeypad) {
            Column(
                Modifier.padding(8.dp).background(surface0, RoundedCornerShape(12.dp)).padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each key goes out as a one-character string, which MainActivity's onDtmf
                // forwards as that single character.
                KeyGrid(64.dp, 22.sp) { onDtmf(it.toString()) }
                TextButton(onClick = { showKeypad = false }, content = ComposableSingletonsActiveCallScreen.closeButtonContent)
            }
        }

        // The transfer dialog, shown in place on the call screen
        if (showTransfer) {
            // The target field keeps its text after the panel closes, so reopening it shows the
            // last entry.
            Column(Modifier.fillMaxWidth().padding(8.dp).background(surface0, RoundedCornerShape(12.dp)).padding(16.dp)) {
                ProvideTextStyle(MaterialTheme.typography.titleMedium, ComposableSingletonsActiveCallScreen.transferCallTitle)
                OutlinedTextField(
                    value = transferTarget,
                    onValueChange = { transferTarget = it },
                    label = ComposableSingletonsActiveCallScreen.transferToLabel,
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Blind transfer is disabled while the target is blank, and the panel hides
                    // before onTransfer runs.
                    Button(
                        onClick = { showTransfer = false; onTransfer(transferTarget) },
                        enabled = transferTarget.isNotBlank(),
                        content = ComposableSingletonsActiveCallScreen.blindButtonContent
                    )
                    // Attended transfer goes through onContact with the same target and the same
                    // blank-target rule.
                    Button(
                        onClick = { showTransfer = false; onContact(transferTarget) },
                        enabled = transferTarget.isNotBlank(),
                        content = ComposableSingletonsActiveCallScreen.attendedButtonContent
                    )
                    TextButton(onClick = { showTransfer = false }, content = ComposableSingletonsActiveCallScreen.cancelTextButtonContent)
                }
            }
        }

        // Takes the leftover height, which pushes hang up to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onHangUp,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = red),
            content = ComposableSingletonsActiveCallScreen.hangUpButtonContent
        )
    }
}
