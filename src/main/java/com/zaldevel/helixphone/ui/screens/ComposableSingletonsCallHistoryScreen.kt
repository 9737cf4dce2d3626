/*
 * Supplies two fixed pieces of the call history screen: a red Clear label, which takes a RowScope
 * receiver for button content, and a green call icon with no receiver. Both sit in static fields,
 * so every read returns the same lambda.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldevel.helixphone.ui.theme.green
import com.zaldevel.helixphone.ui.theme.red

/**
 * Composable lambdas of the call history screen that capture no state,
 * so each is created only once.
 */
public object ComposableSingletonsCallHistoryScreen {
    @JvmField
    internal val clearButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Clear",
      color = red
      )
    }
    /**
     * Overrides Icon's default size of 24dp with 20dp.
     */
    @JvmField
    internal val callIcon: @Composable () -> Unit = {
      Icon(
      imageVector = Icons.Default.Call,
      contentDescription = "Call",
      modifier = Modifier
                  .size(20.dp),
      tint = green
      )
    }
}
