package com.talrabex.insight.server;

/** A collection as the user server or a personal-collection server lists it: its cid, name,
 *  type, whether it is a personal collection, and the address of its collection server's data.
 */
public class TrinityCollectionInfo
{
	public static final String TYPE_COLLECTION = "collection";
	public static final String TYPE_PERSONAL_COLLECTION_SERVER = "personal-collection-server";

	private String cid;
	private String name;
	private String type;
	private boolean personal;
	private String address;

	public TrinityCollectionInfo(String cid, String name, String type, boolean personal, String address)
	{
		this.cid = cid;
		this.name = name;
		this.type = type;
		this.personal = personal;
		this.address = address;
	}

	public String getCid()
	{
		return cid;
	}

	public String getName()
	{
		return name;
	}

	public String getAddress()
	{
		return address;
	}

	public boolean isPersonalCollection()
	{
		return personal;
	}

	/** Whether the type is one the user server serves: a collection or a personal-collection server. */
	public boolean isUserServerCollectionType()
	{
		return TYPE_COLLECTION.equals(type) || isUserServerPersonalCollectionServerType();
	}

	public boolean isUserServerPersonalCollectionServerType()
	{
		return TYPE_PERSONAL_COLLECTION_SERVER.equals(type);
	}
}
