// Replaces the persistence framework's comparator constants (11 ends with, 12 contains, 22 equals ignoring case).
package com.adventnet.ds.query;

public interface QueryConstants
{
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int IN = 8;
	int NOT_IN = 9;
	int ENDS_WITH = 11;
	int CONTAINS = 12;
	int EQUAL_IGNORE_CASE = 22;
}
