/*
 * Builds a thumbnail bitmap from a local video file. createThumbnail checks the path, then tries
 * retrieveFrame and falls back to decodeVideoFrame, which feeds the first video sample through
 * MediaCodec and converts the YUV Image with imageToBitmap. Both paths apply the rotation stored
 * in the file's metadata. The frame is then rejected if it is dark or too small, and scaleBitmap
 * fits it inside the requested box on a padded canvas. Each step recycles the bitmaps it replaces,
 * so a bitmap handed to scaleBitmap may no longer be usable afterwards.
 */
package app.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File

object VideoThumbnails {
    /**
     * Returns null for blank paths, http or https URLs, and missing or empty files, so only local
     * files with content reach the decoders. A maxW or maxH of zero or less removes the limit on
     * that axis: the bitmap's own size is used, which gives a scale factor of 1 there.
     */
    fun createThumbnail(str: String, maxW: Int, maxH: Int): Bitmap? {
        if (str.isBlank()) return null
        // Only local, non-empty files are handled here
        if (!str.startsWith("http://") && !str.startsWith("https://")) {
            val file = File(str)
            if (!file.isFile || file.length() <= 0) return null
        } else {
            return null
        }
        var bitmap = retrieveFrame(str)
        // The MediaCodec path is only tried on API 21 and above; below that a failed retrieval
        // ends in null.
        if (bitmap == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bitmap = decodeVideoFrame(str)
        }
        if (bitmap == null) return null
        
        if (WallpaperImageLoader.isDarkBitmap(bitmap)) return null
        // Frames under 160x90 are dropped rather than enlarged, since scaleBitmap never scales
        // above 1.
        if (bitmap.width < 160 || bitmap.height < 90) {
            bitmap.recycle()
            return null
        }
        
        return scaleBitmap(bitmap, if (maxW > 0) maxW else bitmap.width, if (maxH > 0) maxH else bitmap.height)
    }

    /**
     * Grabs a frame with MediaMetadataRetriever's default getFrameAtTime and rotates it by the
     * metadata rotation. A dark frame is recycled and reported as null, so createThumbnail moves
     * on to the decoder path. Any exception also yields null, and the retriever is always
     * released.
     */
    private fun retrieveFrame(str: String): Bitmap? {
        val ret = MediaMetadataRetriever()
        try {
            ret.setDataSource(str)
            // The rotation is parsed as whole degrees; a missing or non-numeric value
            // counts as no rotation.
            val rotStr = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            val rotation = rotStr?.toIntOrNull() ?: 0
            val frame: Bitmap? = ret.getFrameAtTime()
            if (frame == null) return null
            if (WallpaperImageLoader.isDarkBitmap(frame)) {
                frame.recycle()
                return null
            }
            if (rotation != 0) {
                val m = Matrix()
                m.postRotate(rotation.toFloat())
                val r = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, m, true)
                // createBitmap can return the source object when the transform changes nothing, so
                // the source is only recycled when a new bitmap was made.
                if (r != frame) {
                    frame.recycle()
                }
                return r
            }
            return frame
        } catch (th: Throwable) {
            th.message
            return null
        } finally {
            runCatching { ret.release() }
        }
    }

    /**
     * Decodes the first frame of the first track whose mime starts with "video/" by feeding a
     * single sample to a MediaCodec decoder. Returns null when there is no video track, when no
     * usable output image arrives within 40 loop rounds, or on any exception. The codec is stopped
     * and released before the extractor, each inside its own finally, so a failing release does
     * not skip the other.
     */
    private fun decodeVideoFrame(str: String): Bitmap? {
        val ext = MediaExtractor()
        try {
            ext.setDataSource(str)
            var format: MediaFormat? = null
            var trackIndex = -1
            for (i in 0 until ext.getTrackCount()) {
                val f = ext.getTrackFormat(i)
                val m = f.getString("mime") ?: ""
                if (m.startsWith("video/")) {
                    format = f
                    trackIndex = i
                    break
                }
            }
            
            if (trackIndex < 0 || format == null) return null
            
            ext.selectTrack(trackIndex)
            // Reading starts from the beginning of the track, so the sample fed to the decoder is
            // the first one.
            ext.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            
            val mime = format.getString("mime") ?: return null
            val codec = MediaCodec.createDecoderByType(mime)
            
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                
                val bufInfo = MediaCodec.BufferInfo()
                var sawInputEOS = false
                var attempts = 0
                
                // Each round waits up to 20000 microseconds for an output buffer, plus the same
                // for input in the first round, so the wait is bounded at about 40 rounds of 20 ms
                // before giving up.
                while (attempts < 40) {
                    if (!sawInputEOS) {
                        val inputBufIndex = codec.dequeueInputBuffer(20000)
                        if (inputBufIndex >= 0) {
                            val inputBuffer = codec.getInputBuffer(inputBufIndex)
                            val chunkSize = inputBuffer?.let { ext.readSampleData(it, 0) } ?: -1
                            
                            // A negative size means the track had no sample to read or no input
                            // buffer was returned, so only the end-of-stream marker is queued.
                            if (chunkSize < 0) {
                                codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            } else {
                                codec.queueInputBuffer(inputBufIndex, 0, chunkSize, ext.getSampleTime(), 0)
                                ext.advance()
                                // Only a single sample is fed; end the input stream right after it
                                val eosBufIndex = codec.dequeueInputBuffer(20000)
                                if (eosBufIndex >= 0) {
                                    codec.queueInputBuffer(eosBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                }
                            }
                            // Set whether or not a sample was read, so input is offered at most
                            // once; later rounds only drain output.
                            sawInputEOS = true
                        }
                    }
                    
                    val outIndex = codec.dequeueOutputBuffer(bufInfo, 20000)
                    if (outIndex >= 0) {
                        var bmp: Bitmap? = null
                        // Output buffers with no data, such as a bare end-of-stream, are released
                        // without building a bitmap.
                        if (bufInfo.size > 0) {
                            val img: Image? = runCatching { codec.getOutputImage(outIndex) }.getOrNull()
                            if (img != null) {
                                bmp = imageToBitmap(img)
                                img.close()
                            }
                        }
                        // The buffer goes back to the codec only after the Image has been
                        // converted and closed, since the Image reads from that buffer.
                        codec.releaseOutputBuffer(outIndex, false)
                        if (bmp != null) {
                            // Rotation comes from the file's metadata through getVideoRotation,
                            // which opens a second retriever on the same path.
                            val rotation = getVideoRotation(str)
                            if (rotation != 0) {
                                val m = Matrix()
                                m.postRotate(rotation.toFloat())
                                val r = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                                if (r != bmp) {
                                    bmp.recycle()
                                }
                                bmp = r
                            }
                            return bmp
                        }
                        // Stops once the decoder marks the last output buffer; otherwise polling
                        // continues until the attempt limit.
                        if ((bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                    }
                    attempts++
                }
                
                return null
            } finally {
                runCatching { codec.stop() }
                runCatching { codec.release() }
            }
        } catch (th: Throwable) {
            th.message
            return null
        } finally {
            runCatching { ext.release() }
        }
    }

    /**
     * Reads the rotation metadata for a path, returning 0 for blank paths, missing or empty local
     * files, absent metadata or any failure. Unlike createThumbnail, http and https URLs are not
     * rejected and go straight to setDataSource.
     */
    fun getVideoRotation(path: String): Int {
        var rotation = 0
        if (path.isBlank()) return 0
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            val file = File(path)
            if (!file.isFile || file.length() <= 0) return 0
        }
        val ret = MediaMetadataRetriever()
        try {
            ret.setDataSource(path)
            val rotationText = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            rotation = rotationText?.toIntOrNull() ?: 0
        } catch (th: Throwable) {
        } finally {
            runCatching { ret.release() }
        }
        return rotation
    }

    /**
     * Copies a three-plane YUV Image into an NV21 array, compresses that to JPEG at quality 85 and
     * decodes the JPEG back into a Bitmap. Row and pixel strides are honoured, so padded rows and
     * interleaved chroma planes are read at the right offsets. Returns null for non-positive sizes
     * or when compression fails.
     */
    fun imageToBitmap(image: Image): Bitmap? {
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return null
        
        // NV21 holds a full-size luma plane plus half as many bytes of chroma; for 1280x720 that
        // is 921600 + 460800 = 1382400 bytes.
        val nv21: ByteArray = ByteArray((w * h) + ((w * h) / 2))
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        
        val yBuf = yPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixStride = yPlane.pixelStride
        // A duplicate is read so that moving its position leaves the plane buffer's own position
        // untouched.
        val yBuffer = yBuf.duplicate()
        var dstPos = 0
        
        for (row in 0 until h) {
            val srcRowStart = row * yRowStride
            // When luma bytes are contiguous, each row is copied with one bulk get; otherwise
            // bytes are picked one at a time, yPixStride apart.
            if (yPixStride == 1) {
                yBuffer.position(srcRowStart)
                yBuffer.get(nv21, dstPos, w)
                dstPos += w
            } else {
                for (col in 0 until w) {
                    nv21[dstPos++] = yBuffer.get(srcRowStart + (col * yPixStride))
                }
            }
        }
        
        val hConst = h / 2
        val wConst = w / 2
        val uBuf = uPlane.buffer
        val vBuf = vPlane.buffer
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixStride = uPlane.pixelStride
        val vPixStride = vPlane.pixelStride
        
        // NV21 interleaves chroma as V then U
        var outIdx = dstPos
        // Chroma is subsampled 2x2, so half the rows and half the columns are visited, writing two
        // bytes per position; absolute gets leave the buffers' positions alone.
        for (row in 0 until hConst) {
            val uRowStart = row * uRowStride
            val vRowStart = row * vRowStride
            for (col in 0 until wConst) {
                nv21[outIdx++] = vBuf.get(vRowStart + (col * vPixStride))
                nv21[outIdx++] = uBuf.get(uRowStart + (col * uPixStride))
            }
        }
        
        val yuv = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val stream: ByteArrayOutputStream = ByteArrayOutputStream()
        
        if (yuv.compressToJpeg(Rect(0, 0, image.width, image.height), 85, stream)) {
            val bytes = stream.toByteArray()
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        return null
    }

    /**
     * Shrinks bm to fit inside targetW x targetH without enlarging it, then centres it on a
     * solid-filled canvas that is widened or heightened toward 16:9 within the target. For
     * example, 1920x1080 into 480x480 gives scale 0.25, an image of 480x270 and a 480x270 canvas,
     * while 1080x1920 gives a 270x480 image on a 480x480 canvas with 105 pixels left and right. bm
     * is recycled once a new canvas is made, and on any failure bm itself is returned.
     */
    fun scaleBitmap(bm: Bitmap, targetW: Int, targetH: Int): Bitmap {
        if (targetW <= 0 || targetH <= 0) return bm
        return try {
            val maxScale = minOf(1.0f, minOf(targetW.toFloat() / bm.width, targetH.toFloat() / bm.height))
            var w = (bm.width * maxScale).toInt()
            if (w < 1) w = 1
            var h = (bm.height * maxScale).toInt()
            if (h < 1) h = 1
            
            // An exact 16:9 bitmap that already fits needs no work and is returned as is.
            if (maxScale == 1.0f && bm.width * 9 == bm.height * 16) return bm
            
            // The canvas grows toward the 16:9 width for the scaled height, capped at the target,
            // and never ends up smaller than the scaled image.
            val finalW = minOf(targetW, maxOf(w, 16 * h / 9)).let { if (it < w) w else it }
            val finalH = minOf(targetH, maxOf(h, 9 * w / 16)).let { if (it < h) h else it }
            
            val canvas = Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888)
            val c = Canvas(canvas)
            c.drawColor(Color.BLACK)
            // Integer halving centres the image; an odd margin puts the extra pixel on the right
            // or bottom.
            val l = (finalW - w) / 2
            val t = (finalH - h) / 2
            c.drawBitmap(bm, null, Rect(l, t, l + w, t + h), Paint(Paint.FILTER_BITMAP_FLAG))
            
            if (canvas != bm) {
                bm.recycle()
            }
            canvas
        } catch (th: Throwable) {
            th.message
            bm
        }
    }
}
