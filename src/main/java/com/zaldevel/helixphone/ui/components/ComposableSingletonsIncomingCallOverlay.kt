/*
 * Keeps the icon content of the overlay's reject and answer buttons as two composable lambdas in
 * object fields, each drawing a 36 dp Material call icon, tinted with the theme's text colour for
 * reject and base colour for answer.
 */
package com.zaldevel.helixphone.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldevel.helixphone.ui.theme.base
import com.zaldevel.helixphone.ui.theme.text

/**
 * Button contents for the reject and answer buttons of the incoming call overlay.
 */
internal object ComposableSingletonsIncomingCallOverlay {
    /**
     * The RowScope receiver lets this be passed straight into a button's content slot.
     */
    var rejectButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Reject",
            modifier = Modifier.size(36.dp),
            tint = text
        )
    }

    /**
     * Same 36 dp size as the reject icon, so both buttons show matching icons.
     */
    var answerButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Answer",
            modifier = Modifier.size(36.dp),
            tint = base
        )
    }
}
