/* Stand-in for the user server client: the user server is a plain data file at a URL, read by
 * the stand-in InsightUserManager. The package remover output stream flag sets a wire format,
 * and a stand-in has no wire: the flag is only kept. */
package com.talrabex.insight.server;

import com.talrabex.insight.server.security.InsightSecuritySettings;

import java.io.IOException;
import java.net.URL;

public class InsightUserClient
{
	private static boolean usingPackageRemoverOutputStream = true;

	private String address;

	public InsightUserClient(String address)
	{
		this.address = address;
	}

	public static void setUsingPackageRemoverOutputStream(boolean using)
	{
		usingPackageRemoverOutputStream = using;
	}

	/** Whether the user server's data file can be read. */
	public boolean isConnectionGood()
	{
		try {
			new URL(address).openStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public InsightSecuritySettings getInsightSecuritySettings()
	{
		return new InsightSecuritySettings();
	}

	public void closeConnection()
	{
	}
}
