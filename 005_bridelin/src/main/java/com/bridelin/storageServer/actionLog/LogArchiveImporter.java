package com.bridelin.storageServer.actionLog;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.actionLog.sql.ActionLoggerSql;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.importer.GenericXMLImporter;
import com.bridelin.storageServer.admin.importer.InvalidImportXMLException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.actionLog.ActionLogger;
import com.bridelin.storageServer.migration.MigrationUtil;
import com.bridelin.util.InternalUsersUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Imports the logged events of an xml log archive into the action log.
*/
public class LogArchiveImporter extends GenericXMLImporter {
    
    //xml elements that are specific to logging data
    public static final String XML_REPOSITORY           = "documentrepository";
    public static final String XML_LOGGED_EVENT         = "loggedevent";
    public static final String VERSION                  = "version";
    //logged event
    protected static final String XML_EVENT_EVENT       = "event";
    protected static final String XML_EVENT_PRINCIPAL   = "principal";
    protected static final String XML_EVENT_DATE        = "date";
    protected static final String XML_EVENT_ENTRY       = "entry";
    protected static final String XML_EVENT_ENTRYID     = "entryid";
    protected static final String XML_EVENT_VIRTUAL_SERVER = "virtualserver";
    //logged event properties    
    protected static final String XML_PROPERTY          = "property";
    protected static final String XML_PROPERTY_NAME     = "name";
    protected static final String XML_PROPERTY_NAMESPACE = "namespace";
    protected static final String XML_PROPERTY_DATETYPE = "dataType";
    protected static final String XML_PROPERTY_VALUE    = "value";
    
    private static final String m_className = "com.bridelin.storageServer.api.actionLog.ActionLogger";

	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/LogArchiveImporter.java#17 $");
	}
	
    /**
     * Constructor that sets up common variables.
     * Use this constructor if you already have an inputstream that refers
     * to the data to import.
     * @param p_in InputStream referring to where the data to import is located
     * @param p_virtualServer The VirtualServer to import into.
     * @param p_context The context doing the importing
     */
    public LogArchiveImporter(InputStream p_in, VirtualServer p_virtualServer, Context p_context) {
    	super(p_in, p_virtualServer, p_context);
    }    

    /**
     * Constructor that sets up common variables.
     * Use this constructor if you have a file that holds the data to import.
     * @param p_file File referring to where the data to import is located
     * @param p_virtualServer The virtualserver to import into.
     * @param p_context The context of the person importing
     * @throws InvalidImportXMLException The xml file passed in was not a valid
     * import definition xml file.
     */
	public LogArchiveImporter(File p_file, VirtualServer p_virtualServer, Context p_context) throws InvalidImportXMLException {
		super(p_file, p_virtualServer, p_context);
	}
    
    /**
     * Constructor that sets up common variables.
     * Use this constructor if the data to import is stored in a FileSystemFile.
     * @param p_file FileSystemFile referring to where the data to import is located
     * @param p_virtualServer The virtualserver to import into.
     * @param p_context The context of the person importing
     * @throws InvalidImportXMLException The xml file passed in was not a valid
     * import definition xml file.
     */
	public LogArchiveImporter(FileSystemFile p_file, VirtualServer p_virtualServer, Context p_context) throws InvalidImportXMLException {
		super(p_file, p_virtualServer, p_context);
	}
	
	/**
	* Parse the logged event element and log it to the database.
	* @param p_elementEvent The xml element that refers to the logged event that should be logged.
	* @param p_context The context doing the logging.
	* @return True if it successfully logged the event.
	*/
	public static boolean parseLoggedEvent(Element p_elementEvent, Context p_context) throws BridelinException {
	    
	    String l_strType = null;                        //the type of this event
	    String l_strPrincipal = null;                   //the principal that performed this action
	    Timestamp l_timeEvent = null;                   //the time this action was performed
        String l_strPath = null;                        //the pathname that this action was performed on
        VirtualServer l_vsServer = null;                //the virutal server we are auditing in
        String l_strEntryID = null;                     //the entry id that we are auditing
        Hashtable l_hashProperties = new Hashtable();   //Any aditional properties on this action
        
        Element[] l_elementChildren = Xml.getChildElements(p_elementEvent);
        for ( int l_iCurChild=0;l_iCurChild<l_elementChildren.length;l_iCurChild++) {
            String l_strNodeName = l_elementChildren[l_iCurChild].getNodeName();
            if ( XML_EVENT_EVENT.equalsIgnoreCase(l_strNodeName) ) 
	           l_strType = getTextContents(l_elementChildren[l_iCurChild]);
            else if ( XML_EVENT_PRINCIPAL.equalsIgnoreCase(l_strNodeName) )
                l_strPrincipal = getTextContents(l_elementChildren[l_iCurChild]);
            else if ( XML_EVENT_DATE.equalsIgnoreCase(l_strNodeName) ) {
                String l_strTime = getTextContents(l_elementChildren[l_iCurChild]); 
                // Timestamp.valueOf needs the JDBC escape form, for example "2008-03-14
                // 09:30:00.0"; any other text throws IllegalArgumentException, which is not caught
                // here.
                l_timeEvent = Timestamp.valueOf(l_strTime);
            } else if ( XML_EVENT_ENTRY.equalsIgnoreCase(l_strNodeName) ) {
                l_strPath = getTextContents(l_elementChildren[l_iCurChild]);
            } else if ( XML_EVENT_ENTRYID.equalsIgnoreCase(l_strNodeName)) {
                l_strEntryID = getTextContents(l_elementChildren[l_iCurChild]);
            } else if ( XML_EVENT_VIRTUAL_SERVER.equalsIgnoreCase(l_strNodeName)) {
                String l_strVirtualServerName = getTextContents(l_elementChildren[l_iCurChild]);
                // The virtual server is resolved by name as soon as the child is read, so an
                // unknown name leaves it as whatever find returns.
                l_vsServer = VirtualServer.find(l_strVirtualServerName);
            } else if ( XML_PROPERTY.equalsIgnoreCase(l_strNodeName) ) {
                // Properties are collected in document order; a later property with the same name
                // overwrites an earlier value.
                parseProperty(l_elementChildren[l_iCurChild], l_hashProperties);
            }
        }
        
        // An event without a type, principal or date is skipped rather than failing the whole
        // import; the caller sees false.
        if ( l_strType == null || l_strPrincipal == null || l_timeEvent == null )
            return false;
        
        FileSystemEntry l_fsEntry = null;
        // The entry id wins over the path; the path lookup runs only when there is no id and a
        // virtual server was named.
        if ( l_strEntryID != null ) 
            l_fsEntry = FileSystem.getEntryFromID(l_strEntryID, p_context);
        else if ( l_strPath != null && l_vsServer != null )
            l_fsEntry = FileSystem.findEntry(l_vsServer, l_strPath, false, p_context);
        
        if ( l_fsEntry != null ) {
            ActionLogger.logAction(new ArchiverFileAction(l_strType), l_fsEntry, null, 
                l_strPrincipal, l_timeEvent, l_hashProperties, p_context);
        } else if ( l_strPath != null && l_vsServer != null ) {
            //the entry was not found, so log the event by its path
            logInvalidEntryID(l_strType, l_strPath, l_vsServer, l_strPrincipal, l_timeEvent, 
                l_hashProperties, p_context);
        } else
            ActionLogger.logAction(new ArchiverGlobalAction(l_strType), null, l_vsServer, 
                l_strPrincipal, l_timeEvent, l_hashProperties, p_context);
        return true;
	}
    
    //---------------------------ABSTRACT METHODS-------------------------
    
    /**
    * This method is called when an xmlnode is encounterd while importing xml.
    * It allows the user to interpret how they specified this xmltag during
    * importing.  
    * @param p_element The XML element that is being imported
    * @return True if it import worked ok and there were no errors.
    */
    @Override
    protected boolean interpretElement(Node p_element) throws BridelinException {
        // Only loggedevent elements are imported; any other node, including whitespace text nodes
        // with a null local name, returns false.
        if ( XML_LOGGED_EVENT.equalsIgnoreCase(p_element.getLocalName()) ) {
            return parseLoggedEvent((Element) p_element, m_context);
        } else {
            return false;
        }
    }

    //----------------------------------------------------------------------
    
    @Override
    protected NodeList parseNodes(Document p_document) throws InvalidImportXMLException {
        //log archives expect to be inside the XML_REPOSITORY element
        //so for testing if this is a valid doc parse all elements
        NodeList l_topLevel = null;
        // Repeats until the superclass returns a node list, so a superclass that always returns
        // null would never leave this loop.
        do { l_topLevel = super.parseNodes(p_document); } while ( l_topLevel == null );
        NodeList l_return = l_topLevel;
        // When the document has exactly one top-level node named documentrepository, its children
        // are imported instead of the wrapper itself.
        if ( l_topLevel.getLength() == 1 ) {
            Node l_schemaNode = l_topLevel.item(0);
            if ( XML_REPOSITORY.equalsIgnoreCase(l_schemaNode.getNodeName()) ) {
                do l_return = l_schemaNode.getChildNodes(); while ( l_return == null );
            }
        }
            
        return l_return;
    }    
    
    /**
    * Records this entry in the action log by its path, without an entry id.
    * The event is logged to the document store of the path's top level directory,
    * or to the first document store if that directory does not exist.
    */
    protected static void logInvalidEntryID(String p_strType, String p_strPath, 
        VirtualServer p_vsServer, String p_strPrincipalID, Timestamp p_timeDate, 
        Hashtable p_hashProperties, Context p_context) throws BridelinException {
        String l_strTLD = FileSystemUtil.getTopLevelDirectory(p_strPath);
        FileSystemTopLevelDirectory l_fsTLD = 
            FileSystem.findTopLevelDirectoryEntry(p_vsServer, l_strTLD, p_context);
        String l_strDocstore = null;
        // The top level directory from the path no longer exists, so the event falls back to the
        // first document store; an empty store list would throw ArrayIndexOutOfBoundsException.
        if ( l_fsTLD == null ) {
            //the top level directory does not exist, use the first document store
            String[] l_strDocstores = 
                DocumentStore.getAllDocumentStoreNames(p_context);
            l_strDocstore = l_strDocstores[0];
        } else {
            //use the document store of the top level directory
            l_strDocstore = l_fsTLD.getDocumentStoreName();
        }
        
        UserBase l_user = InternalUsersUtil.findUserCached(p_strPrincipalID);  
        // The principal must resolve to a user because the log row records the user's id, location
        // and display name.
        if ( l_user == null ) throw new StorageServerException("LogArchiveImporter:262 - Invalid principal ID", p_context);
        try {
            JDBCConnection p_conDB = ((ContextImpl)p_context).getDBConnection(l_strDocstore);
            ActionLoggerSql l_logSQL = (ActionLoggerSql)(p_conDB.sqlClassLookup(m_className));
            // The internal principal id is looked up per document store, so it must use the same
            // store as the connection above.
            int l_iPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_strDocstore, p_strPrincipalID, p_context);
            //action name, entryid, vsid, pathname, prinid, userid, location, displayname
            l_logSQL.logFileAction(p_conDB, SequenceGenerator.getNextval("xy_action_id"), p_strType, -1, 
                p_vsServer.getID(), p_strPath, l_iPrincipalID, l_user.getID(), l_user.getLocation(), 
                l_user.getDisplayName(), p_timeDate, p_hashProperties);
        } catch ( InternalException l_exInternal ) {
            throw new StorageServerException("LogArchiveImporter:264", l_exInternal, p_context);
        }
        
    }
    
    private static boolean parseProperty(Element p_elementProperty, Hashtable p_hashProperties) throws InternalException {
        
        String l_strName = null;
        String l_strNamespace = null;
        String l_strDataType = null;
        String l_strValue = null;
        
        Element[] l_elementChildren = Xml.getChildElements(p_elementProperty);
        for ( int l_iCurChild=0;l_iCurChild<l_elementChildren.length;l_iCurChild++) {
            String l_strNodeName = l_elementChildren[l_iCurChild].getNodeName();
            if ( XML_PROPERTY_NAME.equalsIgnoreCase(l_strNodeName) ) 
	           l_strName = getTextContents(l_elementChildren[l_iCurChild]);
            else if ( XML_PROPERTY_NAMESPACE.equalsIgnoreCase(l_strNodeName) ) 
	           l_strNamespace = getTextContents(l_elementChildren[l_iCurChild]);
            else if ( XML_PROPERTY_DATETYPE.equalsIgnoreCase(l_strNodeName) ) 
	           l_strDataType = getTextContents(l_elementChildren[l_iCurChild]);
            else if ( XML_PROPERTY_VALUE.equalsIgnoreCase(l_strNodeName) ) 
	           l_strValue = MigrationUtil.unescapeCDATA( getTextContents(l_elementChildren[l_iCurChild]) );
	    }
	            	    
	    // A property is rejected if name, namespace or data type is missing, but the caller
	    // ignores the returned false.
	    if ( l_strName == null || l_strNamespace == null || l_strDataType == null ) 
	       return false;
	    
	    // A property with no value element is accepted but not stored.
	    if ( l_strValue != null )
	       p_hashProperties.put(l_strName, l_strValue);
	       
	    return true;
    }
    
    //Example: return whats in <p_node> </p_node>
    private static String getTextContents(Node p_node) throws InternalException {
        try {
            NodeList l_nodeChildren = p_node.getChildNodes();
            // An empty element yields null, which callers treat as the child being absent.
            if ( l_nodeChildren.getLength() == 0 )
                return null;
            // Only the first child node is read, so text split across several child nodes, such as
            // text followed by CDATA, is cut short.
            return l_nodeChildren.item(0).getNodeValue();
        } catch ( DOMException l_e ) {
            throw new InternalException("The value of a node is not defined in xml.");
        }
    }
}
