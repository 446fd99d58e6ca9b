package com.talrabex.insight.core.util;

/** Utilities shared by the Insight components. */
public class CoreUtilities
{
	/** Returns the running Java version as a number made of the first three parts of
	 *  java.version: 1.4.0 gives 140, 17.0.15 gives 1715.
	 */
	public static int detectJavaVersion()
	{
		String[] parts = System.getProperty("java.version", "0").split("[^0-9]+");
		int version = 0;
		for (int i = 0; i < 3; i++)
		{
			version = version * 10 + (i < parts.length && parts[i].length() > 0 ? Integer.parseInt(parts[i]) : 0);
		}
		return version;
	}
}
