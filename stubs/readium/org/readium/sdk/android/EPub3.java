// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Entry point: opens EPUB files and reports the problems found in them. */
public class EPub3 {

    private static final String OPF_MEDIA_TYPE = "application/oebps-package+xml";

    /** Receives the problems found while opening a book; null means nobody listens. */
    public static SdkErrorHandler m_SdkErrorHandler;

    private static String cachePath;

    public static void setSdkErrorHandler(SdkErrorHandler handler) {
        m_SdkErrorHandler = handler;
    }

    /** Kept only: this stand-in reads the zip directly and writes nothing to the cache. */
    public static void setCachePath(String path) {
        cachePath = path;
    }

    /**
     * Opens the EPUB at {@code path}: META-INF/container.xml, then the OPF it names.
     *
     * @throws IllegalArgumentException when the file is no EPUB (not a zip, no container.xml,
     *         no OPF); the reason is first reported to the error handler
     */
    public static Container openBook(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            throw fail(path, "there is no such file");
        }
        try (ZipFile zip = new ZipFile(file, StandardCharsets.UTF_8)) {
            ZipEntry mimetype = zip.getEntry("mimetype");
            if (mimetype == null || !"application/epub+zip".equals(readText(zip, mimetype).trim())) {
                report("EPUB " + path + ": the mimetype entry is missing or not application/epub+zip", false);
            }
            if (zip.getEntry("META-INF/container.xml") == null) {
                throw fail(path, "no META-INF/container.xml");
            }
            NodeList rootfiles = Package.parse(zip, "META-INF/container.xml")
                    .getElementsByTagNameNS("*", "rootfile");
            String opfPath = "";
            for (int i = 0; i < rootfiles.getLength(); i++) {
                Element rootfile = (Element) rootfiles.item(i);
                String fullPath = Package.resolve("", rootfile.getAttribute("full-path"));
                if (!fullPath.isEmpty() && OPF_MEDIA_TYPE.equals(rootfile.getAttribute("media-type"))) {
                    opfPath = fullPath;
                    break;
                }
                if (opfPath.isEmpty()) {
                    opfPath = fullPath;
                }
            }
            if (opfPath.isEmpty()) {
                throw fail(path, "META-INF/container.xml names no rootfile");
            }
            if (zip.getEntry(opfPath) == null) {
                throw fail(path, "the package document " + opfPath + " named in container.xml is missing");
            }
            return new Container(path, file.getName(), new Package(path, zip, opfPath));
        } catch (IOException e) {
            throw fail(path, e.getMessage());
        }
    }

    static IllegalArgumentException fail(String path, String why) {
        String message = "Cannot open EPUB " + path + ": " + why;
        report(message, false);
        return new IllegalArgumentException(message);
    }

    /** Passes a problem to the handler; a severe one the handler refuses stops the opening. */
    static void report(String message, boolean severe) {
        SdkErrorHandler handler = m_SdkErrorHandler;
        if (handler != null && !handler.handleSdkError(message, severe) && severe) {
            throw new IllegalStateException("Opening stopped by the error handler: " + message);
        }
    }

    static String readText(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(Package.readAll(in), StandardCharsets.UTF_8);
        }
    }
}
