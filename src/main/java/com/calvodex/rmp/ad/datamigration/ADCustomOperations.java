package com.calvodex.rmp.ad.datamigration;

import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * Brings a domain's current-info table up to date with its domain controller between backups.
 */
public class ADCustomOperations
{
	private final long domainId;

	public ADCustomOperations(long domainId)
	{
		this.domainId = domainId;
	}

	/** Marks the backed-up objects that are no longer in the domain as deleted, and updates the counts. */
	public void deletedObjSync()
	{
		try
		{
			String[] guids = getGuids(BackupUtil.OBJECTS_FILTER);
			// Only rows not yet deleted are touched, so marked counts the newly deleted objects.
			// If the domain returns no objects, every stored object is marked.
			int marked = DBUtil.executeUpdate("UPDATE " + BackupUtil.getCurrentInfoTable(domainId) + " SET IS_DELETED = ? WHERE IS_DELETED = ? AND NOT (OBJECT_GUID = ANY (?))", true, false, guids);	// No I18N
			BackupUtil.updateObjectsCount(domainId);
			LogWriter.backup.info("Deleted object sync of domain " + domainId + ": " + marked + " objects deleted");	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("Deleted object sync of domain " + domainId + " failed: " + LogWriter.getStackTrace(e));	// No I18N
		}
	}

	/** Sets IS_ENABLED of the backed-up users and computers from their disabled flag in the domain, and updates the counts. */
	public void disabledObjSync()
	{
		try
		{
			String[] guids = getGuids("(&(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=2)(!(isDeleted=TRUE)))");	// No I18N
			// Users and computers in the list become disabled, all others of those two types
			// enabled. Other types are untouched.
			String sql = "UPDATE " + BackupUtil.getCurrentInfoTable(domainId) + " SET IS_ENABLED = NOT (OBJECT_GUID = ANY (?)) WHERE OBJECT_TYPE IN (?, ?)";	// No I18N
			DBUtil.executeUpdate(sql, guids, ObjectType.User.id, ObjectType.Computer.id);
			BackupUtil.updateObjectsCount(domainId);
			// This counts the disabled objects found in the domain, not the rows changed.
			LogWriter.backup.info("Disabled object sync of domain " + domainId + ": " + guids.length + " objects disabled");	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("Disabled object sync of domain " + domainId + " failed: " + LogWriter.getStackTrace(e));	// No I18N
		}
	}

	/**
	 * Opens a connection of its own for each call and always closes it.
	 */
	private String[] getGuids(String filter) throws Exception
	{
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
		DirContext context = RMPDomainHandler.getLdapContext(domainDetails);
		List<String> guids = new ArrayList<>();
		try
		{
			for (SearchResult entry : BackupUtil.search(context, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), filter, new String[] { "objectGUID" }, false))	// No I18N
			{
				guids.add(BackupUtil.getGuid((byte[]) entry.getAttributes().get("objectGUID").get()));
			}
		}
		finally
		{
			context.close();
		}
		return guids.toArray(new String[0]);
	}
}
