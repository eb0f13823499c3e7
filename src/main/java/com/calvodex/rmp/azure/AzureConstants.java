package com.calvodex.rmp.azure;

public class AzureConstants
{
	/**
	 * Azure AD object types, by the id stored in OBJECT_TYPE.
	 */
	public enum AzureObjectType
	{
		USER(1), GROUP(2), DEVICE(3), DIRECTORY_ROLE(4), APPLICATION(5), DOMAIN(6), SUBSCRIBED_SKU(7), SERVICE_PRINCIPAL(8),
		ADMINISTRATIVE_UNIT(9), GROUP_LIFECYCLE_POLICY(10), CONDITIONAL_ACCESS_POLICY(11), CLAIMS_MAPPING_POLICY(12),
		/**
		 * Ids don't follow declaration order: OTHER has id 0 but is listed last.
		 */
		HOME_REALM_DISCOVERY_POLICY(13), ACTIVITY_BASED_TIMEOUT_POLICY(14), TOKEN_LIFETIME_POLICY(15), OTHER(0);

		private final int id;

		AzureObjectType(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}

		/** OTHER for an unknown id. */
		public static AzureObjectType parse(int id)
		{
			for (AzureObjectType type : values())
			{
				// Walks every constant, so unknown ids cost a full scan before falling back.
				if (type.id == id)
				{
					return type;
				}
			}
			return OTHER;
		}
	}

	/**
	 * How an object changed in a backup, by the id stored in CHANGE_TYPE.
	 */
	public enum ChangeType
	{
		NO_CHANGE(0), ADDED(1), MODIFIED(2), DELETED(3);

		private final int id;

		ChangeType(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}

		/** null for an unknown id. */
		public static ChangeType parse(int id)
		{
			for (ChangeType type : values())
			{
				if (type.id == id)
				{
					return type;
				}
			}
			// Callers must handle null here, since this parse has no fallback constant.
			return null;
		}
	}

	/** What a backup fetches, one per object type; its delta link is kept under its name. */
	public enum BackupEntity
	{
		/**
		 * Constant names are stored as BACKUP_ENTITY in AzureDeltaLinks, so renaming one orphans
		 * the link stored under the old name.
		 */
		USER, GROUP, DEVICE, DIRECTORY_ROLE, APPLICATION, DOMAIN, SUBSCRIBED_SKU, SERVICE_PRINCIPAL, ADMINISTRATIVE_UNIT,
		GROUP_LIFECYCLE_POLICY, CONDITIONAL_ACCESS_POLICY, CLAIMS_MAPPING_POLICY, HOME_REALM_DISCOVERY_POLICY,
		ACTIVITY_BASED_TIMEOUT_POLICY, TOKEN_LIFETIME_POLICY
	}

	/** A full backup fetches everything; an incremental one resumes from the stored delta links. */
	public enum AzureOperationType
	{
		FULL_BACKUP, INCREMENTAL_BACKUP
	}
}
