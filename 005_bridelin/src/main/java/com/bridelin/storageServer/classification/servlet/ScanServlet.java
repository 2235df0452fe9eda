/*
 * Serves a scanning client over HTTP. GET requests are dispatched on the action parameter to
 * handlers that each write a small XML reply: configuration lists, the date pattern, the home
 * directory, batch and barcode file lookups, class assignment or logout. A POST uploads one
 * multipart file and can classify it and fill its class properties from the form fields. Every
 * request builds a context through ContextFactory and commits it after the work succeeds. On any
 * exception it rolls the context back and answers with an Error element and a status from
 * getStatusCodeForException.
 */
package com.bridelin.storageServer.classification.servlet;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.BridelinHttpServlet;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.ClassificationPermissionsException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.classification.RetentionScheduleImpl;
import com.bridelin.storageServer.permissions.AccessControlTemplateImpl;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBridge;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager5;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.MultipartContentHandler;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no per-request state: every handler is static and receives the request's context, so
 * nothing is kept in fields between calls.
 */
public class ScanServlet extends BridelinHttpServlet
{
	/*==================================================
	 | CLASSIFICATION ACTIONS 
	 *==================================================*/
	private static final String ACTION_GET_CONFIG_XML = "getconfigxml";
	/**
	 * Values of the action query parameter, matched case-sensitively with equals in doGet; any
	 * other value ends in a StorageServerException and so a 400 reply.
	 */
	private static final String ACTION_IS_RMUSER      = "isrmuser";
	private static final String ACTION_GET_DATEFORMAT = "getdateformat";
	private static final String ACTION_GET_NEXT_BATCH_FILE = "getnextbatchfile";
	private static final String ACTION_GET_HOME_DIR   = "gethomedir";
	private static final String ACTION_SET_DOCUMENT_CLASS = "setclass";
	private static final String ACTION_GET_BARCODE_FILE   = "getbarcodefile";
	private static final String ACTION_LOGOUT         = "logout";
	
	
	/*==================================================
	 | CONSTANTS USED BY getconfigxml ACTIONS 
	 *==================================================*/
	private static final String TYPE_DOCUMENT_CLASSES           = "class";
	/**
	 * Values of the type parameter read by printXMLConfiguration for the getconfigxml action; each
	 * selects one list written inside MainRootConfig.
	 */
	private static final String TYPE_DOCUMENT_CLASS_PROPERTIES  = "property";
	private static final String TYPE_RETENTION_SCHEDULES        = "retention";
	

	/**
	 * Registers this class's version header with ClassVersionCache once, when the class is loaded.
	 */
	static 
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/classification/servlet/ScanServlet.java,v 51.14 2007/01/24 19:22:55 devuser Exp $");
	}
	
	
	public ScanServlet()
	{
	}
	
	
	/**
	 * Runs one action per GET and always answers with the XML header followed by either the
	 * action's reply or an Error element. Output goes to an in-memory buffer first, so the finally
	 * block can set the status and Content-Length before any body byte is sent.
	 */
	public void doGet(HttpServletRequest p_req, HttpServletResponse p_res) throws ServletException, IOException
	{
		if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:94", "GET Request to ["+p_req.getRequestURI()+"] with query string ["+p_req.getQueryString()+"]");
		
		// Kept outside the try: if the context cannot be built, the ServletException leaves doGet
		// before any XML reply exists.
		BridelinServletContext l_context = initContext(p_req, p_res);
		
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		// The writer flushes on each println, and every reply written here ends with a println, so
		// l_bytes.size() in the finally block counts the whole body.
		PrintWriter l_out = getPrintWriter(l_bytes);

		l_out.println(Xml.XML_HEADER);
				
		// A missing action defaults to "NONE", which matches no branch and so reaches the
		// invalid-action exception.
		String l_action = getAction(p_req);
		
		if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:105", "Found Action ["+l_action+"]");
		
		try
		{
			if (l_action.equals(ACTION_GET_CONFIG_XML))
			{
				printXMLConfiguration(l_out, l_context);
			}
			else if (l_action.equals(ACTION_IS_RMUSER))
			{
				printSuccessXML(l_out, canUseClassification(l_context) );
			}
			else if (l_action.equals(ACTION_GET_DATEFORMAT))
			{
				printDateFormat(l_out, l_context);
			}
			else if (l_action.equals(ACTION_GET_HOME_DIR))
			{
				printSuccessXML(l_out, l_context.getContextUser().getHomeDirectoryName());
			}
			else if (l_action.equals(ACTION_GET_NEXT_BATCH_FILE))
			{
				printNextBatchFile(l_out, l_context);
			}
			else if (l_action.equals(ACTION_SET_DOCUMENT_CLASS))
			{
				setDocumentClass(l_out, l_context);
			}
			else if (l_action.equals(ACTION_GET_BARCODE_FILE))
			{
				printBarcodeFile(l_out, l_context);
			}
			else if (l_action.equals(ACTION_LOGOUT))
			{
				invalidateSession(l_out, l_context);
			}
			else
			{
				throw new StorageServerException("ScanServlet:101 Invalid Action: "+l_action, l_context);
			}
			// Committed only after the handler has returned without throwing, so any change such
			// as a new document class on a file becomes permanent only here.
			l_context.commitContext();
			p_res.setStatus(HttpServletResponse.SC_OK);
			if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:135", "GET Request Handled without Errors, returning status "+HttpServletResponse.SC_OK);
		}
		catch (Exception l_e)
		{
			// A failure during rollback is swallowed so the original exception still decides the
			// status and message.
			try { l_context.rollbackContext(); } catch (Exception l_e2) {}
			int l_status = getStatusCodeForException(l_e);
			// Only exceptions that map to 400 are logged; quota, lock, permission and duplicate
			// cases return their own status without a log entry.
			if (l_status == HttpServletResponse.SC_BAD_REQUEST)
			{
				ScanServletLog.logInfo("ScanServlet:150", "Caught Exception Handling GET Request.", l_e);
			}
			// False keeps the stack trace out of the reply sent to the client.
			printException(l_out, l_e, false);
			p_res.setStatus(l_status);
		}
		finally
		{
			// Runs on both paths, after the status has been set, and sends the buffered body with
			// its exact length.
			p_res.setHeader( "Date", WebdavUtil.formatHTTPDate(ServletUtil.getGMT()) );
			p_res.setContentType(Xml.XML_CONTENT_TYPE);
			p_res.setContentLength(l_bytes.size());	
			l_bytes.writeTo( p_res.getOutputStream() );
			p_res.flushBuffer();
		}
	}
	
	
	/**
	 * Accepts one multipart upload and creates the file in the target directory, optionally with a
	 * document class and its properties. Success answers 200 with no body; failure answers with
	 * the same XML Error body as GET.
	 */
	public void doPost(HttpServletRequest p_req, HttpServletResponse p_res) throws ServletException, IOException 
	{

		if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:160",  "POST Request to ["+p_req.getRequestURI()+"] with query string ["+p_req.getQueryString()+"]");
		
		BridelinServletContext l_context = initContext(p_req, p_res);
		
		try
		{
			// A non-multipart POST becomes a StorageServerException, which the catch maps to 400.
			if ( !MultipartContentHandler.isMultipartRequest(p_req) )
			{
				throw new StorageServerException("ScanServlet:175 - Invalid Post Request.", l_context);
			}
			
			MultipartContentHandler l_handler = new MultipartContentHandler(p_req);
			
			String l_filename          = l_handler.getSuggestedFileName();
			String l_contentType       = l_handler.getContentType();
			
			// targetpath names the parent directory; docClass is optional, and when missing or
			// empty the file is created without a class.
			String l_parentDirectory   = l_handler.getParameterValue("targetpath");
			String l_docClassName      = l_handler.getParameterValue("docClass");
			
			if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:170", 	"Filename: "           + l_filename 
																				  + "\nContentType: "        + l_contentType 
																				  + "\nParent Directory: "   + l_parentDirectory 
																				  + "\nDocument Class: "     +	l_docClassName);
			
			// The uploaded content stream is handed to CreateFileData, so createFile reads the
			// file body from the request.
			InputStream l_in = l_handler.getNextInputStream();

			CreateFileData l_filedata = new CreateFileData(l_context.getVirtualServer(), l_parentDirectory, l_filename, l_contentType, l_context.getContextUser().getPrincipalID(), l_in);

			DocumentClass l_docClass = null;
			if (l_docClassName != null && l_docClassName.length() > 0)
			{
				// The class is set on the file data before creation, so the file is created
				// already classified; if the lookup returns null, the property step below is
				// skipped.
				l_docClass = ClassificationManager.findDocumentClass(l_docClassName, l_context.getVirtualServer(), l_context);
				l_filedata.setDocumentClass(l_docClass);
			}
			
			FileSystemFile l_file = FileSystem.createFile(l_filedata, l_context);
			
			if (l_docClass != null)
			{
				//a document class was given, so set its properties from the posted parameters
				setClassificationProperties(l_file, l_docClass.getDocumentClassProperties(), l_handler, l_context);
			}
			   
			// File creation and all property writes are committed together here; if any property
			// conversion throws first, the catch rolls the context back instead.
			l_context.commitContext();
			
			p_res.setStatus(HttpServletResponse.SC_OK);
			if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:215", "POST Request Handled without Errors, returning status "+HttpServletResponse.SC_OK+".");
		}
		catch (Exception l_e)
		{
			try { l_context.rollbackContext(); } catch (Exception l_e2) {}
			int l_status = getStatusCodeForException(l_e);
			if (l_status == HttpServletResponse.SC_BAD_REQUEST)
			{
				ScanServletLog.logInfo("ScanServlet:220", "Caught Exception Handling POST Request.", l_e);
			}
			
			// The body is built only on this path because a successful POST writes none.
			ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
			PrintWriter l_out = getPrintWriter(l_bytes);
			l_out.println(Xml.XML_HEADER);
			printException(l_out, l_e, false);
			p_res.setStatus(l_status);			
			p_res.setContentLength(l_bytes.size());	
			l_bytes.writeTo( p_res.getOutputStream() );
			p_res.flushBuffer();
		}
		finally
		{
			// On the success path these, with the status, are the only headers added, since no
			// body is written.
			p_res.setHeader( "Date", WebdavUtil.formatHTTPDate(ServletUtil.getGMT()) );
			p_res.setContentType(Xml.XML_CONTENT_TYPE);
		}
	}
	
	
	
	
	
	
	/*==================================================
	 | METHODS CALLED BY doGet() AND doPost()
	 *==================================================*/
	/**
	 *  Gets the servlet context for the request.  If there were any errors,
	 *  a ServletException will be thrown.
	 */
	private static BridelinServletContext initContext(HttpServletRequest p_req, HttpServletResponse p_res) throws ServletException
	{
		try
		{
			return ContextFactory.create(p_req, p_res, null);
		}
		catch (BridelinException l_xe)
		{
			// Wrapping the library exception lets doGet and doPost declare only ServletException
			// and IOException.
			throw new ServletException("ScanClientServlet:250 - Error Initializing ServletContext.", l_xe);
		}
	}

	
	
	/*==================================================
	 | HELPER UTILITIES 
	 *==================================================*/
	private static PrintWriter getPrintWriter(ByteArrayOutputStream p_bytes) throws ServletException
	{
		try
		{
			// UTF-8 encoder with autoflush on println; callers depend on this when they read the
			// byte count of p_bytes.
			PrintWriter l_out = new PrintWriter(new OutputStreamWriter(p_bytes, "UTF8"), true);
			return l_out;
		}
		catch (Exception l_e)
		{
			throw new ServletException("ScanClientServlet:260", l_e);
		}
	}
	
	
	/**
	 * Wraps the list chosen by the type parameter in a MainRootConfig element. A missing type
	 * (default "NONE") or an unknown type throws after the opening tag has already been written to
	 * the buffer.
	 */
	private static void printXMLConfiguration(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		p_out.println("<MainRootConfig>");	

		String l_type = getType(p_context.getHttpServletRequest());
		
		if (l_type.equals(TYPE_DOCUMENT_CLASSES))
		{
			// target is optional; null lists every document class of the virtual server instead of
			// one directory's allowed classes.
			String l_targetDirectory = getTarget(p_context.getHttpServletRequest());
			printDocumentClassXML(l_targetDirectory, p_out, p_context);
		}
		else if (l_type.equals(TYPE_RETENTION_SCHEDULES))
		{
			printRetentionScheduleXML(p_out, p_context);
		}
		else if (l_type.equals(TYPE_DOCUMENT_CLASS_PROPERTIES))
		{
			printDocumentClassPropertyXML(p_out, p_context);
		}
		else
		{
			throw new StorageServerException("ScanServlet:280 Invalid xmlconfig type", p_context);
		}
		
		p_out.println("</MainRootConfig>");
	}
	
	
	/**
	 * Writes one Class element per document class with its description, the IDs and mandatory
	 * flags of its properties, its retention schedule ID and an empty Acl. With a target
	 * directory, only that directory's allowed classes are listed and its default class is
	 * flagged; without one, all classes are listed and none is flagged.
	 */
	private static void printDocumentClassXML(String p_targetDirectory, PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		DocumentClass[] l_docClasses = null;
		DocumentClass   l_defaultDocClass = null;
		
		if (p_targetDirectory != null)
		{
			FileSystemEntry l_targetDirectory = FileSystem.findEntry(p_context.getVirtualServer(), p_targetDirectory, false, p_context);
			// A null lookup result also fails the instanceof test, so a missing target and a file
			// target both end in the exception branch.
			if (l_targetDirectory instanceof FileSystemDirectory)
			{
				l_docClasses = ((FileSystemDirectory)l_targetDirectory).getAllowedDocumentClasses();
				l_defaultDocClass = ((FileSystemDirectory)l_targetDirectory).getDefaultAllowedDocumentClass();
			}
			else
			{
				throw new StorageServerException("Invalid target directory: "+p_targetDirectory, p_context);
			}
		}
		else
		{
			l_docClasses = ClassificationManager.getAllDocumentClasses(p_context.getVirtualServer(), p_context);			
		}

		// A null or empty array yields the self-closing <Classes /> element instead of an empty
		// list.
		if (l_docClasses != null && l_docClasses.length > 0)
		{
			RetentionSchedule l_retentionSchedule = null;
			DocumentClassProperty[] l_properties = null;
			
			p_out.println("  <Classes>");
			
			for (int i = 0; i < l_docClasses.length; i++)
			{
				l_retentionSchedule = l_docClasses[i].getRetentionSchedule();
				l_properties = l_docClasses[i].getDocumentClassProperties();
				
				p_out.print("    <Class Id=\"");
				// The cast to DocumentClassImpl is needed to reach getID; any other implementation
				// would raise ClassCastException, which doGet answers with 400.
				p_out.print( ((DocumentClassImpl)l_docClasses[i]).getID() );
				p_out.print("\" Name=\"");
				p_out.print( WebdavUtil.escapeXmlCharacters(l_docClasses[i].getName()) );
				
				// Uses equals, so the flag is written only when l_defaultDocClass equals this
				// class; with no target, l_defaultDocClass stays null and no class is flagged.
				if (l_defaultDocClass != null && l_defaultDocClass.equals(l_docClasses[i]) )
				{
					p_out.print("\" default=\"true");
				}
				
				p_out.println("\">");
				
				String l_desc = l_docClasses[i].getDescription();
				if (l_desc != null)
				{
					p_out.print("      <Description>");
					p_out.print( WebdavUtil.escapeXmlCharacters(l_desc) );
					p_out.println("</Description>");
				}
				else
				{
					p_out.println("      <Description />");
				}
				
				if (l_properties != null && l_properties.length > 0)
				{
					p_out.println("      <Properties>");
					for (int j = 0; j < l_properties.length; j++)
					{
						p_out.println("        <Property>");
						p_out.print(  "          <Id>");
						// The property is identified by the numeric ID of its definition, reached
						// through the DeadPropertyDefinition cast; Required is written as T or F.
						p_out.print( ((DeadPropertyDefinition)l_properties[j].getPropertyDefinition(p_context)).getID() );
						p_out.println("</Id>");
						
						p_out.print(  "          <Required>");
						p_out.print(  l_properties[j].isMandatory() ? "T" : "F"   );
						p_out.println("</Required>");
						
						p_out.println("        </Property>");
					}
					p_out.println("      </Properties>");
				}
				else
				{
					p_out.println("      <Properties />");
				}

				if (l_retentionSchedule != null)
				{
					// A class has at most one schedule, yet it is still wrapped in a Retentions
					// list element.
					p_out.println("      <Retentions>");
					p_out.print("        <Retention>");
					p_out.print(((RetentionScheduleImpl)l_retentionSchedule).getID());
					p_out.println("</Retention>");
					p_out.println("      </Retentions>");
				}
				else
				{
					p_out.println("      <Retentions />");
				}
				
				p_out.println("      <Acl />"); //TODO - fill in ACLs
				
				p_out.println("    </Class>");
			}
			
			p_out.println("  </Classes>");
		}
		else
		{
			p_out.println("  <Classes />");
		}
	}
	
	
	/**
	 * Lists every retention schedule of the virtual server with description, owner principal ID,
	 * expiration in years, months and days, the permanent flag as Y or N, and the ID of its access
	 * control template.
	 */
	private static void printRetentionScheduleXML(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		RetentionSchedule[] l_retentions = ClassificationManager.getAllRetentionSchedules(p_context.getVirtualServer(), p_context);
		
		AccessControlTemplate l_aclTemplate = null;

		p_out.println("  <Retentions>");
		
		for (int i = 0; i < l_retentions.length; i++) 
		{
			p_out.print("    <Retention Id=\"");
			p_out.print(((RetentionScheduleImpl)l_retentions[i]).getID());
			p_out.print("\" Name=\"");
			p_out.print(WebdavUtil.escapeXmlCharacters(l_retentions[i].getName()));
			p_out.println("\">");
			
			String l_desc = l_retentions[i].getDescription();
			if (l_desc != null)
			{
				p_out.print("      <Description>");
				p_out.print( WebdavUtil.escapeXmlCharacters(l_desc) );
				p_out.println("</Description>");
			}
			else
			{
				p_out.println("      <Description />");
			}
			
			String l_owner = l_retentions[i].getOwnerPrincipalID();
			if (l_owner != null)
			{
				p_out.print(  "      <Owner>");
				p_out.print(  l_owner);
				p_out.println("</Owner>");
			}
			else
			{
				p_out.println("      <Owner />");
			}
			
			p_out.println("      <Duration>");			
			p_out.println("        <Expiration>");
			
			p_out.print(  "          <Years>");
			// The three expiration parts are printed as separate numbers, exactly as the schedule
			// returns them, without converting them to a single duration.
			p_out.print( l_retentions[i].getExpirationYears() );
			p_out.println("</Years>"); 
			
			p_out.print(  "          <Months>");
			p_out.print( l_retentions[i].getExpirationMonths() );
			p_out.println("</Months>"); 
			
			p_out.print(  "          <Days>");
			p_out.print( l_retentions[i].getExpirationDays() );
			p_out.println("</Days>"); 
			
			p_out.println("        </Expiration>");			
			p_out.println("      </Duration>");			
			
			p_out.print(  "      <Permanent>");
			p_out.print(  (l_retentions[i].isPermanent()) ? "Y" : "N"   );
			p_out.println("</Permanent>");
			
			// The template's ID is reached through the AccessControlTemplateImpl cast; a null
			// template gives an empty Acl element.
			l_aclTemplate = l_retentions[i].getAccessControlTemplate();
			if (l_aclTemplate != null)
			{
				p_out.print(  "      <Acl>");
				p_out.print( ((AccessControlTemplateImpl)l_aclTemplate).getID() );
				p_out.println("</Acl>");
			}
			else 
			{
				p_out.println("<Acl />");
			}
				
			p_out.println("    </Retention>"); 
		}							

		p_out.println("  </Retentions>");
	}

	
	
	/**
	 * Lists every document-class property definition found by a wildcard search with ID, escaped
	 * name and datatype code. Its validator supplies the value choices, flagging any that equal
	 * the default, and the validator's class name.
	 */
	private static void printDocumentClassPropertyXML(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		PropertyDefinition[] l_properties = ClassificationManager.searchDocumentClassPropertyDefinitions("*", p_context.getVirtualServer(), p_context);

		PropertyDefinitionValidatorBridge l_validator = null;

		Object[] l_options = null;
		Object l_default   = null;
		String l_className = null;
		
		p_out.println("  <Properties>");

		for (int i = 0; i < l_properties.length; i++)
		{
			p_out.print("    <Property Id=\"");
			p_out.print(((DeadPropertyDefinition)l_properties[i]).getID());
			p_out.print("\" Name=\"");
			p_out.print(WebdavUtil.escapeXmlCharacters(l_properties[i].getPropertyName()));
			p_out.print("\" Datatype=\"");
			p_out.print( l_properties[i].getDatatype() );
			p_out.println("\">");

			p_out.println("      <Description />");

			// Prefers the second validator accessor and falls back to the first only when that
			// returns null.
			l_validator = l_properties[i].getPropertyDefinitionValidator2();
			if (l_validator == null)
			{				
				l_validator = l_properties[i].getPropertyDefinitionValidator();
			}			
			
			//clean out any values from a previous loop
			l_options = null;
			l_default = null;
			l_className = null;
			 
			if (l_validator != null)
			{
				l_options   = l_validator.getValueChoices();
				l_default   = l_validator.getDefaultValue();
				l_className = l_validator.getClass().getName();
				
				// The base validator's class name is replaced by null, so only other validator
				// classes are reported and the base one gives an empty Class element.
				if (l_className.equals(PropertyDefinitionValidatorBase.class.getName()))
				{
					l_className = null;
				}
			}
			
			if (l_options != null && l_options.length > 0)
			{
				p_out.println("      <Options>");
				for (int j = 0; j < l_options.length; j++)
				{
					p_out.print("        <Option");
					// Each option is compared with equals against the default, so every option
					// equal to it is flagged, and none is flagged when the default is null.
					if (l_default != null && l_default.equals(l_options[j]) ) p_out.print(" default=\"true\" "); 
					p_out.print(">");
					// String.valueOf turns a null choice into the text "null" instead of throwing.
					p_out.print(  WebdavUtil.escapeXmlCharacters(String.valueOf(l_options[j]))  );
					p_out.println("</Option>");
				}
				p_out.println("      </Options>");
			}
			else
			{
				p_out.println("      <Options />");
			}
			
			if (l_className != null)
			{
				p_out.print(  "      <Class>");
				p_out.print(  l_className );
				p_out.println("      </Class>");
			}
			else
			{
				p_out.println("      <Class />");
			}
			p_out.println("    </Property>");
		}	

		p_out.println("  </Properties>");
	}
	
	
	/**
	 * Turns the user's date order into a slash-separated pattern, e.g. order DMY gives dd/mm/yyyy.
	 * Only the first three characters of the order are read, so it must hold at least three; any
	 * other letter adds nothing, though its slash is still written.
	 */
	private static void printDateFormat(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		String l_dateOrder = ServletUtil.getDateOrder(p_context.getContextUser().getDateFormat());
		
		StringBuffer l_format = new StringBuffer();
		
		for (int i = 0; i < 3; i++)
		{
			if (l_dateOrder.charAt(i) == 'Y') l_format.append("yyyy");
			if (l_dateOrder.charAt(i) == 'M') l_format.append("mm");
			if (l_dateOrder.charAt(i) == 'D') l_format.append("dd");
			if (i < 2) l_format.append("/");
		}

		printSuccessXML(p_out, l_format.toString() );		
	}
	
	
	/**
	 * Replies with the name of the file in batchdir that has the latest creation timestamp, or
	 * false when the parameter or the directory is missing. An empty directory, or one holding
	 * only subdirectories, replies with an empty string.
	 */
	private static void printNextBatchFile(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		String l_batchDirPath = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "batchdir", null);
		
		if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:540", "Getting Next Batch File From BatchDir: "+l_batchDirPath);
		
		if (l_batchDirPath == null )
		{
			printSuccessXML(p_out, false);
			return;
		}
		
		// The cast assumes batchdir names a directory; a file there raises ClassCastException,
		// which doGet answers with 400.
		FileSystemDirectory l_batchDir = (FileSystemDirectory) FileSystem.findEntry(p_context.getVirtualServer(), l_batchDirPath, false, p_context);
		
		if (l_batchDir == null)
		{
			printSuccessXML(p_out, false);
			return;
		}
		
		String l_nextBatchFilePath = "";

		FileSystemEntry[] l_batchFiles = l_batchDir.getDirectoryContents(true);

		Timestamp l_oldest = null, l_current = null;

		for (int i = 0; i < l_batchFiles.length; i++)
		{
			if (l_batchFiles[i] instanceof FileSystemFile)
			{
				l_current = l_batchFiles[i].getCreationTimestamp();
				// The stored value is replaced whenever it is before the current one, so the
				// largest timestamp wins; with equal timestamps the first file seen is kept
				// because before is strict.
				if (l_oldest == null || l_oldest.before(l_current) )
				{
					l_oldest = l_current;
					l_nextBatchFilePath = l_batchFiles[i].getName();					
				}
			}
		}
				
		if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:570", "Next Batch File is: "+l_nextBatchFilePath);
		
		printSuccessXML(p_out, l_nextBatchFilePath);
	}
	
	
	/**
	 * Sets the named document class on the named file and replies true only when both parameters
	 * are given and both lookups return non-null; otherwise it replies false.
	 */
	private static void setDocumentClass(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		String l_docClassName = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "class", null);
		String l_fileName     = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "entry", null);

		if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:585", "Setting DocumentClass: "+l_docClassName+" on file "+l_fileName);
		
		if (l_docClassName == null || l_fileName == null)
		{
			printSuccessXML(p_out, false);
			return;
		}
		
		DocumentClass l_docClass = ClassificationManager.findDocumentClass(l_docClassName, p_context.getVirtualServer(), p_context);
		
		// The cast assumes the entry is a file; a directory raises ClassCastException and a 400
		// reply.
		FileSystemFile l_file = (FileSystemFile) FileSystem.findEntry(p_context.getVirtualServer(), l_fileName, true, p_context);
		
		if (l_docClass != null && l_file != null)
		{
			// The change is not committed here; doGet commits the context after this method
			// returns.
			l_file.setDocumentClass(l_docClass);
			printSuccessXML(p_out, true);
			return;
		}
		
		printSuccessXML(p_out, false);
	}
		
	
	/**
	 * Builds a DASL basicsearch request for entries whose barcode header ID property equals the
	 * given value anywhere under the root, at depth infinity. It replies with the first match's
	 * name, or false when barcodeid is missing or nothing matches.
	 */
	private static void printBarcodeFile(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		String l_barcodeID = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "barcodeid", null);
		
		if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:585", "Finding File For Barcode ID: "+l_barcodeID);
		
		if (l_barcodeID == null)
		{
			printSuccessXML(p_out, false);
			return;
		}
		
		String l_nameSpace = DocumentClassImpl.getBarcodeIDPropertyNamespace(p_context.getVirtualServer());
		
		StringBuffer l_query = new StringBuffer(Xml.XML_HEADER);
		
	    l_query.append("<D:searchrequest xmlns:D=\"DAV:\" xmlns:C=\"");
	    // The barcode property's namespace is bound to the C prefix, so the C:XY_BARCODE_HEADER_ID
	    // element in the where clause names the property inside that namespace.
	    l_query.append(l_nameSpace);
	    l_query.append("\" xmlns:X=\"");
	    l_query.append("http://www.bridelin.com/namespaces/StorageServer");
	    l_query.append("\">\n");
	    l_query.append("<D:basicsearch>\n");
	    l_query.append("  <D:select>\n");
	    l_query.append("    <D:prop><D:displayname/></D:prop>\n");
	    l_query.append("  </D:select>\n");
	    l_query.append("  <D:from>\n");
	    l_query.append("    <D:scope>\n");
	    l_query.append("      <D:href>");
	    // The search scope is the WebDAV URL of the root entry, built from this request's scheme,
	    // host and port.
	    l_query.append(getWebdavURL("/", p_context));
	    l_query.append("</D:href>\n");
	    l_query.append("      <D:depth>infinity</D:depth>\n");
	    l_query.append("    </D:scope>\n");
	    l_query.append("  </D:from>\n");

	    l_query.append("  <D:where>\n");
	    l_query.append("  <D:and>\n");
	    l_query.append("    <D:eq>\n");
	    l_query.append("      <D:prop><C:");
	    l_query.append("XY_BARCODE_HEADER_ID");
	    l_query.append("/></D:prop>\n");
	    l_query.append("      <D:literal>");
	    // The client's value is XML-escaped so it cannot change the structure of the query
	    // document.
	    l_query.append(WebdavUtil.escapeXmlCharacters(l_barcodeID));
	    l_query.append("</D:literal>\n");
	    l_query.append("    </D:eq>\n");
	    l_query.append("  </D:and>\n");
	    l_query.append("  </D:where>\n");
	    
	    l_query.append("</D:basicsearch>\n");
	    l_query.append("<X:vserver>");
	    l_query.append(  ServletUtil.makeHtmlSafe( p_context.getVirtualServer().getName() )  );
	    l_query.append("</X:vserver>\n");
	    l_query.append("<X:localpath>/</X:localpath>\n");
	    l_query.append("</D:searchrequest>\n");
				
		DaslStatement l_statement = new DaslStatement(l_query.toString(), p_context);
	    DaslResultSet l_results = l_statement.executeDaslQuery(false);
	    
	    // Only the first result is used; any further entries with the same barcode ID are ignored.
	    if (l_results.nextEntry())
	    {
	    	String l_barcodeFileName = l_results.getCurrentEntry().getName();
	    	if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:665", "Found Barcode File: "+l_barcodeFileName);
	    	printSuccessXML(p_out, l_barcodeFileName);
	    }
	    else
	    {
	    	printSuccessXML(p_out, false);
	    }
	}
	
	
	private static void invalidateSession(PrintWriter p_out, BridelinServletContext p_context) throws BridelinException
	{
		// When no valid session is found, the loop body never runs and the reply is still true.
		String l_sessionID = SessionManager.findValidSession(p_context.getContextUser());
		
		if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:680", "Invalidating Session: "+l_sessionID);
		
		while (l_sessionID != null)
		{
			// Each pass deletes the found session and clears it from the response, then looks
			// again, so the reply is written only once no valid session is found for the user.
			SessionManager.deleteSession(l_sessionID, p_context.getHttpServletRequest());
			SessionManager.removeSessionFromResponse(p_context.getHttpServletRequest(), p_context.getHttpServletResponse());
			//repeat until no valid session remains for this user
			l_sessionID = SessionManager.findValidSession(p_context.getContextUser());
		}
		
		printSuccessXML(p_out, true);
	}
	

	private static void printSuccessXML(PrintWriter p_out, boolean p_boolean) throws BridelinException
	{
		// Boolean results reuse the string form, giving <root><success>true</success></root> or
		// the same element holding false.
		printSuccessXML(p_out, p_boolean ? "true":"false" );
	}
	
	
	/**
	 * The message is XML-escaped before it is written.
	 */
	private static void printSuccessXML(PrintWriter p_out, String p_message) throws BridelinException
	{
		// Every success reply has this same root and success shape; clients tell results apart
		// only by the text, such as true, false, a pattern or a file name.
		p_out.println("<root>");
		p_out.print(  "  <success>");
		p_out.print(  WebdavUtil.escapeXmlCharacters(p_message) );
		p_out.println("</success>");
		p_out.println("</root>");
	}
	
	
	/*==================================================
	 | HELPER UTILITIES 
	 *==================================================*/
	private static String getAction(HttpServletRequest p_req)
	{
		// Defaults to "NONE" so doGet can call equals on the result without a null check.
		return ServletUtil.getStringParameter(p_req, "action", "NONE");
	}	 
	
	private static String getType(HttpServletRequest p_req) 
	{
			return ServletUtil.getStringParameter(p_req, "type", "NONE");
	}
	
	
	private static String getTarget(HttpServletRequest p_req) 
	{
		// Defaults to null, which printDocumentClassXML reads as no target directory.
		return ServletUtil.getStringParameter(p_req, "target", null);
	}
	
	
	private static void setClassificationProperties(FileSystemFile p_file, DocumentClassProperty[] p_docClassProps, MultipartContentHandler p_handler, BridelinServletContext p_context) throws BridelinException
	{
		PropertyDefinition l_propDef = null;
		
		// For each class property, reads the form field named after the property and, if it is
		// non-empty, converts it by the definition's datatype code and adds it to the file.
		// Missing or empty fields are skipped, and a code with no case, such as 2 or 8, adds
		// nothing.
		for (int i = 0; i < p_docClassProps.length; i++)
		{
			l_propDef = p_docClassProps[i].getPropertyDefinition(p_context);
			
			String l_stringValue = p_handler.getParameterValue(l_propDef.getPropertyName());
			if (ScanServletLog.m_bTraceOn) ScanServletLog.logTrace("ScanServlet:735", "Setting Classification Property: "+l_propDef.getPropertyName()+" value string: "+l_stringValue);
			
			String[] l_multiValues = null;
			
			if (l_stringValue != null && l_stringValue.length() > 0)
			{
				switch (l_propDef.getDatatype())
				{
					case 1: // string
						p_file.addStringProperty(l_propDef, l_stringValue, true, p_context);
						break;
					case 3: // long
						// e.g. "42" becomes 42, while "4.2" throws NumberFormatException, which
						// escapes to doPost and ends in a rollback and a 400 reply.
						Long l_LongValue = Long.valueOf(l_stringValue);
						p_file.addLongProperty(l_propDef, l_LongValue, true, p_context);
						break;
					case 4: // long array
						// Array datatypes expect the field to hold an XML document of VALUE
						// elements, which parseMultiValues splits into strings.
						l_multiValues = parseMultiValues(l_stringValue,p_context);
						Long[] l_LongArrayValue = new Long[l_multiValues.length];
						for (int j = 0; j < l_multiValues.length; j++)
						{
							l_LongArrayValue[j] = Long.valueOf(l_multiValues[j]);
						}
						p_file.addLongArrayProperty(l_propDef, l_LongArrayValue, true, p_context);
						break;
					case 5: // timestamp
						Timestamp l_TimestampValue = parseTimestamp(l_stringValue, p_context);
						p_file.addTimestampProperty(l_propDef, l_TimestampValue, true, p_context);
						break;
					case 6: // timestamp array
						l_multiValues = parseMultiValues(l_stringValue,p_context);
						Timestamp[] l_TimestampArrayValue = new Timestamp[l_multiValues.length];
						for (int j = 0; j < l_multiValues.length; j++)
						{
							l_TimestampArrayValue[j] = parseTimestamp(l_multiValues[j], p_context);
						}
						p_file.addTimestampArrayProperty(l_propDef, l_TimestampArrayValue, true, p_context);
						break;
					case 7: // boolean
						// Only the exact text "true" gives TRUE; "TRUE", "yes" or "1" all give
						// FALSE.
						Boolean l_BooleanValue = l_stringValue.equals("true") ? Boolean.TRUE : Boolean.FALSE;
						p_file.addBooleanProperty(l_propDef, l_BooleanValue, true, p_context);
						break;
					case 9: // short string
						p_file.addShortStringProperty(l_propDef, l_stringValue, true, p_context);
						break;
					case 10: // short string array
						l_multiValues = parseMultiValues(l_stringValue,p_context);
						p_file.addShortStringArrayProperty(l_propDef, l_multiValues, true, p_context);
						break;
					case 11: // big decimal
						// BigDecimal keeps the text's exact scale, so "1.50" stays 1.50; text that
						// is not a number throws NumberFormatException.
						BigDecimal l_bdValue = new java.math.BigDecimal(l_stringValue);
						p_file.addBigDecimalProperty(l_propDef, l_bdValue, true, p_context);
						break;
					case 12: // big decimal array
						l_multiValues = parseMultiValues(l_stringValue, p_context);
						BigDecimal[] l_bdArrayValue = new java.math.BigDecimal[l_multiValues.length];
						for (int j = 0; j < l_multiValues.length; j++)
						{
							l_bdArrayValue[j] = new java.math.BigDecimal(l_multiValues[j]);
						}
						p_file.addBigDecimalArrayProperty(l_propDef, l_bdArrayValue, true, p_context);
						break;
				}
			}
		}		 			
	}
	
	
	/**
	 * Parses an XML document and returns the text of its VALUE elements at any depth, in document
	 * order. For example, <V><VALUE>1</VALUE><VALUE>2</VALUE></V> gives {"1","2"}.
	 */
	private static String[] parseMultiValues(String p_value, Context p_context) throws BridelinException
	{
		try
		{
			String[] l_multiValues = null;

			ByteArrayInputStream l_stream = new ByteArrayInputStream(p_value.getBytes("UTF8"));  

			InputSource l_inSource = new InputSource(l_stream);
			DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
			// the value comes from the request, so refuse DOCTYPEs and external entities
			l_dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			l_dbf.setExpandEntityReferences(false);
			DocumentBuilder l_parser = l_dbf.newDocumentBuilder();		   
			Document l_document = l_parser.parse(l_inSource);

			Element l_docElem = l_document.getDocumentElement();

			NodeList l_valueNodes = l_docElem.getElementsByTagName("VALUE");

			Vector l_vector = new Vector();

			for (int i = 0; i < l_valueNodes.getLength(); i++) 
			{
				// An empty VALUE element has no first child, so this throws; the catch below then
				// reports it like any parse failure.
				l_vector.add(l_valueNodes.item(i).getFirstChild().getNodeValue());
			}

			l_multiValues = new String[l_vector.size()];

			l_multiValues = (String[]) l_vector.toArray(l_multiValues);
			return l_multiValues;
		}
		catch (Exception l_e)
		{
			// Every parse or content failure surfaces as this single exception, which doPost
			// answers with 400.
			throw new StorageServerException("ScanServlet:495", p_context);
		}
	}
	
	
	/**
	 * Splits the value on slash, dash and dot and reads each token as the field named by the next
	 * letter of the user's date order, dropping one letter per token. The result is midnight in
	 * the date format's time zone.
	 */
	static Timestamp parseTimestamp(String p_value, BridelinServletContext p_context) throws BridelinException
	{
	    DateFormat l_dateFormat = p_context.getContextUser().getDateFormat();
	    
	    String l_dateOrder = ServletUtil.getDateOrder(l_dateFormat);

	    StringTokenizer l_tokenizer = new StringTokenizer(p_value, "/-.");
	    String l_token = null;

	    int l_yearField = -1;
	    int l_monthField = -1;
	    int l_dayField = -1;

	    while (l_tokenizer.hasMoreTokens()) 
	    {
	    		l_token = l_tokenizer.nextToken();
	    		
	        if (l_dateOrder.startsWith("Y"))
	        {
	            // The year must be exactly four characters, so "99" is rejected rather than read
	            // as a two-digit year.
	            if (l_token.length() != 4) throw new NumberFormatException("Invalid Year Field");
	            l_yearField = Integer.parseInt(l_token);
	        } 
	        else if (l_dateOrder.startsWith("M")) 
	        {
	            // Calendar months count from zero, so a token of 3 is stored as 2 and values
	            // outside 1 to 12 are rejected.
	            l_monthField = Integer.parseInt(l_token) - 1;
	            if (l_monthField < 0 || l_monthField > 11) throw new NumberFormatException("Invalid Month Field");
	        } 
	        else if (l_dateOrder.startsWith("D")) 
	        {
	            l_dayField = Integer.parseInt(l_token);
	            // Only the range 1 to 31 is checked here, not the length of the given month.
	            if (l_dayField < 1 || l_dayField > 31) throw new NumberFormatException("Invalid Day Field");
	        }
	        
	        l_dateOrder = l_dateOrder.substring(1);
	    }
	    
	    // Calendar is lenient by default, so day 31 in a 30-day month rolls over to the first of
	    // the next month.
	    Calendar l_calendar = Calendar.getInstance(l_dateFormat.getTimeZone());

	    l_calendar.set(Calendar.YEAR, l_yearField);
	    l_calendar.set(Calendar.MONTH, l_monthField);
	    l_calendar.set(Calendar.DATE, l_dayField);
	    l_calendar.set(Calendar.HOUR_OF_DAY, 0);
	    l_calendar.set(Calendar.MINUTE, 0);
	    l_calendar.set(Calendar.SECOND, 0);
	    l_calendar.set(Calendar.MILLISECOND, 0);

	    return new Timestamp(l_calendar.getTime().getTime());
	}
	
		
	private static String getWebdavURL(String p_entryName, BridelinServletContext p_context) throws BridelinException
	{
		// Joins the WebDAV servlet's outgoing prefix with the HTTP-safe form of the entry name,
		// then adds the scheme, host and port of the current request.
		String l_URLPath = Parameters.getWebdavServletOutPrefix() + ServletUtil.string2HttpSafe(p_entryName);
		
		URL l_url = null;

		try
		{
			l_url = new URL(p_context.getHttpServletRequest().getScheme(), p_context.getHttpServletRequest().getServerName(), p_context.getHttpServletRequest().getServerPort(), l_URLPath);
		}
		catch (MalformedURLException l_mue)
		{
			// The MalformedURLException is turned into a StorageServerException, so doGet answers
			// it with 400.
			throw new StorageServerException("ScanServlet:767 - Could not create URL", p_context);
		}

		return l_url.toString();
	}
	
	
	/**
	 * Writes an Error element holding the escaped localized message; the stack trace is added only
	 * when p_showTrace is true, and both callers pass false.
	 */
	private static void printException(PrintWriter p_out, Exception p_e, boolean p_showTrace)
	{
		p_out.println("<Error>");
		p_out.print(  "  <Message>");
		p_out.print(  WebdavUtil.escapeXmlCharacters(p_e.getLocalizedMessage()));
		p_out.println("</Message>");
		if (p_showTrace)
		{
			p_out.println("  <Trace>");
			p_out.print(  StringUtil.getExceptionStackTrace(p_e));
			p_out.println("  </Trace>");
		}
		p_out.println("</Error>");

	}
	
	
	/**
	 * Maps an exception to the reply status. The lock and precondition checks sit inside the
	 * permission-denied branch, so they apply only to exceptions that are also
	 * EntryPermissionDeniedException. A duplicate entry gives 405, and anything not matched,
	 * runtime exceptions included, gives 400.
	 */
	private static int getStatusCodeForException(Exception p_e)
	{
		if ( p_e instanceof QuotaExceededException ) 
		{
			return 507; // insufficient storage
		} 
		else if ( p_e instanceof EntryPermissionDeniedException ) 
		{
			if ( p_e instanceof EntryLockedException ) 
		    {
		        return 423; // locked
		    }
			else if ( p_e instanceof EntryConditionsException ) 
		    {
		        return HttpServletResponse.SC_PRECONDITION_FAILED;
		    } 
			else
		    {
		        return HttpServletResponse.SC_FORBIDDEN;
		    }
		} 
		else if ( p_e instanceof ClassificationPermissionsException ) 
		{
			return HttpServletResponse.SC_FORBIDDEN;
		}
		else if ( p_e instanceof DuplicateEntryException ) 
		{
			return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
		}
		else 
		{
			return HttpServletResponse.SC_BAD_REQUEST;
		}
	}

	
	/**
	 * Returns true only for contexts that implement FileSystemSecurityManager5. If the
	 * classify-files ability exists, either holding it or the context's own classification check
	 * is enough; if it does not exist, the context's check alone decides. Any other context gives
	 * false.
	 */
	private static boolean canUseClassification(BridelinServletContext p_context) throws BridelinException
	{
		if (p_context instanceof FileSystemSecurityManager5)
		{
			Ability l_ability = RolesManager.findAbility(ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME, p_context.getVirtualServer(), p_context);
			if (l_ability != null)
			{
				return ((FileSystemSecurityManager5)p_context).hasAbility(l_ability, p_context) || p_context.canUseClassification(p_context.getContextUser(), p_context.getVirtualServer());	
			}
			else
			{
				return p_context.canUseClassification(p_context.getContextUser(), p_context.getVirtualServer());
			}
		}
		return false;
	}
	
}
