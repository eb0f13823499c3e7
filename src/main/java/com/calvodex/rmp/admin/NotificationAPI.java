/*
 * Builds a plain-text mail from a JSON map of details and sends it over SMTP with Jakarta Mail.
 * notifyAD and notifyVM both pass their details to send. send takes the enabled recipient row for
 * the notification type and the mail server with the lowest SERVER_ID, and without either it logs
 * and returns. Every failure inside send is caught and logged, so callers never get an exception
 * from it.
 */
package com.calvodex.rmp.admin;

import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Mail over SMTP when the type's notification is enabled and a mail server is configured.
 */
public class NotificationAPI
{
	public static void notifyAD(NotificationType type, OperationInfo operationInfo)
	{
		// Values that are null, such as COUNT before it is set, leave their keys out, since
		// org.json's put removes a key given null.
		send(type, new JSONObject().put("DOMAIN", RMPDomainHandler.getDomainDetailsById(operationInfo.domainId).getProperty("DOMAIN_NAME"))	// No I18N
				.put("OPERATION_ID", operationInfo.operationId).put("INITIATOR", operationInfo.initiator).put("START_TIME", operationInfo.startTime)	// No I18N
				.put("STATUS", operationInfo.status).put("BACKUP_TYPE", operationInfo.backupType).put("COUNT", operationInfo.count));	// No I18N
	}

	public static void notifyVM(NotificationType type, JSONObject mailData)
	{
		send(type, mailData);
	}

	private static void send(NotificationType type, JSONObject details)
	{
		try
		{
			// The row is matched on the enum's ordinal, so reordering NotificationType changes
			// which settings row each type reads.
			JSONObject settings = DBUtil.getFirstRow("SELECT TO_ADDRESS FROM RMPNotificationSettings WHERE NOTIFICATION_TYPE = ? AND IS_ENABLED", type.ordinal());	// No I18N
			JSONObject server = DBUtil.getFirstRow("SELECT * FROM RMPMailServer ORDER BY SERVER_ID LIMIT 1");	// No I18N
			if (settings == null || server == null)
			{
				LogWriter.general.info("No " + type + " mail: " + (settings == null ? "its notification is not enabled" : "no mail server is configured"));	// No I18N
				return;
			}
			Properties properties = new Properties();
			properties.put("mail.smtp.host", server.getString("SERVER_NAME"));	// No I18N
			properties.put("mail.smtp.port", String.valueOf(server.get("PORT")));	// No I18N
			// Authentication is on only when the server row has a USER_NAME key; without one,
			// optString passes null credentials at sending.
			properties.put("mail.smtp.auth", String.valueOf(server.has("USER_NAME")));	// No I18N
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			message.setFrom(new InternetAddress(server.getString("FROM_ADDRESS")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(settings.getString("TO_ADDRESS")));
			// The subject is the type followed by STATUS; a backup that ended Completed gives
			// "<type>: Completed", and a map with no STATUS gives "null".
			message.setSubject(type + ": " + details.opt("STATUS"));	// No I18N
			StringBuilder text = new StringBuilder();
			for (String key : details.keySet())
			{
				// The body has one "KEY: value" line per detail, in the key order of the
				// JSONObject.
				text.append(key).append(": ").append(details.get(key)).append("\n");	// No I18N
			}
			message.setText(text.toString());
			Transport.send(message, server.optString("USER_NAME", null), server.optString("PASSWORD", null));
			LogWriter.general.info(type + " mail sent to " + settings.getString("TO_ADDRESS"));	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.general.severe("NotificationAPI.send " + type + " " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
