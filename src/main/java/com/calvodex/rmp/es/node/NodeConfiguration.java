package com.calvodex.rmp.es.node;

import com.calvodex.rmp.db.dbutil.DBUtil;

/** A search-engine node and its repository, or a move of data from them to others. */
public class NodeConfiguration
{
	public final String nodeName;
	public final String targetNodeName;
	public final Long repositoryId;
	public final Long targetRepositoryId;

	public NodeConfiguration(String nodeName, String targetNodeName, Long repositoryId)
	{
		this(nodeName, targetNodeName, repositoryId, null);
	}

	public NodeConfiguration(String nodeName, String targetNodeName, Long repositoryId, Long targetRepositoryId)
	{
		this.nodeName = nodeName;
		this.targetNodeName = targetNodeName;
		this.repositoryId = repositoryId;
		this.targetRepositoryId = targetRepositoryId;
	}

	public static void updateAllNodes(String column, Object value)
	{
		DBUtil.executeUpdate("UPDATE RMPESNodeDetails SET " + column + " = ?", value);	// No I18N
	}

	/** The node's STATUS and STATUS_MESSAGE in RMPESNodeDetails. */
	public void updateRunningStatus(String message)
	{
		DBUtil.executeUpdate("UPDATE RMPESNodeDetails SET STATUS = ?, STATUS_MESSAGE = ? WHERE NODE_NAME = ?", "Running", message, nodeName);	// No I18N
	}

	public void updateSuccessStatus(String message)
	{
		DBUtil.executeUpdate("UPDATE RMPESNodeDetails SET STATUS = ?, STATUS_MESSAGE = ? WHERE NODE_NAME = ?", "Success", message, nodeName);	// No I18N
	}
}
