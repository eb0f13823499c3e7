package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.patch.MigrationConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class GeneralUtil
{
	/**
	 * A property of conf/product.conf under server.home, or "" when it is not set.
	 */
	public static String getBuildProperty(String key)
	{
		Properties properties = new Properties();
		// With server.home unset the path is relative to the working directory.
		File productConf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "product.conf");	// No I18N
		// The file is read again on every call.
		try (InputStream in = new FileInputStream(productConf))
		{
			properties.load(in);
		}
		catch (Exception e)
		{
			// A missing or unreadable file is logged and read as empty, so every key then gives
			// "".
			LogWriter.general.severe("Cannot read " + productConf + ": " + e);	// No I18N
		}
		return properties.getProperty(key, "");
	}

	/**
	 * The host product's setting of the integrated modes, from conf/integration_params.conf under
	 * server.home, or the default when it is not set there.
	 */
	public static String getIntegrationParam(String key, String defaultValue)
	{
		Properties properties = new Properties();
		File integrationConf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "integration_params.conf");	// No I18N
		// A missing file is no error here: the default comes back without a log.
		if (integrationConf.exists())
		{
			try (InputStream in = new FileInputStream(integrationConf))
			{
				properties.load(in);
			}
			catch (Exception e)
			{
				LogWriter.general.severe("Cannot read " + integrationConf + ": " + e);	// No I18N
			}
		}
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Throws while a data migration has started and not finished: its status is the SystemParams
	 * value named MigrationConstants.DataMigration, MigrationConstants.Start or Finish.
	 */
	public static void checkForDataMigration() throws Exception
	{
		// The row is looked up by the enum constant's name.
		Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), MigrationConstants.DataMigration.name(), QueryConstants.EQUAL);	// No I18N
		Row row = CommonUtil.getPersistence().get("SystemParams", criteria).getRow("SystemParams");	// No I18N
		// Only the Start value blocks; no row, Finish or any other value lets the caller go on.
		if (row != null && String.valueOf(MigrationConstants.Start.value).equals(row.get("PARAM_VALUE")))
		{
			throw new IllegalStateException("Data migration is in progress");	// No I18N
		}
	}

	/** The value of the SystemParams row of that name, null when there is none. */
	public static String getSystemParamsValue(String name)
	{
		JSONObject row = DBUtil.getFirstRow("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = ?", name);	// No I18N
		// optString gives the default for a missing key and for JSON null alike.
		return row == null ? null : row.optString("PARAM_VALUE", null);
	}

	public static boolean systemParamHasKey(String name)
	{
		// A row whose PARAM_VALUE is null counts as having no key.
		return getSystemParamsValue(name) != null;
	}

	/** Sets the value, as text, of the SystemParams row of that name, adding the row when there is none. */
	public static void setSystemParamsValue(String name, Object value)
	{
		// Update first and insert only when no row matched, so an existing name keeps a single
		// row. A null value is stored as the text "null".
		if (DBUtil.executeUpdate("UPDATE SystemParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ?", String.valueOf(value), name) == 0)	// No I18N
		{
			DBUtil.executeUpdate("INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", name, String.valueOf(value));	// No I18N
		}
	}

	public static void deleteSystemParamsValue(String name)
	{
		DBUtil.executeUpdate("DELETE FROM SystemParams WHERE PARAM_NAME = ?", name);	// No I18N
	}

	/** Whether this Java runs as a 32-bit process. */
	public static boolean is32BitProcess()
	{
		// The property is set by HotSpot-based JVMs; where it is absent this gives false.
		return "32".equals(System.getProperty("sun.arch.data.model"));	// No I18N
	}

	public static boolean isRMPIntegratedToADMP()
	{
		// getBuildProperty gives "" rather than null, so an unreadable product.conf means not
		// integrated instead of an exception.
		return getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADManager Plus");	// No I18N
	}

	public static boolean isRMPIntegratedToADAP()
	{
		return getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADAudit Plus");	// No I18N
	}

	/**
	 * The string value of the key with each "+" kept as "%2B", so that URL-decoding it keeps the
	 * plus signs instead of turning them into spaces.
	 */
	public static String replaceChar(JSONObject params, String key)
	{
		// For example "a+b%20c" becomes "a%2Bb%20c", which decodes to "a+b c". getString throws
		// when the key is missing or not a string.
		return params.getString(key).replace("+", "%2B");
	}

	/** URL-decodes the string values of the given keys in place, keeping their plus signs. */
	public static void decodeJsonValues(JSONObject params, List<String> keys) throws Exception
	{
		for (String key : keys)
		{
			// Missing keys and non-string values are left as they are.
			if (params.opt(key) instanceof String)
			{
				// A malformed % sequence makes URLDecoder throw, leaving the keys before it
				// already decoded.
				params.put(key, URLDecoder.decode(replaceChar(params, key), "utf-8"));	// No I18N
			}
		}
	}

	/** A duration in seconds as hours, minutes and seconds, for example 90 as "1 min 30 sec". */
	public static String formatTimeUnit(Long seconds)
	{
		// For example 3725 gives "1 hr 2 min 5 sec", 3605 gives "1 hr 5 sec" and 0 gives "0 sec";
		// a null argument throws NullPointerException.
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		StringBuilder time = new StringBuilder();
		if (hours > 0)
		{
			time.append(hours).append(" hr ");	// No I18N
		}
		if (minutes > 0)
		{
			time.append(minutes).append(" min ");	// No I18N
		}
		return time.append(seconds % 60).append(" sec").toString();	// No I18N
	}

	/** A size in bytes in the largest unit that keeps it at 1 or more, for example 1536 as "1.5 KB". */
	public static String formatSize(long bytes)
	{
		String[] units = { "B", "KB", "MB", "GB", "TB" };	// No I18N
		double size = bytes;
		int unit = 0;
		// 1536 becomes 1.5 KB; the unit stops at TB, so 2^50 bytes shows as "1024 TB". Negative
		// sizes stay in B.
		while (size >= 1024 && unit < units.length - 1)
		{
			size /= 1024;
			unit++;
		}
		// DecimalFormat follows the default locale, so the decimal separator may be a comma.
		return new DecimalFormat("#.##").format(size) + " " + units[unit];	// No I18N
	}
}
