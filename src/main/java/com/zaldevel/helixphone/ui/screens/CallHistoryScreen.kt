/*
 * Shows the stored call records as a scrolling list and lets the user redial or clear them. The
 * rows come from the call record DAO's flow, collected into Compose state, so inserts and the
 * clear show up without any manual refresh. Redialing goes through MainViewModel.makeCall, while
 * the clear button talks to the DAO directly in a coroutine tied to this screen.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaldevel.helixphone.data.AppDatabase
import com.zaldevel.helixphone.ui.theme.subtext0
import com.zaldevel.helixphone.ui.theme.surface0
import com.zaldevel.helixphone.ui.theme.text
import com.zaldevel.helixphone.viewmodels.MainViewModel
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
fun CallHistoryScreen(viewModel: MainViewModel = viewModel()) {
    val context = LocalContext.current
    // remember keeps one DAO for the life of this composition, so getDatabase is not called again
    // on each recomposition.
    val dao = remember { AppDatabase.getDatabase(context).callRecordDao() }
    // The list renders empty until the flow's first value arrives.
    val calls by dao.getAll().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("History", modifier = Modifier.weight(1f), color = text, fontSize = 24.sp)
            // dao.clear() runs in a coroutine from rememberCoroutineScope, which is cancelled if
            // the screen leaves composition. Once the database changes, the flow above refreshes
            // the list.
            TextButton(onClick = { scope.launch { dao.clear() } }, content = ComposableSingletonsCallHistoryScreen.clearButtonContent)
        }
        LazyColumn {
            // Keying rows by record id keeps each row's identity stable when records are inserted
            // above it or removed.
            items(calls, key = { it.id }) { call ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A record with a blank name is titled by its number.
                        Text(call.name.ifBlank { call.number }, color = text, fontSize = 16.sp)
                        // Builds a subtitle such as "Outgoing · <short date and time> · 2:05" for
                        // 125 seconds. Only the seconds are padded, so minutes can grow past two
                        // digits: 3725 s gives "62:05".
                        Text(
                            "${if (call.isOutbound) "Outgoing" else "Incoming"} · " +
                                "${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(call.startTime))} · " +
                                "${call.durationSeconds / 60}:${"%02d".format(call.durationSeconds % 60)}",
                            color = subtext0,
                            fontSize = 12.sp
                        )
                    }
                    // Redials the stored number as is, through the same path the dial pad uses.
                    IconButton(onClick = { viewModel.makeCall(call.number) }, content = ComposableSingletonsCallHistoryScreen.callIcon)
                }
                HorizontalDivider(color = surface0)
            }
        }
    }
}
