package com.altero.pugpig.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parses XML data into a DOM and answers XPath queries on it. Queries are absolute, or relative
 * to a context node when one is given. The prefix "atom" is known from the start; other prefixes
 * are those the document itself declares.
 * Relative URLs found by urlFromQuery are resolved against baseURL.
 */
public class XMLDOMParser
{
	private Document document = null;
	private URL baseURL = null;
	private final HashMap<String, String> namespaces = new HashMap<String, String>();
	private XPath xpath = null;

	public XMLDOMParser()
	{
		namespaces.put("atom", "http://www.w3.org/2005/Atom");
	}

	/**
	 * Parses the data. Null or malformed data leaves no document, so every query answers null.
	 * @return this parser
	 */
	public Object initWithData(byte[] data)
	{
		// Cleared first, so a failed parse never leaves the previous document answering queries.
		document = null;

		if (data != null)
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Without namespace awareness elements carry no namespace URI, so prefixed queries
				// such as "atom:entry" would match nothing.
				factory.setNamespaceAware(true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// External DTDs (such as the plist one) are not fetched.
				builder.setEntityResolver(new EntityResolver()
				{
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						// Every external entity reads as empty input, so a DOCTYPE naming a DTD
						// parses without a network fetch and without failing when the DTD cannot
						// be reached.
						return new InputSource(new StringReader(""));
					}
				});
				document = builder.parse(new ByteArrayInputStream(data));
			}
			catch (Exception e)
			{
				// Any failure, whether in parser setup or in the data, ends here with document
				// left null.
				PPLog.Log("XMLDOMParser could not parse the data: %s", e.getMessage());
			}
		}

		return this;
	}

	public void setBaseURL(URL url)
	{
		baseURL = url;
	}

	public Node nodeFromQuery(String query)
	{
		return nodeFromQuery(query, null);
	}

	/**
	 * @return the first node matching the query, or null
	 */
	private Node nodeFromQuery(String query, Node context)
	{
		return (Node) evaluate(query, context, XPathConstants.NODE);
	}

	public Node[] nodesFromQuery(String query)
	{
		return nodesFromQuery(query, null);
	}

	/**
	 * @return every node matching the query, in document order; null when the query fails
	 */
	private Node[] nodesFromQuery(String query, Node context)
	{
		NodeList list = (NodeList) evaluate(query, context, XPathConstants.NODESET);

		if (list == null)
			return null;

		Node[] nodes = new Node[list.getLength()];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = list.item(i);
		return nodes;
	}

	public String stringFromQuery(String query)
	{
		return stringFromQuery(query, null);
	}

	/**
	 * @return the text of the first matching node (an attribute's value for "@name"), or null
	 *         when nothing matches
	 */
	public String stringFromQuery(String query, Node context)
	{
		Node node = nodeFromQuery(query, context);
		return node != null ? node.getTextContent() : null;
	}

	public URL urlFromQuery(String query)
	{
		return urlFromQuery(query, null);
	}

	/**
	 * @return the matching text as a URL resolved against baseURL, or null
	 */
	public URL urlFromQuery(String query, Node context)
	{
		String s = stringFromQuery(query, context);
		// Element text keeps the whitespace and newlines around it in the XML, and they would
		// otherwise end up in the URL.
		return s != null ? URLUtils.URLWithString(s.trim(), baseURL) : null;
	}

	/**
	 * Collects the matching nodes by a key read relative to each of them, e.g.
	 * ("/credentials/header", "@name") gives { name: header text }.
	 * @return null when no node matches
	 */
	public Dictionary dictionaryFromQuery(String query, String keyQuery)
	{
		Node[] nodes = nodesFromQuery(query);

		if (nodes == null || nodes.length == 0)
			return null;

		Dictionary dictionary = new Dictionary();
		for (Node node : nodes)
		{
			String key = stringFromQuery(keyQuery, node);
			// A node whose key query matches nothing is left out.
			if (key != null)
				dictionary.setObject(node.getTextContent(), key);
		}
		return dictionary;
	}

	/**
	 * Gathers the matching category elements by scheme: { scheme: [term, term...] }, terms in
	 * document order.
	 * @return null when no category matches
	 */
	public Dictionary categoriesFromQuery(String query)
	{
		Node[] nodes = nodesFromQuery(query);

		if (nodes == null || nodes.length == 0)
			return null;

		Dictionary categories = new Dictionary();
		for (Node node : nodes)
		{
			// Matches that are not elements, such as attributes or text, are skipped.
			if (node instanceof Element)
			{
				// DOM answers a missing attribute with an empty string, so categories without a
				// scheme share one list.
				String scheme = ((Element) node).getAttribute("scheme");
				String term = ((Element) node).getAttribute("term");
				ArrayList<String> terms = (ArrayList<String>) categories.objectForKey(scheme);
				if (terms == null)
				{
					terms = new ArrayList<String>();
					categories.setObject(terms, scheme);
				}
				terms.add(term);
			}
		}
		return categories;
	}

	/**
	 * Runs the query against the context node, or the whole document when it is null.
	 * A bad query is logged and answers null.
	 */
	private Object evaluate(String query, Node context, javax.xml.namespace.QName returnType)
	{
		if (document == null || query == null)
			return null;

		try
		{
			// A null context means the query runs against the whole document.
			return xpath().evaluate(query, context != null ? context : document, returnType);
		}
		catch (XPathExpressionException e)
		{
			PPLog.Log("XMLDOMParser query '%s' failed: %s", query, e.getMessage());
			return null;
		}
	}

	private XPath xpath()
	{
		// Built once and reused. The namespace context reads document at lookup time, so it
		// follows a later initWithData.
		if (xpath == null)
		{
			xpath = XPathFactory.newInstance().newXPath();
			xpath.setNamespaceContext(new NamespaceContext()
			{
				@Override
				public String getNamespaceURI(String prefix)
				{
					// The fixed prefixes win over the document's declarations. Others are looked
					// up on the root element only, so a prefix declared deeper down is not found.
					String uri = namespaces.get(prefix);
					if (uri == null && document != null && document.getDocumentElement() != null)
						uri = document.getDocumentElement().lookupNamespaceURI(prefix);
					// NamespaceContext requires NULL_NS_URI, not null, for an unbound prefix.
					return uri != null ? uri : XMLConstants.NULL_NS_URI;
				}

				@Override
				public String getPrefix(String namespaceURI)
				{
					return null;
				}

				@Override
				public Iterator getPrefixes(String namespaceURI)
				{
					return null;
				}
			});
		}
		return xpath;
	}
}
