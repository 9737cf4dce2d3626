/*
 * Tests the SIP foreground service's notifications and its Answer and Reject actions, its webhook
 * heartbeat and offline report, and push-driven start, with SIP going through the loopback peer
 * from LoopbackSipTest and HTTP going to MockWebServer. Each test first calls configure(). A
 * notification or push action is sent back to the service as its intent, or launched as an
 * activity, and the SIP message or HTTP request that results is then checked. acceptRegistration
 * stores SipService.instance in the shared service field so the base class can tear it down.
 */
package com.zaldevel.helixphone.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.zaldevel.helixphone.LoopbackSipTest
import com.zaldevel.helixphone.MainActivity
import com.zaldevel.helixphone.SpeakerShadow
import com.zaldevel.helixphone.models.WebhookSettings
import com.zaldevel.helixphone.waitFor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

/** The foreground service, its notifications and actions, and push. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SpeakerShadow::class])
class ForegroundServiceTest : LoopbackSipTest() {
    /**
     * Gets the service's webhooks and the relay's register and unregister requests; it is shut
     * down after each test.
     */
    private val http = MockWebServer()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @After
    fun closeHttp() = http.shutdown()

    /**
     * Text of the posted notification with this id, or null once it is cancelled; the tests use id
     * 1 for the status notification and id 2 for the incoming call.
     */
    private fun text(id: Int) = shadowOf(notifications).getNotification(id)?.extras?.getString(Notification.EXTRA_TEXT)

    /** Answers the service's REGISTER and keeps its SipService for the shared tear-down. */
    private fun acceptRegistration() {
        peer.reply(peer.request("REGISTER"), 200, "OK", "", "Expires" to "3600")
        // The service is read only after the REGISTER has arrived, because the foreground service
        // creates it on start.
        service = SipService.instance
        waitFor("registered") { service?.registrationState?.value == true }
    }

    @Test
    fun serviceNotifiesRingsRejectsBeatsAndStops() {
        configure()
        // A webhook URL must be set before the service starts so that it sends heartbeats and the
        // offline report checked at the end.
        runBlocking { repository.updateWebhookSettings(WebhookSettings(http.url("/hook").toString(), "k")) }
        val controller = Robolectric.buildService(SipForegroundService::class.java,
            Intent().setAction(SipForegroundService.ACTION_START)).create().startCommand(0, 1)
        val fg = controller.get()
        // The first foreground notification is posted before any REGISTER is answered.
        assertEquals("Connecting...", shadowOf(fg).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        acceptRegistration()
        waitFor("Available in the notification") { text(1) == "Available" }

        peer.sendRequest("INVITE", "fg-1", 1, media.sdp(),
            headers = arrayOf("P-Asserted-Identity" to "\"Reception\" <sip:1001@127.0.0.1>"))
        waitFor("incoming-call notification") { text(2) != null }
        val ringing = shadowOf(notifications).getNotification(2)
        assertEquals("Reception (1001)", text(2))
        assertNotNull(ringing.fullScreenIntent)
        assertEquals(listOf("Answer", "Reject"), ringing.actions.map { it.title.toString() })

        // The Reject action's saved intent is passed back to the service as a new start command,
        // as the system would deliver it.
        val reject = shadowOf(ringing.actions[1].actionIntent).savedIntent
        controller.withIntent(reject).startCommand(0, 2)
        // Rejecting shows up on the wire as a 486 final response to the INVITE.
        peer.response(486, "INVITE")
        waitFor("notification gone") { text(2) == null }

        // Answer opens MainActivity, which answers the call it names
        peer.sendRequest("INVITE", "fg-2", 1, media.sdp())
        waitFor("second incoming-call notification") { text(2) != null }
        val answer = shadowOf(shadowOf(notifications).getNotification(2).actions[0].actionIntent).savedIntent
        // The Answer intent names the call, so the 200 OK has to carry fg-2 and not the rejected
        // fg-1.
        ActivityScenario.launch<MainActivity>(answer).use {
            assertEquals("fg-2", peer.response(200, "INVITE").callId)
        }
        // Ends the answered call so that the next heartbeat reports "available".
        service!!.hangup()

        // Heartbeat every 60 s while a webhook URL is set
        val beat = generateSequence { http.takeRequest(65, TimeUnit.SECONDS) }
            .map { JsonParser.parseString(it.body.readUtf8()).asJsonObject }.first { it["event"].asString == "heartbeat" }
        assertEquals("available", beat["status"].asString)

        // ACTION_STOP makes the service stop itself; destroying it then has to send the offline
        // webhook for extension alice.
        controller.withIntent(Intent().setAction(SipForegroundService.ACTION_STOP)).startCommand(0, 3)
        assertTrue(shadowOf(fg).isStoppedBySelf)
        controller.destroy()
        val offline = generateSequence { http.takeRequest(5, TimeUnit.SECONDS) }
            .map { JsonParser.parseString(it.body.readUtf8()).asJsonObject }.first { it["status"].asString == "offline" }
        assertEquals("alice", offline["extension"].asString)
    }

    @Test
    fun pushStartsTheServiceWhichRegistersAndNewTokensReachTheRelay() {
        configure()
        ShadowLog.clear()
        val push = Robolectric.buildService(PushNotificationService::class.java).create().get()
        // An incoming_call data message has to start SipForegroundService with the caller details
        // as extras, not ring on its own.
        push.onMessageReceived(RemoteMessage.Builder("relay@fcm.googleapis.com").setData(mapOf(
            "type" to "incoming_call", "caller_number" to "1001", "caller_name" to "Reception", "call_id" to "p-1")).build())
        val started = shadowOf(app).nextStartedService
        assertEquals(SipForegroundService.ACTION_INCOMING_PUSH, started.action)
        assertEquals(SipForegroundService::class.java.name, started.component!!.className)
        assertEquals("Reception", started.getStringExtra("caller_name"))

        // The intent recorded from the push is replayed to start the service, which has to take a
        // wake lock before it registers.
        Robolectric.buildService(SipForegroundService::class.java, started).create().startCommand(0, 1)
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        acceptRegistration()
        // No Firebase project here: asking for the push token takes the code's own error path
        waitFor("token request") { ShadowLog.getLogsForTag("SipService").any { it.msg.startsWith("Firebase not available") } }

        // The relay URL is a settable property, so it points here only for this test.
        PushNotificationService.pushRelayUrl = http.url("/relay/").toString()
        push.onNewToken("token-1")
        val register = http.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/relay/register", register.path)
        val body = JsonParser.parseString(register.body.readUtf8()).asJsonObject
        assertEquals(listOf("token-1", "alice", "127.0.0.1"),
            listOf(body["fcm_token"].asString, body["sip_username"].asString, body["sip_server"].asString))

        // The base URL has no trailing slash and the request still goes to /relay/unregister, with
        // the key sent as a Bearer token.
        runBlocking { PushRegistrationHelper.unregisterToken(http.url("/relay").toString(), "k", "alice", "127.0.0.1") }
        val unregister = http.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/relay/unregister", unregister.path)
        assertEquals("Bearer k", unregister.getHeader("Authorization"))
    }
}
