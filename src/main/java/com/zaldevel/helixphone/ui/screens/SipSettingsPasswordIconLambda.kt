/*
 * Draws the show or hide icon for the SIP password field, chosen by the showPassword state that
 * the field shares. A pass whose mask shows no change skips drawing when the composer allows it.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class SipSettingsPasswordIconLambda(
    val showPassword: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            // changed = 2 masks to 2 and leaves here; changed = 3 masks to 3 and draws.
            composer.skipToGroupEnd()
        } else {
            composableLambdaInstance(1672412089, false, @Composable {
                // While the password is shown (true) the icon is VisibilityOff, otherwise
                // Visibility.
                Icon(
                    if (showPassword.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    "Toggle password", Modifier, Color.Transparent
                )
            }).invoke(composer, changed)
        }
    }
}
