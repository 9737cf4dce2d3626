/*
 * Renders the settings page as five collapsible cards, each holding a form for one part of the app
 * settings. SettingsScreen reads the current settings from the view model's flow and hands each
 * form its slice together with a save callback. Each form copies its slice into local draft state
 * keyed on that slice, so when a different value arrives the drafts are rebuilt from it. A form's
 * save button builds a fresh settings object from the drafts and passes it up; the screen then
 * calls the matching view-model save and shows a short snackbar through showSaved. Only the SIP
 * form takes a suspending callback, which lets its Save & Register button wait for the write
 * before asking the service to register.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaldevel.helixphone.models.AppSettings
import com.zaldevel.helixphone.models.CrmSettings
import com.zaldevel.helixphone.models.GeneralSettings
import com.zaldevel.helixphone.models.RecordingSettings
import com.zaldevel.helixphone.models.SipSettings
import com.zaldevel.helixphone.models.WebhookSettings
import com.zaldevel.helixphone.services.SipService
import com.zaldevel.helixphone.ui.theme.base
import com.zaldevel.helixphone.ui.theme.green
import com.zaldevel.helixphone.ui.theme.mauve
import com.zaldevel.helixphone.ui.theme.subtext1
import com.zaldevel.helixphone.ui.theme.surface0
import com.zaldevel.helixphone.ui.theme.text
import com.zaldevel.helixphone.viewmodels.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(viewModel: SettingsViewModel = viewModel()) {
    // collectAsState recomposes the screen on every new emission, and each form below receives
    // only its own slice, so a section's drafts are reset only when its slice differs from the one
    // it was keyed on.
    val appSettings by viewModel.appSettings.collectAsState()
    val scrollState = rememberScrollState()
    // A single remembered host is shared by all five sections through showSaved, so their messages
    // replace one another instead of stacking.
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is tied to the screen's composition; coroutines launched from it, snackbars
    // included, are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = base
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .padding(16.dp)
        ) {
            Text("Settings", fontSize = 24.sp, color = text)
            Spacer(Modifier.height(16.dp))

            // SIP Settings
            SettingsSection(title = "SIP Configuration", icon = Icons.Default.Phone) {
                // The write runs in the view model's scope, so leaving the screen does not cancel
                // it. The snackbar follows once the write has finished.
                SipSettingsForm(
                    settings = appSettings.sip,
                    onSave = { viewModel.saveSipSettings(it).join(); showSaved(scope, snackbarHostState, "SIP") }
                )
            }

            // Webhook Settings
            SettingsSection(title = "Webhook", icon = Icons.Default.Cloud) {
                // The webhook callback is not suspending, so the screen starts its own coroutine
                // here and runs the save call and then the snackbar inside it.
                WebhookSettingsForm(
                    settings = appSettings.webhook,
                    onSave = { scope.launch { viewModel.saveWebhookSettings(it); showSaved(scope, snackbarHostState, "Webhook") } }
                )
            }

            // CRM Settings
            SettingsSection(title = "CRM Integration", icon = Icons.Default.OpenInBrowser) {
                // Same pattern as the webhook section; the name given to showSaved becomes the
                // message text, for example "CRM saved".
                CrmSettingsForm(
                    settings = appSettings.crm,
                    onSave = { scope.launch { viewModel.saveCrmSettings(it); showSaved(scope, snackbarHostState, "CRM") } }
                )
            }

            // Recording Settings
            SettingsSection(title = "Call Recording", icon = Icons.Default.FiberManualRecord) {
                // Same launch-then-snackbar pattern, labelled "Recording".
                RecordingSettingsForm(
                    settings = appSettings.recording,
                    onSave = { scope.launch { viewModel.saveRecordingSettings(it); showSaved(scope, snackbarHostState, "Recording") } }
                )
            }

            // General Settings
            SettingsSection(title = "General", icon = Icons.Default.Settings) {
                // Same pattern again; the General form carries only two switches.
                GeneralSettingsForm(
                    settings = appSettings.general,
                    onSave = { scope.launch { viewModel.saveGeneralSettings(it); showSaved(scope, snackbarHostState, "General") } }
                )
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Launches rather than suspends because showSnackbar suspends until the message is gone, and
 * callers should not be held up for that long.
 */
internal fun showSaved(scope: CoroutineScope, state: SnackbarHostState, section: String) {
    scope.launch {
        // showSnackbar waits behind any snackbar already showing, so dismissing the current one
        // first makes the new message appear at once; saving SIP and then Webhook in quick
        // succession swaps "SIP saved" for "Webhook saved" right away.
        state.currentSnackbarData?.dismiss()
        state.showSnackbar("$section saved", duration = SnackbarDuration.Short)
    }
}

@Composable
private fun SettingsSection(
    title: String,
    icon: ImageVector,
    content: @Composable () -> Unit
) {
    // Not keyed on anything and starts false, so every card opens collapsed and each card tracks
    // its own flag.
    var expanded by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = surface0)
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(icon, contentDescription = title, modifier = Modifier.size(24.dp), tint = mauve)
                Spacer(Modifier.width(12.dp))
                Text(title, modifier = Modifier.weight(1f), color = text, fontSize = 16.sp)
                IconButton(onClick = { expanded = !expanded }) {
                    Icon(
                        if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = if (expanded) "Collapse" else "Expand",
                        tint = text
                    )
                }
            }
            // The form is composed only while expanded, so collapsing a card drops its remembered
            // drafts and any unsaved edits, which are rebuilt from the stored settings on the next
            // expand.
            if (expanded) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    content()
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

@Composable
internal fun SipSettingsForm(settings: SipSettings, onSave: suspend (SipSettings) -> Unit) {
    // This scope belongs to the form, so collapsing the card cancels any save still in flight
    // here; a pending Save & Register then never reaches register().
    val scope = rememberCoroutineScope()
    // Keying on settings rebuilds every draft when a different SipSettings arrives, for example
    // after a save is stored and emitted back.
    var server by remember(settings) { mutableStateOf(settings.server) }
    // Port is held as text so the field can be empty or half typed; it is parsed only when
    // buildSettings runs.
    var port by remember(settings) { mutableStateOf(settings.port.toString()) }
    var transport by remember(settings) { mutableStateOf(settings.transport) }
    var username by remember(settings) { mutableStateOf(settings.username) }
    var password by remember(settings) { mutableStateOf(settings.password) }
    var displayName by remember(settings) { mutableStateOf(settings.displayName) }
    var expiry by remember(settings) { mutableStateOf(settings.expiry.toString()) }
    // Left unkeyed so the visibility choice survives a reload of the settings while the form stays
    // composed.
    var showPassword by remember { mutableStateOf(false) }

    SettingsTextField("SIP Server", server) { server = it }
    SettingsTextField("Port", port, KeyboardType.Number) { port = it }

    // Transport
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Transport:", color = subtext1, fontSize = 14.sp)
        Spacer(Modifier.width(16.dp))
        // Only these two values can be picked; if the stored transport is neither, no button shows
        // as selected and the stored value is saved back unchanged until one is clicked.
        for (t in listOf("UDP", "TCP")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = transport == t,
                    onClick = { transport = t }
                )
                Text(t, color = text, fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
            }
        }
    }

    SettingsTextField("Username", username) { username = it }

    // Password with toggle
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text("Password") },
        trailingIcon = {
            IconButton(onClick = { showPassword = !showPassword }) {
                Icon(
                    if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = "Toggle password visibility",
                    tint = subtext1
                )
            }
        },
        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true
    )

    SettingsTextField("Display Name", displayName) { displayName = it }
    SettingsTextField("Registration Expiry (s)", expiry, KeyboardType.Number) { expiry = it }

    Spacer(Modifier.height(8.dp))
    // Both buttons share this builder, which reads the drafts as they stand at click time. Text
    // that does not parse falls back to a default: port "8080" gives 8080, while "" or "50a" gives
    // 5060, and an empty expiry gives 3600. No range check is applied to either number.
    fun buildSettings() = SipSettings(
        server = server,
        port = port.toIntOrNull() ?: 5060,
        transport = transport,
        username = username,
        password = password,
        displayName = displayName,
        expiry = expiry.toIntOrNull() ?: 3600
    )
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // onSave is awaited inside the form's own scope, which is why this button launches instead
        // of calling it directly.
        Button(
            onClick = { scope.launch { onSave(buildSettings()) } },
            colors = ButtonDefaults.buttonColors(containerColor = mauve)
        ) {
            Icon(Icons.Default.Save, "Save", Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Save SIP", color = base)
        }
        // register() is called once onSave has written the settings. If SipService.instance is
        // null, the settings are still saved and no registration happens.
        Button(
            onClick = {
                scope.launch {
                    onSave(buildSettings())
                    SipService.instance?.register()
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = green)
        ) {
            Icon(Icons.Default.VpnKey, "Save & Register", Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Save & Register", color = base)
        }
    }
}

@Composable
internal fun WebhookSettingsForm(settings: WebhookSettings, onSave: (WebhookSettings) -> Unit) {
    // Both drafts are keyed on settings, so a newly stored WebhookSettings replaces any edits made
    // here.
    var url by remember(settings) { mutableStateOf(settings.url) }
    var apiKey by remember(settings) { mutableStateOf(settings.apiKey) }

    SettingsTextField("Webhook URL", url) { url = it }
    SettingsTextField("API Key", apiKey) { apiKey = it }

    Spacer(Modifier.height(8.dp))
    // Arguments are positional, so their order has to match the WebhookSettings constructor.
    SaveButton("Webhook") { onSave(WebhookSettings(url, apiKey)) }
}

@Composable
internal fun CrmSettingsForm(settings: CrmSettings, onSave: (CrmSettings) -> Unit) {
    var enabled by remember(settings) { mutableStateOf(settings.enabled) }
    var lookupUrl by remember(settings) { mutableStateOf(settings.lookupUrl) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Enable CRM", modifier = Modifier.weight(1f), color = text)
        Switch(checked = enabled, onCheckedChange = { enabled = it })
    }

    // Hiding the field does not clear lookupUrl; the last typed value is saved even while CRM is
    // disabled.
    if (enabled) {
        SettingsTextField("Lookup URL (use {phone} placeholder)", lookupUrl) { lookupUrl = it }
    }

    Spacer(Modifier.height(8.dp))
    SaveButton("CRM") { onSave(CrmSettings(enabled, lookupUrl)) }
}

@Composable
internal fun RecordingSettingsForm(settings: RecordingSettings, onSave: (RecordingSettings) -> Unit) {
    var enabled by remember(settings) { mutableStateOf(settings.enabled) }
    var uploadUrl by remember(settings) { mutableStateOf(settings.uploadUrl) }
    var apiKey by remember(settings) { mutableStateOf(settings.apiKey) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Enable Recording", modifier = Modifier.weight(1f), color = text)
        Switch(checked = enabled, onCheckedChange = { enabled = it })
    }

    if (enabled) {
        SettingsTextField("Upload URL", uploadUrl) { uploadUrl = it }
        SettingsTextField("API Key", apiKey) { apiKey = it }
    }

    Spacer(Modifier.height(8.dp))
    // The upload URL and API key are saved as they stand whether or not recording is enabled,
    // because the switch only hides their fields.
    SaveButton("Recording") { onSave(RecordingSettings(enabled, uploadUrl, apiKey)) }
}

@Composable
internal fun GeneralSettingsForm(settings: GeneralSettings, onSave: (GeneralSettings) -> Unit) {
    // Both switches are keyed on settings like the other forms and reset when a different
    // GeneralSettings arrives.
    var autoRegister by remember(settings) { mutableStateOf(settings.autoRegister) }
    var dnd by remember(settings) { mutableStateOf(settings.dndEnabled) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Auto Register on Start", modifier = Modifier.weight(1f), color = text)
        Switch(checked = autoRegister, onCheckedChange = { autoRegister = it })
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Do Not Disturb", modifier = Modifier.weight(1f), color = text)
        Switch(checked = dnd, onCheckedChange = { dnd = it })
    }

    Spacer(Modifier.height(8.dp))
    // Positional arguments again: autoRegister first, then the do-not-disturb flag.
    SaveButton("General") { onSave(GeneralSettings(autoRegister, dnd)) }
}

@Composable
private fun SaveButton(label: String, onClick: () -> Unit) {
    // Shared by every form except SIP, whose buttons need a coroutine. The label completes the
    // text, so "CRM" shows "Save CRM", and the click runs synchronously on the caller's callback.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = mauve)
    ) {
        Icon(Icons.Default.Save, "Save", Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Save $label", color = base)
    }
}

@Composable
private fun SettingsTextField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    // keyboardType only picks the soft keyboard layout and does not filter characters, so the
    // number fields can still hold non-digits; the SIP parse defaults cover that case.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true
    )
}

/**
 * Saves every section at once from the drafts' current values. The expanded and password-visibility
 * flags are view state and are left as they are.
 */
internal fun saveSettingsDrafts(
    onSave: (AppSettings) -> Unit,
    sipDraft: MutableState<SipSettings>,
    webhookDraft: MutableState<WebhookSettings>,
    crmDraft: MutableState<CrmSettings>,
    recordingDraft: MutableState<RecordingSettings>,
    generalDraft: MutableState<GeneralSettings>,
    expandedSip: MutableState<Boolean>,
    showPassword: MutableState<Boolean>
) {
    // Each draft's value is read once at call time and passed by position, so the order must stay
    // sip, webhook, crm, recording, general to match the AppSettings constructor.
    onSave(AppSettings(sipDraft.value, webhookDraft.value, crmDraft.value, recordingDraft.value, generalDraft.value))
}
