package com.zaldevel.helixphone.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Empty composable slots used by the status selector.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsStatusSelector {
    /**
     * This draws nothing, so it fills a composable slot without adding content.
     */
    var emptyLeadingIcon: @Composable () -> Unit = composableLambdaInstance(
        -461743135, false,
        @Composable {
        }
    ) as @Composable () -> Unit

    /**
     * This is also empty but is kept as a separate instance from emptyLeadingIcon.
     */
    var emptyTrailingIcon: @Composable () -> Unit = composableLambdaInstance(
        1473062170, false,
        @Composable {
        }
    ) as @Composable () -> Unit
}
