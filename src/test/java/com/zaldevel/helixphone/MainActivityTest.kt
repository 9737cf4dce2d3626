/*
 * Tests MainActivity under Robolectric through Compose test rules. The tests cover the first
 * screen and the Settings tab, auto-register starting the foreground service, and saving the SIP
 * section from the settings form. Settings are seeded and then checked through a separate
 * SettingsRepository before and after the UI acts.
 */
package com.zaldevel.helixphone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldevel.helixphone.data.SettingsRepository
import com.zaldevel.helixphone.models.GeneralSettings
import com.zaldevel.helixphone.models.SipSettings
import com.zaldevel.helixphone.services.SipForegroundService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test and exposes it to the finders below.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Seeds settings for the activity to read and reads back what the UI saved.
     */
    private val repository = SettingsRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun startShowsMainScreenAndSettingsTab() {
        compose.onNodeWithText("Not registered").assertExists()
        compose.onNodeWithText("Status: Offline").assertExists()
        for (tab in listOf("Dial pad", "History", "Speed dial")) compose.onNodeWithText(tab).assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("SIP Configuration").assertExists()
    }

    @Test
    fun autoRegisterStartsTheForegroundService() {
        // The flag is written before the activity is recreated, so the new instance starts with
        // auto-register on.
        runBlocking { repository.updateGeneralSettings(GeneralSettings(autoRegister = true)) }
        compose.activityRule.scenario.recreate()
        compose.waitUntil(5_000) {
            // peekNextStartedService looks at the next service intent Robolectric recorded without
            // consuming it. The wait ends once that intent carries ACTION_START.
            shadowOf(compose.activity.application).peekNextStartedService()?.action == SipForegroundService.ACTION_START
        }
    }

    @Test
    fun sipSectionSavesThroughTheSettingsScreen() {
        runBlocking { repository.updateSipSettings(SipSettings(port = 5080)) }
        compose.onNodeWithText("Settings").performClick()
        // The steps below expect the first Expand button to open the SIP fields.
        compose.onAllNodesWithContentDescription("Expand")[0].performClick()
        // The form shows the stored values once they are read; typing before that would be reset.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("5080").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("SIP Server").performTextReplacement("127.0.0.1")
        // A port with a non-digit character is entered on purpose. The assertion below expects
        // 5060 to be stored, not the seeded 5080.
        compose.onNodeWithText("Port").performTextReplacement("50a")
        compose.onNodeWithText("Username").performTextReplacement("alice")
        compose.onNodeWithText("127.0.0.1").assertExists()
        // The button may lie below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Save SIP").performScrollTo().performClick()
        compose.waitForIdle()
        // The write resumes on the main thread: waitFor runs its looper while it waits, waitUntil does not
        waitFor("the SIP settings saved") { runBlocking { repository.sipSettingsFlow.first().server == "127.0.0.1" } }
        val saved = runBlocking { repository.sipSettingsFlow.first() }
        assertEquals(5060, saved.port)
        assertEquals("alice", saved.username)
        // The save's confirmation text must appear within five seconds.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("SIP saved").fetchSemanticsNodes().isNotEmpty() }
    }
}
