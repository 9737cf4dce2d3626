package com.zaldevel.helixphone.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Empty composable slots used by the status selector.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$StatusSelectorKt` {
    /**
     * This draws nothing, so it fills a composable slot without adding content.
     */
    var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        -461743135, false,
        @Composable {
        }
    ) as @Composable () -> Unit

    /**
     * This is also empty but is kept as a separate instance from lambda_1.
     */
    var lambda_2: @Composable () -> Unit = composableLambdaInstance(
        1473062170, false,
        @Composable {
        }
    ) as @Composable () -> Unit
}
