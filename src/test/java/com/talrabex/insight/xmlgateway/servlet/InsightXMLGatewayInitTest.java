/*
 * Runs InsightXMLGateway.init on the init parameters read from the webapp's web.xml, with at most
 * one of them overridden. Each test then drives the servlet through doPost or borrows a handler
 * from the gateway's static pool directly. The servlet objects are dynamic proxies that each
 * answer a single method. process always returns the borrowed handler, so the pool keeps its size
 * from test to test; the concurrency test checks that rule under load.
 */
package com.talrabex.insight.xmlgateway.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrabex.insight.server.xml.InsightRequestHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The gateway's init with web.xml's parameters, and the request handlers it builds, behind the licence check;
 *  and the GatewayTester with no gateway to reach. */
public class InsightXMLGatewayInitTest
{
	/**
	 * Its DOCTYPE names a remote DTD, which the handlers' entity resolver keeps from being
	 * fetched.
	 */
	static final String LIST_COLLECTIONS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<!DOCTYPE insightRequest SYSTEM \"http://www.dtd-host.example/insightrequest.dtd\">"
		+ "<insightRequest><collectionRequest><listCollections/></collectionRequest></insightRequest>";

	/**
	 * Every method except the named one returns null. A method with a primitive return type would
	 * therefore throw NullPointerException when the null is unboxed.
	 */
	static Object proxy(Class type, final String method, final Object value)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
			(proxy, m, args) -> m.getName().equals(method) ? value : null);
	}

	/** Runs init with web.xml's init params, the given one set to the value (null: left out). */
	static InsightXMLGateway init(String param, String value) throws Exception
	{
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		// Names and values are paired by document order across the whole file, so all params of
		// web.xml merge into one map, and a later duplicate name overwrites an earlier one.
		NodeList names = webXml.getElementsByTagName("param-name");
		NodeList values = webXml.getElementsByTagName("param-value");
		Map params = new HashMap();
		for (int i = 0; i < names.getLength(); i++)
			params.put(names.item(i).getTextContent(), values.item(i).getTextContent());
		// A null value is still put, so getInitParameter returns null for that name, just as if it
		// were left out.
		if (param != null)
			params.put(param, value);
		InsightXMLGateway gateway = new InsightXMLGateway();
		// Only getInitParameter is answered; every other ServletConfig method returns null.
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
			// Releasing in finally returns the handler even when processRequest throws, so later
			// tests find a full pool.
			InsightXMLGateway.releaseRequestHandler(handler);
		}
		return out.toString();
	}

	@Test
	public void loginIsRefusedOnAWrongOrUndecryptablePassword() throws Exception
	{
		// "not encrypted" is not valid Base64, so CryptoHelper.decrypt catches the failure and
		// returns null for it.
		String[] passwords = { "lBmJhFzkWdbvJ0ybQeQyKO==", "not encrypted" };
		for (int i = 0; i < passwords.length; i++) {
			String reply = post(init("password", passwords[i]), LIST_COLLECTIONS);
			// The name is checked in its escaped form, so the quotes show as &quot;.
			assertTrue(reply, reply.contains("Login refused for user &quot;gateway&quot;"));
			assertTrue(reply, reply.contains("No collections available for user;"));
		}
	}

	static String post(InsightXMLGateway gateway, String request) throws Exception
	{
		StringWriter out = new StringWriter();
		// PrintWriter over a Writer adds no buffer of its own, so the reply is already in the
		// StringWriter when doPost returns.
		gateway.doPost((HttpServletRequest) proxy(HttpServletRequest.class, "getReader", new BufferedReader(new StringReader(request))),
			(HttpServletResponse) proxy(HttpServletResponse.class, "getWriter", new PrintWriter(out)));
		return out.toString();
	}

	/**
	 * The timeout makes a hang in init or doPost fail the test instead of stalling the run.
	 */
	@Test(timeout = 10000)
	public void aMissingUserServerOrAnEmptyPoolIsAnsweredAsAConfigError() throws Exception
	{
		String reply = post(init("UserServerAddress", null), LIST_COLLECTIONS);
		assertTrue(reply, reply.contains("Missing parameter &quot;UserServerAddress&quot;.;"));
		// A pool size of 0 must be refused as non-positive.
		reply = post(init("RequestHandlerPoolSize", "0"), LIST_COLLECTIONS);
		assertTrue(reply, reply.contains("Missing, non-numeric or non-positive parameter &quot;RequestHandlerPoolSize&quot;.;"));
	}

	@Test
	public void aBodyThatCannotBeReadIsAnErrorForTheClient() throws Exception
	{
		// Every read throws, which stands for a client connection that breaks while the body is
		// read.
		BufferedReader failing = new BufferedReader(new Reader() {
			public int read(char[] buf, int off, int len) throws IOException { throw new IOException("connection reset"); }
			public void close() {}
		});
		try {
			init(null, null).doPost((HttpServletRequest) proxy(HttpServletRequest.class, "getReader", failing),
				(HttpServletResponse) proxy(HttpServletResponse.class, "getWriter", new PrintWriter(new StringWriter())));
			fail("no error for the client");
		} catch (ServletException e) {
			// The read failure must come out as the ServletException's cause, not as an XML reply.
			assertTrue(e.getCause().toString(), e.getCause().getMessage().equals("connection reset"));
		}
	}

	@Test(timeout = 20000)
	public void concurrentRequestsShareThePoolWithoutLosingHandlers() throws Exception
	{
		init(null, null);
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			// Eight threads each run 20000 borrow-and-release cycles on the shared static pool.
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 20000; j++)
					InsightXMLGateway.releaseRequestHandler(InsightXMLGateway.getRequestHandler());
			});
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++)
			threads[i].join();
		// Four distinct entries and a size of four together mean no handler was lost or returned
		// twice.
		assertEquals(4, new HashSet(InsightXMLGateway.requestHandlers).size());
		assertEquals(4, InsightXMLGateway.requestHandlers.size());
	}

	@Test
	public void gatewayTesterReportsAGatewayItCannotReach() throws Exception
	{
		// nothing listens on the gateway's port while these tests run
		String[] error = new String[1];
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
			new Class[] { HttpServletResponse.class }, (proxy, m, args) -> m.getName().equals("sendError") ? error[0] = args[0] + " " + args[1] : null);
		// GatewayTester is looked up by name and called by reflection, because a class in the
		// default package cannot be imported from a named package.
		Object tester = Class.forName("GatewayTester").getDeclaredConstructor().newInstance();
		// The request is passed as null, so the call must get as far as sendError without touching
		// it.
		tester.getClass().getMethod("doPost", HttpServletRequest.class, HttpServletResponse.class).invoke(tester, null, response);
		assertTrue(error[0], error[0].startsWith("404 <H2>java.net.ConnectException"));
	}

	@Test
	public void listCollectionsAnswersForTheCollectionsOfTheUser() throws Exception
	{
		init(null, null);
		String reply = process(LIST_COLLECTIONS);
		assertTrue(reply, reply.contains("<insightResponse><status code=\"0\">OK</status><collectionResponse><status code=\"0\">OK</status>"));
		// Collection 100 must be listed with its name and the available status, which needs its
		// client's connections to be good.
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
		init(null, null);
		// maxImageSize, includeFullDataRecord, returnResultIn and condition are read into the
		// request's elements, but search uses none of them.
		String reply = process("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE insightRequest SYSTEM \"http://www.vendor.example/insightrequest.dtd\"><insightRequest>"
			+ "<searchRequest maxImageSize=\"0\" recordCount=\"2\" firstRecordIndex=\"2\" includeFullDataRecord=\"false\">"
			+ "<searchCollection cid=\"100::VRA::NA\"/><sortField name=\"Display Date\"/><returnResultIn mappingType=\"native\"></returnResultIn>"
			+ "<criteria condition=\"EQUALS\" booleanOperator=\"AND\">bach*</criteria></searchRequest></insightRequest>");
		// Four records match, sorted as text by Display Date. firstRecordIndex 2 with recordCount
		// 2 selects sorted positions 2 and 3 only.
		assertTrue(reply, reply.contains("<searchResponse><status code=\"0\">OK</status><searchResults cid=\"100::VRA::NA\" totalFound=\"4\">"
			+ "<record index=\"2\"><field name=\"Title\">Mass in B minor</field><field name=\"Creator\">Bach, Johann Sebastian</field>"
			+ "<field name=\"Display Date\">1749</field></record><record index=\"3\"><field name=\"Title\">Magnificat</field>"));
		assertFalse(reply, reply.contains("index=\"1\"") || reply.contains("index=\"4\""));
	}
}
