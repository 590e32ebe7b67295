package com.altero.pugpig.container;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;

/**
 * An NCX table of contents (EPUB 2): each navPoint has a navLabel/text title and a content@src
 * link (relative to the NCX file) to a page, possibly with a fragment.
 */
public class NCXFile {

    private static final String NCX_NS = "http://www.daisy.org/z3986/2005/ncx/";

    /** Title per page URL without fragment; the first navPoint for a page wins. */
    protected final HashMap<String, String> titles = new HashMap<String, String>();

    /** Reads the NCX at url; a missing or malformed file gives no titles. */
    public Object initWithContentsOfURL(URL url) {
        Document document = ContainerIO.parse(ContainerIO.dataWithContentsOfURL(url));
        if (document == null)
            return this;
        // Nested navPoints are included, in document order, so an outer navPoint comes before its
        // children.
        NodeList navPoints = document.getElementsByTagNameNS(NCX_NS, "navPoint");
        for (int i = 0; i < navPoints.getLength(); i++) {
            Element navPoint = (Element) navPoints.item(i);
            // Only direct children are looked at, so a nested navPoint's content never serves its
            // parent.
            Element content = firstChild(navPoint, "content");
            Element label = firstChild(navPoint, "navLabel");
            Element text = (label != null ? firstChild(label, "text") : null);
            if (content == null || text == null)
                continue;
            // src is relative to the NCX file.
            String key = key(ContainerIO.resolve(content.getAttribute("src"), url));
            if (key != null && !titles.containsKey(key))
                titles.put(key, text.getTextContent().trim());
        }
        return this;
    }

    /** The title of the page at url, or null when the table of contents does not list it. */
    public String titleForURL(URL url) {
        String key = key(url);
        return (key != null ? titles.get(key) : null);
    }

    private static String key(URL url) {
        if (url == null)
            return null;
        try {
            URI uri = url.toURI().normalize();
            // Dot segments and the fragment are removed: "file:/b/OEBPS/../p1.html#s2" gives
            // "file:/b/p1.html".
            return new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null).toString();
        } catch (Exception e) {
            // A URL that is not a valid URI only loses its fragment and is not normalised.
            String s = url.toExternalForm();
            int hash = s.indexOf('#');
            return (hash != -1 ? s.substring(0, hash) : s);
        }
    }

    private static Element firstChild(Element parent, String localName) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName()) && NCX_NS.equals(n.getNamespaceURI()))
                return (Element) n;
        }
        return null;
    }
}
