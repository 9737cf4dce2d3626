/*
 * Supplies the speed dial screen's fixed pieces: add, call and remove icons, the Add and Cancel
 * button contents, and the title and labels for adding an entry. Lambdas without a receiver fit
 * icon, title and label slots. Lambdas with a RowScope receiver fit button content. Each one is
 * stored once in a static field.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zaldevel.helixphone.ui.theme.green
import com.zaldevel.helixphone.ui.theme.mauve
import com.zaldevel.helixphone.ui.theme.red

/**
 * Composable lambdas of the speed dial screen that capture no state,
 * so each is created only once.
 */
public object ComposableSingletonsSpeedDialScreen {
    @JvmField
    internal val addIcon: @Composable () -> Unit = {
      Icon(
      imageVector = Icons.Default.Add,
      contentDescription = "Add",
      tint = mauve
      )
    }
    @JvmField
    internal val callIcon: @Composable () -> Unit = {
      Icon(
      imageVector = Icons.Default.Call,
      contentDescription = "Call",
      tint = green
      )
    }
    /**
     * The copy keeps the theme's red but sets alpha to 0.7, so the remove icon draws at 70%
     * opacity. That is softer than the add and call icons, which use their colors at full
     * strength.
     */
    @JvmField
    internal val removeIcon: @Composable () -> Unit = {
      Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Remove",
      tint = red
              .copy(
                alpha = 0.7f
              )
      )
    }
    @JvmField
    internal val addButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Add"
      )
    }
    @JvmField
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Cancel"
      )
    }
    @JvmField
    internal val addSpeedDialTitle: @Composable () -> Unit = {
      Text(
      text = "Add Speed Dial"
      )
    }
    @JvmField
    internal val nameLabel: @Composable () -> Unit = {
      Text(
      text = "Name"
      )
    }
    @JvmField
    internal val numberLabel: @Composable () -> Unit = {
      Text(
      text = "Number"
      )
    }
}
