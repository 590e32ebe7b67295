package com.altero.pugpig.container;

import com.altero.pugpig.util.PPLog;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reading, XML parsing, URL resolving and date parsing shared by the container formats.
 */
final class ContainerIO {

    /**
     * Static helpers only; never instantiated.
     */
    private ContainerIO() {}

    /** The bytes at a URL (file or network), or null when it cannot be read. */
    static byte[] dataWithContentsOfURL(URL url) {
        if (url == null)
            return null;
        InputStream in = null;
        try {
            in = url.openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // The whole body is held in memory before it is returned.
            return out.toByteArray();
        } catch (Exception e) {
            PPLog.Log("Cannot read %s: %s", url, e);
            return null;
        } finally {
            try {
                // A failure to close is ignored; bytes already read are still returned.
                if (in != null) in.close();
            } catch (Exception e) {}
        }
    }

    /** A namespace-aware DOM of the data, or null when it is missing or not well-formed XML. */
    static Document parse(byte[] data) {
        if (data == null || data.length == 0)
            return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Together with the entity resolver below, entities never pull in outside content.
            factory.setExpandEntityReferences(false);
            try {
                // The DOM is read from several threads; a deferred DOM builds nodes on first read.
                factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            } catch (Exception e) {}
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External DTDs (an NCX names one) are not fetched.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity reads as empty, so parsing needs no network and does
                    // not fail when a DTD cannot be reached.
                    return new InputSource(new StringReader(""));
                }
            });
            return builder.parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            PPLog.Log("XML malformed: %s", e);
            return null;
        }
    }

    /**
     * Resolves a reference against a base URL; without a base only absolute references resolve.
     * Returns null for a null or unresolvable reference.
     */
    static URL resolve(String reference, URL base) {
        if (reference == null)
            return null;
        try {
            String ref = reference.trim();
            // Surrounding whitespace in attribute values is dropped; an absolute reference ignores
            // the base.
            return (base != null ? new URL(base, ref) : new URL(ref));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Time, seconds and fraction are optional; the zone is Z, ±hh:mm or ±hhmm, and may follow a
     * space.
     */
    private static final Pattern RFC3339 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?\\s*(?:([Zz])|([+-])(\\d{2}):?(\\d{2}))?");

    /**
     * Parses an Atom (RFC 3339) date such as 2014-03-05T10:00:00Z, 2014-03-05T10:00:00.5+01:00
     * or 2014-03-05; a date without a zone is taken as UTC. Returns null when it does not parse.
     */
    static Date parseDate(String string) {
        if (string == null)
            return null;
        Matcher m = RFC3339.matcher(string.trim());
        if (!m.matches())
            return null;
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Clearing zeroes every field, so unset fields do not keep the current time.
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
                m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
                m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        if (m.group(7) != null)
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        long time = calendar.getTimeInMillis();
        if (m.group(9) != null) {
            long offset = (Integer.parseInt(m.group(10)) * 60L + Integer.parseInt(m.group(11))) * 60000L;
            // A local time minus its offset is UTC: 10:00+01:00 gives 09:00Z, and 10:00-02:30
            // gives 12:30Z.
            time -= m.group(9).equals("+") ? offset : -offset;
        }
        return new Date(time);
    }
}
