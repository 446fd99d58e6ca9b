package com.talrabex.insight.server;

/** Debugging output of the Insight components, filtered by a debug level. */
public class Debug
{
	private static int debugLevel = 1;

	public static void setDebugLevel(int level)
	{
		debugLevel = level;
	}

	/** Prints msg when level is at most the debug level set. */
	public static void debugOut(String msg, int level)
	{
		if (level <= debugLevel)
		{
			debugOutAlways(msg);
		}
	}

	/** Prints msg whatever the debug level. */
	public static void debugOutAlways(String msg)
	{
		System.out.println(msg);
	}
}
