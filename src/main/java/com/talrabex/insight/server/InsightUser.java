package com.talrabex.insight.server;

/** A user logged in to the user server. */
public class InsightUser
{
	private String name;

	public InsightUser(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
