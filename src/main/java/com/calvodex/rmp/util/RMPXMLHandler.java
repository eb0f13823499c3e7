/*
 * Loads one XML configuration file into a DOM tree when constructed, then offers targeted reads
 * and edits of it, saving each edit by serializing the root element back over the same file. The
 * constructor stores the path and parses at once, so document and rootElement are shared by every
 * other method and stay null if the path is null or parsing fails. Update methods find elements by
 * tag name, change text or attributes in place, then call writeToFile. The access-log path runs
 * addAccessLogEntity, then createRow, which walks Service then Engine with getChildNodeList and
 * replaces an earlier entry found by getAccessLogOldEntity.
 */
package com.calvodex.rmp.util;

import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.rmp.common.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class RMPXMLHandler extends XMLHandler
{

    public Document document = null;
    public Element rootElement = null;
    public String fileName = null;

    /**
     * fileName is assigned after the superclass constructor returns and before parseXml, which
     * reads it; writeToFile later overwrites the same path.
     */
    public RMPXMLHandler (String fileName){
        super(fileName);
        this.fileName=fileName;
        parseXml();
    }

    public void parseXml()
    {
        if( fileName==null){
            return;
       }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Resolve every external entity to empty content
            EntityResolver resolver = new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(java.lang.String publicId,
                                                 java.lang.String systemId) {
                    String empty = "";
                    ByteArrayInputStream bais =
                            new ByteArrayInputStream(empty.getBytes());
                    return new InputSource(bais);
                }
            };

            // The resolver is installed before parsing, so external entity references get an empty
            // stream instead of being fetched.
            builder.setEntityResolver(resolver);
            File file = new File(fileName);
            document  = builder.parse(file);
            rootElement = document.getDocumentElement();

        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Parse and I/O failures are only logged, and the fields keep their previous values,
            // which after construction means null.
            LogWriter.general.severe("Error in parsexml file");
        }

    }

    /**
     * Returns the first child's value of the first session-timeout element anywhere under the
     * root, so <session-timeout>30</session-timeout> gives "30". A missing or empty element throws
     * a NullPointerException.
     */
    public String getSessionTimeOut(){
        return rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
    }
    
    /**
     * Overwrites that same text node in place, so the element must already hold text, then saves
     * the whole tree.
     */
    public void setSessionTimeOut(String expiryTime){
        rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(expiryTime);
        writeToFile();
    }
    
    /**
     * Every transport-guarantee element gets CONFIDENTIAL when true and NONE when false; each
     * needs an existing first child to receive the value.
     */
    public void updateConfidential(boolean isSSLEnabled)
    {
        try {

            String confidential ="NONE";
            if(isSSLEnabled) {
                confidential ="CONFIDENTIAL";
            }

            NodeList ndList = rootElement.getElementsByTagName("transport-guarantee");

            for (int i = 0 ; i < ndList.getLength() ; i++) {
                Node nod = ndList.item(i);
                nod.getChildNodes().item(0).setNodeValue(confidential);
            }

        }
        catch(Exception e)
        {
            // A failure stops the loop at that element, but earlier elements stay changed and are
            // still saved by the write below.
            LogWriter.general.severe("Exception while updating confidential in web-inf\\web.xml ");
            e.printStackTrace();
        }
        writeToFile();
    }

    /**
     * Checks only Connector elements nested in a Service, returning true at the first whose name
     * equals SSL in any case. An absent attribute comes back as an empty string and never matches.
     */
    public boolean hasSSLEnabled(){

        NodeList nlist = rootElement.getElementsByTagName("Service");
        for(int j=0;j<nlist.getLength();j++) {
            Node nl = nlist.item(j);
            NodeList clist = ((Element)nl).getElementsByTagName("Connector");
            for(int k=0;k<clist.getLength();k++) {
                Node cl = clist.item(k);
                String nodeName = ((Element)cl).getAttribute("name");
                if(nodeName!=null && nodeName.equalsIgnoreCase("SSL"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike hasSSLEnabled, this searches Connector elements anywhere under the root, and it adds
     * defaults only where an attribute is missing, keeping existing values.
     */
    public void updateSSLConfiguration(){
        NodeList clist = rootElement.getElementsByTagName("Connector");
        for(int i=0;i<clist.getLength();i++) {
            Node clNode = clist.item(i);
            String nodeName = ((Element)clNode).getAttribute("name");
            if(nodeName!=null && nodeName.equalsIgnoreCase("SSL"))
            {
                Element element = (Element) clNode;
                if(!element.hasAttribute("sslEnabledProtocols")){
                    element.setAttribute("sslEnabledProtocols", "TLSv1.2");
                }
                if(!element.hasAttribute("ciphers")){
                    element.setAttribute("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,"+
                            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,"+
                            "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
                }
                // Saves once per matching connector; with no SSL connector nothing is written.
                writeToFile();



            }
        }

    }

    /**
     * Adds errorReportValveClass to each Host whose xmlValidation is false in any case, keeping
     * any value already set; the file is saved even when no Host matched.
     */
    public void updateErrorReportValve(){

        NodeList clist = rootElement.getElementsByTagName("Host");
        for(int i=0;i<clist.getLength();i++) {
            Node clNode = clist.item(i);
            String xmlValidation = ((Element)clNode).getAttribute("xmlValidation");
            if(xmlValidation!=null && xmlValidation.equalsIgnoreCase("false"))
            {
                Element element = (Element) clNode;
                if(!element.hasAttribute("errorReportValveClass")){
                    element.setAttribute("errorReportValveClass", "com.calvodex.rmp.errors.CustomErrorReportValve");
                }
            }
        }
        writeToFile();

    }

    public boolean checkAccessLogEntity(){

        boolean result = false;
        NodeList clist = rootElement.getElementsByTagName("Valve");
        for(int i=0;i<clist.getLength();i++) {
            Node clNode = clist.item(i);
            String rotatable = ((Element)clNode).getAttribute("rotatable");
            if(rotatable!=null && rotatable.equalsIgnoreCase("false"))
            {
              result = true;
            }
        }
        return result;
    }

    /**
     * Builds the attribute set for an access-log Valve, hands it to the superclass hook, then adds
     * it under each Host through createRow. Because createRow first removes an existing rotatable
     * entry, calling this twice leaves one such Valve per Host.
     */
    public void addAccessLogEntity(){
        try {
            JSONObject conRow = new JSONObject();
            conRow.put("className", "org.apache.catalina.valves.AccessLogValve");
            conRow.put("directory","logs");
            conRow.put("prefix","access_log.");
            conRow.put("suffix","txt");
            conRow.put("pattern", "%u %U \"%{Referer}i\" %a %A %m %t %D %b %s \"%{User-Agent}i\"");
            conRow.put("rotatable","false");
            conRow.put("resolveHosts","false");
            super.updateProductSpecificConnectionSettings(conRow);
            createRow("Host","Valve",conRow);

        }
        catch (Exception e){
            // Errors are logged, yet the tree is still written, including any Hosts already
            // updated.
            LogWriter.general.severe("Exception while updating Connection properties" + e);
        }
        writeToFile();
    }

    /**
     * Goes from the root's children to the first Service, then to its first Engine, and appends a
     * new createTag element built from conRow to every Engine child named subRootTag (any case).
     * Returns true if at least one child matched. A missing Service or Engine makes
     * getChildNodeList return null, so the next call throws, and false is returned after logging.
     */
    public boolean createRow(String subRootTag, String createTag, JSONObject conRow){
        boolean check = false;
        try {
            NodeList childNodelist = rootElement.getChildNodes();
            childNodelist = getChildNodeList(childNodelist,"Service");
            childNodelist = getChildNodeList(childNodelist,"Engine");
            int childNodelistLength = childNodelist.getLength();
            for(int i =0; i<childNodelistLength;i++){
                Node childNode = childNodelist.item(i);
                String childNodeName=childNode.getNodeName();
                if(childNodeName.equalsIgnoreCase(subRootTag)){
                    childNode.normalize();
                    Element connection = document.createElement(createTag);
                    Iterator itr = conRow.keys();
                    while(itr.hasNext()){
                        String name = (String) itr.next();
                        // Each value is cast to String, so a non-string value in conRow ends the
                        // call with false.
                        String value=(String) conRow.get(name);
                        connection.setAttribute(name, value);
                    }
                    // Only the first matching child is removed, so the append below replaces
                    // rather than duplicates one earlier access-log entry.
                    Node oldEntity = getAccessLogOldEntity(childNode,"rotatable");
                    if(oldEntity!=null){
                        childNode.removeChild(oldEntity);
                    }
                    childNode.appendChild(connection);
                    check = true;
                }
            }
        }catch (Exception e){
            LogWriter.general.severe("Exception while creating tag row " + e);
        }
        return check;
    }

    /**
     * Gives the children of the first node whose name matches nodeName ignoring case, or null when
     * none does.
     */
    public NodeList getChildNodeList(NodeList parentNodeList,String nodeName){
        NodeList returnValue = null;
        int parentNodeListLength = parentNodeList.getLength();
            for (int i =0; i<parentNodeListLength;i++){
                Node childNode =parentNodeList.item(i);
                String childNodeName = childNode.getNodeName();
                if(childNodeName.equalsIgnoreCase(nodeName)) return parentNodeList.item(i).getChildNodes();
            }
        return returnValue;
    }
    /**
     * Returns the first direct child whose text content contains value, or an element child that
     * has an attribute named value. A comment or text child containing the word also matches.
     */
    public Node getAccessLogOldEntity(Node parentNode, String value){
        NodeList childNodeList=parentNode.getChildNodes();
        int nodeLength=childNodeList.getLength();
        for(int i=0;i<nodeLength;i++){
            Node childNode=childNodeList.item(i);
            if(childNode.getTextContent().contains(value) || (childNode instanceof Element && ((Element)childNode).hasAttribute(value))) return childNodeList.item(i);
        }

        return null;
    }

    /**
     * Sets docBase to ../help/ on every Context whose path is /help in any case, but only where
     * docBase already exists; the file is saved regardless.
     */
    public void updateContextPath(){

            NodeList clist = rootElement.getElementsByTagName("Context");
            for (int i = 0; i < clist.getLength(); i++) {
                Node clNode = clist.item(i);
                String path = ((Element) clNode).getAttribute("path");
                if (path != null && path.equalsIgnoreCase("/help")) {
                    Element element = (Element) clNode;
                    if (element.hasAttribute("docBase")) {
                        element.setAttribute("docBase" , "../help/");
                    }
                }
            }
        writeToFile();
    }

    /**
     * Writes rootElement with indentation over fileName in UTF-8, so only the root's subtree is
     * saved. Failures are printed and otherwise ignored, so callers cannot tell whether the save
     * happened.
     */
    @Override
    public void writeToFile()
    {
        try
        {
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            DOMSource domSource = new DOMSource(rootElement);
            FileWriter writer = new FileWriter(new File(fileName), StandardCharsets.UTF_8);
            StreamResult streamResult = new StreamResult(writer);

            trans.transform(domSource, streamResult);
            if(writer!=null){
                writer.flush();
                writer.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}
