/*
 * Draws a card for a second call that rings while another is in progress, showing the caller with
 * answer and reject icon buttons. It keeps no state and only forwards taps to the two callbacks.
 */
package com.zaldevel.helixphone.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldevel.helixphone.models.IncomingCallInfo
import com.zaldevel.helixphone.ui.theme.subtext0
import com.zaldevel.helixphone.ui.theme.surface0
import com.zaldevel.helixphone.ui.theme.text

/** A second call ringing during a call. */
@Composable
fun CallWaitingBanner(callInfo: IncomingCallInfo, onAnswer: () -> Unit, onReject: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = surface0)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Call waiting", color = subtext0, fontSize = 12.sp)
                // The name comes first with the number in parentheses. An empty name with number
                // 100 still renders, as a leading space before (100).
                Text("${callInfo.callerName} (${callInfo.callerNumber})", color = text)
            }
            // Icon content comes from the fields of ComposableSingletonsCallWaitingBanner: a green
            // Answer and a red Reject.
            IconButton(onClick = onAnswer, content = ComposableSingletonsCallWaitingBanner.answerIcon)
            IconButton(onClick = onReject, content = ComposableSingletonsCallWaitingBanner.rejectIcon)
        }
    }
}
