/*
 * Drives a SipService end to end against a scripted SIP peer and an RTP media peer on loopback,
 * checking both the messages it puts on the wire and the observable values it exposes. Each test
 * plays the server's side: it pulls the next request with peer.request, answers it with
 * peer.reply, then polls the service's registrationState, currentStatus, activeCallState or
 * incomingCall with waitFor. Messages are consumed in the order the service emits them, so a
 * request left unanswered lets the service's retry or timeout logic run, which some tests rely on.
 * Audio is checked by decoding G.711 payloads captured by the media peer or samples recorded by
 * SpeakerShadow.
 */
package com.zaldevel.helixphone.services

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldevel.helixphone.LoopbackSipTest
import com.zaldevel.helixphone.SpeakerShadow
import com.zaldevel.helixphone.models.UserPresenceStatus
import com.zaldevel.helixphone.sip.G711Codec
import com.zaldevel.helixphone.sip.SdpSession
import com.zaldevel.helixphone.viewmodels.MainViewModel
import com.zaldevel.helixphone.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** SipService as the app creates it, against a SIP peer and an RTP peer on loopback. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SpeakerShadow::class])
class SipServiceTest : LoopbackSipTest() {
    @Test
    fun registersWithDigestThenUnregisters() {
        val s = registered()
        assertEquals(UserPresenceStatus.AVAILABLE, s.currentStatus.value)
        assertNull(s.registrationError.value)
        s.unregister()
        // Unregistering sends REGISTER with Expires 0, which the peer answers with a challenge
        // instead of 200 to exercise the authenticated retry.
        val challenged = peer.request("REGISTER")
        assertEquals("0", challenged.getHeader("Expires"))
        // A stale nonce is challenged again; the retry still unregisters
        peer.reply(challenged, 401, "Unauthorized", "", "WWW-Authenticate" to "Digest realm=\"helix\", nonce=\"n5\", stale=true")
        // The retry after the stale challenge must keep Expires 0; if it reverted to a normal
        // expiry it would re-register instead of leaving.
        val bye = peer.request("REGISTER")
        assertEquals("0", bye.getHeader("Expires"))
        peer.reply(bye, 200, "OK", "", "Expires" to "0")
        // The status only drops to OFFLINE once the 200 for the Expires 0 request arrives.
        waitFor("unregistered") { !s.registrationState.value }
        assertEquals(UserPresenceStatus.OFFLINE, s.currentStatus.value)
    }

    @Test
    fun reRegistersBeforeExpiryAndSendsKeepalives() {
        registered(expires = 2)
        // 80% of the 2 s expiry
        val again = peer.request("REGISTER", 3_000)
        // The refresh asks for 3600 s again, not the 2 s passed to registered().
        assertEquals("3600", again.getHeader("Expires"))
        // Keepalives come much later than refreshes, so up to 32 s is allowed before one is
        // counted.
        waitFor("keepalive", 32_000) { peer.keepalives.get() > 0 }
    }

    @Test
    fun registrationErrorsHaveTheirOwnText() {
        // A blank server fails locally, before anything is sent, with the combined server and
        // username message.
        val s = start(server = "")
        s.register()
        waitFor("blank server error") { s.registrationError.value == "SIP server and username are required" }
        stop(s)

        // The .invalid top-level domain never resolves, so the DNS failure path runs the same way
        // every time.
        val unresolvable = start(server = "no-such-host.invalid")
        unresolvable.register()
        waitFor("DNS error") { unresolvable.registrationError.value == "Cannot resolve server: no-such-host.invalid" }
        stop(unresolvable)

        val forbidden = start()
        forbidden.register()
        // A 403 is final, and its status code and reason phrase become the error text unchanged.
        peer.reply(peer.request("REGISTER"), 403, "Forbidden")
        waitFor("403 error") { forbidden.registrationError.value == "403 Forbidden" }
        // The registration timeout must not replace the server's answer
        Thread.sleep(10_500)
        // 10.5 s outlasts the registration timeout, which the silent case below shows fires within
        // 12 s, so a late timeout would have overwritten this text.
        assertEquals("403 Forbidden", forbidden.registrationError.value)
        stop(forbidden)

        // A proxy's challenge is answered with Proxy-Authorization; credentials challenged again are refused
        val refused = start()
        refused.register()
        val proxyChallenge = "Proxy-Authenticate" to "Digest realm=\"helix\", nonce=\"n3\""
        peer.reply(peer.request("REGISTER"), 407, "Proxy Authentication Required", "", proxyChallenge)
        val authed = peer.request("REGISTER")
        // The retry carries the 407's nonce in Proxy-Authorization rather than Authorization.
        assertTrue(authed.getHeader("Proxy-Authorization")!!.contains("nonce=\"n3\""))
        peer.reply(authed, 407, "Proxy Authentication Required", "", proxyChallenge)
        waitFor("refused credentials") { refused.registrationError.value == "Authentication failed" }
        // runCatching turns the peer's 1 s wait into null, proving no third REGISTER is sent after
        // the repeated challenge.
        assertNull(runCatching { peer.request("REGISTER", 1_000) }.getOrNull())
        stop(refused)

        val silent = start()
        silent.register()
        // The REGISTER is read but never answered, leaving only the timeout to end the attempt.
        peer.request("REGISTER")
        waitFor("timeout error", 12_000) { silent.registrationError.value == "No response from server (timeout)" }
        assertTrue(!silent.registrationState.value)
    }

    @Test
    fun outboundCallAuthenticatesConnectsCarriesAudioAndHangsUp() {
        val s = registered()
        // The call is placed through MainViewModel, the path the UI uses, while the outcome is
        // read from the service.
        MainViewModel(app).makeCall("1002")
        val invite = peer.request("INVITE")
        // The request URI is the dialed number at the server host.
        assertEquals("sip:1002@127.0.0.1", invite.requestUri)
        val offer = SdpSession.parse(invite.body).media.single()
        // The offer lists PCMU first, then PCMA, then telephone-event for DTMF.
        assertEquals(listOf("PCMU", "PCMA", "telephone-event"), offer.formats.map { it.encodingName })

        peer.reply(invite, 407, "Proxy Authentication Required", "",
            "Proxy-Authenticate" to "Digest realm=\"helix\", nonce=\"n2\"")
        // A non-2xx final answer to an INVITE is ACKed before the authenticated INVITE goes out.
        peer.request("ACK")
        val authed = peer.request("INVITE")
        assertEquals(invite.cseqNumber + 1, authed.cseqNumber)
        val auth = authed.getHeader("Proxy-Authorization")!!
        // Without qop the digest is MD5(HA1:nonce:HA2), with HA1 over user:realm:password and HA2
        // over method:request URI, so the retry must hash the INVITE's own request URI.
        val expected = md5("${md5("alice:helix:secret")}:n2:${md5("INVITE:sip:1002@127.0.0.1")}")
        assertTrue(auth, auth.contains("response=\"$expected\""))

        peer.reply(authed, 180, "Ringing")
        waitFor("ringing") { s.activeCallState.value?.state == "RINGING" }
        // The Contact in the 200 becomes the remote target, which the BYE below must use.
        peer.reply(authed, 200, "OK", media.sdp(), "Contact" to "<sip:1002@127.0.0.1:${peer.port}>")
        peer.request("ACK")
        waitFor("connected") { s.activeCallState.value?.state == "CONNECTED" }
        assertEquals(UserPresenceStatus.ON_CALL, s.currentStatus.value)

        // The peer hears the microphone's square wave...
        waitFor("captured audio at the peer") {
            // Samples above 4000 after decoding show a loud signal rather than silence or comfort
            // noise.
            media.audioPayloads().any { p -> G711Codec.decodeMulaw(p).any { it > 4000 } }
        }
        // ...and the speaker plays what the peer sent
        val localPort = SdpSession.parse(authed.body).media.single().port
        // 160 samples is one 20 ms frame at 8 kHz; flipping sign every 10 samples makes a ±6000
        // square wave.
        val tone = G711Codec.encodeMulaw(ShortArray(160) { if (it % 20 < 10) 6000 else -6000 })
        // Five PCMU (payload type 0) packets with rising sequence numbers.
        for (seq in 1..5) media.send(localPort, 0, tone, seq)
        waitFor("played audio") { SpeakerShadow.played.any { it > 3000 } }

        s.hangup()
        val bye = peer.request("BYE")
        // The BYE goes to the Contact from the 200, including the peer's port, not to the dialed
        // URI.
        assertEquals("sip:1002@127.0.0.1:${peer.port}", bye.requestUri)
        peer.reply(bye, 200, "OK")
        waitFor("call cleared and status back") {
            s.activeCallState.value == null && s.currentStatus.value == UserPresenceStatus.AVAILABLE
        }
    }

    @Test
    fun answerWithOnlyPcmaIsSentInPcma() {
        val s = registered()
        s.makeCall("2004")
        val invite = peer.request("INVITE")
        // Rewrites the answer so it offers only payload type 8, A-law.
        val pcma = media.sdp().replace("RTP/AVP 0", "RTP/AVP 8").replace("rtpmap:0 PCMU", "rtpmap:8 PCMA")
        peer.reply(invite, 200, "OK", pcma, "Contact" to "<sip:2004@127.0.0.1:${peer.port}>")
        waitFor("A-law microphone audio") {
            // Byte 1 masked with 0x7F drops the marker bit and leaves the payload type; the
            // payload follows the 12-byte fixed header.
            media.received.any { (it[1].toInt() and 0x7F) == 8 && G711Codec.decodeAlaw(it, 12, it.size - 12).any { v -> v > 4000 } }
        }
        // No packet may fall back to PCMU once A-law was the only format answered.
        assertTrue(media.received.none { (it[1].toInt() and 0x7F) == 0 })
    }

    @Test
    fun busyOutboundCallFailsAndRestoresTheStatus() {
        val s = registered()
        // Status is set before calling so the test can check that a failed call restores DND
        // rather than resetting to AVAILABLE.
        s.setStatus(UserPresenceStatus.DO_NOT_DISTURB)
        s.makeCall("1003")
        val invite = peer.request("INVITE")
        peer.reply(invite, 486, "Busy Here")
        // The 486 is final and must be ACKed.
        peer.request("ACK")
        // Both the UI state and the engine's activeCallId have to be cleared, or the next makeCall
        // would find a call in progress.
        waitFor("call failed") { s.activeCallState.value == null && s.sipEngine.activeCallId == null }
        assertEquals(UserPresenceStatus.DO_NOT_DISTURB, s.currentStatus.value)

        // Credentials that are challenged again fail the call instead of being resent
        s.makeCall("1005")
        val challenge = "WWW-Authenticate" to "Digest realm=\"helix\", nonce=\"n4\""
        peer.reply(peer.request("INVITE"), 401, "Unauthorized", "", challenge)
        // The same challenge a second time means the credentials were refused.
        peer.reply(peer.request("INVITE"), 401, "Unauthorized", "", challenge)
        waitFor("refused call failed") { s.activeCallState.value == null && s.sipEngine.activeCallId == null }
        assertNull(runCatching { peer.request("INVITE", 1_000) }.getOrNull())
    }

    @Test
    fun inboundCallRingsIsAnsweredAndEndsOnRemoteBye() {
        val s = registered()
        // The peer is the caller here; P-Asserted-Identity supplies the display name and number
        // checked below.
        peer.sendRequest("INVITE", "in-1", 1, media.sdp(),
            headers = arrayOf("P-Asserted-Identity" to "\"Reception\" <sip:1001@127.0.0.1>"))
        // The service answers 100 then 180 while the prompt is shown.
        peer.response(100, "INVITE")
        val ringing = peer.response(180, "INVITE")
        waitFor("incoming call") { s.incomingCall.value != null }
        assertEquals("Reception", s.incomingCall.value!!.callerName)
        assertEquals("1001", s.incomingCall.value!!.callerNumber)

        s.answerCall("in-1")
        val ok = peer.response(200, "INVITE")
        // The 200 must reuse the 180's To tag so both belong to one dialog.
        assertEquals(ringing.toTag, ok.toTag)
        val answer = SdpSession.parse(ok.body)
        assertEquals("127.0.0.1", answer.connectionAddress)
        // Audio must reach the port the peer offered once the call is answered.
        waitFor("answer audio at the offered port") { media.audioPayloads().isNotEmpty() }
        waitFor("on call") { s.currentStatus.value == UserPresenceStatus.ON_CALL }
        assertNull(s.incomingCall.value)

        // The remote BYE uses CSeq 2 within the same dialog, identified by the service's To tag.
        peer.sendRequest("BYE", "in-1", 2, toTag = ok.toTag)
        peer.response(200, "BYE")
        waitFor("call cleared and status back") {
            s.activeCallState.value == null && s.currentStatus.value == UserPresenceStatus.AVAILABLE
        }
        // A BYE for a call that no longer exists
        peer.sendRequest("BYE", "in-1-gone", 3, toTag = ok.toTag)
        // A BYE with an unknown Call-ID gets 481.
        peer.response(481, "BYE")
    }

    @Test
    fun inboundCallIsRejectedCancelledOrRefusedUnderDnd() {
        val s = registered()
        peer.sendRequest("INVITE", "in-reject", 1, media.sdp())
        waitFor("prompt") { s.incomingCall.value?.callId == "in-reject" }
        s.rejectCall("in-reject")
        // Rejecting answers the INVITE with 486 and clears the prompt.
        peer.response(486, "INVITE")
        assertNull(s.incomingCall.value)
        Thread.sleep(300) // the rejected call's cleanup runs after its 486

        peer.sendRequest("INVITE", "in-cancel", 1, media.sdp())
        waitFor("prompt") { s.incomingCall.value?.callId == "in-cancel" }
        // CANCEL reuses the INVITE's CSeq 1; it is answered 200, and the INVITE is then ended with
        // 487.
        peer.sendRequest("CANCEL", "in-cancel", 1)
        peer.response(200, "CANCEL")
        peer.response(487, "INVITE")
        waitFor("prompt cleared") { s.incomingCall.value == null }
        stop(s)

        // A service registered with DND on refuses with 486 without ever raising a prompt.
        val dnd = registered(dnd = true)
        peer.sendRequest("INVITE", "in-dnd", 1, media.sdp())
        peer.response(486, "INVITE")
        assertNull(dnd.incomingCall.value)
    }

    @Test
    fun hangingUpWhileRingingOutSendsCancel() {
        val s = registered()
        s.makeCall("1004")
        val invite = peer.request("INVITE")
        peer.reply(invite, 180, "Ringing")
        waitFor("ringing") { s.activeCallState.value?.state == "RINGING" }
        s.hangup()
        val cancel = peer.request("CANCEL")
        // The CANCEL must match the pending INVITE's CSeq number and Via branch so the server can
        // tie it to that transaction.
        assertEquals(invite.cseqNumber, cancel.cseqNumber)
        assertEquals(invite.viaBranch, cancel.viaBranch)
        waitFor("call cleared") { s.activeCallState.value == null }

        // Early media (183 with SDP) is still ringing out: hanging up cancels it
        s.makeCall("1006")
        val early = peer.request("INVITE")
        // A 183 with SDP moves the call to EARLY_MEDIA, which is still an unanswered call.
        peer.reply(early, 183, "Session Progress", media.sdp())
        waitFor("early media") { s.activeCallState.value?.state == "EARLY_MEDIA" }
        s.hangup()
        assertEquals(early.callId, peer.request("CANCEL").callId)
    }

    @Test
    fun registersAndTakesACallOverTcp() {
        // Same registration and call flow, but over TCP, where messages are framed by
        // Content-Length.
        val s = registered("TCP")
        // Content-Length counts bytes: a body with a two-byte character frames as it should
        peer.sendRequest("INVITE", "tcp-1", 1, media.sdp().replace("s=-", "s=Café"))
        waitFor("incoming call") { s.incomingCall.value != null }
        s.answerCall("tcp-1")
        val ok = peer.response(200, "INVITE")
        s.hangup()
        val bye = peer.request("BYE")
        // For an inbound call the service's tag is the To tag of its 200; in the BYE it sends,
        // that tag is the From tag.
        assertEquals(ok.toTag, bye.fromTag)
    }
}
