/* Stand-in for the user server's login manager. The user server is a tab-separated data file at
 * the configured URL, with rows "user", name, password and "collection", cid, name, type,
 * personal flag, the users allowed (comma-separated; none listed: everyone), and the URL of
 * the collection server's data, relative to the file. */
package com.talrabex.insight.client.security;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUser;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.security.InsightSecuritySettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

public class InsightUserManager
{
	private static InsightUserManager instance = null;

	private String address;

	private InsightUserManager(String address)
	{
		this.address = address;
	}

	public static void configure(String userServerAddress, InsightSecuritySettings securitySettings)
	{
		instance = new InsightUserManager(userServerAddress);
	}

	public static InsightUserManager getInstance()
	{
		return instance;
	}

	/** Logs in with the handler's name and password and returns the collections that user may use. */
	public List getCollections(CallbackHandler handler) throws Exception
	{
		String name = login(handler);
		URL base = new URL(address);
		List collections = new ArrayList();
		for (Iterator iter = InsightSmartClient.readTable(base).iterator(); iter.hasNext(); ) {
			String[] row = (String[]) iter.next();
			if (row[0].equals("collection") && (row[5].length() == 0 || Arrays.asList(row[5].split(",")).contains(name))) {
				collections.add(new TrinityCollectionInfo(row[1], row[2], row[3], Boolean.parseBoolean(row[4]),
					new URL(base, row[6]).toString()));
			}
		}
		return collections;
	}

	public InsightUser getInsightUser(CallbackHandler handler) throws Exception
	{
		return new InsightUser(login(handler));
	}

	/** Asks the handler for name and password, checks them against the user rows and returns the name. */
	private String login(CallbackHandler handler) throws Exception
	{
		NameCallback nameCallback = new NameCallback("username");
		PasswordCallback passwordCallback = new PasswordCallback("password", false);
		handler.handle(new Callback[] { nameCallback, passwordCallback });
		String name = nameCallback.getName();
		char[] password = passwordCallback.getPassword();
		for (Iterator iter = InsightSmartClient.readTable(new URL(address)).iterator(); iter.hasNext(); ) {
			String[] row = (String[]) iter.next();
			if (row[0].equals("user") && row[1].equals(name) && password != null && row[2].equals(new String(password)))
				return name;
		}
		throw new LoginException("Login refused for user \"" + name + "\": wrong username or password.");
	}
}
