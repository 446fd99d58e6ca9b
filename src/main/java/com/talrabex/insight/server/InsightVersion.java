package com.talrabex.insight.server;

/** The release of the Insight components. */
public class InsightVersion
{
	public static String releaseName()
	{
		return "4.1";
	}
}
