/*
 * Stand-in for ExoPlayer's SimpleMetadataDecoder under the shrunk name app/codec/FrameCodec
 * extends: a decoder that turns one input buffer's bytes into a metadata group.
 */
package app.decode;

import app.meta.EntryGroup;
import app.meta.SampleBuffer;

import java.nio.ByteBuffer;

public abstract class BufferedDecoder {
    public abstract EntryGroup decode(SampleBuffer inputBuffer, ByteBuffer byteBuffer);
}
