// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android.components.navigation;

/** The root of one navigation list (e.g. the table of contents) of a navigation document. */
public class NavigationTable extends NavigationElement {

    private final String type;
    private final String sourceHref;

    public NavigationTable(String type, String title, String sourceHref) {
        super(title);
        this.type = type == null ? "" : type;
        this.sourceHref = sourceHref == null ? "" : sourceHref;
    }

    /** The href of the navigation document, relative to the OPF's folder. */
    public String getSourceHref() {
        return sourceHref;
    }

    @Override
    public String toString() {
        return "NavigationTable[" + type + ", " + getTitle() + ", " + sourceHref + "]";
    }
}
