package com.calvodex.rmp.common.querygenerator;

/**
 * The database's bulk-import format: PostgreSQL's COPY text format, one line a row.
 */
public class QueryGenerator
{
	public String getFieldDelimiter()
	{
		return "\t";
	}

	/** A bytea value in hex, as the text format writes it. */
	public String getHexPrepender()
	{
		// In Java source this is two backslashes and x; COPY unescapes it to \x, bytea's hex
		// prefix.
		return "\\\\x";	// No I18N
	}

	/** Escapes what the text format reads as a delimiter, a line end or an escape. */
	public String escapeImportString(String value)
	{
		// Backslashes go first, so those added by the later replacements are not doubled.
		return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");	// No I18N
	}
}
