/*
 * Shows the user's presence with a dropdown of every UserPresenceStatus, plus a do-not-disturb
 * switch. Choices go to MainViewModel through setStatus and toggleDnd. What is displayed comes
 * back only through its currentStatus and isDndEnabled flows, and the menu's open flag is the only
 * local state.
 */
package com.zaldevel.helixphone.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaldevel.helixphone.models.UserPresenceStatus
import com.zaldevel.helixphone.ui.theme.text
import com.zaldevel.helixphone.viewmodels.MainViewModel

/** The current presence, a menu to pick another, and the DND switch. */
@Composable
fun StatusSelector(viewModel: MainViewModel = viewModel()) {
    val status by viewModel.currentStatus.collectAsState()
    val dnd by viewModel.isDndEnabled.collectAsState()
    // Plain remember, so the menu closes if the activity is recreated.
    var expanded by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            OutlinedButton(onClick = { expanded = true }) { Text("Status: ${status.label}", color = text) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Every enum value is offered in declaration order, including OFFLINE, ON_CALL and
                // RINGING.
                for (option in UserPresenceStatus.entries) {
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = { expanded = false; viewModel.setStatus(option) },
                        leadingIcon = ComposableSingletonsStatusSelector.emptyLeadingIcon,
                        trailingIcon = ComposableSingletonsStatusSelector.emptyTrailingIcon
                    )
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Text("DND ${if (dnd) "on" else "off"}", color = text)
        // The new checked value is ignored and toggleDnd flips the state, so the switch only moves
        // once isDndEnabled emits.
        Switch(checked = dnd, onCheckedChange = { viewModel.toggleDnd() })
    }
}
