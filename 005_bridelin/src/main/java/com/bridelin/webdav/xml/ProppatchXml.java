/*
 * Builds the multistatus reply to a PROPPATCH in an in-memory buffer, then copies it to the
 * caller's stream in a single write and returns 207. The reply has one response element for the
 * entry's href, followed by one propstat per ProppatchProperty in list order. Each propstat holds
 * an empty element for the property and that property's own status line. Namespace declarations on
 * the root element come from the values of the given map.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.properties.Namespace;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The WebDAV PROPPATCH method is used to process property modification 
 * requests on a resource. This class prints the multistatus XML reply of
 * a PROPPATCH, with the status of each property and the declared Namespaces.
 */
public class ProppatchXml  {

  static public int print(WebdavRequestImpl p_webdavReq, DirectoryEntry p_dirent, OutputStream p_outStream, List<ProppatchProperty> p_propList, Map<String, Namespace> p_namespaces, BridelinServletContext p_context) throws StorageServerException {


    // The XML is built here first, so the caller's stream is only written once the whole reply has
    // been printed.
    ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
    PrintWriter l_out;
    try {
      l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);
    } catch (InternalException l_ie) {
      throw new StorageServerException("ProppatchXml:5", l_ie, p_context);
    }

    l_out.println(Xml.XML_HEADER);
    l_out.print("<D:multistatus xmlns:D=\"DAV:\"");
    // Copying the map values into a HashSet means a namespace that several keys map to is passed
    // on only once.
    WebdavUtil.printListOfNamespaces(new HashSet<Namespace>(p_namespaces.values()), l_out);
    l_out.println(">");

    l_out.println("<D:response>");

    l_out.print(p_webdavReq.getResourceHref(p_dirent));

    Iterator<ProppatchProperty> l_enum = p_propList.iterator();
    while (l_enum.hasNext()) {
      ProppatchProperty l_prop = l_enum.next();

      Namespace l_ns = l_prop.getNamespace();
      String l_nameID;
      // Prefix rule: "DAV:" gets "D:" to match the xmlns:D declaration above, the empty namespace
      // gets no prefix, and any other gets "ns" plus its ID, so a namespace with ID 3 is printed
      // as ns3:.
      if (l_ns.getName().equals("DAV:")) {
	l_nameID = "D:";
      } 
      // Empty namespace gets no prefix
      else if (l_ns.getName().equals("")) {
	l_nameID = "";
      } 
      // Otherwise the prefix is built from the namespace id
      else {
	l_nameID = "ns" + l_ns.getID() + ":";
      }

      l_out.println("<D:propstat>");
      l_out.print("   <D:prop><");
      l_out.print(l_nameID);
      l_out.print(getPropertyName(l_prop));
      // The datatype text goes verbatim between the element name and "/>", so it must be empty or
      // ready-made attribute text.
      l_out.print(l_prop.getDatatype());
      l_out.println("/></D:prop>");

      l_out.print("   <D:status>");
      l_out.print(l_prop.getStatus());
      l_out.println("</D:status>");
      l_out.println("</D:propstat>");
    }
    l_out.println("</D:response>");
    l_out.println("</D:multistatus>");

    try {
      l_bytes.writeTo(p_outStream);
    } catch (IOException l_ioe) {
      throw new StorageServerIOException("ProppatchXml:99", l_ioe, p_context);
    }

    // 207 Multi-Status is returned whatever the individual property statuses were.
    return 207;
  }
    

  /**
   * Only the property name is escaped for use as an element name; the prefix is built separately
   * in print.
   */
  static private String getPropertyName(ProppatchProperty p_prop) {
    return Xml.escapeStringForXmlElementName(p_prop.getProperty().getPropertyName());
  }

  static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/ProppatchXml.java#28 $");
    }
}
