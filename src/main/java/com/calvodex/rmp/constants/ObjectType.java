package com.calvodex.rmp.constants;

/**
 * Active Directory object types, by the id stored in OBJECT_TYPE. Ids run from 1 to highValue.
 */
public enum ObjectType
{
	User(1), Group(2), Computer(3), Contact(4), OU(5), GPO(6), DnsZone(7), DnsNode(8);

	/**
	 * Must equal the largest id; a new type needs it raised too.
	 */
	public static final int highValue = 8;

	public final int id;

	ObjectType(int id)
	{
		this.id = id;
	}

	/** The type's name for its id, null for an unknown id. */
	public static String getObjectName(int id)
	{
		// A scan over the eight types; an id outside 1 to 8 gives null.
		for (ObjectType type : values())
		{
			if (type.id == id)
			{
				return type.name();
			}
		}
		return null;
	}
}
