/*
 * Stand-in for ExoPlayer's MetadataInputBuffer under the shrunk name app/codec/FrameCodec's decode
 * receives: the input buffer a metadata sample arrives in.
 */
package app.meta;

public class SampleBuffer {
}
