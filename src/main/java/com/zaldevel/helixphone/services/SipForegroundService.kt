/*
 * Keeps a SIP client running in the background as a foreground service and mirrors its state into
 * notifications. onStartCommand handles answer, reject, stop and push actions. On the first plain
 * start it posts a status notification, takes a partial wake lock and a Wi-Fi lock, builds the
 * SipService, starts a coroutine that polls it every 500 ms, registers, and starts a 60-second
 * webhook heartbeat. Whether sipService is null decides whether a later start initializes
 * everything or only refreshes the notification. onDestroy undoes this in order: timer, SIP
 * service, locks, then the coroutine scope.
 */
package com.zaldevel.helixphone.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.zaldevel.helixphone.MainActivity
import com.zaldevel.helixphone.R
import com.zaldevel.helixphone.data.SettingsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SipForegroundService : Service() {

    companion object {
        private const val TAG = "SipForegroundService"
        /**
         * The status and incoming-call notifications use separate IDs, so each can be replaced or
         * cancelled without touching the other.
         */
        private const val NOTIFICATION_ID = 1
        private const val INCOMING_CALL_NOTIFICATION_ID = 2
        private const val SIP_CHANNEL_ID = "SipServiceChannel"
        private const val CALL_CHANNEL_ID = "IncomingCallChannel_v2"
        private const val HEARTBEAT_INTERVAL_MS = 60_000L // 60 seconds

        const val ACTION_START = "com.zaldevel.helixphone.START"
        const val ACTION_STOP = "com.zaldevel.helixphone.STOP"
        const val ACTION_ANSWER = "com.zaldevel.helixphone.ANSWER"
        const val ACTION_REJECT = "com.zaldevel.helixphone.REJECT"
        /**
         * Unlike stop, answer and reject, this action does not return early; it falls through to
         * the normal start path after being handled.
         */
        const val ACTION_INCOMING_PUSH = "INCOMING_PUSH"
    }

    /**
     * wakeLock and wifiLock are held for the service's whole life; screenWakeLock is separate and
     * short-lived, taken only to turn the screen on for a call.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var screenWakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Null means not yet initialized; onStartCommand and handleIncomingPush both branch on this.
     */
    private var sipService: SipService? = null
    private lateinit var repository: SettingsRepository

    private var heartbeatTimer: java.util.Timer? = null

    /**
     * SupervisorJob keeps a failing heartbeat coroutine from cancelling the polling loop, and the
     * reverse; cancelling the scope in onDestroy ends both.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Heartbeat webhook service
    private val heartbeatWebhookService: WebhookService by lazy {
        // Built lazily, so the HTTP client exists only once the first heartbeat tick sends; each
        // phase times out after 10 seconds.
        WebhookService(
            okhttp3.OkHttpClient.Builder()
                .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .build(),
            com.google.gson.Gson()
        )
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
        repository = SettingsRepository(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle specific actions first, then fall back to starting service
        when (intent?.action) {
            ACTION_ANSWER -> {
                // With no call_id extra nothing happens, yet START_STICKY is still returned.
                intent.getStringExtra("call_id")?.let { callId ->
                    sipService?.answerCall(callId)
                    cancelIncomingCallNotification()
                }
                // Returning here means answer and reject never start the foreground notification
                // or initialize SIP.
                return START_STICKY
            }
            ACTION_REJECT -> {
                intent.getStringExtra("call_id")?.let { callId ->
                    sipService?.rejectCall(callId)
                    cancelIncomingCallNotification()
                }
                return START_STICKY
            }
            ACTION_INCOMING_PUSH -> {
                handleIncomingPush(intent)
                // Continue below to ensure service is running
            }
            ACTION_STOP -> {
                // stopSelf leads to onDestroy; START_NOT_STICKY asks the system not to recreate
                // the service afterwards.
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // Start foreground service, or refresh its notification if already running
        if (sipService == null) {
            // The foreground notification is posted before any SIP work; the polling loop later
            // replaces "Connecting..." with the real status.
            val notification = createNotification("Connecting...")
            startForeground(NOTIFICATION_ID, notification)
            acquireWakeLock()
            initializeSipService()
        } else {
            // Update notification to reflect current state
            val isConnected = sipService?.registrationState?.value == true
            val status = if (isConnected) {
                sipService?.currentStatus?.value?.label ?: "Available"
            } else {
                "Disconnected"
            }
            // Calling startForeground again with the same ID just replaces the visible
            // notification.
            startForeground(NOTIFICATION_ID, createNotification(status))
        }

        return START_STICKY
    }
    

    
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled first so no new tick launches into the scope while teardown runs.
        heartbeatTimer?.cancel()
        heartbeatTimer = null
        sipService?.shutdown()
        sipService = null
        releaseWakeLock()
        scope.cancel()
        Log.i(TAG, "SipForegroundService destroyed")
    }

    private fun initializeSipService() {
        sipService = SipService(this)

        // Observe state and update notification
        scope.launch {
            // These remember what was last posted, so the loop touches notifications only when
            // something changes.
            var lastStatusLabel = ""
            var lastIncomingCallId: String? = null

            // This loop runs until the scope is cancelled; delay(500) is its cancellation point.
            while (true) {
                sipService?.let { service ->
                    val isConnected = service.registrationState.value
                    val status = service.currentStatus.value
                    val statusLabel = if (isConnected) status.label else "Disconnected"
                    if (statusLabel != lastStatusLabel) {
                        lastStatusLabel = statusLabel
                        updateNotification(statusLabel)
                    }

                    // Incoming call detection
                    val call = service.incomingCall.value
                    // Trace: call "a" appears and the notification is shown once; while "a" stays,
                    // nothing is reposted; a new call "b" reposts over it with the same ID; when
                    // the value becomes null, it is cancelled.
                    if (call != null && call.callId != lastIncomingCallId) {
                        lastIncomingCallId = call.callId
                        showIncomingCallNotification(call.callId, call.callerName, call.callerNumber)
                    } else if (call == null && lastIncomingCallId != null) {
                        lastIncomingCallId = null
                        cancelIncomingCallNotification()
                    }
                }
                delay(500)
            }
        }

        // Start SIP registration
        sipService?.register()

        // Start heartbeat
        startHeartbeat()
    }

    private fun handleIncomingPush(intent: Intent) {
        // The caller name falls back to the number; both are used only for the log line.
        val callerNumber = intent.getStringExtra("caller_number") ?: ""
        val callerName = intent.getStringExtra("caller_name") ?: callerNumber
        Log.i(TAG, "Incoming push: $callerName ($callerNumber)")

        // If the service exists and is already registered, nothing is done. Because this runs
        // before the foreground check in onStartCommand, a push that initializes here leaves
        // sipService set, so that check takes its refresh branch and posts the current status
        // instead of "Connecting...".
        if (sipService == null) {
            acquireWakeLock()
            initializeSipService()
        } else if (sipService?.registrationState?.value == false) {
            sipService?.register()
        }

        // No notification here — the delay(500) loop in initializeSipService
        // detects sipService.incomingCall and shows the full-screen call notification.
    }

    private fun startHeartbeat() {
        // Cancelling any earlier timer keeps a repeated start from running two heartbeats.
        heartbeatTimer?.cancel()
        heartbeatTimer = java.util.Timer().also { timer ->
            timer.schedule(object : java.util.TimerTask() {
                override fun run() {
                    scope.launch {
                        try {
                            // The settings are read fresh on each tick, so a changed webhook URL
                            // or key takes effect on the next heartbeat.
                            val settings = repository.appSettingsFlow.first()
                            if (settings.webhook.url.isNotBlank()) {
                                // With no SIP service, the heartbeat reports OFFLINE.
                                val currentStatus = sipService?.currentStatus?.value
                                    ?: com.zaldevel.helixphone.models.UserPresenceStatus.OFFLINE
                                Log.d(TAG, "Heartbeat tick: status=${currentStatus.webhookValue}, url=${settings.webhook.url}")
                                heartbeatWebhookService.sendHeartbeat(
                                    settings.webhook.url,
                                    settings.webhook.apiKey,
                                    currentStatus,
                                    settings.sip.username.ifBlank { null }
                                )
                            } else {
                                Log.d(TAG, "Heartbeat skipped: webhook URL is blank")
                            }
                        } catch (e: Exception) {
                            // Errors end only this tick; the timer keeps scheduling later ones.
                            Log.e(TAG, "Heartbeat error: ${e.message}", e)
                        }
                    }
                }
            }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS)
        }
        Log.i(TAG, "Heartbeat started (60s interval)")
    }

    private fun createNotification(content: String): Notification {
        // Each PendingIntent in this service uses a distinct request code (0, 1, 100, 101, 102) so
        // they do not match and overwrite one another.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, SipForegroundService::class.java).apply {
                action = ACTION_STOP
            },
            PendingIntent.FLAG_IMMUTABLE
        )
        
        // IMMEDIATE asks the system to show the foreground notification without its usual delay.
        return NotificationCompat.Builder(this, SIP_CHANNEL_ID)
            .setContentTitle("HelixPhone")
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true) // True background presence - cannot be swiped away
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_delete, "Stop", stopIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
    
    private fun updateNotification(content: String) {
        val notification = createNotification(content)
        val manager = getSystemService(NotificationManager::class.java)
        // Reusing NOTIFICATION_ID replaces the foreground notification in place.
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * The full-screen intent and the Answer action both open MainActivity, carrying the call ID
     * under different extra keys. Only Reject goes back to this service, through ACTION_REJECT.
     */
    private fun showIncomingCallNotification(callId: String, callerName: String, callerNumber: String) {
        // Wake the screen — ensures user sees the call even in deep sleep
        wakeScreen()

        // Full-Screen Intent — shows over lock screen
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this, 100,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("incoming_call_id", callId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Answer action — opens MainActivity with the call to answer
        val answerPendingIntent = PendingIntent.getActivity(
            this, 101,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("answer_call_id", callId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Reject action — send rejection via service
        val rejectPendingIntent = PendingIntent.getService(
            this, 102,
            Intent(this, SipForegroundService::class.java).apply {
                action = ACTION_REJECT
                putExtra("call_id", callId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Example: name "Front Desk" and number "101" give "Front Desk (101)"; a blank name with
        // number "101" gives "101".
        val displayName = when {
            callerName.isNotBlank() && callerNumber.isNotBlank() -> "$callerName ($callerNumber)"
            callerName.isNotBlank() -> callerName
            callerNumber.isNotBlank() -> callerNumber
            else -> "Unknown Caller"
        }

        val notification = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Incoming Call")
            .setContentText(displayName)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .addAction(R.drawable.ic_notification, "Answer", answerPendingIntent)
            .addAction(android.R.drawable.ic_delete, "Reject", rejectPendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()

        getSystemService(NotificationManager::class.java)
            .notify(INCOMING_CALL_NOTIFICATION_ID, notification)
    }

    /**
     * Wake the screen using a temporary full wake lock.
     */
    private fun wakeScreen() {
        try {
            val powerManager = getSystemService(PowerManager::class.java)
            // Acts only when the screen is off; any earlier screen lock still held is released
            // before being replaced.
            if (!powerManager.isInteractive) {
                screenWakeLock?.let { if (it.isHeld) it.release() }
                screenWakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or
                    PowerManager.ON_AFTER_RELEASE,
                    "HelixPhone::IncomingCallWake"
                )
                // Hold for 60 seconds max
                screenWakeLock?.acquire(60_000L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not wake screen: ${e.message}")
        }
    }

    private fun cancelIncomingCallNotification() {
        getSystemService(NotificationManager::class.java)
            .cancel(INCOMING_CALL_NOTIFICATION_ID)
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)

        // Remove the old incoming call channel
        try { manager.deleteNotificationChannel("IncomingCallChannel") } catch (e: Exception) {}

        // SIP Service Channel (low priority — just status updates)
        val sipChannel = NotificationChannel(
            SIP_CHANNEL_ID,
            "SIP Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "HelixPhone SIP registration status"
        }
        manager.createNotificationChannel(sipChannel)

        // Incoming Call Channel (high importance — full-screen intent + heads-up)
        val callChannel = NotificationChannel(
            CALL_CHANNEL_ID,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming call notifications"
            enableVibration(true)
            // Android reads this as alternating off and on times in ms: no initial wait, then
            // three 1000 ms buzzes separated by 500 ms pauses.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
            setSound(
                Settings.System.DEFAULT_RINGTONE_URI,
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
        }
        manager.createNotificationChannel(callChannel)
    }
    
    /**
     * Called only when sipService is null, from either start path; the new locks are stored in the
     * fields that releaseWakeLock later clears.
     */
    private fun acquireWakeLock() {
        val powerManager = getSystemService(PowerManager::class.java)
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "HelixPhone::SipWakeLock"
        ).apply {
            acquire() // Hold indefinitely while service runs (stopped in releaseWakeLock)
        }

        // Also hold a WiFi lock to keep WiFi radio active in deep sleep
        try {
            val wifiManager = applicationContext.getSystemService(WifiManager::class.java)
            // WIFI_MODE_FULL_HIGH_PERF is deprecated, which is why the warning is suppressed here.
            @Suppress("DEPRECATION")
            wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "HelixPhone::WifiLock"
            ).apply {
                acquire()
            }
        } catch (e: Exception) {
            // A failed Wi-Fi lock is only logged; the CPU wake lock above stays held.
            Log.w(TAG, "Could not acquire WiFi lock: ${e.message}")
        }
    }
    
    private fun releaseWakeLock() {
        // The isHeld check avoids the exception release throws on an unheld lock. Each lock is set
        // to null even if releasing it fails.
        try {
            wakeLock?.let {
                if (it.isHeld) it.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing wake lock: ${e.message}")
        }
        wakeLock = null

        try {
            wifiLock?.let {
                if (it.isHeld) it.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing WiFi lock: ${e.message}")
        }
        wifiLock = null
    }
}
