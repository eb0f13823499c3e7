package com.calvodex.rmp.common.querygenerator;

/**
 * Hands out the query generator of the database in use (PostgreSQL).
 */
public class QueryGeneratorFactory
{
	/**
	 * The generator has no fields, so one instance serves every caller.
	 */
	private static final QueryGeneratorFactory INSTANCE = new QueryGeneratorFactory();
	private final QueryGenerator queryGenerator = new QueryGenerator();

	public static QueryGeneratorFactory getInstance()
	{
		return INSTANCE;
	}

	public QueryGenerator getQueryGenerator()
	{
		return queryGenerator;
	}
}
