// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android.components.navigation;

import java.util.ArrayList;
import java.util.List;

/** A node of a navigation tree: a title and child nodes. */
public abstract class NavigationElement {

    private final String title;
    private final List<NavigationElement> children = new ArrayList<NavigationElement>();

    protected NavigationElement(String title) {
        this.title = title == null ? "" : title;
    }

    public String getTitle() {
        return title;
    }

    public List<NavigationElement> getChildren() {
        return children;
    }

    public void appendChild(NavigationElement child) {
        children.add(child);
    }
}
