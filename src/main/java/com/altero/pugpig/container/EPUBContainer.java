package com.altero.pugpig.container;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URL;

/**
 * An unpacked EPUB: its META-INF/container.xml names the OPF package file (the rootfile with
 * media-type "application/oebps-package+xml"), whose full-path is relative to the EPUB's root.
 */
public class EPUBContainer {

    private static final String CONTAINER_NS = "urn:oasis:names:tc:opendocument:xmlns:container";

    protected URL rootURL;

    /** Reads the container of the EPUB unpacked in the directory at url. */
    public Object initWithURL(URL url) {
        URL directory = url;
        // Without the slash, "file:/x/book" would resolve "META-INF/container.xml" to
        // "file:/x/META-INF/container.xml" instead of inside the book.
        if (url != null && !url.getPath().endsWith("/"))
            directory = ContainerIO.resolve(url.toExternalForm() + "/", null);
        Document document = ContainerIO.parse(ContainerIO.dataWithContentsOfURL(ContainerIO.resolve("META-INF/container.xml", directory)));
        if (document != null) {
            NodeList rootfiles = document.getElementsByTagNameNS(CONTAINER_NS, "rootfile");
            // The first rootfile of the OPF media type with a full-path wins; other rootfiles are
            // skipped.
            for (int i = 0; i < rootfiles.getLength() && rootURL == null; i++) {
                Element rootfile = (Element) rootfiles.item(i);
                if (rootfile.getAttribute("media-type").equals("application/oebps-package+xml") && rootfile.hasAttribute("full-path"))
                    rootURL = ContainerIO.resolve(rootfile.getAttribute("full-path"), directory);
            }
        }
        // A missing or malformed container still returns this, with rootURL null.
        return this;
    }

    /** The URL of the OPF package file, or null when the container names none. */
    public URL rootURL() {
        return rootURL;
    }
}
