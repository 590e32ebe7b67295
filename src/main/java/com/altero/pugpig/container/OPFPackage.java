package com.altero.pugpig.container;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URL;

/**
 * An OPF package file (EPUB 2/3): the manifest lists every file of the publication (item id, href,
 * media-type), the spine gives the reading order by item id, and spine@toc names the NCX table of
 * contents. Hrefs are relative to the package file (baseURL).
 */
public class OPFPackage {

    private static final String OPF_NS = "http://www.idpf.org/2007/opf";

    protected URL baseURL;
    protected OPFItemArray manifest = new OPFItemArray();
    protected OPFItemArray spine = new OPFItemArray();
    protected OPFItem ncx;

    /** Parses the package; data that is missing or not XML gives an empty package. */
    public Object initWithData(byte[] data) {
        Document document = ContainerIO.parse(data);
        if (document == null)
            return this;

        // Items anywhere in the document are read; one without an href is skipped, so every item
        // has an href.
        NodeList items = document.getElementsByTagNameNS(OPF_NS, "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            if (item.hasAttribute("href"))
                manifest.items.add(new OPFItem(this, item.getAttribute("id"), item.getAttribute("href"), item.getAttribute("media-type")));
        }

        NodeList spines = document.getElementsByTagNameNS(OPF_NS, "spine");
        // Only the first spine is read.
        if (spines.getLength() > 0) {
            Element spineElement = (Element) spines.item(0);
            // toc holds an item id; an id that names no item leaves ncx null, so the media-type
            // search below applies.
            ncx = itemWithId(spineElement.getAttribute("toc"));
            NodeList itemrefs = spineElement.getElementsByTagNameNS(OPF_NS, "itemref");
            for (int i = 0; i < itemrefs.getLength(); i++) {
                // An itemref naming no manifest item is dropped; repeated itemrefs stay repeated.
                OPFItem item = itemWithId(((Element) itemrefs.item(i)).getAttribute("idref"));
                if (item != null)
                    spine.items.add(item);
            }
        }
        // Without spine@toc, the NCX is the manifest item of the NCX media type.
        for (int i = 0; ncx == null && i < manifest.numberOfItems(); i++) {
            // The first item of the NCX media type wins.
            if ("application/x-dtbncx+xml".equals(manifest.itemAtIndex(i).mediaType))
                ncx = manifest.itemAtIndex(i);
        }
        return this;
    }

    /** Reads the package file at url, which also becomes the base URL. */
    public Object initWithContentsOfURL(URL url) {
        initWithData(ContainerIO.dataWithContentsOfURL(url));
        // The base is set after parsing; item hrefs resolve only when asked for.
        setBaseURL(url);
        return this;
    }

    public void setBaseURL(URL newBaseURL) {
        baseURL = newBaseURL;
    }

    public URL baseURL() {
        return baseURL;
    }

    /** Every file of the publication, in manifest order. */
    public OPFItemArray manifest() {
        return manifest;
    }

    /** The pages in reading order. */
    public OPFItemArray spine() {
        return spine;
    }

    /** The URL of the NCX table of contents, or null when the package has none. */
    public URL ncxURL() {
        return (ncx != null ? ncx.href() : null);
    }

    private OPFItem itemWithId(String id) {
        for (OPFItem item : manifest.items) {
            // With repeated ids the first item wins.
            if (item.id.equals(id))
                return item;
        }
        return null;
    }
}
