package com.calvodex.rmp.respository;

public class RepositoryConstants
{
	/** RMPStorageRepository.REPOSITORY_TYPE: a folder of the server, or a share of another host. */
	public enum RepositoryTypes
	{
		/**
		 * These numbers are stored in REPOSITORY_TYPE; changing one misreads existing rows.
		 */
		LOCAL(0), SHARED(1);

		public final int repositoryType;

		RepositoryTypes(int repositoryType)
		{
			this.repositoryType = repositoryType;
		}
	}
}
