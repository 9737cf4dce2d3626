/*
 * Base class for tests that run SipService against a SipPeer on loopback. configure stores SIP and
 * general settings through SettingsRepository and installs the fake microphone. start then creates
 * the service. registered adds the REGISTER digest handshake, connectedCall adds an answered
 * outbound call, and stop shuts everything down in order. After each test, tearDown stops any
 * service it started, closes the media peer, clears the audio fakes and puts the general, webhook,
 * CRM and recording settings back to their defaults.
 */
package com.zaldevel.helixphone

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zaldevel.helixphone.data.SettingsRepository
import com.zaldevel.helixphone.models.AppSettings
import com.zaldevel.helixphone.models.GeneralSettings
import com.zaldevel.helixphone.models.SipSettings
import com.zaldevel.helixphone.services.SipService
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowAudioRecord

/** SipService as the app creates it, registered with a SIP peer on loopback; RTP peers for media. */
abstract class LoopbackSipTest {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val repository = SettingsRepository(app)
    /**
     * Set by configure, so any helper that uses the peer before a configure or start call throws.
     */
    protected lateinit var peer: SipPeer
    protected val media = RtpPeer()
    /**
     * Recorded by start so tearDown can stop it. It stays null when a test never creates a
     * service.
     */
    protected var service: SipService? = null

    /** Points the SIP settings at a new peer. */
    protected fun configure(transport: String = "UDP", server: String = "127.0.0.1", dnd: Boolean = false) {
        peer = SipPeer(transport)
        runBlocking {
            // The credentials alice and secret stored here are the ones registered's digest check
            // hashes. The port is the peer's freshly bound port.
            repository.updateSipSettings(SipSettings(server, peer.port, transport, "alice", "secret"))
            repository.updateGeneralSettings(GeneralSettings(dndEnabled = dnd))
        }
        // Gives audio capture a steady input for calls started later in the test.
        fakeMicrophone()
    }

    protected fun start(transport: String = "UDP", server: String = "127.0.0.1", dnd: Boolean = false): SipService {
        configure(transport, server, dnd)
        return SipService(app).also { service = it }
    }

    /** REGISTER, a digest challenge answered, then 200. */
    protected fun registered(transport: String = "UDP", dnd: Boolean = false, expires: Int = 3600): SipService {
        val s = start(transport, dnd = dnd)
        s.register()
        val first = peer.request("REGISTER")
        // Challenges the first REGISTER with a qop=auth digest and an opaque value, which the app
        // must return.
        peer.reply(first, 401, "Unauthorized", "",
            "WWW-Authenticate" to "Digest realm=\"helix\", nonce=\"n0nce\", qop=\"auth\", opaque=\"op4\"")
        val second = peer.request("REGISTER")
        // The authenticated retry must use the next CSeq number.
        assertEquals(first.cseqNumber + 1, second.cseqNumber)
        // Turns the Authorization header into a map of name to value, with or without quotes. For
        // example, nc=00000001 and qop="auth" both parse.
        val auth = Regex("""(\w+)="?([^",]*)"?""").findAll(second.getHeader("Authorization")!!)
            .associate { it.groupValues[1] to it.groupValues[2] }
        // Recomputes the expected digest: HA1 is MD5 of user:realm:password and HA2 is MD5 of
        // method:uri. The response is MD5 of HA1:nonce:nc:cnonce:qop:HA2.
        val ha1 = md5("alice:helix:secret")
        val ha2 = md5("REGISTER:${auth["uri"]}")
        assertEquals(md5("$ha1:n0nce:${auth["nc"]}:${auth["cnonce"]}:auth:$ha2"), auth["response"])
        assertEquals("op4", auth["opaque"])
        // The granted lifetime is echoed from the expires parameter, so tests can shorten it.
        peer.reply(second, 200, "OK", "", "Expires" to "$expires")
        // Blocks until the service's registrationState turns true, advancing the main looper as it
        // waits.
        waitFor("registration") { s.registrationState.value }
        return s
    }

    /** An outbound call to [number] that the peer answers with [rtp] as its media; returns the INVITE. */
    protected fun connectedCall(s: SipService, number: String, rtp: RtpPeer = media) =
        peer.run {
            s.makeCall(number)
            val invite = request("INVITE")
            reply(invite, 200, "OK", rtp.sdp(), "Contact" to "<sip:$number@127.0.0.1:$port>")
            request("ACK")
            // The call reaches CONNECTED asynchronously after the ACK, so the test polls the
            // engine's call table by Call-ID.
            waitFor("connected") { s.sipEngine.calls[invite.callId]?.state?.name == "CONNECTED" }
            invite
        }

    /** Shuts the service down as SipForegroundService does, and waits for the engine to let go. */
    protected fun stop(s: SipService) {
        s.shutdown()
        // The peer is closed only after the engine has no calls and reports no registration.
        waitFor("engine shut down") { s.sipEngine.calls.isEmpty() && !s.sipEngine.isRegistered }
        peer.close()
    }

    /**
     * Lowercase hex, two digits per byte, which is the form the digest check compares against.
     */
    protected fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @After
    fun tearDown() {
        // Only a service that start created is stopped.
        service?.let { stop(it) }
        media.close()
        ShadowAudioRecord.clearSource()
        SpeakerShadow.played.clear()
        // SIP settings are not reset here. Each test that calls configure writes them again.
        val defaults = AppSettings()
        runBlocking {
            repository.updateGeneralSettings(defaults.general)
            repository.updateWebhookSettings(defaults.webhook)
            repository.updateCrmSettings(defaults.crm)
            repository.updateRecordingSettings(defaults.recording)
        }
    }
}
