/*
 * Supplies the settings screen's password label and the contents of its two action buttons, each
 * stored once in a static field. Both button contents share one layout: an 18dp icon, a 6dp gap,
 * then text in the theme color base. Their labels therefore start 24dp in, and changing one layout
 * without the other makes the two buttons look uneven.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldevel.helixphone.ui.theme.base

/**
 * Composable lambdas of the settings screen that capture no state,
 * so each is created only once.
 */
public object ComposableSingletonsSettingsScreen {
    @JvmField
    internal val passwordLabel: @Composable () -> Unit = {
      Text(
      text = "Password"
      )
    }
    /**
     * Takes RowScope as its receiver, which matches the content slot of Material 3 buttons that
     * lay out their children in a row.
     */
    @JvmField
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
      imageVector = Icons.Default.Save,
      contentDescription = "Save",
      modifier = Modifier
                  .size(18.dp)
      )
      Spacer(
      modifier = Modifier
                  .width(6.dp)
      )
      Text(
      text = "Save",
      color = base
      )
    }
    @JvmField
    internal val registerButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
      imageVector = Icons.Default.PhoneInTalk,
      contentDescription = "Register",
      modifier = Modifier
                  .size(18.dp)
      )
      Spacer(
      modifier = Modifier
                  .width(6.dp)
      )
      Text(
      text = "Save & Register",
      color = base
      )
    }
}
