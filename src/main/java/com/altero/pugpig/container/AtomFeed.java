package com.altero.pugpig.container;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * An Atom feed read into a DOM and queried with XPath. The prefixes atom, dcterms, opds, app and
 * at are known; others can be added with registerNamespacePrefix. Links found by the url queries
 * resolve against baseURL, which is the URL the feed was read from unless set otherwise.
 */
public class AtomFeed {

    protected Document document;
    protected URL baseURL;
    protected ArrayList<AtomEntry> entries = new ArrayList<AtomEntry>();
    /**
     * Read live by the NamespaceContext, so a prefix registered after the first query still
     * resolves; access goes through synchronized methods because HashMap is not thread-safe.
     */
    protected final Map<String, String> namespaces = new HashMap<String, String>();
    /**
     * Created on the first query and then reused; javax.xml.xpath.XPath is not thread-safe, which
     * is why nodesFromQuery is synchronized.
     */
    protected XPath xpath;

    public AtomFeed() {
        namespaces.put("atom", "http://www.w3.org/2005/Atom");
        namespaces.put("dcterms", "http://purl.org/dc/terms/");
        namespaces.put("opds", "http://opds-spec.org/2010/catalog");
        namespaces.put("app", "http://www.w3.org/2007/app");
        namespaces.put("at", "http://purl.org/atompub/tombstones/1.0");
    }

    /** Parses the feed; data that is missing or not XML gives a feed without entries. */
    public Object initWithData(byte[] data) {
        document = ContainerIO.parse(data);
        // Replaced, not appended: parsing again drops the earlier entries.
        entries = new ArrayList<AtomEntry>();
        // The query uses the atom prefix, which the constructor has already registered.
        Node[] nodes = nodesFromQuery(entriesQuery());
        if (nodes != null) {
            for (Node node : nodes)
                entries.add(newEntry(node));
        }
        return this;
    }

    /** Reads and parses the feed at url, which also becomes the base URL. */
    public Object initWithContentsOfURL(URL url) {
        initWithData(ContainerIO.dataWithContentsOfURL(url));
        // Set after parsing; entries query through the feed, so their links resolve against this
        // URL too.
        setBaseURL(url);
        return this;
    }

    public void setBaseURL(URL newBaseURL) {
        baseURL = newBaseURL;
    }

    public URL baseURL() {
        return baseURL;
    }

    /** The feed's entries in document order. */
    protected String entriesQuery() {
        return "/atom:feed/atom:entry";
    }

    protected AtomEntry newEntry(Node node) {
        return new AtomEntry(this, node);
    }

    public int numberOfEntries() {
        return entries.size();
    }

    public AtomEntry entryAtIndex(int index) {
        return entries.get(index);
    }

    /** Makes a namespace prefix usable in the queries. */
    public synchronized void registerNamespacePrefix(String prefix, String namespaceURI) {
        namespaces.put(prefix, namespaceURI);
    }

    /*** Queries ***/

    public Node[] nodesFromQuery(String query) {
        return nodesFromQuery(query, document);
    }

    /**
     * Evaluates an XPath query relative to node; returns null when nothing matches, the feed did
     * not parse, or the query is not valid.
     */
    public synchronized Node[] nodesFromQuery(String query, Node node) {
        // A feed that did not parse answers every query with null, even for a node given from
        // elsewhere.
        if (document == null || node == null || query == null)
            return null;
        try {
            NodeList list = (NodeList) xpath().evaluate(query, node, XPathConstants.NODESET);
            // An empty match becomes null, so callers test for null and never get an empty array.
            if (list == null || list.getLength() == 0)
                return null;
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; i++)
                nodes[i] = list.item(i);
            return nodes;
        } catch (Exception e) {
            PPLog.Log("XPath query failed: %s: %s", query, e);
            return null;
        }
    }

    public Node nodeFromQuery(String query) {
        return nodeFromQuery(query, document);
    }

    /** The first node the query matches, or null. */
    public Node nodeFromQuery(String query, Node node) {
        Node[] nodes = nodesFromQuery(query, node);
        // nodesFromQuery never returns an empty array, so nodes[0] exists.
        return (nodes != null ? nodes[0] : null);
    }

    /** The trimmed text of the first node the query matches (e.g. an attribute), or null. */
    public String stringFromQuery(String query, Node node) {
        Node result = nodeFromQuery(query, node);
        if (result == null)
            return null;
        String text = result.getTextContent();
        // For an attribute node the text is its value, e.g. "@href" gives the link's href.
        return (text != null ? text.trim() : null);
    }

    public URL urlFromQuery(String query) {
        return urlFromQuery(query, document);
    }

    /** The text of the first match resolved against the base URL, or null. */
    public URL urlFromQuery(String query, Node node) {
        return ContainerIO.resolve(stringFromQuery(query, node), baseURL);
    }

    public Date dateFromQuery(String query) {
        return dateFromQuery(query, document);
    }

    /** The text of the first match read as an Atom (RFC 3339) date, or null. */
    Date dateFromQuery(String query, Node node) {
        return ContainerIO.parseDate(stringFromQuery(query, node));
    }

    /**
     * One Dictionary of attributes (name as written, e.g. "dcterms:creator", to value) per node the
     * query matches; null when nothing matches.
     */
    ArrayList attributesForNodeFromQuery(String query, Node node) {
        Node[] nodes = nodesFromQuery(query, node);
        if (nodes == null)
            return null;
        ArrayList result = new ArrayList(nodes.length);
        for (Node n : nodes) {
            Dictionary attributes = new Dictionary();
            if (n.getAttributes() != null) {
                for (int i = 0; i < n.getAttributes().getLength(); i++) {
                    Node attribute = n.getAttributes().item(i);
                    // Namespace declarations (xmlns, xmlns:x) are attributes in the DOM under this
                    // namespace URI; they are left out.
                    if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI()))
                        attributes.setObject(attribute.getNodeValue(), attribute.getNodeName());
                }
            }
            result.add(attributes);
        }
        return result;
    }

    /** The terms of the categories with the given scheme under node, in order; null if none. */
    ArrayList categoriesWithScheme(String scheme, Node node) {
        Node[] nodes = nodesFromQuery("atom:category", node);
        ArrayList result = null;
        if (nodes != null) {
            for (Node n : nodes) {
                // atom:category matches only elements, whose attribute map is never null.
                Node schemeNode = n.getAttributes().getNamedItem("scheme");
                // An exact, case-sensitive match; a null scheme matches nothing.
                if (schemeNode != null && schemeNode.getNodeValue().equals(scheme)) {
                    Node term = n.getAttributes().getNamedItem("term");
                    if (result == null)
                        result = new ArrayList();
                    // A category with the scheme but no term still takes its place in the list, as
                    // "".
                    result.add(term != null ? term.getNodeValue() : "");
                }
            }
        }
        return result;
    }

    private XPath xpath() {
        if (xpath == null) {
            xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    String uri = namespaces.get(prefix);
                    // An unregistered prefix gets XMLConstants.NULL_NS_URI rather than null, as
                    // NamespaceContext requires.
                    return (uri != null ? uri : XMLConstants.NULL_NS_URI);
                }

                public String getPrefix(String namespaceURI) {
                    // When several prefixes share a URI, which one is returned depends on HashMap
                    // order.
                    for (Map.Entry<String, String> e : namespaces.entrySet())
                        if (e.getValue().equals(namespaceURI))
                            return e.getKey();
                    return null;
                }

                public Iterator getPrefixes(String namespaceURI) {
                    String prefix = getPrefix(namespaceURI);
                    // Reports at most one prefix per URI.
                    return (prefix != null ? Collections.singletonList(prefix) : Collections.emptyList()).iterator();
                }
            });
        }
        return xpath;
    }
}
