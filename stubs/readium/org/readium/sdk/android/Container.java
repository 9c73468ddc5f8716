// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android;

import java.util.concurrent.atomic.AtomicLong;

/** An opened EPUB file. */
public class Container {

    private static final AtomicLong NEXT_PTR = new AtomicLong(1);

    private final long nativePtr = NEXT_PTR.getAndIncrement();
    private final String path;
    private final String name;
    private final Package defaultPackage;

    Container(String path, String name, Package defaultPackage) {
        this.path = path;
        this.name = name;
        this.defaultPackage = defaultPackage;
    }

    /** A number that identifies this opened container (distinct for every openBook call). */
    public long getNativePtr() {
        return nativePtr;
    }

    /** The file's name, e.g. "12.epub". */
    public String getName() {
        return name;
    }

    /** The path the container was opened from. */
    public String getPath() {
        return path;
    }

    /** The package of the first rootfile of META-INF/container.xml. */
    public Package getDefaultPackage() {
        return defaultPackage;
    }
}
