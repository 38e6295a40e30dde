/*
 * Wraps a File as a resource that holds only the reference. c always returns 1, e releases
 * nothing, and get returns the same File.
 */
package app.loader.file;

import B0.j_2;

import i0.r_2;

import java.io.File;

public final class FileResource implements r_2 {
    public final File file;

    public FileResource(File file) {
        j_2.m(file, "Argument must not be null");
        this.file = file;
    }

    @Override
    public final int c() {
        return 1;
    }

    @Override
    public final Class<File> d() {
        // Uses the instance's runtime class, so a File subclass reports that subclass.
        return (Class<File>) file.getClass();
    }

    @Override
    public final void e() {
    }

    @Override
    public final Object get() {
        return file;
    }
}
