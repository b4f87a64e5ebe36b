/*
 * Cuts a time range out of a local video by copying compressed samples from MediaExtractor
 * straight into an MPEG-4 MediaMuxer. runTrimmingCommand reads the source and start time from the
 * arguments and hands trim to the IO dispatcher. When trim finishes, it publishes the output path,
 * or null after any exception, through trimmingStatus.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer

/**
 * Cuts a video without re-encoding, with Android's MediaExtractor and MediaMuxer. The arguments are
 * in ffmpeg's form ("-i" source, "-ss" start seconds, "-t" length seconds, output last); the
 * result is the output path, or null when the cut failed.
 */
class TrimmerActivityViewModel : ViewModel() {

    private val _trimmingStatus = MutableLiveData<String>()
    val trimmingStatus: LiveData<String>
        get() = _trimmingStatus

    /**
     * Start and length are whole seconds converted to microseconds. For example, -ss "12" with
     * durationSec "5" gives 12,000,000 to 17,000,000. The length comes from durationSec and the
     * output from outPath, not from the arguments. A non-integer value throws here, on the caller,
     * before the coroutine starts.
     */
    fun runTrimmingCommand(durationSec: String, args: Array<String>, outPath: String) {
        val source = args[args.indexOf("-i") + 1]
        val startUs = args[args.indexOf("-ss") + 1].toLong() * 1_000_000
        val endUs = startUs + durationSec.toLong() * 1_000_000
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    trim(source, startUs, endUs, outPath)
                    outPath
                } catch (e: Exception) {
                    Logger.logger("Trimming failed: " + e.message)
                    // Removes the partly written file, so a failed cut leaves no output.
                    File(outPath).delete()
                    null
                }
            }
            // Set on the main thread, because viewModelScope resumes there once withContext
            // returns.
            _trimmingStatus.value = result
        }
    }

    private fun trim(source: String, startUs: Long, endUs: Long, outPath: String) {
        File(outPath).parentFile?.mkdirs()
        val extractor = MediaExtractor()
        extractor.setDataSource(source)
        val muxer = MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            // Maps each extractor track index to its muxer track index. Only video and audio
            // tracks are selected, so other tracks are dropped.
            val tracks = HashMap<Int, Int>()
            // The read buffer is 1 MiB, or the largest KEY_MAX_INPUT_SIZE among the copied tracks
            // when that is bigger.
            var bufferSize = 1024 * 1024
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    extractor.selectTrack(i)
                    tracks[i] = muxer.addTrack(format)
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                }
            }
            muxer.start()
            // Seeking goes back to the key frame before the start, as ffmpeg's -c copy does.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            var firstUs = -1L
            while (true) {
                info.size = extractor.readSampleData(buffer, 0)
                // Stops at the end of the stream, or at the first sample of any track that lies
                // past endUs.
                if (info.size < 0 || extractor.sampleTime > endUs) break
                // Times are shifted so the first copied sample lands at 0. If the first sample
                // read is at 10 s, a sample at 10.5 s is written at 500,000 us.
                if (firstUs < 0) firstUs = extractor.sampleTime
                info.offset = 0
                info.presentationTimeUs = extractor.sampleTime - firstUs
                info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                muxer.writeSampleData(tracks[extractor.sampleTrackIndex]!!, buffer, info)
                extractor.advance()
            }
            muxer.stop()
        } finally {
            // Both objects are released on success and on failure; stop runs only after a complete
            // copy.
            muxer.release()
            extractor.release()
        }
    }
}
