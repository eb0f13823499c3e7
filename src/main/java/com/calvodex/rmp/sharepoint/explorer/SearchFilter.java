/*
 * Carries the parameters of one paged search over an index and works out which stored fields each
 * result should carry. The constructors record the index, parent web and list, backup operation
 * and paging key, then call getFieldsByESItemType to pick include or exclude field arrays from the
 * item type and the retrieval purpose. The other public fields have no setters and keep their
 * defaults until assigned directly. constructAfterKey turns a JSON paging cursor into the kind of
 * map passed in as afterKey.
 */
package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilter {
    public static final String[] LIST_ITEM_INCLUDE_FIELDS_FOR_PRE_RESTORE = {"BACKUP_OPERATION_ID","FileDirRef","VersionId","Id","UniqueId","ParentUniqueId","GUID","FileRef","owshiddenversion","FileSystemObjectType","HasUniqueRoleAssignments"};
    public static final String[] LIST_ITEM_EXCLUDE_FIELDS_FOR_RESTORE = {"FieldValuesAsText", "LIST_ID", "WEB_ID","UniqueId","VersionId"};
    private static final String[] ATTACHMENT_INCLUDE_FIELDS_FOR_RESTORE = {"BACKUP_OPERATION_ID","Name","ContentVersion","UniqueId","COUNTER","PATH_ID"};
    private static final String[] WEB_PART_INCLUDE_FIELDS_FOR_RESTORE = {"BACKUP_OPERATION_ID","Name","UniqueId","COUNTER","PATH_ID"};
    public static final String[] LIST_ITEM_INCLUDE_FIELDS_FOR_DOWNLOAD = {"Id","FileRef","FileSystemObjectType","COUNTER","PATH_ID","BACKUP_OPERATION_ID"};

    /**
     * Defaults are 10000 results per page, starting at page 0.
     */
    public Integer size = 10000;
    public Integer pageNo = 0;
    public boolean needTotalItemsCount;
    public Long totalItemsCount;
    SPConstants.ESItemType itemType;
    /**
     * Both arrays start empty. getFieldsByESItemType replaces at most one of them with a shared
     * constant array, assigned by reference and not copied, so its elements must not be changed.
     */
    public String[] includeFields = {};
    String[] excludeFields = {};
    long parentWebId;
    String parentListId;
    String indexNameToSearch;
    public  Map<String,Object> afterKey;
    /**
     * Stays null unless the eight-argument constructor is used.
     */
    public  Boolean foldersRetrieval;
    public QueryBuilder additionalQuery;
    public String sortField;
    public boolean isAscendingSort;
    public boolean reverseSearch;
    public long backupOperationId;

    public SearchFilter(String indexName, long parentWebId, String parentListId, long backupOperationId, Map<String,Object> afterKey, SPConstants.DataRetrievalType dataRetrievalType, SPConstants.ESItemType itemType)
    {
        this.indexNameToSearch = indexName;
        this.parentWebId = parentWebId;
        this.parentListId= parentListId;
        this.backupOperationId = backupOperationId;
        this.afterKey = afterKey;
        this.itemType = itemType;
        getFieldsByESItemType(itemType,dataRetrievalType);
    }

    /**
     * Any combination not matched here leaves both arrays empty. For LIST_ITEM only PRE_RESTORE,
     * DOWNLOAD and RESTORE set fields, and RESTORE fills the exclude list instead of the include
     * list. ATTACHMENT reacts only to RESTORE, and WEB_PART gets its include list for every
     * retrieval type. dataRetrievalType must not be null for LIST_ITEM or ATTACHMENT, because
     * equals is called on it.
     */
    void getFieldsByESItemType(SPConstants.ESItemType itemType, SPConstants.DataRetrievalType dataRetrievalType){
        if(itemType == SPConstants.ESItemType.LIST_ITEM){
            if( dataRetrievalType.equals( SPConstants.DataRetrievalType.PRE_RESTORE ) )
            {
                includeFields = LIST_ITEM_INCLUDE_FIELDS_FOR_PRE_RESTORE;
            }else if(dataRetrievalType.equals(SPConstants.DataRetrievalType.DOWNLOAD)){
                includeFields = LIST_ITEM_INCLUDE_FIELDS_FOR_DOWNLOAD;
            }
            else if(dataRetrievalType.equals(SPConstants.DataRetrievalType.RESTORE)){
                excludeFields = LIST_ITEM_EXCLUDE_FIELDS_FOR_RESTORE;
            }
        }else if(itemType == SPConstants.ESItemType.ATTACHMENT){
            if( dataRetrievalType.equals( SPConstants.DataRetrievalType.RESTORE ) )
            {
                includeFields = ATTACHMENT_INCLUDE_FIELDS_FOR_RESTORE;
            }
        }else if(itemType == SPConstants.ESItemType.WEB_PART){
            includeFields = WEB_PART_INCLUDE_FIELDS_FOR_RESTORE;
        }
    }
    public SearchFilter(String indexName, long parentWebId, String parentListId,long backupOperationId,  Map<String,Object> afterKey, SPConstants.DataRetrievalType dataRetrievalType, SPConstants.ESItemType itemType,boolean foldersRetrieval) {
       // Delegates so that field selection runs exactly as in the seven-argument form before the
       // folder flag is stored.
       this(indexName,parentWebId,parentListId,backupOperationId,afterKey,dataRetrievalType,itemType);
       this.foldersRetrieval = foldersRetrieval;
    }

    /**
     * Returns null when the JSON object has no keys at all. Otherwise it returns a map holding
     * only those of the five recognised cursor names that are present, so an object with only
     * other keys yields an empty map, not null.
     */
    public static Map<String,Object> constructAfterKey(JSONObject afterKeyObj) throws JSONException, UnsupportedEncodingException {
        if(afterKeyObj.keys().hasNext()){
            String[] afterKeyNames = new String[]{"BY_UNIQUE_ID","BY_PARENT_UNIQUE_ID","BY_FILE_DIR_REF","BY_SORT_FIELD","BY_VERSION_ID_WITH_SORT"};
            Map<String,Object> afterKey= new HashMap<>();
            for(String keyName : afterKeyNames){
                if(afterKeyObj.has(keyName)){
                    Object value = afterKeyObj.get(keyName);
                    // String values go through GeneralUtil.replaceChar and then UTF-8 URL
                    // decoding, while non-string values such as numbers are copied unchanged.
                    afterKey.put(keyName,value instanceof String?URLDecoder.decode(GeneralUtil.replaceChar(afterKeyObj,keyName),"utf-8"):value);
                }
            }
            return afterKey;
        }
        return null;
    }
}
