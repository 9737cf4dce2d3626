/*
 * Draws the expand or collapse arrow of a settings section from a shared Boolean state, tinted
 * with the theme's subtext0 colour. When the mask shows no change and the composer permits
 * skipping, the earlier icon is reused.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.zaldevel.helixphone.ui.theme.subtext0

internal class SettingsSectionIconLambda(
    val expanded: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            // For example, changed = 10 masks to 2 and skips, while changed = 4 masks to 0 and
            // draws.
            composer.skipToGroupEnd()
        } else {
            composableLambdaInstance(-1934261155, false, @Composable {
                // expanded.value is read inside the block, so true draws ExpandLess and false
                // draws ExpandMore; "Toggle" is the content description.
                Icon(
                    if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    "Toggle", Modifier, subtext0
                )
            }).invoke(composer, changed)
        }
    }
}
