/*
 * Stand-in for ExoPlayer's Metadata under the shrunk name app/model/VcEntry uses, for its Entry: a
 * parcelable metadata entry that may wrap a format (getSessionInfo) and its raw bytes.
 */
package app.metadata;

import android.os.Parcelable;

import app.session.ActiveSessionInfo;

public final class Metadata {
    public interface Entry extends Parcelable {
        ActiveSessionInfo getSessionInfo();

        byte[] getRawBytes();
    }
}
