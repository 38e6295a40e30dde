/*
 * Stand-in for ExoPlayer's ParsingLoadable under its shrunk name, for its Parser (a_2) that
 * app/manifest/FilteringManifestParser implements and wraps: turns the loaded stream of a URI
 * into a manifest.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public final class c_2 {
    public interface a_2<T> {
        T a(Uri uri, z1.g_2 inputStream) throws IOException;
    }
}
