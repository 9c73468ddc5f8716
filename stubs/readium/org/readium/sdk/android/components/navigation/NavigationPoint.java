// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android.components.navigation;

/** An entry of a navigation list: its label and the href it points to. */
public class NavigationPoint extends NavigationElement {

    private final String content;

    public NavigationPoint(String title, String content) {
        super(title);
        this.content = content == null ? "" : content;
    }

    /** The href as written in the navigation document ("" for an entry without a link). */
    public String getContent() {
        return content;
    }
}
