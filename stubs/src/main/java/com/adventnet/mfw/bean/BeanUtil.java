// Replaces the persistence framework's bean registry; "Persistence" is the JDBC persistence.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceImpl;

public class BeanUtil
{
	private static final PersistenceImpl PERSISTENCE = new PersistenceImpl();

	public static Object lookup(String beanName)
	{
		if ("Persistence".equals(beanName))
		{
			return PERSISTENCE;
		}
		// Only the "Persistence" bean exists here; any other name throws, unlike the framework's
		// registry of configured beans.
		throw new IllegalArgumentException("No bean " + beanName);
	}
}
