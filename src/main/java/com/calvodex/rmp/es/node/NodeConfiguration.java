package com.calvodex.rmp.es.node;

import com.calvodex.rmp.db.dbutil.DBUtil;

/** A node, or a move of data from a node to a target node (their repositories are the caller's). */
public class NodeConfiguration
{
	public final String nodeName;
	public final String targetNodeName;

	public NodeConfiguration(String nodeName, String targetNodeName, Long repositoryId)
	{
		this.nodeName = nodeName;
		this.targetNodeName = targetNodeName;
	}

	public NodeConfiguration(String nodeName, String targetNodeName, Long repositoryId, Long targetRepositoryId)
	{
		this(nodeName, targetNodeName, repositoryId);
	}

	/**
	 * column becomes part of the statement text, so it must be a column name of RMPESNodeDetails.
	 * Only value is bound. Every node row is changed.
	 */
	public static void updateAllNodes(String column, Object value)
	{
		DBUtil.executeUpdate("UPDATE RMPESNodeDetails SET " + column + " = ?", value);	// No I18N
	}

	public void updateRunningStatus(String message)
	{
		updateStatus("Running", message);	// No I18N
	}

	public void updateSuccessStatus(String message)
	{
		updateStatus("Success", message);	// No I18N
	}

	public void updateFailedStatus(String message)
	{
		updateStatus("Failed", message);	// No I18N
	}

	/** The node's STATUS and STATUS_MESSAGE in RMPESNodeDetails. */
	private void updateStatus(String status, String message)
	{
		// Matched by NODE_NAME, so every row with that name gets the status, and no row changes
		// when the node has none.
		DBUtil.executeUpdate("UPDATE RMPESNodeDetails SET STATUS = ?, STATUS_MESSAGE = ? WHERE NODE_NAME = ?", status, message, nodeName);	// No I18N
	}
}
