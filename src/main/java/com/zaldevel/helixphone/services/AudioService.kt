/*
 * Wraps Android's AudioRecord and AudioTrack for an 8 kHz mono 16-bit voice stream, and sets the
 * AudioManager state a call needs. Capture runs on its own thread, which reads 160-sample frames
 * and hands copies to onAudioCaptured. playAudio pushes incoming frames into a streaming
 * AudioTrack. Atomic flags gate each half, so start and stop can be called from threads other than
 * the ones moving audio. initialize must run before the focus and speakerphone methods have any
 * effect, because they act only through the AudioManager it fetches.
 */
package com.zaldevel.helixphone.services

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class AudioService(private val context: Context) {

    companion object {
        private const val TAG = "AudioService"
        private const val SAMPLE_RATE = 8000
        private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
        private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /**
         * At 8000 samples per second, a 160-sample frame is 20 ms of audio.
         */
        private const val FRAME_SIZE = 160
    }

    private var audioManager: AudioManager? = null
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var currentFocusRequest: AudioFocusRequest? = null

    /**
     * Set before the capture thread starts and cleared by stopCapture; the thread reads it on each
     * pass of its loop.
     */
    private val recording = AtomicBoolean(false)
    private val playing = AtomicBoolean(false)
    private val muted = AtomicBoolean(false)
    private val speakerOn = AtomicBoolean(false)
    private val focusRequested = AtomicBoolean(false)

    /**
     * Invoked on the AudioCapture thread, not on the thread that called startCapture, with a fresh
     * array for each frame.
     */
    var onAudioCaptured: ((ShortArray) -> Unit)? = null

    fun initialize() {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun startCapture() {
        if (recording.get()) return

        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING)
        // The floor of FRAME_SIZE * 8 = 1280 bytes (640 samples, or 80 ms) keeps the buffer at
        // several frames when the platform minimum is smaller.
        val bufferSize = maxOf(minBufferSize, FRAME_SIZE * 8)

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            CHANNEL_IN,
            ENCODING,
            bufferSize
        )

        // A recorder that failed to initialize is released and the flag stays false, so a later
        // startCapture can try again.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord failed to initialize")
            audioRecord?.release()
            audioRecord = null
            return
        }

        recording.set(true)
        audioRecord?.startRecording()

        // The thread keeps the recorder it was started for, so it can tell whether the field has
        // since been cleared or replaced.
        val own = audioRecord
        Thread({
            val buffer = ShortArray(FRAME_SIZE)
            while (recording.get()) {
                // stopCapture nulls the field, so the loop also ends when the recorder is gone or
                // a new capture has replaced it.
                val record = audioRecord?.takeIf { it === own } ?: break
                val read = record.read(buffer, 0, FRAME_SIZE)
                if (read > 0 && !muted.get()) {
                    // The read buffer is reused for every frame, so the callback gets a copy
                    // trimmed to the samples actually read, for example 160, or fewer on a short
                    // read.
                    onAudioCaptured?.invoke(buffer.copyOf(read))
                } else if (read > 0 && muted.get()) {
                    // When muted, a zero-filled frame of the same length is still delivered, so
                    // the consumer keeps receiving frames at the usual pace.
                    onAudioCaptured?.invoke(ShortArray(read))
                }
            }
        }, "AudioCapture").start()

        Log.i(TAG, "Audio capture started")
    }

    fun stopCapture() {
        recording.set(false)
        // The field is cleared before stop, so the capture loop's identity check breaks out even
        // if the loop has not yet seen the flag.
        val r = audioRecord
        audioRecord = null
        try {
            r?.stop()
            r?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping audio capture: ${e.message}")
        }
    }

    fun startPlayback() {
        if (playing.get()) return

        val minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, ENCODING)
        val bufferSize = maxOf(minBufferSize, FRAME_SIZE * 8)

        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_OUT)
                    .setEncoding(ENCODING)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack failed to initialize")
            audioTrack?.release()
            audioTrack = null
            return
        }

        // playing is set only after the track is built, so playAudio drops frames before this
        // point and after a failed build.
        playing.set(true)
        audioTrack?.play()
        Log.i(TAG, "Audio playback started")
    }

    private val playLock = Any()

    fun playAudio(samples: ShortArray) {
        // The unlocked check skips the lock when playback is off; the second check inside covers a
        // stopPlayback that lands between the two.
        if (!playing.get()) return

        synchronized(playLock) {
            if (!playing.get()) return
            try {
                // In MODE_STREAM the write blocks until the track has room, so the lock also keeps
                // writes from different threads in order.
                audioTrack?.write(samples, 0, samples.size)
            } catch (e: IllegalStateException) {
                Log.w(TAG, "AudioTrack write after release (harmless race): ${e.message}")
            }
        }
    }

    fun stopPlayback() {
        // Set playing = false first so playAudio() won't write
        playing.set(false)
        val t = audioTrack
        audioTrack = null
        try {
            t?.stop()
            t?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping audio playback: ${e.message}")
        }
    }

    fun requestAudioFocus() {
        // The flag makes repeated requests do nothing until releaseAudioFocus clears it.
        if (!focusRequested.compareAndSet(false, true)) return
        audioManager?.let { am ->
            // Switch to MODE_IN_COMMUNICATION before requesting focus
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // Reapplies a speakerphone choice made with setSpeakerphone before focus was taken,
            // since releaseAudioFocus turns the speaker off but keeps the flag.
            am.isSpeakerphoneOn = speakerOn.get()

            val focusRequest = AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            ).setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            ).build()
            // Stored so releaseAudioFocus can abandon the exact same request object.
            currentFocusRequest = focusRequest
            am.requestAudioFocus(focusRequest)
        }
    }

    fun releaseAudioFocus() {
        if (!focusRequested.compareAndSet(true, false)) return
        audioManager?.let { am ->
            currentFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            currentFocusRequest = null
            am.mode = AudioManager.MODE_NORMAL
            // speakerOn is left unchanged, so the next requestAudioFocus restores the user's
            // choice.
            am.isSpeakerphoneOn = false
        }
    }

    fun setMuted(mute: Boolean) {
        muted.set(mute)
    }

    fun isMuted(): Boolean = muted.get()

    /**
     * The flag is always stored; the AudioManager is changed only if initialize has run.
     */
    fun setSpeakerphone(enabled: Boolean) {
        speakerOn.set(enabled)
        audioManager?.isSpeakerphoneOn = enabled
    }

    fun isSpeakerphoneOn(): Boolean = speakerOn.get()

    /**
     * Each step checks its own state first, so release is harmless to call when capture, playback
     * or focus was never started.
     */
    fun release() {
        stopCapture()
        stopPlayback()
        releaseAudioFocus()
    }
}
