package com.talrabex.insight.xmlgateway.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrabex.insight.server.xml.InsightRequestHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The gateway's init with web.xml's parameters, and the request handlers it builds, behind the licence check. */
public class InsightXMLGatewayInitTest
{
	static final String LIST_COLLECTIONS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<!DOCTYPE insightRequest SYSTEM \"http://www.dtd-host.example/insightrequest.dtd\">"
		+ "<insightRequest><collectionRequest><listCollections/></collectionRequest></insightRequest>";

	static Object proxy(Class type, final String method, final Object value)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
			(proxy, m, args) -> m.getName().equals(method) ? value : null);
	}

	static InsightXMLGateway init(String password) throws Exception
	{
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		NodeList names = webXml.getElementsByTagName("param-name");
		NodeList values = webXml.getElementsByTagName("param-value");
		Map params = new HashMap();
		for (int i = 0; i < names.getLength(); i++)
			params.put(names.item(i).getTextContent(), values.item(i).getTextContent());
		if (password != null)
			params.put("password", password);
		InsightXMLGateway gateway = new InsightXMLGateway();
		gateway.init((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(), new Class[] { ServletConfig.class },
			(proxy, m, args) -> m.getName().equals("getInitParameter") ? params.get(args[0]) : null));
		return gateway;
	}

	/** Answers the request with a handler from the gateway's pool, as the gateway would with a licence. */
	static String process(String request) throws Exception
	{
		StringWriter out = new StringWriter();
		InsightRequestHandler handler = InsightXMLGateway.getRequestHandler();
		try {
			handler.processRequest(new InputSource(new StringReader(request)), request, out);
		} finally {
			InsightXMLGateway.releaseRequestHandler(handler);
		}
		return out.toString();
	}

	@Test
	public void loginIsRefusedOnAWrongOrUndecryptablePassword() throws Exception
	{
		String[] passwords = { "lBsOyPccQrarG8ulSyVuAA==", "not encrypted" };
		for (int i = 0; i < passwords.length; i++) {
			StringWriter out = new StringWriter();
			init(passwords[i]).doPost((HttpServletRequest) proxy(HttpServletRequest.class, "getReader", new BufferedReader(new StringReader(LIST_COLLECTIONS))),
				(HttpServletResponse) proxy(HttpServletResponse.class, "getWriter", new PrintWriter(out)));
			assertTrue(out.toString(), out.toString().contains("Login refused for user &quot;gateway&quot;"));
			assertTrue(out.toString(), out.toString().contains("No collections available for user;"));
		}
	}

	@Test
	public void listCollectionsAnswersForTheCollectionsOfTheUser() throws Exception
	{
		init(null);
		String reply = process(LIST_COLLECTIONS);
		assertTrue(reply, reply.contains("<insightResponse><status code=\"0\">OK</status><collectionResponse><status code=\"0\">OK</status>"));
		assertTrue(reply, reply.contains("<collectionInformation cid=\"100::VRA::NA\"><collectionName>Composers</collectionName><status code=\"0\">available</status>"));
		assertTrue(reply, reply.contains("cid=\"200::VRA::NA\""));
		// a personal collection reaches only its owner; a collection limited to other users, a
		// personal-collection server and a collection type the gateway skips are left out
		assertTrue(reply, reply.contains("cid=\"401::PC::NA\""));
		assertFalse(reply, reply.contains("402::PC::NA") || reply.contains("300::") || reply.contains("400::") || reply.contains("500::"));
	}

	@Test
	public void searchFindsSortsAndPagesTheRecords() throws Exception
	{
		init(null);
		String reply = process("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE insightRequest SYSTEM \"http://www.vendor.example/insightrequest.dtd\"><insightRequest>"
			+ "<searchRequest maxImageSize=\"0\" recordCount=\"2\" firstRecordIndex=\"2\" includeFullDataRecord=\"false\">"
			+ "<searchCollection cid=\"100::VRA::NA\"/><sortField name=\"Display Date\"/><returnResultIn mappingType=\"native\"></returnResultIn>"
			+ "<criteria condition=\"EQUALS\" booleanOperator=\"AND\">bach*</criteria></searchRequest></insightRequest>");
		assertTrue(reply, reply.contains("<searchResponse><status code=\"0\">OK</status><searchResults cid=\"100::VRA::NA\" totalFound=\"4\">"
			+ "<record index=\"2\"><field name=\"Title\">Mass in B minor</field><field name=\"Creator\">Bach, Johann Sebastian</field>"
			+ "<field name=\"Display Date\">1749</field></record><record index=\"3\"><field name=\"Title\">Magnificat</field>"));
		assertFalse(reply, reply.contains("index=\"1\"") || reply.contains("index=\"4\""));
	}
}
