// Replaces the integrated ADManager host's system parameters: values of the shared SystemParams table.
package com.calvodex.admp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

public class SystemParameters
{
	/** The parameter's value, or null when it is not set. */
	public static String getSyMParameter(String name) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), name, QueryConstants.EQUAL);
		Row row = CommonUtil.getPersistence().get("SystemParams", criteria).getRow("SystemParams");
		return row == null ? null : (String) row.get("PARAM_VALUE");
	}
}
