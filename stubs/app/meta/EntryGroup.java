/*
 * Stand-in for ExoPlayer's Metadata under the shrunk name app/codec/FrameCodec returns: a group
 * of metadata entries (Item = Metadata.Entry).
 */
package app.meta;

public final class EntryGroup {
    public final Item[] entries;

    public EntryGroup(Item[] entries) {
        this.entries = entries;
    }

    public interface Item {
    }
}
