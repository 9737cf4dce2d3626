/*
 * Tests the app's HTTP integrations against MockWebServer while SIP runs over loopback: presence
 * webhooks with their retries and the synchronous offline report, opening a CRM lookup when a call
 * is answered, and WAV recording of a call with upload retries. Webhook payloads are parsed as
 * JSON, and because each one is sent on its own thread, statuses() orders them by timestamp rather
 * than by arrival. The recording tests read the WAV header back from the app's files directory and
 * check it against the file length.
 */
package com.zaldevel.helixphone.services

import android.content.Intent
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zaldevel.helixphone.LoopbackSipTest
import com.zaldevel.helixphone.SpeakerShadow
import com.zaldevel.helixphone.models.CrmSettings
import com.zaldevel.helixphone.models.RecordingSettings
import com.zaldevel.helixphone.models.UserPresenceStatus
import com.zaldevel.helixphone.models.WebhookSettings
import com.zaldevel.helixphone.sip.G711Codec
import com.zaldevel.helixphone.sip.SdpSession
import com.zaldevel.helixphone.viewmodels.MainViewModel
import com.zaldevel.helixphone.waitFor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Presence webhooks, CRM lookup and call recording, against HTTP servers on loopback. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SpeakerShadow::class])
class IntegrationsTest : LoopbackSipTest() {
    /**
     * One server for webhooks and recording uploads; it is shut down after each test.
     */
    private val http = MockWebServer()

    @After
    fun closeHttp() = http.shutdown()

    private fun json(request: RecordedRequest): JsonObject = JsonParser.parseString(request.body.readUtf8()).asJsonObject

    /** The statuses of every webhook received within [ms] of quiet, in the order they were made. */
    private fun statuses(ms: Long = 1_500) = generateSequence { http.takeRequest(ms, TimeUnit.MILLISECONDS) }
        .map { json(it) }.toList().sortedBy { Instant.parse(it["timestamp"].asString) }.map { it["status"].asString }

    @Test
    fun statusAndDndChangesPostWebhooks() {
        runBlocking { repository.updateWebhookSettings(WebhookSettings(http.url("/status").toString(), "key-1")) }
        val s = registered()
        // Registering sends a status_change webhook carrying the Bearer key and a JSON content
        // type.
        val first = http.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("Bearer key-1", first.getHeader("Authorization"))
        assertTrue(first.getHeader("Content-Type")!!.startsWith("application/json"))
        assertEquals("status_change", json(first)["event"].asString)

        val vm = MainViewModel(app)
        vm.setStatus(UserPresenceStatus.OFFLINE)
        // The status selector collects the DND state; this stands in for it
        vm.viewModelScope.launch { vm.isDndEnabled.collect {} }
        vm.toggleDnd()
        waitFor("DND on") { vm.isDndEnabled.value && s.currentStatus.value == UserPresenceStatus.DO_NOT_DISTURB }
        vm.toggleDnd()
        waitFor("DND off") { !vm.isDndEnabled.value && s.currentStatus.value == UserPresenceStatus.AVAILABLE }
        assertTrue(!runBlocking { repository.dndFlow.first() })
        // Turning DND off brings back available, not the offline status that was set before DND.
        assertEquals(listOf("offline", "dnd", "available"), statuses())
    }

    @Test
    fun webhooksRetryUpToThreeTimesAndOfflineGoesOutAtOnce() {
        // Five 500 responses are queued: three go to the status webhook's attempts and two to the
        // heartbeat's, so nothing is left for the offline report.
        repeat(5) { http.enqueue(MockResponse().setResponseCode(500)) }
        val url = http.url("/hook").toString()
        WebhookService().sendStatusWebhook(url, "k", UserPresenceStatus.RINGING, direction = "inbound")
        repeat(3) { assertEquals("ringing", json(http.takeRequest(5, TimeUnit.SECONDS)!!)["status"].asString) }
        // No fourth attempt arrives within 1.5 s, so the status webhook gives up after three
        // tries.
        assertNull(http.takeRequest(1_500, TimeUnit.MILLISECONDS))

        WebhookService().sendHeartbeat(url, "k", UserPresenceStatus.AVAILABLE, "alice")
        // The heartbeat stops after two attempts; it would have been answered with 200 had it
        // tried a third time.
        repeat(2) { assertEquals("heartbeat", json(http.takeRequest(5, TimeUnit.SECONDS)!!)["event"].asString) }
        assertNull(http.takeRequest(1_500, TimeUnit.MILLISECONDS))

        WebhookService().sendOfflineSync(url, "k", "alice")
        // A timeout of zero passes only if the request had already arrived when sendOfflineSync
        // returned.
        val offline = json(http.takeRequest(0, TimeUnit.MILLISECONDS)!!)
        assertEquals("offline", offline["status"].asString)
        assertEquals("alice", offline["extension"].asString)
    }

    @Test
    fun answeringWithCrmOnOpensTheLookup() {
        // Port 9 on loopback is never fetched; the URL is only handed to an ACTION_VIEW intent,
        // with {phone} replaced by the caller's number.
        runBlocking { repository.updateCrmSettings(CrmSettings(true, "http://127.0.0.1:9/crm/{phone}/view")) }
        val s = registered()
        peer.sendRequest("INVITE", "crm-1", 1, media.sdp())
        waitFor("prompt") { s.incomingCall.value != null }
        s.answerCall("crm-1")
        waitFor("CRM opened") { shadowOf(app).peekNextStartedActivity() != null }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://127.0.0.1:9/crm/1001/view", view.dataString)
        assertTrue(view.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Without the placeholder the number is appended
        s.hangup()
        runBlocking { repository.updateCrmSettings(CrmSettings(true, "http://127.0.0.1:9/search?n=")) }
        // Gives the new CRM setting time to reach the service before the next call.
        Thread.sleep(300)
        peer.sendRequest("INVITE", "crm-2", 1, media.sdp())
        waitFor("prompt") { s.incomingCall.value?.callId == "crm-2" }
        s.answerCall("crm-2")
        waitFor("CRM opened") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("http://127.0.0.1:9/search?n=1001", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun connectedCallIsRecordedAsWavAndUploaded() {
        // The first two uploads fail with 500 and 503 and the third gets the server's default 200,
        // so exactly three attempts are expected.
        http.enqueue(MockResponse().setResponseCode(500))
        http.enqueue(MockResponse().setResponseCode(503))
        runBlocking { repository.updateRecordingSettings(RecordingSettings(true, http.url("/rec").toString(), "rec-key")) }
        val s = registered()
        val invite = connectedCall(s, "1002")
        // A square wave of ±6000 with a period of 40 samples, 160 samples per 20 ms packet.
        val tone = G711Codec.encodeMulaw(ShortArray(160) { if (it % 40 < 20) 6000 else -6000 })
        val port = SdpSession.parse(invite.body).media.single().port
        for (seq in 1..25) { media.send(port, 0, tone, seq); Thread.sleep(20) }
        // 160 × 20 = 3200 samples means 20 of the 25 packets have reached the speaker.
        waitFor("remote audio played") { SpeakerShadow.played.size >= 160 * 20 }
        s.hangup()
        peer.reply(peer.request("BYE"), 200, "OK")

        // The upload starts once the recorder has stopped and written the final header
        val uploads = List(3) { http.takeRequest(15, TimeUnit.SECONDS)!! }
        val file = File(app.filesDir, "recordings").listFiles()!!.single()
        assertTrue(file.name, file.name.startsWith("1002_") && file.name.endsWith(".wav"))
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(file.readBytes(), 0, 4))
        // The RIFF size is the file length minus the 8-byte RIFF header.
        assertEquals(file.length() - 8, wav.getInt(4).toLong())
        assertEquals("WAVEfmt ", String(file.readBytes(), 8, 8))
        // PCM format 1, one channel at 8000 Hz with 16-bit samples, so the byte rate is 8000 × 2 =
        // 16000 and the block align is 2.
        assertEquals(listOf(16, 1, 1, 8000, 16000, 2, 16),
            listOf(wav.getInt(16), wav.getShort(20).toInt(), wav.getShort(22).toInt(), wav.getInt(24), wav.getInt(28),
                wav.getShort(32).toInt(), wav.getShort(34).toInt()))
        // The data chunk starts at byte 44, so its size is the file length minus 44.
        assertEquals(file.length() - 44, wav.getInt(40).toLong())
        val samples = (44 until file.length().toInt() step 2).map { wav.getShort(it).toInt() }
        // Mic (8000 x 0.7) and remote (6000 x 0.7) add up past either alone
        assertTrue(samples.any { Math.abs(it) > 6500 })

        for (upload in uploads) {
            assertEquals("Bearer rec-key", upload.getHeader("Authorization"))
            val body = upload.body.readUtf8()
            assertTrue(body.contains("name=\"file\"; filename=\"${file.name}\""))
        }
        // After the success no further upload may be sent.
        assertNull(http.takeRequest(3, TimeUnit.SECONDS))
    }

    @Test
    fun aSecondConnectedCallFinishesAndUploadsTheFirstRecording() {
        runBlocking { repository.updateRecordingSettings(RecordingSettings(true, http.url("/rec").toString(), "rec-key")) }
        val s = registered()
        val a = connectedCall(s, "1002")
        Thread.sleep(300) // some microphone audio recorded
        peer.sendRequest("INVITE", "rec-2", 1, media.sdp())
        waitFor("waiting call") { s.incomingCall.value?.isOnCall == true }
        s.answerCall("rec-2")
        // A is held while the waiting call is answered; answering the second call must finish and
        // upload the first call's recording.
        peer.reply(peer.request("INVITE", callId = a.callId), 200, "OK", media.sdp())
        val upload = http.takeRequest(5, TimeUnit.SECONDS)!!
        assertTrue(upload.body.readUtf8().contains("filename=\"1002_"))
        val first = File(app.filesDir, "recordings").listFiles()!!.single { it.name.startsWith("1002_") }
        // A data size that matches the file length shows the header was finalized before the
        // upload.
        assertEquals(first.length() - 44, ByteBuffer.wrap(first.readBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(40).toLong())
    }
}
