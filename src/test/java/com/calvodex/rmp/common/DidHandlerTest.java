/*
 * Checks how DidHandler sets its static DID from a customer-info file and from the RMP_DID row in
 * SystemParams, and that repeated starts keep a single row.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.TestRows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DidHandlerTest
{
	@AfterEach
	void deleteDid() throws Exception
	{
		TestRows.sql("DELETE FROM SystemParams WHERE PARAM_NAME = ?", "RMP_DID");
		// rmpDid is static, so it is reset here to keep one run from feeding the next.
		DidHandler.rmpDid = "";
	}

	int didRows() throws Exception
	{
		// Counts the matching rows through the persistence layer rather than plain SQL.
		return CommonUtil.getPersistence().get("SystemParams", new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "rmp_did", 0, false)).size("SystemParams");
	}

	@Test
	void didFromFileIsInsertedOnce() throws Exception
	{
		TestRows.sql("DELETE FROM SystemParams WHERE PARAM_NAME = ?", "RMP_DID");
		File customerInfo = File.createTempFile("customerInfo", ".txt");
		Files.writeString(customerInfo.toPath(), "did=555-0101\n");
		// Points the handler at the temporary file.
		DidHandler.customerInfoFileName = customerInfo.getPath();
		DidHandler.insertDidToDb();
		assertEquals("555-0101", DidHandler.rmpDid);
		// A new start reads the row back instead of inserting a second one.
		DidHandler.rmpDid = "";
		Files.writeString(customerInfo.toPath(), "did=\n");
		DidHandler.insertDidToDb();
		assertEquals("555-0101", DidHandler.rmpDid);
		assertEquals(1, didRows());
		// Without a stored DID, a file with an empty did falls back to the default.
		deleteDid();
		DidHandler.insertDidToDb();
		assertEquals("113-1435", DidHandler.rmpDid);
		customerInfo.delete();
	}
}
