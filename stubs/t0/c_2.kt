/*
 * Stand-in for Glide's shrunk GifDrawable, reduced to the path AppUtils reads: a.a.a.d is the GIF's
 * encoded data (drawable state -> frame loader -> decoder -> raw data buffer).
 */
package t0

import java.nio.ByteBuffer

class c_2(data: ByteBuffer) {
    class Decoder(@JvmField val d: ByteBuffer)

    class FrameLoader(@JvmField val a: Decoder)

    class State(@JvmField val a: FrameLoader)

    @JvmField
    val a: State = State(FrameLoader(Decoder(data)))
}
