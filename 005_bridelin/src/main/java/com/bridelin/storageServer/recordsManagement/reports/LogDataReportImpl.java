/*
 * Builds and runs an audit-log report whose filter is a set of action types, principal IDs, start
 * and end dates and an optional directory on a virtual server. The filter is either set through
 * the setters or parsed from an XML logreport or DAV searchrequest document. run() passes the
 * filter to ActionLogger.findLoggedActions and writes a header line of localized column names,
 * then one quoted, comma-separated row per logged action. getReportXML returns the XML the report
 * was parsed from until a filter setter clears it; after that it rebuilds a logreport document
 * from the fields through getWhereClauseDasl. Directory paths count only when FileSystem.findEntry
 * resolves them to a directory on the report's virtual server.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.actionLog.ArchiverFileAction;
import com.bridelin.storageServer.actionLog.ArchiverGlobalAction;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.actionLog.ActionLogger;
import com.bridelin.storageServer.api.actionLog.ActionType;
import com.bridelin.storageServer.api.actionLog.FileActionType;
import com.bridelin.storageServer.api.actionLog.LoggedAction;
import com.bridelin.storageServer.api.recordsManagement.reports.LogDataReport;
import com.bridelin.storageServer.api.reports.InvalidReportInputException;
import com.bridelin.storageServer.recordsManagement.records5015.RecordsManagement5015EventMapper;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

 /**
  * Instances hold mutable filter state. Both the XML constructor and the name/vserver constructor
  * leave the object ready to run, and the setters may be called in any order before run or
  * getReportXML.
  */
 public class LogDataReportImpl implements InternalReport, LogDataReport {

     /**
      * Attribute names used on the audit-action and date elements of the where clause. The value
      * attribute carries the action ID or date, and the type attribute carries TYPE_FILE or
      * TYPE_GLOBAL.
      */
     public static final String ATTR_VALUE = "value";
     public static final String ATTR_TYPE = "type";

     /**
      * Local names of the two root elements the XML constructor accepts. Any other root makes the
      * constructor throw.
      */
     public static final String ELEM_SEARCHREQUEST = "searchrequest";
     public static final String ELEM_LOGREPORT = "logreport";

     // Added support for specifying the ActionType by Internal ID (i.e.: XY_...)
     // as an alternate method for specifying ActionType by Class Name. For
     // backwards compatibility reasons, both will be checked to create the
     // ActionType
     public static final String TYPE_FILE = "f";
     /**
      * When parsing, "g" creates an ArchiverGlobalAction and "f" creates an ArchiverFileAction
      * from the value. When writing, FileActionType instances get "f" and every other unmapped
      * action gets "g".
      */
     public static final String TYPE_GLOBAL = "g";

     /**
      * Report name. It is not part of the generated XML, so setName leaves the cached XML alone.
      */
     private String m_name; 
     /**
      * Principal IDs and action types to filter on. Each is null until set or until parsing finds
      * at least one entry, and is passed unchanged to ActionLogger.findLoggedActions.
      */
     private String[] m_principals;
     private ActionType[] m_actions;
     /**
      * Inclusive-order check bounds: run rejects a start after the end but allows equal values.
      */
     private Timestamp m_startDate;
     private Timestamp m_endDate;
     /**
      * XML text the report was built from. It is kept only while no filter setter has run since,
      * so getReportXML can hand it back verbatim.
      */
     private String m_xmlString;
     /**
      * Full path of the directory that limits the report. The setter does not validate it; the
      * parse methods keep it only if it resolves to a directory.
      */
     private String m_fromDirectoryFullPath;
     private VirtualServer m_vServer;	// always required

     //from Common.properties:
     private static final String M_TYPE = "TYPE_OF_ACTION";
     /**
      * Message-bundle keys for the column headers. Their order in getColumns must match the field
      * order written by getActionString, where the user part fills the three columns USER,
      * LOCATION and DISPLAY_NAME.
      */
     private static final String M_ID = "USER";
     private static final String M_LOCATION = "LOCATION";
     private static final String M_DISPLAY_NAME = "DISPLAY_NAME";
     private static final String M_FILE = "FILE";
     private static final String M_PATH = "FULL_PATH";
     private static final String M_SERVER = "VIRTUAL_SERVER";
     private static final String M_TIME = "TIME_OF_ACTION";
     private static final String M_OBJECT_NAME = "OBJECT_NAME";
     private static final String M_EXTRA_TYPE = "EXTRA_TYPE";
     private static final String M_EXTRA_INFO = "EXTRA_INFO";

     // XML properties
     private static final String AUDIT_START_DATE_PROPERTY_NAME = "audit-start-date";
     /**
      * Element local names inside the where clause. The logreport form matches them by
      * namespace-aware local name, while the searchrequest form compares "x:" plus the name with
      * the lowercased prefixed node name, so there the prefix must be X or x.
      */
     private static final String AUDIT_END_DATE_PROPERTY_NAME = "audit-end-date";
     private static final String AUDIT_PRINCIPAL_URL_PROPERTY_NAME = "audit-principal-url";
     private static final String AUDIT_PRINCIPAL_PROPERTY_NAME = "audit-principal";
     private static final String AUDIT_ACTION_PROPERTY_NAME = "audit-action";


     /**
      * Interval for progress messages: rows 1000, 2000 and so on are logged, and row 0 is skipped.
      */
     private static final int NUM_ROWS_TO_LOG_AS_PROGRESS = 1000;


    static {
        // Registers this class's identifier string with ClassVersionCache when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/LogDataReportImpl.java#30 $");
    }


     /******* public methods  *************************************************************/


    /**
     * this constructor is used to create a report from scratch
     *
     * @param p_name the name of the report
     * @param p_vServer the vserver the report is executed on
     */
    public LogDataReportImpl(String p_name, VirtualServer p_vServer) throws BridelinException {
        // Both arguments are required because getReportXML and run dereference the virtual server.
        // All filter fields start null, so the first getReportXML call builds the XML from the
        // fields.
        if ( (p_name == null) || (p_vServer == null) )
            throw new InternalException("LogDataReportImpl:142  null name or virtual server");
        m_name = p_name;
        m_vServer = p_vServer;
        m_actions = null;
        m_principals = null;
        m_startDate = null;
        m_endDate = null;
        m_xmlString = null; 
    }


    /**
     * this constructor is used to instantiate a report from an XML string
     *
     * @param p_name the name of the report
     * @param p_xml the report - a search request or a log report
     */
    public LogDataReportImpl(String p_name, String p_xml, Context p_context) throws BridelinException {
	// The raw XML is stored before parsing, so getReportXML returns this exact text afterwards.
	// m_vServer is not set here and stays null unless the X:vserver element names a server; the
	// parse methods throw if it is still null.
	m_xmlString = p_xml;
	m_name = p_name;
        m_actions = null;
        m_principals = null;
        m_startDate = null;
        m_endDate = null;
	try {
	    // The string is encoded with the configured default charset, and the parser reads those
	    // bytes.
	    ByteArrayInputStream l_stream = new ByteArrayInputStream(p_xml.getBytes(Parameters.getDefaultCharset()));
	    InputSource l_inSource = new InputSource(l_stream);

	    // Use the DocumentBuilderFactory to remain XML parser agnostic.
	    DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
	    // Namespace awareness is required because getLocalName is null for nodes built by a
	    // non-namespace-aware parser. Without it, both the root check below and the logreport
	    // child matching would fail.
	    l_dbf.setNamespaceAware(true);
	    // do not resolve external entities
	    l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    // Both external entity features are turned off, so entity declarations in the input do not
	    // pull in outside content.
	    l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder l_parser = l_dbf.newDocumentBuilder(); 
	    Document l_document = l_parser.parse(l_inSource);
	    Element l_docElem = l_document.getDocumentElement();

	    // Chooses the parser by the root's local name, so any namespace prefix is accepted on the
	    // root itself.
	    if (ELEM_LOGREPORT.equals(l_docElem.getLocalName())) {
		parseLogReportDefinition(l_docElem, p_context);
	    } else if (ELEM_SEARCHREQUEST.equals(l_docElem.getLocalName())) {
		parseSearchResultDefinition(l_docElem, p_context);
	    } else {
		throw new InternalException("LogDataReportImpl:126 - Invalid report");
	    }

	} catch (Exception l_e) {
	    // Any Exception from parsing or from the two parse methods, including the "Invalid report"
	    // one thrown just above, is logged and rethrown wrapped in an InternalException.
	    XSSLog.logException(50, "LogDataReportImpl:130", l_e);
	    throw new InternalException("LogDataReportImpl:131", l_e);
	}
    }

     
    public void setAuditedActions(ActionType[] p_actions) {
         // The array is kept by reference, not copied. Clearing m_xmlString makes the next
         // getReportXML rebuild the XML so that it includes the new filter.
         m_actions = p_actions;
	 m_xmlString = null;
     }
     

    public ActionType[] getAuditedActions() {
        return m_actions;
    }
     

    public void setAuditedPrincipalIDs(String[] p_principalIDs) {
        // Kept by reference like the action array. The IDs are resolved to principals only when
        // the where clause or the rows are built.
        m_principals = p_principalIDs;
	m_xmlString = null;
    }
     

    public String[] getAuditedPrincipalIDs() {
        return m_principals;
    }


    public void setStartDate(Timestamp p_startDate) {
        // A null value drops the start bound from both the query and the generated XML.
        m_startDate = p_startDate;
	m_xmlString = null;
    }
     

    public Timestamp getStartDate() {
        return m_startDate;
    }


    public void setEndDate(Timestamp p_endDate) {
        // A null value drops the end bound. run compares the two only when both are set.
        m_endDate = p_endDate;
	m_xmlString = null;
    }
     

    public Timestamp getEndDate() {
        return m_endDate;
    }


    public void setName(String p_name) {
         // Unlike the filter setters, this one leaves the cached XML as it is.
         m_name = p_name;
     }
     

    public String getName() {
        return m_name;
    }


     /**
      * If this value is set (non-null), then the report will only be run on objects 
      * under this directory.  Otherwise, the report will be run vserver wide.
      *
      * @param p_directory the fullpath of the directory
      */
     public void setFromDirectory(String p_directory) {
         // An invalid path is not rejected here. getReportFromDirectory later returns null for it,
         // and run then passes a null path to the logger search.
         m_fromDirectoryFullPath = p_directory;
	 m_xmlString = null;
     }
     

     /**
      * If this value is null, then the report will be run vserver wide.
      * Otherwise, the report will be only be run on objects under this directory.
      *
      * @return the the fullpath of the directory
      */
     public String getFromDirectory() {
         return m_fromDirectoryFullPath; 
     }


    public VirtualServer getVirtualServer() {
         return m_vServer;
     }
   
 
     /**
      * this method returns the xml string used for this report.  If the report was instantiated
      * from an xml string and not changed since, that xml string is returned as is; otherwise a
      * logreport document is built from the report properties
      *
      * @return the xml string of the report
      */
     public String getReportXML(Context p_context) throws BridelinException {
		// Returns the parsed XML verbatim, so any whitespace and prefixes from the original input
		// are kept.
		if (m_xmlString!=null)
			return m_xmlString;
		
		// A path that does not resolve to a directory leaves l_fullPath empty, so the generated
		// localpath element is empty.
		FileSystemDirectory l_reportFromDirectory = this.getReportFromDirectory(p_context);
		
		String l_fullPath, l_searchSpecifications; 
		l_fullPath = "";
		
		VirtualServer l_vServer = this.getVirtualServer();
		if (l_reportFromDirectory!=null) {
			l_fullPath = l_reportFromDirectory.getName();
		}
		
		// Builds the D:where element from the current actions, principals and dates.
		l_searchSpecifications = this.getWhereClauseDasl(p_context);
		
		StringBuffer l_query = new StringBuffer();
		l_query.append("<?xml version=\"1.0\"?>");	
		l_query.append("<X:logreport xmlns:D=\"DAV:\" ");
		l_query.append("xmlns:X=\"").append("http://www.bridelin.com/namespaces/StorageServer").append("\">");
			l_query.append(l_searchSpecifications);
			// Writes the element with the literal X prefix because the parse methods look it up by
			// the qualified name "X:vserver". The name is HTML-escaped and the path is
			// HTTP-encoded, and parseLogReportDefinition reverses the path encoding with
			// httpURISafe2String.
			l_query.append("<X:vserver>")
				.append( ServletUtil.makeHtmlSafe(l_vServer.getName()) )
				.append("</X:vserver>");
			l_query.append("<X:localpath>");
			l_query.append( ServletUtil.string2HttpSafe(l_fullPath) );
			l_query.append("</X:localpath>");
		l_query.append("</X:logreport>");
		
		return l_query.toString();
     }


     /**
      * run this report, with the given permissions, and logging, to the given writer
      *
      * @param p_writer the Writer the report will write its results to
      *
      * @param p_logger the logger that the report will write its log messages to
      *
      * @param p_context the context the report is run with
      *
      * @exception com.bridelin.storageServer.api.StorageServerException if the output
      *   cannot be written
      */
     public void run(Writer p_writer, ReportLogger p_logger, Context p_context) throws BridelinException { 
         // The check runs only when both dates are set. For example, a start of 10:00 with an end
         // of 09:00 throws, while equal times pass.
         if ((m_startDate != null && m_endDate != null) && m_startDate.after(m_endDate)) {
             throw new InvalidReportInputException("LogDataReportImpl:130 - Start time must be before end time", p_context);
         }

         String l_output = "";
         LoggedAction[] l_loggedActions = null;

	 
	 // l_fromVServer is the report's server on both branches. Only the path depends on whether the
	 // directory resolves.
	 String l_fromFullPath = null;
	 VirtualServer l_fromVServer = this.getVirtualServer();
	 FileSystemDirectory l_fromDir = this.getReportFromDirectory(p_context);
	 if (l_fromDir!=null) {
	   l_fromFullPath = l_fromDir.getName();
	   l_fromVServer = this.getVirtualServer();
	 }

	 // All filter fields are passed as stored, and a null array or date is handed through
	 // unchanged.
	 l_loggedActions = ActionLogger.findLoggedActions(
	     m_actions, m_principals, m_startDate, m_endDate, null,
		 l_fromFullPath, l_fromVServer, 
		 p_context, true); 

	 char quote = '\"';

	 // Header cells are quoted and each one is followed by a comma, the last included. The data
	 // rows end the same way, so the columns line up.
	 String[] l_columns = getColumnMessages(p_context);
	 for (int i=0; i<l_columns.length; i++)
	     l_output += quote + l_columns[i] + quote + ','; 
	 l_output += '\n';

	 // The whole output is built as one String in memory and written once at the end, so nothing
	 // reaches the writer if an exception is thrown inside this loop.
	 for (int i=0; i<l_loggedActions.length; i++) {
	     //print out progress so people know its still working
	     if ((i % NUM_ROWS_TO_LOG_AS_PROGRESS)==0 && i>0)
		 p_logger.writeLog("LOG_REPORT_WROTE_ROWS", String.valueOf(i)); 

	     LoggedAction l_cur = l_loggedActions[i];
	     
	     // archive/unarchive rows are put at the top of the output
	     if (l_cur.getType().equals("XY_LOG_DATA_ARCHIVED") || l_cur.getType().equals("XY_LOG_DATA_UNARCHIVED"))
    		 l_output = getActionString(l_cur, p_context) + '\n' + l_output;
    	     else
   		 l_output += getActionString(l_cur, p_context) + '\n';
	 }
 
	 try {
	     // The writer is not flushed or closed here. An IOException becomes a
	     // StorageServerException.
	     p_writer.write(l_output);	
	 } catch (IOException l_ioe) {
	     throw new StorageServerException("LogDataReportImpl:148", p_context);
	 }

     }
     

     /**
      * lists the columns of information that this report has.  These strings
      * are lookup keys for the actual names of the columns
      * @return list of columns
      */
      public String[] getColumns(Context p_context) throws BridelinException {
	  // The list order fixes the column order of the report: eleven keys, matching the eleven
	  // quoted fields that getActionString writes per row.
	  ArrayList l_list = new ArrayList();

	  l_list.add(M_TYPE);
	  l_list.add(M_ID);
	  l_list.add(M_LOCATION);
	  l_list.add(M_DISPLAY_NAME);
	  l_list.add(M_FILE);
	  l_list.add(M_PATH);
	  l_list.add(M_SERVER);
	  l_list.add(M_TIME);
	  l_list.add(M_OBJECT_NAME);
	  l_list.add(M_EXTRA_TYPE);
	  l_list.add(M_EXTRA_INFO);

	  String[] l_return = new String[l_list.size()];
	  for (int i=0; i<l_return.length; i++)
	      l_return[i] = (String) l_list.get(i);

	  return l_return;
      }


      /**
       * gets actual names for the columns of information (ie, the contents of the lookuped keys)
       * @return list of column names
       */
      protected String[] getColumnMessages(Context p_context) throws BridelinException {
	  ArrayList l_cols_list = new ArrayList();

	  // The bundle language follows the user of the calling context, and so do the row texts in
	  // getActionString.
	  String l_langCode = p_context.getContextUser().getLanguageCode();
	  
	  MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);
	  if (l_msgBun == null) {
		  throw new StorageServerException("LogDataReportImp:300", p_context);
	  }

	  String[] l_cols = getColumns(p_context);
	  for (int i=0; i<l_cols.length; i++) 
	      l_cols_list.add(l_msgBun.getString(l_cols[i]));

	  // The key array has the same length as the list, so toArray fills it in place and returns
	  // that same array, now holding translated names. getColumns makes a fresh array on each
	  // call, so no shared state changes.
	  return (String[])l_cols_list.toArray(l_cols);
      }


     /**
      * Gets the <D:where> element (audit actions, principals and dates) of the report query.
      */
      protected String getWhereClauseDasl(Context p_context) throws BridelinException {
	  StringBuffer l_strBuf = new StringBuffer();
	  
	  l_strBuf.append("<D:where>");

	  ActionType[] l_auditActions = getAuditedActions();
	  if (l_auditActions != null && l_auditActions.length > 0) {
	      for (int i = 0; i < l_auditActions.length; i++) {
		  // The event mapper gives the internal ID for the action's class. When one exists, that
		  // ID alone is written as the value and no type attribute is added.
		  String l_strInternalID = RecordsManagement5015EventMapper.getInternalActionID(l_auditActions[i].getClass());

	          l_strBuf.append("<X:").append(AUDIT_ACTION_PROPERTY_NAME);
	          l_strBuf.append(" ").append(ATTR_VALUE).append("=\"");

		  if (l_strInternalID == null)
		      {
			  // Since no mapping exists for the ActionType to an internal ID (XY_...)
			  // we will have to use the alternate method of specifying the actionType
			  // via its type.
			  // 
			  // They will be created by passing the <value> as the type and 
			  // use the attribute "type" to create the appropriate ActionType
			  // type=g - Global
			  // type=f - File
			  l_strBuf.append(ServletUtil.makeHtmlSafe(l_auditActions[i].getType()));
			  // For an unmapped file action of type T, this writes value T followed by type f.
			  // parseLogReportDefinition then rebuilds it as an ArchiverFileAction of type T.
			  l_strBuf.append("\" ").append(ATTR_TYPE).append("=\"");
			  if (l_auditActions[i] instanceof FileActionType)
			      l_strBuf.append(TYPE_FILE);
			  else
			      l_strBuf.append(TYPE_GLOBAL);

		      }
		  else
		      {
			  l_strBuf.append(l_strInternalID);
		      }

	          l_strBuf.append("\"/>");
	      }
	  }

	  String[] l_auditPrincipalIDs = getAuditedPrincipalIDs();
	  if (l_auditPrincipalIDs != null && l_auditPrincipalIDs.length > 0) {
	      for (int i = 0; i < l_auditPrincipalIDs.length; i++) {
                  // A principal that is found is written as a principal URL, but only when the
                  // context is a servlet context. Otherwise the raw ID is written inside CDATA.
                  // The same test is repeated for the opening tag, the content and the closing
                  // tag, so the element pair always matches.
                  Principal l_principal = PrincipalManager.findPrincipal(l_auditPrincipalIDs[i]);
                  if (l_principal != null && p_context instanceof BridelinServletContext) {
	              l_strBuf.append("<X:").append(AUDIT_PRINCIPAL_URL_PROPERTY_NAME).append(">");
	          } else {
	              l_strBuf.append("<X:").append(AUDIT_PRINCIPAL_PROPERTY_NAME).append(">");
		  }

                  if (l_principal != null && p_context instanceof BridelinServletContext) {
                      String l_principalURL = l_principal.getPrincipalURL((BridelinServletContext)p_context);
		      l_strBuf.append(l_principalURL);
		  } else {
	              // The CDATA text becomes the element's first child, which
	              // parseLogReportDefinition reads back as the principal ID.
	              l_strBuf.append("<![CDATA[" + l_auditPrincipalIDs[i] + "]]>");
		  }

                  if (l_principal != null && p_context instanceof BridelinServletContext) {
	              l_strBuf.append("</X:").append(AUDIT_PRINCIPAL_URL_PROPERTY_NAME).append(">");
	          } else {
	              l_strBuf.append("</X:").append(AUDIT_PRINCIPAL_PROPERTY_NAME).append(">");
		  }
	      }
	  }

	  // Dates are written as ISO 8601 strings, and the parsers read them back with
	  // WebdavUtil.convertISO8601ToTimeStamp.
	  if (getStartDate() != null) {
	      l_strBuf.append("<X:").append(AUDIT_START_DATE_PROPERTY_NAME);
	      l_strBuf.append(" ").append(ATTR_VALUE).append("=\"");
	      l_strBuf.append(ServletUtil.formatDateToISO8601(getStartDate()));
	      l_strBuf.append("\"/>");
	  }
	  if (getEndDate() != null) {
	      l_strBuf.append("<X:").append(AUDIT_END_DATE_PROPERTY_NAME);
	      l_strBuf.append(" ").append(ATTR_VALUE).append("=\"");
	      l_strBuf.append(ServletUtil.formatDateToISO8601(getEndDate()));
	      l_strBuf.append("\"/>");
	  }

	  l_strBuf.append("</D:where>");
	  
	  return l_strBuf.toString();
      }


    /**
      * Initializes this object from a logreport element  
      * sets all of the fields (vserver, directory, audit params) accordingly
      */
     protected void parseLogReportDefinition(Element p_elemLogReport, Context p_context) throws BridelinException {

	 String l_fromFullPath = null;
	 String l_fromVServerName = null;

         // getElementsByTagName matches the qualified name, so only an element written with the X
         // prefix is found. Only the first match and its first child's text are used.
         NodeList l_vserverNodeList = p_elemLogReport.getElementsByTagName("X:vserver");
         if (l_vserverNodeList.getLength() > 0) {
             Node l_vserverNode = l_vserverNodeList.item(0);
             if (l_vserverNode.getChildNodes().getLength() > 0) {
	         l_fromVServerName = l_vserverNode.getFirstChild().getNodeValue(); 
		 // An empty or absent name leaves m_vServer unchanged, which for the XML constructor means
		 // null and the exception below.
		 if ((l_fromVServerName != null) && (!l_fromVServerName.equals(""))) {
		     m_vServer = VirtualServer.find(l_fromVServerName);
		 }
             }
         }

         if ( m_vServer == null )
	     throw new InternalException("LogDataReportImpl:474  null virtual server");

         NodeList l_localpathNodeList = p_elemLogReport.getElementsByTagName("X:localpath");
         if (l_localpathNodeList.getLength() > 0) {
             Node l_localpathNode = l_localpathNodeList.item(0);
             if (l_localpathNode.getChildNodes().getLength() > 0) {
	         l_fromFullPath = l_localpathNode.getFirstChild().getNodeValue();
		 if (l_fromFullPath != null) {
		     // Reverses the string2HttpSafe encoding that getReportXML applies to the path.
		     l_fromFullPath = ServletUtil.httpURISafe2String(l_fromFullPath);
                 }
             }
         }

         // The path is kept only when it resolves to a directory, checked under an admin context
         // from the no-argument overload rather than p_context. Otherwise the field is reset to
         // null and the report is not limited to a directory.
         if ((l_fromFullPath != null) && (!l_fromFullPath.equals(""))) {
             m_fromDirectoryFullPath = l_fromFullPath;
	     FileSystemDirectory l_dir = this.getReportFromDirectory();
	     if (l_dir == null)
	         m_fromDirectoryFullPath = null;
	 }

	 NodeList l_whereNodeList = p_elemLogReport.getElementsByTagName("D:where");
	 // Only the direct children of the first D:where element are scanned, not deeper descendants.
	 NodeList l_whereChildren = l_whereNodeList.item(0).getChildNodes(); 

	 ArrayList l_auditActionList = new ArrayList();
	 ArrayList l_auditPrincipalIDList = new ArrayList();
         for (int i = 0; i < l_whereChildren.getLength(); i++) {
	    Node l_child = l_whereChildren.item(i);

	    if (AUDIT_ACTION_PROPERTY_NAME.equals(l_child.getLocalName())) {
	        // The value attribute is read from every audit-action element. An empty value skips
	        // the element, so it adds no action.
	        String l_propValue = l_child.getAttributes().getNamedItem(ATTR_VALUE).getNodeValue();
		if ((l_propValue != null) && (!l_propValue.equals(""))) {
		    Node l_nodeType = l_child.getAttributes().getNamedItem(ATTR_TYPE);
		    if (l_nodeType != null)
		        {
			    // Instructions on why this routine is needed reside near the top of this source file.
			    String l_strType = l_nodeType.getNodeValue();
			    if (TYPE_GLOBAL.equals(l_strType))
			        l_auditActionList.add(new ArchiverGlobalAction(l_propValue));
			    else if (TYPE_FILE.equals(l_strType))
			        l_auditActionList.add(new ArchiverFileAction(l_propValue));
			    else
			        throw new InternalException("LogDataReeportImpl:533 - Invalid ActionType specified.");
			}
		    else
		        {
			    // With no type attribute, the value must be an internal ID known to the event
			    // mapper. The class it maps to is then created through its no-argument
			    // constructor.
			    Class l_classActionType = RecordsManagement5015EventMapper.getActionClass(l_propValue);
			    if (l_classActionType == null)
				throw new InternalException("LogDataReeportImpl:549 - Invalid ActionType specified.");

			    try
				{
				    l_auditActionList.add(l_classActionType.newInstance());
				}
			    catch (IllegalAccessException l_exIllegalAccess)
				{
				    throw new InternalException("LogDataReportImpl:543 - Invalid ActionType specified.", l_exIllegalAccess);
				}
			    catch (InstantiationException l_exInst)
				{
				    throw new InternalException("LogDataReportImpl:545 - Invalid ActionType specified.", l_exInst);
				}
			}
	        }
	    } else if (AUDIT_PRINCIPAL_PROPERTY_NAME.equals(l_child.getLocalName())) {
	        // The element's first child, usually the CDATA text, is taken as the principal ID as
	        // is.
	        String l_propValue = l_child.getFirstChild().getNodeValue();
	        l_auditPrincipalIDList.add(l_propValue);

	    } else if (AUDIT_PRINCIPAL_URL_PROPERTY_NAME.equals(l_child.getLocalName())) {
	        String l_propValue = l_child.getFirstChild().getNodeValue();
                // The URL is resolved back to a principal ID. A URL that matches no principal is
                // skipped, so it adds no filter entry.
                Principal l_principal = PrincipalManager.findPrincipalByURL(l_propValue, p_context);
		if (l_principal != null) {
		    l_auditPrincipalIDList.add(l_principal.getPrincipalID());
		}
	    } else if (AUDIT_START_DATE_PROPERTY_NAME.equals(l_child.getLocalName())) {
	        String l_propValue = l_child.getAttributes().getNamedItem(ATTR_VALUE).getNodeValue();
		if ((l_propValue != null) && (!l_propValue.equals("")))
		    m_startDate = WebdavUtil.convertISO8601ToTimeStamp(l_propValue);
	    } else if (AUDIT_END_DATE_PROPERTY_NAME.equals(l_child.getLocalName())) {
	        String l_propValue = l_child.getAttributes().getNamedItem(ATTR_VALUE).getNodeValue();
		if ((l_propValue != null) && (!l_propValue.equals("")))
		    m_endDate = WebdavUtil.convertISO8601ToTimeStamp(l_propValue);
	    }
         } 

	 // Arrays are assigned only when at least one entry was parsed, so an empty where clause
	 // leaves both fields null.
	 if (!l_auditPrincipalIDList.isEmpty()) {
	    m_principals = (String[])l_auditPrincipalIDList.toArray(new String[0]);
	  }   

	 if (!l_auditActionList.isEmpty()) {
	    m_actions = (ActionType[])l_auditActionList.toArray(new ActionType[0]);
	  }   
     }


    /**
      * Initializes this object from a searchrequest element  
      * sets all of the fields (vserver, directory, audit params) accordingly
      */
     protected void parseSearchResultDefinition(Element p_elemSearchRequest, Context p_context) throws BridelinException {
	 // Clears the filter fields before parsing. m_fromDirectoryFullPath is not cleared and is
	 // changed only by a valid localpath.
	 m_actions = null;
	 m_principals = null;
	 m_startDate = null;
	 m_endDate = null;

	 String l_fromFullPath = null;
	 String l_fromVServerName = null;

         NodeList l_vserverNodeList = p_elemSearchRequest.getElementsByTagName("X:vserver");
         if (l_vserverNodeList.getLength() > 0) {
             Node l_vserverNode = l_vserverNodeList.item(0);
             if (l_vserverNode.getChildNodes().getLength() > 0) {
	         l_fromVServerName = l_vserverNode.getFirstChild().getNodeValue(); 
		 if ((l_fromVServerName != null) && (!l_fromVServerName.equals(""))) {
		     m_vServer = VirtualServer.find(l_fromVServerName);
		 }
             }
         }

         if ( m_vServer == null )
	     throw new InternalException("LogDataReportImpl:615  null virtual server");

         NodeList l_localpathNodeList = p_elemSearchRequest.getElementsByTagName("X:localpath");
         if (l_localpathNodeList.getLength() > 0) {
             Node l_localpathNode = l_localpathNodeList.item(0);
             if (l_localpathNode.getChildNodes().getLength() > 0) {
	         l_fromFullPath = l_localpathNode.getFirstChild().getNodeValue();
		 if (l_fromFullPath != null) {
		     l_fromFullPath = ServletUtil.httpURISafe2String(l_fromFullPath);
                 }
             }
         }

         if ((l_fromFullPath != null) && (!l_fromFullPath.equals(""))) {
             m_fromDirectoryFullPath = l_fromFullPath;
	     FileSystemDirectory l_dir = this.getReportFromDirectory();
	     if (l_dir == null)
	         m_fromDirectoryFullPath = null;
	 }

	 // The first D:where element must contain a child whose lowercased node name is d:and, or an
	 // InternalException is thrown.
	 NodeList l_whereNodeList = p_elemSearchRequest.getElementsByTagName("D:where");
	 NodeList l_whereChildren = l_whereNodeList.item(0).getChildNodes(); 

	 Node l_andNode = null;
	 for (int i = 0; i < l_whereChildren.getLength(); i++) {
	     if (l_whereChildren.item(i).getNodeName().toLowerCase().equals("d:and")) {
		 l_andNode = l_whereChildren.item(i);
		 break;
	     }
	 }

	 if (l_andNode == null)
	     throw new InternalException("l_andNode should not be null here: " + p_elemSearchRequest.getTagName());

	 NodeList l_andChildren = l_andNode.getChildNodes();
	 String l_propName = null;
	 String l_propValue = null;

	 //add all of the children of the d:and
	 ArrayList l_auditActionList = new ArrayList();
	 ArrayList l_auditPrincipalIDList = new ArrayList();
         for (int i = 0; i < l_andChildren.getLength(); i++) {
	     Node l_child = l_andChildren.item(i);

	     // A d:or element carries the alternatives: several actions and several principals, each
	     // in its own d:eq. Date conditions inside a d:or are not read.
	     if (l_child.getNodeName().toLowerCase().equals("d:or")) {
		 NodeList l_op_list = l_child.getChildNodes();
		 for (int j = 0; j < l_op_list.getLength(); j++) {		 
		     Node l_op = l_op_list.item(j);
		     if ("d:eq".equals(l_op.getNodeName().toLowerCase())) {
			 NodeList l_opChildren = l_op.getChildNodes();
			 for (int k = 0; k < l_opChildren.getLength(); k++) {
			     Node l_item = l_opChildren.item(k);
			     if (l_item.hasChildNodes()) {
				 if (l_item.getNodeName().toLowerCase().equals("d:prop")) {
					 // The property name is the node name of the first element inside d:prop,
					 // prefix included, for example X:audit-action, and it is lowercased before
					 // comparing.
					 l_propName = l_item.getFirstChild().getNodeName();
				 } else if (l_item.getNodeName().toLowerCase().equals("d:literal")) {
					 l_propValue = l_item.getFirstChild().getNodeValue();
				 }
			     }
			 }

			 // since we're in a d:or element (stored outside the loop)
			 // its possible to have multiple actions, and multiple principals.
			 if (l_propName.toLowerCase().equals("x:" + AUDIT_ACTION_PROPERTY_NAME) && (l_propValue != null) && (!l_propValue.equals(""))) {
			     try {
				     // In this form the literal is a fully qualified class name, not an internal
				     // ID. It is loaded without class initialization through this class's loader
				     // and must implement ActionType before an instance is created.
				     Class l_actionClass = Class.forName(l_propValue, false, LogDataReportImpl.class.getClassLoader());
				     if (!ActionType.class.isAssignableFrom(l_actionClass))
					 throw new InternalException("LogDataReportImpl:690 - Invalid action class specified.");
				     ActionType l_action = (ActionType)l_actionClass.newInstance();
				     l_auditActionList.add(l_action);
			     } catch (ClassNotFoundException l_exClassNotFound) {
				     throw new InternalException("LogDataReportImpl:692 - Invalid action class specified.", l_exClassNotFound);
			     } catch (IllegalAccessException l_exIllegalAccess) {
				     throw new InternalException("LogDataReportImpl:694 - Invalid action class specified.", l_exIllegalAccess);
			     } catch (InstantiationException l_exInst) {
				     throw new InternalException("LogDataReportImpl:696 - Invalid action class specified.", l_exInst);
			     }
			 } else if (l_propName.toLowerCase().equals("x:" + AUDIT_PRINCIPAL_PROPERTY_NAME)) {
				 l_auditPrincipalIDList.add(l_propValue);
			 } else if (l_propName.toLowerCase().equals("x:" + AUDIT_PRINCIPAL_URL_PROPERTY_NAME)) {
	                 Principal l_principal = PrincipalManager.findPrincipalByURL(l_propValue, p_context);
			 if (l_principal != null) {
				 l_auditPrincipalIDList.add(l_principal.getPrincipalID());
			 }
			 }
		     }
		 }
	     } else if (l_child.getNodeName().toLowerCase().equals("d:eq")) {
		 NodeList l_childProps = l_child.getChildNodes();
	     for (int k = 0; k < l_childProps.getLength(); k++) {
		     Node l_item = l_childProps.item(k);
		     if (l_item.hasChildNodes()) {
			 if (l_item.getNodeName().toLowerCase().equals("d:prop")) {
				 l_propName = l_item.getFirstChild().getNodeName();
			 } else if (l_item.getNodeName().toLowerCase().equals("d:literal")) {
				 l_propValue = l_item.getFirstChild().getNodeValue();
			 }
		     }
	     }

		 if (l_propName.toLowerCase().equals("x:" + AUDIT_START_DATE_PROPERTY_NAME) && (l_propValue != null) && (!l_propValue.equals("")))
		     m_startDate = WebdavUtil.convertISO8601ToTimeStamp(l_propValue);
		 else if (l_propName.toLowerCase().equals("x:" + AUDIT_END_DATE_PROPERTY_NAME) && (l_propValue != null) && (!l_propValue.equals("")))
		     m_endDate = WebdavUtil.convertISO8601ToTimeStamp(l_propValue);
	     }
         } 

	 if (!l_auditPrincipalIDList.isEmpty()) {
	    m_principals = (String[])l_auditPrincipalIDList.toArray(new String[0]);
	  }   

	 if (!l_auditActionList.isEmpty()) {
	    m_actions = (ActionType[])l_auditActionList.toArray(new ActionType[0]);
	  }   
     }

    /**
     * Transforms a LoggedAction into a row of the audit log
     * format: type   userID   userLocation   userDisplayName   filename   fileFullPath   vserverName
     *         time   objectName   extraType   extraInfo
     */
    private String getActionString(LoggedAction p_loggedAction, Context p_context) throws BridelinException {
         // Builds one report row of eleven quoted fields, in the same order as getColumns, each
         // followed by a comma.
         String l_return = "";
         char quote = '\"';

	 String l_langCode = p_context.getContextUser().getLanguageCode();
	  
	 // The bundle is looked up again for each row, and a missing bundle fails the whole run.
	 MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);

	 if (l_msgBun == null) {
	     throw new StorageServerException("LogDataReportImp:613", p_context);
	 }
         // The logged action type is used directly as a bundle key to get its display text.
         l_return += quote + l_msgBun.getString(p_loggedAction.getType()) + quote + ',';
                             
         String l_principalID = p_loggedAction.getPrincipalID();
         String l_userString = null;

         Principal l_principal = PrincipalManager.findPrincipal(l_principalID);
         if (l_principal != null) {
             // The three user fields are joined with quote, comma, quote, so this one string fills
             // three columns once the outer quotes are added. A location is written only for
             // UserBase principals.
             l_userString = escapeQuotes(l_principal.getID()) + "\",\"" + 
			    ((l_principal instanceof UserBase) ? escapeQuotes(((UserBase)l_principal).getLocation()) : "") + "\",\"" + 
			    escapeQuotes(l_principal.getDisplayName());
         
         } else {
		// The fields are tried in order: first the principal found now, then the user data stored
		// with the action, then the bare principal ID with empty location and display name.
		if (p_loggedAction.getUserID() != null)
                    l_userString = escapeQuotes(p_loggedAction.getUserID()) + "\",\"" + escapeQuotes(p_loggedAction.getUserLocation()) + "\",\"" +
			    escapeQuotes(p_loggedAction.getDisplayName());
		else  
                    l_userString = escapeQuotes(l_principalID) + "\",\"" + "" + "\",\"" +
			    ""; //do not default to using IDs here as display name
         }

         String l_fullpath = p_loggedAction.getFullPath();
         String l_name = "";
         // The file column is the base name of the full path, and a null path leaves both columns
         // empty.
         if (l_fullpath != null)
             l_name = FileSystemUtil.getBaseName(l_fullpath);
         else
             l_fullpath = "";

         l_return += quote + l_userString + quote + ',';
         l_return += quote + escapeQuotes(l_name) + quote + ',';
         l_return += quote + escapeQuotes(l_fullpath) + quote + ',';

         String l_vserver_name = "";
         if (p_loggedAction.getVirtualServer() != null)
              l_vserver_name = p_loggedAction.getVirtualServer().getName();
         l_return += quote + escapeQuotes(l_vserver_name) + quote + ','; 
         // The event date is formatted with the date format of the calling user.
         l_return += quote + p_context.getContextUser().getDateFormat().format(p_loggedAction.getEventDate()) + quote + ',';
                             
	 String l_objectName = LogDataReportUtil.getObjectName(p_loggedAction,p_context);
	 if (l_objectName==null) l_objectName = 	"";
 	 l_return += quote + escapeQuotes(l_objectName) + quote + ',';

	 String l_extraType = "";
	 String l_extraInfo = "";

	 // When the map has entries, only the first key its iterator yields becomes the extra type,
	 // and its value becomes the extra info.
	 HashMap l_extraInfoMap = LogDataReportUtil.getExtraInfoDataToPrintForLoggedAction(p_loggedAction);
	 
	 if ((l_extraInfoMap != null) && (!l_extraInfoMap.isEmpty())) {
	     Iterator l_it = l_extraInfoMap.keySet().iterator();
	     if (l_it.hasNext()) {
		 l_extraType = (String) l_it.next();
		 l_extraInfo = (String) l_extraInfoMap.get(l_extraType);
	     }
	 }
         // Both extra fields are passed through the message bundle as keys before they are
         // written.
         l_return += quote + escapeQuotes(l_msgBun.getString(l_extraType)) + quote + ','; 
         l_return += quote + escapeQuotes(l_msgBun.getString(l_extraInfo)) + quote + ',';

         return l_return;

    }

    /**
     * Doubles the quotes of a value written inside a quoted field, so the row keeps its columns.
     */
    private static String escapeQuotes(String p_value) {
         // Doubles each double quote, so a"b becomes a""b and stays inside one quoted field.
         return (p_value == null) ? null : p_value.replace("\"", "\"\"");
    }

    private FileSystemDirectory getReportFromDirectory() throws BridelinException {
	FileSystemDirectory l_return = null;

	Context l_context = null;
	try {
	    // Gets a separate admin context just for the directory lookup, and rolls it back in the
	    // finally block even when the lookup throws.
	    l_context = AdminUtil.getContextForAdmin("LogDataReportImpl:707");
	    l_return = getReportFromDirectory(l_context);    
	} finally {
	    if (l_context!=null) {
	       l_context.rollbackContext();
	       l_context = null;
	   }
	}

	return l_return;
    }


    private FileSystemDirectory getReportFromDirectory(Context p_context) throws BridelinException {
         FileSystemDirectory l_return = null;

	 // Returns a directory only when the path is non-empty, a server is set and the found entry is
	 // a FileSystemDirectory. A missing path or a plain file gives null.
	 if ((m_fromDirectoryFullPath != null) && (!m_fromDirectoryFullPath.equals("")) && (m_vServer != null)) {
	     FileSystemEntry l_entry = FileSystem.findEntry(m_vServer, m_fromDirectoryFullPath, false, p_context);	     
	     if (l_entry!=null && l_entry instanceof FileSystemDirectory)
		l_return = (FileSystemDirectory)l_entry;
	 }

	 return l_return;
    }

 }
