/*
 * Builds a test domain whose RMPDomainConfiguration row and single controller row point at an
 * in-memory LDAP directory, and can run the webapp under Jetty so tests can post requests to it.
 * Tests wait for a backup with waitForBackup and read tables with value. close waits for any
 * running backup, removes what backups wrote and the inserted rows, then stops the directory and
 * the server.
 */
package com.calvodex.rmp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.standin.DirectoryStandIn;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A domain pointed at a directory stand-in started on a free port, and the webapp, for the Active
 * Directory backup tests.
 */
public class ADTestDomain
{
	public final InMemoryDirectoryServer directory;
	public final TestRows rows = new TestRows();
	public final long domainId;
	/**
	 * Stays null until startWebapp runs. post needs it set, and close only stops it when it is
	 * set.
	 */
	public Server server;

	public ADTestDomain(String domainName) throws Exception
	{
		// Port 0 lets the directory choose a free port, which getListenPort reads back below as
		// LDAP_PORT.
		directory = DirectoryStandIn.start(0);
		domainId = rows.id("RMPDomainConfiguration", "DOMAIN_ID", "DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT", DirectoryStandIn.BASE_DN,
				"USER_NAME", "CN=Administrator,CN=Users," + DirectoryStandIn.BASE_DN, "PASSWORD", "Admin@123", "LDAP_PORT", directory.getListenPort());
		rows.add("RMPDomainControllers", "DOMAIN_ID", domainId, "DC_NAME", "127.0.0.1");
	}

	public void startWebapp() throws Exception
	{
		server = webapp();
	}

	/** The webapp in Jetty on a free port of 127.0.0.1. */
	public static Server webapp() throws Exception
	{
		Server server = new Server();
		// No port is set, so the connector binds a free one; post reads it back through
		// getLocalPort.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Classes come from the test's class loader first, so the webapp and the test share static
		// state such as BackupInitiator.backupStatus, which waitForBackup polls.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		return server;
	}

	/** POSTs the request as the "req" parameter and returns the reply's body. */
	public String post(String path, String req) throws Exception
	{
		URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// The body is form-encoded: the request is URL-encoded in UTF-8 as the value of req.
		connection.getOutputStream().write(("req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits for the domain's backup to end and returns its latest RMPOperationInfo row. */
	public Row waitForBackup() throws Exception
	{
		// Polls every 100 ms while the domain has an entry in backupStatus and gives up after 300
		// tries, about 30 seconds. The table is read in either case.
		for (int i = 0; i < 300 && BackupInitiator.backupStatus.containsKey(domainId); i++)
		{
			Thread.sleep(100);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
		query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		// Descending OPERATION_ID puts the newest operation first, so getFirstRow returns the
		// latest one.
		query.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", false));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow("RMPOperationInfo");
	}

	/** A value of the domain's tables, by SQL with the table names written as they are and ? for the values. */
	public static Object value(String sql, Object... values) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = TestRows.prepare(connection, sql, values); ResultSet rs = statement.executeQuery())
		{
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Removes what the backups of the domain wrote. */
	public void cleanBackups() throws Exception
	{
		for (String table : new String[] { "RMPOperationInfo", "RMPBackupStat", "RMPOUInfo", "RMPObjectsCount", "RMPCommonOperationInfo" })
		{
			TestRows.sql("DELETE FROM " + table + " WHERE DOMAIN_ID = ?", domainId);
		}
		// Also drops the per-domain table whose name ends in the domain id.
		TestRows.sql("DROP TABLE IF EXISTS RMPObjCurrentInfo_" + domainId);
	}

	public void close() throws Exception
	{
		// Waiting first keeps a running backup from writing rows after they have been deleted.
		waitForBackup();
		cleanBackups();
		rows.deleteAll();
		directory.shutDown(true);
		if (server != null)
		{
			server.stop();
		}
	}
}
