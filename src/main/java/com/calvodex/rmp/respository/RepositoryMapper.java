/*
 * Tracks the operations running on one repository: callers register an operation id with its
 * module and remove it when done, and hasOperations tells whether any remain.
 */
package com.calvodex.rmp.respository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operations running on a repository, by operation id.
 */
public class RepositoryMapper
{
	public enum Modules
	{
		EXCHANGE_REPOSITORY_CHANGE, NODE_MANAGER_MOVE
	}

	private final Map<Long, Modules> operations = new ConcurrentHashMap<>();

	public void registerOperation(Long operationId, Modules module)
	{
		operations.put(operationId, module);
	}

	public void removeOperation(Long operationId, Modules module)
	{
		// Removes the entry only while the id is still mapped to this module.
		operations.remove(operationId, module);
	}

	public boolean hasOperations()
	{
		return !operations.isEmpty();
	}
}
