/*
 * Keeps two composable lambdas as fields of one object, each drawing a Material call icon tinted
 * from the theme colours, so callers reuse the same instances rather than building new lambdas for
 * the answer and reject buttons.
 */
package com.zaldevel.helixphone.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zaldevel.helixphone.ui.theme.green
import com.zaldevel.helixphone.ui.theme.red

/**
 * Icons for the answer and reject buttons of the call waiting banner.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsCallWaitingBanner {
    /**
     * The cast gives the wrapped lambda back its plain composable function type; the object-level
     * UNCHECKED_CAST suppression covers it.
     */
    var answerIcon: @Composable () -> Unit = composableLambdaInstance(
        1026081211, false,
        @Composable {
            Icon(imageVector = Icons.Default.Call, contentDescription = "Answer", tint = green)
        }
    ) as @Composable () -> Unit

    var rejectIcon: @Composable () -> Unit = composableLambdaInstance(
        203485426, false,
        @Composable {
            Icon(imageVector = Icons.Default.CallEnd, contentDescription = "Reject", tint = red)
        }
    ) as @Composable () -> Unit
}
