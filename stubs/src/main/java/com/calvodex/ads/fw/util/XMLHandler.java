// Replaces the shared framework's XML handler: the connectors of server.xml and the transport guarantee of web.xml.
package com.calvodex.ads.fw.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");	// No I18N
	private File file;
	private Document document;

	/** A file name that is not absolute is taken in server.home's conf folder. */
	public XMLHandler(String fileName)
	{
		try
		{
			file = new File(fileName.replace('\\', File.separatorChar));
			file = file.isAbsolute() ? file : new File(new File(System.getProperty("server.home"), "conf"), file.getPath());	// No I18N
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);	// No I18N
			document = factory.newDocumentBuilder().parse(file);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot read " + fileName, e);	// No I18N
		}
	}

	/** Sets the connectors to serve HTTPS on httpsPort or HTTP on httpPort, and writes the file. */
	public void updateConnectionSettings(boolean isHTTPSEnabled, String httpPort, String httpsPort)
	{
		JSONObject conRow = new JSONObject();
		conRow.put("port", isHTTPSEnabled ? httpsPort : httpPort);	// No I18N
		conRow.put("name", isHTTPSEnabled ? "SSL" : "HTTP");	// No I18N
		conRow.put("scheme", isHTTPSEnabled ? "https" : "http");	// No I18N
		conRow.put("secure", String.valueOf(isHTTPSEnabled));	// No I18N
		conRow.put("SSLEnabled", String.valueOf(isHTTPSEnabled));	// No I18N
		updateProductSpecificConnectionSettings(conRow);
		NodeList connectors = document.getElementsByTagName("Connector");	// No I18N
		for (int i = 0; i < connectors.getLength(); i++)
		{
			for (String name : conRow.keySet())
			{
				((Element) connectors.item(i)).setAttribute(name, conRow.getString(name));
			}
		}
		writeToFile();
	}

	/** Sets the attribute on the connectors whose matching attribute has the value; the caller writes the file. */
	public void updateConnectionSettings(String matchName, String matchValue, String name, String value)
	{
		NodeList connectors = document.getElementsByTagName("Connector");	// No I18N
		for (int i = 0; i < connectors.getLength(); i++)
		{
			Element connector = (Element) connectors.item(i);
			if (connector.getAttribute(matchName).equalsIgnoreCase(matchValue))
			{
				connector.setAttribute(name, value);
			}
		}
	}

	/** Products add their own attributes to a row before it is written; the shared framework adds none. */
	public void updateProductSpecificConnectionSettings(JSONObject conRow)
	{
	}

	/** Requires HTTPS (CONFIDENTIAL) or not (NONE) in every transport guarantee, and writes the file. */
	public void updateConfidential(boolean isSSLEnabled)
	{
		NodeList guarantees = document.getElementsByTagName("transport-guarantee");	// No I18N
		for (int i = 0; i < guarantees.getLength(); i++)
		{
			guarantees.item(i).setTextContent(isSSLEnabled ? "CONFIDENTIAL" : "NONE");	// No I18N
		}
		writeToFile();
	}

	public void writeToFile()
	{
		try
		{
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot write " + file, e);	// No I18N
		}
	}
}
