/*
 * Drives the support endpoints for log zips over HTTP against one webapp shared by the whole
 * class. Each request sets server.dir to the test's own temporary directory, so the logs read and
 * the zip written stay inside it. The first test creates and downloads a zip. The second shows the
 * texts answered when there are no logs.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ADTestDomain;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportActionTest
{
	static Server server;
	@TempDir
	Path home;
	/**
	 * The cookie manager sends the cookies set by one response with the later requests of the same
	 * test.
	 */
	HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void start() throws Exception
	{
		server = ADTestDomain.webapp();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		System.clearProperty("server.dir");
	}

	String get(String path) throws Exception
	{
		// Set before each request because the TempDir differs per test. It is cleared once the
		// class ends.
		System.setProperty("server.dir", home.toString());
		URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
		// ISO-8859-1 maps each byte to one char and back, so the zip bytes survive the round trip
		// through a String.
		return new String(client.send(HttpRequest.newBuilder(uri).build(), BodyHandlers.ofByteArray()).body(), "ISO-8859-1");
	}

	@Test
	void createdLogsZipIsDownloaded() throws Exception
	{
		Files.createDirectories(home.resolve("logs/old"));
		Files.writeString(home.resolve("logs/old/rmp0.txt"), "backup started");
		assertTrue(get("/support").contains("/support/createLogFile"));
		assertTrue(get("/support/createLogFile").contains(home + "/LogsZip/Logs_"));
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get("/support/downloadLogsZipFile").getBytes("ISO-8859-1"))))
		{
			// Entry names are relative to the logs directory.
			assertEquals("old/rmp0.txt", zip.getNextEntry().getName());
			assertEquals("backup started", new String(zip.readAllBytes()));
		}
		// The download closes the zip it read
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			// On Linux, /proc/self/fd lists this JVM's open descriptors, and none of them may
			// still point into LogsZip.
			assertFalse(fd.getCanonicalPath().contains("LogsZip"), fd.getCanonicalPath());
		}
	}

	@Test
	void missingLogsAndUnpreparedDownloadAnswerTheirTexts() throws Exception
	{
		assertEquals("File not found", get("/support/downloadLogsZipFile"));
		// With no logs directory, creating the zip fails with an errorMsg and leaves nothing to
		// download.
		assertTrue(get("/support/createLogFile").contains("errorMsg"));
		assertEquals("File not found", get("/support/downloadLogsZipFile"));
	}
}
