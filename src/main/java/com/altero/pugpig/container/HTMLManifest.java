package com.altero.pugpig.container;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * An HTML5 application cache manifest: text starting with "CACHE MANIFEST", then lines in the
 * sections "CACHE:" (the default), "NETWORK:" and "FALLBACK:"; "#" starts a comment line. The
 * explicit entries (CACHE section) are the document's files; they resolve against baseURL when
 * asked for, so the base can be changed after reading.
 */
public class HTMLManifest {

    protected ArrayList<String> cacheEntries;
    protected URL baseURL;

    /**
     * Parses the manifest text; no data (a manifest not fetched yet) gives no entries, data that
     * is not a manifest leaves cacheURLs null.
     */
    public Object initWithData(byte[] data) {
        // No data gives an empty list; data that is not a manifest leaves null, so callers can
        // tell them apart.
        cacheEntries = data == null ? new ArrayList<String>() : null;
        if (data == null)
            return this;
        String text = new String(data, Charset.forName("UTF-8"));
        // A leading UTF-8 byte order mark would hide the signature.
        if (text.startsWith("\uFEFF"))
            text = text.substring(1);
        String[] lines = text.split("\r\n|\r|\n");
        // The signature must end the line or be followed by a space or tab: "CACHE MANIFEST v2"
        // passes, "CACHE MANIFESTX" fails.
        if (lines.length == 0 || !lines[0].startsWith("CACHE MANIFEST")
                || (lines[0].length() > 14 && " \t".indexOf(lines[0].charAt(14)) == -1))
            return this;

        // Duplicates are dropped, each kept at its first position.
        LinkedHashSet<String> entries = new LinkedHashSet<String>();
        String section = "CACHE:";
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            // Any line ending in ":" without blanks counts as a header, so an entry written that
            // way starts a section.
            if (line.endsWith(":") && line.indexOf(' ') == -1 && line.indexOf('\t') == -1) {
                // A section header (CACHE:, NETWORK:, FALLBACK:, or another, whose lines are skipped).
                section = line;
            } else if (section.equals("CACHE:")) {
                // The entry is the first token; the fragment is not part of it.
                String entry = line.split("[ \t]+")[0];
                // "page.html#top" becomes "page.html"; an entry that is only a fragment is
                // dropped.
                int hash = entry.indexOf('#');
                if (hash != -1)
                    entry = entry.substring(0, hash);
                if (entry.length() > 0)
                    entries.add(entry);
            }
        }
        cacheEntries = new ArrayList<String>(entries);
        return this;
    }

    /** Reads the manifest at url, which also becomes the base URL. */
    public Object initWithContentsOfURL(URL url) {
        initWithData(ContainerIO.dataWithContentsOfURL(url));
        // The base is set after parsing; entries resolve only in cacheURLs, so the order does not
        // matter.
        setBaseURL(url);
        return this;
    }

    /** Reads the manifest file at path, whose file URL becomes the base URL. */
    public Object initWithContentsOfFile(String path) {
        URL url = null;
        try {
            // A path that cannot become a URL leaves url null: no entries and no base URL.
            url = new File(path).toURI().toURL();
        } catch (Exception e) {}
        return initWithContentsOfURL(url);
    }

    public void setBaseURL(URL newBaseURL) {
        baseURL = newBaseURL;
    }

    public URL baseURL() {
        return baseURL;
    }

    /**
     * The CACHE entries as URLs resolved against the base URL, in manifest order; entries that do
     * not resolve are left out. Null when the data was not a manifest.
     */
    public ArrayList cacheURLs() {
        if (cacheEntries == null)
            return null;
        ArrayList<URL> urls = new ArrayList<URL>(cacheEntries.size());
        for (String entry : cacheEntries) {
            // With a null base URL only absolute entries resolve.
            URL url = ContainerIO.resolve(entry, baseURL);
            if (url != null)
                urls.add(url);
        }
        return urls;
    }
}
