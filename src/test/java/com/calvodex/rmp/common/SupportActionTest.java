package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ADTestDomain;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportActionTest
{
	static Server server;
	@TempDir
	Path home;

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

	static byte[] get(HttpClient client, String path) throws Exception
	{
		URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
		return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	@Test
	void createdLogsZipIsDownloaded() throws Exception
	{
		Files.createDirectories(home.resolve("logs/old"));
		Files.writeString(home.resolve("logs/old/rmp0.txt"), "backup started");
		System.setProperty("server.dir", home.toString());
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertTrue(new String(get(client, "/support")).contains("/support/createLogFile"));
		String zip = new JSONObject(new String(get(client, "/support/createLogFile"))).getString("logFileName");
		assertTrue(zip.startsWith(home.resolve("LogsZip").toString()));
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(get(client, "/support/downloadLogsZipFile"))))
		{
			assertEquals("old/rmp0.txt", in.getNextEntry().getName());
			assertEquals("backup started", new String(in.readAllBytes()));
		}
	}

	@Test
	void missingLogsAndUnpreparedDownloadAnswerTheirTexts() throws Exception
	{
		System.setProperty("server.dir", home.toString());
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertEquals("File not found", new String(get(client, "/support/downloadLogsZipFile")));
		assertTrue(new JSONObject(new String(get(client, "/support/createLogFile"))).has("errorMsg"));
		assertEquals("File not found", new String(get(client, "/support/downloadLogsZipFile")));
	}
}
