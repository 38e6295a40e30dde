/*
 * Stand-in for ExoPlayer's Format under the shrunk name app/metadata's Metadata.Entry returns from
 * getSessionInfo: the format a metadata entry wraps (none for app/model/VcEntry).
 */
package app.session;

public final class ActiveSessionInfo {
}
