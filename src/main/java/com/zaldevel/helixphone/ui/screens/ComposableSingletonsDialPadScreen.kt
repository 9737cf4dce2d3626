/*
 * Supplies the dial pad's backspace icon and the icon for its call button, each stored once in a
 * static field.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zaldevel.helixphone.ui.theme.text

/**
 * Composable lambdas of the dial pad screen that capture no state,
 * so each is created only once.
 */
public object ComposableSingletonsDialPadScreen {
    /**
     * The copy keeps the text color but sets its alpha to 0.6, so the icon draws at 60% opacity.
     */
    @JvmField
    internal val backspaceIcon: @Composable () -> Unit = {
      Icon(
      imageVector = Icons.Default.Backspace,
      contentDescription = "Backspace",
      tint = text
              .copy(
                alpha = 0.6f
              )
      )
    }
    /**
     * Unlike the fixed tints elsewhere, this tint is read from MaterialTheme during composition,
     * so it follows the color scheme of the enclosing theme.
     */
    @JvmField
    internal val callButtonIcon: @Composable RowScope.() -> Unit = {
      Icon(
      imageVector = Icons.Default.Call,
      contentDescription = "Call",
      tint = MaterialTheme.colorScheme.background
      )
    }
}
