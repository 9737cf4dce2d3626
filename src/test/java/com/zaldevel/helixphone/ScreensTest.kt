/*
 * Drives MainActivity's tabs and call screens through the Compose UI while a SipPeer and an
 * RtpPeer on loopback play the server and the remote party. The tests cover the dial pad call and
 * hang up, saving and registering from Settings, the history list, speed dial, the presence
 * selector with DND, and rejecting a waiting second call. Each test first registers or starts the
 * service through LoopbackSipTest. It then acts on the screen and checks both what is shown and
 * the SIP messages the peer receives. Waits use waitFor so the main looper keeps running.
 */
package com.zaldevel.helixphone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldevel.helixphone.data.AppDatabase
import com.zaldevel.helixphone.models.UserPresenceStatus
import com.zaldevel.helixphone.services.SipService
import com.zaldevel.helixphone.sip.SipMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The main screen's tabs and the call screens, driven as a user would, with a SIP peer on loopback. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SpeakerShadow::class], qualifiers = "w411dp-h891dp")
class ScreensTest : LoopbackSipTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Returns false instead of failing when nothing matches, so it can be polled.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Example: waitShown("Hang Up") polls up to five seconds for a node with exactly that text.
     */
    private fun waitShown(text: String) = waitFor("\"$text\" shown") { shown(text) }

    /** The peer answers the app's next INVITE; returns it once the active call screen shows. */
    private fun answerNextInvite(): SipMessage {
        // Waits for the app's INVITE, then answers it with the RTP peer's SDP and a Contact at the
        // SIP peer's port.
        val invite = peer.request("INVITE")
        peer.reply(invite, 200, "OK", media.sdp(), "Contact" to "<sip:x@127.0.0.1:${peer.port}>")
        waitShown("Hang Up")
        return invite
    }

    @Test
    fun dialPadPlacesTheCallAndTheCallScreenHangsUp() {
        registered()
        waitShown("Registered")
        // Each digit is typed with its grid button, so the number is built by the key grid rather
        // than the text field.
        for (key in "1002") compose.onNodeWithText(key.toString()).performClick()
        compose.onNodeWithContentDescription("Call").performClick()
        assertEquals("sip:1002@127.0.0.1", answerNextInvite().requestUri)
        compose.onNodeWithText("Hang Up").performClick()
        // Answers the BYE that Hang Up sends. The dial pad tab must then be back.
        peer.reply(peer.request("BYE"), 200, "OK")
        waitShown("Dial pad")
    }

    @Test
    fun saveAndRegisterRegistersWithTheSavedSettings() {
        // Settings are stored and the service is created but not registered, so the only REGISTER
        // comes from the button.
        start()
        compose.onNodeWithText("Settings").performClick()
        compose.onAllNodesWithContentDescription("Expand")[0].performClick()
        // The stored username appearing shows the form has loaded. Typing before that would be
        // overwritten.
        waitShown("alice")
        compose.onNodeWithText("Username").performTextReplacement("bob")
        compose.onNodeWithText("Save & Register").performScrollTo().performClick()
        // The write is slower than register's 300 ms debounce (the main thread is held here)
        Thread.sleep(600)
        waitShown("SIP saved")
        // The REGISTER's To header must carry the newly saved username.
        assertEquals("<sip:bob@127.0.0.1>", peer.request("REGISTER").to)
    }

    @Test
    fun historyListsFinishedCallsCallsBackAndClears() {
        // The database outlives a test; start from an empty history
        runBlocking { AppDatabase.getDatabase(app).callRecordDao().clear() }
        val s = registered()
        s.makeCall("1003")
        answerNextInvite()
        compose.onNodeWithText("Hang Up").performClick()
        // The BYE is taken but left unanswered, which is enough for the call to end on the app's
        // side.
        peer.request("BYE")
        waitShown("History")
        compose.onNodeWithText("History").performClick()
        waitShown("1003")
        // Exactly one row labelled Outgoing, which is the call just made.
        waitFor("outgoing row") { compose.onAllNodesWithText("Outgoing", substring = true).fetchSemanticsNodes().size == 1 }

        // The lone row's Call button redials 1003 through MainViewModel.
        compose.onNodeWithContentDescription("Call").performClick()
        assertEquals("sip:1003@127.0.0.1", peer.request("INVITE").requestUri)
        s.hangup()
        // The call-back's row is written after its INVITE goes out; clear only once it is listed
        waitFor("call-back row") { compose.onAllNodesWithText("Outgoing", substring = true).fetchSemanticsNodes().size == 2 }
        waitShown("Clear")
        compose.onNodeWithText("Clear").performClick()
        waitFor("history empty") { !shown("1003") }
    }

    @Test
    fun speedDialAddsCallsAndRemovesEntries() {
        registered()
        compose.onNodeWithText("Speed dial").performClick()
        // "Add" here is the icon's content description. The form's button, clicked below, carries
        // the same word as its text.
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText("Name").performTextReplacement("Reception")
        compose.onNodeWithText("Number").performTextReplacement("1005")
        compose.onNodeWithText("Add").performClick()
        waitShown("Reception")
        // The entries are stored as a JSON string, so the check looks for the number field inside
        // it.
        waitFor("entry stored") { runBlocking { repository.speedDialEntriesFlow.first() }.contains("\"number\":\"1005\"") }

        compose.onNodeWithContentDescription("Call").performClick()
        assertEquals("sip:1005@127.0.0.1", peer.request("INVITE").requestUri)
        service!!.hangup()
        waitShown("Speed dial")
        compose.onNodeWithContentDescription("Remove").performClick()
        // An empty list is stored as "[]", and the row must also be gone from the screen.
        waitFor("entry removed") { !shown("Reception") && runBlocking { repository.speedDialEntriesFlow.first() } == "[]" }
    }

    @Test
    fun statusSelectorSetsThePickedStatusAndDnd() {
        val s = registered()
        waitShown("Status: Available")
        compose.onNodeWithText("Status: Available").performClick()
        compose.onNodeWithText("On Hold").performClick()
        // Picking a status in the menu must reach the service's currentStatus, not just the label.
        waitFor("status set") { s.currentStatus.value == UserPresenceStatus.HOLD }
        waitShown("Status: On Hold")

        // isToggleable must match exactly one node on this screen, the DND switch, or onNode
        // fails.
        compose.onNode(isToggleable()).performClick()
        // Turning DND on both stores the flag and moves the status to DO_NOT_DISTURB.
        waitFor("DND saved") { runBlocking { repository.dndFlow.first() } && s.currentStatus.value == UserPresenceStatus.DO_NOT_DISTURB }
    }

    @Test
    fun callWaitingBannerRejectsTheSecondCall() {
        val s = registered()
        s.makeCall("1004")
        answerNextInvite()
        // While the first call is up, the peer sends a new INVITE with Call-ID waiting-1 and CSeq
        // 1. Its P-Asserted-Identity gives a display name and a number.
        peer.sendRequest("INVITE", "waiting-1", 1, media.sdp(),
            headers = arrayOf("P-Asserted-Identity" to "\"Front Desk\" <sip:1001@127.0.0.1>"))
        waitShown("Call waiting")
        // The banner joins the identity header's display name and user part as "Front Desk
        // (1001)".
        waitShown("Front Desk (1001)")
        compose.onNodeWithContentDescription("Reject").performClick()
        // Rejecting must produce a 486 to the waiting INVITE.
        peer.response(486, "INVITE")
        waitFor("banner gone") { !shown("Call waiting") }
        // The first call must still be connected after the second is rejected.
        assertEquals("CONNECTED", s.activeCallState.value?.state)
        SipService.instance!!.hangup()
    }
}
