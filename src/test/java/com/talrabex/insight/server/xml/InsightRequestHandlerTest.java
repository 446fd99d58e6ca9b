package com.talrabex.insight.server.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.TrinityCollectionInfo;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.xml.sax.InputSource;

public class InsightRequestHandlerTest
{
	static final String PARSER = "com.sun.org.apache.xerces.internal.parsers.SAXParser";

	TrinityCollectionInfo composers = new TrinityCollectionInfo("100::VRA::NA", "Composers", TrinityCollectionInfo.TYPE_COLLECTION,
		false, new File("stubs/data/composers.tsv").toURI().toString());
	TrinityCollectionInfo paintings = new TrinityCollectionInfo("200::VRA::NA", "Paintings", TrinityCollectionInfo.TYPE_COLLECTION,
		false, new File("stubs/data/paintings.tsv").toURI().toString());
	InsightRequestHandler handler;

	public InsightRequestHandlerTest() throws Exception
	{
		handler = new InsightRequestHandler(Arrays.asList(composers, paintings), PARSER, "insightresponse.dtd", "gateway", null);
	}

	@After
	public void resetProxyBound()
	{
		InsightRequestHandler.setMaxClientProxies(InsightRequestHandler.DEFAULT_MAX_CLIENT_PROXIES);
	}

	String process(String request) throws Exception
	{
		StringWriter out = new StringWriter();
		handler.processRequest(new InputSource(new StringReader(request)), request, out);
		return out.toString();
	}

	String search(String cid, int first, String criteria) throws Exception
	{
		return process("<insightRequest><searchRequest recordCount=\"10\" firstRecordIndex=\"" + first + "\"><searchCollection cid=\""
			+ cid + "\"/><sortField name=\"Title\"/>" + criteria + "</searchRequest></insightRequest>");
	}

	@Test
	public void criteriaAreJoinedByTheirOperatorsAndMatchedWithWildcards() throws Exception
	{
		String and = "<criteria booleanOperator=\"AND\">";
		String or = "<criteria booleanOperator=\"OR\">";
		assertTrue(search("100::VRA::NA", 1, and + "bach*</criteria>" + and + "1749</criteria>").contains("totalFound=\"2\""));
		assertTrue(search("100::VRA::NA", 1, and + "bach*</criteria>" + or + "messiah</criteria>").contains("totalFound=\"5\""));
		assertTrue(search("100::VRA::NA", 1, and + "*SEAS*</criteria>").contains("totalFound=\"1\""));
		assertTrue(search("100::VRA::NA", 1, and + "bach</criteria>").contains("totalFound=\"0\""));
	}

	@Test
	public void pagingPastTheEndGivesNoRecords() throws Exception
	{
		String reply = search("100::VRA::NA", 5, "<criteria>bach*</criteria>");
		assertTrue(reply, reply.contains("totalFound=\"4\"><") && !reply.contains("<record"));
	}

	@Test
	public void badRequestsGetAnErrorStatus() throws Exception
	{
		String reply = search("999::NONE::NA", 1, "<criteria>bach*</criteria>");
		assertTrue(reply, reply.contains("<searchResponse><status code=\"1\">Unknown collection &quot;999::NONE::NA&quot;.</status></searchResponse>"));
		reply = process("<insightRequest><searchRequest>");
		assertTrue(reply, reply.contains("<!DOCTYPE insightResponse SYSTEM \"insightresponse.dtd\">")
			&& reply.contains("<insightResponse><status code=\"1\">Request does not parse"));
		assertTrue(process("<insightRequest><deleteRequest/></insightRequest>").contains("<status code=\"1\">No known request"));
	}

	@Test
	public void fieldStandardsAreFetchedAtInitOrWhenFirstNeeded() throws Exception
	{
		InsightRequestHandler.fieldStandards.clear();
		assertTrue(search("100::VRA::NA", 1, "<criteria>messiah</criteria>").contains("<field name=\"Creator\">Handel"));
		assertEquals(Collections.singleton("100::VRA::NA"), InsightRequestHandler.fieldStandards.keySet());
		handler.initializeFieldStandards();
		assertEquals(Arrays.asList("Title", "Artist", "Display Date"), InsightRequestHandler.fieldStandards.get("200::VRA::NA"));
	}

	@Test
	public void theLeastRecentlyUsedClientIsClosedBeyondTheBound() throws Exception
	{
		InsightRequestHandler.setMaxClientProxies(1);
		search("100::VRA::NA", 1, "<criteria>bach*</criteria>");
		InsightSmartClient first = (InsightSmartClient) handler.clientProxies.get("100::VRA::NA");
		search("200::VRA::NA", 1, "<criteria>*</criteria>");
		assertEquals(Collections.singleton("200::VRA::NA"), handler.clientProxies.keySet());
		assertFalse(first.areConnectionsGood());
	}

	@Test
	public void invalidCharactersAreReplaced() throws Exception
	{
		File data = File.createTempFile("invalid", ".tsv");
		data.deleteOnExit();
		Files.write(data.toPath(), "Title\nBad\u0001Value\n".getBytes("UTF-8"));
		handler = new InsightRequestHandler(Arrays.asList(new TrinityCollectionInfo("900::TMP::NA", "Invalid", "collection", false,
			data.toURI().toString())), PARSER, "insightresponse.dtd", "gateway", null);
		handler.setInvalidXMLReplacement("?");
		assertTrue(search("900::TMP::NA", 1, "<criteria>bad*</criteria>").contains("<field name=\"Title\">Bad?Value</field>"));
	}
}
