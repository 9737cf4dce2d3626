/*
 * Builds the recording settings form from the recording section of the app settings and sets up
 * saving. Saving hands the edited value to the view model and then launches a snackbar on the
 * caller's scope, and an unchanged pass can skip all of it.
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

internal class RecordingSettingsSaveLambda(
    val settings: State<AppSettings>,
    val viewModel: SettingsViewModel,
    val scope: CoroutineScope,
    val snackbarHostState: SnackbarHostState
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            // Example: changed = 2 masks to 2 and skips; changed = 0 masks to 0 and renders.
            composer.skipToGroupEnd()
        } else {
            // Taken from the state once per pass and captured by the inner block below.
            val recording = settings.value.recording
            composableLambdaInstance(15924881, false, @Composable { RecordingSettingsForm(recording, {
                // Called first, so showSaved starts only once saveRecordingSettings has returned.
                viewModel.saveRecordingSettings(it)
                showSaved(scope, snackbarHostState, "Recording settings")
            }) }).invoke(composer, changed)
        }
    }
}
