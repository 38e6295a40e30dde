/*
 * Stand-in for ExoPlayer's EventMessage under the shrunk name app/codec/FrameCodec decodes into:
 * scheme id, value, duration, id and the message bytes of one emsg box.
 */
package app.codec;

import app.meta.EntryGroup;

public final class ThemeSpec implements EntryGroup.Item {
    public final String schemeIdUri;
    public final String value;
    public final long durationMs;
    public final long id;
    public final byte[] messageData;

    public ThemeSpec(String schemeIdUri, String value, long durationMs, long id, byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.durationMs = durationMs;
        this.id = id;
        this.messageData = messageData;
    }
}
