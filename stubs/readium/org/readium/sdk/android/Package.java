// Stand-in for the Readium SDK (a native library that no registry serves): a small Java
// replacement that really opens the EPUB. Only the members the app calls are here.
package org.readium.sdk.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.components.navigation.NavigationElement;
import org.readium.sdk.android.components.navigation.NavigationPoint;
import org.readium.sdk.android.components.navigation.NavigationTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The package document (OPF) of an EPUB: metadata, manifest, spine and table of contents.
 * Paths given to its methods are relative to the OPF's folder inside the zip.
 */
public class Package {

    private static final String OPS_NS = "http://www.idpf.org/2007/ops";

    private final String epubPath;
    private final String basePath;
    private String title = "";
    private final List<String> authors = new ArrayList<String>();
    private String copyrightOwner = "";
    private String uniqueId = "";
    private String modificationDate = "";
    private String language = "";
    private String layout = "";
    private final Map<String, ManifestItem> manifestById = new LinkedHashMap<String, ManifestItem>();
    private final Map<String, ManifestItem> manifestByPath = new HashMap<String, ManifestItem>();
    private final List<SpineItem> spineItems = new ArrayList<SpineItem>();
    private NavigationTable tableOfContents;
    private String rootUrl;
    private String mediaOverlayRootUrl;

    Package(String epubPath, ZipFile zip, String opfPath) throws IOException {
        this.epubPath = epubPath;
        this.basePath = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
        Element root = parse(zip, opfPath).getDocumentElement();
        readMetadata(child(root, "metadata"), root.getAttribute("unique-identifier"));
        readManifest(child(root, "manifest"), zip);
        readSpine(child(root, "spine"));
        readNavigation(zip);
    }

    public String getTitle() {
        return title;
    }

    /** The dc:creator entries joined with ", ". */
    public String getAuthors() {
        return String.join(", ", authors);
    }

    /** The dc:rights entry. */
    public String getCopyrightOwner() {
        return copyrightOwner;
    }

    /** The dc:identifier named by the package's unique-identifier attribute. */
    public String getUniqueID() {
        return uniqueId;
    }

    /** The dcterms:modified meta ("" when absent). */
    public String getModificationDate() {
        return modificationDate;
    }

    public String getLanguage() {
        return language;
    }

    public List<SpineItem> getSpineItems() {
        return spineItems;
    }

    /** The spine item with this idref, or null. */
    public SpineItem getSpineItem(String idref) {
        for (SpineItem item : spineItems) {
            if (item.getIdRef().equals(idref)) {
                return item;
            }
        }
        return null;
    }

    /** The manifest item whose href (relative to the OPF's folder) is {@code relativePath}, or null. */
    public ManifestItem getManifestItem(String relativePath) {
        if (relativePath == null) {
            return null;
        }
        ManifestItem item = manifestByPath.get(resolve(basePath, relativePath));
        if (item == null && relativePath.startsWith("/")) {
            item = manifestByPath.get(resolve("", relativePath));
        }
        return item;
    }

    /**
     * The content of a file of the book, by its path relative to the OPF's folder (a path
     * starting with "/" may also name a file from the zip's root); null when there is none.
     * The whole entry is read whatever {@code isRange} says.
     */
    public InputStream getInputStream(String relativePath, boolean isRange) {
        if (relativePath == null) {
            return null;
        }
        byte[] data = readEntry(resolve(basePath, relativePath));
        if (data == null && relativePath.startsWith("/")) {
            data = readEntry(resolve("", relativePath));
        }
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /** The OPF's folder inside the zip, ending with "/" (e.g. "OEBPS/"; "/" at the zip's root). */
    public String getBasePath() {
        return basePath.isEmpty() ? "/" : basePath;
    }

    /** The URLs the renderer loads the book's files from (see toJSON). */
    public void setRootUrls(String rootUrl, String mediaOverlayRootUrl) {
        this.rootUrl = rootUrl;
        this.mediaOverlayRootUrl = mediaOverlayRootUrl;
    }

    /** The "toc" list of the navigation document, or null when the book has none. */
    public NavigationTable getTableOfContents() {
        return tableOfContents;
    }

    /**
     * The package as the reader's renderer takes it: "rootUrl" (the URL set by setRootUrls, where
     * the reader's server serves the files by their paths relative to the OPF's folder, as the
     * hrefs are), "rendition_layout" and
     * "spine": {"items": [{"idref", "href", "linear", "rendition_layout"}]}.
     */
    public JSONObject toJSON() throws JSONException {
        JSONArray items = new JSONArray();
        for (SpineItem item : spineItems) {
            items.put(new JSONObject()
                    .put("idref", item.getIdRef())
                    .put("href", item.manifestItem.href)
                    .put("linear", item.isLinear())
                    .put("rendition_layout", item.isFixedLayout(this) ? "pre-paginated" : "reflowable"));
        }
        // The JSON here holds only rootUrl, rendition_layout and the spine items, so the
        // media-overlay URL passed to setRootUrls never reaches the renderer. The Readium SDK's
        // own toJSON also writes the media-overlay root and media-overlay data.
        return new JSONObject()
                .put("rootUrl", rootUrl == null ? "" : rootUrl)
                .put("rendition_layout", isPrePaginated() ? "pre-paginated" : "reflowable")
                .put("spine", new JSONObject().put("items", items));
    }

    boolean isPrePaginated() {
        return "pre-paginated".equals(layout);
    }

    private void readMetadata(Element metadata, String uniqueIdRef) {
        String firstIdentifier = "";
        NodeList all = metadata == null ? null : metadata.getElementsByTagNameNS("*", "*");
        for (int i = 0; all != null && i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String text = collapse(e.getTextContent());
            switch (e.getLocalName()) {
                case "title":
                    title = title.isEmpty() ? text : title;
                    break;
                case "creator":
                    if (!text.isEmpty()) {
                        authors.add(text);
                    }
                    break;
                case "rights":
                    copyrightOwner = copyrightOwner.isEmpty() ? text : copyrightOwner;
                    break;
                case "language":
                    language = language.isEmpty() ? text : language;
                    break;
                case "identifier":
                    firstIdentifier = firstIdentifier.isEmpty() ? text : firstIdentifier;
                    if (!uniqueIdRef.isEmpty() && uniqueIdRef.equals(e.getAttribute("id"))) {
                        uniqueId = text;
                    }
                    break;
                case "meta":
                    if (!e.hasAttribute("refines") && "dcterms:modified".equals(e.getAttribute("property"))) {
                        modificationDate = text;
                    } else if (!e.hasAttribute("refines") && "rendition:layout".equals(e.getAttribute("property"))) {
                        layout = text;
                    }
                    break;
                default:
                    break;
            }
        }
        if (title.isEmpty()) {
            EPub3.report("EPUB " + epubPath + ": the package has no dc:title", false);
        }
        if (uniqueId.isEmpty()) {
            EPub3.report("EPUB " + epubPath + ": no dc:identifier has the id '" + uniqueIdRef
                    + "' named by unique-identifier", false);
            uniqueId = firstIdentifier;
        }
    }

    private void readManifest(Element manifest, ZipFile zip) {
        for (Element e : children(manifest, "item")) {
            String id = e.getAttribute("id");
            String href = e.getAttribute("href");
            if (id.isEmpty() || href.isEmpty() || manifestById.containsKey(id)) {
                EPub3.report("EPUB " + epubPath + ": manifest item '" + id + "' (" + href
                        + ") lacks an id or href, or repeats an id", false);
                continue;
            }
            String path = resolve(basePath, href);
            if (!href.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") && zip.getEntry(path) == null) {
                EPub3.report("EPUB " + epubPath + ": manifest item '" + id + "' names " + path
                        + ", which is not in the container", true);
            }
            ManifestItem item = new ManifestItem(id, href, path, e.getAttribute("media-type"),
                    tokens(e.getAttribute("properties")));
            manifestById.put(id, item);
            manifestByPath.put(path, item);
        }
    }

    private void readSpine(Element spine) {
        for (Element e : children(spine, "itemref")) {
            String idref = e.getAttribute("idref");
            ManifestItem item = manifestById.get(idref);
            if (item == null) {
                EPub3.report("EPUB " + epubPath + ": the spine refers to '" + idref
                        + "', which is not in the manifest", true);
                continue;
            }
            spineItems.add(new SpineItem(idref, item, !"no".equals(e.getAttribute("linear").trim()),
                    tokens(e.getAttribute("properties"))));
        }
        if (spineItems.isEmpty()) {
            throw EPub3.fail(epubPath, "the spine lists no content document");
        }
    }

    private void readNavigation(ZipFile zip) {
        ManifestItem nav = null;
        for (ManifestItem item : manifestById.values()) {
            if (item.properties.contains("nav")) {
                nav = item;
                break;
            }
        }
        if (nav == null) {
            EPub3.report("EPUB " + epubPath + ": the manifest has no navigation document (properties=\"nav\")", false);
            return;
        }
        Element tocNav = null;
        try {
            NodeList navs = parse(zip, nav.path).getElementsByTagNameNS("*", "nav");
            for (int i = 0; i < navs.getLength() && tocNav == null; i++) {
                Element e = (Element) navs.item(i);
                String type = e.hasAttributeNS(OPS_NS, "type") ? e.getAttributeNS(OPS_NS, "type") : e.getAttribute("epub:type");
                if (tokens(type).contains("toc")) {
                    tocNav = e;
                }
            }
        } catch (IOException e) {
            EPub3.report("EPUB " + epubPath + ": " + e.getMessage(), false);
            return;
        }
        if (tocNav == null) {
            EPub3.report("EPUB " + epubPath + ": the navigation document " + nav.path + " has no toc nav", false);
            return;
        }
        String heading = "";
        for (Element e : children(tocNav, null)) {
            if (e.getLocalName().matches("h[1-6]")) {
                heading = collapse(e.getTextContent());
                break;
            }
        }
        tableOfContents = new NavigationTable("toc", heading, nav.href);
        List<Element> lists = children(tocNav, "ol");
        if (!lists.isEmpty()) {
            readList(lists.get(0), tableOfContents);
        }
        // A spine item takes its title from the first toc entry that points at it.
        Map<String, String> titles = new HashMap<String, String>();
        collectTitles(tableOfContents, nav.path.substring(0, nav.path.lastIndexOf('/') + 1), titles);
        for (SpineItem item : spineItems) {
            String t = titles.get(item.manifestItem.path);
            item.title = t == null ? "" : t;
        }
    }

    private static void readList(Element ol, NavigationElement parent) {
        for (Element li : children(ol, "li")) {
            Element label = null;
            Element subList = null;
            for (Element e : children(li, null)) {
                String name = e.getLocalName();
                if (label == null && (name.equals("a") || name.equals("span"))) {
                    label = e;
                } else if (subList == null && name.equals("ol")) {
                    subList = e;
                }
            }
            String href = label != null && label.getLocalName().equals("a") ? label.getAttribute("href") : "";
            NavigationPoint point = new NavigationPoint(label == null ? "" : collapse(label.getTextContent()), href);
            if (subList != null) {
                readList(subList, point);
            }
            parent.appendChild(point);
        }
    }

    private static void collectTitles(NavigationElement element, String navFolder, Map<String, String> titles) {
        for (NavigationElement child : element.getChildren()) {
            String content = ((NavigationPoint) child).getContent();
            if (!content.isEmpty() && !titles.containsKey(resolve(navFolder, content))) {
                titles.put(resolve(navFolder, content), child.getTitle());
            }
            collectTitles(child, navFolder, titles);
        }
    }

    private byte[] readEntry(String path) {
        try (ZipFile zip = new ZipFile(epubPath, StandardCharsets.UTF_8)) {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null || entry.isDirectory()) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return readAll(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Parses a zip entry as namespace-aware XML, without fetching any DTD. */
    static Document parse(ZipFile zip, String entryName) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            throw new FileNotFoundException(entryName + " is missing");
        }
        try (InputStream in = zip.getInputStream(entry)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            for (String feature : Arrays.asList("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    "http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities")) {
                try {
                    factory.setFeature(feature, false);
                } catch (ParserConfigurationException e) {
                    // this parser does not know the feature
                }
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(in);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(entryName + " is not well-formed XML: " + e.getMessage(), e);
        }
    }

    /**
     * Resolves an href (percent-encoded, maybe with "." or "..", a fragment or a leading "/")
     * against a folder of the zip, giving a zip entry name.
     */
    static String resolve(String folder, String href) {
        String path = href.trim();
        int hash = path.indexOf('#');
        if (hash >= 0) {
            path = path.substring(0, hash);
        }
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            // not percent-encoded after all: keep it as written
        }
        Deque<String> parts = new ArrayDeque<String>();
        for (String part : (folder + "/" + path).split("/")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Element child(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The child elements of {@code parent} with this local name (any name when null). */
    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static Set<String> tokens(String value) {
        Set<String> set = new HashSet<String>(Arrays.asList(value.trim().split("\\s+")));
        set.remove("");
        return set;
    }

    private static String collapse(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }
}
