/*
 * Drives in-call features through MainViewModel and SipService against a loopback SIP peer and two
 * RTP peers: mute, speaker, hold and resume in both directions, DTMF, blind and attended transfer,
 * incoming REFER, conference, swap and call waiting. Calls are set up with registered() and
 * connectedCall() from LoopbackSipTest. twoCalls builds the two-leg state used by the transfer,
 * conference and swap tests. Audio is checked by decoding μ-law payloads and looking for samples
 * above a threshold, and the speaker side is checked through SpeakerShadow.played. reInvite
 * answers the app's re-INVITE and returns the direction it offered, where sendonly means hold and
 * sendrecv means resume.
 */
package com.zaldevel.helixphone.services

import android.media.AudioManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import com.zaldevel.helixphone.LoopbackSipTest
import com.zaldevel.helixphone.RtpPeer
import com.zaldevel.helixphone.SpeakerShadow
import com.zaldevel.helixphone.models.UserPresenceStatus
import com.zaldevel.helixphone.models.WebhookSettings
import com.zaldevel.helixphone.sip.G711Codec
import com.zaldevel.helixphone.sip.SdpSession
import com.zaldevel.helixphone.sip.SipMessage
import com.zaldevel.helixphone.viewmodels.MainViewModel
import com.zaldevel.helixphone.waitFor
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** In-call controls, transfer, conference and swap, through MainViewModel and SipService. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SpeakerShadow::class])
class InCallControlsTest : LoopbackSipTest() {
    /**
     * Media endpoint for the second leg, B, while the inherited media peer serves leg A.
     */
    private val second = RtpPeer()

    /**
     * A stream counts as loud when any decoded sample is above 4000, which muted or silent packets
     * never reach.
     */
    private fun loud(rtp: RtpPeer) = rtp.audioPayloads().any { p -> G711Codec.decodeMulaw(p).any { it > 4000 } }

    /**
     * The RTP port the app offered in its own INVITE, which is where the peers send audio for that
     * leg.
     */
    private fun localRtpPort(invite: SipMessage) = SdpSession.parse(invite.body).media.single().port

    /** The peer's in-dialog request on an outbound call of the app's. */
    private fun inDialog(method: String, invite: SipMessage, cseq: Int, body: String = "", vararg headers: Pair<String, String>) =
        peer.sendRequest(method, invite.callId!!, cseq, body, "peer", invite.fromTag, *headers)

    /** Answers a re-INVITE and returns its SDP direction. */
    private fun reInvite(callId: String, rtp: RtpPeer = media): String {
        // Waits for the app's re-INVITE on this call and answers it with the SDP of the given RTP
        // peer.
        val msg = peer.request("INVITE", callId = callId)
        peer.reply(msg, 200, "OK", rtp.sdp())
        return SdpSession.parse(msg.body).media.single().direction.sdpValue
    }

    /** Call A connected, then an attended transfer started to B, which answers. */
    private fun twoCalls(s: SipService): Pair<SipMessage, SipMessage> {
        val a = connectedCall(s, "1008")
        // Starting an attended transfer first holds A with a sendonly re-INVITE and then sends a
        // new INVITE to 1009.
        MainViewModel(app).startTransfer("1009")
        assertEquals("sendonly", reInvite(a.callId!!))
        val b = peer.next(what = "INVITE to B") { it.method == "INVITE" && it.callId != a.callId }
        waitFor("held call shown") { s.heldCallState.value?.callId == a.callId }
        // B answers with the second RTP peer's SDP, and its Contact gives the remote target used
        // for B's dialog.
        peer.reply(b, 200, "OK", second.sdp(), "Contact" to "<sip:1009@127.0.0.1:${peer.port}>")
        waitFor("B connected") { s.activeCallState.value?.let { it.callId == b.callId && it.state == "CONNECTED" } == true }
        return a to b
    }

    @Test
    fun muteSendsSilenceAndSpeakerTurnsOnAndOff() {
        val s = registered()
        connectedCall(s, "1002")
        waitFor("microphone audio") { loud(media) }
        val vm = MainViewModel(app)
        vm.toggleMute()
        // Lets packets that were already loud go out before the buffer is cleared, so only muted
        // audio is counted.
        Thread.sleep(200)
        media.received.clear()
        waitFor("muted packets") { media.audioPayloads().size >= 10 }
        // Muted packets still flow, at least 10 of them, but each decoded sample stays below 100
        // in magnitude.
        assertTrue(media.audioPayloads().all { p -> G711Codec.decodeMulaw(p).all { Math.abs(it.toInt()) < 100 } })
        vm.toggleMute()
        waitFor("audio again") { loud(media) }

        val audioManager = app.getSystemService(AudioManager::class.java)
        vm.toggleSpeaker()
        // Both the service's flow and the platform AudioManager must change together.
        assertTrue(s.isSpeaker.value && audioManager.isSpeakerphoneOn)
        vm.toggleSpeaker()
        assertTrue(!s.isSpeaker.value && !audioManager.isSpeakerphoneOn)
    }

    @Test
    fun holdAndResumeBothWaysWithWebhooks() {
        val hooks = MockWebServer()
        runBlocking { repository.updateWebhookSettings(WebhookSettings(hooks.url("/hook").toString(), "k")) }
        val s = registered()
        val invite = connectedCall(s, "1002")
        // The engine shows CONNECTED before onCallConnected sends its on_call webhook: hold after it
        generateSequence { hooks.takeRequest(5, TimeUnit.SECONDS) }.first { it.body.readUtf8().contains("\"on_call\"") }
        val vm = MainViewModel(app)
        vm.toggleHold()
        assertEquals("sendonly", reInvite(invite.callId!!))
        waitFor("held") { s.activeCallState.value?.isOnHold == true }
        vm.toggleHold()
        // Resuming must offer sendrecv again.
        assertEquals("sendrecv", reInvite(invite.callId!!))
        waitFor("resumed") { s.activeCallState.value?.isOnHold == false }
        // Each webhook goes out on its own thread, so they are ordered by their timestamps
        val hooksOfCall = generateSequence { hooks.takeRequest(2, TimeUnit.SECONDS) }
            .map { JsonParser.parseString(it.body.readUtf8()).asJsonObject }
            .filter { it["call_id"]?.asString == invite.callId }.toList()
            .sortedBy { Instant.parse(it["timestamp"].asString) }.map { it["status"].asString }
        // Earlier webhooks of the call are dropped, and then hold must be followed by on_call when
        // the call resumes.
        assertEquals(listOf("hold", "on_call"), hooksOfCall.dropWhile { it != "hold" })
        hooks.shutdown()

        // The peer holds and resumes
        inDialog("INVITE", invite, 10, media.sdp("sendonly"))
        peer.response(200, "INVITE")
        waitFor("held by the peer") { s.activeCallState.value?.state == "HELD_REMOTE" && s.activeCallState.value!!.isOnHold }
        inDialog("INVITE", invite, 11, media.sdp())
        waitFor("resumed by the peer") { s.activeCallState.value?.state == "CONNECTED" }
    }

    @Test
    fun aHeldCallOutlastsTheRtpWatchdog() {
        val s = registered()
        val invite = connectedCall(s, "1002")
        MainViewModel(app).toggleHold()
        assertEquals("sendonly", reInvite(invite.callId!!))
        // No media comes back while held; the watchdog gives up on a silent stream after 15 s
        Thread.sleep(21_000)
        assertEquals("HOLDING", s.activeCallState.value?.state)
        assertEquals(null, runCatching { peer.request("BYE", 0) }.getOrNull())
    }

    @Test
    fun dtmfIsSentAsRfc2833AndReceivedOnce() {
        ShadowLog.clear()
        val s = registered()
        val invite = connectedCall(s, "1002")
        MainViewModel(app).sendDtmf('5')
        // Byte 1 holds the RTP payload type in its low 7 bits and byte 13 is the event's
        // end/volume byte, so a negative signed value means the end bit is set.
        waitFor("DTMF end packets") { media.received.count { (it[1].toInt() and 0x7F) == 101 && it[13].toInt() < 0 } >= 3 }
        val events = media.received.filter { (it[1].toInt() and 0x7F) == 101 }
        // Byte 12 is the event code, and digit 5 is event 5.
        assertTrue(events.all { it[12].toInt() == 5 })
        // The first event packet carries the RTP marker bit (0x80 of byte 1), which starts the
        // event.
        assertTrue((events.first()[1].toInt() and 0x80) != 0)
        assertEquals(3, events.count { it[13].toInt() < 0 })

        // Three end packets of one event (same timestamp) from the peer give one digit
        val end = byteArrayOf(9, (0x80 or 10).toByte(), 0x03, 0x20)
        for (seq in 1..3) media.send(localRtpPort(invite), 101, end, seq, timestamp = 4800)
        waitFor("digit reported") { ShadowLog.getLogsForTag("SipService").any { it.msg == "DTMF received: 9" } }
        // Gives any duplicate packets time to be logged before the count is checked.
        Thread.sleep(300)
        assertEquals(1, ShadowLog.getLogsForTag("SipService").count { it.msg == "DTMF received: 9" })
    }

    @Test
    fun blindTransferCompletesOnNotify() {
        val s = registered()
        val invite = connectedCall(s, "1002")
        MainViewModel(app).blindTransfer("1007")
        val refer = peer.request("REFER")
        assertEquals("<sip:1007@127.0.0.1>", refer.getHeader("Refer-To"))
        peer.reply(refer, 202, "Accepted")
        // The NOTIFY body is a SIP fragment; a 200 in it marks the transfer as completed, and the
        // original call then ends.
        inDialog("NOTIFY", invite, 20, "SIP/2.0 200 OK\r\n", "Event" to "refer")
        peer.response(200, "NOTIFY")
        waitFor("transfer completed") { s.transferStatus.value == "Transfer completed" }
        waitFor("call ended") { s.activeCallState.value == null }
    }

    @Test
    fun blindTransferFailuresAreShown() {
        val s = registered()
        val invite = connectedCall(s, "1002")
        s.blindTransfer("1007")
        // A REFER refused with a final 4xx response is reported with its code and reason.
        peer.reply(peer.request("REFER"), 403, "Forbidden")
        waitFor("REFER refused") { s.transferStatus.value == "Transfer failed: 403 Forbidden" }

        s.blindTransfer("1007")
        peer.reply(peer.request("REFER"), 202, "Accepted")
        // A REFER that was accepted can still fail later through the NOTIFY fragment, and the call
        // stays CONNECTED.
        inDialog("NOTIFY", invite, 30, "SIP/2.0 503 Service Unavailable\r\n", "Event" to "refer")
        waitFor("NOTIFY failure") { s.transferStatus.value == "Transfer failed: 503 Service Unavailable" }
        assertEquals("CONNECTED", s.activeCallState.value?.state)
    }

    @Test
    fun attendedTransferCompletesWithReplaces() {
        val s = registered()
        val (a, b) = twoCalls(s)
        MainViewModel(app).completeTransfer()
        // The REFER goes out on B's dialog, and its Refer-To points back to A's party with A's
        // dialog identifiers in Replaces.
        val refer = peer.request("REFER", callId = b.callId)
        // Replaces is URL-encoded inside Refer-To, so it is decoded before the prefix check.
        val referTo = URLDecoder.decode(refer.getHeader("Refer-To")!!, "UTF-8")
        assertTrue(referTo, referTo.startsWith("<sip:1008@127.0.0.1?Replaces=${a.callId};to-tag=peer;from-tag=${a.fromTag}"))
        peer.reply(refer, 202, "Accepted")
        inDialog("NOTIFY", b, 40, "SIP/2.0 200 OK\r\n", "Event" to "refer")
        waitFor("transfer completed") { s.transferStatus.value == "Transfer completed" }
    }

    @Test
    fun cancellingAnAttendedTransferHangsUpTheTargetAndResumes() {
        val s = registered()
        val (a, b) = twoCalls(s)
        MainViewModel(app).cancelTransfer()
        // Cancelling hangs up B with a BYE and then resumes A with sendrecv.
        peer.reply(peer.request("BYE", callId = b.callId), 200, "OK")
        assertEquals("sendrecv", reInvite(a.callId!!))
        waitFor("original call active") {
            s.activeCallState.value?.callId == a.callId && s.heldCallState.value == null && !s.isTransferring.value
        }
    }

    @Test
    fun incomingReferIsAcceptedAndTheTargetCalled() {
        val s = registered()
        val invite = connectedCall(s, "1002")
        inDialog("REFER", invite, 50, "", "Refer-To" to "<sip:1010@127.0.0.1>")
        // The app accepts the peer's REFER with 202, reports 100 Trying in a NOTIFY, ends the
        // original call and reports 200 OK before it calls the target.
        peer.response(202, "REFER")
        assertEquals("SIP/2.0 100 Trying", peer.request("NOTIFY").body.trim())
        peer.request("BYE", callId = invite.callId)
        assertEquals("SIP/2.0 200 OK", peer.request("NOTIFY").body.trim())
        val next = peer.next(what = "INVITE to the target") { it.method == "INVITE" && it.callId != invite.callId }
        // The new INVITE is addressed to the Refer-To URI without its angle brackets.
        assertEquals("sip:1010@127.0.0.1", next.requestUri)
        waitFor("new call shown") { s.activeCallState.value?.callId == next.callId }
    }

    @Test
    fun conferenceMixesBothLegsAndSurvivesOneHangingUp() {
        val s = registered()
        val (a, b) = twoCalls(s)
        MainViewModel(app).mergeConference()
        // Merging resumes A, which was held by the transfer, and B stays up as the second leg.
        assertEquals("sendrecv", reInvite(a.callId!!))
        assertTrue(s.isConference.value)
        media.received.clear(); second.received.clear()
        waitFor("mic to both legs") { loud(media) && loud(second) }
        SpeakerShadow.played.clear()
        // The legs send tones of opposite sign, 5000 and -7000, so each can be found in the
        // speaker output; the thresholds 4000 and -6000 leave room for μ-law rounding.
        val toneA = G711Codec.encodeMulaw(ShortArray(160) { 5000 })
        val toneB = G711Codec.encodeMulaw(ShortArray(160) { -7000 })
        for (seq in 1..3) {
            media.send(localRtpPort(a), 0, toneA, seq)
            second.send(localRtpPort(b), 0, toneB, seq)
        }
        waitFor("both legs played") { SpeakerShadow.played.any { it > 4000 } && SpeakerShadow.played.any { it < -6000 } }

        // B hangs up from the peer side with CSeq 60; the app must keep A and leave conference
        // mode.
        peer.sendRequest("BYE", b.callId!!, 60, "", "peer", b.fromTag)
        peer.response(200, "BYE")
        waitFor("A remains") { s.activeCallState.value?.callId == a.callId && !s.isConference.value }
    }

    @Test
    fun swapHoldsOneLegAndResumesTheOther() {
        val s = registered()
        val (a, b) = twoCalls(s)
        MainViewModel(app).swapCalls()
        // Swap holds the active leg B first, then resumes A.
        assertEquals("sendonly", reInvite(b.callId!!, second))
        assertEquals("sendrecv", reInvite(a.callId!!))
        assertEquals(a.callId, s.activeCallState.value?.callId)
        assertEquals(b.callId, s.heldCallState.value?.callId)
        // The mic and the speaker follow the resumed leg; the held one gets neither (its NAT
        // keepalive may still send silence)
        Thread.sleep(200)
        media.received.clear(); second.received.clear()
        waitFor("mic to A") { loud(media) }
        // Audio to the held leg B may be silence, but it must never be loud microphone audio.
        assertTrue(!loud(second))
        SpeakerShadow.played.clear()
        for (seq in 1..3) media.send(localRtpPort(a), 0, G711Codec.encodeMulaw(ShortArray(160) { 5000 }), seq)
        waitFor("A played") { SpeakerShadow.played.any { it > 4000 } }
    }

    @Test
    fun answeringAWaitingCallHoldsTheFirstAndItsEndResumesIt() {
        val s = registered()
        val a = connectedCall(s, "3004")
        // A second INVITE while A is connected is offered as a waiting call, with isOnCall set.
        peer.sendRequest("INVITE", "waiting-2", 1, second.sdp())
        waitFor("waiting call") { s.incomingCall.value?.isOnCall == true }
        MainViewModel(app).answerCall("waiting-2")
        // Answering the waiting call holds A before the 200 OK goes to the waiting call.
        assertEquals("sendonly", reInvite(a.callId!!))
        peer.response(200, "INVITE")
        waitFor("answered call over the held one") {
            s.activeCallState.value?.callId == "waiting-2" && s.heldCallState.value?.callId == a.callId
        }
        s.hangup()
        // When the answered call ends, A is resumed with a sendrecv re-INVITE.
        peer.reply(peer.request("BYE", callId = "waiting-2"), 200, "OK")
        assertEquals("sendrecv", reInvite(a.callId!!))
        waitFor("first call active") { s.activeCallState.value?.callId == a.callId && s.heldCallState.value == null }
        media.received.clear()
        waitFor("mic on the first call") { loud(media) }
        // The status from before the first call comes back when both have ended
        s.hangup()
        peer.reply(peer.request("BYE", callId = a.callId), 200, "OK")
        waitFor("available again") { s.currentStatus.value == UserPresenceStatus.AVAILABLE }
    }
}
