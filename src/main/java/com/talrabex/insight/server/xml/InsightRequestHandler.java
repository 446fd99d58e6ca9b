/*
 * Parses each insightRequest with a SAX reader into a RequestReader, then answers listCollections
 * or searchRequest for the collections given at construction, keyed by cid, and writes one
 * insightResponse document. Collection data comes through one InsightSmartClient per cid. Each
 * handler keeps its clients in an access-ordered map that closes the least recently used client
 * once more than maxClientProxies are held. Field standards are cached per cid in a static map
 * shared by every handler, so one handler's first fetch serves the rest. Text put into a response
 * passes through escape, which also replaces the characters XML 1.0 forbids.
 */
package com.talrabex.insight.server.xml;

import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.TrinityCollectionInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/** Answers insightRequest documents (listCollections and searchRequest) for the collections it
 *  is given, writing an insightResponse.  One handler serves one request at a time.
 */
public class InsightRequestHandler
{
	/**
	 * The bound is static, so setMaxClientProxies changes it for every handler at once, not for
	 * one handler.
	 */
	public static final int DEFAULT_MAX_CLIENT_PROXIES = 10;

	/** The field standard (field names, in order) of each cid, shared by all handlers. */
	static final Map fieldStandards = Collections.synchronizedMap(new HashMap());

	private static int maxClientProxies = DEFAULT_MAX_CLIENT_PROXIES;

	/** Handlers keep one client per collection, closing the least recently used beyond maxClientProxies. */
	final Map clientProxies = new LinkedHashMap(16, 0.75f, true)
	{
		// LinkedHashMap calls this after each put. Because of access order, a get moves a cid to
		// the end, so eldest is the least recently used client. With a bound of 1, a put for A
		// leaves size 1 and closes nothing; a later put for B gives size 2, so A's connections are
		// closed and A is dropped.
		protected boolean removeEldestEntry(Map.Entry eldest)
		{
			// size() already counts the entry just put, so eviction starts only at bound plus one.
			if (size() <= maxClientProxies)
				return false;
			((InsightSmartClient) eldest.getValue()).closeConnections();
			return true;
		}
	};

	/**
	 * Insertion order is list order, so listCollections answers in that order. A repeated cid
	 * keeps the first one's position but holds the later info.
	 */
	private Map collections = new LinkedHashMap();
	private XMLReader reader;
	private String responseSystemID;
	/**
	 * The default is empty, so forbidden characters are dropped unless a replacement is set.
	 */
	private String invalidXMLReplacement = "";

	public InsightRequestHandler(List collections, String parserClassName, String responseSystemID,
		String username, String userServerAddress) throws SAXException
	{
		for (Iterator iter = collections.iterator(); iter.hasNext(); ) {
			TrinityCollectionInfo info = (TrinityCollectionInfo) iter.next();
			this.collections.put(info.getCid(), info);
		}
		this.responseSystemID = responseSystemID;
		// Fails with SAXException when the parser class cannot be created, so a bad class name
		// stops construction rather than the first request.
		reader = XMLReaderFactory.createXMLReader(parserClassName);
		// the DTDs that requests name are never fetched
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
	}

	public static void setMaxClientProxies(int max)
	{
		maxClientProxies = max;
	}

	/** Sets what replaces, in data written into a response, the characters XML 1.0 does not allow. */
	public void setInvalidXMLReplacement(String replacement)
	{
		invalidXMLReplacement = replacement;
	}

	/** Fetches the field standard of every collection into the shared cache. */
	public void initializeFieldStandards()
	{
		for (Iterator iter = collections.values().iterator(); iter.hasNext(); ) {
			TrinityCollectionInfo info = (TrinityCollectionInfo) iter.next();
			// A collection whose fetch fails is logged and left uncached, so a later search
			// retries it while the other collections are still fetched.
			try {
				getFieldStandard(info);
			} catch (IOException e) {
				Debug.debugOut("InsightRequestHandler: no field standard for " + info.getCid() + ": " + e, 1);
			}
		}
	}

	/** Answers a request that cannot be served with the error message. */
	public void processErrorRequest(InputSource source, String xml, Writer out, String message)
		throws IOException
	{
		// Neither source nor xml is read; the reply is just this error status in the usual
		// envelope.
		writeResponse(out, status(1, message));
	}

	/** Answers a listCollections or searchRequest request. */
	public void processRequest(InputSource source, String xml, Writer out)
		throws IOException
	{
		// A new reader per request keeps the criteria and elements of earlier requests from
		// carrying over.
		RequestReader request = new RequestReader();
		String body;
		try {
			reader.setContentHandler(request);
			reader.parse(source);
			// The choice goes by element names anywhere in the document, and listCollections wins
			// if both appear. For a search, the envelope always gets OK, and the status inside
			// searchResponse tells whether the search itself worked.
			if (request.elements.containsKey("listCollections"))
				body = listCollections();
			else if (request.elements.containsKey("searchRequest"))
				body = status(0, "OK") + "<searchResponse>" + search(request) + "</searchResponse>";
			else
				body = status(1, "No known request in insightRequest.");
		} catch (SAXException e) {
			// Only SAXException is turned into a reply. An IOException from parse leaves this
			// method with nothing written.
			body = status(1, "Request does not parse: " + e.getMessage());
		}
		writeResponse(out, body);
	}

	private String listCollections()
	{
		// Two OK statuses are written, one for the whole response and one inside
		// collectionResponse.
		StringBuffer sb = new StringBuffer(status(0, "OK") + "<collectionResponse>" + status(0, "OK"));
		for (Iterator iter = collections.values().iterator(); iter.hasNext(); ) {
			TrinityCollectionInfo info = (TrinityCollectionInfo) iter.next();
			// getClient may create a client here, so listing more collections than the bound
			// closes earlier clients as it goes.
			sb.append("<collectionInformation cid=\"" + escape(info.getCid()) + "\"><collectionName>"
				+ escape(info.getName()) + "</collectionName>"
				+ (getClient(info).areConnectionsGood() ? status(0, "available") : status(1, "unavailable"))
				+ "</collectionInformation>");
		}
		return sb + "</collectionResponse>";
	}

	/** Asks the collection's server for the records matching the criteria, sorts them by the
	 *  sortField and returns recordCount of them from firstRecordIndex (1-based).
	 */
	private String search(RequestReader request)
	{
		// This is null when there is no searchCollection element; get(null) then finds nothing,
		// and the reply says Unknown collection "null".
		String cid = request.value("searchCollection", "cid");
		TrinityCollectionInfo info = (TrinityCollectionInfo) collections.get(cid);
		if (info == null)
			return status(1, "Unknown collection \"" + cid + "\".");
		try {
			List standard = getFieldStandard(info);
			// Each found record is a String[] whose values follow the field standard's order,
			// which is why the standard is fetched first.
			List found = getClient(info).search(request.criteria, request.operators);
			// The index is -1 when sortField is missing or names no field of the standard, and
			// then the server's order is kept.
			final int sortIndex = standard.indexOf(request.value("sortField", "name"));
			if (sortIndex >= 0) {
				Collections.sort(found, new Comparator() {
					public int compare(Object a, Object b) {
						// Values are compared as case-insensitive text, so dates sort as strings.
						// The sort is stable, so ties keep the server's order.
						return String.CASE_INSENSITIVE_ORDER.compare(((String[]) a)[sortIndex], ((String[]) b)[sortIndex]);
					}
				});
			}
			// A missing or non-numeric value makes parseInt throw NumberFormatException, which the
			// catch below turns into a failed-search status.
			int first = Integer.parseInt(request.value("searchRequest", "firstRecordIndex"));
			int count = Integer.parseInt(request.value("searchRequest", "recordCount"));
			StringBuffer sb = new StringBuffer(status(0, "OK") + "<searchResults cid=\"" + escape(cid)
				+ "\" totalFound=\"" + found.size() + "\">");
			// This is a 1-based window. With firstRecordIndex 2, recordCount 2 and 4 found, i runs
			// over 1 and 2, giving record indexes 2 and 3. With firstRecordIndex 5 and 4 found,
			// the loop never runs, yet totalFound still reports 4.
			for (int i = first - 1; i < found.size() && i < first - 1 + count; i++) {
				String[] record = (String[]) found.get(i);
				sb.append("<record index=\"" + (i + 1) + "\">");
				// Reads record[f] for every field of the standard, so each record must hold at
				// least that many values.
				for (int f = 0; f < standard.size(); f++)
					sb.append("<field name=\"" + escape((String) standard.get(f)) + "\">" + escape(record[f]) + "</field>");
				sb.append("</record>");
			}
			return sb + "</searchResults>";
		} catch (Exception e) {
			return status(1, "Search of \"" + cid + "\" failed: " + e);
		}
	}

	private InsightSmartClient getClient(TrinityCollectionInfo info)
	{
		// The get also marks this cid as most recently used in the access order.
		InsightSmartClient client = (InsightSmartClient) clientProxies.get(info.getCid());
		if (client == null) {
			client = new InsightSmartClient(info);
			// This put may evict and close a different collection's client.
			clientProxies.put(info.getCid(), client);
		}
		return client;
	}

	/** Returns the collection's field standard, fetching it into the cache the first time. */
	private List getFieldStandard(TrinityCollectionInfo info) throws IOException
	{
		List standard = (List) fieldStandards.get(info.getCid());
		// A failed fetch throws before the put, so nothing is cached and the next call fetches
		// again.
		if (standard == null) {
			standard = getClient(info).getFieldStandard();
			fieldStandards.put(info.getCid(), standard);
		}
		return standard;
	}

	private String status(int code, String message)
	{
		// Code 0 is used for success and 1 for every error; the message is escaped.
		return "<status code=\"" + code + "\">" + escape(message) + "</status>";
	}

	private void writeResponse(Writer out, String body) throws IOException
	{
		// The declaration states UTF-8, but the bytes' encoding is whatever the caller's Writer
		// uses.
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE insightResponse SYSTEM \""
			+ responseSystemID + "\">\n<insightResponse>" + body + "</insightResponse>\n");
		out.flush();
	}

	/** Escapes s for XML, putting the invalid XML replacement for the characters XML 1.0 does not allow. */
	private String escape(String s)
	{
		StringBuffer sb = new StringBuffer();
		// Walks code points; charCount advances by 2 past a supplementary character, which is kept
		// as is.
		for (int i = 0, c; i < s.length(); i += Character.charCount(c)) {
			c = s.codePointAt(i);
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' || c >= 0xD800 && c <= 0xDFFF || c == 0xFFFE || c == 0xFFFF)
				sb.append(invalidXMLReplacement);
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.appendCodePoint(c);
		}
		return sb.toString();
	}

	/** Collects a request's elements (their attributes, by name) and its criteria with their operators. */
	private static class RequestReader extends DefaultHandler
	{
		/**
		 * Keyed by element name, so the last element of a name wins. The attributes are copied
		 * because SAX may reuse the Attributes object after startElement returns.
		 */
		Map elements = new HashMap();
		List criteria = new ArrayList();
		/**
		 * Kept parallel to criteria by index; an entry is null when a criteria element has no
		 * booleanOperator.
		 */
		List operators = new ArrayList();
		private StringBuffer text = null;

		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			elements.put(qName, new AttributesImpl(attributes));
			if (qName.equals("criteria")) {
				operators.add(attributes.getValue("booleanOperator"));
				// text is non-null only inside criteria, so characters elsewhere are ignored; text
				// may arrive in several chunks.
				text = new StringBuffer();
			}
		}

		public void characters(char[] ch, int start, int length)
		{
			if (text != null)
				text.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName)
		{
			if (qName.equals("criteria")) {
				// Trimmed, so a criteria element holding only whitespace adds "".
				criteria.add(text.toString().trim());
				text = null;
			}
		}

		String value(String element, String attribute)
		{
			Attributes attributes = (Attributes) elements.get(element);
			return attributes == null ? null : attributes.getValue(attribute);
		}
	}
}
