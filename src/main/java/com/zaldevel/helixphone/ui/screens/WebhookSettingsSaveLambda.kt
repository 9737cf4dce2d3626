/*
 * Renders the webhook settings form from the app settings state and wires its save action. On
 * save, the edited webhook section is passed to the view model and then a confirmation snackbar is
 * started on the caller's coroutine scope.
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

internal class WebhookSettingsSaveLambda(
    val settings: State<AppSettings>,
    val viewModel: SettingsViewModel,
    val scope: CoroutineScope,
    val snackbarHostState: SnackbarHostState
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            // For instance, changed = 2 masks to 2 and skips; changed = 1 masks to 1 and renders.
            composer.skipToGroupEnd()
        } else {
            // Taken once per pass; the form keeps this value until a later pass rereads it.
            val webhook = settings.value.webhook
            composableLambdaInstance(15909043, false, @Composable { WebhookSettingsForm(webhook, {
                // Runs before the snackbar, so the confirmation follows saveWebhookSettings.
                viewModel.saveWebhookSettings(it)
                showSaved(scope, snackbarHostState, "Webhook settings")
            }) }).invoke(composer, changed)
        }
    }
}
