/*
 * Records a call to a mono 8 kHz 16-bit WAV file under the app's files directory by mixing two PCM
 * streams, one for each side, and can then upload that file. Producers push frames through
 * addLocalAudio and addRemoteAudio into concurrent queues. A background thread pairs the frames,
 * mixes them and appends little-endian samples after a 44-byte header written with zero sizes.
 * stop must run before the file is read or uploaded: it ends the mixer, writes whatever is still
 * queued, closes the stream and patches the two size fields in the header from the count of
 * samples written.
 */
package com.zaldevel.helixphone.services

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class CallRecordingService(private val context: Context) {

    companion object {
        private const val TAG = "CallRecording"
        private const val SAMPLE_RATE = 8000
        private const val NUM_CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
    }

    private var outputFile: File? = null
    private var outputStream: FileOutputStream? = null
    /**
     * Volatile because start and stop write it on the caller's thread, while the mixing thread and
     * the add methods read it on other threads.
     */
    @Volatile private var recording = false

    // Thread-safe queues for raw PCM audio from each side
    private val localQueue = ConcurrentLinkedQueue<ShortArray>()
    private val remoteQueue = ConcurrentLinkedQueue<ShortArray>()
    private var mixingThread: Thread? = null
    /**
     * Counted in samples, not bytes; the header patch doubles it.
     */
    private var totalSamplesWritten = 0L

    fun start(remoteNumber: String, localExtension: String) {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val epochSeconds = System.currentTimeMillis() / 1000
        // Sanitize phone numbers for filename safety
        val safeRemote = remoteNumber.replace(Regex("[^0-9+]"), "")
        val safeLocal = localExtension.replace(Regex("[^0-9+]"), "")
        // For example, a remote number "12-34" and an extension "5a" become "1234_5_" followed by
        // the date-time and the epoch seconds.
        val filename = "${safeRemote}_${safeLocal}_${timestamp}_$epochSeconds.wav"
        val dir = File(context.filesDir, "recordings")
        dir.mkdirs()
        outputFile = File(dir, filename)

        try {
            outputStream = FileOutputStream(outputFile!!)
            // Write placeholder WAV header (will be updated on stop)
            writeWavHeader(outputStream!!, 0)
            // recording is set only after the file and header succeed, so on failure the add
            // methods drop every frame.
            recording = true
            totalSamplesWritten = 0

            // Start mixing thread
            mixingThread = Thread({ mixLoop() }, "RecordingMix")
            mixingThread?.start()

            Log.i(TAG, "Recording started: ${outputFile?.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording: ${e.message}")
            recording = false
        }
    }

    fun addLocalAudio(samples: ShortArray) {
        // The array is queued as given, not copied, so the caller's array is held until the mixer
        // reaches it.
        if (recording) localQueue.offer(samples)
    }

    fun addRemoteAudio(samples: ShortArray) {
        if (recording) remoteQueue.offer(samples)
    }

    fun stop() {
        recording = false
        // Waits at most 2 s for the mixer to see the flag and finish its current frame before this
        // thread touches the queues and the stream.
        mixingThread?.join(2000)

        // Drain any remaining queued audio
        drainQueues()

        outputStream?.close()

        // Update WAV header with actual data size
        outputFile?.let { file ->
            if (file.exists() && totalSamplesWritten > 0) {
                // Skipped when nothing was written, which leaves the zero sizes from the
                // placeholder header.
                updateWavHeader(file)
            }
        }

        Log.i(TAG, "Recording stopped: ${outputFile?.absolutePath}, samples: $totalSamplesWritten")
    }

    fun getRecordingFile(): File? = outputFile

    /**
     * Upload the recording file to the given URL as multipart form data,
     * retrying up to three times.
     */
    fun uploadRecording(uploadUrl: String, apiKey: String) {
        val file = outputFile ?: return
        // 44 bytes is the header alone, so a file of that size holds no audio.
        if (!file.exists() || file.length() <= 44) return // empty or header-only

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody("audio/wav".toMediaType())
            )
            .build()

        val request = Request.Builder()
            .url(uploadUrl)
            .post(body)
            .addHeader("Authorization", "Bearer $apiKey")
            .build()

        // Blocks the calling thread, because each attempt is a synchronous call with a 2 s pause
        // between attempts, for at most three tries. A non-success response and an IOException
        // both count as a failed attempt.
        var attempt = 0
        val maxAttempts = 3
        while (attempt < maxAttempts) {
            attempt++
            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    Log.i(TAG, "Recording uploaded successfully")
                    response.close()
                    return
                }
                response.close()
                Log.w(TAG, "Upload failed (attempt $attempt): ${response.code}")
            } catch (e: IOException) {
                Log.w(TAG, "Upload error (attempt $attempt): ${e.message}")
            }
            if (attempt < maxAttempts) {
                Thread.sleep(2000L) // backoff before retry
            }
        }
    }

    private fun mixLoop() {
        while (recording) {
            // A frame waits for its partner from the other side, so both are mixed into the same
            // 20 ms; when one side is silent (three frames pile up on the other) it goes alone.
            if ((localQueue.isEmpty() || remoteQueue.isEmpty()) && localQueue.size < 3 && remoteQueue.size < 3) {
                // The short sleep keeps the mixer from spinning while a queue is empty.
                Thread.sleep(5)
                continue
            }
            // For example, with three frames queued on the local side and none on the remote side,
            // the wait condition is false, the local frame is polled and remote is null.
            val local = localQueue.poll()
            val remote = remoteQueue.poll()

            // Mix available streams by adding sample values (clamped to int16 range)
            val mixed = mixSamples(local ?: ShortArray(160), remote ?: ShortArray(160))
            writeSamples(mixed)
        }
    }

    private fun drainQueues() {
        // Runs after the mixer has stopped, so frames are paired without waiting and an unpaired
        // frame is mixed against silence.
        while (localQueue.isNotEmpty() || remoteQueue.isNotEmpty()) {
            val local = localQueue.poll()
            val remote = remoteQueue.poll()
            if (local == null && remote == null) continue
            val mixed = mixSamples(local ?: ShortArray(160), remote ?: ShortArray(160))
            writeSamples(mixed)
        }
    }

    private fun mixSamples(local: ShortArray, remote: ShortArray): ShortArray {
        // Arrays of different lengths are aligned at the start, and the shorter one is padded with
        // zeros up to the longer length.
        val size = maxOf(local.size, remote.size)
        val result = ShortArray(size)
        // For example, 30000 and 30000 give 21000 + 21000 = 42000, which is clamped to 32767,
        // while 10000 and -4000 give 7000 - 2800 = 4200.
        for (i in 0 until size) {
            val l = if (i < local.size) local[i].toInt() else 0
            val r = if (i < remote.size) remote[i].toInt() else 0
            // Mix at 70% each to prevent clipping
            val mixedVal = (l * 0.7).toInt() + (r * 0.7).toInt()
            // Clamp to 16-bit signed integer range
            result[i] = mixedVal.coerceIn(-32768, 32767).toShort()
        }
        return result
    }

    private fun writeSamples(samples: ShortArray) {
        try {
            // Two bytes per sample in little-endian order, as the WAV PCM data chunk requires.
            val buffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (sample in samples) {
                buffer.putShort(sample)
            }
            outputStream?.write(buffer.array())
            // Advanced only after a successful write, so the count matches the bytes on disk when
            // nothing fails.
            totalSamplesWritten += samples.size
        } catch (e: Exception) {
            Log.w(TAG, "Error writing samples: ${e.message}")
        }
    }

    private fun writeWavHeader(out: FileOutputStream, dataSize: Int) {
        // The fixed 44-byte layout is a 12-byte RIFF header, a 24-byte fmt chunk and the 8-byte
        // data chunk header.
        val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF header
        buffer.put("RIFF".toByteArray())
        buffer.putInt(dataSize + 36) // file size - 8
        buffer.put("WAVE".toByteArray())
        // fmt chunk
        buffer.put("fmt ".toByteArray())
        buffer.putInt(16) // chunk size
        buffer.putShort(1) // PCM format
        buffer.putShort(NUM_CHANNELS.toShort())
        buffer.putInt(SAMPLE_RATE)
        // With these constants the byte rate is 8000 * 1 * 16 / 8 = 16000, and the block align on
        // the next line is 2.
        buffer.putInt(SAMPLE_RATE * NUM_CHANNELS * BITS_PER_SAMPLE / 8) // byte rate
        buffer.putShort((NUM_CHANNELS * BITS_PER_SAMPLE / 8).toShort())
        buffer.putShort(BITS_PER_SAMPLE.toShort())
        // data chunk
        buffer.put("data".toByteArray())
        buffer.putInt(dataSize)
        out.write(buffer.array())
    }

    private fun updateWavHeader(file: File) {
        try {
            // For example, one second of audio is 8000 samples, so dataSize is 16000 and the RIFF
            // size written at offset 4 is 16036.
            val dataSize = (totalSamplesWritten * 2).toInt()
            val raf = RandomAccessFile(file, "rw")
            // Update RIFF chunk size (bytes 4-7)
            raf.seek(4)
            raf.write(intToLittleEndian(dataSize + 36))
            // Update data chunk size (bytes 40-43)
            raf.seek(40)
            raf.write(intToLittleEndian(dataSize))
            raf.close()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to update WAV header: ${e.message}")
        }
    }

    /**
     * Uses the same byte order as writeWavHeader, so the patched fields match the rest of the
     * header.
     */
    private fun intToLittleEndian(value: Int): ByteArray {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
    }
}
