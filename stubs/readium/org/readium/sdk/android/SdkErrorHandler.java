// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android;

/** Receives the problems found while an EPUB is opened. */
public interface SdkErrorHandler {

    /**
     * @param message           what is wrong with the EPUB
     * @param isSevereEpubError true for a problem that breaks the book (missing files, broken spine)
     * @return true to go on opening the book, false to stop
     */
    boolean handleSdkError(String message, boolean isSevereEpubError);
}
