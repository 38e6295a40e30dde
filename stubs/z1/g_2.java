/*
 * Stand-in for ExoPlayer's DataSourceInputStream under its shrunk name: the stream a manifest
 * parser (com.google.android.exoplayer2.upstream.c_2.a_2) reads the loaded data from.
 */
package z1;

import java.io.InputStream;

public abstract class g_2 extends InputStream {
}
