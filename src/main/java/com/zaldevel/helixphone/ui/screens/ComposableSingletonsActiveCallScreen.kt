/*
 * Holds fixed pieces of the active call screen. Button contents take a RowScope receiver, and
 * labels and titles take no receiver. Each piece is one lambda in a static field, so every read
 * returns the same instance. None reads or changes shared state, so they can be used in any order.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldevel.helixphone.ui.theme.base
import com.zaldevel.helixphone.ui.theme.mauve
import com.zaldevel.helixphone.ui.theme.text

/**
 * Composable lambdas of the active call screen that capture no state,
 * so each is created only once.
 */
public object ComposableSingletonsActiveCallScreen {
    /**
     * Takes no receiver, so it fits plain content slots. The padding adds 12dp on each side and
     * 4dp above and below, so the text sits in a box 24dp wider and 8dp taller than the bare
     * string.
     */
    @JvmField
    internal val `conferenceLabel`: @Composable () -> Unit = {
      Text(
      text = "CONFERENCE",
      color = base,
      fontSize = 12.sp,
      modifier = Modifier
                          .padding(
                            horizontal = 12.dp,
                            vertical = 4.dp
                          )
      )
    }
    @JvmField
    internal val swapButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Swap",
      color = mauve
      )
    }
    @JvmField
    internal val completeTransferContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Complete Transfer"
      )
    }
    @JvmField
    internal val mergeContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Merge"
      )
    }
    @JvmField
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Cancel"
      )
    }
    /**
     * Lays out a row of icon, then an 8dp gap, then text. With Icon's default size of 24dp, the
     * text starts 32dp from the content's left edge. The icon and the text are both tinted with
     * the theme value text.
     */
    @JvmField
    internal val hangUpButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Default.CallEnd,
        contentDescription = "Hang Up",
        tint = text
        )
        Spacer(
        modifier = Modifier
                  .width(8.dp)
      )
      Text(
        text = "Hang Up",
        fontSize = 18.sp,
        color = text
      )
    }
    @JvmField
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Close",
      color = mauve
      )
    }
    @JvmField
    internal val blindButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Blind"
      )
    }
    @JvmField
    internal val attendedButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Attended"
      )
    }
    /**
     * Draws the same word as cancelButtonContent but is a separate field, so changing one leaves
     * the other as it is.
     */
    @JvmField
    internal val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
      Text(
      text = "Cancel"
      )
    }
    @JvmField
    internal val transferCallTitle: @Composable () -> Unit = {
      Text(
      text = "Transfer Call"
      )
    }
    @JvmField
    internal val transferToLabel: @Composable () -> Unit = {
      Text(
      text = "Transfer to"
      )
    }
}
