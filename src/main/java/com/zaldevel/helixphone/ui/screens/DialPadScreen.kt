/*
 * Provides a dial pad in which a number can be typed into a text field or built with the shared
 * key grid. A backspace button trims the number and a call button hands it to
 * MainViewModel.makeCall. The number lives in saveable state, so it survives configuration
 * changes.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaldevel.helixphone.ui.theme.green
import com.zaldevel.helixphone.ui.theme.text
import com.zaldevel.helixphone.viewmodels.MainViewModel

/**
 * Each string is one row and each character is one key, which gives a grid of four rows of three
 * keys.
 */
private val DIAL_KEYS = listOf("123", "456", "789", "*0#")

/** The 0-9 * # keys in phone order; the dial pad and the in-call DTMF keypad share it. */
@Composable
internal fun KeyGrid(keySize: Dp, fontSize: TextUnit, onKey: (Char) -> Unit) {
    for (row in DIAL_KEYS) {
        Row {
            for (key in row) {
                // Every key is a square of keySize and passes its character to onKey.
                TextButton(onClick = { onKey(key) }, modifier = Modifier.size(keySize)) {
                    Text(key.toString(), color = text, fontSize = fontSize)
                }
            }
        }
    }
}

@Composable
fun DialPadScreen(viewModel: MainViewModel = viewModel()) {
    // rememberSaveable keeps the typed number across activity recreation, such as a rotation.
    var number by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = number,
                onValueChange = { number = it },
                modifier = Modifier.weight(1f),
                label = { Text("Number") },
                singleLine = true
            )
            // dropLast(1) on an empty number returns an empty string, so pressing backspace with
            // nothing typed changes nothing.
            IconButton(onClick = { number = number.dropLast(1) }, content = ComposableSingletonsDialPadScreen.backspaceIcon)
        }
        Spacer(Modifier.height(16.dp))
        // Each key press appends its character. For example, pressing 1, 0, 0, 2 yields "1002".
        KeyGrid(88.dp, 28.sp) { number += it }
        Spacer(Modifier.height(16.dp))
        // An empty or all-space number is ignored. Any other number is passed exactly as typed,
        // without trimming.
        Button(
            onClick = { if (number.isNotBlank()) viewModel.makeCall(number) },
            modifier = Modifier.fillMaxWidth(0.5f).height(56.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = green),
            content = ComposableSingletonsDialPadScreen.callButtonIcon
        )
    }
}
