/* Stand-in for the collection server client. A collection server is a tab-separated data file at
 * the collection's address: first line its field names, every other line a record. The records
 * of a personal-collection server are its personal collections: cid, name, owner, and the URL of
 * their data, relative to the file. The stand-in answers queries from that file. The package
 * remover output stream flag sets a wire format, and a stand-in has no wire: the flag is only kept. */
package com.talrabex.insight.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class InsightSmartClient
{
	private static boolean usingPackageRemoverOutputStream = true;

	private TrinityCollectionInfo collection;
	private boolean open = true;

	public InsightSmartClient(TrinityCollectionInfo collection)
	{
		this.collection = collection;
	}

	public static void setUsingPackageRemoverOutputStream(boolean using)
	{
		usingPackageRemoverOutputStream = using;
	}

	/** Whether the connections are open and the collection's data can be read. */
	public boolean areConnectionsGood()
	{
		try {
			return open && readTable(new URL(collection.getAddress())) != null;
		} catch (IOException e) {
			return false;
		}
	}

	public void closeConnections()
	{
		open = false;
	}

	/** The personal collections in this personal-collection server's data owned by the user. */
	public List getPersonalCollections(InsightUser user) throws IOException
	{
		URL base = new URL(collection.getAddress());
		List table = readTable(base);
		List found = new ArrayList();
		for (int i = 1; i < table.size(); i++) {
			String[] row = (String[]) table.get(i);
			if (row[2].equals(user.getName()))
				found.add(new TrinityCollectionInfo(row[0], row[1], TrinityCollectionInfo.TYPE_COLLECTION, true, new URL(base, row[3]).toString()));
		}
		return found;
	}

	/** The collection's field standard: its field names, in order. */
	public List getFieldStandard() throws IOException
	{
		return Arrays.asList((String[]) readTable(new URL(collection.getAddress())).get(0));
	}

	/** The records (String[], in field standard order) that the criteria find. Each criterion is
	 *  matched, ignoring case, against the record's field values, '*' standing for any run of
	 *  characters, and joined to those before it by its operator: OR, else AND.
	 */
	public List search(List criteria, List operators) throws IOException
	{
		Pattern[] patterns = new Pattern[criteria.size()];
		for (int c = 0; c < patterns.length; c++) {
			String[] pieces = ((String) criteria.get(c)).split("\\*", -1);
			StringBuffer regex = new StringBuffer(Pattern.quote(pieces[0]));
			for (int p = 1; p < pieces.length; p++)
				regex.append(".*").append(Pattern.quote(pieces[p]));
			patterns[c] = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
		}
		List table = readTable(new URL(collection.getAddress()));
		List found = new ArrayList();
		for (int i = 1; i < table.size(); i++) {
			String[] record = (String[]) table.get(i);
			boolean matches = false;
			for (int c = 0; c < patterns.length; c++) {
				boolean match = false;
				for (int f = 0; f < record.length; f++)
					match |= patterns[c].matcher(record[f]).matches();
				matches = c == 0 ? match : "OR".equalsIgnoreCase((String) operators.get(c)) ? matches || match : matches && match;
			}
			if (matches)
				found.add(record);
		}
		return found;
	}

	/** Reads a tab-separated data file, leaving out blank lines and lines starting with '#'. */
	public static List readTable(URL url) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
		try {
			List rows = new ArrayList();
			for (String line; (line = in.readLine()) != null; ) {
				if (line.trim().length() > 0 && !line.startsWith("#"))
					rows.add(line.split("\t", -1));
			}
			return rows;
		} finally {
			in.close();
		}
	}
}
