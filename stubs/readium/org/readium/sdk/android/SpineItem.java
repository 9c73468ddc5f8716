// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android;

import java.util.Set;

/** An itemref of the OPF spine. */
public class SpineItem {

    private final String idRef;
    private final boolean linear;
    private final Set<String> properties;
    final ManifestItem manifestItem;
    String title = "";

    SpineItem(String idRef, ManifestItem manifestItem, boolean linear, Set<String> properties) {
        this.idRef = idRef;
        this.manifestItem = manifestItem;
        this.linear = linear;
        this.properties = properties;
    }

    public String getIdRef() {
        return idRef;
    }

    /** The title of the first table-of-contents entry pointing at this item, or "". */
    public String getTitle() {
        return title;
    }

    /** False when the itemref says linear="no". */
    public boolean isLinear() {
        return linear;
    }

    /** The itemref's rendition:layout-* property wins; otherwise the package's rendition:layout. */
    public boolean isFixedLayout(Package pkg) {
        if (properties.contains("rendition:layout-pre-paginated")) {
            return true;
        }
        if (properties.contains("rendition:layout-reflowable")) {
            return false;
        }
        return pkg != null && pkg.isPrePaginated();
    }
}
