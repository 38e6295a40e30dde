/*
 * Parser decorator: a() delegates parsing to the wrapped parser, then narrows the result with
 * filter, using the stored stream keys.
 */
package app.manifest;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

import z1.g_2;

/**
 * A parser that supports stream key filtering.
 */
public final class FilteringManifestParser<T extends FilterableManifest<T>> implements com.google.android.exoplayer2.upstream.c_2.a_2<T> {

  public final com.google.android.exoplayer2.upstream.c_2.a_2<? extends T> parser;
  public final List<StreamKey> streamKeys;

  public FilteringManifestParser(com.google.android.exoplayer2.upstream.c_2.a_2<? extends T> parser, List<StreamKey> streamKeys) {
    this.parser = parser;
    this.streamKeys = streamKeys;
  }

  @Override
  public final T a(Uri uri, g_2 inputStream) throws IOException {
    T manifest = parser.a(uri, inputStream);
    List<StreamKey> streamKeys = this.streamKeys;
    // An empty key list means keep everything, so filter is never called with an empty list.
    return !streamKeys.isEmpty() ? manifest.filter(streamKeys)
        : manifest;
  }

}
