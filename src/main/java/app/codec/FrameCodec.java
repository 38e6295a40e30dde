/*
 * Decodes a frame from a byte buffer into a ThemeSpec wrapped in a single-item EntryGroup.
 */
package app.codec;

import app.decode.BufferedDecoder;
import app.io.CancelButtonListener;
import app.meta.EntryGroup;
import app.meta.SampleBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class FrameCodec extends BufferedDecoder {
    public static ThemeSpec decodeFrame(CancelButtonListener reader) {
        // Fields are read in a fixed order, two strings and then two longs; each getClass call
        // throws NullPointerException if its string is null.
        String firstText = reader.readString();
        firstText.getClass();
        String secondText = reader.readString();
        secondText.getClass();
        long firstNumber = reader.readLong();
        long secondNumber = reader.readLong();
        byte[] data = (byte[]) reader.data;
        int position = reader.position;
        // The bytes left between the reader's position and limit are copied out as the last field,
        // so this trailing data can be empty.
        return new ThemeSpec(firstText, secondText, firstNumber, secondNumber, Arrays.copyOfRange(data, position, reader.limit));
    }

    @Override
    public final EntryGroup decode(SampleBuffer inputBuffer, ByteBuffer byteBuffer) {
        // array() needs an array-backed buffer, and the buffer's limit bounds how much of that
        // array the reader sees.
        return new EntryGroup(new EntryGroup.Item[]{decodeFrame(new CancelButtonListener(byteBuffer.array(), byteBuffer.limit()))});
    }
}
