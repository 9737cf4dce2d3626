/*
 * Wraps a call to saveSettingsDrafts as a no-argument function for callers that want () -> Unit,
 * such as a click handler. The save callback and seven mutable state holders are captured at
 * construction, and every invoke passes the same holders, so it sees their values at the time of
 * the call.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.runtime.MutableState
import com.zaldevel.helixphone.models.AppSettings
import com.zaldevel.helixphone.models.CrmSettings
import com.zaldevel.helixphone.models.GeneralSettings
import com.zaldevel.helixphone.models.RecordingSettings
import com.zaldevel.helixphone.models.SipSettings
import com.zaldevel.helixphone.models.WebhookSettings

class SaveSettingsDraftsLambda(
    val onSave: (AppSettings) -> Unit,
    val sipDraft: MutableState<SipSettings>,
    val webhookDraft: MutableState<WebhookSettings>,
    val crmDraft: MutableState<CrmSettings>,
    val recordingDraft: MutableState<RecordingSettings>,
    val generalDraft: MutableState<GeneralSettings>,
    val expandedSip: MutableState<Boolean>,
    val showPassword: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        // Passes the holders rather than their values, in constructor order.
        saveSettingsDrafts(onSave, sipDraft, webhookDraft, crmDraft, recordingDraft, generalDraft, expandedSip, showPassword)
    }
}
