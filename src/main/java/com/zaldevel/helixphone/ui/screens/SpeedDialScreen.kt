/*
 * Lists the speed dial entries and lets the user add, call and remove them. SpeedDialViewModel
 * owns the entries and exposes them as a flow collected here. MainViewModel places the calls, so
 * the dial pad, history and this screen share one call path. The add form is an inline card whose
 * name, number and visibility are plain remembered state. That state is lost if the activity is
 * recreated.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaldevel.helixphone.ui.theme.subtext0
import com.zaldevel.helixphone.ui.theme.surface0
import com.zaldevel.helixphone.ui.theme.text
import com.zaldevel.helixphone.viewmodels.MainViewModel
import com.zaldevel.helixphone.viewmodels.SpeedDialViewModel

@Composable
fun SpeedDialScreen(
    viewModel: SpeedDialViewModel = viewModel(),
    mainViewModel: MainViewModel = viewModel()
) {
    // collectAsState without an initial value starts from the flow's current value, so the list is
    // filled on the first frame.
    val entries by viewModel.entries.collectAsState()
    // Plain remember, not rememberSaveable, holds the form state, so an open form and its typed
    // text are reset if the activity is recreated.
    var showAdd by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Speed Dial", modifier = Modifier.weight(1f), color = text, fontSize = 24.sp)
            // The fields are cleared each time the form opens, so text from a cancelled attempt is
            // not carried into the next one.
            IconButton(onClick = { name = ""; number = ""; showAdd = true }, content = ComposableSingletonsSpeedDialScreen.addIcon)
        }
        // The add dialog, shown in place above the list
        if (showAdd) {
            Card(Modifier.fillMaxWidth().padding(vertical = 8.dp), colors = CardDefaults.cardColors(containerColor = surface0)) {
                Column(Modifier.padding(16.dp)) {
                    ProvideTextStyle(MaterialTheme.typography.titleMedium, ComposableSingletonsSpeedDialScreen.addSpeedDialTitle)
                    OutlinedTextField(name, { name = it }, label = ComposableSingletonsSpeedDialScreen.nameLabel, singleLine = true)
                    OutlinedTextField(number, { number = it }, label = ComposableSingletonsSpeedDialScreen.numberLabel, singleLine = true)
                    Row(Modifier.align(Alignment.End)) {
                        TextButton(onClick = { showAdd = false }, content = ComposableSingletonsSpeedDialScreen.cancelButtonContent)
                        // Add is enabled only for a non-blank number, while the name may be empty.
                        // The form hides right after addEntry is called, without waiting for the
                        // entry to appear in the list.
                        TextButton(
                            onClick = { viewModel.addEntry(name, number); showAdd = false },
                            enabled = number.isNotBlank(),
                            content = ComposableSingletonsSpeedDialScreen.addButtonContent
                        )
                    }
                }
            }
        }
        LazyColumn {
            // Rows have no stable key and are identified by their position, which is also what
            // removeEntry receives.
            itemsIndexed(entries) { index, entry ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(entry.name, color = text, fontSize = 16.sp)
                        Text(entry.number, color = subtext0, fontSize = 12.sp)
                    }
                    IconButton(onClick = { mainViewModel.makeCall(entry.number) }, content = ComposableSingletonsSpeedDialScreen.callIcon)
                    // Removes the entry at this row's index as of the last composition. For
                    // example, tapping the second row passes 1.
                    IconButton(onClick = { viewModel.removeEntry(index) }, content = ComposableSingletonsSpeedDialScreen.removeIcon)
                }
            }
        }
    }
}
