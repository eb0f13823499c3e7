/*
 * Checks RMPXMLHandler reading and rewriting web.xml and server.xml files written to a temporary
 * directory. A change counts as saved when a new handler on the same path reads it back, or the
 * file text contains it.
 */
package com.calvodex.rmp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RMPXMLHandlerTest
{
	@TempDir
	Path dir;

	@Test
	void webXmlSessionTimeoutAndTransportGuarantee() throws Exception
	{
		String file = Files.writeString(dir.resolve("web.xml"), "<web-app><session-timeout>30</session-timeout><transport-guarantee>NONE</transport-guarantee></web-app>").toString();
		// Each call uses a fresh handler, so each change must already be in the file for the next
		// one to see it.
		new RMPXMLHandler(file).setSessionTimeOut("45");
		new RMPXMLHandler(file).updateConfidential(true);
		assertEquals("45", new RMPXMLHandler(file).getSessionTimeOut());
		assertTrue(Files.readString(Path.of(file)).contains(">CONFIDENTIAL<"));
	}

	@Test
	void serverXmlConnectorValvesAndHelpContext() throws Exception
	{
		// The access-log Valve appears only inside an XML comment, so checkAccessLogEntity is
		// false at first.
		String file = Files.writeString(dir.resolve("server.xml"), "<Server><Service><Connector name='SSL'/><Engine><Host xmlValidation='false'>"
				+ "<!-- <Valve rotatable='true'/> --><Context path='/help' docBase='help'/></Host></Engine></Service></Server>").toString();
		RMPXMLHandler handler = new RMPXMLHandler(file);
		assertTrue(handler.hasSSLEnabled() && !handler.checkAccessLogEntity());
		// These edits share one handler: SSL protocols on the connector, the error report valve on
		// Host, an access-log valve, and the help context's docBase moved to ../help/.
		handler.updateSSLConfiguration();
		handler.updateErrorReportValve();
		handler.addAccessLogEntity();
		handler.updateContextPath();
		assertTrue(new RMPXMLHandler(file).checkAccessLogEntity());
		String xml = Files.readString(Path.of(file));
		for (String attribute : new String[] { "sslEnabledProtocols=\"TLSv1.2\"", "docBase=\"../help/\"", "errorReportValveClass=\"com.calvodex.rmp.errors.CustomErrorReportValve\"" })
		{
			assertTrue(xml.contains(attribute), attribute);
		}
	}

	@Test
	void accessLogValveReplacesAValveElementOrIsAdded() throws Exception
	{
		// One Host has a Valve element and the other has none.
		String file = Files.writeString(dir.resolve("server.xml"), "<Server><Service><Engine><Host><Valve rotatable='true'/></Host><Host/></Engine></Service></Server>").toString();
		new RMPXMLHandler(file).addAccessLogEntity();
		String xml = Files.readString(Path.of(file));
		// Splitting on "<Valve " and subtracting one counts the valves: one per Host, the existing
		// one replaced without rotatable and a new one added to the empty Host.
		assertEquals(2, xml.split("<Valve ").length - 1, xml);
		assertFalse(xml.contains("rotatable=\"true\""), xml);
	}
}
