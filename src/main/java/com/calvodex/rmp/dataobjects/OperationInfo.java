package com.calvodex.rmp.dataobjects;

import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

import java.util.Date;

/**
 * An Active Directory operation as its RMPOperationInfo row records it.
 */
public class OperationInfo
{
	public Long domainId;
	public OperationType operationType;
	public String initiator;
	public long statusId;
	public Long operationId;
	public Date startTime;
	public Long timeTaken;
	public Object data;
	public Integer count;
	public OperationStatus status;
	/** "FB" for a full backup, "IB" for an incremental one. */
	public String backupType;

	/**
	 * Sets only the identifying fields; start time, time taken, data, count, status and backup
	 * type stay null until set.
	 */
	public OperationInfo(Long domainId, OperationType operationType, String initiator, long statusId, Long operationId)
	{
		this.domainId = domainId;
		this.operationType = operationType;
		this.initiator = initiator;
		this.statusId = statusId;
		this.operationId = operationId;
	}
}
