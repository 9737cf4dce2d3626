/*
 * Exposes the stored app settings to the UI as a StateFlow and passes per-section edits to
 * SettingsRepository. Reads come from the repository's appSettingsFlow into appSettings. Each save
 * method launches a coroutine in viewModelScope that calls the matching repository update, so the
 * write runs in the background and is cancelled with the ViewModel.
 */
package com.zaldevel.helixphone.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaldevel.helixphone.data.SettingsRepository
import com.zaldevel.helixphone.models.AppSettings
import com.zaldevel.helixphone.models.CrmSettings
import com.zaldevel.helixphone.models.GeneralSettings
import com.zaldevel.helixphone.models.RecordingSettings
import com.zaldevel.helixphone.models.SipSettings
import com.zaldevel.helixphone.models.WebhookSettings
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository(application)

    /**
     * Until the repository emits, collectors see a default AppSettings(). Collection stops 5
     * seconds after the last subscriber leaves, so a short gap such as a screen rotation does not
     * restart it.
     */
    val appSettings: StateFlow<AppSettings> = repository.appSettingsFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = AppSettings()
        )

    /**
     * Unlike the other save methods, this one returns the launched Job, so a caller can wait for
     * or cancel the write.
     */
    fun saveSipSettings(settings: SipSettings) =
        viewModelScope.launch {
            repository.updateSipSettings(settings)
        }

    fun saveWebhookSettings(settings: WebhookSettings) {
        viewModelScope.launch {
            repository.updateWebhookSettings(settings)
        }
    }

    fun saveCrmSettings(settings: CrmSettings) {
        viewModelScope.launch {
            repository.updateCrmSettings(settings)
        }
    }

    fun saveRecordingSettings(settings: RecordingSettings) {
        viewModelScope.launch {
            repository.updateRecordingSettings(settings)
        }
    }

    fun saveGeneralSettings(settings: GeneralSettings) {
        viewModelScope.launch {
            repository.updateGeneralSettings(settings)
        }
    }
}
