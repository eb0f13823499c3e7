/*
 * Makes sure a SystemParams row named RMP_DID exists and keeps its value in the static field
 * rmpDid. The entry point is insertDidToDb, which looks in three places in order: the cached
 * field, then the database through getDid, then the "did" property of the customer info file
 * through getDidFromFile. It inserts a row only when the first two are both empty. getDid also
 * writes the shared field, so any successful database read fills the cache as well.
 */
package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DidHandler {
    /**
     * Cached DID. An empty string means it is not loaded yet; getDid and insertDidToDb set it.
     */
    public static String rmpDid = "";
    static String paramName = "RMP_DID";
    public static String customerInfoFileName = "..\\blog\\customerInfo.txt";

    private static String getDid()
    {
        try { LogWriter.general.info("Reading Did from DB");
      Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
      DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
      if (!dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow("SystemParams");
        // Writes the shared static field, not a local one. If the query finds no row or throws,
        // the method returns whatever the cache already held.
        rmpDid = row.get("PARAM_VALUE").toString();
      }
    } catch (Exception e) {
      LogWriter.general.severe("Exception in getDid " + LogWriter.getStackTrace(e)); }
    return rmpDid;
  }

    private static String getDidFromFile()
    {
        String rmpDid = "";
        try {
            // When integrated with ADMP or ADAP the file is not read and "" is returned, so
            // insertDidToDb inserts nothing.
            if ((!GeneralUtil.isRMPIntegratedToADMP()) && (!GeneralUtil.isRMPIntegratedToADAP())) {
                Properties prop = new Properties();
                try (InputStream input = new FileInputStream(customerInfoFileName)) {
                    prop.load(input);
                }

                rmpDid = prop.getProperty("did");
                // A missing property (null) or an empty one is replaced by a fixed default ID, so
                // a file that loads always yields a non-empty value.
                rmpDid = (rmpDid == null) || (rmpDid.isEmpty()) ? "113-1435" : rmpDid;
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in getDidFromFile " + LogWriter.getStackTrace(e));
        }
        return rmpDid;
    }

    public static void insertDidToDb()
    {
        try {
            LogWriter.general.info("rmpDid " + rmpDid);
            // The cache is checked first, then the database, so a row is only added when neither
            // holds a DID. This keeps repeated calls from inserting duplicate RMP_DID rows.
            if (rmpDid.equals("")) {
                if (getDid().equals("")) {
                    String rmpDidFromFile = getDidFromFile();
                    if (!rmpDidFromFile.equals("")) {
                        LogWriter.general.info("Inserting DID into system params " + rmpDidFromFile);
                        Row row = new Row("SystemParams");
                        row.set("PARAM_NAME", paramName);
                        row.set("PARAM_VALUE", rmpDidFromFile);
                        DataObject dataObject = new WritableDataObject();
                        dataObject.addRow(row);
                        CommonUtil.getPersistence().add(dataObject);
                        // The cache is set only after the add succeeds; if add throws, rmpDid
                        // stays empty and a later call tries again.
                        rmpDid = rmpDidFromFile;
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in insertDid " + LogWriter.getStackTrace(e));
        }
    }
}
