package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.PropertyImpl;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.Version;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.WebdavResponse;
import com.bridelin.webdav.api.WebdavRequest;
import com.bridelin.webdav.dasl.DaslResultSetImpl;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates the multistatus XML for a PROPFIND request or for the results
 * of a DASL query. For a DASL query each result in the result set becomes
 * a response element in the multistatus.
 */
public class PropfindResponse {

  public static final String DATETIME_DATATYPE = " b:dt=\"dateTime.tz\"";
  public static final String RFC1123_DATATYPE = " b:dt=\"dateTime.rfc1123\"";
  public static final String INT_DATATYPE = " b:dt=\"int\"";

  /**
   * Given a dasl result set, iterate through the result set elements and print
   * the multistatus XML.  If the query was stopped, an insufficient storage
   * response is appended.
   */
  public static void print(WebdavRequestImpl p_webdavReq, WebdavResponse p_webdavRes, DaslResultSetImpl p_resultSet, boolean p_bExpandRevisions) throws BridelinException {

    // The constructor reads the select properties and select mode from the result set, so they are
    // fixed before any output is written.
    PropfindResponse response =new PropfindResponse(p_webdavReq, p_webdavRes, p_resultSet, p_bExpandRevisions );

    PrintWriter l_out;
    int l_status = 207;

    // A stopped query is written through the normal writer rather than the one chosen by
    // selectPrintWriter; the 507 response element is still appended inside the multistatus.
    if (p_resultSet.wasQueryStopped()){
      l_out = p_webdavRes.getNormalPrintWriter();
    } 
    else {
      l_out = p_webdavRes.selectPrintWriter();
    }
    // The status is always 207, even for a stopped query, because the limit is reported by a 507
    // response element inside the body.
    p_webdavRes.setSuccess(l_status);

    response.printMultistatus(l_out, p_webdavReq);
    p_webdavRes.finish();  

  }



  /**
   * Prints the multistatus XML for the request's resource, given a list of
   * selected properties and a select mode.
   */
  public static void print(WebdavRequestImpl p_webdavReq, WebdavResponse p_webdavRes, List<PropertyID> p_selectedProps, String p_type, boolean p_bExpandRevisions) throws BridelinException {

    PropfindResponse response =new PropfindResponse(p_webdavReq, p_webdavRes, p_selectedProps, p_type, p_bExpandRevisions );

    // The status must be set before printing starts, since the body is written straight to the
    // selected writer.
    p_webdavRes.setSuccess( 207 );
    response.printMultistatus(p_webdavRes.selectPrintWriter(), p_webdavReq);
    p_webdavRes.finish();  
  }
    

  /**
   * Prints a propstat element holding the given properties and status.
   * Nothing is printed if the list is null or empty.
   *
   * @param p_out writer to print to
   * @param p_props list of properties; Object[0] holds the PropertyID
   * instance, Object[1] holds the String value (null for an empty element)
   * @param p_status status line for the propstat
   */
  public static void genPropstatElement( PrintWriter p_out, List<Object[]> p_props, String p_status ) throws InternalException {
    // A null or empty list prints nothing at all, not an empty propstat, so callers can pass every
    // status bucket without checking it first.
    if ( p_props == null || p_props.size() == 0 ) {
      return ;
    }
    p_out.println("    <D:propstat>");
    p_out.print("    <D:prop");
    
    // First, the declaration of all Namespaces for this propstat block
    for ( int i=0; i<p_props.size(); i++ ) {
      PropertyID l_propID = (PropertyID)(p_props.get(i)[0]);
      Namespace l_ns = l_propID.getNamespace(); 
      // Namespace id 0 and namespaces with an empty name get no declaration, so their properties
      // come out with whatever prefix getNamespacePrefix gives and no xmlns attribute.
      if (l_ns.getID() != 0 && l_ns.getName().length() > 0 ) {
	p_out.print(" " + WebdavUtil.getNamespaceDeclaration(l_propID.getNamespace()));
      }
    }
    p_out.println(">");

    // Second, the individual properties we are printing.
    for ( int i=0; i<p_props.size(); i++ ) {
      // The value is printed as it stands, with no escaping, so callers must pass text that is
      // already valid XML content.
      Object[] o = p_props.get(i);
      PropertyID l_propID = (PropertyID)o[0];
      String l_value = (String)o[1];
      p_out.print("<" + WebdavUtil.getNamespacePrefix(l_propID.getNamespace()) + l_propID.getPropertyName());

      // A null value gives a self-closing element. This is the form used for property names
      // without values and for failed properties.
      if (l_value == null){
        p_out.println("/>");
      }
      else {
	p_out.print(">");
	p_out.print(l_value);
	p_out.println("</" + WebdavUtil.getNamespacePrefix(l_propID.getNamespace()) + l_propID.getPropertyName() + ">");
      }
    }
    p_out.println("    </D:prop>");
    p_out.println("    <D:status>" + p_status + "</D:status>");
    p_out.println("    </D:propstat>");
  }
    

  /**
   * Encapsulates PROPFIND XML reply.
   *
   * @param p_webdavReq Used for hrefs
   * @param p_webdavRes the response, flushed after each result
   * @param p_resSet used to iterate through results and get properties
   * @param p_bExpandRevisions whether to expand revisions
   */
  public PropfindResponse(WebdavRequestImpl p_webdavReq, WebdavResponse p_webdavRes, DaslResultSetImpl p_resSet, boolean p_bExpandRevisions) {  
    m_webdavReq  = p_webdavReq;
    m_webdavRes  = p_webdavRes;
    m_resultSet  = p_resSet;
    m_expandRevisions = p_bExpandRevisions;
    // selected properties
    m_selectedProperties = m_resultSet.getSelectProperties();
    m_type = m_resultSet.getSelectMode();
  }

  /**
   * Builds a response for the request's single resource, given just a list
   * of selected properties and a select mode, without a result set.
   * @see DaslResultSetImpl
   */
  public PropfindResponse(WebdavRequestImpl p_webdavReq, WebdavResponse p_webdavRes, List<PropertyID> p_selectedProps, String p_type, boolean p_bExpandRevisions) {  
    // m_resultSet stays null, and printMultistatus uses that to choose the single-resource path.
    m_webdavReq  = p_webdavReq;
    m_webdavRes  = p_webdavRes;
    m_expandRevisions = p_bExpandRevisions;
    m_selectedProperties = p_selectedProps;
    m_type = p_type;
  }
    
  //////////////////////////////////////////////////////////////////
  //
  //    Printing the XML
  //

  /**
   * This is the main toplevel workhorse. It prints either a response to a 
   * propfind or the reply to a Dasl query, together with the declared
   * Namespaces.
   */
  public void printMultistatus(PrintWriter p_out, WebdavRequest p_wdReq) throws BridelinException {

    p_out.println(Xml.XML_HEADER);

    p_out.print("<D:multistatus xmlns:D=\"DAV:\" xmlns:XS=\"" + "http://www.w3.org/2001/XMLSchema" + "\" xmlns:XSI=\"" + "http://www.w3.org/2001/XMLSchema-instance" + "\" xmlns:SOAP-ENC=\"" + "http://schemas.xmlsoap.org/soap/encoding/" + "\"");
    // The b prefix is declared only for these user agents. The DATETIME, RFC1123 and INT datatype
    // attributes use the b prefix, so they are valid only when this declaration is printed.
    if (m_webdavReq.getUserAgent().needsMSDatatypePropfindInfo()) {
      // Microsoft datatype namespace for clients that need typed values
      p_out.print(" xmlns:b=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" ");
    }

    // this is required for SELECTIVE PROPFIND only
    if (m_type.equals( "PROP" )) {
      // m_type must be non-null. It is compared with equals and no null check is made.
      printNamespacesOfSelectedProps(p_out);
    }

    p_out.println(">");

    if (m_resultSet != null) {
      // From Dasl to a list of responses
      printMultipleResponses(p_out, p_wdReq);   
    } 
    else {
      // From Propfind to a single response
      printSingleResponse(p_out);  
    }

    // This query was stopped because of limits, so say something
    if (m_resultSet != null && m_resultSet.wasQueryStopped()) {
      String l_href = m_webdavReq.getResourceHref(m_webdavReq.getWebdavResource());
      printInsufficientStorageResponse(p_out, l_href);
    }
    p_out.println("</D:multistatus>");

  }

  private void printSingleResponse(PrintWriter p_out) throws BridelinException, StorageServerException, RevisionNotFoundException, InvalidRequestException, EntryConditionsException, EntryWriteException, EntryLockedException {
    WebdavResource l_resource = m_webdavReq.getWebdavResource();
    Set<Namespace> l_namespacesInScope = getPropertyExternalNamespaces(l_resource);
    printNodeWithRevisions(p_out, l_resource, l_namespacesInScope);
  }


  private void printMultipleResponses(PrintWriter p_out, WebdavRequest p_wdReq) throws BridelinException, StorageServerException, RevisionNotFoundException, InvalidRequestException, EntryConditionsException, EntryWriteException, EntryLockedException {
    WebdavResource l_resource = null;
    DirectoryEntry l_dirEnt = null;
    while(m_resultSet.nextEntry()){  
      l_dirEnt = (DirectoryEntry)m_resultSet.getCurrentEntry(); 
      l_resource = WebdavResource.getWebdavResource(l_dirEnt);
      Set<Namespace> l_namespacesInScope = getPropertyExternalNamespaces(l_resource);
      printNodeWithRevisions(p_out, l_resource, l_namespacesInScope);
      // Flushing after each result sends large DASL results out incrementally instead of holding
      // the whole multistatus.
      m_webdavRes.flush();
    }
  }


  /**
   * Returns the namespaces of the selected properties, or all namespaces of
   * the resource when no properties were selected.
   */
  private Set<Namespace> getPropertyExternalNamespaces(WebdavResource p_resource) throws StorageServerException {
    Set<Namespace> l_namespacesInScope;
    // Null or empty selected properties are treated as "all properties", so the resource's own
    // namespaces are used.
    if ( m_selectedProperties == null || m_selectedProperties.size() == 0) {  // no selected properties typically means all properties
      // specified no properties, so return all
      l_namespacesInScope = p_resource.getNamespaces();  // get namespaces based on properties/profiles
    }
    else {
      // get namespaces based on property list
      l_namespacesInScope = new HashSet<>(10);
      Iterator<PropertyID> l_enum = m_selectedProperties.iterator();
      while ( l_enum.hasNext() ) {
	PropertyID l_qName = l_enum.next();
	try {
          // Namespaces already in the set are skipped, so each namespace is looked up once per
          // resource.
          if (l_namespacesInScope.contains(l_qName.getNamespace())) {
            continue;  // get next property
          }
          Namespace l_ns = Namespace.find(l_qName.getNamespaceName());
          // m_tempNamespaces is filled only by getNamespacesFromPropList. That method runs only in
          // PROP mode, before the responses, so outside PROP mode this fallback may find nothing
          // and add null.
          if (l_ns == null) l_ns = m_tempNamespaces.get(l_qName.getNamespaceName());
          l_namespacesInScope.add(l_ns);
	} catch (InternalException l_ie) {
	  throw new StorageServerException("PropfindResponse:248", l_ie, p_resource.getContext());
	} 
      }
    }
    return l_namespacesInScope;
  }


  // All the namespaces for a node
  private void printNamespacesForEntry(WebdavResource p_resource, PrintWriter p_out) throws StorageServerException {
    // Get a List of Namespaces based on properties/profiles
    WebdavUtil.printListOfNamespaces( getPropertyExternalNamespaces(p_resource),  p_out);
  }


  // All the namespaces for the selected properties only
  private void printNamespacesOfSelectedProps(PrintWriter p_out) throws InternalException {
    // An empty selection is only logged. getNamespacesFromPropList then returns an empty set and
    // nothing is printed.
    if ( m_selectedProperties == null || m_selectedProperties.size() == 0) {
      XSSLog.log(31, "PropfindResponse:264", "Empty select props vector");
      // drop through.
    }
    // get namespaces based on list of properties
    Set<Namespace> l_uniqueNamespaces = getNamespacesFromPropList();
    if ( l_uniqueNamespaces.isEmpty() ) {
      return;
    }
    WebdavUtil.printListOfNamespaces( l_uniqueNamespaces, p_out );
  }


  // Used only by above.  Falls back to temporary namespaces for names that
  // are not known.
  private Set<Namespace> getNamespacesFromPropList() throws InternalException {
    Namespace l_namespace;
    // The initial capacity is only a sizing hint, and the set grows as needed.
    Set<Namespace> l_return = new HashSet<>(1);  // Assumption: 1 property namespace
    if (m_selectedProperties == null) return l_return;
    // get namespaces based on list of properties
    Iterator<PropertyID> l_e = m_selectedProperties.iterator();
    while ( l_e.hasNext() ) {
      PropertyID l_qName = l_e.next();
      l_namespace = l_qName.getNamespace();
      if (l_namespace == null) l_namespace = Namespace.find(l_qName.getNamespaceName());
      if (l_namespace == null) {
        l_namespace = m_tempNamespaces.get(l_qName.getNamespaceName());
        if (l_namespace == null) {
          // An unknown namespace name gets a temporary namespace, cached by name so later lookups
          // reuse the same instance and prefix.
          l_namespace = Namespace.getTemporaryNamespace(l_qName.getNamespaceName());
          m_tempNamespaces.put(l_qName.getNamespaceName(), l_namespace);
        }
      }
      l_return.add(l_namespace);
    }
    return l_return;
  }


  private void printNodeWithRevisions(PrintWriter p_out, WebdavResource p_resource, Set<Namespace> p_namespacesInScope) throws RevisionNotFoundException, EntryConditionsException, EntryWriteException, EntryLockedException, StorageServerException, InvalidRequestException, InternalException, BridelinException {
    // if expand revision is specified and current resource is either a version or a version controlled resource
    if( m_expandRevisions && ( p_resource instanceof Version || p_resource instanceof VCR )) {
      File l_file  = (File)p_resource.getEntry();
      int[] l_rgVersions = l_file.getFileVersions();
      String l_hrefNode;
      for (int i = 0; i < l_rgVersions.length; i++){
        Version l_ver = Version.getWebdavVersion(l_file, l_rgVersions[i]);
        l_hrefNode = m_webdavReq.getConstructedHref(l_ver);
        printNode(p_out, l_ver,l_hrefNode, p_namespacesInScope);  
      }
    }
    else{
      String l_hrefNode = null;
      // Constructed resources need a constructed href, because they have no plain resource path.
      if( p_resource.isConstructed() ) {
        l_hrefNode = m_webdavReq.getConstructedHref( p_resource );
      }
      else{
        l_hrefNode = m_webdavReq.getResourceHref( p_resource );
      }
      printNode(p_out, p_resource, l_hrefNode, p_namespacesInScope);
    }
  }


  /**
   * Prints the response element of one resource.
   *
   * @param p_out writer to print to
   * @param p_resource the resource whose properties are printed
   * @param p_hrefElement the href element of the resource
   * @param p_namespacesInScope namespaces declared for the properties
   */
  private void printNode(PrintWriter p_out, WebdavResource p_resource, String p_hrefElement, Set<Namespace> p_namespacesInScope) throws InternalException, StorageServerException, BridelinException {

    p_out.print("<D:response");
    // Unless in selected mode, the namespaces are declared
    // at the response level
    if ( ! m_type.equals("PROP")) {
      // Outside PROP mode each response declares its own namespaces. In PROP mode they were
      // declared on the multistatus element.
      printNamespacesForEntry(p_resource, p_out);
    }
    p_out.println(">");

    // Print the HREF
    p_out.println(p_hrefElement);

    if (m_type.equals("PROP")) {
      // Selected Propfind
      printSelectedModePropstat(p_out, p_resource, p_namespacesInScope, p_resource.getContext());
    } 
    else {  
      // print all of the nodes properties...
      printAllModePropstat(p_out, p_resource, p_namespacesInScope);
    }

    p_out.println("</D:response>");
  }

  // Used to tell the user agent something went wrong
  private void printInsufficientStorageResponse(PrintWriter p_out, String l_hrefElement) {
    // The opening tag is printed without a newline before the href. Only whitespace differs, and
    // the XML is not affected.
    p_out.print("<D:response>");
    // Print the HREF
    p_out.println(l_hrefElement);
    // Print that something went wrong
    p_out.println("<D:status>HTTP/1.1 507 Insufficient Storage</D:status>");
    p_out.println("</D:response>");
  }


  //////////////////////////////////////////////////////////////////
  //
  //    All Mode
  //

  //
  // ALLPROP and PROPNAME output
  // also used by search
  //
  private void printAllModePropstat(PrintWriter p_out, WebdavResource p_resource, Set<Namespace> p_namespacesInScope) throws InternalException, StorageServerException, BridelinException {

    p_out.println("     <D:propstat>");
    p_out.println("        <D:prop>");

    Property[] l_props = p_resource.getAllProperties();
    for(int i = 0; i < l_props.length; i++) {
      PropertyImpl l_prop = (PropertyImpl)l_props[i];

      // PROPNAME prints every property as an empty element. It skips the readability filter that
      // ALLPROP applies below.
      if ( m_type.equals("PROPNAME") ) {
	// must be PROPNAMES
	p_out.print(WebdavUtil.getPropElementEmpty(((PropertyDefinitionImpl)l_prop.getPropertyDefinition()).getPropertyID()));
      }
      else {

        // ALLPROP only returns properties that are readable outside the API
        // and marked as returned by allprop.
        if( !((PropertyDefinitionImpl)l_prop.getPropertyDefinition()).isReadableOutsideAPI() || !((PropertyDefinitionImpl)l_prop.getPropertyDefinition()).isPropertyReturnedByAllprop() ) continue;

	boolean l_needsMSDatatyping = m_webdavReq.getUserAgent().needsMSDatatypePropfindInfo();
	WebdavUtil.printPropfindValue(l_prop, p_out, l_needsMSDatatyping, p_namespacesInScope);
      }
    }

    p_out.println("       </D:prop>");
    // Only one 200 propstat is printed, even when no property qualifies, so the prop element may
    // be empty.
    p_out.println("       <D:status>HTTP/1.1 200 OK</D:status>");  // remember - 1 prop, 1 status per grp
    p_out.println("     </D:propstat>");
  }


  //////////////////////////////////////////////////////////////////
  //
  //    Selected Mode  -- do all selected properties
  //

  // Prints the found and readable properties with status 200, and collects
  // not found, forbidden and unsupported ones into their own propstats.

  private void printSelectedModePropstat(PrintWriter p_out, WebdavResource p_resource, Set<Namespace> p_namespacesInScope, Context p_context) throws InternalException, StorageServerException {

    p_out.println("     <D:propstat>");
    p_out.println("        <D:prop>");

    // The found values are printed at once inside the 200 propstat. The failed ones are buffered
    // and printed after it closes, since each propstat holds one status.
    PropertyImpl l_found = null;
    StringBuffer l_NOTFOUND  = new StringBuffer("");
    StringBuffer l_FORBIDDEN = new StringBuffer("");
    StringBuffer l_NOTSUPP   = new StringBuffer("");

    if ( m_selectedProperties != null ) {

    // Try to find each property and print it
    Iterator<PropertyID> l_stuffToFind = m_selectedProperties.iterator();

    while ( l_stuffToFind.hasNext() ) {
      PropertyID l_findMe = l_stuffToFind.next();
      try {
	l_found = p_resource.findProperty(l_findMe);
	if (l_found == null) {
          Namespace l_ns = l_findMe.getNamespace();
          // The namespace can be null, so try to find it by name.
          if (l_ns == null) {
            // The lookup is by name, in the namespaces declared for this response. A name not
            // found there aborts the whole response with an exception.
            l_ns = getNamespaceFromSet(p_namespacesInScope, l_findMe.getNamespaceName());
          }
          if( l_ns == null ) {
            throw new StorageServerException("PropfindResponse:387  Namespace " + l_findMe.getNamespaceName() + " not found ", p_context);
          }
	  l_NOTFOUND.append("<").append(WebdavUtil.getNamespacePrefix(l_ns)).append(l_findMe.getPropertyName()).append("/>");  // creates an empty element - that's all we should know about it
	} 
	else {
	  // A property that exists but is not readable outside the API is reported as 403, and its
	  // value is never written.
	  if ( !(((PropertyDefinitionImpl)l_found.getPropertyDefinition()).isReadableOutsideAPI())) {
	    l_FORBIDDEN.append(WebdavUtil.getPropElementEmpty(l_findMe));
	    continue;
          }
          boolean l_includeMSDatatyping = m_webdavReq.getUserAgent().needsMSDatatypePropfindInfo();
	  WebdavUtil.printPropfindValue(l_found, p_out, l_includeMSDatatyping, p_namespacesInScope);
	}
      } catch (UnsupportedPropertyException l_upe) {
        l_NOTSUPP.append(WebdavUtil.getPropElementEmpty(l_findMe));
      } catch (InvalidRequestException l_ire) {
        l_NOTSUPP.append(WebdavUtil.getPropElementEmpty(l_findMe));
      }
    }
    }

    p_out.println("      </D:prop>");
    p_out.println("       <D:status>HTTP/1.1 200 OK</D:status>");  // remember - 1 prop, 1 status per grp
    p_out.println("     </D:propstat>");

    printPropstatWithPropList(p_out, l_NOTFOUND,  "HTTP/1.1 404 Not Found");
    printPropstatWithPropList(p_out, l_FORBIDDEN, "HTTP/1.1 403 Forbidden");
    // The buckets print in a fixed order, 404 then 403 then 501, and empty buckets are skipped.
    printPropstatWithPropList(p_out, l_NOTSUPP,   "HTTP/1.1 501 NotSupported");

  }
    

  /**
   * Returns the namespace in the set with the given name, or null.
   */
  private Namespace getNamespaceFromSet(Set<Namespace> p_namespacesInScope, String p_namespaceName) {
    Iterator l_iter = p_namespacesInScope.iterator();
    while (l_iter.hasNext()) {
      Namespace l_this = (Namespace) l_iter.next();
      if (l_this.getName().equals(p_namespaceName)) {
        return l_this;
      }
    }
    return null;
  }

  private void printPropstatWithPropList(PrintWriter p_out, StringBuffer p_props, String p_status) {
    // An empty buffer prints no propstat, so no empty failure groups appear.
    if (p_props.length() > 0) {
      p_out.println("     <D:propstat>"); 
      p_out.println("        <D:prop>"); 
      p_out.println(p_props.toString());
      p_out.println("      </D:prop>"); 
      p_out.println("       <D:status>"+ p_status + "</D:status>"); 
      p_out.println("     </D:propstat>"); 
    }
  }


  private WebdavResponse m_webdavRes;
  private WebdavRequestImpl m_webdavReq;        // goes with                     m_webdavRes
  private DaslResultSetImpl m_resultSet;   // Used to enum nodes in a Dasl  query
  private boolean m_expandRevisions;       // whether to expand revisions
  /**
   * This maps namespace names to temporary namespaces, so the same unknown name keeps one instance
   * for the life of this response object.
   */
  private Map<String,Namespace> m_tempNamespaces = new Hashtable<String,Namespace>(1); 
  private List<PropertyID> m_selectedProperties;
  private String m_type;

  static{
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/PropfindResponse.java#45 $");
  }
}
