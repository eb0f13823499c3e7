/*
 * Checks that getIntValue maps a known Long id such as 101 or 140 to the same int and an unknown
 * one such as 999 to -1.
 */
package com.calvodex.rmp.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MigrationConstantsTest
{
	@Test
	void idsByValue()
	{
		assertEquals(101, MigrationConstants.getIntValue(Long.valueOf(101)));
		assertEquals(140, MigrationConstants.getIntValue(Long.valueOf(140)));
		assertEquals(-1, MigrationConstants.getIntValue(Long.valueOf(999)));
	}
}
