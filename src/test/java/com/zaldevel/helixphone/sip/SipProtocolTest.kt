/*
 * Checks the SIP building blocks on their own, with no service running: SipAuth digest answers and
 * challenge parsing, SipMessage parsing and encoding, SipUri, SdpSession, G711Codec, and
 * RtpSession packet building and receiving. Expected values are fixed constants, round trips
 * through encode and parse, or comparisons between two implementations of the same codec.
 */
package com.zaldevel.helixphone.sip

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldevel.helixphone.RtpPeer
import com.zaldevel.helixphone.loopback
import com.zaldevel.helixphone.waitFor
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the SIP jobs rest on: digest, message and URI parsing, SDP, G.711 and RTP packets. */
@RunWith(AndroidJUnit4::class)
class SipProtocolTest {

    @Test
    fun digestMatchesRfc2617AndParsesChallenges() {
        val challenge = SipAuth.parseChallenge(
            "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", " +
                "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""
        )!!
        // A fixed cnonce is passed so the qop response is deterministic.
        val header = SipAuth.createAuthorizationHeader(challenge, "Mufasa", "Circle Of Life", "GET", "/dir/index.html", "0a4f113b")
        assertTrue(header, header.contains("response=\"6629fae49393a05397450978507c4ef1\""))
        // From the offered list only auth is used, with nonce count 00000001 for the first use.
        assertTrue(header.contains("qop=auth, nc=00000001, cnonce=\"0a4f113b\""))
        assertTrue(header.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""))

        // Without qop the response is MD5(HA1:nonce:HA2) and no nc/cnonce is sent
        val plain = SipAuth.parseChallenge("Digest realm=r,nonce=n,algorithm=MD5")!!
        assertEquals("MD5", plain.algorithm)
        val noQop = SipAuth.createAuthorizationHeader(plain, "u", "p", "REGISTER", "sip:h")
        assertTrue(noQop.contains("response=\"f7949f33797a7abbe390eaa95b1ca294\""))
        assertTrue(!noQop.contains("cnonce"))

        // A non-Digest scheme and a challenge without a nonce both give null.
        assertNull(SipAuth.parseChallenge("Basic realm=\"x\""))
        assertNull(SipAuth.parseChallenge("Digest realm=\"x\""))
    }

    @Test
    fun sipMessageParsesCompactAndFoldedHeadersAndEncodesContentLength() {
        // Uses compact header names v, f, t, i and l, and a Subject folded onto a continuation
        // line.
        val text = "INVITE sip:bob@example.com SIP/2.0\r\n" +
            "v: SIP/2.0/UDP 10.0.0.1:5060;branch=z9hG4bKabc\r\n" +
            "f: \"Alice\" <sip:alice@example.com;tag=uri>;tag=1928\r\n" +
            "t: <sip:bob@example.com>\r\n" +
            "i: call-1@host\r\n" +
            "CSeq: 102 INVITE\r\n" +
            "Subject: first\r\n second\r\n" +
            "l: 4\r\n\r\nbody"
        val msg = SipMessage.parse(text)
        assertEquals("INVITE", msg.method)
        assertEquals("call-1@host", msg.callId)
        // The tag inside the angle brackets belongs to the URI; only the header parameter tag=1928
        // counts.
        assertEquals("1928", msg.fromTag)
        assertNull(msg.toTag)
        assertEquals("z9hG4bKabc", msg.viaBranch)
        assertEquals(102, msg.cseqNumber)
        assertEquals("INVITE", msg.cseqMethod)
        // The folded continuation is joined to the first line with a single space.
        assertEquals("first second", msg.getHeader("Subject"))
        // l: 4 limits the body to four bytes.
        assertEquals("body", msg.body)
        // A response goes back along the request's Via, compact or not
        assertEquals(listOf("SIP/2.0/UDP 10.0.0.1:5060;branch=z9hG4bKabc"), SipMessage.createResponse(msg, 200, "OK").getHeaders("Via"))

        val response = SipMessage.parse("SIP/2.0 486 Busy Here\r\nCall-ID: x\r\n\r\n")
        assertEquals(486, response.statusCode)
        assertEquals("Busy Here", response.reasonPhrase)

        val built = SipMessage.createRequest("MESSAGE", "sip:b@h", "sip:a@h", "sip:b@h", "c", 1, "127.0.0.1", 5060)
        built.body = "héllo"
        val again = SipMessage.parse(String(built.encode(), Charsets.UTF_8))
        // é takes two bytes in UTF-8, so the five characters encode as 6 bytes.
        assertEquals("6", again.getHeader("Content-Length"))
        assertEquals("héllo", again.body)
    }

    @Test
    fun sipUriParsesAndFormats() {
        // lr is dropped, while transport is kept and printed after the port.
        val uri = SipUri.parse("<sips:bob@pbx.example.com:5080;lr;transport=TCP>")
        assertEquals(SipUri("sips", "bob", "pbx.example.com", 5080, "TCP"), uri)
        assertEquals("sips:bob@pbx.example.com:5080;transport=TCP", uri.toString())
        // The default port 5060 is left out when formatting.
        assertEquals("sip:pbx.example.com", SipUri.parse("sip:pbx.example.com:5060").toString())
        // A non-numeric port parses as no port rather than failing.
        assertEquals(SipUri(user = null, host = "host", port = null), SipUri.parse("host:abc"))
        // IPv6 hosts keep their brackets, so the port after them is still found.
        val v6 = SipUri.parse("sip:bob@[2001:db8::1]:5080")
        assertEquals(SipUri(user = "bob", host = "[2001:db8::1]", port = 5080), v6)
        assertEquals("sip:bob@[2001:db8::1]:5080", v6.toString())
    }

    @Test
    fun sdpEncodesAndParsesBack() {
        val offer = SdpSession.createOffer("192.168.1.5", 10002, SdpDirection.SEND_ONLY)
        val parsed = SdpSession.parse(offer.encode())
        assertEquals(offer.origin, parsed.origin)
        assertEquals(offer.connectionAddress, parsed.connectionAddress)
        assertEquals(offer.media, parsed.media)
        // The DTMF fmtp, ptime and direction attributes are encoded in this order.
        assertTrue(offer.encode().contains("a=fmtp:101 0-16\r\na=ptime:20\r\na=sendonly\r\n"))

        // fmtp before rtpmap, a static type without rtpmap, an unknown dynamic type, LF endings
        val remote = SdpSession.parse("v=0\nc=IN IP4 10.1.1.1\nm=audio 4000 RTP/AVP 8 101 99\n" +
            "a=fmtp:101 0-15\na=rtpmap:101 telephone-event/8000\na=inactive\n")
        val media = remote.media.single()
        assertEquals("10.1.1.1", remote.connectionAddress)
        // Static type 8 is known without an rtpmap, and dynamic type 99 without one becomes
        // unknown.
        assertEquals(listOf("PCMA", "telephone-event", "unknown"), media.formats.map { it.encodingName })
        assertEquals("0-15", media.formats[1].fmtp)
        assertEquals(SdpDirection.INACTIVE, media.direction)
        // An answer whose only connection line is in its media section
        assertEquals("10.2.2.2", SdpSession.parse("v=0\r\nm=audio 4000 RTP/AVP 0\r\nc=IN IP4 10.2.2.2\r\n").connectionAddress)
    }

    @Test
    fun g711RoundTripsWithinOneQuantisationStep() {
        // Covers zero, small levels, mid levels and both 16-bit extremes.
        val samples = shortArrayOf(0, 1, -1, 100, -100, 1000, -1000, 5000, -5000, 12000, -12000, 32767, -32768)
        val mulaw = G711Codec.decodeMulaw(G711Codec.encodeMulaw(samples))
        val alaw = G711Codec.decodeAlaw(G711Codec.encodeAlaw(samples))
        for (i in samples.indices) {
            // The quantisation step grows with the level: about 1/16 of the magnitude, at least 16
            val step = maxOf(16, Math.abs(samples[i].toInt()) / 16) * 2
            assertTrue("mu-law ${samples[i]} -> ${mulaw[i]}", Math.abs(mulaw[i] - samples[i]) <= step)
            assertTrue("A-law ${samples[i]} -> ${alaw[i]}", Math.abs(alaw[i] - samples[i]) <= step)
        }
        val all = ByteArray(256) { it.toByte() }
        // The fast decoders must agree with the reference decoders on every one of the 256 byte
        // values.
        assertArrayEquals(G711Codec.decodeMulaw(all), G711Codec.decodeMulawFast(all))
        assertArrayEquals(G711Codec.decodeAlaw(all), G711Codec.decodeAlawFast(all))
        // Mu-law stores inverted bits, so silence encodes as 0xFF.
        assertEquals(0xFF.toByte(), G711Codec.linearToMulaw(0))
    }

    @Test
    fun rtpSessionBuildsPacketsAndDecodesReceivedOnes() {
        val peer = RtpPeer()
        // Packets from this session carry payload type 8, as the filter below checks.
        val session = RtpSession(20010, 8)
        session.remoteAddress = loopback
        session.remotePort = peer.port
        val heard = ConcurrentLinkedQueue<ShortArray>()
        session.onAudioReceived = { heard.add(it) }
        session.start()
        session.notifyRealAudioStarted()
        try {
            session.sendAudio(ShortArray(160) { 1000 })
            session.sendAudio(ShortArray(160) { 1000 })
            waitFor("two audio packets") { peer.audioPayloads().size >= 2 }
            val (a, b) = peer.received.filter { (it[1].toInt() and 0x7F) == 8 }.take(2).map { ByteBuffer.wrap(it) }
            // 0x80 is RTP version 2 with no padding, extension or CSRC entries.
            assertEquals(0x80, a.get(0).toInt() and 0xFF)
            // Consecutive packets advance the sequence by one and the timestamp by 160 samples,
            // and keep the same SSRC.
            assertEquals((a.getShort(2) + 1).toShort(), b.getShort(2))
            assertEquals(a.getInt(4) + 160, b.getInt(4))
            assertEquals(a.getInt(8), b.getInt(8))
            // 12 header bytes plus 160 payload bytes.
            assertEquals(172, peer.received.first { (it[1].toInt() and 0x7F) == 8 }.size)

            // A packet from another source than the remote is dropped; then one with one CSRC entry
            // from the remote, whose payload starts after 16 bytes
            val stranger = RtpPeer()
            // Sent from a different socket than the remote peer, so the session must drop it.
            stranger.send(20010, 0, G711Codec.encodeMulaw(ShortArray(160) { -9000 }))
            stranger.close()
            Thread.sleep(100)
            // 0x81 is version 2 with a CSRC count of 1, followed by sequence 7, timestamp 0, SSRC
            // 9 and CSRC 42.
            val withCsrc = ByteBuffer.allocate(16 + 160).put(0x81.toByte()).put(0).putShort(7).putInt(0).putInt(9)
                .putInt(42).put(G711Codec.encodeMulaw(ShortArray(160) { 2000 })).array()
            peer.socket.send(java.net.DatagramPacket(withCsrc, withCsrc.size, loopback, 20010))
            waitFor("decoded audio") { heard.isNotEmpty() }
            // Exactly one frame is heard, so the stranger's -9000 packet was dropped.
            assertEquals(1, heard.size)
            assertEquals(160, heard.peek().size)
            // Decoding from byte 16 recovers 2000 within one quantisation step; decoding from byte
            // 12 would mix in CSRC bytes.
            assertTrue(heard.peek().all { Math.abs(it - 2000) < 64 })
        } finally {
            session.stop()
            peer.close()
        }
    }
}
