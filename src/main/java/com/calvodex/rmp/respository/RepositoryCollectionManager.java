package com.calvodex.rmp.respository;

import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the storage repositories in use, by repository id.
 */
public class RepositoryCollectionManager
{
	private static final RepositoryCollectionManager collectionManager = new RepositoryCollectionManager();

	private final Map<Long, RepositoryMapper> repositories = new ConcurrentHashMap<>();
	/**
	 * volatile, so a thread reading areRepositoriesRegistered sees the write from registerAll.
	 */
	private volatile boolean registered;

	public static RepositoryCollectionManager getCollectionManager()
	{
		return collectionManager;
	}

	public boolean areRepositoriesRegistered()
	{
		return registered;
	}

	/** Registers the repositories' RMPStorageRepository rows. */
	public void registerAll(Map<Long, Row> repositoryRows)
	{
		// putIfAbsent keeps the objects getRepositoryObject already handed out, with their
		// registered operations.
		repositoryRows.keySet().forEach(id -> repositories.putIfAbsent(id, new RepositoryMapper()));
		// The flag is set only after the puts, so when it reads true every row's repository is in
		// the map.
		registered = true;
	}

	/** The repository's object; a new one when the repository is not registered yet. */
	public RepositoryMapper getRepositoryObject(Long repositoryId)
	{
		// computeIfAbsent is atomic, so concurrent callers get one shared object.
		return repositories.computeIfAbsent(repositoryId, id -> new RepositoryMapper());
	}
}
