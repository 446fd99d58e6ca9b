/*
 * Starts the webapp from src/main/webapp in an embedded Jetty server on port 8081 once for the
 * whole class, then requests its servlets over HTTP and checks the pages. With no licence, the
 * gateway's whole reply is the licence error status, and each tester page shows that status. The
 * server is shared by every test, so a test that changes GatewayTester.PERFORMXSL restores it
 * afterwards.
 */
package com.talrabex.insight.xmlgateway.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrabex.insight.xmlgateway.servlet.support.GatewayTester;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The webapp as web.xml joins it, served by Jetty on port 8081. */
public class InsightXMLGatewayTest
{
	static final String LICENCE_ERROR = "<status code=\"1\">No valid license found, please contact Acme Software for a new license key.;</status>";

	static Server server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new Server(8081);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// The webapp's class loader asks the parent first, so the servlets use the same
		// GatewayTester class the test changes through PERFORMXSL.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Sends a POST when a body is given, since setDoOutput switches HttpURLConnection to POST, and
	 * a GET otherwise. Returns the content type, a newline, then the body.
	 */
	static String fetch(String path, String body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:8081" + path).openConnection();
		if (body != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return con.getContentType() + "\n" + new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void gatewayAnswersWithTheLicenceErrorAlone() throws Exception
	{
		String reply = fetch("/servlet/InsightXMLGateway", InsightXMLGatewayInitTest.LIST_COLLECTIONS);
		assertTrue(reply, reply.startsWith("text/xml"));
		// The DOCTYPE's system ID must point at the DTD served by this same server and port.
		assertTrue(reply, reply.contains("<!DOCTYPE insightResponse SYSTEM \"http://localhost:8081/dtd/insightresponse.dtd\">"));
		assertTrue(reply, reply.contains("<insightResponse>" + LICENCE_ERROR + "</insightResponse>"));
	}

	@Test
	public void gatewayTesterCopiesTheReply() throws Exception
	{
		String page = fetch("/servlet/GatewayTester", null);
		assertTrue(page, page.contains(LICENCE_ERROR));
	}

	@Test
	public void supportGatewayTesterShowsTheStatusTransformedOrEscaped() throws Exception
	{
		String page = fetch("/servlet/support/GatewayTester", null);
		assertTrue(page, page.contains("<table") && page.contains("response status:No valid license found"));
		// PERFORMXSL is static and shared by every request, so the finally restores it to 1 even
		// when the assertion fails.
		GatewayTester.PERFORMXSL = 0;
		try {
			page = fetch("/servlet/support/GatewayTester", null);
			assertTrue(page, page.contains("&lt;insightResponse&gt;") && !page.contains("<table"));
		} finally {
			GatewayTester.PERFORMXSL = 1;
		}
	}

	@Test
	public void supportGatewayTesterGivesEachOfConcurrentRequestsItsOwnPage() throws Exception
	{
		List pages = new ArrayList();
		for (int i = 0; i < 8; i++)
			pages.add((Callable) () -> fetch("/servlet/support/GatewayTester", null));
		for (Iterator iter = Executors.newFixedThreadPool(8).invokeAll(pages).iterator(); iter.hasNext(); ) {
			String page = (String) ((Future) iter.next()).get();
			// A limit of -1 keeps trailing empty strings, so the part count minus one counts every
			// occurrence, even one at the very end. Each page must show exactly one status, not a
			// status from another request.
			assertEquals(page, 1, page.split("response status:", -1).length - 1);
		}
	}

	@Test
	public void mainPrintsTheVersion()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is swapped to capture what main prints and is restored in finally, so later
		// output still reaches the console.
		System.setOut(new PrintStream(out));
		try {
			InsightXMLGateway.main(new String[] { "-version" });
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().startsWith("InsightXMLGateway - Build of 4.1"));
	}
}
