// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android;

import java.util.Set;

/** An item of the OPF manifest. */
public class ManifestItem {

    final String id;
    final String href;
    final String path;
    final Set<String> properties;
    private final String mediaType;

    /** @param path the href resolved to a path inside the zip */
    ManifestItem(String id, String href, String path, String mediaType, Set<String> properties) {
        this.id = id;
        this.href = href;
        this.path = path;
        this.mediaType = mediaType;
        this.properties = properties;
    }

    public String getMediaType() {
        return mediaType;
    }
}
