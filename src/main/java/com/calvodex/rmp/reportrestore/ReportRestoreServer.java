package com.calvodex.rmp.reportrestore;

import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restore requests made from the audit product's reports (AuditRestoreRequest with its report rows
 * in AuditRestoreObjects) and their revert operations (AuditRevertOperationInfo). A report row
 * holds EVENT_ID, OBJECT_TYPE, the object's GUID under its Reportypes.getGuidKey(), and as the
 * event needs them ATTRIBUTE_NAME and OLD_VALUE (an attribute change; OLD_VALUE is the former DN of
 * a move), MEMBER (the member's DN) and SOURCE or REMARKS (the controller that logged it).
 */
public class ReportRestoreServer
{
	/** The domain's revert operations still Initiated or Processing, as COUNT. */
	public static JSONObject getActiveOperationsCount(JSONObject param)
	{
		// STATUS holds OperationStatus ordinals. A domain with no such operation gives COUNT 0.
		return DBUtil.getFirstRow("SELECT COUNT(*) AS COUNT FROM AuditRevertOperationInfo WHERE DOMAIN_ID = ? AND STATUS IN (?, ?)",	// No I18N
				domainId(param.getString("domain")), OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal());	// No I18N
	}

	/** Whether the domain's credentials bind to one of its controllers, as isCredentialValid. */
	public static JSONObject checkCredentialStatus(JSONObject param)
	{
		boolean isValid = false;
		try
		{
			// The context is opened only to prove the bind and is closed at once; any exception
			// reads as invalid.
			RMPDomainHandler.getLdapContext(RMPDomainHandler.getDomainDetailsByName(param.getString("domain"))).close();	// No I18N
			isValid = true;
		}
		catch (Exception e)
		{
			LogWriter.recovery.info("No bind to the domain " + param.optString("domain") + ": " + e);	// No I18N
		}
		return new JSONObject().put("isCredentialValid", isValid);	// No I18N
	}

	/** Stores a pending request of the report rows in "objects" for the domain domainName in one statement; answers its REQUEST_ID. */
	public static JSONObject storeRestoreRequest(JSONObject param, Long loginId)
	{
		// This is one statement, so the request and its rows are stored together or not at all.
		// json_array_elements gives each element of "objects" its own row, kept as JSON text. An
		// empty array stores a request with no rows.
		return DBUtil.getFirstRow("WITH r AS (INSERT INTO AuditRestoreRequest (REQUEST_NAME, DOMAIN_ID, LOGIN_ID, LOGIN_NAME, CREATED_TIME) VALUES (?, ?, ?, ?, ?) RETURNING REQUEST_ID),"	// No I18N
				+ " o AS (INSERT INTO AuditRestoreObjects (REQUEST_ID, OBJECT_DATA) SELECT REQUEST_ID, json_array_elements(?::json)::text FROM r) SELECT REQUEST_ID FROM r",	// No I18N
				param.getString("requestName"), domainId(param.getString("domainName")), loginId, param.getString("loginName"), System.currentTimeMillis(), param.getJSONArray("objects").toString());	// No I18N
	}

	/** The domain's requests, newest first, each with its revert operation's status when it has one. */
	public static JSONObject getReportRestoreOperationInfo(JSONObject param, Long loginId)
	{
		// LEFT JOIN keeps requests without an operation, such as pending or rejected ones, with
		// their operation columns null. OPERATION_STATUS keeps the operation's status apart from
		// the request's STATUS.
		return new JSONObject().put("requests", DBUtil.getRows("SELECT r.REQUEST_ID, r.REQUEST_NAME, r.LOGIN_NAME, r.CREATED_TIME, r.STATUS, o.OPERATION_ID, o.INITIATOR, o.START_TIME,"	// No I18N
				+ " o.STATUS AS OPERATION_STATUS, o.STATUS_MSG FROM AuditRestoreRequest r LEFT JOIN AuditRevertOperationInfo o ON o.OPERATION_ID = r.OPERATION_ID"	// No I18N
				+ " WHERE r.DOMAIN_ID = ? ORDER BY r.REQUEST_ID DESC", domainId(param.getString("domain"))));	// No I18N
	}

	/** The report rows of the request REQUEST_ID, each with the STATUS_MSG of its revert. */
	public static JSONObject getObjectDetails(JSONObject param, Long loginId)
	{
		JSONArray objects = new JSONArray();
		for (Object row : objects(param.getLong("REQUEST_ID")))	// No I18N
		{
			// Each stored row is parsed back to the report row it came from, with its revert's
			// message added.
			objects.put(new JSONObject(((JSONObject) row).getString("OBJECT_DATA")).put("STATUS_MSG", ((JSONObject) row).opt("STATUS_MSG")));	// No I18N
		}
		return new JSONObject().put("objects", objects);	// No I18N
	}

	public static String getRequestName(long requestId)
	{
		// The request must exist; the row is read without a null check.
		return DBUtil.getFirstRow("SELECT REQUEST_NAME FROM AuditRestoreRequest WHERE REQUEST_ID = ?", requestId).getString("REQUEST_NAME");	// No I18N
	}

	/**
	 * Starts reverting the pending request REQUEST_ID: records its operation (Initiated) and
	 * reverts its objects on a thread of its own. Throws when the request is not pending or a
	 * statement fails (DBUtil logs it).
	 */
	public static void initiateReportRestore(JSONObject param)
	{
		long requestId = param.getLong("REQUEST_ID");	// No I18N
		// Only a Pending row changes, so of concurrent calls for one request only one gets 1 and
		// goes on.
		int updated = DBUtil.executeUpdate("UPDATE AuditRestoreRequest SET STATUS = ? WHERE REQUEST_ID = ? AND STATUS = ?", "Initiated", requestId, "Pending");	// No I18N
		// The operation takes the request's DOMAIN_ID, read back together with its new
		// OPERATION_ID.
		JSONObject operation = updated != 1 ? null : DBUtil.getFirstRow("INSERT INTO AuditRevertOperationInfo (DOMAIN_ID, INITIATOR, START_TIME, STATUS)"	// No I18N
				+ " SELECT DOMAIN_ID, ?, ?, ? FROM AuditRestoreRequest WHERE REQUEST_ID = ? RETURNING DOMAIN_ID, OPERATION_ID", param.getString("loginName"), System.currentTimeMillis(), OperationStatus.Initiated.ordinal(), requestId);	// No I18N
		if (operation == null || DBUtil.executeUpdate("UPDATE AuditRestoreRequest SET OPERATION_ID = ? WHERE REQUEST_ID = ?", operation.get("OPERATION_ID"), requestId) != 1)	// No I18N
		{
			// updated 0 means the request was not pending; otherwise a later step returned nothing
			// or changed no row.
			throw new IllegalStateException("Restore request " + requestId + (updated == 0 ? " is not pending" : " failed"));	// No I18N
		}
		long domainId = operation.getLong("DOMAIN_ID"), operationId = operation.getLong("OPERATION_ID");	// No I18N
		// The revert runs after this returns, and the thread's name carries the operation id for
		// the logs.
		new Thread("AuditRevert-" + operationId)	// No I18N
		{
			public void run()
			{
				// This reads AuditRequestName, not requestName; a missing key gives "".
				revert(requestId, domainId, operationId, param.optString("AuditRequestName"));	// No I18N
			}
		}.start();
	}

	/** Rejects the request REQUEST_ID; false when it is not pending. */
	public static boolean rejectRequest(JSONObject param, Long loginId)
	{
		// This is the same Pending guard as initiateReportRestore, so an initiated or rejected
		// request stays as it is.
		return DBUtil.executeUpdate("UPDATE AuditRestoreRequest SET STATUS = ? WHERE REQUEST_ID = ? AND STATUS = ?", "Rejected", param.getLong("REQUEST_ID"), "Pending") == 1;	// No I18N
	}

	private static void revert(long requestId, long domainId, long operationId, String requestName)
	{
		int total = 0, reverted = 0;
		try
		{
			// Processing marks the operation as running before any object is touched.
			DBUtil.executeUpdate("UPDATE AuditRevertOperationInfo SET STATUS = ? WHERE OPERATION_ID = ?", OperationStatus.Processing.ordinal(), operationId);	// No I18N
			Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
			for (Object row : objects(requestId))
			{
				String statusMsg = "rmp.common.success";	// No I18N
				// total counts every row tried, failed ones included.
				total++;
				try
				{
					revertObject(domainDetails, domainId, new JSONObject(((JSONObject) row).getString("OBJECT_DATA")));	// No I18N
					reverted++;
				}
				catch (Exception e)
				{
					LogWriter.recovery.severe("Revert " + operationId + ": " + LogWriter.getStackTrace(e));	// No I18N
					// One object's failure is recorded in its STATUS_MSG, and the loop goes on
					// with the next.
					statusMsg = e.toString();
				}
				DBUtil.executeUpdate("UPDATE AuditRestoreObjects SET STATUS_MSG = ? WHERE OBJECT_ID = ?", statusMsg, ((JSONObject) row).get("OBJECT_ID"));	// No I18N
			}
		}
		catch (Exception e)
		{
			// A failure outside the per-object step, such as the domain's lookup, ends the loop;
			// the counts so far still decide the status.
			LogWriter.recovery.severe("Revert " + operationId + " failed: " + LogWriter.getStackTrace(e));	// No I18N
		}
		// The status messages ReportRestoreUtil gives these statuses.
		OperationStatus status = reverted == 0 ? OperationStatus.Failed : reverted == total ? OperationStatus.Completed : OperationStatus.PartiallyCompleted;
		String statusMsg = status == OperationStatus.Failed ? "rmp.common.failed" : status == OperationStatus.Completed ? "rmp.common.success" : "rmp.common.partially_completed";	// No I18N
		try
		{
			// This has its own try, so a failure here is logged and the thread still ends
			// normally.
			DBUtil.executeUpdate("UPDATE AuditRevertOperationInfo SET STATUS = ?, STATUS_MSG = ? WHERE OPERATION_ID = ?", status.ordinal(), statusMsg, operationId);	// No I18N
			RMPAuditHandler.fillAuditDetails(new JSONObject().put("REQUEST_NAME", requestName).put("STATUS", status.name()), true);	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(LogWriter.getStackTrace(e));
		}
		LogWriter.recovery.info("Revert " + operationId + " of request " + requestId + ": " + status + ", " + reverted + " of " + total + " objects");	// No I18N
	}

	/** Undoes the report row's change on the domain's controllers, the one that logged it first. */
	private static void revertObject(Properties domainDetails, long domainId, JSONObject object) throws Exception
	{
		Reportypes type = Reportypes.parse(object.getInt("EVENT_ID"), object.optString("OBJECT_TYPE", null));	// No I18N
		if (type == null)
		{
			// Throwing fails only this row; revert goes on with the next.
			throw new IllegalArgumentException("No revert for the event " + object.get("EVENT_ID"));	// No I18N
		}
		// Properties.clone is shallow, so the controller list is copied as well. Whatever
		// updateDcListwithsource does to it stays with this row, and the shared domain details
		// stay as they are for the next.
		Properties details = (Properties) domainDetails.clone();
		details.put("DOMAIN_CONTROLLER_LIST", new ArrayList<>((List) domainDetails.get("DOMAIN_CONTROLLER_LIST")));	// No I18N
		ReportRestoreUtil.updateDcListwithsource(details, object);
		// UUID.fromString takes no braces, so they are stripped.
		String guid = object.getString(type.getGuidKey()).replaceAll("[{}]", "");
		DirContext context = RMPDomainHandler.getLdapContext(details);
		try
		{
			// find throws NameNotFoundException when no entry has the GUID.
			SearchResult entry = find(context, details.getProperty("DEFAULT_NAMING_CONTEXT"), guid);
			Name dn = new LdapName(entry.getNameInNamespace());
			String attribute = type.getAttrKeyFromEventId();
			if (type.isCreatedEvent())
			{
				// A creation is undone by deleting the object.
				context.destroySubcontext(dn);
			}
			else if (type.isDeletedEvent())
			{
				// Reanimated at its name in the domain's latest backup.
				JSONObject backup = DBUtil.getFirstRow("SELECT DISTINGUISHED_NAME FROM " + BackupUtil.getCurrentInfoTable(domainId) + " WHERE OBJECT_GUID = ?", guid);	// No I18N
				// Without a backed-up row the entry is left untouched.
				if (backup == null)
				{
					throw new NameNotFoundException("No backup of " + guid);	// No I18N
				}
				// isDeleted comes off before the rename to the backed-up DN.
				modify(context, dn, DirContext.REMOVE_ATTRIBUTE, "isDeleted", null);	// No I18N
				context.rename(dn, new LdapName(backup.getString("DISTINGUISHED_NAME")));	// No I18N
			}
			else if ("member".equals(attribute))	// No I18N
			{
				// An added member is removed, and a removed member is added back.
				modify(context, dn, type.isAddedMemberEvent() ? DirContext.REMOVE_ATTRIBUTE : DirContext.ADD_ATTRIBUTE, attribute, object.getString("MEMBER"));	// No I18N
			}
			else if ("distinguishedName".equals(attribute))	// No I18N
			{
				// A move is undone by renaming the entry back to its former DN.
				context.rename(dn, new LdapName(object.getString("OLD_VALUE")));	// No I18N
			}
			else if ("userAccountControl".equals(attribute))	// No I18N
			{
				// An enabling (4722) is undone by setting the disabled bit 2, a disabling by clearing it.
				long flags = Long.parseLong(entry.getAttributes().get(attribute).get().toString());
				// For example, 512 becomes 514 for an enabling and 514 becomes 512 for a
				// disabling; the other bits stay.
				modify(context, dn, DirContext.REPLACE_ATTRIBUTE, attribute, String.valueOf(type.getEventId() == 4722 ? flags | 2 : flags & ~2));
			}
			else
			{
				String oldValue = object.optString("OLD_VALUE");	// No I18N
				// An empty or missing OLD_VALUE means the attribute had no value, so it is removed
				// whole rather than set.
				modify(context, dn, oldValue.isEmpty() ? DirContext.REMOVE_ATTRIBUTE : DirContext.REPLACE_ATTRIBUTE, object.getString("ATTRIBUTE_NAME"), oldValue.isEmpty() ? null : oldValue);	// No I18N
			}
		}
		finally
		{
			context.close();
		}
	}

	/** The entry, deleted or not, whose objectGUID is the GUID in text form. */
	private static SearchResult find(DirContext context, String namingContext, String guid) throws Exception
	{
		// Text not in the 8-4-4-4-12 form throws IllegalArgumentException.
		UUID uuid = UUID.fromString(guid);
		long high = uuid.getMostSignificantBits();
		// The first three fields are stored little-endian, as BackupUtil.getGuid reads them.
		ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (high >>> 32)).putShort((short) (high >>> 16)).putShort((short) high);
		buffer.order(ByteOrder.BIG_ENDIAN).putLong(uuid.getLeastSignificantBits());
		StringBuilder filter = new StringBuilder("(objectGUID=");	// No I18N
		// For example, 01234567-89ab-cdef-0123-456789abcdef becomes
		// \67\45\23\01\ab\89\ef\cd\01\23\45\67\89\ab\cd\ef. The \hh form lets the filter match raw
		// bytes, and %02x prints a byte unsigned, as ab, not -55.
		for (byte b : buffer.array())
		{
			filter.append(String.format("\\%02x", b));	// No I18N
		}
		List<SearchResult> entries = BackupUtil.search(context, namingContext, filter.append(')').toString(), new String[] { "userAccountControl" }, true);	// No I18N
		if (entries.isEmpty())
		{
			throw new NameNotFoundException("No object " + guid);	// No I18N
		}
		// Only the first match is used.
		return entries.get(0);
	}

	private static void modify(DirContext context, Name dn, int operation, String attribute, String value) throws NamingException
	{
		// With REMOVE_ATTRIBUTE, an attribute without values removes all of its values.
		BasicAttribute modification = value == null ? new BasicAttribute(attribute) : new BasicAttribute(attribute, value);
		context.modifyAttributes(dn, new ModificationItem[] { new ModificationItem(operation, modification) });
	}

	private static JSONArray objects(long requestId)
	{
		// ORDER BY OBJECT_ID reverts the rows in the order their ids were given.
		return DBUtil.getRows("SELECT OBJECT_ID, OBJECT_DATA, STATUS_MSG FROM AuditRestoreObjects WHERE REQUEST_ID = ? ORDER BY OBJECT_ID", requestId);	// No I18N
	}

	private static long domainId(String domainName)
	{
		// The domain must be known by this name, and its DOMAIN_ID must parse as a long.
		return Long.parseLong(RMPDomainHandler.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));	// No I18N
	}
}
