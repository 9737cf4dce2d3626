/*
 * Keeps the app's settings in a Preferences DataStore reached through context.dataStore and turns
 * them into model objects. On the read side, appSettingsFlow maps each stored snapshot into one
 * AppSettings tree, filling defaults for absent keys, and the per-section flows are cut from that
 * tree. On the write side, each update method writes every field of its section inside one edit
 * transaction, while setDnd and updateSpeedDialEntries touch a single key. getAppSettings takes a
 * one-off snapshot of the same mapping for callers that cannot collect a flow.
 */
package com.zaldevel.helixphone.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zaldevel.helixphone.models.AppSettings
import com.zaldevel.helixphone.models.CrmSettings
import com.zaldevel.helixphone.models.GeneralSettings
import com.zaldevel.helixphone.models.RecordingSettings
import com.zaldevel.helixphone.models.SipSettings
import com.zaldevel.helixphone.models.WebhookSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    /**
     * These strings are the names under which values are stored, so renaming one makes the saved
     * value unreadable and the read side falls back to its default.
     */
    private object Keys {
        val SIP_SERVER = stringPreferencesKey("sip_server")
        val SIP_PORT = intPreferencesKey("sip_port")
        val SIP_TRANSPORT = stringPreferencesKey("sip_transport")
        val SIP_USERNAME = stringPreferencesKey("sip_username")
        val SIP_PASSWORD = stringPreferencesKey("sip_password")
        val SIP_DISPLAY_NAME = stringPreferencesKey("sip_display_name")
        val SIP_EXPIRY = intPreferencesKey("sip_expiry")
        val WEBHOOK_URL = stringPreferencesKey("webhook_url")
        val WEBHOOK_API_KEY = stringPreferencesKey("webhook_api_key")
        val CRM_ENABLED = booleanPreferencesKey("crm_enabled")
        val CRM_LOOKUP_URL = stringPreferencesKey("crm_lookup_url")
        val RECORDING_ENABLED = booleanPreferencesKey("recording_enabled")
        val RECORDING_UPLOAD_URL = stringPreferencesKey("recording_upload_url")
        val RECORDING_API_KEY = stringPreferencesKey("recording_api_key")
        val AUTO_REGISTER = booleanPreferencesKey("auto_register")
        val DND_ENABLED = booleanPreferencesKey("dnd_enabled")
        val SPEED_DIAL_ENTRIES = stringPreferencesKey("speed_dial_entries")
    }

    /**
     * Every DataStore emission rebuilds the whole tree, and a missing key takes its default; on a
     * fresh store this gives port 5060, transport "UDP", expiry 3600, empty strings and every
     * boolean false.
     */
    val appSettingsFlow: Flow<AppSettings> = context.dataStore.data.map { prefs ->
        AppSettings(
            sip = SipSettings(
                server = prefs[Keys.SIP_SERVER] ?: "",
                port = prefs[Keys.SIP_PORT] ?: 5060,
                transport = prefs[Keys.SIP_TRANSPORT] ?: "UDP",
                username = prefs[Keys.SIP_USERNAME] ?: "",
                password = prefs[Keys.SIP_PASSWORD] ?: "",
                displayName = prefs[Keys.SIP_DISPLAY_NAME] ?: "",
                expiry = prefs[Keys.SIP_EXPIRY] ?: 3600
            ),
            webhook = WebhookSettings(
                url = prefs[Keys.WEBHOOK_URL] ?: "",
                apiKey = prefs[Keys.WEBHOOK_API_KEY] ?: ""
            ),
            crm = CrmSettings(
                enabled = prefs[Keys.CRM_ENABLED] ?: false,
                lookupUrl = prefs[Keys.CRM_LOOKUP_URL] ?: ""
            ),
            recording = RecordingSettings(
                enabled = prefs[Keys.RECORDING_ENABLED] ?: false,
                uploadUrl = prefs[Keys.RECORDING_UPLOAD_URL] ?: "",
                apiKey = prefs[Keys.RECORDING_API_KEY] ?: ""
            ),
            general = GeneralSettings(
                autoRegister = prefs[Keys.AUTO_REGISTER] ?: false,
                dndEnabled = prefs[Keys.DND_ENABLED] ?: false
            )
        )
    }

    /**
     * Because these section flows map appSettingsFlow, they also emit when a key in another
     * section changes, repeating an equal value.
     */
    val sipSettingsFlow: Flow<SipSettings> = appSettingsFlow.map { it.sip }

    val webhookSettingsFlow: Flow<WebhookSettings> = appSettingsFlow.map { it.webhook }

    val crmSettingsFlow: Flow<CrmSettings> = appSettingsFlow.map { it.crm }

    val recordingSettingsFlow: Flow<RecordingSettings> = appSettingsFlow.map { it.recording }

    val generalSettingsFlow: Flow<GeneralSettings> = appSettingsFlow.map { it.general }

    /**
     * Reads the key directly instead of going through appSettingsFlow, with the same false default
     * as general.dndEnabled so both views agree.
     */
    val dndFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.DND_ENABLED] ?: false
    }

    val autoRegisterFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.AUTO_REGISTER] ?: false
    }

    /**
     * Kept as raw text that this class never parses; "[]" is returned until something is saved.
     */
    val speedDialEntriesFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.SPEED_DIAL_ENTRIES] ?: "[]"
    }

    suspend fun updateSipSettings(settings: SipSettings) {
        // Writing all seven keys in one edit means collectors see the new section at once rather
        // than field by field; edit suspends until the change is stored.
        context.dataStore.edit { prefs ->
            prefs[Keys.SIP_SERVER] = settings.server
            prefs[Keys.SIP_PORT] = settings.port
            prefs[Keys.SIP_TRANSPORT] = settings.transport
            prefs[Keys.SIP_USERNAME] = settings.username
            prefs[Keys.SIP_PASSWORD] = settings.password
            prefs[Keys.SIP_DISPLAY_NAME] = settings.displayName
            prefs[Keys.SIP_EXPIRY] = settings.expiry
        }
    }

    /**
     * Both webhook fields are overwritten, so an empty apiKey here clears the saved one.
     */
    suspend fun updateWebhookSettings(settings: WebhookSettings) {
        context.dataStore.edit { prefs ->
            prefs[Keys.WEBHOOK_URL] = settings.url
            prefs[Keys.WEBHOOK_API_KEY] = settings.apiKey
        }
    }

    suspend fun updateCrmSettings(settings: CrmSettings) {
        context.dataStore.edit { prefs ->
            prefs[Keys.CRM_ENABLED] = settings.enabled
            prefs[Keys.CRM_LOOKUP_URL] = settings.lookupUrl
        }
    }

    suspend fun updateRecordingSettings(settings: RecordingSettings) {
        context.dataStore.edit { prefs ->
            prefs[Keys.RECORDING_ENABLED] = settings.enabled
            prefs[Keys.RECORDING_UPLOAD_URL] = settings.uploadUrl
            prefs[Keys.RECORDING_API_KEY] = settings.apiKey
        }
    }

    /**
     * Overwrites both general flags, whereas setDnd below leaves autoRegister untouched.
     */
    suspend fun updateGeneralSettings(settings: GeneralSettings) {
        context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_REGISTER] = settings.autoRegister
            prefs[Keys.DND_ENABLED] = settings.dndEnabled
        }
    }

    suspend fun setDnd(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DND_ENABLED] = enabled
        }
    }

    /**
     * The text is saved unchecked, so whatever is passed here is what speedDialEntriesFlow later
     * emits.
     */
    suspend fun updateSpeedDialEntries(json: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SPEED_DIAL_ENTRIES] = json
        }
    }

    /**
     * first() takes a single value and then stops collecting, so the result reflects the stored
     * state at that moment, defaults included, and does not update afterwards.
     */
    suspend fun getAppSettings(): AppSettings {
        return appSettingsFlow.first()
    }
}
