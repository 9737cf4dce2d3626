/*
 * Draws a full-screen incoming-call screen from an IncomingCallInfo and passes the user's choice
 * back through two callbacks. The composable holds no state of its own. It reads callerName and
 * callerNumber on each composition and calls onReject or onAnswer when the matching round button
 * is clicked. What happens to the call is left to the caller. The layout splits vertically, with
 * the caller block near the top and the button row pinned to the bottom.
 */
package com.zaldevel.helixphone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldevel.helixphone.models.IncomingCallInfo
import com.zaldevel.helixphone.ui.theme.base
import com.zaldevel.helixphone.ui.theme.green
import com.zaldevel.helixphone.ui.theme.mauve
import com.zaldevel.helixphone.ui.theme.red
import com.zaldevel.helixphone.ui.theme.subtext0
import com.zaldevel.helixphone.ui.theme.subtext1
import com.zaldevel.helixphone.ui.theme.text

/**
 * Simple full-screen overlay for incoming calls.
 * Shows caller information and answer/reject buttons.
 */
@Composable
fun IncomingCallOverlay(
    callInfo: IncomingCallInfo,
    onAnswer: () -> Unit,
    onReject: () -> Unit
) {
    // systemBarsPadding comes after background, so the base colour fills the area behind the
    // status and navigation bars while the content stays clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(base)
            .systemBarsPadding()
    ) {
        // SpaceBetween with three children (the 40dp spacer, the caller column and the button row)
        // puts the spacer at the top and the row at the bottom. The caller column sits centred in
        // the space left between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top section - Caller info
            Spacer(modifier = Modifier.height(40.dp))
            
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Caller avatar/icon
                Surface(
                    modifier = Modifier.size(100.dp),
                    shape = CircleShape,
                    color = mauve.copy(alpha = 0.3f)
                ) {
                    Box(
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar letter is the first character of callerName, uppercased. For
                        // an empty name, take(1) gives "" and ifBlank turns it into "?". A name
                        // starting with a space, such as " Bob", gives " ", which is blank and
                        // also becomes "?".
                        Text(
                            text = callInfo.callerName.take(1).uppercase().ifBlank { "?" },
                            color = mauve,
                            fontSize = 40.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // "Incoming Call" label
                Text(
                    text = "Incoming Call",
                    color = subtext1,
                    fontSize = 16.sp
                )

                // The headline shows callerName, or callerNumber when the name is blank. If both
                // are blank, this Text renders an empty string.
                Spacer(modifier = Modifier.height(8.dp))

                // Caller name (or number if no name)
                Text(
                    text = callInfo.callerName.ifBlank { callInfo.callerNumber },
                    color = text,
                    fontSize = 28.sp
                )

                // Caller number (if name provided)
                if (callInfo.callerName.isNotBlank() && callInfo.callerNumber.isNotBlank()) {
                    // The number appears as a second line only when both fields are non-blank.
                    // When the name is blank, the number is already the headline, so this check
                    // keeps it from showing twice.
                    Text(
                        text = callInfo.callerNumber,
                        color = subtext0,
                        fontSize = 18.sp
                    )
                }
            }

            // Bottom section - Answer/Reject buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Reject button
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The button holds the reject icon and its label is the Text underneath. Its
                    // fixed 80dp size lets SpaceEvenly place both
                    // buttons symmetrically.
                    Button(
                        onClick = onReject,
                        modifier = Modifier.size(80.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = red
                        ),
                        content = ComposableSingletonsIncomingCallOverlay.rejectButtonContent
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The label takes the same colour as the button's container, so the colour
                    // alone ties each caption to its action.
                    Text(
                        text = "Reject",
                        color = red,
                        fontSize = 14.sp
                    )
                }

                // Answer button
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The answer button copies the reject button's size, shape and structure. Only
                    // the colour, the callback and the content lambda differ. If one of the pair
                    // is resized, SpaceEvenly no longer gives a mirrored row.
                    Button(
                        onClick = onAnswer,
                        modifier = Modifier.size(80.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = green
                        ),
                        content = ComposableSingletonsIncomingCallOverlay.answerButtonContent
                    )
                    // The same 8dp gap as under the reject button keeps both labels on one
                    // baseline, since the row aligns its columns at the top.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Answer",
                        color = green,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
