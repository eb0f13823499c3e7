/*
 * Holds one Azure object's identity (id, GUID, type, display name), its change type, and two
 * layers of change tracking: an aggregated layer and a per-change layer, each a JSON attribute map
 * plus a BitSet of changed indexes. Records are built from a ResultSet, a Row, a JSON object or
 * another record, and each source fills a different subset of fields. The copy constructor keeps
 * identity but opens an empty per-change layer; addChangedAttribute then writes each attribute
 * into both maps. Fluent setters return this for chaining.
 */
package com.calvodex.rmp.azure;

import com.adventnet.persistence.Row;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.azure.AzureConstants.ChangeType;
import com.calvodex.rmp.common.LogWriter;

import java.sql.ResultSet;
import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjCurrentInfoRecord implements Cloneable
{
    /**
     * Left 0 by the JSON constructor until objectId() or setObjectId() sets it.
     */
    private long objectId;
    private String objectGuid;
    private String objectDisplayName;
    private AzureObjectType objectType;

    private ChangeType changeType;
    /**
     * The two layers are independent: addToChangeMask sets only changeMask, and the copy
     * constructor creates only the per-change pair.
     */
    private BitSet aggregatedChangeMask;
    private BitSet changeMask;
    private JSONObject aggregatedChangeData;
    private JSONObject changeData;

    public ObjCurrentInfoRecord() {
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public ChangeType getChangeType() {
        return this.changeType;
    }

    public void setAggregatedChangeMask(BitSet aggregatedChangeMask) {
        this.aggregatedChangeMask = aggregatedChangeMask;
    }

    public BitSet getChangeMask() {
        return this.changeMask;
    }

    public void setChangeMask(BitSet changeMask) {
        this.changeMask = changeMask;
    }

    public void setAggregatedChangeData(JSONObject aggregatedChangeData) {
        this.aggregatedChangeData = aggregatedChangeData;
    }

    public JSONObject getChangeData() {
        return this.changeData;
    }

    public void setChangeData(JSONObject changeData) {
        this.changeData = changeData;
    }

    /**
     * Fills identity and change type only; both masks and both maps stay null until setters supply
     * them. Column errors are thrown to the caller.
     */
    public ObjCurrentInfoRecord(final ResultSet resultSet) throws Exception {
        this.objectId = resultSet.getLong("OBJECT_ID");
        this.objectGuid = resultSet.getString("OBJECT_GUID");
        this.objectType = AzureObjectType.parse(resultSet.getInt("OBJECT_TYPE"));
        this.objectDisplayName = resultSet.getString("OBJECT_NAME");
        this.changeType = ChangeType.parse(resultSet.getInt("CHANGE_TYPE"));
    }

    public ObjCurrentInfoRecord objectId(final long objectId) {
        this.objectId = objectId;
        return this;
    }

    public ObjCurrentInfoRecord changeType(final ChangeType changeType) {
        this.changeType = changeType;
        return this;
    }

    public ObjCurrentInfoRecord objectGuid(final String objectGuid) {
        this.objectGuid = objectGuid;
        return this;
    }

    public ObjCurrentInfoRecord objectType(final AzureObjectType azureObjectType) {
        this.objectType = azureObjectType;
        return this;
    }

    public ObjCurrentInfoRecord objectName(final String objectDisplayName) {
        this.objectDisplayName = objectDisplayName;
        return this;
    }

    /**
     * Unlike the ResultSet constructor, failures are only logged, leaving a partly filled record:
     * fields assigned before the failing column keep their values, so CHANGE_DATA that is not
     * valid JSON leaves aggregatedChangeData null. The per-change map and both masks always stay
     * null here.
     */
    public ObjCurrentInfoRecord(final Row row) {
        try {
            final RowHelper rowHelper = new RowHelper(row);
            this.objectId = rowHelper.getLong("OBJECT_ID");
            this.objectGuid = rowHelper.getString("OBJECT_GUID");
            this.objectType = AzureObjectType.parse(rowHelper.getInteger("OBJECT_TYPE"));
            this.changeType = ChangeType.parse(rowHelper.getInteger("CHANGE_TYPE"));
            this.objectDisplayName = rowHelper.getString("OBJECT_NAME");
            this.aggregatedChangeData = new JSONObject(rowHelper.getString("CHANGE_DATA"));
        } catch (Exception e) {
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Copies identity and change type and gives the copy a new, empty changeData and changeMask;
     * the aggregated fields are left null, so setAggregatedChangeData must run before
     * addChangedAttribute on the copy.
     */
    public ObjCurrentInfoRecord(final ObjCurrentInfoRecord objCurrentInfoRecord) {
        try {
            this.objectId = objCurrentInfoRecord.objectId;
            this.objectGuid = objCurrentInfoRecord.objectGuid;
            this.objectType = objCurrentInfoRecord.objectType;
            this.changeType = objCurrentInfoRecord.changeType;
            this.objectDisplayName = objCurrentInfoRecord.objectDisplayName;
            this.changeData = new JSONObject();
            this.changeMask = new BitSet();
        } catch (Exception e) {
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
        }
    }

    public ObjCurrentInfoRecord(final JSONObject objectData, final AzureObjectType objectType) {
        try {
            // GUID fallback order is skuId, id, displayName, then an all-zero GUID;
            // {"skuId":"a","id":"b"} gives "a". getString throws on a non-string value.
            if (objectData.has("skuId")) {
                this.objectGuid = objectData.getString("skuId");
            }
            else if (objectData.has("id")) {
                this.objectGuid = objectData.getString("id");
            }
            else if (objectData.has("displayName")) {
                this.objectGuid = objectData.getString("displayName");
            }
            else {
                this.objectGuid = "00000000-0000-0000-0000-000000000000";
            }
            this.objectType = objectType;
            this.aggregatedChangeData = new JSONObject();
            this.changeData = new JSONObject();
            this.aggregatedChangeMask = new BitSet();
            this.changeMask = new BitSet();
            // The display name uses another order, displayName, skuPartNumber, id, then "-", and
            // toString() accepts non-string values for the first two.
            if (objectData.has("displayName")) {
                this.objectDisplayName = objectData.get("displayName").toString();
            }
            else if (objectData.has("skuPartNumber")) {
                this.objectDisplayName = objectData.get("skuPartNumber").toString();
            }
            else if (objectData.has("id")) {
                this.objectDisplayName = objectData.getString("id");
            }
            else {
                this.objectDisplayName = "-";
            }
        }
        catch (Exception e) {
            // Only logged: if a GUID getString throws, type, all four containers and the display
            // name stay unset.
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
        }
    }

    public long getObjectId() {
        return this.objectId;
    }

    public String getObjectGuid() {
        return this.objectGuid;
    }

    public void setChangeType(final ChangeType changeType) {
        this.changeType = changeType;
    }

    /**
     * Returns the stored object itself, so edits by the caller change this record.
     */
    public JSONObject getAggregatedChangeData() {
        return this.aggregatedChangeData;
    }

    public BitSet getAggregatedChangeMask() {
        return this.aggregatedChangeMask;
    }

    /**
     * Puts the pair into both maps, overwriting an earlier value of the same name. Both maps must
     * be non-null: a null map throws NullPointerException, which this JSONException catch does not
     * handle.
     */
    public void addChangedAttribute(final String attributeName, final Object attributeValue) {
        try {
            this.aggregatedChangeData.put(attributeName, attributeValue);
            this.changeData.put(attributeName, attributeValue);
        }
        catch (JSONException e) {
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Sets only the per-change mask; a negative index makes BitSet throw
     * IndexOutOfBoundsException.
     */
    public void addToChangeMask(final int maskIndex) {
        this.changeMask.set(maskIndex);
    }

    public String getObjectDisplayName() {
        return this.objectDisplayName;
    }

    public void setObjectDisplayName(final String objectDisplayName) {
        this.objectDisplayName = objectDisplayName;
    }

    public AzureObjectType getObjectType() {
        return this.objectType;
    }
}
