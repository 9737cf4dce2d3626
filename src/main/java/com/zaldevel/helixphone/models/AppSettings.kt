package com.zaldevel.helixphone.models

/**
 * Every field has the same default that SettingsRepository reads for a missing key, so
 * AppSettings() equals the settings of an empty store.
 */
data class AppSettings(
    val sip: SipSettings = SipSettings(),
    val webhook: WebhookSettings = WebhookSettings(),
    val crm: CrmSettings = CrmSettings(),
    val recording: RecordingSettings = RecordingSettings(),
    val general: GeneralSettings = GeneralSettings()
)

data class SipSettings(
    val server: String = "",
    val port: Int = 5060,
    val transport: String = "UDP",
    val username: String = "",
    val password: String = "",
    val displayName: String = "",
    val expiry: Int = 3600
)

data class WebhookSettings(val url: String = "", val apiKey: String = "")

data class CrmSettings(val enabled: Boolean = false, val lookupUrl: String = "")

data class RecordingSettings(val enabled: Boolean = false, val uploadUrl: String = "", val apiKey: String = "")

data class GeneralSettings(val autoRegister: Boolean = false, val dndEnabled: Boolean = false)
