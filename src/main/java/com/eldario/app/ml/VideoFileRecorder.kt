/*
 * Encodes bitmaps into an H.264 MP4 file through FFmpeg, starting the recorder in the constructor.
 * recordNewFrame converts and writes frames under a shared lock. stopRecording finishes the file
 * and makes later frames be dropped, and the duration can then be read from the file's metadata.
 */
package com.eldario.app.ml

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.FFmpegLogCallback

class VideoFileRecorder @Throws(FFmpegFrameRecorder.Exception::class) constructor(
    private val recordingFile: String,
    private val fps: Int,
) {
    private val lock = Object()
    private val converter = AndroidFrameConverter()
    private var isStopped: Boolean = false

    private lateinit var recorder: FFmpegFrameRecorder

    init {
        synchronized(lock) {
            avutil.setLogCallback(FFmpegLogCallback.getInstance())
            // Recording frame rate is reduced to 5 or 10 fps
            val realFps = if (fps < 15) 5.0 else 10.0
            // Bit rate scales with the frame rate at 640x480 pixels per frame, e.g. 10 fps gives
            // 3,072,000 and 5 fps gives 1,536,000 bits per second.
            val bitRate = realFps.toInt() * 640 * 480
            // Width 480 and height 640, so frames are recorded in portrait.
            recorder = FFmpegFrameRecorder.createDefault(
                recordingFile,
                480,
                640,
            )
            recorder.videoCodec = avcodec.AV_CODEC_ID_H264
            recorder.format = "mp4"
            recorder.frameRate = realFps
            recorder.videoBitrate = bitRate
            FFmpegLogCallback.set()
            recorder.startUnsafe()
        }
    }

    fun recordNewFrame(bitmap: Bitmap) {
        synchronized(lock) {
            // Frames arriving after stopRecording are ignored instead of being sent to a stopped
            // recorder.
            if (isStopped) return

            val convertedBitmap = converter.convert(bitmap)
            recorder.record(convertedBitmap)
        }
    }

    @Throws(FFmpegFrameRecorder.Exception::class)
    fun stopRecording() {
        synchronized(lock) {
            isStopped = true
            recorder.stop()
        }
    }

    fun getVideoDurationMilliseconds(): String =
        MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(recordingFile)
            // The duration comes back as a string, with "0" when the metadata has none.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
        }
}
