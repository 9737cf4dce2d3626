/*
 * Shows the SIP settings form from the app settings state and saves its edits. The form's callback
 * first stores the new SIP section through the view model, then shows a "SIP settings" snackbar on
 * the given scope.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zaldevel.helixphone.models.AppSettings
import com.zaldevel.helixphone.viewmodels.SettingsViewModel
import kotlinx.coroutines.CoroutineScope

internal class SipSettingsSaveLambda(
    val settings: State<AppSettings>,
    val viewModel: SettingsViewModel,
    val scope: CoroutineScope,
    val snackbarHostState: SnackbarHostState
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            // changed = 6 masks to 2 and skips; changed = 7 masks to 3 and renders.
            composer.skipToGroupEnd()
        } else {
            // Read outside the block so the form is given this pass's SIP section.
            val sip = settings.value.sip
            composableLambdaInstance(15901124, false, @Composable { SipSettingsForm(sip, {
                // Must run before showSaved so the snackbar follows the save call.
                viewModel.saveSipSettings(it)
                showSaved(scope, snackbarHostState, "SIP settings")
            }) }).invoke(composer, changed)
        }
    }
}
