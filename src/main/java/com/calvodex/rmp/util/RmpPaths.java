/*
 * Computes the product's filesystem locations once in a static initializer from a root directory
 * read from system properties, and exposes them as constants. Most paths are concatenated under
 * that root, a few are relative or bare names, and two depend on the ISADMP build-property check.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;

public final class RmpPaths {
    /**
     * Holds the chosen root only while the static block runs; RMP_ROOT_DIR is the public copy.
     */
    private static String rmpRootDir;

    public static final String RMP_ROOT_DIR;
    public static final String BIN_DIR;
    public static final String RMP_BIN_DIR;
    public static final String DATA_DIR;

    public static final String REM_CMD_EXEC = "RemCmdExe.vbs";
    public static final String PS_EXEC_PATH;

    public static final String ES_PATH ;
    public static final String ES_EXCLUDE_PATH ;
    public static final String ES_CONF_PATH ;
    public static final String ES_HEAP_DUMP;
    public static final String ES_DATA_PATH;
    public static final String ES_DATA_RELATIVE_PATH;
    public static final String EXCHANGE_DATA_FOLDER = "exchangedata";
    public static final String ES_LOGS_PATH ;
    public static final String ES_BIN;
    public static final String ES_EXEC = "elasticsearch.bat";
    public static final String ES_SERVER_PATH = "https://downloads.vendor.example/dnd/RecoveryManager_Plus/DOWNLOAD_TOKEN/ES.zip";
    public static final String SP_DATA_FOLDER = "spdata";
    
    //Backup Storage Configuration
    public static final String STORAGE_CONFIG_PATH;
    public static final String STORAGE_CONFIG_XML;
    
    public static final String GSUITE_DATA_FOLDER = "gsuite";
    public static final String GSUITE;
    public static final String FORM_FILE_TEMP;
    public static final boolean ISADMP;
    public static final String GSUITE_TEMP_ATTACHMENTS;
    public static final String ES_ARCHIVE_DIR;
    
    public static final String WORKDRIVE_DATA_FOLDER = "workdrive";
    public static final String WORKDRIVE_TEMP_ATTACHMENTS;
    public static final String WORKDRIVE_BACKUP_TEMP_DIR;


    static
    {
        try
        {
            // The order is server.dir, then server.home, then product.home. If none is set the
            // root is null and every derived path begins with the text null, so BIN_DIR becomes
            // null\Bin.
            if(System.getProperty("server.dir")!=null)
            {
                    rmpRootDir = System.getProperty("server.dir");
            }
            else if (System.getProperty("server.home")!=null)
            {
                    rmpRootDir = System.getProperty("server.home");
            }
            else
            {
                    rmpRootDir = System.getProperty("product.home");
            }
        }
        catch (Exception e)
        {
            // System.getProperty can throw a SecurityException; the fallback reads server.dir
            // again.
            LogWriter.general.severe(LogWriter.getStackTrace(e));
            rmpRootDir = System.getProperty("server.dir");
        }
        RMP_ROOT_DIR =  rmpRootDir;
        // Literal backslashes are mixed with File.separator; on Windows both give
        // R\Bin\RMP\RemoteExec.exe for root R.
        BIN_DIR      =  RMP_ROOT_DIR + "\\Bin";
        RMP_BIN_DIR  =  BIN_DIR + "\\RMP";
        DATA_DIR     =  RMP_ROOT_DIR + "\\Data";
        PS_EXEC_PATH =  RMP_BIN_DIR + File.separator + "RemoteExec.exe"  ;
        ES_PATH = RMP_ROOT_DIR+ File.separator + "ES";
        ES_EXCLUDE_PATH =  ES_PATH + File.separator + "Exclude.txt";
        ES_CONF_PATH = ES_PATH + File.separator + "config";
        ES_HEAP_DUMP = ES_PATH + File.separator + "heapdump";
        ES_DATA_PATH = RMP_ROOT_DIR+ File.separator + "esdata";
        // Relative to the working directory, not the root: ./../esdata where the separator is /.
        ES_DATA_RELATIVE_PATH = "." + File.separator + ".." + File.separator + "esdata";
        ES_LOGS_PATH =  RMP_ROOT_DIR+ File.separator + "logs" + File.separator + "eslogs";
        ES_BIN = ES_PATH + File.separator + "bin";
        STORAGE_CONFIG_PATH =  RMP_ROOT_DIR + File.separator + "conf" + File.separator + "BackupStorage";
        STORAGE_CONFIG_XML =  STORAGE_CONFIG_PATH + File.separator + "StorageConfig.xml";
        GSUITE =  RMP_ROOT_DIR + File.separator + "gsuite";
        FORM_FILE_TEMP = RMP_ROOT_DIR + File.separator + "formfiles";
        // Compares the product.name build property with a fixed product name, ignoring case; the
        // result picks the webapp folder and archive location below.
        ISADMP = GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADManager Plus");
        GSUITE_TEMP_ATTACHMENTS = RMP_ROOT_DIR + File.separator + "webapps" + File.separator + (ISADMP ? "adsm" : "admp_rmp") + File.separator + "gsuite" +File.separator +"tempAttachments";
        // When ISADMP is false the archive path is the relative ./../es_backup_archive.
        ES_ARCHIVE_DIR = ISADMP ? ES_PATH + File.separator +"es_backup_archive" : "./../es_backup_archive";
        // Unlike GSUITE_TEMP_ATTACHMENTS, this always uses the admp_rmp webapp folder.
        WORKDRIVE_TEMP_ATTACHMENTS = RMP_ROOT_DIR + File.separator + "webapps" + File.separator + "admp_rmp" + File.separator + "workdrive" +File.separator +"tempAttachments";
        // Relative, with no root prefix.
        WORKDRIVE_BACKUP_TEMP_DIR = "workdrive" + File.separator + "temp";
    }

}
