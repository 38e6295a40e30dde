/*
 * Hands each File model straight to a FileResource; width, height and options are ignored.
 */
package app.loader.file;

import g0.e_2;
import g0.f_2;

import i0.r_2;

import java.io.File;

public final class FileModelLoader implements f_2 {
    @Override
    public final boolean a(Object obj, e_2 options) {
        File file = (File) obj;
        return true;
    }

    @Override
    public final r_2 b(Object obj, int width, int height, e_2 options) {
        File file = (File) obj;
        return new FileResource(file);
    }
}
